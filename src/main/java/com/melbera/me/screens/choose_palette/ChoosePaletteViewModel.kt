/*
 * Loads the rows for the choose-palette screen and publishes them through a Resource state flow.
 * loadPalettes chains a purchase-status flow, a source of custom palettes picked by network,
 * sign-in state and seasonId, and the product price, then takes the first combined result and
 * turns it into PaletteItem rows. With seasonId "custom_palettes_type" only custom palettes are
 * listed; otherwise custom palettes whose titles match the season go between a header and the
 * season's standard palettes, and a footer follows them. seasonId must be set before refresh,
 * since every branch reads it, and a failure before collection falls back to a default result
 * instead of an error state.
 */
package com.melbera.me.screens.choose_palette

import android.app.Application
import android.os.Parcelable
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melbera.me.MyPaletteApp
import com.melbera.me.R
import com.melbera.me.billing.BillingHelper
import com.melbera.me.misc.Resource
import com.melbera.me.misc.Utils
import com.melbera.me.model.Palette
import com.melbera.me.model.PalettesIndex
import com.melbera.me.model.exchange.CustomPalette
import com.melbera.me.screens.choose_palette.model.ChoosePaletteScreenData
import com.melbera.me.screens.choose_palette.model.PaletteItem
import com.melbera.me.screens.choose_palette.model.PalettesResult
import com.melbera.me.screens.memorizeGame.extensions.falseIfNull
import com.github.marlonlom.utilities.timeago.TimeAgo
import com.google.firebase.auth.FirebaseAuth
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch

class ChoosePaletteViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Resolved on first use; the cast throws if the running Application is not a MyPaletteApp.
     */
    private val myPaletteApp by lazy { getApplication<Application>() as MyPaletteApp }

    /**
     * Never read by this class; it only survives here, with the ViewModel, across configuration
     * changes for the screen to restore.
     */
    var savedListState: Parcelable? = null

    /**
     * The value "custom_palettes_type" selects the custom-only list and the failure signal; any
     * other value is looked up as a season in PalettesIndex.
     */
    var seasonId: String = ""

    /**
     * Starts as Loading, so collectors see a loading state before the first load finishes.
     */
    private val _palettes: MutableStateFlow<Resource<ChoosePaletteScreenData>> =
        MutableStateFlow(Resource.Loading)
    val palettes: StateFlow<Resource<ChoosePaletteScreenData>> = _palettes.asStateFlow()

    /**
     * The extra buffer slot lets tryEmit from the loading coroutine succeed without suspending
     * while a collector is busy; with no collector the signal is dropped.
     */
    private val _onCustomPalettesLoadingFailed: MutableSharedFlow<Unit> = MutableSharedFlow(extraBufferCapacity = 1)
    val onCustomPalettesLoadingFailed: SharedFlow<Unit> = _onCustomPalettesLoadingFailed.asSharedFlow()

    /**
     * Custom palettes loaded from the remote flow or taken from the palette index
     */
    var customPalettes = emptyList<CustomPalette>()

    /**
     * Publishes Loading, then a single Success built from the first value that the chained flows
     * produce.
     */
    private fun loadPalettes() {
        // Runs on the IO dispatcher because the build step opens raw resources and parses palette
        // JSON on this coroutine.
        viewModelScope.launch(Dispatchers.IO) {
            // Emitted again on every refresh, so a reload shows the loading state even after an
            // earlier Success.
            _palettes.emit(Resource.Loading)
            BillingHelper.isProductPurchased()
                .flatMapConcat { purchaseStatus ->
                    val defaultResult = PalettesResult()
                    defaultResult.isPurchased = purchaseStatus

                    // Remote custom palettes are used only when the network is reachable and a
                    // signed-in user id exists.
                    val isNetworkAvailableAuthorized = Utils.isNetworkAvailable(myPaletteApp)
                            && FirebaseAuth.getInstance().currentUser?.uid != null

                    if (isNetworkAvailableAuthorized) {
                        // If user is authorized and network is ok -> use the latest custom palettes from remote storage
                        myPaletteApp.customPalettesRemoteFlow.flatMapConcat {
                            // A null emission from the remote flow becomes an empty list; the
                            // property is updated as a side effect before the result moves on.
                            customPalettes = it ?: emptyList()
                            defaultResult.customPalettes = customPalettes
                            flowOf(defaultResult)
                        }
                    } else if (seasonId == "custom_palettes_type") {
                        // Custom palettes screen can't be filled without network and authorization -> report the failure
                        _onCustomPalettesLoadingFailed.tryEmit(Unit)
                        flowOf(defaultResult)
                    } else {
                        // Waits for the index's first readiness signal, then reads the index's
                        // current list rather than the signal's value.
                        PalettesIndex.onCustomPalettesPrepared.take(1).map {
                            customPalettes = PalettesIndex.customPalettes
                            defaultResult.customPalettes = customPalettes
                            defaultResult
                        }
                    }
                }.flatMapConcat { result ->
                    BillingHelper.getProductDetails().map {
                        // Missing product details give an empty price, which becomes null when the
                        // screen data is built.
                        result.purchaseCost = it?.price ?: ""
                        result
                    }.catch {
                        it.printStackTrace()
                        myPaletteApp.sendExceptionToAnalytics(it, false)
                        emit(result)
                    }
                }.catch {
                    it.printStackTrace()
                    myPaletteApp.sendExceptionToAnalytics(it, false)
                    if (seasonId == "custom_palettes_type") {
                        _onCustomPalettesLoadingFailed.tryEmit(Unit)
                    }
                    emit(PalettesResult())
                }.take(1).collect { data ->
                    val isPurchased = data.isPurchased
                    val purchaseCost = data.purchaseCost
                    val customPalettes = data.customPalettes

                    // Build list of the palettes
                    val paletteItems: MutableList<PaletteItem>
                    if (seasonId == "custom_palettes_type") {
                        // Case for only custom palettes screen
                        paletteItems = customPalettes.sortedByDescending {
                            it.ts
                        }.map {
                            val p = Palette.buildCustomPalette(it)
                            val customUpdateTimeStr = myPaletteApp.getString(
                                R.string.custom_updated_time,
                                TimeAgo.using(it.ts)
                            )

                            if (isPurchased) {
                                PaletteItem.PaletteItemCustomUnlocked(
                                    palette = p,
                                    paletteDescription = customUpdateTimeStr
                                )
                            } else {
                                PaletteItem.PaletteItemCustomLocked(
                                    palette = p,
                                    paletteDescription = customUpdateTimeStr
                                )
                            }
                        }.toMutableList()
                        // Header is inserted after sorting so it always stays at index 0.
                        paletteItems.add(index = 0, element = PaletteItem.PaletteItemHeader())
                    } else {
                        // A season missing from the index has no name, so only the toolbar
                        // subtitle can match its custom palettes.
                        val season = PalettesIndex.findSeasonInfo(seasonId)
                        val seasonName = season?.let {
                            // nameStringId must name an existing string resource, because
                            // getIdentifier returns 0 for an unknown name.
                            myPaletteApp.getString(
                                myPaletteApp.resources.getIdentifier(
                                    it.nameStringId,
                                    "string",
                                    myPaletteApp.packageName
                                )
                            )
                        }

                        // The operator && binds tighter than ||, so a custom palette matches when
                        // its title contains the season name or the toolbar subtitle, compared in
                        // lowercase; for example, a season named "Autumn" matches the title "Deep
                        // autumn mix".
                        val currentSeasonCustom = customPalettes.filter({
                            // Case for grouped version with standard palettes in same toolbar
                            seasonName != null && it.title.lowercase().contains(
                                seasonName.lowercase()
                            ) || Utils.getToolbarSubtitle(
                                myPaletteApp,
                                seasonId
                            )?.lowercase()?.let { subtitle -> it.title.lowercase().contains(subtitle) } == true
                        })

                        val currentSeasonCustomItems = currentSeasonCustom.sortedByDescending {
                            it.ts
                        }
                            .map {
                                val p = Palette.buildCustomPalette(it)
                                if (isPurchased) {
                                    // A timestamp of 0 is treated as unknown, so the item gets no
                                    // "updated" description.
                                    if (it.ts != 0L) {
                                        val customUpdateTimeStr = myPaletteApp.getString(
                                            R.string.custom_updated_time,
                                            TimeAgo.using(it.ts)
                                        )
                                        PaletteItem.PaletteItemCustomUnlocked(
                                            palette = p,
                                            paletteDescription = customUpdateTimeStr
                                        )
                                    } else {
                                        PaletteItem.PaletteItemCustomUnlocked(palette = p)
                                    }
                                } else {
                                    // locked
                                    if (it.ts != 0L) {
                                        val customUpdateTimeStr = myPaletteApp.getString(
                                            R.string.custom_updated_time,
                                            TimeAgo.using(it.ts)
                                        )
                                        PaletteItem.PaletteItemCustomLocked(
                                            palette = p,
                                            paletteDescription = customUpdateTimeStr
                                        )
                                    } else {
                                        PaletteItem.PaletteItemCustomLocked(palette = p)
                                    }
                                }
                            }

                        val paletteInfos = season?.paletteInfos
                        // Standard palettes are built only when the season and its palette list
                        // both exist; otherwise the value is null.
                        val standardPalettes = if (season != null && paletteInfos != null) {
                            paletteInfos.map {
                                // Each palette's JSON is read from the raw resource whose name
                                // equals resourceName.
                                val stream: InputStream =
                                    myPaletteApp.resources.openRawResource(
                                        myPaletteApp.resources.getIdentifier(
                                            it.resourceName, "raw",
                                            myPaletteApp.packageName
                                        )
                                    )
                                val paletteName = myPaletteApp.createPaletteName(it)
                                val palette = Palette.buildFromJSON(
                                    istream = stream,
                                    jsonFileName = it.resourceName,
                                    fullName = myPaletteApp.formatFullPaletteName(paletteName, it),
                                    name = paletteName,
                                    isFree = it.isFree
                                )
                                val descString =
                                    myPaletteApp.getString(
                                        myPaletteApp.resources.getIdentifier(
                                            it.descriptionStringId,
                                            "string",
                                            myPaletteApp.packageName
                                        )
                                    )
                                // Free palettes stay unlocked without a purchase; all others need
                                // isPurchased.
                                if (it.isFree || isPurchased) {
                                    PaletteItem.PaletteStandardItemUnlocked(
                                        palette = palette, paletteDescription = descString
                                    )
                                } else {
                                    PaletteItem.PaletteStandardItemLocked(
                                        palette = palette, paletteDescription = descString
                                    )
                                }
                            }.toMutableList()
                        } else null

                        // The footer is added only when standard palettes exist, because a null
                        // list skips the call.
                        standardPalettes?.add(PaletteItem.PaletteItemFooter())

                        // The final order is header, then matching custom items (newest first),
                        // then standard items, then footer; for example, 2 custom and 3 standard
                        // palettes give [Header, C1, C2, S1, S2, S3, Footer].
                        paletteItems = standardPalettes.orEmpty().toMutableList()
                        paletteItems.add(index = 0, element = PaletteItem.PaletteItemHeader())
                        // Add just created custom season palettes after header
                        if (currentSeasonCustomItems.isNotEmpty()) {
                            paletteItems.addAll(index = 1, currentSeasonCustomItems)
                        }
                    }
                    // A blank price is published as null so the screen can tell that no price is
                    // known.
                    _palettes.emit(
                        Resource.Success(
                            ChoosePaletteScreenData(
                                palettes = removeUnnecessaryPalette(paletteItems),
                                isPurchased = isPurchased,
                                purchaseCost = purchaseCost.ifEmpty { null }
                            )
                        )
                    )
                }
        }
    }

    /**
     * Remove palettes w/o colors and, on the custom palettes screen, favorite palettes other than the active session's one
     */
    private fun removeUnnecessaryPalette(paletteList: MutableList<PaletteItem>): MutableList<PaletteItem> {
        return paletteList.filter {
            when (it) {
                is PaletteItem.PaletteItemFooter -> true
                is PaletteItem.PaletteItemHeader -> true
                else -> {
                    var ok = true
                    // A null palette, a null swatch list and an empty swatch list are all removed.
                    if (it.palette?.swatches?.isNotEmpty() != true) {
                        ok = false
                    } else if (seasonId == "custom_palettes_type") {
                        // If it is custom season then remove all favorites except the active session's one
                        val fullName = it.palette?.fullName
                        // On the custom screen, "Custom palettes - Favorite Colors" is kept, but a
                        // name such as "Winter - Favorite Colors" matches isFavPalette and is
                        // removed.
                        if (isFavPalette(fullName) && !isFavPaletteBelongActiveSession(fullName)) {
                            ok = false
                        }
                    }

                    ok
                }
            }

        }.toMutableList()
    }

    private fun isFavPaletteBelongActiveSession(fullName: String?): Boolean {
        // Exact match only, unlike isFavPalette, which matches on a substring.
        return fullName == "Custom palettes - Favorite Colors"
    }

    private fun isFavPalette(fullName: String?): Boolean {
        // The null-safe call gives null for a missing name, and falseIfNull turns that into the
        // Boolean result.
        return fullName?.contains(" - Favorite Colors").falseIfNull()
    }


    /**
     * This is the only public way to start a load. Each call launches a separate coroutine,
     * nothing here cancels an earlier one, and the last load to finish sets the state.
     */
    fun refresh() {
        loadPalettes()
    }
}
