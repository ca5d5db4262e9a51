// Part of the stand-in for the Play Billing library and the Play Store behind it (neither is
// available here); BillingClient says how the store behaves.
package com.android.billingclient.api;

public class PendingPurchasesParams
{
    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        public Builder enableOneTimeProducts()
        {
            return this;
        }

        /**
         * Builds even when enableOneTimeProducts() was never called; Play Billing's build() throws
         * then.
         */
        public PendingPurchasesParams build()
        {
            return new PendingPurchasesParams();
        }
    }
}
