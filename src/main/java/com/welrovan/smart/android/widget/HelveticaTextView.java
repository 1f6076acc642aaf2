/*
 * A TextView subclass whose constructor only passes its context and attributes to TextView, adding
 * no behaviour.
 */
package com.welrovan.smart.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text of the settings screens.
 */
public class HelveticaTextView extends TextView {
    public HelveticaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
