package com.welrovan.smart.android.utils;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * Background threads of the launcher.
 */
public class Executors {

    /** Starts a thread with a looper, named for its work. */
    public static Looper createAndStartNewLooper(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        // getLooper blocks until the started thread has its looper ready.
        return thread.getLooper();
    }
}
