package com.melbera.me.model

import android.graphics.Color
import androidx.core.graphics.ColorUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.melbera.me.model.exchange.CustomPalette
import java.io.InputStream

/**
 * A named list of swatches. Standard palettes are raw JSON resources named by resourceName;
 * custom ones are built from the user's palettes.
 */
class Palette(
    val resourceName: String,
    val name: String,
    val fullName: String,
    val swatches: List<Swatch>,
    val isFree: Boolean = true
) {
    fun findIndexOf(swatch: Swatch?): Int = swatches.indexOf(swatch)

    /**
     * Neighbours wrap around, so a one-swatch palette returns the swatch itself.
     */
    fun getNext(swatch: Swatch): Swatch = swatches[(findIndexOf(swatch) + 1).mod(swatches.size)]

    fun getPrevious(swatch: Swatch): Swatch = swatches[(findIndexOf(swatch) - 1).mod(swatches.size)]

    data class Swatch @JvmOverloads constructor(val color: Int, val label: String = "") {
        val hex: String get() = String.format("#%06X", color and 0xFFFFFF)

        val lab: DoubleArray
            @JvmName("getLAB") get() = DoubleArray(3).also { ColorUtils.colorToLAB(color, it) }
    }

    /**
     * Where a colour match takes its colours from; the background fills the viewfinder's sides.
     */
    class Source(val background: Swatch)

    object SwatchSerializer {
        @JvmStatic
        fun serialize(swatch: Swatch): String = Gson().toJson(swatch)

        @JvmStatic
        fun deserialize(json: String?): Swatch? = json?.let { Gson().fromJson(it, Swatch::class.java) }
    }

    companion object {
        /**
         * Reads `{"colors": [{"hex": "#RRGGBB", "label": "..."}]}`; the label may be left out.
         */
        fun buildFromJSON(
            istream: InputStream,
            jsonFileName: String,
            fullName: String,
            name: String,
            isFree: Boolean
        ): Palette {
            val json = istream.bufferedReader().use { Gson().fromJson(it, JsonObject::class.java) }
            val swatches = json.getAsJsonArray("colors").map {
                val color = it.asJsonObject
                Swatch(Color.parseColor(color["hex"].asString), color["label"]?.asString ?: "")
            }
            return Palette(jsonFileName, name, fullName, swatches, isFree)
        }

        fun buildCustomPalette(customPalette: CustomPalette): Palette = Palette(
            CUSTOM_PREFIX + customPalette.title,
            customPalette.title,
            customPalette.title,
            customPalette.colors.map { Swatch(Color.parseColor(it)) },
            false
        )

        const val CUSTOM_PREFIX = "custom:"
    }
}
