package com.welrovan.smart.android;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextClock;

/**
 * The launcher's own clock on the desktop.
 */
public class ClockWidget extends TextClock {
    public ClockWidget(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextSize(48);
    }
}
