/*
 * Static helpers behind the launcher's startup prompts. They post notifications that remind the
 * user to make the launcher the default home screen or to restart a stopped feature, manage the
 * channels those notifications use, and choose which dialog to show when loading finishes.
 * onLoadComplete keeps launch counts and timestamps in the "_welcome" preferences. Once a day,
 * when the network is up, it starts loadTheme, which checks for newer themes off the main thread
 * and makes the desktop theme icon shine if any exist. The static hasDefault flag is shared by
 * showNotification and onlyHomeNotification so the settings badge follows changes to the
 * default-home state.
 */
package com.welrovan.smart.android.wizard;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.welrovan.smart.android.BubbleTextView;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.applock.AccessibilityUtils;
import com.welrovan.smart.android.blur.ShineDrawable;
import com.welrovan.smart.android.config.HomeUtils;
import com.welrovan.smart.android.core.api.AppExecutors;
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity;
import com.welrovan.smart.android.dytheme.repository.DyThemeRepository;
import com.welrovan.smart.android.dytheme.repository.IDyRepository;
import com.welrovan.smart.android.dytheme.utils.ProUtils;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LockSetting;
import com.welrovan.smart.android.settings.ui.ThemesActivity;
import com.welrovan.smart.android.utils.PermissionUtils;

import kotlin.Unit;

public class WelcomeWizard {

    /**
     * Set when the theme icon's shine has been started.
     */
    private static boolean animating;

    /**
     * Last known default-home state, starting as true. onlyHomeNotification changes the settings
     * badge only when the state it sees differs from this value.
     */
    public static boolean hasDefault = true;
    /**
     * Becomes true after the first notification-permission attempt in showNotification, so the
     * permission is requested at most once while the process lives.
     */
    private static boolean _permissionAlert;

    public static void showKilledNotification(final Context context, boolean notification) {
        try {
            // On Android 13 and later, without POST_NOTIFICATIONS the method returns silently; it
            // never asks for the permission itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (!PermissionUtils.hasPermission(context, Manifest.permission.POST_NOTIFICATIONS))
                    return;
            }
            PendingIntent contentIntent;
            NotificationCompat.Builder builder;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channel = getNotificationChannelId(context, "Other", "Miscellaneous");
                builder = new NotificationCompat.Builder(context, channel);
            } else {
                builder = new NotificationCompat.Builder(context);
            }
            String title;
            // The notification flag selects the title, the message and the small icon: true picks
            // the notification-restart texts, false the service and lock-screen ones.
            String message = context.getString(notification ? R.string.pref_notification_restart_message : R.string.pref_service_restart_message);

            if (notification)
                title = context.getString(R.string.pref_notification_restart);
            else
                title = context.getString(R.string.pref_lockscreen_restart);

