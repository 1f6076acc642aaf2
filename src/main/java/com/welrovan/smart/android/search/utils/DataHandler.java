package com.welrovan.smart.android.search.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.welrovan.smart.android.search.provider.AppProvider;
import com.welrovan.smart.android.settings.SearchSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Entry point of the search data: the app provider, the search history and the apps left out of
 * search.
 */
public class DataHandler {
    private static final int HISTORY_SIZE = 50;
    private static DataHandler sInstance;

    private final Context mContext;
    private final AppProvider mAppProvider;

    public static synchronized DataHandler get(Context context) {
        if (sInstance == null) {
            // Only the application context is kept, so an Activity passed in is not held by the
            // singleton.
            sInstance = new DataHandler(context.getApplicationContext());
        }
        return sInstance;
    }

    private DataHandler(Context context) {
        mContext = context;
        mAppProvider = new AppProvider(context);
        // The first get indexes the apps at once, on the calling thread.
        mAppProvider.reload();
    }

    /** Reloads the search data once the contacts permission is granted. */
    public static synchronized void reloadAllContacts() {
        if (sInstance != null) sInstance.mAppProvider.reload();
    }

    public AppProvider getAppProvider() {
        return mAppProvider;
    }

    /** Puts the id first in the search history, newest first. */
    public void addToHistory(String id) {
        List<String> history = getHistory();
        // Removing before inserting at 0 moves an id already present to the front rather than
        // duplicating it.
        history.remove(id);
        history.add(0, id);
        while (history.size() > HISTORY_SIZE) history.remove(history.size() - 1);
        // Ids are joined by newlines, so an id must not contain a newline or it reads back as two.
        prefs().edit().putString("history", TextUtils.join("\n", history)).apply();
    }

    private List<String> getHistory() {
        String value = prefs().getString("history", "");
        if (TextUtils.isEmpty(value)) return new ArrayList<>();
        // Copied into an ArrayList because Arrays.asList is fixed-size and the history is edited
        // in place.
        return new ArrayList<>(Arrays.asList(value.split("\n")));
    }

    /** Drops the apps of the package from the apps left out of search. */
    public void removeFromExcluded(String packageName) {
        List<String> excluded = SearchSettings.get().excludeAppInSearch();
        List<String> kept = new ArrayList<>();
        for (String app : excluded) {
            ComponentName cn = ComponentName.unflattenFromString(app);
            // Entries that do not parse as a ComponentName are kept as they are.
            if (cn == null || !cn.getPackageName().equals(packageName)) kept.add(app);
        }
        // Writes only when something was dropped.
        if (kept.size() != excluded.size()) {
            SearchSettings.get().excludeAppInSearch(mContext, kept);
        }
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences("search_history", Context.MODE_PRIVATE);
    }
}
