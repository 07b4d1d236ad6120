package com.android.billingclient.api;

/** Stand-in: see BillingClient.kt. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, java.util.List<Purchase> purchases);
}
