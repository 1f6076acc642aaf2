package com.welrovan.smart.android;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Picks the device profile from the size of the screen.
 */
public class DynamicGrid {
    private final DeviceProfile mProfile;

    public DynamicGrid(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float heightDp = dm.heightPixels / dm.density;
        float widthDp = dm.widthPixels / dm.density;
        // about one row for each 110dp of height and one column for each 80dp of width
        float rows = Math.max(3, Math.min(6, (int) ((heightDp - 160) / 110)));
        float columns = Math.max(4, Math.min(6, (int) (widthDp / 80)));
        mProfile = new DeviceProfile(context, rows, columns, 5);
    }

    public DeviceProfile getDeviceProfile() {
        return mProfile;
    }
}
