// Part of the stand-in for the Play Billing library and the Play Store behind it (neither is
// available here); BillingClient says how the store behaves.
package com.android.billingclient.api;

public interface ProductDetailsResponseListener
{
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
