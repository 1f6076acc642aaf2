package com.welrovan.smart.android.screenlock.locker;

import android.app.Service;

/**
 * The lock screen's notifications below Android O. Placeholder: the notification issue fills it.
 */
public class NotificationViewController extends INotificationController {
    public NotificationViewController(Service service) {
        super(service);
    }
}
