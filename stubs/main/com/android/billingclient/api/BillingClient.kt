package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the Play billing client (billing library 3 API, not served): an in-memory store
 * that answers unpaid. Its products are in billing_catalogue.json; it owns what test code puts in
 * [owned]; a purchase flow reports a cancel. After endConnection it answers SERVICE_DISCONNECTED.
 */
class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val ERROR = 6
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    object FeatureType {
        const val SUBSCRIPTIONS = "subscriptions"
    }

    private var connected = false

    /**
     * Calls back at once on the caller's thread, where the library connects asynchronously and
     * calls back later.
     */
    fun startConnection(stateListener: BillingClientStateListener) {
        connected = true
        stateListener.onBillingSetupFinished(status())
    }

    fun endConnection() {
        connected = false
    }

    /**
     * Any feature gets OK while connected, where the library answers each feature on its own.
     */
    fun isFeatureSupported(feature: String) = status()

    fun queryPurchases(skuType: String) = Purchase.PurchasesResult(owned.filter { connected && typeOf(it.sku) == skuType })

    /**
     * Details come from the bundled billing_catalogue.json rather than Play, and the listener runs
     * before this returns.
     */
    fun querySkuDetailsAsync(params: SkuDetailsParams, detailsListener: SkuDetailsResponseListener) {
        val found = catalogue().filter { connected && it.getString("type") == params.skuType && it.getString("productId") in params.skusList }
        detailsListener.onSkuDetailsResponse(status(), found.map { SkuDetails(it.toString()) })
    }

    /**
     * No purchase screen is shown: while connected, the listener gets USER_CANCELED at once and
     * the call still returns OK.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val cancel = result(BillingResponseCode.USER_CANCELED, "the store completes no purchase of ${params.skuDetails.sku}")
        if (connected) listener.onPurchasesUpdated(cancel, null)
        return status()
    }

    fun consumeAsync(params: TokenParams, consumeListener: ConsumeResponseListener) {
        val purchase = ownedWith(params.purchaseToken)
        owned.remove(purchase)
        consumeListener.onConsumeResponse(answer(purchase), params.purchaseToken)
    }

    fun acknowledgePurchase(params: TokenParams, acknowledgeListener: AcknowledgePurchaseResponseListener) {
        val purchase = ownedWith(params.purchaseToken)
        if (purchase != null) {
            val json = JSONObject(purchase.originalJson).put("acknowledged", true)
            owned[owned.indexOf(purchase)] = Purchase(json.toString(), purchase.signature)
        }
        acknowledgeListener.onAcknowledgePurchaseResponse(answer(purchase))
    }

    private fun ownedWith(token: String) = owned.firstOrNull { connected && it.purchaseToken == token }

    private fun answer(purchase: Purchase?) =
        if (purchase == null && connected) result(BillingResponseCode.ITEM_NOT_OWNED, "not owned") else status()

    private fun status() =
        if (connected) result(BillingResponseCode.OK, "") else result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected")

    class Builder {
        private var listener: PurchasesUpdatedListener? = null

        // Ignored; the library's build() throws unless pending purchases were enabled.
        fun enablePendingPurchases() = this

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        // A missing listener fails here with NullPointerException, where the library throws
        // IllegalArgumentException.
        fun build() = BillingClient(listener!!)
    }

    companion object {
        /** The purchases the store holds; filled by test code alone. */
        internal val owned = CopyOnWriteArrayList<Purchase>()

        fun newBuilder(context: Context) = Builder()

        private fun result(code: Int, message: String) = BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build()

        private fun typeOf(sku: String) = catalogue().firstOrNull { it.getString("productId") == sku }?.getString("type")

        private fun catalogue(): List<JSONObject> {
            val text = BillingClient::class.java.getResourceAsStream("/billing_catalogue.json")!!.use { String(it.readBytes()) }
            return JSONArray(text).let { products -> List(products.length()) { products.getJSONObject(it) } }
        }
    }
}

/** Each of these is its own builder: newBuilder() makes an empty one, build() hands it back. */
class BillingResult {
    var responseCode = 0
        private set
    var debugMessage = ""
        private set

    fun setResponseCode(code: Int) = apply { responseCode = code }

    fun setDebugMessage(message: String) = apply { debugMessage = message }

    fun build() = this

    override fun toString() = "BillingResult($responseCode, $debugMessage)"

    companion object {
        fun newBuilder() = BillingResult()
    }
}

class SkuDetailsParams {
    var skusList = listOf<String>()
        private set
    var skuType = ""
        private set

    fun setSkusList(skus: List<String>) = apply { skusList = skus }

    fun setType(type: String) = apply { skuType = type }

    fun build() = this

    companion object {
        fun newBuilder() = SkuDetailsParams()
    }
}

class BillingFlowParams {
    lateinit var skuDetails: SkuDetails
        private set

    fun setSkuDetails(details: SkuDetails) = apply { skuDetails = details }

    fun build() = this

    companion object {
        fun newBuilder() = BillingFlowParams()
    }
}

/** The parameters of consumeAsync and acknowledgePurchase: the purchase's token. */
class TokenParams {
    var purchaseToken = ""
        private set

    fun setPurchaseToken(token: String) = apply { purchaseToken = token }

    fun build() = this

    companion object {
        fun newBuilder() = TokenParams()
    }
}

typealias ConsumeParams = TokenParams
typealias AcknowledgePurchaseParams = TokenParams

/** Product details, built from their JSON. */
class SkuDetails(private val originalJson: String) {
    val sku: String = JSONObject(originalJson).optString("productId")

    override fun toString() = "SkuDetails: $originalJson"
}

/** A purchase, built from its JSON and signature. */
class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    val sku: String = json.optString("productId")
    val purchaseToken: String = json.optString("purchaseToken")
    val purchaseTime = json.optLong("purchaseTime")
    val isAcknowledged = json.optBoolean("acknowledged", true)

    override fun toString() = "Purchase: $originalJson"

    class PurchasesResult(val purchasesList: List<Purchase>?)
}
