/*
 * Keeps per-intent launch counts and last launch times in three parallel lists, keyed by the
 * intent's URI string with its source bounds removed. The constructor loads any saved file on an
 * IO thread. recordLaunch updates an entry and queues a background save once ten minutes have
 * passed since the last save. close saves and then empties the lists before running its callback.
 * List changes, saves and loads all synchronize on the file-name constant.
 */
package com.welrovan.smart.android;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.welrovan.smart.android.core.api.AppExecutors;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Logs application launches in a small histogram of launch counts and last launch times.
 */
public class Stats {
    private static final String TAG = "Stats";
    // version ID for the histogram file
    private static final int STATS_VERSION = 1;

    private static final boolean FLUSH_IMMEDIATELY = false;
    private static final int INITIAL_STATS_SIZE = 100;

    /**
     * Besides naming the private file, this string is the monitor that guards the three lists and
     * both file reads and writes.
     */
    private static final String STATS_FILE_NAME = "stats.log";

    /**
     * Used as the Context for opening, locating and renaming the private stats files.
     */
    private final Launcher mLauncher;

    /**
     * Index i in each of the three lists describes the same entry, and every add or clear touches
     * all three, so their sizes stay equal.
     */
    private final ArrayList<String> mIntents;
    private final ArrayList<Integer> mHistogram;
    private final ArrayList<Long> mTimeStamps;

    /**
     * Holds the SystemClock.elapsedRealtime value of the most recent save, which recordLaunch
     * compares against.
     */
    private long lastSaveTime = 0;

    public Stats(Launcher l) {
        mLauncher = l;
        mIntents = new ArrayList<>();
        mHistogram = new ArrayList<>();
        mTimeStamps = new ArrayList<>();
        logMessage("Stats: constructor start");

        // use disk thread to load
        synchronized (STATS_FILE_NAME) {
            // The load fills the lists under the same lock as launches, saves and close.
            AppExecutors.INSTANCE.executeOnIoThread(() -> {
                synchronized (STATS_FILE_NAME) {
                    loadStats();
                }
            });
            // Starting the clock at construction means the first periodic save comes ten minutes
            // after startup rather than on the very first launch.
            lastSaveTime = android.os.SystemClock.elapsedRealtime();
        }
        logMessage("Stats: constructor dispatched loadStats");
    }

    /**
     * Saves all statistics to permanent storage and clears them in the background,
     * then runs onComplete.
     */
    public void close(Runnable onComplete) {
        logMessage("close: scheduling save and cleanup");
        
        // Save and clear in the background, then run onComplete
        AppExecutors.INSTANCE.executeInSequence(() -> {
            // Saving and clearing under one lock keeps a concurrent recordLaunch from landing
            // between the two steps and being discarded unsaved.
            synchronized (STATS_FILE_NAME) {
                logMessage("close: running saveStats and clearing lists");
                saveStats();
                // Clear lists to free memory immediately
                if (mIntents != null) mIntents.clear();
                if (mHistogram != null) mHistogram.clear();
                if (mTimeStamps != null) mTimeStamps.clear();
                logMessage("close: cleared data structures");
            }
        }, onComplete);
    }

    /**
     * Adds a new launch intent to the histogram.
     */
    private void incrementLaunch(String intentStr) {
        logMessage("incrementLaunch: " + intentStr);
        // Add a new launch entry, or increment an old one
        int pos = mIntents.indexOf(intentStr);
        // indexOf compares keys with equals in a linear scan. The first launch of key X appends
        // count 1 with the current time. A second launch finds X and sets its count to 2,
        // refreshing the time.
        if (pos < 0) {
            // new entry
            mIntents.add(intentStr);
            mHistogram.add(1);
            mTimeStamps.add(System.currentTimeMillis());
            logMessage("incrementLaunch: added new entry " + intentStr);
        } else {
            mHistogram.set(pos, mHistogram.get(pos) + 1);
            mTimeStamps.set(pos, System.currentTimeMillis());
            logMessage("incrementLaunch: updated existing entry at pos " + pos);
        }
    }

    /**
     * Builds the key the same way recordLaunch does, from a copy with source bounds cleared and
     * turned into a URI with flags 0, so lookups match stored entries. An unknown intent or any
     * exception yields 0.
     */
    public int launchCount(Intent intent) {
        try {
            // Working on a copy leaves the caller's Intent unchanged.
            Intent stripped = new Intent(intent);
            stripped.setSourceBounds(null);
            String intentStr = stripped.toUri(0);
            int pos = mIntents.indexOf(intentStr);
            if (pos < 0) {
                return 0;
            }
            return mHistogram.get(pos);
        } catch (Exception e) {
            Log.e(TAG, "launchCount: exception", e);
            return 0;
        }
    }

