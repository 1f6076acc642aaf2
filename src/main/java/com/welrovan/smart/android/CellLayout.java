package com.welrovan.smart.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A grid of equal cells; each child sits at its item's cell and spans its item's cells.
 */
public class CellLayout extends ViewGroup {
    private int mCountX = 4;
    private int mCountY = 4;

    public CellLayout(Context context) {
        super(context);
    }

    public CellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGridSize(int x, int y) {
        mCountX = x;
        mCountY = y;
        requestLayout();
    }

    /** Adds the view at the cell x, y spanning spanX by spanY cells. */
    public void addViewToCell(View view, int x, int y, int spanX, int spanY) {
        LayoutParams lp = new LayoutParams(x, y, spanX, spanY);
        addView(view, lp);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int cellWidth = width / mCountX;
        int cellHeight = height / mCountY;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            child.measure(MeasureSpec.makeMeasureSpec(cellWidth * lp.cellHSpan, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cellHeight * lp.cellVSpan, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cellWidth = (r - l) / mCountX;
        int cellHeight = (b - t) / mCountY;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int left = lp.cellX * cellWidth;
            int top = lp.cellY * cellHeight;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int cellX;
        public int cellY;
        public int cellHSpan;
        public int cellVSpan;

        public LayoutParams(int cellX, int cellY, int cellHSpan, int cellVSpan) {
            super(MATCH_PARENT, MATCH_PARENT);
            this.cellX = cellX;
            this.cellY = cellY;
            this.cellHSpan = cellHSpan;
            this.cellVSpan = cellVSpan;
        }
    }
}
