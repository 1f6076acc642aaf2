package com.welrovan.smart.android.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.LauncherAppState;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.diy.themepack.ThemeFactory;
import com.welrovan.smart.android.settings.AppSettings;

/**
 * The launcher's prompts: set as default home, turn on the lock's accessibility service, use an
 * installed theme.
 */
public class DialogUtils {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private DialogUtils() {
    }

    /** Asks the user to make the launcher the default home, and opens the system's home settings. */
    public static void showDefaultDialog(Launcher launcher) {
        // Allow only opens the system's home settings. The default home changes only if the user
        // picks it there.
        new AlertDialog.Builder(launcher)
                .setTitle(R.string.setting_title_home)
                .setMessage(R.string.dialog_setdefault_message)
                .setPositiveButton(R.string.allow, (dialog, which) ->
                        launcher.startActivity(new Intent(Settings.ACTION_HOME_SETTINGS)))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Explains the lock's accessibility service and opens its settings; the result comes back with requestCode. */
    public static void showLockAccessibilityDialog(Activity activity, int requestCode) {
        // The user can turn on the service only in system settings. requestCode comes back when
        // they return, whatever they chose.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.permission_title_accessibility)
                .setMessage(R.string.dialog_accessibility_message)
                .setPositiveButton(R.string.allow, (dialog, which) ->
                        activity.startActivityForResult(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), requestCode))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Offers the installed theme package; yes applies it as the icon pack. */
    public static void showThemeDialog(Launcher launcher, String name, String packageName) {
        new AlertDialog.Builder(launcher)
                .setTitle(R.string.dialog_theme_title)
                .setMessage(launcher.getString(R.string.dialog_theme_message, name))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The icon pack choice is saved before the theme reload starts.
                    AppSettings.get(launcher).setIconPack(packageName, "package");
                    ThemeFactory.get(launcher).reload(() -> {
                        // Runs once the reload has finished. It drops the cached icons and sets
                        // mShouldRestart.
                        LauncherAppState.getInstance().getIconCache().flush();
                        Launcher.mShouldRestart = true;
                    });
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
