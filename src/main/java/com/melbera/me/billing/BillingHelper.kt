/*
 * Wraps the Play Billing client for an in-app product. It connects on demand, checks ownership,
 * loads product details, starts the purchase screen and acknowledges the purchase, storing the
 * purchased flag in preferencesDataStore. initialize must run first, because the lateinit fields
 * and the lazy billingClient need myPaletteApp. The object shares mutable state between calls: the
 * productDetails and purchase caches, the connection flag and the current listener. Query methods
 * return callbackFlows that emit one value and stay open, so callers take(1); purchase results
 * travel purchasesUpdatedListener, then handlePurchase, then acknowledgement, then listener.
 */
package com.melbera.me.billing

import android.annotation.SuppressLint
import android.app.Activity
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.melbera.me.MyPaletteApp
import com.melbera.me.preferences.PreferencesDataStore
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The suppressed warning concerns the myPaletteApp reference stored in this process-wide object.
 */
@SuppressLint("StaticFieldLeak")
object BillingHelper {

    private const val BILLING_TAG = "Billing"

    /**
     * Set only by initialize; reading it earlier throws UninitializedPropertyAccessException, and
     * so does first use of billingClient.
     */
    private lateinit var myPaletteApp: MyPaletteApp

    internal lateinit var preferencesDataStore: PreferencesDataStore

    /**
     * Last known connection state: true after a successful setup, false after a disconnect.
     * Callers skip ensureReady while it is true.
     */
    internal var isBillingServiceConnected = false

    /**
     * Built on first use, so myPaletteApp must already be set; the listener registered here
     * receives every purchase update.
     */
    private val billingClient by lazy {
        BillingClient.newBuilder(myPaletteApp)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()
    }

    /**
     * Once set, getProductDetails and buyProduct reuse it without querying again.
     */
    internal var productDetails: SkuDetails? = null

    /**
     * Filled by isProductPurchased when a PURCHASED item is found; getPurchase returns it before
     * querying.
     */
    internal var purchase: Purchase? = null

    /**
     * Makes concurrent callers wait for a single connection attempt instead of each calling
     * startConnection.
     */
    private val billingConnectionMutex = Mutex()

    /**
     * Overwritten by each buyProduct call; the update and acknowledge callbacks report only to the
     * most recent caller.
     */
    internal var listener: BillingOnCompleteListener? = null

    /**
     * Warms both caches in parallel on the IO dispatcher. Each flow is cut to its first value,
     * errors are only printed, and awaitAll waits for both.
     */
    fun initialize(myPaletteApp: MyPaletteApp) {
        this.myPaletteApp = myPaletteApp
        preferencesDataStore = myPaletteApp.preferencesDataStore
        CoroutineScope(Dispatchers.IO).launch {
            awaitAll(
                async {
                    // take(1) is needed because these callbackFlows never close by themselves.
                    isProductPurchased()
                        .take(1)
                        .catch { it.printStackTrace() }
                        .collect()
                },
                async {
                    getProductDetails()
                        .take(1)
                        .catch { it.printStackTrace() }
                        .collect()
                }
            )

        }
    }

    // Serialises connection attempts so only one startConnection runs at a time
    internal suspend fun BillingClient.ensureReady() {
        // isReady is checked again inside the lock, so a caller that waited behind a successful
        // attempt does not reconnect.
        billingConnectionMutex.withLock {
            if (!isReady) connectOrThrow()
        }
    }

    /**
     * Suspends until the setup callback fires. OK resumes normally; any other code resumes with a
     * RuntimeException carrying the debug message and the response code.
     */
    private suspend fun BillingClient.connectOrThrow() = suspendCoroutine { continuation ->
        try {
            startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        continuation.resume(Unit)
                        isBillingServiceConnected = true
                    } else {
                        continuation.resumeWithException(
                            RuntimeException(
                                "Billing setup failed: ${billingResult.debugMessage} (code ${billingResult.responseCode})"
                            )
                        )
                    }
                }

