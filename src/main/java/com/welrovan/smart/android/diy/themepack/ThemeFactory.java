/*
 * Loads the current theme pack on its own "theme-loader" looper thread and lets other threads wait
 * for or request reloads. The constructor queues run, which rebuilds the ThemePack from the
 * icon-pack settings, loads its folder drawable, releases a semaphore and fires any stored
 * callback. ensureInitialLoadComplete blocks on that semaphore until a run has finished. reload
 * queues a new run followed by its callback, or, during a load, stores the callback for the
 * current run. Because only a weak reference holds the shared instance, get builds a new factory
 * once the old one is collected or destroyed.
 */
package com.welrovan.smart.android.diy.themepack;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.diy.theme.LockInterface;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.ThemeSettings;
import com.welrovan.smart.android.utils.Executors;
import com.welrovan.smart.android.utils.LooperExecutor;

import java.lang.ref.WeakReference;
import java.util.concurrent.Semaphore;

public class ThemeFactory implements Runnable {
    private final Context mContext;
    public static WeakReference<ThemeFactory> INSTANCE = null;
    /**
     * The semaphore starts with no permits and each finished run releases one, so a waiter is
     * freed only after a load completes.
     */
    private final Semaphore waiter = new Semaphore(0);
    private boolean isProcessingFinished = false;
    private Runnable waitingCallback = null;
    private boolean isLoading = false;
    private ThemePack themePack;
    private final LooperExecutor mLoader;

    public static ThemeFactory get(Context context) {
        if (INSTANCE == null || INSTANCE.get() == null) {
            INSTANCE = new WeakReference<>(new ThemeFactory(context));
        }
        return INSTANCE.get();
    }

    public ThemeFactory(Context context) {
        mContext = context;
        themePack = new ThemePack(context);
        mLoader = new LooperExecutor(Executors.createAndStartNewLooper("theme-loader"));
        mLoader.execute(this);
    }


    public void run() {
        try {
            isLoading = true;
            reloadIconPack();
            themePack.loadFolderDrawable();
        } finally {
            // This is done in finally so that waiters are released and the stored callback fires
            // even when loading throws; the callback runs on the loader thread.
            isProcessingFinished = true;
            isLoading = false;
            waiter.release();
            if (waitingCallback != null) {
                waitingCallback.run();
                waitingCallback = null;
            }
        }
    }

    public synchronized void ensureInitialLoadComplete() {
        // Nothing blocks once a load has finished. An interrupt restores the thread's flag and
        // returns without waiting.
        if (!isProcessingFinished) {
            try {
                waiter.acquire();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }


    public synchronized void reload(Runnable callback) {
        if (isLoading) {
            Log.e("ThemeFactory", "Already running wait " + isProcessingFinished);
            waitingCallback = callback;
        } else {
            waitingCallback = null;
            isProcessingFinished = false;
            // Permits left from earlier runs are dropped so that ensureInitialLoadComplete waits
            // for this reload instead of returning at once.
            waiter.drainPermits();
            ThemeFactory factory = this;
            // Reloads run on the factory's own loader thread, one after another.
            mLoader.execute(() -> {
                        factory.run();
                        callback.run();
                    }
            );
        }
    }

    private void reloadIconPack() {
        String iconPack = AppSettings.get(mContext).getIconPack();
        String type = AppSettings.get(mContext).getIconPackType();
        Log.e("Applying reloadIconPack", iconPack + " -> " + type);
        if (iconPack.equals(BaseThemeHelper.SYSTEM_THEME)) {
            // The system theme is always loaded with type "package", whatever type is stored.
            themePack = themePack.reloadIconPack(iconPack, "package");
        } else if (iconPack.equals(AppSettings.DEFAULT_ICON_PACK) || !CustomIconUtils.usingValidPack(mContext)) {
            // The setting is rewritten to the default so that later reloads see the pack that was
            // actually applied.
            AppSettings.get(mContext).setIconPack(AppSettings.DEFAULT_ICON_PACK, "package");
            themePack = themePack.defaultReset();
        } else {
            themePack = themePack.reloadIconPack(iconPack, type);
        }
        ThemeSettings.init(mContext, themePack);
        // Dark launcher mode is switched on whenever the loaded pack is not light.
        Utilities.setLauncherThemeMode(mContext, !themePack.isLight);
    }

    public ThemePack getTheme() {
        return themePack;
    }

    public LockInterface getLock() {
        return themePack.getLock();
    }

    public Typeface getTypeface() {
        if (themePack == null) return null;
        return themePack.getTypeface();
    }

    public void destroy() {
        if (INSTANCE != null) {
            INSTANCE.clear();
            INSTANCE = null;
            themePack.clear();
        }
        isProcessingFinished = false;
        isLoading = false;
        waitingCallback = null;
        waiter.drainPermits();
    }
}
