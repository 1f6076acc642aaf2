package com.cyratra.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyratra.android.global_components.TBLOnReadyListener;
import com.cyratra.android.global_components.configuration.TBLConfigManager;
import com.cyratra.android.global_components.network.TBLNetworkManager;
import com.cyratra.cdn.CdnServer;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Test support for the content SDK: its stand-in server, a fresh process for it, and waiting for
 * its network answers.
 */
public final class SdkTestSupport {
    private SdkTestSupport() {
    }

    /** Starts the stand-in server on loopback and points the SDK at it. */
    public static CdnServer startServer() throws IOException {
        // The property is set only after the server is up, so the base URL read from it is the
        // live one.
        CdnServer server = CdnServer.start();
        // Tests call this in setUp, before any TBLNetworkManager is built, so the URL is in place
        // whenever the SDK reads it.
        System.setProperty(TBLNetworkManager.SERVER_URL_PROPERTY, server.getBaseUrl());
        return server;
    }

    /** As a new process: the SDK not started yet, and its provider created as Android does. */
    public static void newProcess() {
        // Cleared before the provider is set up, so nothing from an earlier test's init is left in
        // the static field.
        setTaboolaInstance(null);
        Robolectric.setupContentProvider(TBLInitProvider.class, "com.welrovan.smart.android.tblinitprovider");
    }

    /** Runs the main looper until the condition holds, while network answers come in. */
    public static void await(BooleanSupplier condition) {
        // The deadline is wall-clock time, not looper time: answers arrive from other threads, and
        // idling the looper cannot hurry them.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Idle before checking, so callbacks already posted have run. The check comes before
            // the timeout test, so a condition that turns true on the last pass still succeeds.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                // A short sleep lets background threads deliver before the next idle, without
                // spinning.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until every earlier subscriber of the configuration has been told it is ready or failed. */
    public static void awaitConfiguration(TBLConfigManager configManager) {
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals.
        boolean[] told = {false};
        // Subscribing last means that, with subscribers told in subscription order, being told
        // implies every earlier subscriber was told.
        configManager.subscribeToConfigurationChanges(new TBLOnReadyListener() {
            @Override
            public void onReady() {
                told[0] = true;
                // Unsubscribes from inside the callback, as the SDK's own subscribers do.
                configManager.unsubscribeFromConfigurationChanges(this);
            }

            @Override
            public void onError(String errorMessage) {
                // A failure counts as told as well, so this also returns when the fetch fails.
                onReady();
            }
        });
        await(() -> told[0]);
    }

    /** The configuration of the SDK that Taboola.init started. */
    static TBLConfigManager taboolaConfigManager() {
        try {
            // The private fields are found by name, so renaming either one fails here only at run
            // time, as an AssertionError.
            Field instance = Taboola.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            Field configManager = Taboola.class.getDeclaredField("mConfigManager");
            configManager.setAccessible(true);
            return (TBLConfigManager) configManager.get(instance.get(null));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void setTaboolaInstance(Taboola taboola) {
        try {
            Field instance = Taboola.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, taboola);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
