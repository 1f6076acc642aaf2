package com.welrovan.smart.android.diy.themepack;

import android.content.Context;

/**
 * The launcher's own theme, used until a pack is loaded.
 */
public class DefaultThemePack extends ThemePack {
    public DefaultThemePack(Context context) {
        // Reads from the launcher's own package, as ThemePack(Context) does.
        super(context);
    }
}
