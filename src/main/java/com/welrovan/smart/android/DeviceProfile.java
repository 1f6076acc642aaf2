package com.welrovan.smart.android;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The grid of the home screen for this device: rows and columns of the desktop, and the hotseat.
 */
public class DeviceProfile {
    public float numRows;
    public float numColumns;
    public float numHotseatIcons;
    /** The hotseat slot of the all-apps button. */
    public int hotseatAllAppsRank;
    public int iconSizePx;
    public int cellWidthPx;
    public int cellHeightPx;

    public DeviceProfile(Context context, float numRows, float numColumns, float numHotseatIcons) {
        this.numRows = numRows;
        this.numColumns = numColumns;
        this.numHotseatIcons = numHotseatIcons;
        hotseatAllAppsRank = (int) (numHotseatIcons / 2);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        iconSizePx = Math.round(48 * dm.density);
        cellWidthPx = dm.widthPixels / (int) numColumns;
        cellHeightPx = Math.round(88 * dm.density);
    }
}
