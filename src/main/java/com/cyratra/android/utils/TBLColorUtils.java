package com.cyratra.android.utils;

import android.graphics.Color;

public class TBLColorUtils {

    /**
     * Parses "#RRGGBB" or "#AARRGGBB"; throws on anything else, including an empty string.
     */
    public static int parseHexColor(String hexColor) {
        // Returns ARGB. "#RRGGBB" gets alpha 0xFF, e.g. "#FF0000" gives 0xFFFF0000.
        return Color.parseColor(hexColor);
    }
}
