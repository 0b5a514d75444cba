/*
 * Gives typed access to the views of the choose_palette_fragment layout. Either inflate overload
 * inflates the layout and passes the root to bind. bind looks up ten required descendants by id in
 * a fixed order and stops at the first one missing, throwing with that id's resource name. The
 * constructor is private, so bind is the only way to get an instance, and every public field it
 * sets is non-null.
 */
package com.melbera.me.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melbera.me.R;
import com.google.android.material.appbar.MaterialToolbar;

/**
 * Holds typed references to the views of the choose_palette_fragment layout, looked up once in
 * bind().
 */
public final class ChoosePaletteFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCreatePalette;

  @NonNull
  public final Button btnUnlock;

  @NonNull
  public final FrameLayout listContainer;

  @NonNull
  public final LinearLayout placeholder;

  @NonNull
  public final TextView premiumDescription;

  @NonNull
  public final LinearLayout premiumLayout;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final MaterialToolbar toolbar;

  private ChoosePaletteFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnCreatePalette, @NonNull Button btnUnlock,
      @NonNull FrameLayout listContainer, @NonNull LinearLayout placeholder,
      @NonNull TextView premiumDescription, @NonNull LinearLayout premiumLayout,
      @NonNull ProgressBar progressBar, @NonNull RecyclerView recyclerView,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.btnCreatePalette = btnCreatePalette;
    this.btnUnlock = btnUnlock;
    this.listContainer = listContainer;
    this.placeholder = placeholder;
    this.premiumDescription = premiumDescription;
    this.premiumLayout = premiumLayout;
    this.progressBar = progressBar;
    this.recyclerView = recyclerView;
    this.swipeRefresh = swipeRefresh;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChoosePaletteFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes get no LayoutParams from a parent, and the
    // view is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChoosePaletteFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated with attachToParent false. With true, inflate would return the parent
    // instead of the layout root, and bind needs the root.
    View root = inflater.inflate(R.layout.choose_palette_fragment, parent, false);
    // attachToParent true requires a non-null parent, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChoosePaletteFragmentBinding bind(@NonNull View rootView) {
    // Declared outside the block so the throw after it can name whichever lookup failed.
    int id;
    // Each failed lookup breaks out of this labelled block to the throw below. The return inside
    // is reached only when all ten views are found. If both btn_unlock and toolbar are absent, the
    // message names btn_unlock, the earlier of the two.
    missingId: {
      id = R.id.btn_create_palette;
      // findChildViewById searches the root's descendants, not the root itself, and returns null
      // when the id is absent.
      Button btnCreatePalette = ViewBindings.findChildViewById(rootView, id);
      if (btnCreatePalette == null) {
        break missingId;
      }

      id = R.id.btn_unlock;
      Button btnUnlock = ViewBindings.findChildViewById(rootView, id);
      if (btnUnlock == null) {
        break missingId;
      }

      id = R.id.list_container;
      FrameLayout listContainer = ViewBindings.findChildViewById(rootView, id);
      if (listContainer == null) {
        break missingId;
      }

      id = R.id.placeholder;
      LinearLayout placeholder = ViewBindings.findChildViewById(rootView, id);
      if (placeholder == null) {
        break missingId;
      }

      id = R.id.premium_description;
      TextView premiumDescription = ViewBindings.findChildViewById(rootView, id);
      if (premiumDescription == null) {
        break missingId;
      }

      id = R.id.premium_layout;
      LinearLayout premiumLayout = ViewBindings.findChildViewById(rootView, id);
      if (premiumLayout == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.swipe_refresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The layout's root must be a LinearLayout; anything else throws ClassCastException here.
      return new ChoosePaletteFragmentBinding((LinearLayout) rootView, btnCreatePalette, btnUnlock,
          listContainer, placeholder, premiumDescription, premiumLayout, progressBar, recyclerView,
          swipeRefresh, toolbar);
    }
    // getResourceName gives the package-qualified name, such as com.melbera.me:id/toolbar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
