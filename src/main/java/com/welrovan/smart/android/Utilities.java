/*
 * Static helpers for launcher icons and app-wide settings. It works out the icon size from the
 * screen density and turns drawables or bitmaps into square bitmaps of that size. It also turns
 * bitmaps into PNG bytes, switches the theme mode, closes streams while only logging errors, and
 * checks for a network.
 */
package com.welrovan.smart.android;

import android.app.UiModeManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import com.welrovan.smart.android.common.ExtensionKt;
import com.welrovan.smart.android.core.utils.ThemeUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;

/**
 * Bitmap helpers for the launcher's icons.
 */
public final class Utilities {
    private static final String TAG = "Launcher.Utilities";
    /**
     * Both flags are computed once, when the class loads.
     */
    public static final boolean ATLEAST_L = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    public static final boolean ATLEAST_O = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

    private Utilities() {
    }

    public static boolean isNetworkAvailable(Context context) {
        return ExtensionKt.isNetworkAvailable(context);
    }

    public static int getIconSize(Context context) {
        // 48 dp in pixels, rounded: density 2.625 gives 126.
        return Math.round(48 * context.getResources().getDisplayMetrics().density);
    }

    /** Draws the icon into a square bitmap of the launcher's icon size. */
    public static Bitmap createIconBitmap(Drawable icon, Context context) {
        final int size = getIconSize(context);
        if (icon instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable) icon).getBitmap();
            // A bitmap already at the right size is returned as it is, so the caller shares it
            // with the drawable.
            if (b != null && b.getWidth() == size && b.getHeight() == size) {
                return b;
            }
        }
        final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // This leaves the caller's drawable with the new bounds.
        icon.setBounds(0, 0, size, size);
        icon.draw(canvas);
        // Detaches the bitmap from the canvas once drawing is done.
        canvas.setBitmap(null);
        return bitmap;
    }

    public static Bitmap createIconBitmap(Bitmap icon, Context context) {
        final int size = getIconSize(context);
        if (icon.getWidth() == size && icon.getHeight() == size) {
            return icon;
        }
        // Stretches to a square with filtering, so a non-square source loses its aspect ratio.
        return Bitmap.createScaledBitmap(icon, size, size, true);
    }

    /** Makes the launcher's screens dark or light, as the theme is. */
    public static void setLauncherThemeMode(Context context, boolean dark) {
        // The static flag is set on every SDK, but the app-wide night mode is set only on API 31
        // and up.
        ThemeUtils.isDark = dark;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(UiModeManager.class).setApplicationNightMode(
                    dark ? UiModeManager.MODE_NIGHT_YES : UiModeManager.MODE_NIGHT_NO);
        }
    }

    public static void closeSilently(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                Log.d(TAG, "Error closing", e);
            }
        }
    }

    /** PNG bytes of the bitmap, as the favorites table stores icons; null when it can't be written. */
    public static byte[] flattenBitmap(Bitmap bitmap) {
        // The initial capacity is the uncompressed ARGB size, for example 96 × 96 × 4 = 36864
        // bytes, so the buffer seldom has to grow.
        int size = bitmap.getWidth() * bitmap.getHeight() * 4;
        ByteArrayOutputStream out = new ByteArrayOutputStream(size);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            // A ByteArrayOutputStream's bytes can still be read after close.
            return out.toByteArray();
        } catch (IOException e) {
            Log.w(TAG, "Could not write icon");
            return null;
        }
    }
}
