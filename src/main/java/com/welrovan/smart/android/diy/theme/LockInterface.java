package com.welrovan.smart.android.diy.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * The look of the lock screen that a theme gives: fonts, images, wallpaper and colours.
 */
public interface LockInterface {
    Typeface getTimeTypeface();

    Typeface getDateTypeface();

    Bitmap loadBitmap(String drawable);

    void setImageDrawable(ImageView imageView, String drawable, int def);

    Bitmap getWallpaper(Context c);

    int getColor(String colorId, int def);

    Drawable loadDrawable(String drawable);
}
