/*
 * Drives the snake game through the launcher under Robolectric and plays the system's part by
 * hand, calling the surface callbacks to create and later destroy the game's surface. Between
 * steps the test sleeps the real thread, so its checks rest on the loop moving the head as
 * wall-clock time passes while the test thread waits. A synthetic downward swipe goes through the
 * window's decor view, the same path real touches take. The loop is then paused, resumed, and
 * finally ended by destroying the surface after back has closed the game.
 */
package com.welrovan.smart.android.snake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.LauncherRobolectric;
import com.welrovan.smart.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class SnakeViewTest {

    @Before
    public void setUp() {
        LauncherRobolectric.reset();
    }

    /** A swipe down over the game, given to the launcher's window as the touch screen does. */
    private static void swipeDown(Launcher launcher, View game) {
        // The centre of the game in window coordinates, because events given to the decor view are
        // read in window coordinates; for a game at (0, 200) sized 400x800 this gives x 200, y
        // 600.
        int[] at = new int[2];
        game.getLocationInWindow(at);
        float x = at[0] + game.getWidth() / 2f, y = at[1] + game.getHeight() / 2f;
        View window = launcher.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        // The gesture starts 60 px above the centre and each of the six moves goes 20 px further
        // down and 10 ms later, so it is a 120 px straight vertical swipe over 70 ms.
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y - 60, 0));
        for (int i = 1; i <= 6; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x, y - 60 + i * 20, 0));
        }
        // The up event lands at y + 60, the same point as the last move (y - 60 + 6 * 20).
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 70, MotionEvent.ACTION_UP, x, y + 60, 0));
    }

    @Test
    public void theGameButtonOpensTheGameWhichTurnsOnASwipeAndMovesUntilPausedAndEndsWhenStopped() throws Exception {
        Launcher launcher = LauncherRobolectric.startLauncher();
        // a fling right on the first page shows the news panel, whose game button opens the game
        launcher.getWorkspace().scrollLeft();
        launcher.getNewsLayout().findViewById(R.id.fab_to_game).performClick();
        // Sizes are read only after settling, so a layout pass has given the game a height, and
        // that height must equal its parent pane's.
        LauncherRobolectric.settle(launcher);
        SnakeView game = launcher.findViewById(R.id.snake);
        View pane = (View) game.getParent();
        assertTrue(game.getHeight() > 0);
        assertEquals(pane.getHeight(), game.getHeight());
        // the system creates the game's surface
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(game).getFakeSurfaceHolder();
        // Robolectric never creates the surface on its own, so every registered callback hears of
        // it here; after this the loop is expected to be running.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        SurfaceLoop loop = game.getLoop();
        assertTrue(loop.isRunning());

        Point start = game.getHead();
        // Real time must pass because the head moves while the test thread sleeps; the snake is
        // expected to head right at first, so x grows.
        Thread.sleep(400);
        assertTrue("the update moves the snake with the time that passed", game.getHead().x > start.x);
        swipeDown(launcher, game);
        Thread.sleep(300);
        assertTrue("the swipe turns the snake down", game.getHead().y > start.y);

        loop.pauseLoop();
        // A short wait lets a step already under way finish before the paused head is sampled, or
        // a late move could break the equality below.
        Thread.sleep(100);
        Point paused = game.getHead();
        Thread.sleep(400);
        assertEquals(paused, game.getHead());
        loop.resumeLoop();
        Thread.sleep(400);
        assertNotEquals(paused, game.getHead());

        launcher.onBackPressed();
        assertEquals(null, launcher.findViewById(R.id.snake));
        // The surface is destroyed only after the game view has left the hierarchy; the loop must
        // then stop running and its thread must end.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceDestroyed(holder);
        assertFalse(loop.isRunning());
        assertFalse(loop.isAlive());
    }
}
