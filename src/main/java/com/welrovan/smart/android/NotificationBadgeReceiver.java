/*
 * Keeps a per-package copy of the notification keys reported by NLService and passes them on to
 * LauncherModelNew. register() must run first: it hooks up the receiver and asks the service for
 * every active notification. A full-refresh broadcast replaces the whole map, while a posted or
 * removed broadcast edits one package's entry in place. The model is only ever given copies,
 * because the entries in the map keep changing with later broadcasts.
 */
package com.welrovan.smart.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.welrovan.smart.android.screenlock.NLService;
import com.welrovan.smart.android.utils.NotificationData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The launcher's end of the notification listener's broadcasts: keeps the notification keys of
 * each package, so that the model always gets an app's whole count, not the one key that changed.
 */
class NotificationBadgeReceiver extends BroadcastReceiver {
    private final LauncherModelNew mModel;
    /**
     * Keyed by package name; each value's key set is changed in place by later single-package
     * broadcasts.
     */
    private final HashMap<String, NotificationData> mNotifications = new HashMap<>();

    NotificationBadgeReceiver(LauncherModelNew model) {
        mModel = model;
    }

    /** Registers for the listener's broadcasts and asks it for every notification now active. */
    void register(Context context) {
        IntentFilter filter = new IntentFilter(NLService.ACTION_NOTIFICATION_POSTED);
        filter.addAction(NLService.ACTION_NOTIFICATION_REMOVED);
        filter.addAction(NLService.ACTION_NOTIFICATION_FULL_REFRESH);
        // Because the receiver is not exported, only broadcasts sent from inside the app reach it.
        ContextCompat.registerReceiver(context, this, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // The pull is asked for only after registering, so a reply broadcast sent at once cannot
        // be missed.
        NLService.requestPullAllNotification(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (NLService.ACTION_NOTIFICATION_FULL_REFRESH.equals(intent.getAction())) {
            ArrayList<NotificationData> active = intent.getParcelableArrayListExtra(NLService.EXTRA_NOTIFICATIONS_LIST);
            // A refresh without a list leaves the map and the model as they were.
            if (active == null) return;
            // Snapshot of the old packages; each one still active is removed below, leaving only
            // those with nothing now. Example: old {a, b} and active [b] give gone {a} and counts
            // [copy of b, empty a].
            HashMap<String, NotificationData> gone = new HashMap<>(mNotifications);
            mNotifications.clear();
            ArrayList<NotificationData> counts = new ArrayList<>();
            for (NotificationData data : active) {
                mNotifications.put(data.packageName, data);
                gone.remove(data.packageName);
                counts.add(copy(data));
            }
            // the apps with no notification left count 0 again
            for (String packageName : gone.keySet()) counts.add(new NotificationData(packageName));
            mModel.updateNotifications(counts);
            return;
        }
        NotificationData data = intent.getParcelableExtra(NLService.EXTRA_NOTIFICATION_DATA);
        if (data == null) return;
        NotificationData current = mNotifications.get(data.packageName);
        // An unknown package or a reset extra starts from an empty entry, so posted keys replace
        // the old set instead of adding to it.
        if (current == null || intent.getBooleanExtra(NLService.EXTRA_RESET, false)) {
            current = new NotificationData(data.packageName);
            mNotifications.put(data.packageName, current);
        }
        if (NLService.ACTION_NOTIFICATION_POSTED.equals(intent.getAction())) {
            current.addKeys(data.keys);
        } else if (data.isEmpty()) {
            // a package refresh that found nothing left
            current.clearKeys();
        } else {
            current.removeKeys(data.keys);
        }
        mModel.updateNotification(copy(current));
    }

    private static NotificationData copy(NotificationData data) {
        // The key set is copied so the model never shares the set this receiver keeps changing.
        return new NotificationData(data.packageName, new HashSet<>(data.keys));
    }
}
