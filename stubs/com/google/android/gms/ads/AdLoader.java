/*
 * Stand-in for the ad SDK (its native-ad package is not served): a plain stand-in that lets the
 * code run. There is no ad service: every load is answered, on the main thread, with one plain
 * placeholder ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

/**
 * Builder keeps only the native-ad listener and ignores the context, ad unit id, ad listener and
 * options, so unlike the SDK, onAdFailedToLoad is never called and no request is ever made for
 * that ad unit.
 */
public class AdLoader {
    private final NativeAd.OnNativeAdLoadedListener mListener;

    private AdLoader(NativeAd.OnNativeAdLoadedListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mListener != null) mListener.onNativeAdLoaded(new PlaceholderAd());
        });
    }

    public static class Builder {
        private NativeAd.OnNativeAdLoadedListener mListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(mListener);
        }
    }

    private static class PlaceholderAd extends NativeAd {
        @Override
        public String getHeadline() {
            return "Ad";
        }

        @Override
        public String getBody() {
            return "An ad would show here.";
        }

        @Override
        public String getCallToAction() {
            return "Open";
        }

        @Override
        public String getAdvertiser() {
            return "Advertiser";
        }

        @Override
        public Double getStarRating() {
            return null;
        }

        @Override
        public Image getIcon() {
            return new Image() {
                @Override
                public Drawable getDrawable() {
                    return new ColorDrawable(0xFF78909C);
                }

                @Override
                public Uri getUri() {
                    return null;
                }
            };
        }

        @Override
        public MediaContent getMediaContent() {
            return () -> new ColorDrawable(0xFFB0BEC5);
        }

        @Override
        public void destroy() {
        }
    }
}
