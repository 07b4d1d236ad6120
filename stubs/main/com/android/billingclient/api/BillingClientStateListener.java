package com.android.billingclient.api;

/** Stand-in: see BillingClient.kt. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
