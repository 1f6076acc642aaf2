package com.welrovan.smart.android.news.trends;

import java.util.List;

/** The answer to a trends load, on the main thread. */
public interface TrendsCallback {
    /**
     * The terms in the order the service sent them; the list may be empty.
     */
    void onSuccess(List<String> res);

    void onError(String error);
}
