package com.melbera.me.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.VectorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.melbera.me.R;
import com.melbera.me.misc.Utils;
import com.melbera.me.model.Palette;

public class ViewfinderOverlayView extends View {

    protected Integer overlayColor = null;
    protected Palette.Source colorSource;
    protected Point innerRing;
    protected Point outerRing;
    protected int ringRadius;
    protected int hotspotSize;
    protected VectorDrawable hotspotDrawable;
    protected BitmapDrawable frameDrawable, textureDrawable;
    protected Point viewCenter = new Point();

    public ViewfinderOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        hotspotDrawable = (VectorDrawable) ContextCompat.getDrawable(context, R.drawable.viewfinder_hotspot);
        frameDrawable = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.alpha_frame_sm);
        textureDrawable = createTiledDrawable(context, R.drawable.fabrics_texture, 100);
    }

    private BitmapDrawable createTiledDrawable(Context context, int resourceId, int inputDensity)
    {
        BitmapFactory.Options bitmapLoadingOptions = new BitmapFactory.Options();
        // Setting inDensity lets the decoder scale the texture from that density to the screen's,
        // which sets the on-screen tile size.
        bitmapLoadingOptions.inDensity = inputDensity;
        Bitmap b = BitmapFactory.decodeResource(context.getResources(), resourceId, bitmapLoadingOptions);
        BitmapDrawable drawable = new BitmapDrawable(this.getResources(), b);
        // Repeating tile mode lets the texture fill any bounds instead of stretching one copy.
        drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        drawable.setFilterBitmap(true);
        return drawable;
    }

    /**
     * Draws a hollow circle (like a retro bicycle tire) or an arc of a hollow circle.
     * The caller only has to determine the outer and inner radii, and supply the start and
     * sweep angles (a sweep of 360 or -360 degrees draws the full ring).
     *
     * @param canvas      Where to draw the ring.
     * @param cX          Center X of ring (and circle)
     * @param cY          Center Y of ring (and circle)
     * @param innerRadius Inner radius of donut.
     * @param outerRadius Outer radius of donut.
     * @param startAngle  Start angle on circle to start sweep at.
     * @param sweepAngle  How much to sweep, in degrees.
     * @param paint       Paint object used to draw with.
     */
    public static void drawRing(Canvas canvas,
                                float cX, float cY,
                                float innerRadius, float outerRadius,
                                float startAngle, float sweepAngle,
                                Paint paint) {
        // Clamp the sweep to one full turn
        if (sweepAngle > 360.0f) {
            sweepAngle = 360.0f;
        }
        if (sweepAngle < -360.0f) {
            sweepAngle = -360.0f;
        }
        // A full-turn path would start and end at the same point and the two arcs would collapse,
        // so a full ring is drawn as one stroked circle instead.
        if (sweepAngle == 360 || sweepAngle == -360) {
            // Draw a single stroked circle
            float strokeWidth = outerRadius - innerRadius;
            Paint drawablePaint = new Paint(paint);
            drawablePaint.setStrokeWidth(strokeWidth);
            drawablePaint.setStyle(Paint.Style.STROKE);
            float halfOfMidStrokeWidth = strokeWidth / 2.0f;
            canvas.drawArc(
                    cX - halfOfMidStrokeWidth - innerRadius, // the outer box of left
                    cY - halfOfMidStrokeWidth - innerRadius, // the outer box of top
                    cX + halfOfMidStrokeWidth + innerRadius, // the outer box of right
                    cY + halfOfMidStrokeWidth + innerRadius, // the outer box of bottom
                    0, // start angle
                    360, // sweep angle
                    false, // useCenter
                    drawablePaint);
        } else {
            // Get the boxes
            RectF outerBox = new RectF(cX - outerRadius, cY - outerRadius, cX + outerRadius, cY + outerRadius);
            RectF innerBox = new RectF(cX - innerRadius, cY - innerRadius, cX + innerRadius, cY + innerRadius);

            // Start side.
            double startAngRad = Math.toRadians(startAngle);
            float endAngle = startAngle + sweepAngle;
            double endAngRad = Math.toRadians(endAngle);
            double x1 = innerRadius * Math.cos(startAngRad);
            double y1 = innerRadius * Math.sin(startAngRad);
            double x2 = innerRadius * Math.cos(endAngRad);
            double y2 = innerRadius * Math.sin(endAngRad);
            double x3 = outerRadius * Math.cos(startAngRad);
            double y3 = outerRadius * Math.sin(startAngRad);

            // Outline runs along the start edge, out along the outer arc, back along the end edge,
            // then reverse along the inner arc, closing the band between the two radii.
            Path path = new Path();
            path.moveTo((float) (cX + x1), (float) (cY + y1));
            path.lineTo((float) (cX + x3), (float) (cY + y3));
            path.arcTo(outerBox, startAngle, sweepAngle);
            path.lineTo((float) (cX + x2), (float) (cY + y2));
            // The negative sweep walks the inner arc back to the start angle so the outline does
            // not cross itself.
            path.arcTo(innerBox, endAngle, -sweepAngle);
            canvas.drawPath(path, paint);
        }
    }

    private void drawHotspot(Canvas canvas) {
        hotspotDrawable.setBounds(
                viewCenter.x - hotspotSize / 2,
                viewCenter.y - hotspotSize / 2,
                viewCenter.x + hotspotSize / 2,
                viewCenter.y + hotspotSize / 2);
        // SRC_ATOP tints only the drawable's opaque pixels gray, keeping its shape.
        hotspotDrawable.setColorFilter(android.graphics.Color.GRAY, PorterDuff.Mode.SRC_ATOP);
        hotspotDrawable.draw(canvas);
    }

    private void drawFrame(Canvas canvas, Rect drawArea, int frameColor) {
        frameDrawable.setBounds(drawArea);
        frameDrawable.setFilterBitmap(true);
        // The frame keeps its alpha shape and takes the given color.
        frameDrawable.setColorFilter(frameColor, PorterDuff.Mode.SRC_ATOP);
        frameDrawable.draw(canvas);
    }

    private void fillBackground(Canvas canvas, Rect drawArea, int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawRect(drawArea, paint);
    }

    private void drawTexture(Canvas canvas, Rect drawArea) {
        textureDrawable.setBounds(drawArea);
        textureDrawable.draw(canvas);
    }

    // Computes the view center, the ring geometry and the hotspot size for the given view size.
    private void updateGeometry(int width, int height) {
        viewCenter.x = width / 2;
        viewCenter.y = height / 2;

        TypedValue typedValue = new TypedValue();
        float outerRingInsetRatio, innerRingInsetRatio;
        int innerOuterRingGapPx;

        Resources res = getResources();

        res.getValue(R.dimen.outer_ring_width_ratio, typedValue, true);
        outerRingInsetRatio = typedValue.getFloat();

        res.getValue(R.dimen.inner_ring_width_ratio, typedValue, true);
        innerRingInsetRatio = typedValue.getFloat();

        innerOuterRingGapPx = res.getDimensionPixelSize(R.dimen.viewfinder_gap_between_rings);

        res.getValue(R.dimen.viewfinder_radius_ratio, typedValue, true);
        // Ring radius scales with the view width, so the ring stays proportional to the measured
        // square.
        ringRadius = Math.round(width * typedValue.getFloat());

        // outerRing.x is the inset inner edge and outerRing.y the full radius. For example radius
        // 400 with inset ratio 0.1 gives x = 360, y = 400.
        outerRing = new Point((int) (ringRadius * (1.0f - outerRingInsetRatio)), ringRadius);
        // innerRing sits inside outerRing.x, separated by the gap, and its thickness is ringRadius
        // times innerRingInsetRatio; x is its inner radius and y its outer radius.
        innerRing = new Point((int) (outerRing.x - innerOuterRingGapPx - (ringRadius * innerRingInsetRatio)),
                outerRing.x - innerOuterRingGapPx);

        hotspotSize = getResources().getDimensionPixelSize(R.dimen.viewfinder_hotspot_size);
    }

    private void drawOuterRing(Canvas canvas, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);

        drawRing(
                canvas,
                viewCenter.x,
                viewCenter.y,
                innerRing.x,
                innerRing.y,
                0f, 360f, paint);
    }

    public Point getViewCenter() {
        return viewCenter;
    }

    public boolean containsPoint(float x, float y) {
        // Every point counts as inside the viewfinder.
        return true;
    }

    protected void drawOverlay(Canvas canvas, int topBottomMatColor, int sidesColor) {
        // save and restore bound the DIFFERENCE clip so the hotspot drawn afterwards is not
        // clipped away.
        canvas.save();

        Path circularCutoutPath = new Path();
        circularCutoutPath.addCircle(viewCenter.x, viewCenter.y, outerRing.x, Path.Direction.CW);

        // Now we cut out the wheel (circular area in the middle) from the overlay.
        canvas.clipPath(circularCutoutPath, Region.Op.DIFFERENCE);

        // Square around the outer ring; the clip leaves only the area outside the circle.
        Rect outerRingSquare = new Rect(viewCenter.x - outerRing.y, viewCenter.y - outerRing.y,
                viewCenter.x + outerRing.y, viewCenter.y + outerRing.y);

        // Fill the area left outside the cutout.
        fillBackground(canvas, outerRingSquare, sidesColor);
        // Draw the tinted frame.
        drawFrame(canvas, outerRingSquare, topBottomMatColor);
        // Draw the texture on top.
        drawTexture(canvas, outerRingSquare);

        // Restore canvas to allow for full drawing again.
        canvas.restore();
    }

    public void setSource(Integer color, Palette.Source source, boolean alphaControl) {
        overlayColor = color;
        colorSource = source;
        // postInvalidate allows this setter to be called from a non-UI thread.
        this.postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            if (overlayColor == null) {
                // With no color set, the ring and overlay are drawn in the dark overlay color.
                int darkOverlay = ContextCompat.getColor(getContext(), R.color.mid_dark_overlay);
                drawOuterRing(canvas, darkOverlay);
                drawOverlay(canvas, darkOverlay, darkOverlay);
            } else {
                drawOuterRing(canvas, overlayColor);
                // colorSource must be set whenever overlayColor is non-null, which setSource does
                // in one call.
                drawOverlay(canvas, overlayColor, colorSource.getBackground().getColor());
            }
            drawHotspot(canvas);
        } catch (Throwable t) {
            Utils.INSTANCE.showToast((Activity) getContext(), getContext().getString(R.string.something_went_wrong), Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxSize = getResources().getDimensionPixelSize(R.dimen.max_viewfinder_size);

        TypedValue typedValue = new TypedValue();
        getResources().getValue(R.dimen.viewfinder_total_width_ratio, typedValue, true);
        float widthRatio = typedValue.getFloat();

        int defaultSize = (int) (widthRatio *
                Math.min(
                        getResources().getDisplayMetrics().widthPixels,
                        getResources().getDisplayMetrics().heightPixels));

        int width = Math.min(defaultSize, maxSize);
        int height = width;

        this.setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Geometry is rebuilt only when both width and height change; a change in one dimension
        // alone keeps the old rings and center.
        if (w != oldw && h != oldh) {
            updateGeometry(w, h);
        }
    }

}
