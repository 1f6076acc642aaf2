package com.cyratra.android.global_components;

/**
 * Told by TBLConfigManager, on the main thread, when the configuration has loaded or failed to.
 */
public interface TBLOnReadyListener {

    /**
     * Called after the fetched values are stored, so the getters already return them.
     */
    void onReady();

    void onError(String errorMessage);
}
