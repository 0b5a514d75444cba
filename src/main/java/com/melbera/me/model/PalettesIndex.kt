/*
 * Holds shared state in customPalettes, which starts empty and is filled by initialize from the
 * exported file or replaced by updateCustomPalettes. Both of these emit on
 * onCustomPalettesPrepared. getPalettes and hasPalette see the standard palettes first, then the
 * custom ones as the list currently stands. buildPalette turns a resource name back into a
 * Palette, looking in the custom list before the standard raw resources.
 */
package com.melbera.me.model

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.melbera.me.MyPaletteApp
import com.melbera.me.model.exchange.CustomPalette
import java.io.File
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * The palette index: the seasons with their standard palettes (raw JSON resources named by
 * resourceName, names and descriptions in string resources), plus the user's custom palettes.
 */
object PalettesIndex {
    /**
     * Passed as the season id of the custom palettes entry in the type list, and no season in
     * seasons uses it.
     */
    const val CUSTOM_PALETTES_TYPE = "custom_palettes_type"
    /**
     * PaletteExporter writes this file and initialize reads it.
     */
    const val CUSTOM_PALETTES_FILE = "custom_palettes.json"

    class PaletteInfo(
        val resourceName: String,
        val nameStringId: String,
        val descriptionStringId: String,
        val isFree: Boolean
    ) {
        fun getResource(): String = resourceName
    }

    class SeasonInfo(val id: String, val nameStringId: String, val paletteInfos: List<PaletteInfo>)

    /**
     * The order counts: getDefaultPalette takes the first palette of the first season,
     * warm_spring.
     */
    val seasons: List<SeasonInfo> = listOf(
        season("warm_spring", "light_spring"),
        season("cool_summer", "soft_summer"),
        season("warm_autumn", "deep_autumn"),
        season("cool_winter", "bright_winter")
    )

    /**
     * For example, season("cool_summer", "soft_summer") gives the free palette cool_summer with
     * the string names palette_cool_summer and palette_cool_summer_description, then the paid
     * palette soft_summer.
     */
    private fun season(id: String, premiumPalette: String) = SeasonInfo(
        id, "season_$id", listOf(
            PaletteInfo(id, "palette_$id", "palette_${id}_description", true),
            PaletteInfo(premiumPalette, "palette_$premiumPalette", "palette_${premiumPalette}_description", false)
        )
    )

    /**
     * A replay of one keeps the last signal, so a collector that starts after initialize still
     * receives it.
     */
    private val _onCustomPalettesPrepared = MutableSharedFlow<Unit>(replay = 1)
    val onCustomPalettesPrepared: SharedFlow<Unit> = _onCustomPalettesPrepared

    var customPalettes: List<CustomPalette> = emptyList()
        private set

    /**
     * Takes the custom palettes last exported to the app's files, for use without the database.
     */
    fun initialize(context: Context) {
        val file = File(context.filesDir, CUSTOM_PALETTES_FILE)
        val type = object : TypeToken<List<CustomPalette>>() {}.type
        // A missing file, or JSON that parses to null, leaves the list empty; malformed JSON makes
        // Gson throw.
        customPalettes = if (file.exists()) Gson().fromJson(file.readText(), type) ?: emptyList() else emptyList()
        _onCustomPalettesPrepared.tryEmit(Unit)
    }

    fun findSeasonInfo(seasonId: String): SeasonInfo? = seasons.firstOrNull { it.id == seasonId }

    /**
     * A custom palette's nameStringId holds its plain title, not a string resource name, and its
     * description is empty.
     */
    fun getPalettes(): List<PaletteInfo> = seasons.flatMap { it.paletteInfos } + customPalettes.map {
        PaletteInfo(Palette.CUSTOM_PREFIX + it.title, it.title, "", false)
    }

    /**
     * A null name never matches, since every resourceName is non-null.
     */
    fun hasPalette(resourceName: String?): Boolean = getPalettes().any { it.resourceName == resourceName }

    fun isExistingPalette(resourceName: String): Boolean = hasPalette(resourceName)

    fun getDefaultPalette(): PaletteInfo = seasons[0].paletteInfos[0]

    /**
     * Returns true when the list differs from the one held.
     */
    fun updateCustomPalettes(palettes: List<CustomPalette>): Boolean {
        // CustomPalette is a data class, so the lists compare by title, colours and ts of each
        // item, in order.
        val changed = palettes != customPalettes
        customPalettes = palettes
        // Emits even when nothing changed.
        _onCustomPalettesPrepared.tryEmit(Unit)
        return changed
    }

    /**
     * Builds the palette a resource name stands for, or null when the index has none.
     */
    fun buildPalette(app: MyPaletteApp, resourceName: String): Palette? {
        // A custom name such as "custom:Work" matches the title "Work".
        customPalettes.firstOrNull { Palette.CUSTOM_PREFIX + it.title == resourceName }
            ?.let { return Palette.buildCustomPalette(it) }
        val info = seasons.flatMap { it.paletteInfos }.firstOrNull { it.resourceName == resourceName } ?: return null
        val name = app.createPaletteName(info)
        // An unknown raw name gives identifier 0, and openRawResource then throws
        // Resources.NotFoundException.
        return app.resources.openRawResource(app.resources.getIdentifier(resourceName, "raw", app.packageName)).use {
            Palette.buildFromJSON(it, resourceName, app.formatFullPaletteName(name, info), name, info.isFree)
        }
    }
}
