package com.welrovan.smart.android.diy;

import android.content.Context;

/**
 * Unit conversions of the launcher's screens.
 */
public class Tool {

    public static int dp2px(int dp, Context context) {
        // Rounds to the nearest pixel: 10 dp at density 2.625 gives 26.25, which becomes 26.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
