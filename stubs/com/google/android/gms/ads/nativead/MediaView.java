/*
 * Stand-in for the ad SDK's media view (the package is not served): shows the ad's main picture.
 */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.MediaContent;

/**
 * Shows only the still drawable from getMainImage, unlike the SDK's view, which can also play an
 * ad's video.
 */
public class MediaView extends FrameLayout {
    private final ImageView mImage;
    private MediaContent mMediaContent;

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mImage = new ImageView(context);
        addView(mImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setImageScaleType(ImageView.ScaleType scaleType) {
        mImage.setScaleType(scaleType);
    }

    public MediaContent getMediaContent() {
        return mMediaContent;
    }

    public void setMediaContent(MediaContent mediaContent) {
        mMediaContent = mediaContent;
        mImage.setImageDrawable(mediaContent == null ? null : mediaContent.getMainImage());
    }
}
