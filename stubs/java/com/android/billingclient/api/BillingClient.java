// Stand-in for the Play Billing library's client, playing the Play Store behind it as well
// (neither is available here). The store owns no purchases at first and answers unpaid: a billing
// flow ends in USER_CANCELED unless a test has called markPaidByTest for that product, and then it
// hands out one new purchase that the store owns until it is consumed. Like the real client, every
// listener is called later on the main thread, never inside the call that asks for it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BillingClient
{
    /**
     * Only four codes here; the library defines more, such as SERVICE_DISCONNECTED and
     * ITEM_ALREADY_OWNED.
     */
    public static final class BillingResponseCode
    {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
        public static final int ITEM_NOT_OWNED = 8;
    }

    /**
     * Only INAPP here; the library also has SUBS.
     */
    public static final class ProductType
    {
        public static final String INAPP = "inapp";
    }

    // The store: purchases it owns, by purchase token, and products paid for but not yet bought.
    private static final Map<String, Purchase> ownedPurchases = new LinkedHashMap<String, Purchase>();
    private static final Set<String> paidProducts = new HashSet<String>();

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener)
    {
        this.context = context;
        this.purchasesUpdatedListener = listener;
    }

    /**
     * For tests only: the next billing flow for this product is paid for and succeeds.
     */
    public static synchronized void markPaidByTest(String productId)
    {
        paidProducts.add(productId);
    }

    public static Builder newBuilder(Context context)
    {
        return new Builder(context);
    }

    public boolean isReady()
    {
        return ready;
    }

    /**
     * Always reports OK here. The library's connection to the Play Store can fail or be lost, and
     * then it reports an error or calls onBillingServiceDisconnected.
     */
    public void startConnection(final BillingClientStateListener listener)
    {
        mainHandler.post(new Runnable() {
            public void run() {
                ready = true;
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection()
    {
        ready = false;
    }

    /**
     * Returns details for any product id asked, unlike the library, which returns only products
     * configured in the store.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener)
    {
        final List<ProductDetails> details = new ArrayList<ProductDetails>();
        for (QueryProductDetailsParams.Product product : params.productList)
            details.add(new ProductDetails(product.productId));
        mainHandler.post(new Runnable() {
            public void run() {
                listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""),
                        new QueryProductDetailsResult(details));
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        final String productId = params.productDetailsParamsList.get(0).productDetails.productId;
        mainHandler.post(new Runnable() {
            public void run() {
                Purchase purchase = buy(productId);
                if (purchase == null)
                    purchasesUpdatedListener.onPurchasesUpdated(
                            new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null);
                else
                    purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""),
                            Collections.singletonList(purchase));
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener)
    {
        final List<Purchase> purchases;
        synchronized (BillingClient.class)
        {
            purchases = new ArrayList<Purchase>(ownedPurchases.values());
        }
        mainHandler.post(new Runnable() {
            public void run() {
                listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), purchases);
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener)
    {
        final boolean owned;
        synchronized (BillingClient.class)
        {
            owned = ownedPurchases.remove(params.purchaseToken) != null;
        }
        mainHandler.post(new Runnable() {
            public void run() {
                listener.onConsumeResponse(ownedResult(owned), params.purchaseToken);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener)
    {
        final boolean owned;
        synchronized (BillingClient.class)
        {
            owned = ownedPurchases.containsKey(params.purchaseToken);
        }
        mainHandler.post(new Runnable() {
            public void run() {
                listener.onAcknowledgePurchaseResponse(ownedResult(owned));
            }
        });
    }

    private static BillingResult ownedResult(boolean owned)
    {
        return owned ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
    }

    /**
     * Returns the new purchase when the product was paid for, else null.
     */
    private Purchase buy(String productId)
    {
        synchronized (BillingClient.class)
        {
            if (!paidProducts.remove(productId))
                return null;
            try
            {
                JSONObject json = new JSONObject();
                json.put("orderId", "GPA." + UUID.randomUUID());
                json.put("packageName", context.getPackageName());
                json.put("productId", productId);
                json.put("purchaseTime", System.currentTimeMillis());
                json.put("purchaseState", Purchase.PurchaseState.PURCHASED);
                json.put("purchaseToken", UUID.randomUUID().toString());
                json.put("developerPayload", "");
                Purchase purchase = new Purchase(json.toString(), "");
                ownedPurchases.put(purchase.getPurchaseToken(), purchase);
                return purchase;
            }
            catch (JSONException e)
            {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Builder
    {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context)
        {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            this.listener = listener;
            return this;
        }

        /**
         * The params are ignored here.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params)
        {
            return this;
        }

        public BillingClient build()
        {
            return new BillingClient(context, listener);
        }
    }
}
