/*
 * Collects the calendar apps from the background all-apps list and, if there are any, posts them
 * to the main thread to be rebound as updated apps. Binding happens only when the callbacks read
 * on the worker thread are still the current ones.
 */
package com.welrovan.smart.android.models.tasks;

import android.content.Context;

import com.welrovan.smart.android.AppInfo;
import com.welrovan.smart.android.LauncherModelNew;
import com.welrovan.smart.android.models.LauncherCallbacks;

import java.util.ArrayList;
import java.util.List;

public class CalenderIconChangeTask extends ModelTask {

    public CalenderIconChangeTask(LauncherModelNew model) {
        super(model.getApp(), model, model.mBgAllAppsList);
    }

    public void run() {
        final Context context = mApp.getContext();
        if (context == null) return;
        LauncherCallbacks oldCallbacks = model.getCallback();
        if (oldCallbacks == null)
            return;
        final ArrayList<AppInfo> calendarApps = new ArrayList<>();
        final List<AppInfo> allCalendarApps = mBgAllAppsList.getAllCalenderApps(context);
        for (AppInfo app : allCalendarApps) {
            // Null entries are skipped, and an empty result ends the task without posting
            // anything.
            if (app != null)
                calendarApps.add(app);
        }
        if (calendarApps.isEmpty()) return;
        model.runOnMainThread(() -> {
            LauncherCallbacks newCallbacks = model.getCallback();
            if (newCallbacks != null && oldCallbacks == newCallbacks) {
                oldCallbacks.bindAppsUpdated(calendarApps);
            }
        });
    }
}
