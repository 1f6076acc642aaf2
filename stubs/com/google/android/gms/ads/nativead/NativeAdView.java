/*
 * Stand-in for the ad SDK's native ad view (the package is not served): the frame that holds an
 * ad's views and the ad they show.
 */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The setters and setNativeAd only store references, unlike the SDK's view, which registers the ad
 * with its asset views to record impressions and clicks.
 */
public class NativeAdView extends FrameLayout {
    private View mAdvertiserView;
    private View mHeadlineView;
    private View mBodyView;
    private View mCallToActionView;
    private AdChoicesView mAdChoicesView;
    private MediaView mMediaView;
    private NativeAd mNativeAd;

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public View getAdvertiserView() {
        return mAdvertiserView;
    }

    public void setAdvertiserView(View view) {
        mAdvertiserView = view;
    }

    public View getHeadlineView() {
        return mHeadlineView;
    }

    public void setHeadlineView(View view) {
        mHeadlineView = view;
    }

    public View getBodyView() {
        return mBodyView;
    }

    public void setBodyView(View view) {
        mBodyView = view;
    }

    public View getCallToActionView() {
        return mCallToActionView;
    }

    public void setCallToActionView(View view) {
        mCallToActionView = view;
    }

    public AdChoicesView getAdChoicesView() {
        return mAdChoicesView;
    }

    public void setAdChoicesView(AdChoicesView view) {
        mAdChoicesView = view;
    }

    public MediaView getMediaView() {
        return mMediaView;
    }

    public void setMediaView(MediaView view) {
        mMediaView = view;
    }

    public NativeAd getNativeAd() {
        return mNativeAd;
    }

    public void setNativeAd(NativeAd nativeAd) {
        mNativeAd = nativeAd;
    }
}
