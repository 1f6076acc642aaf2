package com.welrovan.smart.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * The desktop: one page of cells per screen, showing the current page.
 */
public class Workspace extends FrameLayout {
    private final ArrayList<Long> mScreenOrder = new ArrayList<Long>();
    private final ArrayList<CellLayout> mPages = new ArrayList<CellLayout>();
    private int mCurrentPage;
    private int mColumns = 4;
    private int mRows = 4;
    private Runnable mDeferredBind;
    private final GestureDetector mGestureDetector;

    public Workspace(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                snapToPage(mCurrentPage + (velocityX < 0 ? 1 : -1));
                return true;
            }
        });
    }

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
        if (mDeferredBind != null) {
            post(mDeferredBind);
            mDeferredBind = null;
        }
    }

    public void removeAllPages() {
        mScreenOrder.clear();
        mPages.clear();
        removeAllViews();
        mCurrentPage = 0;
    }

    public void addScreen(long screenId) {
        if (mScreenOrder.contains(screenId)) return;
        CellLayout page = new CellLayout(getContext());
        page.setGridSize(mColumns, mRows);
        mScreenOrder.add(screenId);
        mPages.add(page);
        addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        showCurrentPage();
    }

    public CellLayout getScreenWithId(long screenId) {
        int index = mScreenOrder.indexOf(screenId);
        return index < 0 ? null : mPages.get(index);
    }

    public ArrayList<Long> getScreenOrder() {
        return mScreenOrder;
    }

    /** Puts the view on the page of the screen, at the item's cell and span. */
    public void addInScreen(View view, ItemInfo item) {
        addScreen(item.screenId);
        CellLayout page = getScreenWithId(item.screenId);
        page.addViewToCell(view, item.cellX, item.cellY, item.spanX, item.spanY);
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public int getPageCount() {
        return mPages.size();
    }

    public void snapToPage(int page) {
        if (page < 0 || page >= mPages.size()) return;
        mCurrentPage = page;
        showCurrentPage();
    }

    private void showCurrentPage() {
        for (int i = 0; i < mPages.size(); i++) {
            mPages.get(i).setVisibility(i == mCurrentPage ? VISIBLE : GONE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mGestureDetector.onTouchEvent(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mGestureDetector.onTouchEvent(ev) || super.onTouchEvent(ev);
    }
}
