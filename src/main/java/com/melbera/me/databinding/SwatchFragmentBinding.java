/*
 * Wraps the views of the swatch_fragment layout in typed fields, so a caller can reach them
 * without its own lookups. A caller gets an instance in one of two ways: an inflate overload
 * inflates the layout and hands its root to bind, or the caller passes an already inflated view
 * straight to bind. bind finds each required child in a fixed order and constructs the holder only
 * if all of them are present. The fields are final, so the holder never changes after it is built.
 * getRoot returns the top ConstraintLayout, and the frameLayout field holds that same object.
 */
package com.melbera.me.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melbera.me.R;
import com.melbera.me.views.TexturedSwatchView;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class SwatchFragmentBinding implements ViewBinding {
  /**
   * This is the same object as frameLayout; it stays private and is exposed through getRoot to
   * meet the ViewBinding contract.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView colorLabel;

  @NonNull
  public final FloatingActionButton colormatchCameraButton;

  @NonNull
  public final FloatingActionButton colormatchPictureButton;

  @NonNull
  public final CoordinatorLayout coordinatorLayout;

  /**
   * This field is not looked up by id, because bind casts the root itself into it, so it is
   * identical to what getRoot returns.
   */
  @NonNull
  public final ConstraintLayout frameLayout;

  @NonNull
  public final TexturedSwatchView fullscreenSwatchView;

  @NonNull
  public final ImageView ivLikeSwatchFragment;

  @NonNull
  public final LinearLayout swipeSuggestion;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * The constructor is private, so instances come only from bind, after every view has been found
   * non-null; no checks are repeated here.
   */
  private SwatchFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView colorLabel, @NonNull FloatingActionButton colormatchCameraButton,
      @NonNull FloatingActionButton colormatchPictureButton,
      @NonNull CoordinatorLayout coordinatorLayout, @NonNull ConstraintLayout frameLayout,
      @NonNull TexturedSwatchView fullscreenSwatchView, @NonNull ImageView ivLikeSwatchFragment,
      @NonNull LinearLayout swipeSuggestion, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.colorLabel = colorLabel;
    this.colormatchCameraButton = colormatchCameraButton;
    this.colormatchPictureButton = colormatchPictureButton;
    this.coordinatorLayout = coordinatorLayout;
    this.frameLayout = frameLayout;
    this.fullscreenSwatchView = fullscreenSwatchView;
    this.ivLikeSwatchFragment = ivLikeSwatchFragment;
    this.swipeSuggestion = swipeSuggestion;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SwatchFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating with no parent means the root's layout_ attributes are not turned into
    // LayoutParams until the view is added to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SwatchFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater use parent only to build layout params and return the
    // layout's own root rather than the parent, which bind needs because it casts that view to
    // ConstraintLayout.
    View root = inflater.inflate(R.layout.swatch_fragment, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, or this call throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SwatchFragmentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Each lookup assigns id before it searches, so a break leaves id naming the missing view;
      // for example, if colorLabel is found but the camera button is not, id ends as
      // R.id.colormatch_camera_button and the later lookups are skipped.
      id = R.id.colorLabel;
      TextView colorLabel = ViewBindings.findChildViewById(rootView, id);
      if (colorLabel == null) {
        break missingId;
      }

      id = R.id.colormatch_camera_button;
      FloatingActionButton colormatchCameraButton = ViewBindings.findChildViewById(rootView, id);
      if (colormatchCameraButton == null) {
        break missingId;
      }

      id = R.id.colormatch_picture_button;
      FloatingActionButton colormatchPictureButton = ViewBindings.findChildViewById(rootView, id);
      if (colormatchPictureButton == null) {
        break missingId;
      }

      id = R.id.coordinatorLayout;
      CoordinatorLayout coordinatorLayout = ViewBindings.findChildViewById(rootView, id);
      if (coordinatorLayout == null) {
        break missingId;
      }

      // The root is cast rather than searched for, so bind throws a ClassCastException instead of
      // the missing-id error when the view passed in is not a ConstraintLayout.
      ConstraintLayout frameLayout = (ConstraintLayout) rootView;

      id = R.id.fullscreen_swatch_view;
      TexturedSwatchView fullscreenSwatchView = ViewBindings.findChildViewById(rootView, id);
      if (fullscreenSwatchView == null) {
        break missingId;
      }

      id = R.id.iv_like_swatch_fragment;
      ImageView ivLikeSwatchFragment = ViewBindings.findChildViewById(rootView, id);
      if (ivLikeSwatchFragment == null) {
        break missingId;
      }

      id = R.id.swipe_suggestion;
      LinearLayout swipeSuggestion = ViewBindings.findChildViewById(rootView, id);
      if (swipeSuggestion == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // This line is reached only when all eight lookups returned non-null; rootView is passed
      // twice, once as the root and once as frameLayout.
      return new SwatchFragmentBinding((ConstraintLayout) rootView, colorLabel,
          colormatchCameraButton, colormatchPictureButton, coordinatorLayout, frameLayout,
          fullscreenSwatchView, ivLikeSwatchFragment, swipeSuggestion, toolbar);
    }
    // The failure is reported as a NullPointerException that carries the resource name, for
    // example "com.melbera.me:id/toolbar", instead of the raw integer id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
