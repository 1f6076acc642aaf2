package com.welrovan.smart.android;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * An app of the all-apps list.
 */
public class AppInfo extends ItemInfo {
    public static final int DOWNLOADED_FLAG = 1;
    public static final int UPDATED_SYSTEM_APP_FLAG = 2;

    /** The intent that starts the app. */
    public Intent intent;
    public ComponentName componentName;
    public Bitmap iconBitmap;
    /** Install time of the package, 0 when unknown. */
    public long firstInstallTime;
    /** Unread notifications of the app; -2 marks the "set as default" badge, 0 none. */
    public int unreadNum;
    public int flags = 0;

    public AppInfo(PackageManager pm, ResolveInfo info, IconCache iconCache,
                   HashMap<Object, CharSequence> labelCache) {
        final String packageName = info.activityInfo.applicationInfo.packageName;
        componentName = new ComponentName(packageName, info.activityInfo.name);
        container = ItemInfo.NO_ID;
        setActivity(componentName);
        try {
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            flags = initFlags(pi);
            firstInstallTime = pi.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            // the app is gone: no install time
        }
        iconCache.getTitleAndIcon(this, info, labelCache);
    }

    public AppInfo(PackageManager pm, ComponentName componentName) {
        this.componentName = componentName;
        container = ItemInfo.NO_ID;
        setActivity(componentName);
    }

    public static int initFlags(PackageInfo pi) {
        int appFlags = pi.applicationInfo.flags;
        int flags = 0;
        if ((appFlags & ApplicationInfo.FLAG_SYSTEM) == 0) {
            flags |= DOWNLOADED_FLAG;
            if ((appFlags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                flags |= UPDATED_SYSTEM_APP_FLAG;
            }
        }
        return flags;
    }

    private void setActivity(ComponentName className) {
        intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(className);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        itemType = LauncherSettings.BaseLauncherColumns.ITEM_TYPE_APPLICATION;
    }

    @Override
    public Intent getIntent() {
        return intent;
    }

    public ShortcutInfo makeShortcut() {
        return new ShortcutInfo(this);
    }
}
