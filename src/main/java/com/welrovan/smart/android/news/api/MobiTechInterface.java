package com.welrovan.smart.android.news.api;

import android.content.Context;

import com.welrovan.smart.android.common.ExtensionKt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The launcher's news service: news pages, trending searches, report reasons and reports, and the
 * app's configuration, all under one base address (a setting; by default the service's own).
 */
public final class MobiTechInterface {
    private static final int TIMEOUT_MILLIS = 10000;
    private static String sBaseUrl = "https://api.mobitech.example/";

    private MobiTechInterface() {
    }

    public static String getBaseUrl() {
        return sBaseUrl;
    }

    public static void setBaseUrl(String baseUrl) {
        // A base without a final slash gets one, so the paths joined after it never run into the
        // host part.
        sBaseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    public static boolean isNetworkAvailable(Context context) {
        return ExtensionKt.isNetworkAvailable(context);
    }

    /** The body of a GET of the path under the base address; throws unless the answer is 2xx. */
    public static String get(String path) throws IOException {
        return request(path, null);
    }

    /** POSTs the JSON body to the path under the base address and gives the answer's body. */
    public static String post(String path, String json) throws IOException {
        return request(path, json);
    }

    private static String request(String path, String json) throws IOException {
        // The path is joined as given; callers must encode their own query values.
        HttpURLConnection connection = (HttpURLConnection) new URL(sBaseUrl + path).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A null body means GET; any body, even an empty one, makes the request a POST.
            if (json != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Any status outside 200–299 throws with the code and path, so callers never parse an
            // error body.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + path);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read gives -1 at the end; it gives 0 only for an empty buffer, which this one
                // never is.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                // The body is decoded as UTF-8 whatever charset the answer declares.
                return out.toString("UTF-8");
            }
        } finally {
            // Runs whether the request succeeded or threw, so the connection is always released.
            connection.disconnect();
        }
    }
}
