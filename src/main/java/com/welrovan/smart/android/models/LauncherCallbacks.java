/*
 * Declares the methods through which loaded launcher state is pushed to the UI. They cover ordered
 * screen id lists, single widgets, folders keyed by id, item slices bounded by start and end
 * indices, and the full app list, along with incremental notices for added, removed and updated
 * apps and packages. The interface itself enforces no call order.
 */
package com.welrovan.smart.android.models;

import com.welrovan.smart.android.AppInfo;
import com.welrovan.smart.android.FolderInfo;
import com.welrovan.smart.android.ItemInfo;
import com.welrovan.smart.android.LauncherAppWidgetInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Callbacks for binding loaded workspace items and apps.
 */
public interface LauncherCallbacks {

    boolean setLoadOnResume();

    int getCurrentWorkspaceScreen();

    void onPageBoundSynchronously(int page);

    void onLoadingEnd(boolean stopped);

    void startBinding();

    void bindScreens(ArrayList<Long> orderedScreenIds);

    void bindAddScreens(ArrayList<Long> orderedScreenIds);

    void bindAppWidget(LauncherAppWidgetInfo item);

    void bindCustomWidget(LauncherAppWidgetInfo item);

    void bindFolders(HashMap<Long, FolderInfo> folders);

    void bindItems(ArrayList<ItemInfo> items, int start, int end, boolean forceAnimateIcons);

    void finishBindingItems(boolean upgradePath);

    void bindAllApplications(ArrayList<AppInfo> apps);

    void bindComponentsRemoved(ArrayList<String> removedComponents, ArrayList<AppInfo> removedApps);

    /**
     * Added items come in two lists, those placed without animation and those animated, alongside
     * any new screen ids and the added AppInfo entries.
     */
    void bindAppsAdded(ArrayList<Long> newScreens, ArrayList<ItemInfo> addNotAnimated, ArrayList<ItemInfo> addAnimated, ArrayList<AppInfo> addedApps);

    void bindAppsUpdated(ArrayList<AppInfo> apps);

    void bindPackagesUpdated(ArrayList<Object> widgetsAndShortcuts);
}
