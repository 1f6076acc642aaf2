/*
 * Listens for system notification events and relays them along two paths. Each post or removal
 * goes to a background looper thread, where it becomes a NotificationData keyed by package. It is
 * then posted back to the main looper and broadcast only inside the app's own package, and full or
 * per-package refreshes take the same route from a snapshot of active notifications. In parallel,
 * posts, removals and full updates become NTBean items pushed straight to a lock-screen
 * INotificationController held by weak reference. The static sIsConnected flag, set on connect and
 * cleared on disconnect, gates service lookup, refreshes and the refresh receiver's registration.
 */
package com.welrovan.smart.android.screenlock;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.akexorcist.localizationactivity.core.LocalizationServiceDelegate;
import com.welrovan.smart.android.screenlock.locker.INotificationController;
import com.welrovan.smart.android.utils.NotificationData;
import com.welrovan.smart.android.utils.NotificationsChangedListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NLService extends NotificationListenerService implements INotificationService {

    /**
     * Broadcast actions and extras used by the NotificationsChangedListener below; every broadcast
     * is restricted with setPackage to this app's package.
     */
    public static final String ACTION_NOTIFICATION_POSTED = "com.welrovan.smart.android.notification.ACTION_NOTIFICATION_POSTED";
    public static final String ACTION_NOTIFICATION_REMOVED = "com.welrovan.smart.android.notification.ACTION_NOTIFICATION_REMOVED";
    public static final String ACTION_NOTIFICATION_FULL_REFRESH =
            "com.welrovan.smart.android.notification.ACTION_NOTIFICATION_FULL_REFRESH";
    public static final String ACTION_REQUEST_FULL_REFRESH = "com.welrovan.smart.android.notification.ACTION_REQUEST_FULL_REFRESH";
    public static final String EXTRA_NOTIFICATION_DATA = "extra_notification_data";

    public static final String EXTRA_PACKAGE_USER_KEY = "extra_package_user_key";
    public static final String EXTRA_RESET = "extra_reset";
    private static final int MSG_NOTIFICATION_POSTED = 1;
    private static final int MSG_NOTIFICATION_REMOVED = 2;
    private static final int MSG_NOTIFICATION_FULL_REFRESH = 3;
    private static final int MSG_NOTIFICATION_REFRESH_PACKAGE = 4;
    /**
     * Shared by all instances; it is started in the static initializer, so its looper exists
     * before any instance field builds mWorkerHandler from it.
     */
    public static final HandlerThread sWorkerThread = new HandlerThread("notification-loader");
    public static final String EXTRA_NOTIFICATIONS_LIST = "extra_notifications_list";
    /**
     * Runs on the worker thread, reading StatusBarNotification data off the main thread, and
     * forwards each result to mUiHandler under the same message code.
     */
    private final Handler.Callback mWorkerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case MSG_NOTIFICATION_POSTED:
                        StatusBarNotification sbn = (StatusBarNotification) msg.obj;
                        NotificationData data = new NotificationData(sbn.getPackageName(), getUniqueKey(sbn));
                        mUiHandler.obtainMessage(msg.what, data).sendToTarget();
                        break;
                    case MSG_NOTIFICATION_REMOVED:
                        StatusBarNotification removedSbn = (StatusBarNotification) msg.obj;
                        NotificationData removedData = new NotificationData(removedSbn.getPackageName(), getUniqueKey(removedSbn));
                        mUiHandler.obtainMessage(msg.what, removedData).sendToTarget();
                        break;
                    case MSG_NOTIFICATION_FULL_REFRESH:
                        List<NotificationData> notifications = new ArrayList<>();
                        // When the listener is not connected, an empty list is still sent, so
                        // receivers get a full refresh that contains no notifications.
                        if (sIsConnected) {
                            notifications = filterNotifications(getActiveNotificationsSafely());
                        }
                        mUiHandler.obtainMessage(msg.what, notifications).sendToTarget();
                        break;
                    case MSG_NOTIFICATION_REFRESH_PACKAGE:
                        String packageName = (String) msg.obj;
                        NotificationData notification = null;
                        if (sIsConnected) {
                            notification = filterNotificationsByPackage(packageName, getActiveNotificationsSafely());
                        }
                        // Nothing is sent when disconnected; when connected,
                        // filterNotificationsByPackage returns an object even if the package has
                        // no active notifications.
                        if (notification != null) {
                            mUiHandler.obtainMessage(msg.what, notification).sendToTarget();
                        }
                        break;
                }
                return true;
            } catch (SecurityException e) {
                // Catch for Huawei accessing
                Log.e(getClass().getSimpleName(), "F*** Huawei ffs", e);
                // Returning false lets the plain Handler's own handleMessage run, which does
                // nothing, so the message is dropped.
                return false;
            }
        }
    };

    private final Handler mWorkerHandler = new Handler(sWorkerThread.getLooper(), mWorkerCallback);

    /**
     * Runs on the main looper and turns each worker result into a listener call, which in turn
     * sends a broadcast.
     */
    private final Handler.Callback mUiCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NOTIFICATION_POSTED:
                    if (mNotificationsChangedListener != null) {
                        NotificationData dataKey = (NotificationData) msg.obj;
                        mNotificationsChangedListener.onNotificationPosted(dataKey.packageName, dataKey, false);
                    }
                    break;
                case MSG_NOTIFICATION_REMOVED:
                    if (mNotificationsChangedListener != null) {
                        NotificationData dataKey = (NotificationData) msg.obj;
                        mNotificationsChangedListener.onNotificationRemoved(dataKey.packageName, dataKey);
                    }
                    break;
                case MSG_NOTIFICATION_FULL_REFRESH:
                    if (mNotificationsChangedListener != null) {
                        List<NotificationData> data = (List<NotificationData>) msg.obj;
                        // The list is copied before it is handed on, so the listener never holds
                        // the worker-built list itself.
                        mNotificationsChangedListener.onNotificationFullRefresh(new ArrayList<>(data));
                    }
                    break;
                // A package refresh that finds nothing is reported as a removal; otherwise it is a
                // post with reset set to true, unlike ordinary posts, which pass false.
                case MSG_NOTIFICATION_REFRESH_PACKAGE:
                    if (mNotificationsChangedListener != null) {
                        NotificationData data = (NotificationData) msg.obj;
                        if (data.isEmpty())
                            mNotificationsChangedListener.onNotificationRemoved(data.packageName, data);
                        else
                            mNotificationsChangedListener.onNotificationPosted(data.packageName, data, true);
                    }
                    break;
            }
            return true;
        }
    };

    private final Handler mUiHandler = new Handler(Looper.getMainLooper(), mUiCallback);

    private final NotificationsChangedListener mNotificationsChangedListener;

    /**
     * Overwritten by each constructed instance; updateNotificationBadge uses it to reach the most
     * recent one.
     */
    private static NLService sNotificationListenerInstance = null;

    static {
        // Must run before any instance is created, because mWorkerHandler calls
        // sWorkerThread.getLooper() during instance initialisation.
        sWorkerThread.start();
    }


    public NLService() {
        // getService reads this reference, but only while sIsConnected is true.
        notificationServiceWeakReference = new WeakReference<>(this);
        sNotificationListenerInstance = this;
        // Bridges the UI handler to app-internal broadcasts; packageUserKey is always the package
        // name here.
        mNotificationsChangedListener = new NotificationsChangedListener() {

            @Override
            public void onNotificationPosted(String packageUserKey, NotificationData notificationKey, boolean reset) {
                Intent intent = new Intent(ACTION_NOTIFICATION_POSTED);
                intent.putExtra(EXTRA_PACKAGE_USER_KEY, packageUserKey);
                intent.putExtra(EXTRA_NOTIFICATION_DATA, notificationKey);
                intent.putExtra(EXTRA_RESET, reset);
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }

            @Override
            public void onNotificationRemoved(String packageUserKey, NotificationData notificationKey) {
                Intent intent = new Intent(ACTION_NOTIFICATION_REMOVED);
                intent.putExtra(EXTRA_PACKAGE_USER_KEY, packageUserKey);
                intent.putExtra(EXTRA_NOTIFICATION_DATA, notificationKey);
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }

            @Override
            public void onNotificationFullRefresh(List<NotificationData> activeNotifications) {
                Intent intent = new Intent(ACTION_NOTIFICATION_FULL_REFRESH);
                intent.setPackage(getPackageName());
                ArrayList<NotificationData> currentNotifications =
                        new ArrayList<>(activeNotifications);
                intent.putParcelableArrayListExtra(EXTRA_NOTIFICATIONS_LIST, currentNotifications);
                sendBroadcast(intent);
            }
        };
    }

    /**
     * Routes context and resource lookups through the localization library's delegate, so strings
     * resolved by this service follow the locale it manages.
     */
    private final LocalizationServiceDelegate localizationDelegate = new LocalizationServiceDelegate(this);

    @Override
    public Context getBaseContext() {
        return localizationDelegate.getBaseContext(super.getBaseContext());
    }

    @Override
    public Context getApplicationContext() {
        return localizationDelegate.getApplicationContext(super.getApplicationContext());
    }

    @Override
    public Resources getResources() {
        return localizationDelegate.getResources(super.getResources());
    }

    /**
     * Lock-screen controller registered by startListeningLockUI; held weakly so the service never
     * keeps the UI alive, and every use checks both for null and for a cleared reference.
     */
    protected static WeakReference<INotificationController> weakController;

    public static void startListeningLockUI(INotificationController controller) {
        weakController = new WeakReference<>(controller);
    }

    public static void stopListeningLockUI() {
        if (weakController != null)
            weakController.clear();
    }

    public static boolean isServiceRunningConnected() {
        return sIsConnected;
    }

    private static WeakReference<INotificationService> notificationServiceWeakReference;

    /**
     * Returns null until an instance exists, while disconnected, or once the instance has been
     * collected.
     */
    public static INotificationService getService() {
        if (notificationServiceWeakReference == null) return null;
        INotificationService s = null;
        if (sIsConnected)
            s = notificationServiceWeakReference.get();
        return s;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Registered only while connected, with RECEIVER_NOT_EXPORTED, so requestPullAllNotification
     * from within the app triggers a full refresh on the worker thread.
     */
    private final BroadcastReceiver mRequestFullRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onNotificationFullRefresh();
        }
    };

    public static boolean sIsConnected;

    /**
     * Has an effect only while the receiver above is registered, that is, between
     * onListenerConnected and disconnect.
     */
    public static void requestPullAllNotification(Context context) {
        Intent request = new Intent(ACTION_REQUEST_FULL_REFRESH);
        request.setPackage(context.getPackageName());
        context.sendBroadcast(request);
    }

    /**
     * From API 20 this is the platform key; before that it is package plus id, e.g. package "pkg"
     * with id 7 gives "pkg7".
     */
    public static String getUniqueKey(StatusBarNotification sbn) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ?
                sbn.getKey() : sbn.getPackageName() + sbn.getId();
    }


    /**
     * Any exception, including a SecurityException while the listener is not bound, becomes an
     * empty array, so callers always iterate something non-null.
     */
    StatusBarNotification[] getActiveNotificationsSafely() {
        try {
            return getActiveNotifications();
        } catch (Exception e) {
            return new StatusBarNotification[0];
        }
    }

    /**
     * Groups active notifications into one NotificationData per package, e.g. keys k1 and k2 from
     * package a and k3 from package b give two entries: a with k1 and k2, b with k3.
     */
    private List<NotificationData> filterNotifications(StatusBarNotification[] notifications) {
        if (notifications == null) {
            return new ArrayList<>();
        }

        Map<String, NotificationData> keyToKeyGroup = new HashMap<>();
        for (StatusBarNotification sbn : notifications) {
            String packageName = sbn.getPackageName();
            String key = getUniqueKey(sbn);
            // On later hits for a package, the key is added to the existing entry; the put stores
            // the same object back.
            if (keyToKeyGroup.containsKey(packageName)) {
                NotificationData notificationKey = keyToKeyGroup.get(packageName);
                if (notificationKey != null) {
                    notificationKey.addKey(key);
                } else {
                    notificationKey = new NotificationData(packageName, key);
                }
                keyToKeyGroup.put(packageName, notificationKey);
            } else {
                keyToKeyGroup.put(packageName, new NotificationData(packageName, key));
            }
        }


        // Order follows HashMap iteration, not posting order.
        return new ArrayList<>(keyToKeyGroup.values());
    }

    /**
     * Always returns a non-null object; when no notification matches the package, or the array is
     * null, it holds only the package name.
     */
    private NotificationData filterNotificationsByPackage
            (String packageName, StatusBarNotification[] notifications) {
        NotificationData notificationKey = new NotificationData(packageName);
        if (notifications == null) {
            return notificationKey;
        }
        for (StatusBarNotification sbn : notifications) {
            if (sbn.getPackageName().equals(packageName))
                notificationKey.addKey(getUniqueKey(sbn));
        }
        return notificationKey;
    }

    private void onNotificationFullRefresh() {
        mWorkerHandler.obtainMessage(MSG_NOTIFICATION_FULL_REFRESH).sendToTarget();
    }

    private void onNotificationRefreshPackage(String packageName) {
        mWorkerHandler.obtainMessage(MSG_NOTIFICATION_REFRESH_PACKAGE, packageName).sendToTarget();
    }

    /**
     * Notifications without a package name are dropped here; the rest are handed to the worker
     * thread.
     */
    public void handleNotificationPosted(StatusBarNotification sbn) {
        if (sbn != null && sbn.getPackageName() != null)
            mWorkerHandler.obtainMessage(MSG_NOTIFICATION_POSTED, sbn).sendToTarget();
    }

    public void handleNotificationRemoved(StatusBarNotification sbn) {
        if (sbn != null && sbn.getPackageName() != null)
            mWorkerHandler.obtainMessage(MSG_NOTIFICATION_REMOVED, sbn).sendToTarget();
    }

    /**
     * Static entry point for a per-package recount; it does nothing while disconnected or before
     * any instance exists.
     */
    public static void updateNotificationBadge(String packageName) {
        if (sIsConnected) {
            if (sNotificationListenerInstance != null)
                sNotificationListenerInstance.onNotificationRefreshPackage(packageName);
        }
    }

    /**
     * Clears the tracked keys before cancelling, so later posts are treated as new; a
     * SecurityException while unbound is swallowed.
     */
    @Override
    public void onClearAll() {
        try {
            groupKeys.clear();
            cancelAllNotifications();
        } catch (SecurityException ignored) {
        }
    }

    /**
     * From API 21 the key alone identifies the notification; before that, key carries the tag that
     * onNotificationRemoved passes as its key on those versions.
     */
    @Override
    public void onClear(int id, String key, String packageName) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cancelNotification(key);
            } else {
                cancelNotification(packageName, key, id);
            }
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Holds the key of each notification converted by shouldPostedNotification; it is cleared on
     * full update or clear-all and trimmed on removal.
     */
    private final Set<String> groupKeys = new HashSet<>();

    /**
     * Rebuilds the whole lock-screen list from the current active notifications and hands it over
     * with the flag true, while single posts pass false.
     */
    @Override
    public void onUpdateAll() {
        try {
            groupKeys.clear();
            StatusBarNotification[] list = getActiveNotifications();

            if (list == null) return;

            List<NTBean> notifications = new ArrayList<>();
            for (StatusBarNotification statusBarNotification : list) {
                NTBean bean = null;
                if (!isBlack(statusBarNotification)) {
                    bean = shouldPostedNotification(statusBarNotification);
                }

                if (bean != null) {
                    notifications.add(bean);
                }
            }

            // Items are still built without a controller, but nothing is delivered.
            if (weakController == null) return;
            INotificationController controller =
                    weakController.get();

            if (controller != null) {
                controller.onItemsAdded(notifications, true);
                controller.update();
            }

        } catch (Exception e) {
            // On any failure the controller is still told to update, so the lock UI redraws from
            // whatever it already holds.
            if (weakController == null) return;
            INotificationController controller =
                    weakController.get();

            if (controller != null)
                controller.update();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // appName depends on this; before onCreate runs, its lookup fails and yields an empty
        // label.
        packageManager = getPackageManager();
    }

    /**
     * Returns true for a null notification or for a notification from the two system packages
     * whose title contains the given text; any other notification, or any exception, gives false.
     */
    static boolean isBlack(StatusBarNotification n) {
        if (n == null) return true;
        try {
            if (n.getPackageName().equals("android")
                    || n.getPackageName().equals("com.android.systemui")
            ) {
                String title = n.getNotification().extras.getString(Notification.EXTRA_TITLE);
                return title != null && title.contains("CMM Launcher");
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // Android can unbind the listener (access revoked) without a disconnect callback; the
        // connection is released here then, as onListenerDisconnected does.
        if (sIsConnected) onListenerDisconnected();
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        super.onNotificationPosted(sbn);
        // The broadcast path runs first and independently of the lock-screen controller below.
        handleNotificationPosted(sbn);
        if (weakController == null) return;

        INotificationController controller =
                weakController.get();

        if (controller != null)
            controller.onNewNotificationPosted(sbn);

        // The controller is told of every post, but filtered notifications produce no item and no
        // update call.
        if (!isBlack(sbn)) {
            List<NTBean> notifications = new ArrayList<>();
            NTBean bean = shouldPostedNotification(sbn);
            if (bean != null) {
                notifications.add(bean);
                if (controller != null)
                    controller.onItemsAdded(notifications, false);
            }
            if (controller != null)
                controller.update();
        }
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        // Unregistering only when connected matches registration in onListenerConnected and avoids
        // unregistering a receiver that was never registered.
        if (sIsConnected) {
            unregisterReceiver(mRequestFullRefreshReceiver);
        }
        sIsConnected = false;
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        // Guards against registering the receiver twice when the system reconnects without a
        // disconnect in between.
        if (!sIsConnected) {
            IntentFilter filter = new IntentFilter(ACTION_REQUEST_FULL_REFRESH);
            ContextCompat.registerReceiver(this, mRequestFullRefreshReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        sIsConnected = true;
        try {
            // Each connection immediately pushes a full snapshot through the worker and broadcast
            // path.
            onNotificationFullRefresh();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null to skip a notification: minimum priority, category "transport", group summaries
     * on API 20 and up, or any exception; otherwise NTBeanKt builds the item with the app's label.
     */
    private NTBean shouldPostedNotification(StatusBarNotification sbn) {

        try {

            final Notification notification = sbn.getNotification();

            if (notification.priority == Notification.PRIORITY_MIN) {
                return null;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if ((notification.category != null)
                        && notification.category.equals("transport")
                ) {
                    return null;
                }
            }

            String key;
            // On API 21 and up this is the platform key; earlier it is the tag, which may be null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                key = sbn.getKey();
            } else {
                key = sbn.getTag();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0)
                    return null;
            }

            if (groupKeys.contains(key)) {
            } else {
                groupKeys.add(key);
            }

            return NTBeanKt.shouldPostedNotification(
                    sbn, getApplicationContext(), appName(sbn.getPackageName()));
        } catch (Exception e) {
            return null;
        }
    }

    private PackageManager packageManager;

    /**
     * Returns an empty string for an unknown package or any lookup failure, so the label is never
     * null.
     */
    private String appName(String pname) {
        try {
            ApplicationInfo ai = packageManager.getApplicationInfo(pname, 0);
            return packageManager.getApplicationLabel(ai).toString();
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);

        if (sbn == null) return;

        try {
            handleNotificationRemoved(sbn);
            String key;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                key = sbn.getKey();
            } else {
                key = sbn.getTag();
            }
            // On API 30 and up, a notification in an app group is removed from groupKeys by its
            // group key instead of its own key.
            String groupKey = key;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (sbn.isAppGroup())
                    groupKey = sbn.getGroupKey();
            }
            groupKeys.remove(groupKey);

            if (weakController == null) return;
            INotificationController controller = weakController.get();
            if (controller != null) {
                // The controller receives the same id, key and package triple that onClear later
                // takes, so a removal can be matched to a cancel.
                controller.onRemoved(sbn.getId(), key, sbn.getPackageName());
            }
        } catch (Exception e) {
        }
    }
}
