package com.welrovan.smart.android;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.os.Parcel;

/**
 * A copy of an app widget's provider info, as the launcher reads it.
 */
public class LauncherAppWidgetProviderInfo extends AppWidgetProviderInfo {

    public LauncherAppWidgetProviderInfo(Parcel in) {
        super(in);
    }

    /** Returns null when the info can't be copied. */
    public static LauncherAppWidgetProviderInfo fromProviderInfo(Context context, AppWidgetProviderInfo info) {
        if (info == null) return null;
        Parcel p = Parcel.obtain();
        try {
            // The copy goes through a parcel. It is written here, then rewound so the constructor
            // reads from the start rather than from the end.
            info.writeToParcel(p, 0);
            p.setDataPosition(0);
            return new LauncherAppWidgetProviderInfo(p);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Recycling in finally returns the parcel to the pool even when the copy throws.
            p.recycle();
        }
    }
}
