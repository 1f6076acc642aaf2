package com.welrovan.smart.android.settings;

import android.content.Context;

import com.welrovan.smart.android.LauncherAppState;

import java.util.List;

/**
 * Settings of the app search, stored in "_pref_search_settings".
 */
public class SearchSettings extends AppSettingsBase {
    private static SearchSettings _instance;

    public static SearchSettings get() {
        if (_instance == null) {
            // Needs LauncherAppState to exist already.
            _instance = new SearchSettings(LauncherAppState.getInstance().getContext());
        }
        return _instance;
    }

    private SearchSettings(Context context) {
        super(context, "_pref_search_settings");
    }

    /** The apps left out of search results, as flattened ComponentNames. */
    public List<String> excludeAppInSearch() {
        return getStringList("pref_exclude_apps");
    }

    public void excludeAppInSearch(Context context, List<String> apps) {
        // The context argument is not used; the list is stored joined by ';'.
        setStringList("pref_exclude_apps", apps);
    }
}
