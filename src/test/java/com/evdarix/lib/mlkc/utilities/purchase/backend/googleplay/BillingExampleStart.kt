/*
 * Runs MyBillingImpl once in a Robolectric activity and prints each answer instead of asserting
 * anything. The order is setup, product details for one issue and one subscription, the owned
 * issue, a purchase flow, and then endConnection. The whole sequence runs inside one test method,
 * so a single run shows what each callback reported.
 */
package com.evdarix.lib.mlkc.utilities.purchase.backend.googleplay

import android.app.Activity
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The billing example: the app's public key is the property billing.key. */
@RunWith(RobolectricTestRunner::class)
class BillingExampleStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val billing = MyBillingImpl(activity, System.getProperty("billing.key", ""))
        billing.startSetup(
            object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) = println("set up: $billingResult")

                override fun onBillingServiceDisconnected() = println("disconnected")
            },
        )
        billing.getSkuDetails(arrayListOf("issue_12", "subscription_year")) { result, details -> println("details: $result $details") }
        // A null type asks for the purchase in either kind; MyBillingImplTest expects in-app to be
        // searched before subscriptions.
        println("owned issue_12: ${billing.getPurchaseFromSku(null, "issue_12")}")
        billing.launchPurchaseFlow(activity, "issue-12", "issue_12") { result, purchase -> println("buy issue_12: $result $purchase") }
        // Called last, after every call that uses the connection.
        billing.endConnection()
    }
}
