package com.melbera.me.screens.swatch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.melbera.me.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * A sheet at the top of a CoordinatorLayout. Expanded, it shows in full; collapsed, it slides up
 * by translationY until only its bottom peek (the handle) stays visible. States are the
 * BottomSheetBehavior.STATE_* values.
 */
public class TopSheetBehavior extends CoordinatorLayout.Behavior<View> {

    public abstract static class TopSheetCallback {
        public abstract void onStateChanged(@NonNull View topSheet, int newState);

        /**
         * slideOffset runs from 0 (collapsed) to 1 (expanded).
         */
        public abstract void onSlide(@NonNull View topSheet, float slideOffset);
    }

    private final int mPeekHeight;
    private int mState = BottomSheetBehavior.STATE_EXPANDED;
    private View mSheet;
    private TopSheetCallback mCallback;

    public TopSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPeekHeight = context.getResources().getDimensionPixelSize(R.dimen.top_sheet_peek_height);
    }

    public static TopSheetBehavior from(View view) {
        return (TopSheetBehavior) ((CoordinatorLayout.LayoutParams) view.getLayoutParams()).getBehavior();
    }

    @Override
    public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull View child, int layoutDirection) {
        parent.onLayoutChild(child, layoutDirection);
        mSheet = child;
        child.setTranslationY(offsetOf(mState));
        return true;
    }

    /**
     * Before the first layout the state is only stored; after it the sheet slides there and the
     * callback hears the new state once the slide ends.
     */
    public void setState(int state) {
        mState = state;
        if (mSheet == null) {
            return;
        }
        final View sheet = mSheet;
        sheet.animate().translationY(offsetOf(state))
                .setUpdateListener(animator -> {
                    if (mCallback != null) {
                        mCallback.onSlide(sheet, 1f - sheet.getTranslationY() / offsetOf(BottomSheetBehavior.STATE_COLLAPSED));
                    }
                })
                .withEndAction(() -> {
                    if (mCallback != null) {
                        mCallback.onStateChanged(sheet, state);
                    }
                });
    }

    public void setTopSheetCallback(TopSheetCallback callback) {
        mCallback = callback;
    }

    private float offsetOf(int state) {
        return state == BottomSheetBehavior.STATE_COLLAPSED ? Math.min(0, mPeekHeight - mSheet.getHeight()) : 0;
    }
}
