/*
 * Sends GET and POST requests, each on a pooled background thread. The status and body are turned
 * into either a response string or an error string. The outcome is handed to the caller's callback
 * through a main-looper handler, so callbacks run on the main thread. The server address is read
 * once at construction, and callers build request URLs by appending paths that start with "/". The
 * same instance also creates and owns the handler that posts reports to the event log.
 */
package com.cyratra.android.global_components.network;

import android.os.Handler;
import android.os.Looper;

import com.cyratra.android.global_components.network.requests.kusto.TBLKustoHandler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Talks to the SDK's server. Requests run on a background thread and their callbacks on the main
 * thread. The server's address is the system property "cyratra.server.url", by default the SDK's
 * own host.
 */
public class TBLNetworkManager {

    public static final String SERVER_URL_PROPERTY = "cyratra.server.url";
    private static final String DEFAULT_SERVER_URL = "https://cdn.cyratra.com";
    /**
     * Connect and read each get this long, so one request can take longer than this in total
     * before failing.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    public interface Callback {
        void onResponse(String body);

        void onError(String errorMessage);
    }

    /**
     * Read once at construction, so changing the system property later does not affect this
     * instance.
     */
    private final String mServerUrl;
    /**
     * A cached pool reuses an idle thread or starts a new one, so concurrent requests never wait
     * on each other.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final TBLKustoHandler mKustoHandler;

    public TBLNetworkManager() {
        mServerUrl = System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL);
        mKustoHandler = new TBLKustoHandler(this);
    }

    public String getServerUrl() {
        return mServerUrl;
    }

    public TBLKustoHandler getKustoHandler() {
        return mKustoHandler;
    }

    public void get(String url, Callback callback) {
        request(url, null, callback);
    }

    public void post(String url, String jsonBody, Callback callback) {
        request(url, jsonBody, callback);
    }

    private void request(String url, String jsonBody, Callback callback) {
        mExecutor.execute(() -> {
            String body = null;
            String error = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // A body makes the request a POST with JSON content; without one, the connection
                // keeps its default method, GET.
                if (jsonBody != null) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
                    }
                }
                // Sends the request if it has not gone yet, and blocks until the status arrives.
                int code = connection.getResponseCode();
                if (code >= 200 && code < 300) {
                    body = readAll(connection.getInputStream());
                } else {
                    // A status outside 200–299 becomes an error carrying the code and the error
                    // body. For example, a 404 with no error stream gives "HTTP 404 ".
                    error = "HTTP " + code + " " + readAll(connection.getErrorStream());
                }
            } catch (Exception e) {
                // Connection, timeout and I/O failures become the exception's text, so callbacks
                // only ever receive strings.
                error = e.toString();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Fire-and-forget posts pass no callback, and their outcome is dropped once the
            // connection has closed.
            if (callback == null) {
                return;
            }
            // Final copies let the lambda capture the values. A null failure selects onResponse,
            // so a successful empty body still counts as success.
            final String result = body;
            final String failure = error;
            mMainHandler.post(() -> {
                if (failure == null) {
                    callback.onResponse(result);
                } else {
                    callback.onError(failure);
                }
            });
        });
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Stops when read returns -1 at the end of the stream.
            while ((n = stream.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // Always decodes as UTF-8, whatever charset the server declares.
            return out.toString("UTF-8");
        }
    }
}
