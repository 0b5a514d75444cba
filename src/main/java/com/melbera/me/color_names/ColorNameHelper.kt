package com.melbera.me.color_names

import android.graphics.Color
import com.melbera.me.model.Palette

/**
 * Names a colour after the nearest entry of a small table of named colours, by Lab distance.
 */
object ColorNameHelper {
    /**
     * A colour farther than this from every named one keeps its hex.
     */
    private const val MAX_DISTANCE = 10.0

    private val namedColors = mapOf(
        "#000000" to "Black", "#FFFFFF" to "White", "#808080" to "Gray", "#C0C0C0" to "Silver",
        "#36454F" to "Charcoal", "#FFFFF0" to "Ivory", "#F5F5DC" to "Beige", "#D2B48C" to "Tan",
        "#964B00" to "Brown", "#7B3F00" to "Chocolate", "#C19A6B" to "Camel", "#FF0000" to "Red",
        "#800000" to "Maroon", "#DC143C" to "Crimson", "#722F37" to "Wine", "#FFC0CB" to "Pink",
        "#FF00FF" to "Magenta", "#FF7F50" to "Coral", "#FA8072" to "Salmon", "#FFE5B4" to "Peach",
        "#FFA500" to "Orange", "#E2725B" to "Terracotta", "#FFD700" to "Gold", "#FFFF00" to "Yellow",
        "#E1AD01" to "Mustard", "#808000" to "Olive", "#00FF00" to "Lime", "#008000" to "Green",
        "#50C878" to "Emerald", "#98FF98" to "Mint", "#008080" to "Teal", "#40E0D0" to "Turquoise",
        "#00FFFF" to "Cyan", "#87CEEB" to "Sky Blue", "#0000FF" to "Blue", "#4169E1" to "Royal Blue",
        "#000080" to "Navy", "#4B0082" to "Indigo", "#800080" to "Purple", "#E6E6FA" to "Lavender",
        "#C8A2C8" to "Lilac", "#E0B0FF" to "Mauve"
    ).map { (hex, name) -> labOf(hex) to name }

    /**
     * hex is "#RRGGBB"; the result is the nearest name within MAX_DISTANCE, else hex itself.
     */
    fun colorNameOrHex(hex: String): String {
        val lab = labOf(hex)
        val (nearest, name) = namedColors.minBy { it.first.distanceTo(lab) }
        return if (nearest.distanceTo(lab) < MAX_DISTANCE) name else hex
    }

    private fun labOf(hex: String) = LabColor(Palette.Swatch(Color.parseColor(hex)).lab)
}
