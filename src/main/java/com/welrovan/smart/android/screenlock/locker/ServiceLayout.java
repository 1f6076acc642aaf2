package com.welrovan.smart.android.screenlock.locker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The root view of the lock screen's overlay window.
 */
public class ServiceLayout extends FrameLayout {
    public ServiceLayout(Context context) {
        super(context);
    }

    /**
     * This two-argument constructor lets the layout be inflated from XML.
     */
    public ServiceLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
