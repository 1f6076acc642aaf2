package com.welrovan.smart.android.core.api

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The app's shared threads: one background thread for disk and network work, and the main thread.
 */
object AppExecutors {
    /**
     * One thread: tasks run one at a time in the order given.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun executeOnIoThread(runnable: Runnable) {
        ioExecutor.execute(runnable)
    }

    fun executeOnMainThread(runnable: Runnable) {
        // On the main thread the runnable runs at once, before this returns.
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else mainHandler.post(runnable)
    }

    /** Runs background on the background thread, then onComplete on the main thread. */
    fun executeInSequence(background: Runnable, onComplete: Runnable?) {
        ioExecutor.execute {
            background.run()
            // Posted only when background returns normally; an exception skips it.
            if (onComplete != null) mainHandler.post(onComplete)
        }
    }
}