                // Only clears the flag, which makes the next query or purchase call go through
                // ensureReady again.
                override fun onBillingServiceDisconnected() {
                    isBillingServiceConnected = false
                }
            })
        } catch (e: Exception) {
            continuation.resumeWithException(RuntimeException("Unknown exception"))
        }
    }

    /**
     * Receives the outcome of the purchase screen. OK with a non-empty list goes to
     * handlePurchase, and any other code (for example a cancel) reports Failure.
     */
    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult: BillingResult, purchases: MutableList<Purchase>? ->
            when {
                // OK with an empty list matches this branch but does nothing, so the listener is
                // not notified in that case.
                billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null -> {
                    if (purchases.isNotEmpty()) {
                        handlePurchase(purchases)
                    }
                }
                else -> {
                    listener?.onComplete(BillingData.Failure)
                }
            }
        }

    /**
     * Last step of a successful purchase: only an OK acknowledgement stores the flag and reports
     * Complete.
     */
    private var acknowledgePurchaseResponseListener =
        AcknowledgePurchaseResponseListener { billingResult ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                preferencesDataStore.setPurchased(true)
                listener?.onComplete(BillingData.Complete)
            } else {
                listener?.onComplete(BillingData.Failure)
            }
        }

    /**
     * Acknowledges only the first item in PURCHASED state; pending items are skipped, and a list
     * without one reports Failure. Exceptions while building or sending the request also report
     * Failure.
     */
    private fun handlePurchase(list: List<Purchase>) {
        try {
            val purchase: Purchase? =
                list.firstOrNull { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            if (purchase == null) {
                listener?.onComplete(BillingData.Failure)
                return
            }
            val acknowledgePurchaseParams: AcknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
            billingClient.acknowledgePurchase(
                acknowledgePurchaseParams,
                acknowledgePurchaseResponseListener
            )
        } catch (e: Exception) {
            listener?.onComplete(BillingData.Failure)
        }
    }

    /**
     * Emits whether any INAPP purchase is in PURCHASED state and writes the result to the stored
     * flag. For [PENDING, PURCHASED] the second item is cached and true is sent. If connecting
     * fails, the error goes to analytics and the previously stored flag is emitted instead.
     */
    suspend fun isProductPurchased(): Flow<Boolean> {
        return callbackFlow {
            runCatching {
                if (!isBillingServiceConnected) {
                    billingClient.ensureReady()
                }
            }.onSuccess {
                // The response code is ignored; a null list counts as not purchased and stores
                // false.
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { _, purchases ->
                    val purchasedItem = purchases?.firstOrNull {
                        it.purchaseState == Purchase.PurchaseState.PURCHASED
                    }
                    val isProductPurchased = purchasedItem != null
                    if (isProductPurchased == true) {
                        purchase = purchasedItem
                        preferencesDataStore.setPurchased(true)
                        trySend(true)
                    } else {
                        preferencesDataStore.setPurchased(false)
                        trySend(false)
                    }
                }
            }.onFailure { e ->
                myPaletteApp.sendExceptionToAnalytics(throwable = e, isProductPurchased = false)
                e.printStackTrace()
                trySend(preferencesDataStore.isPurchased)
            }
            // Keeps the channel open after the single trySend; collectors end it by cancelling,
            // e.g. with take(1).
            awaitClose { }
        }.catch {
            myPaletteApp.sendExceptionToAnalytics(throwable = it, isProductPurchased = false)
            it.printStackTrace()
            // Errors thrown in the flow itself surface as a single false.
            emit(false)
        }
    }

    /**
     * Returns the cached details at once if present. Otherwise it queries the one SKU
     * myPaletteApp.purchaseSku and emits null on a connection error or an empty result, leaving
     * the cache unset so a later call retries.
     */
    suspend fun getProductDetails(): Flow<SkuDetails?> {
        return callbackFlow {
            val skuDetails = productDetails
            if (skuDetails != null) {
                trySend(skuDetails)
            } else {
                runCatching {
                    if (!isBillingServiceConnected) {
                        billingClient.ensureReady()
                    }
                }.onSuccess {
                    val itemList = ArrayList<String>()
                    itemList.add(myPaletteApp.purchaseSku)
                    val skuDetailsParamsBuilder = SkuDetailsParams.newBuilder()
                    skuDetailsParamsBuilder.setSkusList(itemList).setType(BillingClient.SkuType.INAPP)
                    billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build()) { _, skuDetailsList ->
                        if (skuDetailsList.isNullOrEmpty()) {
                            trySend(null)
                        } else {
                            // Only the first entry is kept, since exactly one SKU was requested.
                            productDetails = skuDetailsList[0]
                            trySend(productDetails)
                        }
                    }
                }.onFailure { e ->
                    myPaletteApp.sendExceptionToAnalytics(throwable = e, isProductPurchased = false)
                    e.printStackTrace()
                    trySend(null)
                }
            }

            // Like the other query flows, this never closes on its own.
            awaitClose { }
        }
    }

    /**
     * Prefers the cached purchase. Otherwise it emits the first INAPP purchase in any state,
     * unlike isProductPurchased, which filters for PURCHASED; a connection failure or empty list
     * emits null.
     */
    internal suspend fun getPurchase(): Flow<Purchase?> {
        return callbackFlow {
            val iPurchase = purchase
            if (iPurchase != null) {
                trySend(iPurchase)
            } else {
                runCatching {
                    if (!isBillingServiceConnected) {
                        billingClient.ensureReady()
                    }
                }.onSuccess {
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { _, purchases ->
                        if (purchases.isNullOrEmpty()) {
                            trySend(null)
                        } else {
                            trySend(purchases[0])
                        }
                    }
                }.onFailure { e ->
                    e.printStackTrace()
                    trySend(null)
                }
            }
            awaitClose { }
        }
    }

    suspend fun consumePurchase(): Boolean {
        return false

        CoroutineScope(Dispatchers.IO).launch {
            getPurchase()
                .catch {
                    Log.d(BILLING_TAG, "Purchase consuming error")
                    it.printStackTrace()
                }
                .take(1)
                .collect { purchase ->
                    runCatching {
                        if (!isBillingServiceConnected) {
                            billingClient.ensureReady()
                        }
                    }.onSuccess {
                        if (purchase != null) {
                            val consumeParams = ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)
                                .build()
                            billingClient.consumeAsync(consumeParams) { billingResult, _ ->
                                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                    this@BillingHelper.purchase = null
                                    preferencesDataStore.setPurchased(false)
                                    Log.d(BILLING_TAG, "Purchase consumed")
                                } else {
                                    Log.d(BILLING_TAG, "Purchase consuming error")
                                }
                            }
                        } else {
                            Log.d(BILLING_TAG, "Purchase consuming error")
                        }
                    }.onFailure {
                        it.printStackTrace()
                        Log.d(BILLING_TAG, "Purchase consuming error")
                    }
                }
        }
    }

    /**
     * The purchase flag as last stored.
     */
    fun isUnlocked(): Boolean = preferencesDataStore.isPurchased

    /**
     * Registers the listener and connects on IO, reporting Failure if that fails. It then uses the
     * cached details or fetches them before opening the billing screen on the main thread. The
     * purchase result arrives later through purchasesUpdatedListener, not from this method.
     */
    fun buyProduct(activity: Activity, onCompleteListener: BillingOnCompleteListener) {
        listener = onCompleteListener
        CoroutineScope(Dispatchers.IO).launch {
            val kotlinResult = kotlin.runCatching {
                if (!isBillingServiceConnected) {
                    billingClient.ensureReady()
                }
            }
            kotlinResult.exceptionOrNull()?.let {
                it.printStackTrace()
                listener?.onComplete(BillingData.Failure)
                return@launch
            }
            // The cache is read twice without a lock; the !! below relies on nothing clearing it
            // in between.
            if (productDetails != null) {
                withContext(Dispatchers.Main) {
                    launchPurchaseFlow(productDetails!!, activity)
                }
            } else {
                getProductDetails()
                    .take(1)
                    .catch {
                        it.printStackTrace()
                        listener?.onComplete(BillingData.Failure)
                    }.collect {
                        // Checks the cache rather than the emitted value; getProductDetails
                        // assigns productDetails before emitting a non-null result, so both agree.
                        if (productDetails != null) {
                            withContext(Dispatchers.Main) {
                                launchPurchaseFlow(productDetails!!, activity)
                            }
                        } else {
                            listener?.onComplete(BillingData.Failure)
                        }
                    }
            }
        }
    }

    /**
     * The BillingResult of launchBillingFlow is not checked; the outcome is reported only through
     * purchasesUpdatedListener.
     */
    internal fun launchPurchaseFlow(skuDetails: SkuDetails, activity: Activity) {
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .build()

        billingClient.launchBillingFlow(activity, billingFlowParams)
    }

    /**
     * Receives BillingData.Complete after an acknowledged purchase, or BillingData.Failure on any
     * failed step.
     */
    interface BillingOnCompleteListener {
        fun onComplete(result: BillingData)
    }
}
