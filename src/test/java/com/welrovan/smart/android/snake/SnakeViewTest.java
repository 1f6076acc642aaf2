package com.welrovan.smart.android.snake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.view.SurfaceHolder;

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

    @Test
    public void theLoopMovesTheGameUntilPausedAndEndsWhenStopped() throws Exception {
        Launcher launcher = LauncherRobolectric.startLauncher();
        launcher.onSwithToGameClicked();
        SnakeView game = launcher.findViewById(R.id.snake);
        // the system creates the game's surface
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(game).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        SurfaceLoop loop = game.getLoop();
        assertTrue(loop.isRunning());

        Point start = game.getHead();
        Thread.sleep(400);
        assertTrue("the update moves the snake with the time that passed", game.getHead().x > start.x);

        loop.pauseLoop();
        Thread.sleep(100);
        Point paused = game.getHead();
        Thread.sleep(400);
        assertEquals(paused, game.getHead());
        loop.resumeLoop();
        Thread.sleep(400);
        assertNotEquals(paused, game.getHead());

        launcher.onBackPressed();
        assertEquals(null, launcher.findViewById(R.id.snake));
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceDestroyed(holder);
        assertFalse(loop.isRunning());
        assertFalse(loop.isAlive());
    }
}
