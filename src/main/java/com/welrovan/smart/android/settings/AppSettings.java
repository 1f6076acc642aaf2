package com.welrovan.smart.android.settings;

import android.content.Context;

import com.welrovan.smart.android.LauncherAppState;

import java.util.List;

/**
 * The launcher's own settings, stored in "_pref_app_settings".
 */
public class AppSettings extends AppSettingsBase {
    public static final String DEFAULT_ICON_PACK = "com.welrovan.smart.android";

    /**
     * Whichever get runs first fixes the context; later calls return that same instance.
     */
    private static AppSettings _instance;

    /**
     * Lazily builds from LauncherAppState's context when get(Context) was never called.
     */
    public static AppSettings get() {
        if (_instance == null) {
            // Needs LauncherAppState to exist already.
            _instance = new AppSettings(LauncherAppState.getInstance().getContext());
        }
        return _instance;
    }

    public static AppSettings get(Context context) {
        if (_instance == null) {
            // The context argument is used only on the first call.
            _instance = new AppSettings(context.getApplicationContext());
        }
        return _instance;
    }

    private AppSettings(Context context) {
        super(context, "_pref_app_settings");
    }

    /** The package of the selected icon pack. */
    public String getIconPackOnly() {
        return getIconPack();
    }

    public String getIconPack() {
        return getString("pref_icon_pack", DEFAULT_ICON_PACK);
    }

    public String getIconPackType() {
        return getString("pref_icon_pack_type", "package");
    }

    /** Whether clocks show 24-hour time: as the device's time format is set. */
    public boolean is24Time(Context context) {
        // Reads the system setting on every call; nothing is stored.
        return android.text.format.DateFormat.is24HourFormat(context);
    }

    /** The size of the icons, as a share of the normal size. */
    public float getIconSizeModifier() {
        // 1f is the normal size; 0.8f would draw icons at 80 %.
        return mPrefs.getFloat("pref_icon_size_modifier", 1f);
    }

    public void setIconSizeModifier(float modifier) {
        mPrefs.edit().putFloat("pref_icon_size_modifier", modifier).apply();
    }

    public void setIconPack(String packageName, String type) {
        // The time is recorded only when the package changes; changing only the type does not
        // count.
        if (!packageName.equals(getIconPack())) {
            mPrefs.edit().putLong("pref_last_theme_change", System.currentTimeMillis()).apply();
        }
        // Package and type are written in one edit so they stay in step.
        mPrefs.edit().putString("pref_icon_pack", packageName).putString("pref_icon_pack_type", type).apply();
    }

    /** When the user last changed the theme (the icon pack), 0 if never. */
    public long getLastThemeChange() {
        return mPrefs.getLong("pref_last_theme_change", 0);
    }

    /** The page-transition effect of the desktop. */
    public String getDesktopEffect() {
        return getString("pref_desktop_effect", "none");
    }

    public void setDesktopEffect(String effect) {
        setString("pref_desktop_effect", effect);
    }

    public void setPagerScreenTransition(String effect) {
        setString("pref_pager_transition", effect);
    }

    /** Whether the booster shortcut may be put on the desktop. */
    public boolean canAddBooster() {
        // Defaults to true when never set.
        return getBool("pref_can_add_booster", true);
    }

    /** Whether the desktop shows the launcher's clock widget. */
    public boolean isDesktopWidgetInfo() {
        // Defaults to false when never set.
        return getBool("pref_desktop_widget_info", false);
    }

    /** The hidden apps, as flattened ComponentNames. */
    public List<String> getHiddenAppsList() {
        return getStringList("pref_hidden_apps");
    }

    public void setHiddenAppsList(List<String> apps) {
        setStringList("pref_hidden_apps", apps);
    }
}
