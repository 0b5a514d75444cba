/*
 * Renders a text label whose background follows a selection flag: setSelected stores the flag and
 * requests a redraw, and each onDraw sets the background to the dark swatch color when selected or
 * to the swatch_text_overlay color otherwise.
 */
package com.melbera.me.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.melbera.me.R;
import com.melbera.me.misc.Utils;

/**
 * A TextView that switches to a dark background when selected.
 */
public class SwatchLabelView extends AppCompatTextView {

	/**
	 * Selection flag read by onDraw and getIsSelected; it starts false unless the three-argument
	 * constructor passes a value.
	 */
	private boolean mSelected = false;
	private int darkSwatchColor;

	public SwatchLabelView(Context context, int darkSwatchColor) {
		super(context);
		this.darkSwatchColor = darkSwatchColor;
	}

	public SwatchLabelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SwatchLabelView(Context context, AttributeSet attrs, boolean selected) {
		super(context, attrs);
		mSelected = selected;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		try{
			// Background follows the selection state on every draw
			if (mSelected)
				setBackgroundColor(darkSwatchColor);
			else {
				setBackgroundColor(ContextCompat.getColor(getContext(), R.color.swatch_text_overlay));
			}
		} catch (Throwable e) {
			Utils.INSTANCE.showToast((Activity) getContext(), getContext().getString(R.string.something_went_wrong), Toast.LENGTH_LONG);
		}
	}

	public boolean getIsSelected() {
		return mSelected;
	}

	@Override
	public void setSelected(boolean selected) {
		// A redraw is requested only on an actual change, so setting the same value again triggers
		// no invalidate.
		if (mSelected != selected) {
			mSelected = selected;
			invalidate();
		}
	}
}
