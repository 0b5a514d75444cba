/*
 * Row binding for the item_palette_standard_locked layout. ItemPaletteRowBinding's constructor
 * does the inflation and finds its four views.
 */
package com.melbera.me.databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melbera.me.R;

/**
 * The views of the item_palette_standard_locked layout.
 */
public final class ItemPaletteStandardLockedBinding extends ItemPaletteRowBinding {
  private ItemPaletteStandardLockedBinding(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // This layout's root must be a FrameLayout containing click_area, description, recycler_view
    // and title, or construction throws.
    super(inflater, R.layout.item_palette_standard_locked, parent, attachToParent);
  }

  @NonNull
  public static ItemPaletteStandardLockedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    return new ItemPaletteStandardLockedBinding(inflater, parent, attachToParent);
  }
}
