/*
 * Stand-in for the ad SDK (its native-ad package is not served): an ad's main picture.
 */
package com.google.android.gms.ads;

import android.graphics.drawable.Drawable;

public interface MediaContent {
    /**
     * Only the main image. The SDK's interface also has members for video and aspect ratio.
     */
    Drawable getMainImage();
}
