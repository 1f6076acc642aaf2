package com.cyratra.android;

/**
 * A unit of a page, as the page acts on it.
 */
public interface TBLUnit {

    void fetchContent();

    void updateContent();

    void reset();

    /**
     * For a classic unit, the id goes out only with its next fetch.
     */
    void setViewId(String viewId);
}
