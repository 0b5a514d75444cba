/*
 * Row binding for the item_palette_custom_locked layout. All view lookup and the missing-view
 * check happen in ItemPaletteRowBinding's constructor.
 */
package com.melbera.me.databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melbera.me.R;

/**
 * The views of the item_palette_custom_locked layout.
 */
public final class ItemPaletteCustomLockedBinding extends ItemPaletteRowBinding {
  private ItemPaletteCustomLockedBinding(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent class inflates this layout, so its root must be a FrameLayout holding click_area,
    // description, recycler_view and title.
    super(inflater, R.layout.item_palette_custom_locked, parent, attachToParent);
  }

  @NonNull
  public static ItemPaletteCustomLockedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    return new ItemPaletteCustomLockedBinding(inflater, parent, attachToParent);
  }
}
