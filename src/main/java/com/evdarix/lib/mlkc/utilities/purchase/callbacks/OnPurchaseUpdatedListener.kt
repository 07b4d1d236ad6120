package com.evdarix.lib.mlkc.utilities.purchase.callbacks

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

/** Told the outcome of a purchase: the purchase, or null when there is none to deliver. */
fun interface OnPurchaseUpdatedListener {
    fun onPurchaseUpdated(
        billingResult: BillingResult,
        purchase: Purchase?,
    )
}
