// Part of the stand-in for the Play Billing library and the Play Store behind it (neither is
// available here); BillingClient says how the store behaves.
package com.android.billingclient.api;

public class QueryPurchasesParams
{
    String productType;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private final QueryPurchasesParams params = new QueryPurchasesParams();

        public Builder setProductType(String value)
        {
            params.productType = value;
            return this;
        }

        /**
         * Unlike Play Billing, build() does not throw when no product type was set.
         */
        public QueryPurchasesParams build()
        {
            return params;
        }
    }
}
