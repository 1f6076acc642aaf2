/*
 * Applies one package change to the background all-apps list and then brings the workspace,
 * database and UI in line with it. The switch on mOp changes the list. The list's pending added,
 * modified and removed collections are then copied and cleared. After that, new apps are placed,
 * titles of matching shortcuts are refreshed, and items of removed packages or apps are deleted
 * from the database and the install queue. Every UI binding is posted to the main thread and runs
 * only if the callbacks read on the worker thread are still current. Widgets and shortcuts are
 * rebound after every run that gets past both early returns.
 */
package com.welrovan.smart.android.models.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.welrovan.smart.android.AppInfo;
import com.welrovan.smart.android.IconCache;
import com.welrovan.smart.android.InstallShortcutReceiver;
import com.welrovan.smart.android.ItemInfo;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.LauncherAppState;
import com.welrovan.smart.android.LauncherModelNew;
import com.welrovan.smart.android.ModelUtils;
import com.welrovan.smart.android.ShortcutInfo;
import com.welrovan.smart.android.WidgetPreviewLoader;
import com.welrovan.smart.android.models.LauncherCallbacks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

/**
 * Task to handle package updates.
 */
public class PackageUpdatedTask extends ModelTask {

    /**
     * Operation codes for op. OP_NONE matches no switch case, so the list is not changed, but
     * pending changes are still drained and widgets are rebound.
     */
    public static final int OP_NONE = 0;
    public static final int OP_ADD = 1;
    public static final int OP_UPDATE = 2;
    public static final int OP_REMOVE = 3;
    public static final int OP_UNAVAILABLE = 4;
    private final IconCache mIconCache;

    int mOp;
    String[] mPackages;

    public PackageUpdatedTask(LauncherModelNew model, int op, String[] packages) {
        super(model.getApp(), model, model.mBgAllAppsList);
        mOp = op;
        mPackages = packages;
        mIconCache = model.getIconCache();
    }

