package com.welrovan.smart.android.news;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/** A round button floating over a news page, that shrinks away while the page is scrolled down. */
public class FloatingActionButton extends ImageButton {
    private static final int DURATION = 200;

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void hide(boolean animate) {
        // Cancelling first stops a running show, so the hide starts from the current scale and the
        // last call wins.
        animate().cancel();
        // With animate false the duration is 0, so the button takes its hidden state at once.
        animate().scaleX(0f).scaleY(0f).alpha(0f).setDuration(animate ? DURATION : 0).start();
    }

    public void show(boolean animate) {
        animate().cancel();
        animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(animate ? DURATION : 0).start();
    }
}
