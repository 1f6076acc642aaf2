/*
 * Wraps a drawable, starting as an empty ColorDrawable, and draws it scaled about the center of
 * its bounds. setScale turns one scale value into separate horizontal and vertical factors based
 * on the wrapped drawable's intrinsic size.
 */
package com.welrovan.smart.android.utils;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.DrawableWrapper;
import android.util.AttributeSet;

import org.xmlpull.v1.XmlPullParser;

/**
 * Wraps a drawable and draws it scaled around its center by a fixed icon scale.
 */
public class FixedScaleDrawable extends DrawableWrapper {

    private static final float LEGACY_ICON_SCALE = .46669f;

    private float mScaleX = LEGACY_ICON_SCALE;
    private float mScaleY = LEGACY_ICON_SCALE;

    public FixedScaleDrawable() {
        super(new ColorDrawable());
    }

    @Override
    public void draw(Canvas canvas) {
        // Restoring to this save count keeps the scale from affecting anything drawn on the canvas
        // afterward.
        int saveCount = canvas.save();
        canvas.scale(mScaleX, mScaleY, getBounds().exactCenterX(), getBounds().exactCenterY());
        super.draw(canvas);
        canvas.restoreToCount(saveCount);
    }

    /**
     * Call this after the wrapped drawable is set, because the intrinsic size is read only here
     * and not on later draws.
     */
    public  void setScale(float scale) {
        float width = getIntrinsicWidth();
        float height = getIntrinsicHeight();

        mScaleX = LEGACY_ICON_SCALE * scale;
        mScaleY = LEGACY_ICON_SCALE * scale;
        // The longer axis is shrunk so the drawn shape comes out square. For 200 by 100 at scale
        // 1, mScaleX becomes .46669 × 0.5 ≈ .2333, which draws about 46.7 by 46.7. If either
        // dimension is zero or negative, both factors stay equal.
        if (width > height && height > 0) {
            mScaleX *= height / width;
        } else if (height > width && width > 0) {
            mScaleY *= width / height;
        }
    }


    @Override
    public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs)  {

    }

    @Override
    public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme) {

    }
}
