/*
 * Checks that a GameScrollView ignores finger drags while scrolling is turned off, still moves
 * when scrolled from code, and scrolls again once turned back on. The view is measured and laid
 * out by hand at 200x500 around content 2000 tall, which leaves 1500 px to scroll.
 */
package com.welrovan.smart.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameScrollViewTest {

    private static MotionEvent event(int action, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 10, y, 0);
    }

    private static void drag(GameScrollView view) {
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 400));
        // The finger moves up 300 px in 20 px steps, from 400 to 100, far past the touch slop, so
        // an unlocked view scrolls its content.
        for (int y = 380; y >= 100; y -= 20) view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, y));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 100));
    }

    @Test
    public void scrollsUnlessLocked() {
        GameScrollView view = new GameScrollView(RuntimeEnvironment.getApplication());
        View content = new View(RuntimeEnvironment.getApplication());
        content.setMinimumHeight(2000);
        view.addView(content, 200, 2000);
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 500);

        view.setScrolling(false);
        drag(view);
        assertEquals("locked: the drag does not scroll", 0, view.getScrollY());
        // While locked, onTouchEvent reports the touch as not handled.
        assertFalse(view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 10)));
        view.scrollTo(0, 50);
        assertEquals("programmatic scrolls still work", 50, view.getScrollY());

        view.setScrolling(true);
        // Back to the top first, so a scroll above zero can only come from the drag.
        view.scrollTo(0, 0);
        drag(view);
        assertTrue(view.getScrollY() > 0);
    }
}
