package com.welrovan.smart.android.screenlock.locker;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;

/**
 * The notifications shown by the launcher, which need the app's notification-listener access.
 */
public class INotificationController {
    /** The background colour of the lock screen's notifications, 0 for the default. */
    public static int backgroundColor = 0;

    protected final Context mContext;

    public INotificationController(Service service) {
        mContext = service;
    }

    /** Whether the user allowed the app's notification listener. */
    public static boolean isEnabled(Context context) {
        String listeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (listeners == null) return false;
        for (String listener : listeners.split(":")) {
            ComponentName cn = ComponentName.unflattenFromString(listener);
            if (cn != null && cn.getPackageName().equals(context.getPackageName())) return true;
        }
        return false;
    }
}
