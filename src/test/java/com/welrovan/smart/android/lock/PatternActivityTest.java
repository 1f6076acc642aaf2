/*
 * Exercises the recovery pattern screen in three modes run in sequence: creating a pattern,
 * unlocking with it, and checking it before drawing a replacement. Each screen is opened afresh.
 * Patterns are drawn as synthetic touch events on the grid. The stored value is compared with a
 * SHA-1 of the dot indices, so each step relies on the pattern stored by the step before it.
 */
package com.welrovan.smart.android.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.welrovan.smart.android.LauncherRobolectric;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.settings.LockSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class PatternActivityTest {

    @Before
    public void setUp() {
        LauncherRobolectric.reset();
        LauncherRobolectric.startLauncher();
    }

    /**
     * setup() takes the activity through create, start and resume; idling the main looper then
     * runs the work the activity posted before the test draws on it.
     */
    private static PatternActivity open(Intent intent) {
        PatternActivity activity = Robolectric.buildActivity(PatternActivity.class,
                intent.setClass(LauncherRobolectric.context(), PatternActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Draws through the dots (row * 3 + column) with a finger on the pattern grid. */
    private static void draw(PatternActivity activity, int... dots) {
        // The grid is the second child of the pattern layout.
        View grid = ((ViewGroup) activity.findViewById(R.id.pattern_layout)).getChildAt(1);
        // The grid is split into three equal columns and rows, and each touch lands at a cell
        // centre; for example, dot 5 (row 1, column 2) on a 300 px grid is touched at x 250, y
        // 150.
        float cell = grid.getWidth() / 3f;
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            // The first dot starts the gesture and the rest extend it; event times step by 1 ms so
            // the events stay in order.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            grid.dispatchTouchEvent(MotionEvent.obtain(time, time + i, action,
                    (dots[i] % 3 + 0.5f) * cell, (dots[i] / 3 + 0.5f) * cell, 0));
        }
        int last = dots[dots.length - 1];
        // Lifting the finger on the last dot ends the gesture.
        grid.dispatchTouchEvent(MotionEvent.obtain(time, time + dots.length, MotionEvent.ACTION_UP,
                (last % 3 + 0.5f) * cell, (last / 3 + 0.5f) * cell, 0));
    }

    /**
     * Hashes the dots as one byte each, so 0, 1, 2, 5 becomes the bytes 00 01 02 05. The 20-byte
     * digest is returned as 40 lowercase hex digits, the form in which the stored pattern is
     * compared.
     */
    private static String sha1(int... dots) throws Exception {
        byte[] bytes = new byte[dots.length];
        for (int i = 0; i < dots.length; i++) bytes[i] = (byte) dots[i];
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Test
    public void drawsChecksAndReplacesTheRecoveryPattern() throws Exception {
        PatternActivity create = open(new Intent().putExtra("create_only", true));
        draw(create, 0, 1, 2);
        assertFalse("three dots are too few", create.isFinishing());
        // Four dots are accepted, and the screen reports RESULT_OK with the hash of this pattern
        // stored.
        draw(create, 0, 1, 2, 5);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        assertEquals(sha1(0, 1, 2, 5), LockSetting.get().getRecoveryPattern());

        PatternActivity unlock = open(new Intent());
        draw(unlock, 0, 3, 6, 7);
        assertFalse("a wrong pattern is refused", unlock.isFinishing());
        draw(unlock, 0, 1, 2, 5);
        assertTrue(unlock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());

        // In this mode a correct pattern keeps the screen open for a new one, and the five-dot
        // pattern then replaces the stored hash.
        PatternActivity replace = open(new Intent().putExtra("verify_n_create", true));
        draw(replace, 0, 1, 2, 5);
        assertFalse("the right pattern leads on to drawing a new one", replace.isFinishing());
        draw(replace, 6, 4, 2, 1, 0);
        assertTrue(replace.isFinishing());
        assertEquals(sha1(6, 4, 2, 1, 0), LockSetting.get().getRecoveryPattern());
    }
}
