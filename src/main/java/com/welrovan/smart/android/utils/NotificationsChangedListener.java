package com.welrovan.smart.android.utils;

import java.util.List;

/**
 * Told of each change of the notifications that the listener sees, per package.
 */
public interface NotificationsChangedListener {
    void onNotificationPosted(String packageUserKey, NotificationData data, boolean reset);

    void onNotificationRemoved(String packageUserKey, NotificationData data);

    /**
     * Gives the full list of active notifications at once rather than one change.
     */
    void onNotificationFullRefresh(List<NotificationData> activeNotifications);
}
