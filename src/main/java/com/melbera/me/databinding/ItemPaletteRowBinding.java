package com.melbera.me.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melbera.me.R;

/**
 * Holds typed references to the views that every palette row layout has, looked up once when the
 * row is inflated. Each row layout has its own subclass, as the adapter's view holders ask.
 */
public abstract class ItemPaletteRowBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final View clickArea;

  @NonNull
  public final TextView description;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView title;

  ItemPaletteRowBinding(@NonNull LayoutInflater inflater, int layout, @Nullable ViewGroup parent,
      boolean attachToParent) {
    rootView = (FrameLayout) inflater.inflate(layout, parent, false);
    if (attachToParent) {
      parent.addView(rootView);
    }
    clickArea = findRequired(R.id.click_area);
    description = findRequired(R.id.description);
    recyclerView = findRequired(R.id.recycler_view);
    title = findRequired(R.id.title);
  }

  @NonNull
  private <T extends View> T findRequired(int id) {
    T view = ViewBindings.findChildViewById(rootView, id);
    if (view == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    return view;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }
}