            builder.setContentTitle(title);
            builder.setContentText(message);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            builder.setSmallIcon(notification ? R.drawable.ic_info_setting : R.drawable.ic_lock_reset);
            builder.setColor(Color.GRAY);
            Intent notificationIntent = new Intent(context, Launcher.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            // From Android 12 on, the PendingIntent must declare its mutability. Here it is
            // immutable, and any matching existing one with request code 3 is cancelled and
            // replaced.
            contentIntent = PendingIntent.getActivity(context, 3,
                    notificationIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(contentIntent);

            Notification notif = builder.build();
            final NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Uses a fixed id of 2341, so a new restart notice replaces the previous one instead
            // of stacking. Any failure is printed and swallowed.
            notificationManager.notify(2341, notif);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static NotificationChannel removeOld(NotificationManager notificationManager, String channelId) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null;
            NotificationChannel channel = notificationManager
                    .getNotificationChannel(channelId);
            if (channel != null) {
                if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    notificationManager.deleteNotificationChannel(channelId);
                } else {
                    return channel;
                }
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void removeOnly(NotificationManager notificationManager, String channelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationChannel channel = notificationManager
                    .getNotificationChannel(channelId);
            if (channel != null) {
                notificationManager.deleteNotificationChannel(channelId);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Returns channelId unchanged in every case. On Android 8 and later it first makes sure a
     * channel with that id exists.
     */
    public static String getNotificationChannelId(Context c, String channelId, String channelName) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return channelId;
            NotificationManager notificationManager = (NotificationManager) c
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // endsWith is called on the literal, so the test holds when channelId is a suffix of
            // it, such as "theme_notifications" itself. The matching older channel id is then
            // deleted.
            if ("theme_notifications".endsWith(channelId)) {
                removeOnly(notificationManager, "theme_notification");
            } else if ("set_default_channel_1".endsWith(channelId)) {
                removeOnly(notificationManager, "set_default_channel");
            }

            NotificationChannel channel;
            // An existing channel is left untouched, so the name, importance and sound set here
            // apply only when the channel is first created.
            if (notificationManager.getNotificationChannel(channelId) == null) {
                channel = new NotificationChannel(channelId,
                        channelName, NotificationManager.IMPORTANCE_DEFAULT);
                // Ids containing "set_default" get a silent channel.
                if (channelId.contains("set_default")) channel.setSound(null, null);
                channel.setBypassDnd(false);
                notificationManager.createNotificationChannel(channel);
            }
        } catch (Exception ignore) {
        }
        return channelId;
    }


    private WelcomeWizard() {
    }

    /**
     * Returns false only when it has just asked for the notification permission; in every other
     * case, failures included, it returns true.
     */
    public static boolean showNotification(final Launcher c) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (!PermissionUtils.hasPermission(c, Manifest.permission.POST_NOTIFICATIONS)) {
                    // Trace on Android 13 without the permission: the first call requests it
                    // (unless PermissionUtils reports DISABLE), sets _permissionAlert and returns
                    // false. Every later call returns true at once and posts nothing.
                    if (!_permissionAlert) {
                        if (PermissionUtils.checkPermission(c, Manifest.permission.POST_NOTIFICATIONS) != PermissionUtils.PermissionState.DISABLE)
                            c.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 11);
                    } else return true;
                    _permissionAlert = true;
                    return false;
                }
            }
            // When the launcher is not the default home, it marks hasDefault false, raises the
            // settings badge and posts the set-default reminder under id 234. Otherwise it only
            // sets hasDefault to true and leaves the badge as it is.
            if (!HomeUtils.isDefaultSet(c)) {
                hasDefault = false;
                c.getModel().updateSettingBadge(true);
                PendingIntent contentIntent;
                NotificationCompat.Builder builder;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String channel = getNotificationChannelId(c, "set_default_channel_1", "Set Default Reminder");
                    builder = new NotificationCompat.Builder(c, channel);
                } else {
                    builder = new NotificationCompat.Builder(c);
                }
                builder.setContentText(c.getString(R.string.dialog_setdefault_message));
                builder.setStyle(new NotificationCompat.BigTextStyle().
                        bigText(c.getString(R.string.dialog_setdefault_message)));
                builder.setContentTitle(c.getString(R.string.setting_title_home));
                builder.setSmallIcon(R.drawable.ic_launcher_home);
                Intent notificationIntent = new Intent(c,
                        Launcher.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // The setDefault extra marks a launch that came from this reminder.
                notificationIntent.putExtra("setDefault", 1);
                // The intent is mutable on Android 12 and later. FLAG_UPDATE_CURRENT keeps any
                // matching PendingIntent with request code 3 and refreshes its extras.
                contentIntent = PendingIntent.getActivity(c, 3,
                        notificationIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

                builder.setContentIntent(contentIntent);

                Notification notification = builder.build();
                final NotificationManager notificationManager = (NotificationManager) c
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(234, notification);
            } else {
                hasDefault = true;
            }
        } catch (Exception ignore) {
        }

