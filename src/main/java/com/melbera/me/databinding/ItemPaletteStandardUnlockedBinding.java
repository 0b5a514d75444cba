/*
 * Row binding for the item_palette_standard_unlocked layout. Inflation and the lookup of its four
 * views happen in ItemPaletteRowBinding's constructor.
 */
package com.melbera.me.databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melbera.me.R;

/**
 * The views of the item_palette_standard_unlocked layout.
 */
public final class ItemPaletteStandardUnlockedBinding extends ItemPaletteRowBinding {
  private ItemPaletteStandardUnlockedBinding(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout needs a FrameLayout root with click_area, description, recycler_view and title,
    // or the parent constructor throws.
    super(inflater, R.layout.item_palette_standard_unlocked, parent, attachToParent);
  }

  @NonNull
  public static ItemPaletteStandardUnlockedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    return new ItemPaletteStandardUnlockedBinding(inflater, parent, attachToParent);
  }
}
