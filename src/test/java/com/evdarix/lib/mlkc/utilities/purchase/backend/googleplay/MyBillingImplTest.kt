/*
 * Robolectric tests that run MyBillingImpl against the in-memory BillingClient stub and check
 * every callback answer, in order, in one list. JUnit makes a new instance for each test, so each
 * test has its own key pair, MyBillingImpl and answers. The stub's owned store is static and is
 * cleared after each test. Purchases are signed with the private half of the key MyBillingImpl was
 * given, so a valid purchase can be told from one whose JSON was changed after signing.
 */
package com.evdarix.lib.mlkc.utilities.purchase.backend.googleplay

import android.app.Activity
import android.util.Base64
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode.ERROR
import com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_NOT_OWNED
import com.android.billingclient.api.BillingClient.BillingResponseCode.OK
import com.android.billingclient.api.BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
import com.android.billingclient.api.BillingClient.BillingResponseCode.USER_CANCELED
import com.android.billingclient.api.BillingClient.SkuType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.evdarix.lib.mlkc.utilities.purchase.callbacks.OnPurchaseUpdatedListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.security.KeyPairGenerator
import java.security.Signature

@RunWith(RobolectricTestRunner::class)
class MyBillingImplTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val keys = KeyPairGenerator.getInstance("RSA").generateKeyPair()
    /**
     * The public key is passed as Base64 of its X.509 encoding, with no line breaks.
     */
    private val billing = MyBillingImpl(activity, Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP))
    private val answers = mutableListOf<Any?>()
    private val onPurchase = OnPurchaseUpdatedListener { result, purchase -> answers += result.responseCode to purchase }

    /**
     * The stub's startConnection reports before it returns, so every test expects OK as the first
     * entry of answers.
     */
    init {
        billing.startSetup(
            object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    answers += billingResult.responseCode
                }

                override fun onBillingServiceDisconnected() {}
            },
        )
    }

    /**
     * owned lives in the stub's companion object and outlives this instance, so without clearing
     * it one test's purchases would be seen by the next.
     */
    @After
    fun emptyStore() = BillingClient.owned.clear()

    /** A purchase signed with the test's own key. */
    private fun purchase(sku: String): Purchase {
        // acknowledged is false because the stub's isAcknowledged defaults to true; the token is
        // t- plus the SKU, for example t-issue_12.
        val json = """{"productId":"$sku","purchaseToken":"t-$sku","acknowledged":false}"""
        val signer = Signature.getInstance("SHA1withRSA").apply { initSign(keys.private) }
        signer.update(json.toByteArray())
        return Purchase(json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP))
    }

    @Test
    fun purchaseFromSkuSearchesInAppThenSubscriptionsOrOneType() {
        val issue = purchase("issue_12").also(BillingClient.owned::add)
        val subscription = purchase("subscription_year").also(BillingClient.owned::add)
        // Expected: null finds issue_12 and subscription_year, INAPP misses subscription_year, and
        // issue_13, which is not owned, gives null.
        val found = listOf(null to "issue_12", null to "subscription_year", SkuType.INAPP to "subscription_year", null to "issue_13")
        assertEquals(listOf(issue, subscription, null, null), found.map { billing.getPurchaseFromSku(it.first, it.second) })
    }

    @Test
    fun skuDetailsOfBothTypesArriveMergedOnceOrOfOneType() {
        val skus = arrayListOf("issue_12", "subscription_year", "unknown")
        // Without a type, one callback with both types is expected; sets ignore order, and unknown
        // must be absent.
        billing.getSkuDetails(skus) { _, details -> answers.add(details.map { it.sku }.toSet()) }
        billing.getSkuDetails(skus, SkuType.SUBS) { _, details -> answers.add(details.map { it.sku }.toSet()) }
        assertEquals(listOf(OK, setOf("issue_12", "subscription_year"), setOf("subscription_year")), answers)
    }

    @Test
    fun launchPicksInAppForAnIssueAndOnlyASignedPurchaseReachesTheListener() {
        // In-app: launched, and the unpaid store cancels; as a subscription: not found.
        billing.launchPurchaseFlow(activity, "Issue-12", "issue_12", onPurchase)
        billing.launchPurchaseFlow(activity, "yearly", "issue_12", onPurchase)
        val paid = purchase("issue_12")
        // replace changes both issue_12 and t-issue_12 but keeps the old signature, so
        // verification must fail.
        val forged = Purchase(paid.originalJson.replace("issue_12", "issue_13"), paid.signature)
        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(OK).build(), listOf(paid, forged))
        assertEquals(listOf(OK, USER_CANCELED to null, -1 to null, OK to paid, ERROR to null), answers)
    }

    @Test
    fun acknowledgeSkipsAnAcknowledgedPurchaseConsumeNeedsAnOwnedOneAndEndConnectionDisconnects() {
        BillingClient.owned.add(purchase("issue_12"))
        // Each round fetches the purchase again, so the second round sees the stub's acknowledged
        // copy and, as the expected list shows, gets no callback.
        repeat(2) { billing.acknowledgeAsync(billing.getPurchaseFromSku(null, "issue_12")!!) { answers += it.responseCode } }
        val owned = billing.getPurchaseFromSku(null, "issue_12")!!
        // The first consume removes the purchase and gives OK; the second no longer finds
        // t-issue_12 and gives ITEM_NOT_OWNED.
        repeat(2) { billing.consumeAsync(owned) { result, _ -> answers += result.responseCode } }
        billing.endConnection()
        billing.consumeAsync(owned) { result, _ -> answers += result.responseCode }
        // The first OK is the setup's.
        assertEquals(listOf(OK, OK, OK, ITEM_NOT_OWNED, SERVICE_DISCONNECTED), answers)
    }
}
