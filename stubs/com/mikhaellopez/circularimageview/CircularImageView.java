/*
 * Replacement for the CircularImageView widget library: an ImageView that draws its picture
 * cropped to a circle inside a white border, with a shadow around it once addShadow() was called.
 */
package com.mikhaellopez.circularimageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircularImageView extends ImageView {

    public enum ShadowGravity { CENTER }

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private float borderWidth, shadowRadius;
    private int shadowColor = Color.BLACK;
    private boolean shadow;

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setColor(Color.WHITE);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
        invalidate();
    }

    public void addShadow() {
        shadow = true;
        // Shadows on shapes are drawn in software only.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        invalidate();
    }

    public void setShadowRadius(float shadowRadius) {
        this.shadowRadius = shadowRadius;
        invalidate();
    }

    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
        invalidate();
    }

    /** Only CENTER exists: the shadow falls evenly on every side. */
    public void setShadowGravity(ShadowGravity shadowGravity) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - (shadow ? shadowRadius : 0);
        if (radius <= borderWidth) return;
        if (shadow) borderPaint.setShadowLayer(shadowRadius, 0, 0, shadowColor);
        else borderPaint.clearShadowLayer();
        canvas.drawCircle(cx, cy, radius, borderPaint);
        clip.reset();
        clip.addCircle(cx, cy, radius - borderWidth, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
