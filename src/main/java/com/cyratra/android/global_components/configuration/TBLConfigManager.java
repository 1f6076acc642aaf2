/*
 * Holds two JSON maps: configuration values and global values. fetchConfig fills them from the
 * server's answer, and the typed getters read them with a default. fetchConfig builds the request
 * URL from the network manager's server address and sends a GET. It merges the answer's "config"
 * and "global" objects into the maps key by key, then tells each subscriber onReady. A failure at
 * any step goes to notifyError instead, which logs it and tells each subscriber onError. The set
 * methods write into the same map that fetched values merge into, so for any key the last write
 * wins.
 */
package com.cyratra.android.global_components.configuration;

import com.cyratra.android.global_components.TBLOnReadyListener;
import com.cyratra.android.global_components.network.TBLNetworkManager;
import com.cyratra.android.utils.TBLLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The SDK's configuration: the publisher's values fetched from the server, over which the SDK's own
 * settings are written. Subscribers hear once it has loaded or failed, on the main thread and in
 * the order they subscribed; they may unsubscribe while being told.
 */
public class TBLConfigManager {

    private static final String TAG = TBLConfigManager.class.getSimpleName();

    private final TBLNetworkManager mNetworkManager;
    private final JSONObject mConfigValues = new JSONObject();
    private final JSONObject mGlobalValues = new JSONObject();
    /**
     * Kept in subscription order. A listener subscribed twice is held and told twice, and each
     * unsubscribe removes one occurrence.
     */
    private final ArrayList<TBLOnReadyListener> mListeners = new ArrayList<>();

    public TBLConfigManager(TBLNetworkManager networkManager) {
        mNetworkManager = networkManager;
    }

    public void fetchConfig(String publisherName) {
        String url;
        try {
            // A null publisher name makes encoding throw. That is reported to subscribers as an
            // error, and no request is sent.
            url = mNetworkManager.getServerUrl() + "/config?publisher=" + URLEncoder.encode(publisherName, "UTF-8");
        } catch (Exception e) {
            notifyError(e.toString());
            return;
        }
        mNetworkManager.get(url, new TBLNetworkManager.Callback() {
            @Override
            public void onResponse(String body) {
                try {
                    JSONObject response = new JSONObject(body);
                    // Existing keys are overwritten and other keys are kept, so repeated fetches
                    // accumulate keys. An answer without the object leaves its map as it was.
                    copyValues(response.optJSONObject("config"), mConfigValues);
                    copyValues(response.optJSONObject("global"), mGlobalValues);
                } catch (JSONException e) {
                    notifyError("Malformed configuration: " + e.getMessage());
                    return;
                }
                // Iterates over a copy, so a listener can unsubscribe inside its callback without
                // breaking the loop.
                for (TBLOnReadyListener listener : new ArrayList<>(mListeners)) {
                    listener.onReady();
                }
            }

            @Override
            public void onError(String errorMessage) {
                notifyError(errorMessage);
            }
        });
    }

    private static void copyValues(JSONObject from, JSONObject to) throws JSONException {
        if (from == null) {
            return;
        }
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
    }

    private void notifyError(String errorMessage) {
        TBLLogger.e(TAG, "Configuration failed: " + errorMessage);
        for (TBLOnReadyListener listener : new ArrayList<>(mListeners)) {
            listener.onError(errorMessage);
        }
    }

    public void subscribeToConfigurationChanges(TBLOnReadyListener listener) {
        mListeners.add(listener);
    }

    public void unsubscribeFromConfigurationChanges(TBLOnReadyListener listener) {
        mListeners.remove(listener);
    }

    public boolean getConfigValue(String key, boolean defaultValue) {
        // Follows org.json coercion: a stored string "true" reads as true, and a value of an
        // unrelated type returns the default.
        return mConfigValues.optBoolean(key, defaultValue);
    }

    public String getConfigValue(String key, String defaultValue) {
        // Non-string values come back as text, so a stored 5 reads as "5".
        return mConfigValues.optString(key, defaultValue);
    }

    public int getConfigValue(String key, int defaultValue) {
        // Numbers and numeric strings are cut toward zero, so a stored 3.9 or "3.9" reads as 3.
        return mConfigValues.optInt(key, defaultValue);
    }

    public void set(String key, boolean value) {
        put(key, value);
    }

    public void set(String key, String value) {
        put(key, value);
    }

    /**
     * A null value removes the key, so later reads return their default. A null key makes put
     * throw, which is only logged.
     */
    private void put(String key, Object value) {
        try {
            mConfigValues.put(key, value);
        } catch (JSONException e) {
            TBLLogger.e(TAG, e.getLocalizedMessage());
        }
    }

    public String getGlobalValue(String key, String defaultValue) {
        return mGlobalValues.optString(key, defaultValue);
    }
}