    /**
     * Returns the System.currentTimeMillis value of the last recorded launch, or the value read
     * from the file. It returns 0 when the intent is unknown or an exception occurs.
     */
    public long launchTime(Intent intent) {
        try {
            Intent stripped = new Intent(intent);
            stripped.setSourceBounds(null);
            String intentStr = stripped.toUri(0);
            int pos = mIntents.indexOf(intentStr);
            if (pos < 0) {
                return 0;
            }
            return mTimeStamps.get(pos);
        } catch (Exception e) {
            Log.e(TAG, "launchTime: exception", e);
            return 0;
        }
    }

    public void recordLaunch(Intent intent) {
        recordLaunch(intent, null);
    }

    public void recordLaunch(Intent intent, ShortcutInfo shortcutInfo) {
        Intent stripped = new Intent(intent);
        stripped.setSourceBounds(null);
        // A launch may come while the background thread loads, saves or clears the lists.
        synchronized (STATS_FILE_NAME) {
            incrementLaunch(stripped.toUri(0));
        }

        // Save stats periodically, every 10 minutes
        if (android.os.SystemClock.elapsedRealtime() - lastSaveTime > 10 * 60 * 1000) {
            saveOnly();
        }
    }

    /**
     * Writes the version, the entry count and then each entry's UTF key, int count and long time
     * to a temporary file, and renames it over the real file. The caller must hold the lock.
     */
    private void saveStats() {
        logMessage("saveStats: start");
        Launcher launcher = mLauncher;
        DataOutputStream dos = null;
        try {
            dos = new DataOutputStream(launcher.openFileOutput(STATS_FILE_NAME + ".tmp",
                    Context.MODE_PRIVATE));

            dos.writeInt(STATS_VERSION);

            // Because the three lists are the same size, the histogram's size counts every entry.
            final int size = mHistogram.size();
            dos.writeInt(size);

            for (int i = 0; i < size; i++) {
                dos.writeUTF(mIntents.get(i));
                dos.writeInt(mHistogram.get(i));
                dos.writeLong(mTimeStamps.get(i));
            }

            // Closing before the rename flushes all bytes. Nulling the reference stops the finally
            // block from closing the stream a second time.
            dos.close();
            dos = null;

            File newFile = launcher.getFileStreamPath(STATS_FILE_NAME + ".tmp");
            File dstFile = launcher.getFileStreamPath(STATS_FILE_NAME);
            // A failed rename is only logged, and the previous file stays in place.
            boolean renamed = newFile.renameTo(dstFile);
            logMessage("saveStats: finished, renamed=" + renamed + " entries=" + size);
        } catch (FileNotFoundException e) {
            Log.w(TAG, "saveStats: file not found", e);
        } catch (IOException e) {
            Log.e(TAG, "saveStats: io exception", e);
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                    Log.e(TAG, "saveStats: failed to close stream", e);
                }
            }
        }
    }

    /**
     * Reads the layout that saveStats writes and appends the entries to the lists. A missing file
     * or a different version leaves the lists as they were.
     */
    private void loadStats() {
        logMessage("loadStats: start");
        Launcher launcher = mLauncher;

        // Load saved stats.
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(launcher.openFileInput(STATS_FILE_NAME));

            // Check version
            int version = dis.readInt();
            if (version == STATS_VERSION) {
                // Read histogram
                int size = dis.readInt();
                for (int i = 0; i < size; i++) {
                    String intent = dis.readUTF();
                    int count = dis.readInt();
                    long time = dis.readLong();
                    // Appending only after all three fields are read keeps the lists aligned if
                    // the file ends partway through an entry. The resulting IOException stops the
                    // loop with the earlier entries kept.
                    mIntents.add(intent);
                    mHistogram.add(count);
                    mTimeStamps.add(time);
                }
                logMessage("loadStats: loaded entries=" + mIntents.size());
            } else {
                Log.w(TAG, "loadStats: version mismatch: " + version);
            }
        } catch (FileNotFoundException e) {
            Log.i(TAG, "loadStats: no existing stats file");
        } catch (IOException e) {
            Log.e(TAG, "loadStats: io exception", e);
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    Log.e(TAG, "loadStats: failed to close stream", e);
                }
            }
        }
        logMessage("loadStats: end");
    }

    /**
     * Queues a locked save on the IO thread and stamps lastSaveTime once the save has run.
     */
    public void saveOnly() {
        logMessage("saveOnly: scheduling save");
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            synchronized (STATS_FILE_NAME) {
                logMessage("saveOnly: running saveStats");
                saveStats();
                lastSaveTime = android.os.SystemClock.elapsedRealtime();
            }
        });
    }

    /**
     * Discards its argument, so every logMessage call in the class has no effect.
     */
    private void logMessage(String message) {
        // Debug logging disabled
    }
}
