package com.welrovan.smart.android.screenlock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.welrovan.smart.android.AppInfo;
import com.welrovan.smart.android.BubbleTextView;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.LauncherRobolectric;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.settings.ui.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NLServiceTest {

    @Before
    public void setUp() {
        LauncherRobolectric.reset();
    }

    /** The system connects the listener and reports notifications; the icons' badges follow. */
    @Test
    public void postedAndRemovedNotificationsBadgeTheAppsIconButNotTheLaunchersReminder() throws Exception {
        ComponentName chat = LauncherRobolectric.installApp("com.example.chat", "com.example.chat.Main", "Chat");
        Launcher launcher = LauncherRobolectric.startLauncher();
        // The service is created without the system binding it, so its callbacks are called by
        // hand.
        NLService listener = Robolectric.buildService(NLService.class).create().get();
        StatusBarNotification first = sbn(chat.getPackageName(), 1);
        // This notification is already active before the listener connects, so connecting must
        // count it. Together with the posted one below, Chat reaches 2.
        shadowOf(listener).addActiveNotification(first);
        listener.onListenerConnected();
        listener.onNotificationPosted(sbn(chat.getPackageName(), 2));
        // the launcher's own "set as default" reminder
        listener.onNotificationPosted(sbn(launcher.getPackageName(), 234));
        settle(launcher);
        assertEquals(2, badge(launcher, chat));
        // The reminder must not badge the launcher's settings entry.
        assertEquals(0, badge(launcher, new ComponentName(launcher, SettingsActivity.class)));

        // Removing one of the two leaves Chat at 1.
        listener.onNotificationRemoved(first);
        settle(launcher);
        assertEquals(1, badge(launcher, chat));
    }

    private static StatusBarNotification sbn(String packageName, int id) {
        Notification n = new Notification.Builder(LauncherRobolectric.context(), "chat")
                .setSmallIcon(android.R.drawable.sym_def_app_icon).setContentTitle("Message " + id).build();
        // Only the package and id differ between notifications; the tag and group key are null.
        return new StatusBarNotification(packageName, packageName, id, null, 10001, 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis());
    }

    /** Lets the listener's loader thread, then the broadcasts and the model, run. */
    private static void settle(Launcher launcher) throws InterruptedException {
        // A marker posted to the worker thread runs after everything queued before it. Two rounds
        // let work queued during the first round run as well.
        for (int i = 0; i < 2; i++) {
            CountDownLatch done = new CountDownLatch(1);
            new Handler(NLService.sWorkerThread.getLooper()).post(done::countDown);
            // A timeout here is not reported; it shows up as a wrong badge count.
            done.await(5, TimeUnit.SECONDS);
            LauncherRobolectric.settle(launcher);
        }
    }

    /** The count the all-apps list's icon of the app shows. */
    private static int badge(Launcher launcher, ComponentName cn) {
        GridView grid = launcher.findViewById(R.id.apps_list);
        ListAdapter apps = grid.getAdapter();
        for (int i = 0; i < apps.getCount(); i++) {
            if (((AppInfo) apps.getItem(i)).componentName.equals(cn)) {
                // A view built fresh, with no view to reuse, reflects the app's current count.
                return ((BubbleTextView) apps.getView(i, null, grid)).getUnreadNum();
            }
        }
        throw new AssertionError(cn + " is not in the all-apps list");
    }
}
