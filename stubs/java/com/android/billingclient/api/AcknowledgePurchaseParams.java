// Part of the stand-in for the Play Billing library and the Play Store behind it (neither is
// available here); BillingClient says how the store behaves.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams
{
    String purchaseToken;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String value)
        {
            params.purchaseToken = value;
            return this;
        }

        public AcknowledgePurchaseParams build()
        {
            return params;
        }
    }
}
