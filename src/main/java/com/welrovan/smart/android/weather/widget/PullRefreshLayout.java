/*
 * Lets the user pull a child that is scrolled to its top down to ask for a refresh.
 * onInterceptTouchEvent watches a gesture until it moves down past the touch slop while the child
 * cannot scroll up, then takes the stream. onTouchEvent then moves the child by half the finger's
 * distance and, on release, either starts a refresh or lets the child slide back. While
 * refreshing, both handlers return false until the caller calls setRefreshing(false).
 */
package com.welrovan.smart.android.weather.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Holds one scrolling child. Pulling the child down from its top far enough and letting go
 * starts a refresh; a spinner shows while refreshing.
 */
public class PullRefreshLayout extends FrameLayout {
    public interface OnRefreshListener {
        void onRefresh();
    }

    private final int touchSlop;
    private final int triggerDistance;
    private final ProgressBar spinner;
    private View target;
    private OnRefreshListener listener;
    private boolean refreshing, dragging;
    private float downY;

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 64 dp. Because the child moves half as far as the finger, the finger must travel 128 dp
        // to trigger, e.g. 384 px at density 3.
        triggerDistance = Math.round(64 * density);
        spinner = new ProgressBar(context);
        spinner.setVisibility(GONE);
        LayoutParams params = new LayoutParams(Math.round(40 * density), Math.round(40 * density),
                Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        params.topMargin = Math.round(16 * density);
        spinner.setLayoutParams(params);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The first inflated child becomes the target, and the spinner is added after it so it
        // draws on top. While target is null, neither touch handler does anything.
        target = getChildAt(0);
        addView(spinner);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        spinner.setVisibility(refreshing ? VISIBLE : GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing || target == null) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // canScrollVertically(-1) false means the child is at its top, so only a downward
                // pull from there is taken over.
                if (ev.getY() - downY > touchSlop && !target.canScrollVertically(-1)) dragging = true;
                break;
            default:
                dragging = false;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing || target == null) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                // Claims the gesture so the later move and up events reach this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && ev.getY() - downY > touchSlop && !target.canScrollVertically(-1)) dragging = true;
                if (dragging) {
                    // Moving above the down point is clamped to a zero offset.
                    target.setTranslationY(Math.max(0, ev.getY() - downY) / 2);
                    spinner.setVisibility(VISIBLE);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel never refreshes, even when the child was pulled far enough.
                boolean pulled = dragging && target.getTranslationY() >= triggerDistance
                        && ev.getActionMasked() == MotionEvent.ACTION_UP;
                dragging = false;
                target.animate().translationY(0).start();
                // Hides the spinner shown while dragging, unless the pull triggered a refresh.
                setRefreshing(pulled);
                if (pulled && listener != null) listener.onRefresh();
                return true;
            default:
                return true;
        }
    }
}
