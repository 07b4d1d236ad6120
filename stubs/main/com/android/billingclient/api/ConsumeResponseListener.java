package com.android.billingclient.api;

/** Stand-in: see BillingClient.kt. */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
