/*
 * Gives typed access to the two required views, btn_choose and title, of the
 * item_palette_choose_another layout, whose root must be a LinearLayout. bind fails on the first
 * missing view and names its id.
 */
package com.melbera.me.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melbera.me.R;

/**
 * Holds typed references to the views of the item_palette_choose_another layout, looked up once in
 * bind().
 */
public final class ItemPaletteChooseAnotherBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnChoose;

  @NonNull
  public final TextView title;

  private ItemPaletteChooseAnotherBinding(@NonNull LinearLayout rootView, @NonNull Button btnChoose,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.btnChoose = btnChoose;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPaletteChooseAnotherBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPaletteChooseAnotherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached and added by hand, so bind receives the layout root rather than the
    // parent. attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.item_palette_choose_another, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPaletteChooseAnotherBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in order, and a failure breaks out to the throw. If both views are missing, the
    // message names btn_choose.
    missingId: {
      id = R.id.btn_choose;
      Button btnChoose = ViewBindings.findChildViewById(rootView, id);
      if (btnChoose == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new ItemPaletteChooseAnotherBinding((LinearLayout) rootView, btnChoose, title);
    }
    // id still holds the lookup that failed, so its package-qualified resource name goes into the
    // NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
