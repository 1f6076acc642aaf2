package com.welrovan.smart.android.diy.theme;

/**
 * The colours and flags of a theme, by key.
 */
public interface ThemeInterface {
    /**
     * ThemePack returns the default when its pack has no colour or bool resource of that name.
     */
    int getColor(String key, int defaultColor);

    boolean getBoolean(String key, boolean defaultValue);
}
