/*
 * Caches typefaces by asset path, so each font file is created once per process.
 */
package com.welrovan.smart.android.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Fonts from the app's assets, loaded once each.
 */
public class TypefaceHelper {
    private static final HashMap<String, Typeface> sCache = new HashMap<>();

    public static Typeface get(Context context, String assetPath) {
        // The lock keeps lookup and insert together, so two threads cannot both create the same
        // path.
        synchronized (sCache) {
            Typeface typeface = sCache.get(assetPath);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                sCache.put(assetPath, typeface);
            }
            return typeface;
        }
    }
}
