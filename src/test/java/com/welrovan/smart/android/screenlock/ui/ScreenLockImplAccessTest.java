package com.welrovan.smart.android.screenlock.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welrovan.smart.android.LauncherRobolectric;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.applock.LockAccessibilityService;
import com.welrovan.smart.android.screenlock.NLService;
import com.welrovan.smart.android.screenlock.locker.ServiceLayout;
import com.welrovan.smart.android.settings.LockSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The lock runs in real overlay windows, drawn and measured with native graphics, and driven by
 * the actual notification listener and accessibility service.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenLockImplAccessTest {
    private Context context;
    private NLService listener;
    private LockAccessibilityService lockService;

    /** The user allowed the overlay, the listener and the accessibility service, and turned the lock on. */
    @Before
    public void setUp() throws Exception {
        LauncherRobolectric.reset();
        context = LauncherRobolectric.context();
        LauncherRobolectric.installApp("com.example.chat", "com.example.chat.Main", "Chat");
        LauncherRobolectric.installApp("com.example.mail", "com.example.mail.Main", "Mail");
        ShadowSettings.setCanDrawOverlays(true);
        listener = Robolectric.buildService(NLService.class).create().get();
        listener.onListenerConnected();
        lockService = Robolectric.buildService(LockAccessibilityService.class).create().get();
        // onServiceConnected is protected and the service controller never calls it, so it is
        // invoked by reflection; invoke still dispatches to LockAccessibilityService's override.
        Method connected = AccessibilityService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(lockService);
        LauncherRobolectric.drainBackgroundThread();
        LockSetting.get().setLockScreenEnable(true);
        LockSetting.get().setNotificationEnabled(true);
    }

    @Test
    public void theScreenGoingOffShowsTheLockWithItsClockAndATappedNotificationOpensAfterUnlock() {
        StatusBarNotification hi = post("com.example.chat", 1, "Hi there");
        ServiceLayout lock = showLock();
        TextView date = lock.findViewById(R.id.date_view);
        assertFalse(date.getText().toString().isEmpty());

        // The notification list fills asynchronously, so the row is polled for rather than
        // expected right away.
        waitUntil(lock, () -> find(lock, "Hi there") != null);
        ((View) find(lock, "Hi there").getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Opening a notification takes the lock overlay down.
        assertTrue(overlays().isEmpty());
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.chat", "com.example.chat.Main"), opened.getComponent());
        // by the notification's own intent, once: Android reports the send as finished
        shadowOf(hi.getNotification().contentIntent).callLastOnFinished(opened, 0, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void theListGroupsByAppASwipeDismissesAndClearAllEmptiesAndHidesIt() {
        post("com.example.chat", 1, "Hi there");
        StatusBarNotification lunch = post("com.example.chat", 2, "Lunch?");
        StatusBarNotification invoice = post("com.example.mail", 3, "Invoice");
        ServiceLayout lock = showLock();
        RecyclerView list = lock.findViewById(R.id.recycler_lock_notifications);
        // Five texts are two app headers plus three notification titles.
        waitUntil(lock, () -> texts(list).size() == 5);
        List<String> rows = texts(list);
        // Mail's notification is the newest (post time now + 3), so its group leads; the order
        // inside Chat is not checked.
        assertEquals("Mail", rows.get(0));
        assertEquals("Invoice", rows.get(1));
        assertEquals("Chat", rows.get(2));
        assertTrue(rows.subList(3, 5).contains("Hi there") && rows.subList(3, 5).contains("Lunch?"));

        swipeLeft(lock, list, (View) find(list, "Hi there").getParent());
        waitUntil(lock, () -> texts(list).equals(Arrays.asList("Mail", "Invoice", "Chat", "Lunch?")));
        // The swipe cancels the notification through the listener, leaving two active.
        assertEquals(2, listener.getActiveNotifications().length);

        View clearAll = lock.findViewById(R.id.im_clear_all_notification);
        assertEquals(View.VISIBLE, clearAll.getVisibility());
        clearAll.performClick();
        assertEquals(0, listener.getActiveNotifications().length);
        // the system reports the cancelled ones as removed
        listener.onNotificationRemoved(lunch);
        listener.onNotificationRemoved(invoice);
        shadowOf(Looper.getMainLooper()).idle();
        // The container goes INVISIBLE, not GONE, so it keeps its space in the layout.
        assertEquals(View.INVISIBLE, lock.findViewById(R.id.notification_container).getVisibility());
        assertEquals(View.INVISIBLE, clearAll.getVisibility());
    }

    @Test
    public void theLockScreensTorchToggleTurnsTheTorchOnAndOff() {
        CameraManager cameras = (CameraManager) lockService.getSystemService(Context.CAMERA_SERVICE);
        // The torch needs a back camera with a flash, registered as id "0".
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadowBack = Shadow.extract(back);
        shadowBack.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowBack.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(cameras).addCamera("0", back);
        ServiceLayout lock = showLock();

        // The torch toggle is in the control panel, which has to open first.
        lock.findViewById(R.id.im_control_panel).performClick();
        View torch = lock.findViewById(R.id.im_flashlight);
        torch.performClick();
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        torch.performClick();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    private StatusBarNotification post(String packageName, int id, String title) {
        Intent open = new Intent().setComponent(new ComponentName(packageName, packageName + ".Main"));
        Notification n = new Notification.Builder(context, "messages").setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(title).setContentText("text " + id)
                .setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_IMMUTABLE)).build();
        // The post time is offset by the id, so a higher id is always newer and no two post times
        // tie.
        StatusBarNotification sbn = new StatusBarNotification(packageName, packageName, id, null, 10001, 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis() + id);
        // It is made active before the post callback, so anything that reads the active list
        // during the callback finds it.
        shadowOf(listener).addActiveNotification(sbn);
        listener.onNotificationPosted(sbn);
        return sbn;
    }

    /** The screen goes off: the lock's overlay window comes up, laid out at a phone's size. */
    private ServiceLayout showLock() {
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        List<View> views = overlays();
        // Exactly one overlay is expected; a second one would mean the lock window was added
        // twice.
        assertEquals(1, views.size());
        ServiceLayout lock = (ServiceLayout) views.get(0);
        // Nothing lays out a window-manager view here, so it is measured by hand at 1080×1920 to
        // give children sizes and positions.
        layout(lock);
        return lock;
    }

    private List<View> overlays() {
        WindowManager wm = (WindowManager) lockService.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** The list works off the main thread (its diffing) and on it: lets both run. */
    private static void waitUntil(View root, BooleanSupplier condition) {
        // Each round sleeps 10 ms of real time for the background diff and advances the main
        // looper 50 ms; 200 rounds caps the wait at about 2 s real time.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            SystemClock.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            // A fresh layout is needed for the RecyclerView to attach rows for its new items.
            layout(root);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void swipeLeft(View root, RecyclerView list, View row) {
        long down = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        // The swipe starts at 90% of the width, halfway down the row.
        float x = row.getWidth() * 0.9f;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of 8% of the width, 16 ms apart, end at 10%; on a 1080 px row that is x 972
        // down to 108.
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x - i * row.getWidth() * 0.08f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x - row.getWidth() * 0.8f, y, 0));
        // 30 × 50 ms gives the dismissal 1.5 s to animate and the row to be removed.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            layout(root);
        }
    }

    private static TextView find(View root, String text) {
        // Depth-first search returning the first match, so a duplicated title always finds the
        // earliest view.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The list's headers' app names and notifications' titles, top down. */
    private static List<String> texts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A header row carries lock_header_app and a notification row lock_noti_title; a row
            // holding both adds the name first.
            TextView name = row.findViewById(R.id.lock_header_app);
            TextView title = row.findViewById(R.id.lock_noti_title);
            if (name != null) texts.add(name.getText().toString());
            if (title != null) texts.add(title.getText().toString());
        }
        return texts;
    }
}
