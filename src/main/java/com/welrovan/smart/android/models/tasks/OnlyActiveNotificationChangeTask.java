/*
 * Applies a batch of notification counts to the background all-apps list and rebinds the apps
 * whose count changed. For each entry, activeNumbersChanged returns the affected app or null. The
 * non-null results are posted to the main thread as updated apps, but only when the callbacks have
 * not been replaced since the task started.
 */
package com.welrovan.smart.android.models.tasks;

import android.content.Context;

import com.welrovan.smart.android.AppInfo;
import com.welrovan.smart.android.LauncherModelNew;
import com.welrovan.smart.android.models.LauncherAppsLoader;
import com.welrovan.smart.android.models.LauncherCallbacks;
import com.welrovan.smart.android.utils.NotificationData;

import java.util.ArrayList;
import java.util.List;

public class OnlyActiveNotificationChangeTask extends ModelTask {
    private final List<NotificationData> data;

    public OnlyActiveNotificationChangeTask(final List<NotificationData> pack, final LauncherModelNew model) {
        super(model.getApp(), model, model.mBgAllAppsList);
        data = pack;
    }

    public void run() {
        final Context context = mApp.getContext();
        LauncherCallbacks oldCallbacks = model.getCallback();
        if (oldCallbacks == null) return;
        final ArrayList<AppInfo> updated = new ArrayList<>();
        LauncherAppsLoader.logE("OnlyActiveNotificationChangeTask=>" + data.size());
        for (NotificationData pk : data) {
            // Error entries for the launcher's own package are skipped, so no count is applied for
            // them.
            if (pk.packageName.equals("com.welrovan.smart.android") && pk.isError()) continue;
            AppInfo app = mBgAllAppsList.activeNumbersChanged(context, pk.packageName, pk.getNumber());
            if (app != null)
                updated.add(app);
        }
        // When no app changed, nothing is posted to the main thread.
        if (updated.isEmpty())
            return;
        LauncherAppsLoader.logE("bindAppsUpdated  Notification=>" + updated.size());
        model.runOnMainThread(() -> {
            LauncherCallbacks newCallbacks = model.getCallback();
            if (newCallbacks != null && oldCallbacks == newCallbacks) {
                oldCallbacks.bindAppsUpdated(updated);
            }
        });
    }

}
