package com.melbera.me.fragments;

/**
 * Told by PaletteSwitcherActivity when a palette is selected and when the purchase unlocks all
 * palettes.
 */
public interface PaletteListener {
    void onPaletteSelected(String resource);

    void onUnlocked();
}
