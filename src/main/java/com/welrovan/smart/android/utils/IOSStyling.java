package com.welrovan.smart.android.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.welrovan.smart.android.core.blur.BlurKit;

/**
 * Effects of the launcher's glass icon style.
 */
public class IOSStyling {

    /** A blurred copy of the bitmap. */
    public static Bitmap blurBitmap(Context context, Bitmap bitmap, int radius) {
        // Blurs a mutable ARGB_8888 copy, so the caller's bitmap is left as it is.
        return BlurKit.INSTANCE.blur(context, bitmap.copy(Bitmap.Config.ARGB_8888, true), radius);
    }
}
