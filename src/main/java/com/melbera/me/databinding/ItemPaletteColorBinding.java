/*
 * Gives typed access to the color and stoke views of the item_palette_color layout, whose root
 * must be a FrameLayout. bind throws if either view is missing.
 */
package com.melbera.me.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melbera.me.R;

/**
 * Holds typed references to the views of the item_palette_color layout, looked up once in bind().
 */
public final class ItemPaletteColorBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final View color;

  @NonNull
  public final View stoke;

  private ItemPaletteColorBinding(@NonNull FrameLayout rootView, @NonNull View color,
      @NonNull View stoke) {
    this.rootView = rootView;
    this.color = color;
    this.stoke = stoke;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPaletteColorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPaletteColorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached and added by hand only when asked, so bind always gets the layout root. A
    // true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.item_palette_color, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPaletteColorBinding bind(@NonNull View rootView) {
    int id;
    // color is looked up before stoke, so when both are absent the exception names color.
    missingId: {
      id = R.id.color;
      View color = ViewBindings.findChildViewById(rootView, id);
      if (color == null) {
        break missingId;
      }

      id = R.id.stoke;
      View stoke = ViewBindings.findChildViewById(rootView, id);
      if (stoke == null) {
        break missingId;
      }

      // Reached only after both lookups succeed. A root that is not a FrameLayout throws
      // ClassCastException.
      return new ItemPaletteColorBinding((FrameLayout) rootView, color, stoke);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
