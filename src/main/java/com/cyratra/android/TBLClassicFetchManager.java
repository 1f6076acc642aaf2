/*
 * Gates and schedules units' network fetches. A unit's request is dropped if that same unit
 * fetched less than the dedup timeout ago; otherwise it is sent at once, or, under the serial
 * policy, queued so only one request is in flight. Under serial, each response or error handler
 * runs the caller's callback and then starts the next queued request. The queue and the running
 * flag are the state that links one fetch call to the next.
 */
package com.cyratra.android;

import android.os.SystemClock;

import com.cyratra.android.global_components.configuration.TBLConfigManager;
import com.cyratra.android.global_components.configuration.TBLPropertyResolver;
import com.cyratra.android.global_components.network.TBLNetworkManager;
import com.cyratra.android.utils.TBLExtraProperty;
import com.cyratra.android.utils.TBLLogger;

import java.util.ArrayDeque;
import java.util.WeakHashMap;

/**
 * Runs the content fetches of a page's units: in turn (serial policy, the default) or all at once
 * (parallel policy). A unit's fetch within the dedup timeout of its previous one is held back.
 * Used on the main thread only.
 */
public class TBLClassicFetchManager {

    private static final String TAG = TBLClassicFetchManager.class.getSimpleName();

    private final TBLNetworkManager mTBLNetworkManager;
    /**
     * Zero, the default, holds back no fetch, since elapsed realtime never goes backwards and the
     * difference is never negative.
     */
    private long mDedupTimeoutMillis = 0;
    @FetchPolicy.PolicyDef
    private String mFetchQueuePolicy;
    private final ArrayDeque<Runnable> mSerialQueue = new ArrayDeque<>();
    private boolean mIsSerialFetchRunning = false;
    /**
     * Weak keys let a unit that is no longer referenced elsewhere drop out of the map without an
     * explicit removal.
     */
    private final WeakHashMap<TBLUnit, Long> mLastFetchTimes = new WeakHashMap<>();

    public TBLClassicFetchManager(TBLConfigManager tblConfigManager, TBLNetworkManager tblNetworkManager) {
        mTBLNetworkManager = tblNetworkManager;
        mFetchQueuePolicy = tblConfigManager.getConfigValue(TBLPropertyResolver.resolve(TBLExtraProperty.SET_FETCH_POLICY), FetchPolicy.SERIAL);
    }

    public void setDedupTimeoutMillis(long dedupTimeoutMillis) {
        mDedupTimeoutMillis = dedupTimeoutMillis;
    }

    public void setFetchQueuePolicy(@FetchPolicy.PolicyDef String fetchQueuePolicy) {
        mFetchQueuePolicy = fetchQueuePolicy;
    }

    /**
     * @return false when the fetch was held back
     */
    boolean fetch(TBLUnit tblUnit, String url, TBLNetworkManager.Callback callback) {
        long now = SystemClock.elapsedRealtime();
        Long lastFetchTime = mLastFetchTimes.get(tblUnit);
        if (lastFetchTime != null && now - lastFetchTime < mDedupTimeoutMillis) {
            TBLLogger.d(TAG, "Fetch held back, the unit fetched " + (now - lastFetchTime) + " ms ago");
            return false;
        }
        // The time is recorded before the policy is checked, so a fetch that is still waiting in
        // the serial queue also counts: with a 500 ms timeout, a second call 200 ms later is held
        // back.
        mLastFetchTimes.put(tblUnit, now);

        if (!FetchPolicy.SERIAL.equals(mFetchQueuePolicy)) {
            mTBLNetworkManager.get(url, callback);
            return true;
        }
        mSerialQueue.add(() -> mTBLNetworkManager.get(url, new TBLNetworkManager.Callback() {
            @Override
            public void onResponse(String body) {
                callback.onResponse(body);
                runNextSerialFetch();
            }

            @Override
            public void onError(String errorMessage) {
                callback.onError(errorMessage);
                runNextSerialFetch();
            }
        }));
        // Only the first request of an idle queue starts here; later ones wait until the running
        // request's handler calls runNextSerialFetch.
        if (!mIsSerialFetchRunning) {
            runNextSerialFetch();
        }
        return true;
    }

    private void runNextSerialFetch() {
        Runnable next = mSerialQueue.poll();
        // An empty queue clears the running flag, so the next fetch call starts its request
        // immediately.
        mIsSerialFetchRunning = next != null;
        if (next != null) {
            next.run();
        }
    }
}
