package com.welrovan.smart.android.snake;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * A game drawn by SurfaceLoop: the surface it draws on, a frame's drawing and its update by the
 * time that passed.
 */
public interface ISurfaceLoop {
    SurfaceHolder getSurfaceHolder();

    void drawSurface(Canvas canvas);

    /**
     * Gets the milliseconds since the last update, so the game moves by time rather than by
     * frames.
     */
    void onLoopUpdate(long elapsedMillis);
}
