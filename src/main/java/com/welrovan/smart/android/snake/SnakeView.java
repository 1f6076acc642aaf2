/*
 * Plays snake on a 16 by 16 grid: the SurfaceLoop thread calls onLoopUpdate and drawSurface, while
 * the UI thread turns the snake from flings. Every method that touches the snake, apple, direction
 * or score is synchronized, so a frame never sees half a step. A SurfaceLoop is created when the
 * surface appears, paused while the window is hidden, and stopped when the surface goes away.
 */
package com.welrovan.smart.android.snake;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.welrovan.smart.android.settings.ThemeSettings;

import java.util.LinkedList;
import java.util.Random;

/**
 * The snake game, drawn and moved by a SurfaceLoop while its surface exists: a swipe turns the
 * snake, an apple makes it longer, the border or its own body ends the round and a new one starts.
 */
public class SnakeView extends SurfaceView implements ISurfaceLoop, SurfaceHolder.Callback {
    /**
     * The grid is CELLS by CELLS cells, drawn square in the canvas's top left corner.
     */
    static final int CELLS = 16;
    static final long STEP_MILLIS = 150;

    /**
     * The head is first; each step adds a new head and, unless an apple was eaten, drops the tail.
     */
    private final LinkedList<Point> mSnake = new LinkedList<>();
    private final Point mApple = new Point();
    private final Random mRandom = new Random();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector mGestures;
    /**
     * Cells moved per step on each axis; exactly one of the two is 1 or -1.
     */
    private volatile int mDx = 1, mDy = 0;
    /**
     * Time gathered toward the next step; after a normal update it is below STEP_MILLIS.
     */
    private long mSinceStep;
    private int mScore;
    private SurfaceLoop mLoop;

    public SnakeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is what makes the detector receive the rest of the
                // gesture, so onFling can fire.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // The faster axis decides: a fling with vx 900 and vy -200 turns right.
                if (Math.abs(vx) > Math.abs(vy)) turn(vx > 0 ? 1 : -1, 0);
                else turn(0, vy > 0 ? 1 : -1);
                return true;
            }
        });
        newRound();
    }

    /** Turns the snake, unless that would turn it back onto itself. */
    synchronized void turn(int dx, int dy) {
        // Only the exact reverse is refused: heading right (1, 0), turn(-1, 0) fails because both
        // parts are negated, while turn(0, 1) passes.
        if (dx != -mDx || dy != -mDy) {
            mDx = dx;
            mDy = dy;
        }
    }

    private void newRound() {
        mSnake.clear();
        // Starts with three cells (8,8), (7,8), (6,8), head at (8,8), heading right.
        for (int i = 0; i < 3; i++) mSnake.add(new Point(CELLS / 2 - i, CELLS / 2));
        mDx = 1;
        mDy = 0;
        mScore = 0;
        placeApple();
    }

    private void placeApple() {
        // Retries until the apple lands on a free cell; contains compares points by value.
        do {
            mApple.set(mRandom.nextInt(CELLS), mRandom.nextInt(CELLS));
        } while (mSnake.contains(mApple));
    }

    public synchronized int getScore() {
        return mScore;
    }

    synchronized Point getHead() {
        // A copy, so callers cannot move the snake's head.
        return new Point(mSnake.getFirst());
    }

    public SurfaceLoop getLoop() {
        return mLoop;
    }

    @Override
    public SurfaceHolder getSurfaceHolder() {
        return getHolder();
    }

    @Override
    public synchronized void onLoopUpdate(long elapsedMillis) {
        mSinceStep += elapsedMillis;
        // Several steps can happen in one update: 320 ms gives two steps with 20 ms kept.
        while (mSinceStep >= STEP_MILLIS) {
            mSinceStep -= STEP_MILLIS;
            Point head = new Point(mSnake.getFirst().x + mDx, mSnake.getFirst().y + mDy);
            // Leaving the grid or hitting any body cell starts a new round; returning keeps the
            // rest of the time for the next update.
            if (head.x < 0 || head.y < 0 || head.x >= CELLS || head.y >= CELLS || mSnake.contains(head)) {
                newRound();
                return;
            }
            mSnake.addFirst(head);
            // Eating keeps the tail, so the snake grows by one.
            if (head.equals(mApple)) {
                mScore++;
                placeApple();
            } else {
                mSnake.removeLast();
            }
        }
    }

    @Override
    public synchronized void drawSurface(Canvas canvas) {
        ThemeSettings theme = ThemeSettings.get(getContext());
        // The smaller side sets the cell size: a 1080 by 1920 canvas gives 67.5 pixel cells and a
        // 1080 pixel board.
        float cell = Math.min(canvas.getWidth(), canvas.getHeight()) / (float) CELLS;
        // Each colour comes from the theme settings, with the given default when the theme has
        // none.
        canvas.drawColor(theme.getColor("game_colorbgGame", 0xFF1B2631));
        mPaint.setColor(theme.getColor("game_colorBorder1", 0xFF566573));
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(0, 0, cell * CELLS, cell * CELLS, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(theme.getColor("game_colorApple", 0xFFE74C3C));
        canvas.drawCircle((mApple.x + 0.5f) * cell, (mApple.y + 0.5f) * cell, cell / 2, mPaint);
        int i = 0;
        for (Point p : mSnake) {
            // Segments alternate the two snake colours, starting with the first at the head.
            mPaint.setColor(i++ % 2 == 0 ? theme.getColor("game_colorSnake1", 0xFF2ECC71)
                    : theme.getColor("game_colorSnake2", 0xFF27AE60));
            canvas.drawRect(p.x * cell, p.y * cell, (p.x + 1) * cell, (p.y + 1) * cell, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Falls back to the view's own handling when the detector does not use the event.
        return mGestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A new loop for every surface, since surfaceDestroyed stops and destroys the previous
        // one.
        mLoop = new SurfaceLoop(this);
        mLoop.startLoop();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mLoop.stopLoop();
        mLoop.destroyLoop();
    }

    /** Holds the game while the view is out of sight, and goes on when it comes back. */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Before the first surface there is no loop to pause or resume.
        if (mLoop == null) return;
        if (visibility == VISIBLE) mLoop.resumeLoop();
        else mLoop.pauseLoop();
    }
}
