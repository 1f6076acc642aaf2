package com.welrovan.smart.android.news;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A news page as its host sees it: created once with the host, then shown and hidden as the user
 * comes and goes, and destroyed with the host.
 */
public abstract class BaseNewsLayout extends FrameLayout {

    public BaseNewsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Called once, when the host is created, before the page is first shown or hidden.
     */
    public abstract void create(Activity ac, IOnNewsLayoutListener listener);

    public abstract void onShowDelayed(Runnable runnable);

    /** Returns whether the page has something to show; runnable runs once the page is shown. */
    public abstract boolean onShow(boolean showAds, Runnable runnable);

    public abstract void onHide();

    /**
     * Called when the host is destroyed; no onShow follows it.
     */
    public abstract void destroy();

    public abstract void setGameFabLayoutParam(FrameLayout.LayoutParams lp);

    public abstract void hideGameFabBanner();

    /** Whether the page shows the content SDK's items. */
    public abstract boolean isTaboola();
}
