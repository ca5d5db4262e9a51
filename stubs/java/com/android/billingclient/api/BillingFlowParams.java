// Part of the stand-in for the Play Billing library and the Play Store behind it (neither is
// available here); BillingClient says how the store behaves.
package com.android.billingclient.api;

import java.util.List;

/**
 * build() here accepts a missing or empty product list; the Play Billing library's build() throws
 * IllegalArgumentException when no product details are given.
 */
public class BillingFlowParams
{
    List<ProductDetailsParams> productDetailsParamsList;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList)
        {
            params.productDetailsParamsList = productDetailsParamsList;
            return this;
        }

        public BillingFlowParams build()
        {
            return params;
        }
    }

    public static final class ProductDetailsParams
    {
        ProductDetails productDetails;

        public static Builder newBuilder()
        {
            return new Builder();
        }

        public static final class Builder
        {
            private final ProductDetailsParams params = new ProductDetailsParams();

            public Builder setProductDetails(ProductDetails productDetails)
            {
                params.productDetails = productDetails;
                return this;
            }

            public ProductDetailsParams build()
            {
                return params;
            }
        }
    }
}
