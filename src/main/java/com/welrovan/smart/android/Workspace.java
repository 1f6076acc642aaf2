/*
 * Holds one CellLayout page per screen id, with mScreenOrder keeping the ids in page order so that
 * an id's index is its page index. addInScreen creates a missing page before placing a view in a
 * cell. The overview background is a black drawable whose alpha is set or animated between 0 and
 * OVERVIEW_BACKGROUND_ALPHA. postAfterDraw hands a runnable to onDraw, which posts it once.
 */
package com.welrovan.smart.android;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.ui.ThemesActivity;

import java.util.ArrayList;

/**
 * The desktop: one page of cells per screen.
 */
public class Workspace extends PagedView {
    /**
     * 0x66 is 102 of 255, about 40% opacity over the black background.
     */
    private static final int OVERVIEW_BACKGROUND_ALPHA = 0x66;

    /**
     * Entry i is the screen id of page i; addScreen and removeAllPages change the list and the
     * pages together. getScreenOrder returns this list itself, so changing it shifts the
     * id-to-page mapping.
     */
    private final ArrayList<Long> mScreenOrder = new ArrayList<Long>();
    private int mColumns = 4;
    private int mRows = 4;
    /**
     * Only one runnable is held; a second postAfterDraw before the next draw replaces the first.
     */
    private Runnable mDeferredBind;
    private final ColorDrawable mOverviewBackground = new ColorDrawable(0xFF000000);

    public Workspace(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw by default; clearing this flag lets onDraw run and post the
        // deferred runnable.
        setWillNotDraw(false);
        mOverviewBackground.setAlpha(0);
        setBackground(mOverviewBackground);
        setFromString(this, AppSettings.get(context).getDesktopEffect());
    }

    /**
     * Only pages added after this call get the new grid size; existing pages keep theirs.
     */
    public void setGrid(int columns, int rows) {
        mColumns = columns;
        mRows = rows;
    }

    /** Runs r once, after the next time the workspace is drawn. */
    public void postAfterDraw(Runnable r) {
        mDeferredBind = r;
        invalidate();
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        super.onDraw(canvas);
        // Posting instead of running waits until this draw pass is done, and clearing the field
        // makes the runnable run only once.
        if (mDeferredBind != null) {
            post(mDeferredBind);
            mDeferredBind = null;
        }
    }

    public void removeAllPages() {
        mScreenOrder.clear();
        removeAllViews();
        resetCurrentPage();
    }

    public void addScreen(long screenId) {
        // Duplicate ids are ignored, so addInScreen can call this for every item on a screen.
        if (mScreenOrder.contains(screenId)) return;
        CellLayout page = new CellLayout(getContext());
        page.setGridSize(mColumns, mRows);
        mScreenOrder.add(screenId);
        addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        showCurrentPage();
    }

    public CellLayout getScreenWithId(long screenId) {
        int index = mScreenOrder.indexOf(screenId);
        // Gives null for an id that has no page.
        return index < 0 ? null : (CellLayout) getPageAt(index);
    }

    public ArrayList<Long> getScreenOrder() {
        return mScreenOrder;
    }

    /** Puts the view on the page of the screen, at the item's cell and span. */
    public void addInScreen(View view, ItemInfo item) {
        addScreen(item.screenId);
        getScreenWithId(item.screenId).addViewToCell(view, item.cellX, item.cellY, item.spanX, item.spanY);
    }

    /** The desktop icon that opens the theme catalogue, or null when there is none. */
    public View getThemeView() {
        // Scans every child of every page and returns the first whose ShortcutInfo intent names
        // ThemesActivity's class.
        for (int i = 0; i < getPageCount(); i++) {
            CellLayout page = (CellLayout) getPageAt(i);
            for (int j = 0; j < page.getChildCount(); j++) {
                View v = page.getChildAt(j);
                if (v.getTag() instanceof ShortcutInfo) {
                    Intent intent = ((ShortcutInfo) v.getTag()).intent;
                    if (intent != null && intent.getComponent() != null
                            && ThemesActivity.class.getName().equals(intent.getComponent().getClassName())) {
                        return v;
                    }
                }
            }
        }
        return null;
    }

    /** Dims the desktop behind the pages while the overview is shown. */
    public Animator getBackgroundAnimator(Launcher launcher, boolean show) {
        // Animates the alpha from its current value to 0x66 when showing, or to 0 when hiding.
        return ObjectAnimator.ofInt(mOverviewBackground, "alpha", show ? OVERVIEW_BACKGROUND_ALPHA : 0);
    }

    public void setBackground(boolean show) {
        mOverviewBackground.setAlpha(show ? OVERVIEW_BACKGROUND_ALPHA : 0);
    }

    public void exitOverviewMode(boolean animated) {
        mOverviewBackground.setAlpha(0);
    }

    /** Left of the first page is the news panel. */
    @Override
    public void scrollLeft() {
        // On the first page the news panel opens instead of a scroll, but only when the context is
        // the Launcher activity.
        if (getCurrentPage() == 0 && getContext() instanceof Launcher) {
            ((Launcher) getContext()).showNews(true);
        } else {
            super.scrollLeft();
        }
    }

    /** Leaves the effect preview: the pages stand still. */
    public void setEffectOff() {
        for (int i = 0; i < getPageCount(); i++) {
            // Cancelling a view's property animation leaves the page at the values it had reached.
            getPageAt(i).animate().cancel();
        }
    }
}
