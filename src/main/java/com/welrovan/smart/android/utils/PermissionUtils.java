package com.welrovan.smart.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.screenlock.locker.INotificationController;

/**
 * Asks the user for the accesses that the launcher's features need.
 */
public class PermissionUtils {
    /**
     * Runtime permissions start at API 23 (M); below it, declared permissions are granted at
     * install.
     */
    public static final boolean ATLEAST_M = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    public static final boolean ATLEAST_T = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;

    /** GRANTED, DENIED (may be asked), or DISABLE (denied for good: only the app's settings can grant it). */
    public enum PermissionState {
        GRANTED, DENIED, DISABLE
    }

    public static boolean hasPermission(Context context, String permission) {
        // Before M a declared permission is already granted, so only the check from M on matters.
        return !ATLEAST_M || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The first check of a missing permission counts as its first request; from then on, a missing
     * permission for which the system shows no rationale any more is DISABLE.
     */
    public static PermissionState checkPermission(Context context, String permission) {
        if (hasPermission(context, permission)) return PermissionState.GRANTED;
        // A flag per permission, in a private preferences file, records that the permission was
        // checked once.
        SharedPreferences prefs = context.getSharedPreferences("_permissions", Context.MODE_PRIVATE);
        // First check: mark it and answer DENIED, because before any request the system shows no
        // rationale either, which would look like DISABLE.
        if (!prefs.getBoolean(permission, false)) {
            prefs.edit().putBoolean(permission, true).apply();
            return PermissionState.DENIED;
        }
        // Without an Activity the rationale cannot be read, so the answer stays DENIED.
        if (context instanceof Activity && !((Activity) context).shouldShowRequestPermissionRationale(permission)) {
            return PermissionState.DISABLE;
        }
        return PermissionState.DENIED;
    }

    /** Opens the app's page in the system settings. */
    public static void openSetting(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }

    public static boolean isBatteryOptimizationDisabled(Activity activity) {
        // Before M there is no battery optimization to turn off.
        if (!ATLEAST_M) return true;
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        return pm.isIgnoringBatteryOptimizations(activity.getPackageName());
    }

    /** Opens the system's battery optimization list; the result comes back with code 113. */
    public static void openBatteryOptimization(Activity activity) {
        activity.startActivityForResult(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), 113);
    }

    public static boolean canWrite(Activity activity) {
        // Before M apps could change system settings without this grant.
        return !ATLEAST_M || Settings.System.canWrite(activity);
    }

    /** Opens the system screen that lets the app change system settings; the result comes back with code 994. */
    public static void showAlertForLockScreenWrite(Activity activity) {
        // The package URI opens the page of this app.
        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:" + activity.getPackageName())), 994);
    }

    /** Whether the user allowed the app's notification listener. */
    public static boolean hasNotification(Activity activity) {
        return INotificationController.isEnabled(activity);
    }

    /** Explains why notification access is needed, and opens its settings on the user's yes. */
    public static void showNotificationDialog(Activity activity, Runnable onCancel) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.notification_access_title)
                .setMessage(R.string.notification_access_message)
                .setPositiveButton(R.string.allow, (dialog, which) ->
                        activity.startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), 998))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    // onCancel may be null when the caller has nothing to do on cancel.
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
        // Before M the overlay permission is granted at install.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }
}
