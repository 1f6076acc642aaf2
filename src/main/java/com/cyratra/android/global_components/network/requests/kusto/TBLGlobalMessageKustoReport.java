package com.cyratra.android.global_components.network.requests.kusto;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A free-text report of the SDK's own state, sent to the server's event log.
 */
public class TBLGlobalMessageKustoReport {

    private final String mMessage;

    public TBLGlobalMessageKustoReport(String message) {
        mMessage = message;
    }

    public String toJson() throws JSONException {
        // A null message leaves the "message" key out, since JSONObject.put with null removes it.
        return new JSONObject().put("type", "kusto").put("message", mMessage).toString();
    }
}
