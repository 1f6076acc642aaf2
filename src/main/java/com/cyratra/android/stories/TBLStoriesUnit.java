/*
 * Lays out a classic unit inside this frame, at full width and with wrapped height. Setting a new
 * unit replaces the old one, so the frame holds at most one.
 */
package com.cyratra.android.stories;

import android.content.Context;
import android.widget.FrameLayout;

import com.cyratra.android.TBLClassicUnit;
import com.cyratra.android.listeners.TBLStoriesListener;

/**
 * A stories unit: the view that holds the classic unit showing the stories.
 */
public class TBLStoriesUnit extends FrameLayout {

    private TBLStoriesListener mTBLStoriesListener;
    private TBLClassicUnit mTBLClassicUnit;

    public TBLStoriesUnit(Context context, TBLStoriesListener listener) {
        super(context);
        mTBLStoriesListener = listener;
    }

    public void setTBLStoriesListener(TBLStoriesListener listener) {
        mTBLStoriesListener = listener;
    }

    public void setupClassicUnit(TBLClassicUnit tblClassicUnit) {
        if (mTBLClassicUnit != null) {
            // Takes the previous unit out first; otherwise both would be stacked in the frame.
            removeView(mTBLClassicUnit);
        }
        mTBLClassicUnit = tblClassicUnit;
        // addView throws if the unit is already attached to another parent.
        addView(tblClassicUnit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
