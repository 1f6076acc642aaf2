package com.welrovan.smart.android.diy;

import android.content.Context;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.LauncherAppState;
import com.welrovan.smart.android.diy.themepack.ThemeFactory;
import com.welrovan.smart.android.settings.AppSettings;

/**
 * Theme actions of the launcher.
 */
public class ThemeHelper {

    /** Goes back to the launcher's own icons, as when the selected icon pack is uninstalled. */
    public static void resetToDefault(Context context) {
        // The setting is stored before the reload starts.
        AppSettings.get(context).setIconPack(AppSettings.DEFAULT_ICON_PACK, "package");
        // After the reload, cached icons are flushed when the launcher's state exists, and the
        // launcher is always marked to restart.
        ThemeFactory.get(context).reload(() -> {
            LauncherAppState app = LauncherAppState.getInstance();
            if (app != null) {
                app.getIconCache().flush();
            }
            Launcher.mShouldRestart = true;
        });
    }
}
