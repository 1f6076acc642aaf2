/*
 * Shows the FrameLayout's children as pages, one at a time, and moves between them by index. A
 * fling, caught by the gesture detector in both the intercept and the touch path, calls scrollLeft
 * or scrollRight. Those calls lead to snapToPage, which sets the index, hides every other page and
 * then plays the entry animation. The animation starts the page from a pose chosen by the effect
 * name and animates it back to the neutral pose.
 */
package com.welrovan.smart.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Pages side by side, one shown at a time; a fling or a call moves to another page, which comes
 * in with the transition effect.
 */
public class PagedView extends FrameLayout {
    /** No page to restore: the whole content is loaded anew. */
    public static final int INVALID_RESTORE_PAGE = -1001;
    /**
     * Default effect, also used when setFromString gets null; it matches no animation case.
     */
    static final String EFFECT_NONE = "none";
    private static final int EFFECT_DURATION = 300;

    /**
     * Index of the visible child; it starts at 0.
     */
    private int mCurrentPage;
    private String mEffect = EFFECT_NONE;
    private final GestureDetector mGestureDetector;

    public PagedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only velocityX is looked at: a negative value, a fling toward the left, moves to
                // the next page, and anything else, including 0, moves back one.
                if (velocityX < 0) {
                    scrollRight();
                } else {
                    scrollLeft();
                }
                return true;
            }
        });
    }

    /** Gives the pager the transition effect of that name, one of R.array.transition_effect_values_n. */
    public static void setFromString(PagedView pagedView, String effectName) {
        pagedView.mEffect = effectName == null ? EFFECT_NONE : effectName;
    }

    public String getEffectName() {
        return mEffect;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public int getPageCount() {
        return getChildCount();
    }

    public View getPageAt(int index) {
        return getChildAt(index);
    }

    public void scrollLeft() {
        snapToPage(mCurrentPage - 1);
    }

    public void scrollRight() {
        snapToPage(mCurrentPage + 1);
    }

    public void snapToPage(int page) {
        // Out-of-range or same-page targets are ignored, so scrollLeft on page 0 and scrollRight
        // on the last page do nothing.
        if (page < 0 || page >= getPageCount() || page == mCurrentPage) return;
        // From page 1 to page 3 this gives 1, so the slide effect starts the page one width to the
        // right and the rotations turn the other way than when going back.
        int direction = page > mCurrentPage ? 1 : -1;
        mCurrentPage = page;
        // The page is made visible before its animation starts, so the animation is seen.
        showCurrentPage();
        animatePageIn(getPageAt(page), direction);
    }

    /** Brings the page in from where the effect starts it. */
    private void animatePageIn(View page, int direction) {
        // Any name not matched here, "none" included, returns without touching the page's
        // properties.
        switch (mEffect) {
            case "fade":
                page.setAlpha(0f);
                break;
            case "zoom":
                page.setScaleX(0.5f);
                page.setScaleY(0.5f);
                break;
            case "rotate":
                page.setRotation(direction * 30f);
                break;
            case "cube":
                page.setRotationY(direction * 90f);
                break;
            case "slide":
                page.setTranslationX(direction * getWidth());
                break;
            default:
                return;
        }
        // Every property the cases can set is animated back to neutral, whichever one this effect
        // changed.
        page.animate().alpha(1f).scaleX(1f).scaleY(1f).rotation(0f).rotationY(0f).translationX(0f)
                .setDuration(EFFECT_DURATION).start();
    }

    protected void showCurrentPage() {
        for (int i = 0; i < getPageCount(); i++) {
            getPageAt(i).setVisibility(i == mCurrentPage ? VISIBLE : GONE);
        }
    }

    protected void resetCurrentPage() {
        // Visibility is not updated here; it changes on the next showCurrentPage.
        mCurrentPage = 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When the detector handles the event as a fling, the pager takes the gesture from its
        // pages.
        return mGestureDetector.onTouchEvent(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mGestureDetector.onTouchEvent(ev) || super.onTouchEvent(ev);
    }
}
