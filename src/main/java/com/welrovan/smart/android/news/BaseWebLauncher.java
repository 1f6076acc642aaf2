package com.welrovan.smart.android.news;

import androidx.fragment.app.FragmentActivity;

/**
 * A home activity that hosts web news pages. Web views set up before the system WebView was updated
 * stop working, so the activity is made anew once it is out of sight.
 */
public abstract class BaseWebLauncher extends FragmentActivity {
    /**
     * Cleared just before recreate, so one WebView update gives exactly one restart.
     */
    private boolean mRestartWhenStopped;

    /** Told that the system WebView is not the one the web views were set up with. */
    public void shouldRestartUpdated() {
        mRestartWhenStopped = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Waiting until the activity is stopped keeps the user from seeing it rebuilt while in
        // sight.
        if (mRestartWhenStopped) {
            mRestartWhenStopped = false;
            recreate();
        }
    }
}
