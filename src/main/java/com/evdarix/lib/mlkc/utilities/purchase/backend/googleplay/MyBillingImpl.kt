/*
 * Wraps one Google Play BillingClient to query products and purchases, launch purchases, and
 * consume or acknowledge them. startSetup must run first because it creates the client that every
 * other method uses. A purchase begins in launchPurchaseFlow, which looks up the product's details
 * and then continues in onSkuDetailsResult. onSkuDetailsResult stores the caller's listener and
 * opens the Play purchase screen. Play reports the outcome to onPurchasesUpdated, because this
 * object is the client's listener. Each successful purchase then passes the signature check in
 * handlePurchase before it reaches the stored purchaseListener.
 */
package com.evdarix.lib.mlkc.utilities.purchase.backend.googleplay

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.lib.mlkc.utilities.purchase.backend.googleplay.support.Security
import com.evdarix.lib.mlkc.utilities.purchase.callbacks.OnPurchaseUpdatedListener

import org.json.JSONException

/**
 * Manage all billing, used both for subscriptions and in-app
 */

class MyBillingImpl(val context: Context, var mSignatureBase64: String) :
    PurchasesUpdatedListener {

    /**
     * The class's fully qualified name, used as the log tag by logDebug and logError.
     */
    private val tag = MyBillingImpl::class.java.name

    /**
     * Assigned only in startSetup, so calling any other method before startSetup throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Set only in onSkuDetailsResult and replaced on each launch, so only the latest caller hears
     * purchase results; while it is null, those results are dropped.
     */
    private var purchaseListener: OnPurchaseUpdatedListener? = null
    /**
     * Becomes true only after setup returns OK and the SUBSCRIPTIONS feature check also returns
     * OK; otherwise it stays false.
     */
    private var subscriptionsSupported = false


    /**
     * Initializes connection with Google billing service
     *
     * @param listener notified when the setup finished successfully
     */

    fun startSetup(
        listener: BillingClientStateListener?
    ) {

        // setListener(this) routes every purchase update from Play into onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases()
            .setListener(this).build()

        // The caller's listener is not handed to the client; this wrapper forwards only a
        // successful setup, so the caller never hears of a failed setup or a disconnect.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                logDebug("Billing service Disconnected.")
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                logDebug("Billing service connected.")
                val responseCode = billingResult.responseCode
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    logDebug("In-app billing was successfully set up " + context.packageName)
                    subscriptionsSupported =
                        billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).responseCode == BillingClient.BillingResponseCode.OK
                    listener?.onBillingSetupFinished(billingResult)
                } else {
                    logError("Failed to set up In-app billing error code : " + billingResult.responseCode + " && debug message : " + billingResult.debugMessage)
                }
            }
        })
    }


    /**
     * Explicitly close connection with google billing service
     */

    fun endConnection() {
        billingClient.endConnection()
    }

    /**
     * Get purchase information from sku
     * (without item type, in-app purchases are searched first, then subscriptions)
     */
    fun getPurchaseFromSku(itemType: String?, sku: String): Purchase? {
        // When itemType is given, only that type is searched; the method returns null if the list
        // is null or no purchase has a matching sku.
        itemType?.let { return getPurchases(itemType).purchasesList?.firstOrNull { it.sku == sku } }
        // Without a type, INAPP is searched first and SUBS is searched only when the elvis
        // operator finds no in-app match.
        return getPurchases(BillingClient.SkuType.INAPP).purchasesList?.firstOrNull { it.sku == sku }
                ?: getPurchases(BillingClient.SkuType.SUBS).purchasesList?.firstOrNull { it.sku == sku }
    }


    /**
     * Get purchases from device
     * @param itemType SkuType: .subs or .inapp
     */
    fun getPurchases(itemType: String): Purchase.PurchasesResult {
        // Returns at once with whatever the client's queryPurchases gives back for one type; it
        // makes no asynchronous callback.
        return billingClient.queryPurchases(itemType)
    }


    /**
     * Get SkuDetailsList from an array of inApp and/or subs Sku
     */
    fun getSkuDetails(
        skuList: ArrayList<String>,
        itemType: String? = null,
        onDetailsRetrieved: ((BillingResult, List<SkuDetails>) -> Unit)
    ) {
        // Both lists stay null until their query answers, so each callback can tell whether the
        // other query has already finished.
        var subSkuDetailsList: MutableList<SkuDetails>? = null
        var inAppSkuDetailsList: MutableList<SkuDetails>? = null

        // Without a type, the same skus are queried as both INAPP and SUBS, and the answers are
        // merged into a single callback.
        if (itemType == null) {
            // query InApp SkuDetails
            val queryIAP = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP)
                .build()

            // query Subs SkuDetails
            val querySUBS = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.SUBS)
                .build()

            // Whichever callback runs second sees the other list as non-null, appends that list to
            // its own, and calls onDetailsRetrieved once, passing its own billingResult. For
            // example, INAPP answers first with 2 items and is only stored; SUBS then answers with
            // 1 item, adds the 2 and reports 3. A null answer becomes an empty list, so the merge
            // still happens.
            billingClient.querySkuDetailsAsync(queryIAP) { billingResult: BillingResult?, skuDetailsList: MutableList<SkuDetails>? ->
                // Process the result.
                inAppSkuDetailsList = skuDetailsList ?: mutableListOf()
                subSkuDetailsList?.let {
                    inAppSkuDetailsList?.addAll(subSkuDetailsList!!)
                    onDetailsRetrieved(billingResult!!, inAppSkuDetailsList!!)
                }
            }
            billingClient.querySkuDetailsAsync(querySUBS) { billingResult: BillingResult?, skuDetailsList: MutableList<SkuDetails>? ->
                // Process the result.
                subSkuDetailsList = skuDetailsList ?: mutableListOf()
                inAppSkuDetailsList?.let {
                    subSkuDetailsList?.addAll(inAppSkuDetailsList!!)
                    onDetailsRetrieved(billingResult!!, subSkuDetailsList!!)
                }
            }
        } else {
            // query SkuDetailsList
            val params = SkuDetailsParams.newBuilder()
                .setType(itemType)
                .setSkusList(skuList)
                .build()

            // A single-type query passes its result straight through, turning a null list into an
            // empty one.
            billingClient.querySkuDetailsAsync(params) { billingResult: BillingResult?, skuDetailsList: MutableList<SkuDetails>? ->
                // Process the result.
                onDetailsRetrieved(billingResult!!, skuDetailsList ?: mutableListOf())
            }
        }
    }

    /**
     * Consume an inapp purchase passed in arguments
     *
     * @param purchase
     * @param onConsumeFinished
     */
    fun consumeAsync(purchase: Purchase, onConsumeFinished: (BillingResult, String) -> Unit) {
        // A purchase is consumed by its purchaseToken alone.
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        // The token the client returns is passed on unchanged, together with its result.
        billingClient.consumeAsync(consumeParams) { result: BillingResult, outToken: String ->
            onConsumeFinished(result, outToken)
        }
    }

    /**
     * Notify google billing that the purchase has been delivered, if not yet acknowledged
     */
    fun acknowledgeAsync(
        purchase: Purchase,
        onAcknowledgeFinished: (BillingResult) -> Unit
    ) {
        // When the purchase is already acknowledged, nothing is sent and onAcknowledgeFinished is
        // never called.
        if (!purchase.isAcknowledged) {
            val acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
            billingClient.acknowledgePurchase(acknowledgePurchaseParams.build()) { result: BillingResult ->
                onAcknowledgeFinished(result)
            }
        }
    }

    /**
     * Launch the purchase flow for a subscription or an in-app item
     * (in-app when the payload contains "issue")
     *
     * @param activity
     * @param payload
     * @param sku
     * @param listener
     */
    fun launchPurchaseFlow(
        activity: Activity,
        payload: String,
        sku: String,
        listener: OnPurchaseUpdatedListener
    ) {
        // The payload only chooses the product type, and the match ignores case. For example,
        // "Issue-42" gives INAPP and "monthly" gives SUBS. The payload is not sent to Play.
        val itemType =
            if (payload.contains("issue", ignoreCase = true)) BillingClient.SkuType.INAPP else BillingClient.SkuType.SUBS
        val skuList: ArrayList<String> = ArrayList()
        skuList.add(sku)
        val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType)
        // Only this one sku is queried, and the flow continues asynchronously in
        // onSkuDetailsResult.
        billingClient.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
            onSkuDetailsResult(listener, sku, activity, billingResult, skuDetailsList)
        }
    }

    /**
     * Turns the details lookup into either a launched purchase screen or an immediate failure
     * report to the caller's listener.
     */
    private fun onSkuDetailsResult(listener: OnPurchaseUpdatedListener, sku: String, activity: Activity, billingResult: BillingResult, skuDetailsList: List<SkuDetails>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            if (skuDetailsList.isNullOrEmpty()) {
                // An OK answer with no details is reported with the custom response code -1.
                val result = BillingResult.newBuilder().setResponseCode(-1).setDebugMessage("SKU details is null").build()
                listener.onPurchaseUpdated(result, null)
            } else {
                // Only one sku was queried, so the first entry is the product to buy.
                val skuDetails = skuDetailsList[0]
                logDebug("Launching purchase $sku")
                // The listener must be stored before the launch, because the outcome arrives later
                // in onPurchasesUpdated, which only knows purchaseListener.
                purchaseListener = listener
                val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
                // The result returned by launchBillingFlow is not checked; success or failure is
                // reported through onPurchasesUpdated.
                billingClient.launchBillingFlow(activity, flowParams)
            }


        } else {
            // A failed details query is passed to the caller unchanged, without a purchase.
            listener.onPurchaseUpdated(billingResult, null)
        }
    }

    /**
     * Handle a purchase response from the Google Play store
     * called only if the purchase is a success (result = 0)
     *
     * @param result
     * @param data
     */
    private fun handlePurchase(result: BillingResult, data: Purchase) {
        // Checks each purchase's signature before passing it on, so the listener receives purchase
        // data only after verification succeeds.
        val dataSignature = data.signature
        val purchaseData = data.originalJson
        val purchaseTime = data.purchaseTime

        logDebug("Successful resultcode from purchase activity.")
        logDebug("Purchase data: $purchaseData")
        logDebug("Data signature: $dataSignature")
        logDebug("Expected item : $purchaseTime")


        var signatureVerificationSuccess: Boolean
        try {
            val sku = data.sku
            // The purchase JSON and its signature are checked against the key in mSignatureBase64.
            // A mismatch reports an ERROR result with no purchase and stops here.
            signatureVerificationSuccess = Security.verifyPurchase(mSignatureBase64, purchaseData, dataSignature)
            if (!signatureVerificationSuccess) {
                logError("Purchase signature verification FAILED for sku $sku")
                val failedResult = BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                    .setDebugMessage("Purchase signature verification failed")
                    .build()
                purchaseListener?.onPurchaseUpdated(failedResult, null)
                return
            }
            logDebug("Purchase signature successfully verified.")
        } catch (e: JSONException) {
            // If parsing fails, the original OK result is still passed on, but with a null
            // purchase, so the listener must check for null.
            logError("Failed to parse purchase data.")
            e.printStackTrace()
            purchaseListener?.onPurchaseUpdated(result, null)
            return
        }

        // Call listener with purchase data
        purchaseListener?.onPurchaseUpdated(result, data)
    }

    /**
     * Writes a debug message under the class tag.
     */
    private fun logDebug(msg: String) {
        Log.d(tag, msg)
    }


    /**
     * Writes an error message under the class tag, prefixed so billing errors can be told apart.
     */
    private fun logError(msg: String) {
        Log.e(tag, "In-app billing error: $msg")
    }


    /**
     * Receives the outcome of each launched purchase flow from the client. An OK result with a
     * purchase list calls handlePurchase once per purchase, so the listener may be called several
     * times. An OK result with a null list falls through to the failure branch.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        when {
            // The BillingClient successfully made a purchase.
            billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null -> {
                for (purchase in purchases) {
                    handlePurchase(billingResult, purchase)
                }
            }
            // The BillingClient canceled the purchase.
            billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED -> {
                logDebug("Purchase canceled - Response: ${billingResult.debugMessage}")
                purchaseListener?.onPurchaseUpdated(billingResult, null)
            }
            else -> {
                logError("Purchase failed. Result code: ${billingResult.responseCode}. Response: ${billingResult.debugMessage}")
                purchaseListener?.onPurchaseUpdated(billingResult, null)
            }
        }
    }

}
