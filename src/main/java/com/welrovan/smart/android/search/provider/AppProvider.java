/*
 * Keeps an id list of the launcher activities found through the package manager, rebuilt from
 * scratch on each reload.
 */
package com.welrovan.smart.android.search.provider;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The apps that search can find: one entry "app://package/activity" per launcher activity.
 */
public class AppProvider {
    private final Context mContext;
    private final List<String> mIds = new ArrayList<>();

    public AppProvider(Context context) {
        mContext = context;
    }

    /** Indexes the installed launcher activities again. */
    public synchronized void reload() {
        // Clearing first means repeated reloads don't duplicate entries; synchronized keeps two
        // reloads from interleaving.
        mIds.clear();
        PackageManager pm = mContext.getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo info : pm.queryIntentActivities(main, 0)) {
            mIds.add("app://" + info.activityInfo.packageName + "/" + info.activityInfo.name);
        }
    }
}
