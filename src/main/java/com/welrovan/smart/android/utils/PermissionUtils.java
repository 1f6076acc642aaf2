package com.welrovan.smart.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.welrovan.smart.android.R;

/**
 * Asks the user for the accesses that the launcher's features need.
 */
public class PermissionUtils {

    /** Explains why notification access is needed, and opens its settings on the user's yes. */
    public static void showNotificationDialog(Activity activity, Runnable onCancel) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.notification_access_title)
                .setMessage(R.string.notification_access_message)
                .setPositiveButton(R.string.allow, (dialog, which) ->
                        activity.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    if (onCancel != null) onCancel.run();
                })
                .show();
    }

    /** Whether the app may draw over other apps. */
    public static boolean canDraw(Activity activity) {
        return canDrawLock(activity);
    }

    /** Whether the lock screen may be drawn over other apps (the overlay permission). */
    public static boolean canDrawLock(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }
}
