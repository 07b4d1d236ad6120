package com.android.billingclient.api;

/** Stand-in: see BillingClient.kt. */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
