/*
 * Models each row of the palette list as a sealed hierarchy: header and footer rows keep the base
 * null palette, while standard and custom rows wrap a palette in locked or unlocked forms. Locked
 * forms default isLocked to true and take a no-argument click. Unlocked forms pass their palette
 * to the click handler. Any property a subclass does not override falls back to the base defaults.
 */
package com.melbera.me.screens.choose_palette.model

import com.melbera.me.model.Palette

sealed class PaletteItem(open val palette: Palette? = null,
                         open val isLocked: Boolean = false,
                         open val paletteDescription: String = "") {

    class PaletteItemHeader(var onClick: () -> Unit = {}) : PaletteItem()

    class PaletteItemFooter(var seasonName: String = "",
                            var onClick: () -> Unit = {}) : PaletteItem()

    class PaletteStandardItemUnlocked(override val palette: Palette,
                                      override val paletteDescription: String,
                                      var onClick: (Palette) -> Unit = {}) : PaletteItem()

    class PaletteStandardItemLocked(override val palette: Palette,
                                    override val paletteDescription: String,
                                    var onClick: () -> Unit = {},
                                    override val isLocked: Boolean = true) : PaletteItem()

    /**
     * Custom rows default to an empty description, whereas standard rows must be given one.
     */
    class PaletteItemCustomUnlocked(override val palette: Palette,
                                    override val paletteDescription: String = "",
                                    var onClick: (Palette) -> Unit = {}) : PaletteItem()

    class PaletteItemCustomLocked(override val palette: Palette,
                                  override val paletteDescription: String = "",
                                  var onClick: () -> Unit = {},
                                  override val isLocked: Boolean = true) : PaletteItem()
}
