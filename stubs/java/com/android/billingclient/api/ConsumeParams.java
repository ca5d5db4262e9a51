// Part of the stand-in for the Play Billing library and the Play Store behind it (neither is
// available here); BillingClient says how the store behaves.
package com.android.billingclient.api;

public class ConsumeParams
{
    String purchaseToken;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private final ConsumeParams params = new ConsumeParams();

        public Builder setPurchaseToken(String value)
        {
            params.purchaseToken = value;
            return this;
        }

        public ConsumeParams build()
        {
            // Unlike Play Billing, whose build() throws without a purchase token, nothing is
            // checked here.
            return params;
        }
    }
}
