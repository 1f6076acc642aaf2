package com.welrovan.smart.android.settings;

import android.content.Context;
import android.text.TextUtils;

import com.welrovan.smart.android.LauncherAppState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The launcher's own settings, stored in "_pref_app_settings".
 */
public class AppSettings extends AppSettingsBase {
    public static final String DEFAULT_ICON_PACK = "com.welrovan.smart.android";

    private static AppSettings _instance;

    /**
     * Lazily builds from LauncherAppState's context when get(Context) was never called.
     */
    public static AppSettings get() {
        if (_instance == null) {
            _instance = new AppSettings(LauncherAppState.getInstance().getContext());
        }
        return _instance;
    }

    public static AppSettings get(Context context) {
        if (_instance == null) {
            _instance = new AppSettings(context.getApplicationContext());
        }
        return _instance;
    }

    private AppSettings(Context context) {
        super(context, "_pref_app_settings");
    }

    /** The package of the selected icon pack. */
    public String getIconPackOnly() {
        return getString("pref_icon_pack", DEFAULT_ICON_PACK);
    }

    public void setIconPack(String packageName, String type) {
        mPrefs.edit().putString("pref_icon_pack", packageName).putString("pref_icon_pack_type", type).apply();
    }

    /** Whether the booster shortcut may be put on the desktop. */
    public boolean canAddBooster() {
        return getBoolean("pref_can_add_booster", true);
    }

    /** Whether the desktop shows the launcher's clock widget. */
    public boolean isDesktopWidgetInfo() {
        return getBoolean("pref_desktop_widget_info", false);
    }

    /** The hidden apps, as flattened ComponentNames. */
    public List<String> getHiddenAppsList() {
        String value = getString("pref_hidden_apps", "");
        if (TextUtils.isEmpty(value)) return new ArrayList<>();
        return new ArrayList<>(Arrays.asList(value.split(";")));
    }

    public void setHiddenAppsList(List<String> apps) {
        setString("pref_hidden_apps", TextUtils.join(";", apps));
    }
}
