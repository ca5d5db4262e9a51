/*
 * Connects the Unity game to Google Play Billing and reports every result back to Unity as a JSON
 * string. init builds one BillingClient and connects it asynchronously. purchase looks up product
 * details and then launches the billing flow; the outcome arrives later at
 * _purchaseUpdateListener, which records the purchase in _purchaseTable keyed by product id.
 * queryInventory rebuilds that table from owned purchases, and consume takes a purchase token from
 * it, with _consumeFinishResponseListener removing the entry afterwards. The static callback-id
 * fields link each asynchronous answer to the Unity call that caused it, and purchase,
 * queryInventory and consume do nothing until setup has succeeded.
 */
package com.dalrolio.rummyfun101.main;

import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.common.collect.ImmutableList;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GooglePay
{
    private static final String TAG = "GooglePay";
    /**
     * Name of the Unity GameObject that receives every message from UnityMessage.send; the
     * On...Msg constants below are the method names called on it, so they must match the Unity
     * script's method names exactly.
     */
    private static final String UnityObjectName = "GooglePayPlugin";
    private static final String OnPurchaseMsg = "OnPurchaseMsg";
    private static final String OnQueryInventoryMsg = "OnQueryInventoryMsg";
    private static final String OnCousumeFinishMsg = "OnCousumeFinishMsg";

    private static final int RC_REQUEST = 10001;
    private static BillingClient _billingClient;

    /**
     * Callback ids of the latest purchase, consume and query call; each new call overwrites its
     * field, so if two calls of one kind overlap, both answers carry the later id.
     */
    private static int _curPurchaseCallbackId;
    private static int _curConsumeCallbackId;
    private static int _curQueryCallbackId;
    /**
     * Becomes true only in onBillingSetupFinished, for any response code other than ERROR; destroy
     * resets it.
     */
    private static boolean _isInitSuccess;
    /**
     * Owned purchases keyed by their first product id, so one entry per product; filled by the
     * purchase listener and queryInventory, read by consume, and emptied entry by entry by the
     * consume listener.
     */
    private static Hashtable<String, PurchaseMessage> _purchaseTable;

    /**
     * Receives consumeAsync answers. ERROR sends Unity a response message, and any other non-OK
     * code returns with no message at all. On OK it finds the table entry whose token matches,
     * sends that purchase's original JSON, then drops the product's entry and its saved order id.
     */
    static ConsumeResponseListener _consumeFinishResponseListener = new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(BillingResult result, String purchaseToken)
        {
            Log.d(TAG, "Consume finished.");
            if(result == null){
                return;
            }
            if(result.getResponseCode() == BillingClient.BillingResponseCode.ERROR)
            {
                Log.e(TAG, "Error Consume:" + result.toString());
                SendErrorResponse(OnCousumeFinishMsg, result.getResponseCode(), _curConsumeCallbackId);
                return;
            }

            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
                return;

            try
            {
                PurchaseMessage purchase = null;
                // The scan is linear because the table is keyed by product id, while the listener
                // only gets a token.
                for (Map.Entry<String, PurchaseMessage> entry : _purchaseTable.entrySet())
                {
                    purchase = entry.getValue();
                    if (purchase.getPurchaseMsg() != null && purchase.getPurchaseMsg().getPurchaseToken().equals(purchaseToken))
                    {
                        Purchase purchaseData = purchase.getPurchaseMsg();
                        UnityMessage message = new UnityMessage(OnCousumeFinishMsg);
                        message.put("callbackId", _curConsumeCallbackId);
                        message.put("purchaseData", purchaseData.getOriginalJson());
                        message.send();
                        break;
                    }
                }

                if(purchase!=null && purchase.getPurchaseMsg()!=null){
                    String productId = purchase.getPurchaseMsg().getProducts().get(0);
                    String orderId = purchase.getOrderId();
                    // containsKey keeps AndroidUtils.DelOrderId from being called for a product no
                    // longer in the table.
                    if (_purchaseTable.containsKey(productId))
                    {
                        _purchaseTable.remove(productId);
                        Log.d("DelOrderId:",orderId);
                        AndroidUtils.DelOrderId(productId,orderId);
                    }
                }
            }
            catch(Exception e)
            {
                // Any exception in the lookup or cleanup reaches Unity as an error text on the
                // consume callback.
                SendError(OnCousumeFinishMsg, e.toString(), _curConsumeCallbackId);
            }
        }
    };

    /**
     * Handles purchase updates from the client. Only an OK result whose first purchase is
     * PURCHASED sends a message; cancellations, errors and PENDING purchases produce no Unity
     * callback.
     */
    static PurchasesUpdatedListener _purchaseUpdateListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult result, List<Purchase> purchaseList) {
            if(result==null){
                return;
            }

            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
            {
                Log.d(TAG, "Purchase successful");
                if(purchaseList!=null)
                {
                    // Only the first purchase is handled, which matches the single-product flow
                    // that purchase() launches.
                    Purchase purchase = purchaseList.get(0);

                    if (purchase != null)
                    {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED )
                        {
                            UnityMessage message = new UnityMessage(OnPurchaseMsg);
                            message.put("callbackId", _curPurchaseCallbackId);
                            String productId = purchase.getProducts().get(0);
                            // The developer payload comes first; when it is empty, the order id
                            // that purchase() saved with AndroidUtils.SavePurchaseJson under this
                            // product id is used instead.
                            String orderId = purchase.getDeveloperPayload();
                            if(TextUtils.isEmpty(orderId)){
                                orderId =AndroidUtils.LoadPurchaseJson(productId);
                            }
                            Log.d("PurchaseOrderId:",orderId);
                            PurchaseMessage pm = new PurchaseMessage(orderId,purchase);
                            // Recorded so consume(productId) can find the token later; a second
                            // purchase of the same product replaces the earlier entry.
                            _purchaseTable.put(productId, pm);
                            Log.d(TAG, "purchase productId:" + productId + " Success, PurchaseInfo:" + purchase.getOriginalJson());
                            // The message carries the raw developer payload, which may be empty;
                            // the resolved order id goes only into the table.
                            message.put("payload", purchase.getDeveloperPayload());
                            message.put("purchaseData", purchase.getOriginalJson());
                            message.put("signature", purchase.getSignature());
                            message.send();
                            return;
                        }
                    }
                }
            }
        }
    };

    /**
     * Builds the client only while _billingClient is null, so a retry after a failure works only
     * once destroy has cleared it. Setup completes asynchronously, which means getIsInit is still
     * false when this method returns.
     */
    public static void init(){
        if(_billingClient ==null){
            _isInitSuccess = false;
            _billingClient = BillingClient.newBuilder(UnityPlayer.currentActivity).setListener(_purchaseUpdateListener)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                            .enableOneTimeProducts()
                            .build())
                    .build();
            if (!_billingClient.isReady()) {
                _billingClient.startConnection(new BillingClientStateListener()
                {
                    @Override
                    public void onBillingServiceDisconnected()
                    {
                        // Tearing down and nulling the client on disconnect lets the next
                        // purchase, query or consume go through checkInit and build a fresh one.
                        destroy();
                    }

                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult)
                    {
                        Log.d(TAG, "SetUp Finished");
                        // Only ERROR counts as a failure; every other code, including non-OK ones,
                        // marks billing as ready.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
                            Log.e(TAG, "Problem setting up in-app billing: " + billingResult.toString());
                            destroy();
                            return;
                        }

                        _isInitSuccess = true;
                        Log.d(TAG, "Billing Setup successful");
                    }
                });
            }
        }

        // The table is created apart from the client, so recorded purchases survive a destroy and
        // init cycle.
        if(_purchaseTable == null){
            _purchaseTable = new Hashtable<String, PurchaseMessage>();
        }

        Log.d(TAG, "GooglePay.init()");
    }

    public static boolean getIsInit()
    {
        return _isInitSuccess;
    }

    /**
     * Runs init only when Play services are available; with showErrorDialog true, a
     * user-resolvable problem shows the system dialog instead. It uses MainActivity.getInstance(),
     * which is null until that activity's onCreate has run.
     */
    public static void checkInit(boolean showErrorDialog)
    {
        if (MainActivity.getInstance().checkPlayServices(showErrorDialog))
        {
            init();
        }
    }

    /**
     * When billing isn't ready, this only retries init and returns, and Unity gets no message for
     * the call. Otherwise it queries itemId as an in-app product and launches the flow for the
     * first match; the result arrives at _purchaseUpdateListener.
     */
    public static void purchase(final String itemId,final String orderId , final int callbackId)
    {
        if(!_isInitSuccess || _billingClient ==null)
        {
            checkInit(true);
            return;
        }

        Log.d(TAG, "purchase:" + itemId + ";"+orderId+";" + callbackId);

        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    ImmutableList productList = ImmutableList.of(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(itemId)
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build());

                    QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();

                    _billingClient.queryProductDetailsAsync(
                            params,
                            new ProductDetailsResponseListener() {
                                public void onProductDetailsResponse(BillingResult billingResult,
                                                                     QueryProductDetailsResult detailsResult)
                                {
                                    List<ProductDetails> productDetailsList = detailsResult.getProductDetailsList();
                                    // A non-OK details answer is dropped, and an empty list is
                                    // only logged, so neither case reaches Unity.
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                    {
                                        try
                                        {
                                            if (productDetailsList.size() > 0)
                                            {
                                                Log.d(TAG, "purchase purchaseListLength:" + productDetailsList.size());
                                                ProductDetails productDetails = productDetailsList.get(0);

                                                ImmutableList productDetailsParamsList =
                                                        ImmutableList.of(
                                                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                                                        .setProductDetails(productDetails)
                                                                        .build()
                                                        );

                                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                                        .setProductDetailsParamsList(productDetailsParamsList)
                                                        .build();

                                                int errorCode = _billingClient.launchBillingFlow(UnityPlayer.currentActivity,billingFlowParams).getResponseCode();

                                                if (errorCode == BillingClient.BillingResponseCode.OK)
                                                {
                                                    // The callback id and order id are stored only after
                                                    // the flow has started, so a failed launch leaves
                                                    // the previous ids in place. SavePurchaseJson keeps
                                                    // orderId under itemId for the listener's fallback
                                                    // when the payload is empty.
                                                    _curPurchaseCallbackId = callbackId;
                                                    AndroidUtils.SavePurchaseJson(itemId,orderId);
                                                    Log.d(TAG, "start purchase activity success");
                                                }
                                                else
                                                {
                                                    Log.d(TAG, "Start purchase activity error| errorCode:" + errorCode);
                                                    // The billing response code is sent as text in the
                                                    // error field, for example "7" rather than a numeric
                                                    // response.
                                                    SendError(OnPurchaseMsg, Integer.toString(errorCode), callbackId);
                                                }
                                            }
                                            else
                                            {
                                                Log.e(TAG, "Purchase list is null");
                                            }
                                        }
                                        catch (Exception ex)
                                        {
                                            SendError(OnPurchaseMsg, ex.toString(), callbackId);
                                            Log.d(TAG, ex.getMessage());
                                        }
                                    }
                                }
                            }
                    );

                }
                catch (Exception e)
                {
                    Log.e(TAG, e.toString());
                    SendError(OnPurchaseMsg, e.toString(), callbackId);
                }
            }
        });
    }

    /**
     * Fetches owned in-app purchases, rebuilds _purchaseTable from them and sends Unity a list of
     * objects holding payload, purchaseData and signature. It returns early, without a Unity
     * message, when billing isn't ready.
     */
    public static void queryInventory(final int callbackId)
    {
        if(!_isInitSuccess || _billingClient ==null)
        {
            checkInit(true);
            return;
        }

        Log.d(TAG, "queryInventoty:"+callbackId);

        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
                    // Stored before the asynchronous call because the listener reads it when the
                    // answer arrives.
                    _curQueryCallbackId = callbackId;
                    _billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
                            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR)
                            {
                                Log.e(TAG, "Error Query:" + billingResult.toString());
                                SendErrorResponse(OnQueryInventoryMsg, billingResult.getResponseCode(), _curQueryCallbackId);
                                return;
                            }

                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                            {
                                // Clearing first drops entries for products that are no longer
                                // owned, so consume sees only what this query or later purchases
                                // record.
                                _purchaseTable.clear();

                                // An empty result reaches Unity as response -99, not as an empty
                                // list.
                                if (purchaseList.size() > 0)
                                {
                                    JSONArray array = new JSONArray();
                                    for(Purchase purchase:purchaseList){
                                        if (purchase != null)
                                        {
                                            try
                                            {
                                                // Pending purchases are skipped, so a result made up
                                                // only of pending items still sends an empty array.
                                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                                                {
                                                    String productId = purchase.getProducts().get(0);
                                                    String orderId = purchase.getDeveloperPayload();
                                                    if(TextUtils.isEmpty(orderId)){
                                                        orderId =AndroidUtils.LoadPurchaseJson(productId);
                                                    }
                                                    PurchaseMessage pm = new PurchaseMessage(orderId,purchase);
                                                    _purchaseTable.put(productId, pm);
                                                    Log.d(TAG, "query productId:" + productId + " Success");
                                                    JSONObject json = new JSONObject();
                                                    // Here payload is the resolved order id, unlike the
                                                    // purchase message, which sends the raw developer
                                                    // payload.
                                                    json.put("payload", orderId);
                                                    json.put("purchaseData", purchase.getOriginalJson());
                                                    json.put("signature", purchase.getSignature());
                                                    array.put(json);
                                                }
                                            }
                                            catch (Exception ex)
                                            {
                                                Log.d(TAG, ex.getMessage());
                                                // A failure on one purchase sends an error but the
                                                // loop goes on, so Unity can receive both an error
                                                // and the list.
                                                SendError(OnQueryInventoryMsg, ex.toString(), callbackId);
                                            }
                                        }
                                    }

                                    UnityMessage message = new UnityMessage(OnQueryInventoryMsg);
                                    message.put("callbackId", _curQueryCallbackId);
                                    message.put("list", array);
                                    message.send();

                                }
                                else
                                {
                                    Log.e(TAG, "queryInventoryEmpty " + billingResult.toString());
                                    SendErrorResponse(OnQueryInventoryMsg, -99, _curQueryCallbackId);
                                }
                            }
                        }
                    });
                }
                catch (Exception e)
                {
                    Log.e(TAG, e.toString());
                    SendError(OnQueryInventoryMsg, e.toString(), callbackId);
                }
            }
        });
    }

    /**
     * Consumes the token of the purchase recorded for itemId, and the result goes to
     * _consumeFinishResponseListener. A product that queryInventory or a purchase hasn't put in
     * the table is reported as an error right away.
     */
    public static void consume(final String itemId, final int callbackId)
    {
        if(!_isInitSuccess || _billingClient ==null)
        {
            checkInit(true);
            return;
        }

        Log.d(TAG, "consume:"+itemId+";" + callbackId);

        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                PurchaseMessage purchaseMsg =_purchaseTable.get(itemId);
                if (purchaseMsg == null)
                {
                    Log.w(TAG, itemId + " purchase is not found!");
                    SendError(OnCousumeFinishMsg, "payload is not found!", callbackId);
                    return;
                }

                try
                {
                    String token = purchaseMsg.getPurchaseMsg().getPurchaseToken();
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(token)
                                    .build();
                    _billingClient.consumeAsync(consumeParams, _consumeFinishResponseListener);
                    // Set after consumeAsync returns; the listener reads the field when the
                    // response comes in.
                    _curConsumeCallbackId = callbackId;
                }
                catch (Exception e)
                {
                    Log.e(TAG, e.toString());
                    SendError(OnCousumeFinishMsg, e.toString(), callbackId);
                }
            }
        });
    }

    public static void destroy()
    {
        try
        {
            // endConnection is called only on a ready client, and any exception is just logged, so
            // the fields below are always reset.
            if (_billingClient != null && _billingClient.isReady())
            {
                _billingClient.endConnection();
            }
        }
        catch (Exception e)
        {
            Log.d("GooglePay destroy", "BillingClient dispose Error: " + e.getMessage());
        }
        // An ended client cannot reconnect, so let init() build a new one
        _billingClient = null;
        _isInitSuccess = false;
    }

    private static void  AcknowledgePurchase(Purchase purchase){
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Acknowledge purchase success");
                } else {
                    Log.d(TAG, "Acknowledge purchase failed,"
                            + "code=" + responseCode + ",\nerrorMsg=" + billingResult.getDebugMessage());
                }
            }
        };
        _billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
    }

    /**
     * Sends, for example, {"error":"...","callbackId":3} to the named Unity method.
     */
    private static void SendError(String methodName, String error, int callbackId)
    {
        UnityMessage message = new UnityMessage(methodName);
        message.putError(error);
        message.put("callbackId", callbackId);
        message.send();
    }

    /**
     * Like SendError, but with an integer under "response", such as a billing code or -99.
     */
    private static void SendErrorResponse(String methodName, int response, int callbackId)
    {
        UnityMessage message = new UnityMessage(methodName);
        message.putResponse(response);
        message.put("callbackId", callbackId);
        message.send();
    }

    /**
     * Gathers key/value pairs and sends them as one JSON string to methodName on the Unity object;
     * nested values such as the inventory JSONArray are written as JSON arrays.
     */
    public static class UnityMessage
    {
        private Map<String, Object> params;
        private String methodName;

        public UnityMessage(String methodName)
        {
            params = new HashMap<String, Object>();
            this.methodName = methodName;
        }

        public void put(String key, Object value)
        {
            params.put(key, value);
        }

        public void putError(String error)
        {
            params.put("error", error);
        }

        public void putResponse(int response)
        {
            params.put("response", response);
        }

        public void send()
        {
            // Serialized when send is called, so puts made before send are included.
            JSONObject jsonObject = new JSONObject(params);
            UnityPlayer.UnitySendMessage(UnityObjectName, methodName, jsonObject.toString());
            Log.i(TAG, "methodName:" + methodName + " data:" + jsonObject.toString());
        }
    }

    /**
     * Pairs a Purchase with the order id resolved when it was recorded: the developer payload, or
     * the saved order id when the payload is empty.
     */
    public static class PurchaseMessage{
        private Purchase mPurchaseMsg;

        private String mOrderId ;

        public String getOrderId() {
            return mOrderId;
        }

        public PurchaseMessage(String orderId, Purchase purchase){
            mOrderId = orderId;
            mPurchaseMsg = purchase;
        }

        public Purchase getPurchaseMsg() {
            return mPurchaseMsg;
        }
    }

    /**
     * Forwards a conversion to AdWordsConversionReporter using the application context, so
     * MainActivity.getInstance() must already be set.
     */
    public static void AdwardsReport(String mConversionId, String mLabel,String mValue,boolean isRepeatable)
    {
        Log.d(TAG,"AdwardsReport:"+mConversionId+","+mLabel+","+mValue);
        AdWordsConversionReporter.reportWithConversionId(MainActivity.getInstance().getApplicationContext(), mConversionId,mLabel,mValue,isRepeatable);
    }
}
