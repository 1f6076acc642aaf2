/*
 * Handles a wallpaper-change broadcast by flagging the change on Launcher. For static wallpapers
 * it then asks BlurImageTask to fetch and update the wallpaper, at most once per five seconds and
 * only where the API level and storage permission allow.
 */
package com.welrovan.smart.android;

import android.Manifest;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.welrovan.smart.android.core.blur.BlurImageTask;

public class WallpaperChangedReceiver extends BroadcastReceiver {

    /**
     * Wall-clock millis of the last broadcast that passed the throttle. It is static so it is
     * shared by all receiver instances, and its starting value of 0 lets the first broadcast
     * through.
     */
    private static long time;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The flag is set before any early return, so live-wallpaper and throttled broadcasts
            // still mark the change.
            Launcher.mIsWallpaperChanged = true;
            WallpaperManager manager = WallpaperManager.getInstance(context);
            final WallpaperInfo wallpaperInfo = manager.getWallpaperInfo();

            // Skip live wallpapers
            if (wallpaperInfo != null && wallpaperInfo.getPackageName() != null) {
                return;
            }

            // Throttle: skip if within 5 seconds
            if ((System.currentTimeMillis() - time) < 5000) {
                return;
            }
            // The stamp comes before the permission check, so a broadcast that then fails that
            // check still opens a new five-second window.
            time = System.currentTimeMillis();

            // Before API 23 no runtime permission is needed; on API 23-32 the storage
            // permission must be granted; from API 33 the wallpaper is not refreshed here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
                context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                BlurImageTask.fetchAndUpdateWallpaper(context);
            }
        } catch (Throwable e) {
            // Every Throwable is caught and only printed, so onReceive never throws to the system.
            e.printStackTrace();
        }
    }
}
