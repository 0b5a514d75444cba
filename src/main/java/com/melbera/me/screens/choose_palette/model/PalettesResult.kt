/*
 * Carries purchase state, custom palettes and price text, each defaulting to false or empty.
 */
package com.melbera.me.screens.choose_palette.model

import com.melbera.me.model.exchange.CustomPalette

data class PalettesResult(
    var isPurchased: Boolean = false,
    var customPalettes: List<CustomPalette> = listOf(),
    var purchaseCost: String = ""
)
