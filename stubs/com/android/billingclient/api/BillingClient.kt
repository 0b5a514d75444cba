// Stand-in for the Play Billing library 4.0 (com.android.billingclient:billing), which needs the Play
// Store. It connects at once, has no purchases, and gives each asked product a price read from the
// system property `billing.stub.price` (default "$2.99"). A purchase flow ends unpaid (USER_CANCELED):
// its answer comes from `purchaseFlow`, which gives none; only test code hands in one that pays. A
// purchase it gives is kept until another flow is handed in: acknowledging marks it and later queries
// return it. Listeners are called at once.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList

class BillingResult(val responseCode: Int, val debugMessage: String = "") {
    override fun toString() = "BillingResult($responseCode, $debugMessage)"
}

class Purchase(val skus: ArrayList<String>, val purchaseToken: String) {
    var isAcknowledged = false
        internal set
    val purchaseState = PurchaseState.PURCHASED

    object PurchaseState {
        const val PURCHASED = 1
    }
}

class SkuDetails(val sku: String, val price: String)

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: MutableList<Purchase>)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

class AcknowledgePurchaseParams(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
        fun build() = AcknowledgePurchaseParams(token)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ConsumeParams(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
        fun build() = ConsumeParams(token)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class SkuDetailsParams(val skusList: List<String>, val skuType: String) {
    class Builder {
        private var skus: List<String> = emptyList()
        private var type = ""
        fun setSkusList(skusList: List<String>) = apply { skus = skusList }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams(val skuDetails: SkuDetails) {
    class Builder {
        private var details: SkuDetails? = null
        fun setSkuDetails(skuDetails: SkuDetails) = apply { details = skuDetails }
        fun build() = BillingFlowParams(details!!)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    var isReady = false
        private set

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        /**
         * Does nothing here, and build() doesn't check it; the library's build() throws when
         * pending purchases were not enabled.
         */
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener!!)
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    fun startConnection(listener: BillingClientStateListener) {
        isReady = testSetupResponseCode == BillingResponseCode.OK
        listener.onBillingSetupFinished(BillingResult(testSetupResponseCode))
    }

    /**
     * skuType is ignored and every kept purchase is returned, whereas the library returns only
     * purchases of the asked type.
     */
    fun queryPurchasesAsync(skuType: String, listener: PurchasesResponseListener) =
        listener.onQueryPurchasesResponse(ok, purchases.toMutableList())

    /**
     * Each asked product gets the same price and skuType is ignored, whereas the library answers
     * only for products the store knows for that type.
     */
    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val price = System.getProperty("billing.stub.price", "$2.99")
        listener.onSkuDetailsResponse(ok, params.skusList.map { SkuDetails(it, price) }.toMutableList())
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val purchase = purchaseFlow(params.skuDetails)
        if (purchase != null) {
            purchases += purchase
            listener.onPurchasesUpdated(ok, mutableListOf(purchase))
        } else {
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        }
        return ok
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        purchases.filter { it.purchaseToken == params.purchaseToken }.forEach { it.isAcknowledged = true }
        listener.onAcknowledgePurchaseResponse(ok)
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        purchases.removeAll { it.purchaseToken == params.purchaseToken }
        listener.onConsumeResponse(ok, params.purchaseToken)
    }

    companion object {
        private val ok = BillingResult(BillingResponseCode.OK)

        private val purchases = CopyOnWriteArrayList<Purchase>()

        /** Answers a purchase flow with the purchase made, or null: unpaid. Another flow forgets the purchases made. */
        @JvmStatic
        var purchaseFlow: (SkuDetails) -> Purchase? = { null }
            set(value) {
                field = value
                purchases.clear()
            }

        /** Tests only: the response code a connection ends with. */
        @JvmStatic
        var testSetupResponseCode = BillingResponseCode.OK

        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}
