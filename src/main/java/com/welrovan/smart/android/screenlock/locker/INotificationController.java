package com.welrovan.smart.android.screenlock.locker;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Color;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.ColorUtils;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.screenlock.INotificationService;
import com.welrovan.smart.android.screenlock.NLService;
import com.welrovan.smart.android.screenlock.NTBean;
import com.welrovan.smart.android.settings.LockSetting;

import java.util.List;

/**
 * The notifications shown by the launcher, which need the app's notification-listener access.
 * On the lock screen it fills the layout's notification container, as a list or as the music card
 * alone, with what the listener reports.
 */
public class INotificationController {
    /** The background colour of the lock screen's notifications, 0 for the default. */
    public static int backgroundColor = 0;
    /** The text colour that reads on backgroundColor. */
    public static int textColor = Color.WHITE;

    protected final Context mContext;
    protected final Service mHolderService;
    /**
     * The container, clear button and view controller stay null until init and the subclass's
     * initList set them.
     */
    protected ViewGroup container;
    protected View clearNotification;
    protected LockScreenViewController lsvController;

    public INotificationController(Service service) {
        // The service is both the Context and the holding service.
        mContext = service;
        mHolderService = service;
    }

    /** Whether the user allowed the app's notification listener. */
    public static boolean isEnabled(Context context) {
        // The setting lists the enabled listeners as flattened component names joined by ':'. It
        // is null when no list is stored.
        String listeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (listeners == null) return false;
        for (String listener : listeners.split(":")) {
            ComponentName cn = ComponentName.unflattenFromString(listener);
            // Any listener from this package counts; the class name is not compared.
            if (cn != null && cn.getPackageName().equals(context.getPackageName())) return true;
        }
        return false;
    }

    /**
     * Joins the controller to a lock screen's layout: the list (or the music card alone) in the
     * layout's notification container, in the lock's colours, then filled from the listener.
     */
    public void init(Service service, ServiceLayout layout, ScreenLock lock, LockScreenViewController lsv) {
        lsvController = lsv;
        container = layout.findViewById(R.id.notification_container);
        LockSetting setting = LockSetting.get();
        // With notifications off, the container is hidden and no listening or reload happens.
        if (!setting.isNotificationEnabled()) {
            container.setVisibility(View.GONE);
            return;
        }
        if (setting.isNotificationMusicOnlyEnabled()) initMusic(lock, layout);
        else initList(lock, layout);
        // Colours come after initList or initMusic, because subclasses rebuild their rows when
        // colours change.
        if (setting.isLockAmoledEnabled()) onAmoledUI();
        else onColorUI();
        NLService.startListeningLockUI(this);
        INotificationService notificationService = NLService.getService();
        if (notificationService != null) reloadAll(notificationService);
    }

    /** The theme's colours: the lock pack's background, with a text colour that reads on it. */
    public void onColorUI() {
        // 0 means unset, so a fixed opaque default is used. A colour of exactly 0 (transparent
        // black) can therefore never be kept.
        if (backgroundColor == 0) backgroundColor = 0xFF37474F;
        // Relative luminance above 0.5 gets black text, else white; a white background (1.0) gives
        // black. The result is static, so all instances share it.
        textColor = ColorUtils.calculateLuminance(backgroundColor) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * Here AMOLED changes nothing; subclasses set their own black colours.
     */
    public void onAmoledUI() {
    }

    public void reloadAll(INotificationService service) {
        service.onUpdateAll();
    }

    /**
     * The hooks below do nothing here; subclasses that show notifications override them.
     */
    public void reset() {
    }

    public void initList(ScreenLock lock, View root) {
    }

    public void initMusic(ScreenLock lock, View root) {
    }

    public void update() {
    }

    public void onRemoved(int id, String key, String packageName) {
    }

    public void onItemsAdded(List<NTBean> items, boolean reset) {
    }

    public void onNewNotificationPosted(StatusBarNotification sbn) {
    }

    public void unregister() {
        NLService.stopListeningLockUI();
    }

    /**
     * For an incoming call's notification: its key and the intent that shows the call, else null.
     */
    public Pair<String, PendingIntent> detectIsCallKey(StatusBarNotification sbn) {
        Notification n = sbn.getNotification();
        // Only notifications in CATEGORY_CALL count as calls.
        if (!Notification.CATEGORY_CALL.equals(n.category)) return null;
        // The full-screen intent is preferred, with the content intent as fallback. The pair's
        // intent is null when neither is set.
        return new Pair<>(sbn.getKey(), n.fullScreenIntent != null ? n.fullScreenIntent : n.contentIntent);
    }
}