    @Override
    public void run() {
        final Context context = mApp.getContext();
        final String[] packages = mPackages;
        // A null package array ends the task before anything is touched, including the pending
        // change lists.
        if (packages == null) return;
        final int N = packages.length;
        boolean isWebview = false;
        switch (mOp) {
            case OP_ADD: {
                for (int i = 0; i < N; i++) {
                    // Remove from the icon cache first to force a reload.
                    mIconCache.remove(packages[i]);
                    mBgAllAppsList.addPackage(context, packages[i]);
                }
                break;
            }
            case OP_UPDATE:
                for (int i = 0; i < N; i++) {
                    final String pkg = mPackages[i];
                    // Updating any package in this fixed set of web-engine packages sets a flag
                    // that later marks the launcher for restart.
                    if (Objects.equals(pkg, "com.google.android.webview") || Objects.equals(pkg, "com.android.webview") || Objects.equals(pkg, "com.google.android.trichromelibrary") || Objects.equals(pkg, "com.android.chrome")) {
                        isWebview = true;
                    }
                    // Changes made by updatePackage surface through the list's added, modified and
                    // removed collections, which are drained below.
                    mBgAllAppsList.updatePackage(context, packages[i]);
                    WidgetPreviewLoader.removePackageFromDb(
                            mApp.getWidgetPreviewCacheDb(), packages[i]);
                }
                break;
            case OP_REMOVE:
            // Unavailable packages leave the list just as removed ones do. Later, though, only
            // items of the individual removed apps are deleted, not every item of the package.
            case OP_UNAVAILABLE:
                for (int i = 0; i < N; i++) {
                    mBgAllAppsList.removePackage(packages[i]);
                    WidgetPreviewLoader.removePackageFromDb(
                            mApp.getWidgetPreviewCacheDb(), packages[i]);
                }
                break;
        }
        // Collect the changes made to the apps list
        ArrayList<AppInfo> added = null;
        ArrayList<AppInfo> modified = null;
        ArrayList<AppInfo> removedApps = new ArrayList<>();
        // Each pending collection is copied and then cleared so the next task starts empty. added
        // and modified stay null when nothing changed, and the null checks below rely on that.
        if (!mBgAllAppsList.added.isEmpty()) {
            added = new ArrayList<>(mBgAllAppsList.added);
            mBgAllAppsList.added.clear();
        }
        if (!mBgAllAppsList.modified.isEmpty()) {
            modified = new ArrayList<>(mBgAllAppsList.modified);
            mBgAllAppsList.modified.clear();
        }
        if (!mBgAllAppsList.removed.isEmpty()) {
            removedApps.addAll(mBgAllAppsList.removed);
            mBgAllAppsList.removed.clear();
        }
        // Callbacks are read only after the lists are drained. With no callbacks, the changes are
        // consumed but nothing is placed, deleted or bound.
        LauncherCallbacks oldCallbacks = model.getCallback();
        if (oldCallbacks == null)
            return;
        if (added != null) {
            // With the all-apps screen disabled, new apps go to the workspace instead of the
            // all-apps list.
            if (LauncherAppState.isDisableAllApps()) {
                final ArrayList<ItemInfo> addedFinal = new ArrayList<>(added);
                model.addAndBindAddedWorkspaceApps(context, addedFinal);
            } else {
                model.addAppsToAllApps(context, added);
            }
        }
        if (modified != null) {
            for (AppInfo app : modified) {
                // Each item for the modified app's component that the helper marks as updatable
                // gets the app's new title, which is then saved to the database.
                for (ItemInfo info : model.getItemInfoForComponentName(app.componentName)) {
                    if (ModelUtils.isShortcutInfoUpdateable(info)) {
                        ShortcutInfo si = (ShortcutInfo) info;
                        si.title = app.title.toString();
                        ModelUtils.updateItemInDatabase(context, si);
                    }
                }
            }
            final ArrayList<AppInfo> onlyModifiedApps = modified;
            model.runOnMainThread(() -> {
                // The binding is skipped if the callbacks were replaced, so a new UI is not given
                // data read for the old one.
                if (oldCallbacks == model.getCallback()) {
                    oldCallbacks.bindAppsUpdated(onlyModifiedApps);
                }
            });
        }
        final ArrayList<String> removedPackageNames = new ArrayList<>();
        // Only OP_REMOVE and OP_UPDATE mark whole packages. For OP_UPDATE only disabled packages
        // are marked: with packages a and b where only b is disabled, just b is marked.
        if (mOp == OP_REMOVE) {
            // Mark all packages in the broadcast to be removed
            removedPackageNames.addAll(Arrays.asList(mPackages));
        } else if (mOp == OP_UPDATE) {
            // Mark disabled packages in the broadcast to be removed
            final PackageManager pm = context.getPackageManager();

            for (int i = 0; i < N; i++) {
                if (ModelUtils.isPackageDisabled(pm, mPackages[i])) {
                    removedPackageNames.add(mPackages[i]);
                }
            }
        }

        // Remove all the components associated with this package
        for (String pn : removedPackageNames) {
            // Items are deleted by package name here and by component of each removed app in the
            // next loop.
            for (ItemInfo info : model.getItemInfoForPackageName(pn)) {
                LauncherModelNew.deleteItemFromDatabase(context, info);
            }
        }
        // Remove all the components associated with this app
        for (AppInfo app : removedApps) {
            for (ItemInfo info : model.getItemInfoForComponentName(app.componentName)) {
                LauncherModelNew.deleteItemFromDatabase(context, info);
            }
        }

        // Remove any queued items from the install queue
        if (!removedPackageNames.isEmpty() || !removedApps.isEmpty()) {
            SharedPreferences sp = context.getSharedPreferences(
                    LauncherAppState.getSharedPreferencesKey(),
                    Context.MODE_PRIVATE);
            // The install queue is filtered by package name only; removedApps reach only the UI
            // callback.
            InstallShortcutReceiver.removeFromInstallQueue(sp, removedPackageNames);
            // Call the components-removed callback
            model.runOnMainThread(() -> {
                if (oldCallbacks == model.getCallback()) {
                    oldCallbacks.bindComponentsRemoved(removedPackageNames, removedApps);
                }
            });
        }
        // The sorted widgets and shortcuts are loaded on this thread, whatever the operation,
        // before being handed to the UI.
        final ArrayList<Object> widgetsAndShortcuts = ModelUtils.getSortedWidgetsAndShortcuts(context);
        final boolean webview = isWebview;
        model.runOnMainThread(() -> {
            if (oldCallbacks == model.getCallback()) {
                oldCallbacks.bindPackagesUpdated(widgetsAndShortcuts);
                if (webview) {
                    // The restart flag is only ever set here, and only while the callbacks are
                    // still current.
                    Launcher.mShouldRestart = true;
                }
            }
        });

    }
}
