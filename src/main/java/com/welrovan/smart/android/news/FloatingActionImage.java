package com.welrovan.smart.android.news;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** A picture floating over a news page beside its button, that shrinks away with it. */
public class FloatingActionImage extends ImageView {
    private static final int DURATION = 200;

    public FloatingActionImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void hide(boolean animate) {
        // Cancelling first stops a running show, so the hide starts from the current scale and the
        // last call wins.
        animate().cancel();
        // With animate false the duration is 0, so the image takes its hidden state at once.
        animate().scaleX(0f).scaleY(0f).alpha(0f).setDuration(animate ? DURATION : 0).start();
    }

    public void show(boolean animate) {
        animate().cancel();
        animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(animate ? DURATION : 0).start();
    }
}
