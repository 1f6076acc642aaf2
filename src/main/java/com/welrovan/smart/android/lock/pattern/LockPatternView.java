/*
 * Draws a 3 x 3 grid of dots and turns one touch gesture into the ordered list of dots it crossed,
 * which goes to the listener when the finger lifts. Touch events feed addCellAt, which tests each
 * point against the nearest dot's centre and appends dots not yet joined to mPattern. onDraw reads
 * mPattern, the last finger point and the display mode to draw the line and the dots. Every
 * touch-down calls clearPattern, so each gesture starts empty and in the Correct mode.
 */
package com.welrovan.smart.android.lock.pattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of 3 x 3 dots that the user joins with a finger. When the finger lifts, the listener gets
 * the dots in the order they were joined.
 */
public class LockPatternView extends View {

    /** One dot of the grid. */
    public static final class Cell {
        /**
         * Each of the nine cells is made once, and of() always returns that same instance, so
         * mPattern.contains() finds a cell by identity with no equals override.
         */
        private static final Cell[][] CELLS = new Cell[3][3];

        static {
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 3; column++) CELLS[row][column] = new Cell(row, column);
            }
        }

        public final int row, column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        /**
         * row and column must each be 0 to 2, or the array lookup throws.
         */
        public static Cell of(int row, int column) {
            return CELLS[row][column];
        }
    }

    public interface OnPatternListener {
        void onPatternDetected(List<Cell> pattern);
    }

    /** How the drawn pattern is shown: as drawn, or marked wrong. */
    public enum DisplayMode {
        Correct, Wrong
    }

    private final List<Cell> mPattern = new ArrayList<>();
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private OnPatternListener mListener;
    private DisplayMode mDisplayMode = DisplayMode.Correct;
    private boolean mInProgress;
    /**
     * The last finger point, which is drawn as the loose end of the line while a gesture is in
     * progress.
     */
    private float mTouchX, mTouchY;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeCap(Paint.Cap.ROUND);
        mLinePaint.setStrokeJoin(Paint.Join.ROUND);
        mLinePaint.setStrokeWidth(6 * mDensity);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        mListener = listener;
    }

    public void setDisplayMode(DisplayMode mode) {
        mDisplayMode = mode;
        invalidate();
    }

    public void clearPattern() {
        mPattern.clear();
        mInProgress = false;
        mDisplayMode = DisplayMode.Correct;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The view is always square. With an unspecified height it takes the width; otherwise it
        // takes the smaller side, so 1080 by 1500 gives 1080 by 1080.
        int size = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? width : Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        return getPaddingLeft() + (column + 0.5f) * cellWidth();
    }

    private float centerY(int row) {
        return getPaddingTop() + (row + 0.5f) * cellHeight();
    }

    /** Joins the dot under the point, if the point is near enough its centre and it is not joined yet. */
    private void addCellAt(float x, float y) {
        // floor keeps a point above or left of the padding negative, so it is rejected below; a
        // plain int cast would turn -0.5 into 0.
        int column = (int) Math.floor((x - getPaddingLeft()) / cellWidth());
        int row = (int) Math.floor((y - getPaddingTop()) / cellHeight());
        if (row < 0 || row > 2 || column < 0 || column > 2) return;
        // A point joins a dot only within 35% of the smaller cell side of its centre. With 300 px
        // cells the radius is 105 px, so a point 120 px away joins nothing and the finger can pass
        // between dots.
        float hitRadius = 0.35f * Math.min(cellWidth(), cellHeight());
        if (Math.hypot(x - centerX(column), y - centerY(row)) > hitRadius) return;
        Cell cell = Cell.of(row, column);
        // Each dot is joined at most once, and crossing it again adds nothing. A dot lying between
        // two joined dots is not added unless a point lands near it.
        if (!mPattern.contains(cell)) mPattern.add(cell);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                mInProgress = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // The points batched into one move event are tested too, so a fast swipe still
                // joins the dots it crossed; the current point is tested after the switch.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                break;
            case MotionEvent.ACTION_UP:
                addCellAt(event.getX(), event.getY());
                mInProgress = false;
                invalidate();
                // The listener gets a copy, so a later clearPattern does not empty its list. A
                // gesture that joined no dot gives no call.
                if (!mPattern.isEmpty() && mListener != null) mListener.onPatternDetected(new ArrayList<>(mPattern));
                return true;
            // A cancelled gesture is dropped without telling the listener.
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                return true;
            default:
                return false;
        }
        // Only ACTION_DOWN and ACTION_MOVE reach this point, so the touch-down point can itself
        // join the first dot.
        addCellAt(event.getX(), event.getY());
        mTouchX = event.getX();
        mTouchY = event.getY();
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The line and the joined dots share one colour: red when the mode is Wrong, blue
        // otherwise.
        int color = mDisplayMode == DisplayMode.Wrong ? 0xFFE53935 : 0xFF1E88E5;
        if (!mPattern.isEmpty()) {
            Path path = new Path();
            for (int i = 0; i < mPattern.size(); i++) {
                Cell cell = mPattern.get(i);
                if (i == 0) path.moveTo(centerX(cell.column), centerY(cell.row));
                else path.lineTo(centerX(cell.column), centerY(cell.row));
            }
            // The loose segment from the last dot to the finger is drawn only while the gesture is
            // in progress.
            if (mInProgress) path.lineTo(mTouchX, mTouchY);
            mLinePaint.setColor(color);
            canvas.drawPath(path, mLinePaint);
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                boolean joined = mPattern.contains(Cell.of(row, column));
                mDotPaint.setColor(joined ? color : Color.GRAY);
                // Joined dots are drawn with a 10 dp radius in the mode's colour, and the others
                // with 6 dp in grey.
                canvas.drawCircle(centerX(column), centerY(row), (joined ? 10 : 6) * mDensity, mDotPaint);
            }
        }
    }
}
