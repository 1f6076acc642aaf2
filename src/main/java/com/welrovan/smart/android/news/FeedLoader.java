package com.welrovan.smart.android.news;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** The spinner of a news list that is loading, in the colour of the cards. */
public class FeedLoader extends ProgressBar {

    public FeedLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The spinner only shows that loading goes on, never how far; setColor tints this
        // indeterminate drawable.
        setIndeterminate(true);
    }

    public void setColor(int color) {
        setIndeterminateTintList(ColorStateList.valueOf(color));
    }
}
