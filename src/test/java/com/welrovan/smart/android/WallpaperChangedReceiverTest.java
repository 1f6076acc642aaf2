/*
 * Checks that a wallpaper-change broadcast flags the launcher, and that the next resume stores the
 * wallpaper and its blurred copy once for each distinct wallpaper. changeWallpaper sets a
 * one-colour bitmap and sends the broadcast, and settle lets the launcher react to it. resume then
 * pauses and resumes the activity and drains the background thread, which is where the files are
 * written. The static flag Launcher.mIsWallpaperChanged carries the change from the broadcast to
 * the resume.
 */
package com.welrovan.smart.android;

import static com.welrovan.smart.android.LauncherRobolectric.context;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class WallpaperChangedReceiverTest {

    @Before
    public void setUp() {
        LauncherRobolectric.reset();
    }

    /**
     * Filling the whole 40 by 60 bitmap with one colour means that calls with different colours
     * set different wallpapers. The broadcast is sent after setBitmap so the receiver sees the new
     * image.
     */
    private static void changeWallpaper(int color) throws Exception {
        Bitmap wallpaper = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        wallpaper.eraseColor(color);
        WallpaperManager.getInstance(context()).setBitmap(wallpaper);
        context().sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
    }

    private static void resume(ActivityController<Launcher> controller) {
        controller.pause().resume();
        // Draining lets the resume's background work finish before the file checks run.
        LauncherRobolectric.drainBackgroundThread();
    }

    @Test
    public void storesWallpaperAndBlurOnceForEachWallpaper() throws Exception {
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class).setup();
        File blur = new File(context().getFilesDir(), "blur/blur.jpg");
        File current = new File(context().getFilesDir(), "blur/current_wallpaper.jpg");

        changeWallpaper(Color.RED);
        LauncherRobolectric.settle(controller.get());
        assertTrue("the launcher is told", Launcher.mIsWallpaperChanged);
        resume(controller);
        assertTrue(current.exists());
        assertTrue(blur.exists());
        assertFalse(Launcher.mIsWallpaperChanged);

        // the same wallpaper again: nothing is stored anew
        assertTrue(blur.delete() && current.delete());
        // Both files were just deleted and the wallpaper is unchanged, so the broadcast on its own
        // must not cause the blur to be written again.
        context().sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        LauncherRobolectric.settle(controller.get());
        resume(controller);
        assertFalse(blur.exists());

        // A different colour is a new wallpaper, so the blur is stored again.
        changeWallpaper(Color.BLUE);
        LauncherRobolectric.settle(controller.get());
        resume(controller);
        assertTrue(blur.exists());
    }
}
