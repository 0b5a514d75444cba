/*
 * Binding for the item_palette_cutom_header layout, whose root is a single TextView that also
 * serves as the click area.
 */
package com.melbera.me.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.melbera.me.R;

/**
 * Holds typed references to the views of the item_palette_cutom_header layout, looked up once in
 * bind().
 */
public final class ItemPaletteCutomHeaderBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView clickArea;

  private ItemPaletteCutomHeaderBinding(@NonNull TextView rootView, @NonNull TextView clickArea) {
    this.rootView = rootView;
    this.clickArea = clickArea;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPaletteCutomHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPaletteCutomHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so bind receives the TextView root itself. attachToParent true then adds
    // it to parent, which must not be null.
    View root = inflater.inflate(R.layout.item_palette_cutom_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPaletteCutomHeaderBinding bind(@NonNull View rootView) {
    // No lookup happens here: the root is the click area, so clickArea and getRoot() return the
    // same view. A root that is not a TextView throws ClassCastException here, instead of the
    // missing-view NullPointerException.
    TextView clickArea = (TextView) rootView;

    return new ItemPaletteCutomHeaderBinding((TextView) rootView, clickArea);
  }
}
