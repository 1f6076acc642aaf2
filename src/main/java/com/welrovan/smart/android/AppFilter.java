package com.welrovan.smart.android;

import android.content.ComponentName;

/**
 * Decides which launcher activities the all-apps list shows.
 */
public abstract class AppFilter {
    public abstract boolean shouldShowApp(ComponentName app);
}
