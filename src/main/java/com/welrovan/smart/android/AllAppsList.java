package com.welrovan.smart.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.welrovan.smart.android.settings.AppSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * The apps of the all-apps list, with the changes since they were last bound.
 */
public class AllAppsList {
    /**
     * Only the initial capacity; the lists grow past it.
     */
    public static final int DEFAULT_APPLICATIONS_NUMBER = 42;

    /** The list of all apps. */
    public ArrayList<AppInfo> data = new ArrayList<AppInfo>(DEFAULT_APPLICATIONS_NUMBER);
    /** The apps added since the last bind. */
    public ArrayList<AppInfo> added = new ArrayList<AppInfo>(DEFAULT_APPLICATIONS_NUMBER);
    /** The apps removed since the last bind. */
    public ArrayList<AppInfo> removed = new ArrayList<AppInfo>();
    /** The apps changed since the last bind. */
    public ArrayList<AppInfo> modified = new ArrayList<AppInfo>();

    private final IconCache mIconCache;
    private final AppFilter mAppFilter;

    public AllAppsList(IconCache iconCache, AppFilter appFilter) {
        mIconCache = iconCache;
        mAppFilter = appFilter;
    }

    /** Adds the app unless the filter rejects it, it is hidden or it is already in the list. */
    public void add(AppInfo info) {
        // A null filter lets every app through.
        if (mAppFilter != null && !mAppFilter.shouldShowApp(info.componentName)) {
            return;
        }
        // Hidden apps are matched by the flattened component name, e.g.
        // "com.example/com.example.Main".
        if (AppSettings.get().getHiddenAppsList().contains(info.componentName.flattenToString())) {
            return;
        }
        // Duplicates are matched by component, so adding an app twice lists it once.
        if (findActivity(data, info.componentName) != null) {
            return;
        }
        data.add(info);
        // Also kept in added until clear().
        added.add(info);
    }

    /**
     * Also drops the pending added, removed and modified changes.
     */
    public void clear() {
        data.clear();
        added.clear();
        removed.clear();
        modified.clear();
    }

    public int size() {
        return data.size();
    }

    /** Adds the launcher activities of the package. */
    public void addPackage(Context context, String packageName) {
        final PackageManager pm = context.getPackageManager();
        for (ResolveInfo info : findActivitiesForPackage(context, packageName)) {
            // Goes through add(), so filtered, hidden and already listed activities are skipped.
            add(new AppInfo(pm, info, mIconCache, null));
        }
    }

    /** Removes the apps of the package. */
    public void removePackage(String packageName) {
        // Runs backwards so that removing by index does not skip the next entry.
        for (int i = data.size() - 1; i >= 0; i--) {
            AppInfo info = data.get(i);
            if (packageName.equals(info.componentName.getPackageName())) {
                removed.add(info);
                data.remove(i);
            }
        }
        // Drops the whole package's cached icons, after its apps have left data.
        mIconCache.remove(packageName);
    }

    /** Brings the apps of the package in line with its launcher activities now. */
    public void updatePackage(Context context, String packageName) {
        final List<ResolveInfo> matches = findActivitiesForPackage(context, packageName);
        // A package with no launcher activity left is handled as a removal.
        if (matches.isEmpty()) {
            removePackage(packageName);
            return;
        }
        // Remove the activities that are gone
        for (int i = data.size() - 1; i >= 0; i--) {
            final AppInfo applicationInfo = data.get(i);
            final ComponentName component = applicationInfo.componentName;
            // findActivity on ResolveInfo compares class names only, so the package is checked
            // here.
            if (packageName.equals(component.getPackageName()) && findActivity(matches, component) == null) {
                removed.add(applicationInfo);
                mIconCache.removeIcon(component);
                data.remove(i);
            }
        }
        // Add the new ones and refresh the others
        final PackageManager pm = context.getPackageManager();
        for (ResolveInfo info : matches) {
            ComponentName component = new ComponentName(info.activityInfo.applicationInfo.packageName,
                    info.activityInfo.name);
            AppInfo applicationInfo = findActivity(data, component);
            if (applicationInfo == null) {
                // add() still applies the filter and the hidden list to new activities.
                add(new AppInfo(pm, info, mIconCache, null));
            } else {
                // The cached icon is dropped first, then title and icon are read again from the
                // new resolve info.
                mIconCache.removeIcon(component);
                mIconCache.getTitleAndIcon(applicationInfo, info, null);
                // Not deduplicated, so several updates before a bind can list the same app in
                // modified more than once.
                modified.add(applicationInfo);
            }
        }
    }

    /** The calendar apps of the list, with their date icons drawn again. */
    public List<AppInfo> getAllCalenderApps(Context context) {
        final List<AppInfo> result = new ArrayList<AppInfo>();
        for (AppInfo app : data) {
            if (mIconCache.getCalendarPackages().contains(app.componentName.getPackageName())) {
                // The icon is dropped so the date icon is drawn again; every call redraws every
                // calendar app.
                mIconCache.removeIcon(app.componentName);
                mIconCache.getTitleAndIcon(app);
                result.add(app);
            }
        }
        return result;
    }

    /** Sets the unread count of the package's app; returns it, or null when nothing changed. */
    public AppInfo activeNumbersChanged(Context context, String packageName, int count) {
        // Only the first app of the package is changed; its other launcher activities keep their
        // counts. A package not in the list gives null.
        for (AppInfo app : data) {
            if (app.componentName.getPackageName().equals(packageName)) {
                // Gives null when the count is unchanged, so nothing needs redrawing.
                if (app.unreadNum == count) {
                    return null;
                }
                app.unreadNum = count;
                return app;
            }
        }
        return null;
    }

    private static List<ResolveInfo> findActivitiesForPackage(Context context, String packageName) {
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.setPackage(packageName);
        final List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(mainIntent, 0);
        // A null result becomes an empty list, so callers need no null check.
        return apps != null ? apps : new ArrayList<ResolveInfo>();
    }

    /**
     * Compares the activity class name only; callers pass activities of a single package.
     */
    private static ResolveInfo findActivity(List<ResolveInfo> apps, ComponentName component) {
        for (ResolveInfo info : apps) {
            if (info.activityInfo.name.equals(component.getClassName())) {
                return info;
            }
        }
        return null;
    }

    /**
     * Needs an exact ComponentName match, package and class both.
     */
    private static AppInfo findActivity(ArrayList<AppInfo> apps, ComponentName component) {
        for (AppInfo info : apps) {
            if (info.componentName.equals(component)) {
                return info;
            }
        }
        return null;
    }
}
