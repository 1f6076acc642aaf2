/*
 * Starts the lock accessibility service on its own and checks that the app's lock-screen and
 * recents broadcasts become the matching global actions, in that order. It also checks that the
 * service loads its lock pack with colours taken from the stored wallpaper. The wallpaper file is
 * written before the service is created so that the load can find it. Native graphics mode makes
 * bitmaps hold real pixels, so getPixel reads what was drawn.
 */
package com.welrovan.smart.android.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.welrovan.smart.android.LauncherRobolectric;
import com.welrovan.smart.android.core.blur.ImageUtils;
import com.welrovan.smart.android.screenlock.locker.INotificationController;
import com.welrovan.smart.android.settings.LockSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockAccessibilityServiceTest {

    @Before
    public void setUp() {
        LauncherRobolectric.reset();
    }

    /** The system may start the service in a process where the launcher has not run. */
    @Test
    public void locksAndOpensRecentsOnTheAppsBroadcastsAndLoadsTheLockPack() {
        Context context = LauncherRobolectric.context();
        Bitmap wallpaper = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        wallpaper.eraseColor(0xFF336699);
        ImageUtils.INSTANCE.saveBitmap(wallpaper, new File(ImageUtils.INSTANCE.getWallpaperFilePath(context)));

        ServiceController<LockAccessibilityService> controller = Robolectric.buildService(LockAccessibilityService.class).create();
        LockAccessibilityService service = controller.get();
        service.onServiceConnected();
        // setPackage limits each broadcast to this app's package. The broadcasts are delivered
        // only when the main looper is idled, which is why the assertion follows the idle call.
        context.sendBroadcast(new Intent("com.welrovan.smart.android.lock.ACTION_LOCK_SCREEN").setPackage(context.getPackageName()));
        context.sendBroadcast(new Intent("com.welrovan.smart.android.lock.ACTION_RECENT").setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN, AccessibilityService.GLOBAL_ACTION_RECENTS),
                shadowOf(service).getGlobalActionsPerformed());

        // The lock pack loads on the background thread, so that thread is drained before the pack
        // is checked.
        LauncherRobolectric.drainBackgroundThread();
        assertNotNull(service.getLockPack());
        // The expected colour is read back from the stored file rather than taken from the drawn
        // colour, so the check does not depend on saving keeping the pixel exact. The bitmap is a
        // single colour, so the centre pixel (16,16) stands for every pixel.
        int stored = ImageUtils.INSTANCE.getWallpaperBitmap(context).getPixel(16, 16);
        assertEquals(stored, LockSetting.getLock().getNotificationBackgroundColor(0));
        // The lock setting's notification background at index 0 and the controller's static colour
        // must both equal the stored pixel.
        assertEquals(stored, INotificationController.backgroundColor);
        controller.destroy();
    }
}
