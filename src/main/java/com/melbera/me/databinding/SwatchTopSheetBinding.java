/*
 * Holds typed references to the views of the swatch_top_sheet layout. A caller either uses an
 * inflate overload, which inflates the layout and passes its root to bind, or hands bind a view
 * that is already inflated. bind looks up five children by id in a fixed order and constructs the
 * holder only if it finds all of them; the first one absent stops the search with a
 * NullPointerException that names it. The root ConstraintLayout can be reached both through
 * getRoot and through the swatchBottomSheet field.
 */
package com.melbera.me.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melbera.me.R;

public final class SwatchTopSheetBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final HorizontalScrollView scrollTexturesContainer;

  /**
   * This field is filled with the root itself rather than by an id lookup, so it is the same
   * object getRoot returns.
   */
  @NonNull
  public final ConstraintLayout swatchBottomSheet;

  @NonNull
  public final View texturesBottomDivider;

  @NonNull
  public final LinearLayout texturesContainer;

  @NonNull
  public final ImageView topSheetHandle;

  @NonNull
  public final View topSheetHandleBckg;

  private SwatchTopSheetBinding(@NonNull ConstraintLayout rootView,
      @NonNull HorizontalScrollView scrollTexturesContainer,
      @NonNull ConstraintLayout swatchBottomSheet, @NonNull View texturesBottomDivider,
      @NonNull LinearLayout texturesContainer, @NonNull ImageView topSheetHandle,
      @NonNull View topSheetHandleBckg) {
    this.rootView = rootView;
    this.scrollTexturesContainer = scrollTexturesContainer;
    this.swatchBottomSheet = swatchBottomSheet;
    this.texturesBottomDivider = texturesBottomDivider;
    this.texturesContainer = texturesContainer;
    this.topSheetHandle = topSheetHandle;
    this.topSheetHandleBckg = topSheetHandleBckg;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SwatchTopSheetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SwatchTopSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes the inflater return the layout's root, never the
    // parent, which bind needs because it casts that view to ConstraintLayout; parent still
    // supplies layout params.
    View root = inflater.inflate(R.layout.swatch_top_sheet, parent, false);
    if (attachToParent) {
      // A non-null parent is required whenever attachToParent is true, or this call throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SwatchTopSheetBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // id is updated before each search, so after a break it identifies the absent view for the
      // error message below.
      id = R.id.scroll_textures_container;
      HorizontalScrollView scrollTexturesContainer = ViewBindings.findChildViewById(rootView, id);
      if (scrollTexturesContainer == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout fails here with a ClassCastException rather than
      // through the missing-id path.
      ConstraintLayout swatchBottomSheet = (ConstraintLayout) rootView;

      id = R.id.textures_bottom_divider;
      View texturesBottomDivider = ViewBindings.findChildViewById(rootView, id);
      if (texturesBottomDivider == null) {
        break missingId;
      }

      id = R.id.textures_container;
      LinearLayout texturesContainer = ViewBindings.findChildViewById(rootView, id);
      if (texturesContainer == null) {
        break missingId;
      }

      id = R.id.top_sheet_handle;
      ImageView topSheetHandle = ViewBindings.findChildViewById(rootView, id);
      if (topSheetHandle == null) {
        break missingId;
      }

      id = R.id.top_sheet_handle_bckg;
      View topSheetHandleBckg = ViewBindings.findChildViewById(rootView, id);
      if (topSheetHandleBckg == null) {
        break missingId;
      }

      return new SwatchTopSheetBinding((ConstraintLayout) rootView, scrollTexturesContainer,
          swatchBottomSheet, texturesBottomDivider, texturesContainer, topSheetHandle,
          topSheetHandleBckg);
    }
    // getResourceName turns the int id into its package:type/entry name, so the message shows
    // which of the five views the layout lacked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
