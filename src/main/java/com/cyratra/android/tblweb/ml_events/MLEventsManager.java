package com.cyratra.android.tblweb.ml_events;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The events that the page loaded in a web view may send to the app.
 */
public class MLEventsManager {

    private final Set<String> mEnabledEvents;

    public MLEventsManager(String... enabledEvents) {
        // Duplicate names collapse into one; no arguments gives an empty set.
        mEnabledEvents = new HashSet<>(Arrays.asList(enabledEvents));
    }
}
