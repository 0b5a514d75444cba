/*
 * Holds what the palette-choosing screen shows: rows, purchase state and an optional cost.
 */
package com.melbera.me.screens.choose_palette.model

data class ChoosePaletteScreenData(
    val palettes: List<PaletteItem>,
    val isPurchased: Boolean,
    val purchaseCost: String?
)
