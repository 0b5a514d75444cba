/*
 * Paints a rectangle filled with a swatch's color and, when a fabric is set, lays a repeating
 * texture bitmap over it. setSwatchAndTexture stores the swatch and fabric, builds the tiled
 * drawable on each call, and invalidates; onDraw then reuses that drawable, stretching its bounds
 * to the view's current size. The view paints nothing of its own until a swatch is set, and a
 * failure while building or drawing shows a generic error toast.
 */
package com.melbera.me.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.melbera.me.R;
import com.melbera.me.misc.Utils;
import com.melbera.me.model.Palette;
import com.melbera.me.model.Texture;

public class TexturedSwatchView extends FrameLayout {

	private Palette.Swatch mSwatch;
	private Texture.Fabric mFabric;
	private BitmapDrawable mBmpDrawable;

	public TexturedSwatchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// FrameLayout skips onDraw by default; clearing this flag lets the view paint its own
		// fill.
		setWillNotDraw(false);
	}

	public TexturedSwatchView(Context context) {
		super(context);
		setWillNotDraw(false);
	}

	private void invalidateMeasurements(int width, int height) {
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw && h != oldh) {
			invalidateMeasurements(w, h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mSwatch == null) return;

		try{
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(mSwatch.getColor());
			// The solid color goes down first so the texture, drawn next, sits on top of it.
			canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

			if (mBmpDrawable != null) {
				mBmpDrawable.setBounds(0, 0, getWidth(), getHeight());
				mBmpDrawable.draw(canvas);
			}
		} catch(Throwable e) {
			Utils.INSTANCE.showToast((Activity) getContext(), getContext().getString(R.string.something_went_wrong), Toast.LENGTH_LONG);
		}
	}

	public void setSwatchAndTexture(Palette.Swatch swatch, Texture.Fabric fabric) {
		try{
			mSwatch = swatch;
			mFabric = fabric;
			// Prepare drawable for texture being used
			if (mFabric != null) {
				Bitmap bmp = Texture.FabricBuilder.createBitmap(getContext(), mFabric);
					BitmapDrawable drawable = new BitmapDrawable(getResources(), bmp);
					// REPEAT on both axes tiles the bitmap across the bounds instead of stretching
					// it, and filtering smooths scaled pixels.
					drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
					drawable.setFilterBitmap(true);

					mBmpDrawable = drawable;

			} else {
				mBmpDrawable = null;
			}

			invalidate();
		} catch (Throwable e) {
			mBmpDrawable = null;
			invalidate();
			Utils.INSTANCE.showToast((Activity) getContext(), getContext().getString(R.string.something_went_wrong), Toast.LENGTH_LONG);
		}
	}


	public Texture.Fabric getFabric() {
		return mFabric;
	}
}
