/*
 * Application object that screens reach through getApplication to find the active palette and
 * season, load the signed-in user's custom palettes, and log. The active palette and season are
 * worked out on every read from the stored preferences, falling back to PalettesIndex's default
 * palette. Custom palettes come from Firebase Realtime Database and are also pushed into
 * PalettesIndex. onCreate publishes this instance as the companion's applicationContext, then
 * initializes PalettesIndex and BillingHelper.
 */
package com.melbera.me

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.melbera.me.billing.BillingHelper
import com.melbera.me.model.Palette
import com.melbera.me.model.PalettesIndex
import com.melbera.me.model.Texture
import com.melbera.me.model.exchange.CustomPalette
import com.melbera.me.model.exchange.ExchangePalette
import com.melbera.me.preferences.PreferencesDataStore
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

class MyPaletteApp : Application() {

    val preferencesDataStore by lazy { PreferencesDataStore(this) }

    /**
     * The one product that unlocks every palette.
     */
    val purchaseSku = "unlock_all_palettes"

    fun getProductId(): String = purchaseSku

    val billing get() = BillingHelper

    val repository get() = PalettesIndex

    val fabrics by lazy { Texture.Fabrics(this) }

    /**
     * The stored active palette, else the index's default one.
     */
    val activePalette: Palette
        get() = preferencesDataStore.activePaletteResourceName?.let { PalettesIndex.buildPalette(this, it) }
            ?: PalettesIndex.buildPalette(this, PalettesIndex.getDefaultPalette().resourceName)!!

    /**
     * The season whose palettes hold the stored active palette (the switcher stores no season),
     * else the stored season (custom palettes belong to none), else the default palette's.
     */
    val activeSeasonId: String?
        get() = activeSeason?.id ?: preferencesDataStore.activeSeasonId ?: defaultSeason?.id

    /**
     * Same fallback order as activeSeasonId: first the name of the season holding the stored
     * palette, resolved from its nameStringId. Then the stored season name as saved. Then the
     * default palette's season name.
     */
    val activeSeasonName: String?
        get() = activeSeason?.let { getStringByName(it.nameStringId) } ?: preferencesDataStore.activeSeasonName
            ?: defaultSeason?.let { getStringByName(it.nameStringId) }

    private val activeSeason get() = seasonOf(preferencesDataStore.activePaletteResourceName)

    private val defaultSeason get() = seasonOf(PalettesIndex.getDefaultPalette().resourceName)

    /**
     * The first season whose palette list has an entry with this resource name, or null when no
     * season lists it.
     */
    private fun seasonOf(resourceName: String?) =
        PalettesIndex.seasons.firstOrNull { season -> season.paletteInfos.any { it.resourceName == resourceName } }

    /**
     * The signed-in user's palettes from the database, archived ones left out; null when no user
     * is signed in. They are handed to the palette index too.
     */
    val customPalettesRemoteFlow: Flow<List<CustomPalette>?>
        get() = callbackFlow {
            // Runs when collection starts. Each read of the property builds a new cold flow, so
            // each collection does its own one-shot fetch.
            val uid = FirebaseAuth.getInstance().currentUser?.uid
            if (uid == null) {
                trySend(null)
            } else {
                // A single-value listener delivers one snapshot and then detaches, so later
                // database changes are not emitted.
                FirebaseDatabase.getInstance().getReference("users/$uid/palettes")
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(snapshot: DataSnapshot) {
                            val palettes = snapshot.children
                                .mapNotNull { it.getValue(ExchangePalette::class.java) }
                                .filter { !it.isArchived }
                                .map { it.toCustomPalette() }
                            // The index is updated before the list is sent, so a collector that
                            // then builds a custom palette by name finds it there.
                            PalettesIndex.updateCustomPalettes(palettes)
                            trySend(palettes)
                        }

                        override fun onCancelled(error: DatabaseError) {
                            // Closing with the exception makes the collector's collect throw it.
                            close(error.toException())
                        }
                    })
            }
            // callbackFlow requires the block to suspend here, or the flow fails with
            // IllegalStateException. Nothing closes the channel after a successful send, so the
            // flow stays open until the collector cancels.
            awaitClose { }
        }

    /**
     * getIdentifier returns 0 for an unknown name, and getString(0) then throws
     * Resources.NotFoundException.
     */
    private fun getStringByName(name: String) = getString(resources.getIdentifier(name, "string", packageName))

    fun createPaletteName(info: PalettesIndex.PaletteInfo): String = getStringByName(info.nameStringId)

    fun formatFullPaletteName(paletteName: String, info: PalettesIndex.PaletteInfo): String =
        getString(R.string.palette_full_name, paletteName)

    fun logEvent(category: String, action: String) {
        // category becomes the analytics event name, and action is sent as a single string
        // parameter named action.
        FirebaseAnalytics.getInstance(this).logEvent(category, Bundle().apply { putString("action", action) })
    }

    fun sendClickEventToAnalytics(category: String, action: String) = logEvent(category, action)

    fun logException(throwable: Throwable, isProductPurchased: Boolean) {
        // sendExceptionToAnalytics also comes here, so exceptions are written to logcat only.
        Log.e(TAG, "Exception, product purchased: $isProductPurchased", throwable)
    }

    fun sendExceptionToAnalytics(throwable: Throwable, isProductPurchased: Boolean) =
        logException(throwable, isProductPurchased)

    fun logMessage(message: String, isProductPurchased: Boolean) {
        Log.w(TAG, "$message, product purchased: $isProductPurchased")
    }

    override fun onCreate() {
        super.onCreate()
        // Set before the initializers run, so any of them reading the companion finds it set. A
        // read before this throws UninitializedPropertyAccessException.
        MyPaletteApp.applicationContext = this
        PalettesIndex.initialize(this)
        BillingHelper.initialize(this)
    }

    companion object {
        private const val TAG = "MyPaletteApp"

        lateinit var applicationContext: Context
    }
}
