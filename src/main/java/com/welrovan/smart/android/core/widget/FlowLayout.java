/*
 * onMeasure breaks the children into lines, stores them in mLines and trims them to mMaxLines.
 * onLayout places the stored lines and collapses every child outside them to an empty rect.
 * relayoutToCompressAndAlign reorders the children after layout and sets mAlign, which makes
 * onLayout spread each line's spare width between its children. Children need MarginLayoutParams,
 * which the generate methods supply.
 */
package com.welrovan.smart.android.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays its children out left to right, starting a new line when one is full. specifyLines keeps
 * only the first lines; relayoutToCompressAndAlign packs the children into as few lines as it can
 * and spreads each line over the full width.
 */
public class FlowLayout extends ViewGroup {
    /**
     * Integer.MAX_VALUE means no limit.
     */
    private int mMaxLines = Integer.MAX_VALUE;
    /**
     * Only ever set to true here, so justification stays on once the first compress has run.
     */
    private boolean mAlign;
    /** The children of each line, as the last measure placed them. */
    private final List<List<View>> mLines = new ArrayList<>();

    public FlowLayout(Context context) {
        this(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows at most that many lines; the children past them are hidden. */
    public void specifyLines(int lines) {
        mMaxLines = lines;
        requestLayout();
    }

    /** Orders the children so that the lines fill up, widest first, and justifies each line. */
    public void relayoutToCompressAndAlign() {
        // Posted so that it runs after layout, since it reads getWidth and the children's measured
        // widths.
        post(() -> {
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            // Before the first layout the width is 0 and nothing is reordered.
            if (width <= 0) return;
            List<View> rest = new ArrayList<>();
            for (int i = 0; i < getChildCount(); i++) rest.add(getChildAt(i));
            List<View> ordered = new ArrayList<>();
            while (!rest.isEmpty()) {
                int left = width;
                // Greedy fill: each round takes the widest remaining child that fits in the space
                // left on the line, until none fits or the line is full.
                for (boolean placed = true; placed; ) {
                    placed = false;
                    View best = null;
                    for (View child : rest) {
                        int w = outerWidth(child);
                        // Ties keep the earlier child, since only a strictly wider one replaces
                        // best.
                        if (w <= left && (best == null || w > outerWidth(best))) best = child;
                    }
                    // A child wider than a whole line would never fit; placing the first one on an
                    // empty line gives it a line of its own and keeps the outer loop from spinning
                    // forever.
                    if (best == null && left == width) best = rest.get(0);
                    if (best != null) {
                        rest.remove(best);
                        ordered.add(best);
                        left -= outerWidth(best);
                        // Example: width 300 and children 200, 150 and 90. Line one takes 200 (100
                        // left), then 90 (10 left), and then nothing fits. Line two takes 150, so
                        // the order becomes 200, 90, 150.
                        placed = left > 0;
                    }
                }
            }
            // Detaching and reattaching change the child order without a full remove and add.
            detachAllViewsFromParent();
            for (int i = 0; i < ordered.size(); i++) attachViewToParent(ordered.get(i), i, ordered.get(i).getLayoutParams());
            mAlign = true;
            requestLayout();
        });
    }

    private static int outerWidth(View child) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        return child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
    }

    private static int outerHeight(View child) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        return child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With no width limit, all children go on one line.
        int available = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : widthSize - getPaddingLeft() - getPaddingRight();
        mLines.clear();
        List<View> line = new ArrayList<>();
        int lineWidth = 0, lineHeight = 0, height = 0, maxWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            // No used width is passed, so each child is measured against the full width, not the
            // space left on its line.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            int w = outerWidth(child);
            // A child wider than available still goes on a line, alone, because an empty line
            // always takes the next child.
            if (!line.isEmpty() && lineWidth + w > available) {
                mLines.add(line);
                height += lineHeight;
                maxWidth = Math.max(maxWidth, lineWidth);
                line = new ArrayList<>();
                lineWidth = 0;
                lineHeight = 0;
            }
            line.add(child);
            lineWidth += w;
            lineHeight = Math.max(lineHeight, outerHeight(child));
        }
        if (!line.isEmpty()) {
            mLines.add(line);
            height += lineHeight;
            maxWidth = Math.max(maxWidth, lineWidth);
        }
        // Recomputes the height from the kept lines only; dropping the rest from mLines makes
        // onLayout hide their children.
        if (mLines.size() > mMaxLines) {
            height = 0;
            for (int i = 0; i < mMaxLines; i++) {
                int h = 0;
                for (View child : mLines.get(i)) h = Math.max(h, outerHeight(child));
                height += h;
            }
            mLines.subList(mMaxLines, mLines.size()).clear();
        }
        // Under AT_MOST the width is the widest line plus padding, capped at the given size.
        int w = widthMode == MeasureSpec.EXACTLY ? widthSize : Math.min(widthSize, maxWidth + getPaddingLeft() + getPaddingRight());
        // With no limit the widest line sets the width uncapped.
        if (widthMode == MeasureSpec.UNSPECIFIED) w = maxWidth + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(w, resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        List<View> shown = new ArrayList<>();
        int top = getPaddingTop();
        int width = r - l - getPaddingLeft() - getPaddingRight();
        for (List<View> line : mLines) {
            int used = 0, lineHeight = 0;
            for (View child : line) {
                used += outerWidth(child);
                lineHeight = Math.max(lineHeight, outerHeight(child));
            }
            // Example: width 300 and a line of three 80 px children using 240 give a gap of 60 / 2
            // = 30, so they start at 0, 110 and 220. Any remainder of the division stays at the
            // right edge.
            int gap = mAlign && line.size() > 1 ? Math.max(0, width - used) / (line.size() - 1) : 0;
            int left = getPaddingLeft();
            for (View child : line) {
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                int x = left + lp.leftMargin, y = top + lp.topMargin;
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
                left += outerWidth(child) + gap;
                shown.add(child);
            }
            top += lineHeight;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // GONE children and those in lines past the limit get a zero rect, so they take no
            // space on screen.
            if (!shown.contains(child)) child.layout(0, 0, 0, 0);
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Params of any other type are replaced through generateLayoutParams(LayoutParams), which
        // keeps the width and height with zero margins.
        return p instanceof MarginLayoutParams;
    }
}
