package com.cyratra.android.global_components.session;

import java.util.UUID;

/**
 * The session the SDK's requests run in: one per start of the SDK, so that the server does not
 * repeat an item within it.
 */
public class TBLSessionHolder {

    /**
     * Random for each instance, and fixed for that instance's life.
     */
    private final String mSessionId = UUID.randomUUID().toString();

    public String getSessionId() {
        return mSessionId;
    }
}
