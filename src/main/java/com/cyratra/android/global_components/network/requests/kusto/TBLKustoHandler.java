package com.cyratra.android.global_components.network.requests.kusto;

import com.cyratra.android.global_components.network.TBLNetworkManager;
import com.cyratra.android.utils.TBLLogger;

/**
 * Sends the SDK's reports to the server's event log.
 */
public class TBLKustoHandler {

    private static final String TAG = TBLKustoHandler.class.getSimpleName();

    private final TBLNetworkManager mNetworkManager;

    public TBLKustoHandler(TBLNetworkManager networkManager) {
        mNetworkManager = networkManager;
    }

    /**
     * @param callback told of the server's answer; may be null
     */
    public void sendEventToKusto(TBLGlobalMessageKustoReport report, TBLNetworkManager.Callback callback) {
        try {
            // Posts to <server>/events, the same endpoint used for clicks. If building the JSON
            // fails, that is only logged and the callback is never called.
            mNetworkManager.post(mNetworkManager.getServerUrl() + "/events", report.toJson(), callback);
        } catch (Exception e) {
            TBLLogger.e(TAG, e.getLocalizedMessage());
        }
    }
}
