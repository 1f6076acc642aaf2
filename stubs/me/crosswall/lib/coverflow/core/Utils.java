/*
 * Stand-in for the coverflow library's Utils (the library is not served, and no version of it has
 * this member): dp to pixels for the given resources.
 */
package me.crosswall.lib.coverflow.core;

import android.content.res.Resources;

public final class Utils {
    private Utils() {
    }

    public static int dpToPx(Resources resources, int dp) {
        return Math.round(dp * resources.getDisplayMetrics().density);
    }
}
