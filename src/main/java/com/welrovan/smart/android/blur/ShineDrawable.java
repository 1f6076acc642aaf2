/*
 * Draws the wrapped image and, while indeterminate, a shine band one third of the width that moves
 * every 1500 ms from just left of the bounds to just past their right edge, clipped to them. Each
 * such draw calls invalidateSelf, so the sweep redraws until indeterminate is cleared. Size, alpha
 * and colour filter pass to the image.
 */
package com.welrovan.smart.android.blur;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * An icon with a shine that sweeps across it, again and again while indeterminate.
 */
public class ShineDrawable extends Drawable {
    private static final long SWEEP_MS = 1500;

    private final Drawable mImage;
    private final Drawable mShine;
    private boolean mIndeterminate;
    private long mStart;

    public ShineDrawable(Drawable image, Drawable shine) {
        mImage = image;
        mShine = shine;
        Rect bounds = image.getBounds();
        // Copies the image's bounds only when it has some; otherwise they arrive later through
        // setBounds.
        if (!bounds.isEmpty()) setBounds(bounds);
    }

    public void setIndeterminate(boolean indeterminate) {
        mIndeterminate = indeterminate;
        // Resetting the start makes each call restart the sweep from the left.
        mStart = SystemClock.uptimeMillis();
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        mImage.setBounds(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        mImage.draw(canvas);
        if (!mIndeterminate || mShine == null) return;
        Rect b = getBounds();
        // Example: 2250 ms after the start, 2250 % 1500 = 750, so progress is 0.5.
        float progress = ((SystemClock.uptimeMillis() - mStart) % SWEEP_MS) / (float) SWEEP_MS;
        int w = b.width() / 3;
        // With bounds 0 to 90, w is 30 and left runs from -30 at progress 0 to 90 at progress 1,
        // so the band enters and leaves fully clipped.
        int left = b.left - w + Math.round(progress * (b.width() + w));
        canvas.save();
        canvas.clipRect(b);
        mShine.setBounds(left, b.top, left + w, b.bottom);
        mShine.draw(canvas);
        canvas.restore();
        // Asks for the next frame; without it the band would stand still.
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return mImage.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mImage.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mImage.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mImage.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
