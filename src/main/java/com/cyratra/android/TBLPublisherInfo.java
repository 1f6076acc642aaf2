package com.cyratra.android;

/**
 * The publisher the app shows recommendations as.
 */
public class TBLPublisherInfo {

    /**
     * Fixed once built. init replaces the whole object to change the publisher.
     */
    private final String mPublisherName;

    public TBLPublisherInfo(String publisherName) {
        mPublisherName = publisherName;
    }

    public String getPublisherName() {
        return mPublisherName;
    }
}
