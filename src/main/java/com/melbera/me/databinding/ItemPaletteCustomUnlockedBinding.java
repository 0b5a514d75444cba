/*
 * Row binding for the item_palette_custom_unlocked layout. Its views are found, or reported
 * missing, by ItemPaletteRowBinding's constructor.
 */
package com.melbera.me.databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melbera.me.R;

/**
 * The views of the item_palette_custom_unlocked layout.
 */
public final class ItemPaletteCustomUnlockedBinding extends ItemPaletteRowBinding {
  private ItemPaletteCustomUnlockedBinding(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout's root must be a FrameLayout with click_area, description, recycler_view and
    // title among its descendants.
    super(inflater, R.layout.item_palette_custom_unlocked, parent, attachToParent);
  }

  @NonNull
  public static ItemPaletteCustomUnlockedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    return new ItemPaletteCustomUnlockedBinding(inflater, parent, attachToParent);
  }
}
