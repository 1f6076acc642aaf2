package com.welrovan.smart.android.screenlock;

/**
 * What the lock screen asks of the notification listener: dismissing notifications and sending
 * the whole list again.
 */
public interface INotificationService {
    void onClearAll();

    /**
     * Dismisses one notification, given by its id, key and package.
     */
    void onClear(int id, String key, String packageName);

    void onUpdateAll();
}
