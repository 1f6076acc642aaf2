/*
 * Holds the lock-screen theme resources that one theme helper resolves: name maps for icons,
 * drawables and colors, two typefaces and a wallpaper bitmap. The constructor clears this state
 * and then lets the helper fill the maps through loadLockPack. Each lookup translates a key
 * through a map and asks the same helper for the bitmap, drawable or wallpaper. reloadLockPack
 * keeps one static instance and recycles the old instance's wallpaper before replacing it.
 * getLockPackFactory builds an instance it does not store, and derives a notification background
 * color from that instance's wallpaper.
 */
package com.welrovan.smart.android.diy.themepack;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.welrovan.smart.android.core.api.AppExecutors;
import com.welrovan.smart.android.core.blur.BlurImageTask;
import com.welrovan.smart.android.diy.theme.LockInterface;
import com.welrovan.smart.android.screenlock.locker.INotificationController;
import com.welrovan.smart.android.settings.LockSetting;

import java.util.HashMap;
import java.util.Map;

public class LockPack implements LockInterface {
    Bitmap mWallpaper = null;
    /**
     * Keys are the names callers ask for, and values are the resource names passed on to
     * themeHelper.getBitmap.
     */
    final Map<String, String> mIconsMap = new HashMap<>();
    final Map<String, String> mDrawableMaps = new HashMap<>();
    final Map<String, Integer> mColorsMap = new HashMap<>();
    Typeface mTimeTypeface, mDateTypeface;

    private static LockPack lockPack;
    private final BaseThemeHelper themeHelper;

    private LockPack(BaseThemeHelper themeHelper) {
        this.themeHelper = themeHelper;
        reset();
        try {
            // Any failure while the helper fills the maps is swallowed, which leaves the empty
            // state from reset so that lookups return their defaults or null.
            themeHelper.loadLockPack(this);
        } catch (Exception ignored) {
        }
    }

    static LockPack reloadLockPack(BaseThemeHelper themeHelper) {
        // This recycles the previous instance's wallpaper, so anyone still holding that bitmap
        // must not draw it afterwards.
        if (lockPack != null) lockPack.reset();
        lockPack = new LockPack(themeHelper);
        return lockPack;
    }

    public static LockPack getLockPackFactory(BaseThemeHelper themeHelper) {
        LockPack lockPack = new LockPack(themeHelper);
        Bitmap bitmap = themeHelper.getCacheWallpaper(themeHelper.mContext);
        // The helper's cached wallpaper is preferred, and "single_wallpaper" is loaded through
        // getWallpaper only when the cached one is missing or recycled.
        if (bitmap == null || bitmap.isRecycled()) bitmap = lockPack.getWallpaper(themeHelper.mContext);
        if (bitmap != null && !bitmap.isRecycled()) {
            lockPack.mWallpaper = bitmap;
            int color = BlurImageTask.getLockColor(bitmap);
            // A color of 0 counts as no result and leaves the stored notification color as it was;
            // any other value goes to both the lock settings and the static controller field.
            if (color != 0) {
                LockSetting.getLock().setNotificationBackgroundColor(color);
                INotificationController.backgroundColor = color;
            }
        }
        return lockPack;
    }

    private void reset() {
        try {
            mDrawableMaps.clear();
            mIconsMap.clear();
            mColorsMap.clear();
            mTimeTypeface = mDateTypeface = null;
            // The bitmap is recycled only while it is still live, which frees its pixel memory
            // right away rather than waiting for collection.
            if (mWallpaper != null && !mWallpaper.isRecycled()) mWallpaper.recycle();
            mWallpaper = null;
        } catch (Exception ignored) {
        }
    }

    @Override
    public Typeface getTimeTypeface() {
        return mTimeTypeface;
    }

    @Override
    public Typeface getDateTypeface() {
        return mDateTypeface;
    }

    @Override
    public Bitmap loadBitmap(String drawable) {
        Bitmap b = null;
        try {
            if (mIconsMap.containsKey(drawable)) {
                b = themeHelper.getBitmap(mIconsMap.get(drawable));
            }
        } catch (Exception ignored) {
        }
        return b;
    }

    @Override
    public void setImageDrawable(ImageView imageView, String drawable, int def) {
        // The drawable is resolved on the IO thread and the view is updated on the main thread,
        // because view calls belong on the main thread; the def resource id is shown when no
        // mapped drawable is found.
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            Drawable resolvedDrawable = loadDrawable(drawable);
            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                if (resolvedDrawable != null) imageView.setImageDrawable(resolvedDrawable);
                else imageView.setImageResource(def);
            });
        });

    }


    @Override
    public Bitmap getWallpaper(Context c) {
        // The Context argument is not used, and a null or recycled wallpaper is decoded again from
        // "single_wallpaper".
        if (mWallpaper == null || mWallpaper.isRecycled()){
            mWallpaper = themeHelper.getWallpaper("single_wallpaper");
        }
        return mWallpaper;
    }

    @Override
    public int getColor(String colorId, int def) {
        if (mColorsMap.containsKey(colorId)) {
            try {
                // The try exists because a key mapped to a null value throws when unboxed, and in
                // that case def is returned.
                return mColorsMap.get(colorId);
            } catch (Exception e) {
                return def;
            }
        } else {
            return def;
        }
    }

    @Override
    public Drawable loadDrawable(String drawable) {
        if (mDrawableMaps.containsKey(drawable)) {
            return themeHelper.getDrawable(mDrawableMaps.get(drawable));
        }
        return null;
    }

}