        return true;
    }

    /**
     * Keeps the reminder in step with the default-home state. When the launcher is default, it
     * clears the badge only if hasDefault was false and cancels notification 234. Otherwise it
     * raises the badge once on the change and posts the reminder again. Unlike showNotification,
     * it does not check the notification permission.
     */
    public static void onlyHomeNotification(final Launcher c) {
        try {
            if (HomeUtils.isDefaultSet(c)) {
                if (!hasDefault) {
                    hasDefault = true;
                    c.getModel().updateSettingBadge(false);
                }
                NotificationManager manager = (NotificationManager) c
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(234);
                return;
            } else if (hasDefault) {
                hasDefault = false;
                c.getModel().updateSettingBadge(true);
            }
            PendingIntent contentIntent;
            NotificationCompat.Builder builder;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channel = getNotificationChannelId(c, "set_default_channel_1", "Set Default Reminder");
                builder = new NotificationCompat.Builder(c, channel);
            } else {
                builder = new NotificationCompat.Builder(c);
            }
            builder.setContentText(c.getString(R.string.dialog_setdefault_message));
            builder.setContentTitle(c.getString(R.string.setting_title_home));
            builder.setStyle(new NotificationCompat.BigTextStyle().
                    bigText(c.getString(R.string.dialog_setdefault_message)));
            builder.setSmallIcon(R.drawable.ic_launcher_home);
            Intent notificationIntent = new Intent(c,
                    Launcher.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            notificationIntent.putExtra("setDefault", 1);
            contentIntent = PendingIntent.getActivity(c, 3,
                    notificationIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(contentIntent);

            Notification notification = builder.build();
            final NotificationManager notificationManager = (NotificationManager) c
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(234, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when it has shown a dialog, which also ends the method early, and false
     * otherwise.
     */
    public static boolean onLoadComplete(Launcher c) {
        SharedPreferences prefs = c.getSharedPreferences("_welcome", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        long runs = prefs.getLong("launch_count", 0);
        long lastLaunchTime = prefs.getLong("last_launch_time", 0);
        long dateShownTheme = prefs.getLong("last_theme_time", 0);
        // Each call counts one more launch. runs still holds the count read before this increment,
        // so it is 0 on the very first launch.
        editor.putLong("last_launch_time", 0).putLong("launch_count", runs + 1);
        // 86400000 ms is 24 hours, so the theme server is checked at most once a day and only when
        // a network is available.
        if (System.currentTimeMillis() - dateShownTheme > 86400000L && Utilities.isNetworkAvailable(c)) {
            editor.putLong("last_theme_time", System.currentTimeMillis());
            loadTheme(c);
        }
        // apply updates the in-memory preferences at once; the later re-read of last_theme_time
        // relies on this.
        editor.apply();

        // From the second launch on, the set-default dialog is shown if the launcher is not
        // default home and now is more than 900000 ms (15 minutes) past the stored
        // last_launch_time.
        if (runs > 0 && !HomeUtils.isDefaultSet(c)) {
            if (System.currentTimeMillis() - lastLaunchTime > 900000L) {
                DialogUtils.showDefaultDialog(c);
                return true;
            }
        }

        long animRuns = prefs.getLong("anim_launch_count", 0);
        // The first two passes through here only raise anim_launch_count (0 to 1, then 1 to 2);
        // the reminder dialogs below start on the third pass.
        if (animRuns == 0 || animRuns == 1) {
            animRuns++;
            editor.putLong("anim_launch_count", animRuns).apply();
        } else {
            long lastShown = prefs.getLong("last_notification_time", 0);
            // 64800000 ms is 18 hours between lock-screen accessibility reminders. A reminder is
            // shown only when the lock screen is on and the accessibility service is off.
            if (System.currentTimeMillis() - lastShown > 64800000L) {
                if (LockSetting.get().isLockScreenEnable() && !AccessibilityUtils.isAccessibilityServiceEnabled(c)) {
                    DialogUtils.showLockAccessibilityDialog(c, 16);
                    editor.putLong("last_notification_time", System.currentTimeMillis()).apply();
                    return true;
                }
            }
            // Re-read because the check above may have just stamped it. In that case the 24-hour
            // test fails, so no theme dialog appears in the same launch that started a server
            // check.
            dateShownTheme = prefs.getLong("last_theme_time", 0);
            long themeDateChanged = AppSettings.get().getLastThemeChange();
            // The theme dialog needs 12 hours (43200000 ms) since the last theme change and 24
            // hours since it was last shown.
            if (System.currentTimeMillis() - themeDateChanged > 43200000L) {
                if (System.currentTimeMillis() - dateShownTheme > 86400000L) {
                    if (hasShownThemeDialog(c)) {
                        editor.putLong("last_theme_time", System.currentTimeMillis()).apply();
                        return true;
                    }
                }
            }
        }

        // From the third launch on (runs read as 2 or more), HomeUtils.cleanHome runs whenever the
        // launcher is not the default home.
        if (runs > 1) {
            if (!HomeUtils.isDefaultSet(c)) {
                HomeUtils.cleanHome(c);
            }
        }
        return false;
    }

    private static boolean hasShownThemeDialog(Launcher c) {
        String pack = AppSettings.get().getIconPack();
        // Goes on only when the current icon pack is this app's own package.
        if (pack == null || !pack.equals(c.getPackageName())) return false;
        DyThemeEntity entity = null;
        // Takes the first package from ProUtils that is neither this app nor its ".beta" variant,
        // and stops there; no other package is tried. Only the ".beta" comparison ignores case.
        for (String pkg : ProUtils.INSTANCE.getPackages()) {
            if (pkg.equals(c.getPackageName()) || pkg.equalsIgnoreCase(c.getPackageName() + ".beta"))
                continue;
            entity = ProUtils.INSTANCE.getExternalCMMTheme(c.getApplicationContext(), pkg, ProUtils.INSTANCE.getTime(pkg));
            break;
        }
        // The dialog is shown only for a theme whose package starts with the fixed prefix checked
        // here.
        if (entity != null && entity.getPackageName().startsWith("com.welrovan.smart")) {
            DialogUtils.showThemeDialog(c, entity.getName(), entity.getPackageName());
            return true;
        }

        return false;
    }

    static void animateThemeView(Launcher c) {
        // Needs a workspace and a theme view that is a BubbleTextView; otherwise nothing happens.
        if (c.getWorkspace() == null) return;
        View v = c.getWorkspace().getThemeView();
        if (v instanceof BubbleTextView) {
            BubbleTextView themeIcon = (BubbleTextView) v;
            // Index 1 of the compound drawables is the top one. It is wrapped with the shine
            // overlay and put back in the same place.
            Drawable image = themeIcon.getCompoundDrawables()[1];
            Drawable shineImage = ContextCompat.getDrawable(c, R.drawable.shine);
            ShineDrawable shineDrawable = new ShineDrawable(image, shineImage);
            themeIcon.setCompoundDrawablesWithIntrinsicBounds(null, shineDrawable, null, null);
            shineDrawable.setIndeterminate(true);
            animating = true;
        }
    }


    /**
     * Only maintains the lastNotifcationTime stamp. The first call records now and returns; later
     * calls refresh it once more than 432000000 ms (5 days) have passed.
     */
    public static void checkNewTheme(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("_theme_reminder", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        long dateShown = prefs.getLong("lastNotifcationTime", 0);
        if (dateShown == 0) {
            editor.putLong("lastNotifcationTime", System.currentTimeMillis()).apply();
            return;
        }

        if (System.currentTimeMillis() - dateShown > 432000000L) {
            editor.putLong("lastNotifcationTime", System.currentTimeMillis()).apply();
        }
    }

    /**
     * Asks the theme server, off the main thread, for the themes newer than the newest that the
     * catalogue holds (and stores them); when there are any, the desktop's theme icon shines.
     */
    private static void loadTheme(final Launcher launcher) {
        final IDyRepository<DyThemeEntity> repository = DyThemeRepository.Companion.getInstance();
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            // A one-element array, so the callback lambda can write the count back for the check
            // below.
            final int[] newer = new int[1];
            try {
                // Both repository calls are awaited in order on the IO thread. An interruption
                // leaves newer[0] at 0, so no shine starts.
                ThemesActivity.await(c -> repository.initLatestTime(launcher, 0L, c));
                ThemesActivity.await(c -> repository.loadRemoteItems(launcher, 1, (count, error) -> {
                    newer[0] = count;
                    return Unit.INSTANCE;
                }, c));
            } catch (InterruptedException ignore) {
            }
            // The shine changes views, so it runs on the main thread.
            if (newer[0] > 0) AppExecutors.INSTANCE.executeOnMainThread(() -> animateThemeView(launcher));
        });
    }

}
