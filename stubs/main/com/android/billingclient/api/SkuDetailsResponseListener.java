package com.android.billingclient.api;

/** Stand-in: see BillingClient.kt. */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, java.util.List<SkuDetails> skuDetailsList);
}
