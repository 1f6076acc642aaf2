/*
 * Runs a render-and-update loop on its own thread. Each pass locks the holder's canvas, hands it
 * to the engine's drawSurface, posts it, then calls onLoopUpdate with the milliseconds since the
 * previous pass and sleeps so a pass takes about 16 ms. Callers call startLoop once and use
 * pauseLoop and resumeLoop to park and wake the thread on a shared lock. They call stopLoop before
 * destroyLoop, which joins the thread.
 */
package com.welrovan.smart.android.snake;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;

public class SurfaceLoop extends Thread {

  /**
   * Written by caller threads and read by the loop thread, so both flags are volatile.
   */
  private volatile boolean              mIsRunning;
  private volatile boolean              mIsPaused;
  private final Object                  mLock = new Object();
  protected final ISurfaceLoop          mGameEngine;
  private final SurfaceHolder           mSurfaceHolder;
  
  public SurfaceLoop(ISurfaceLoop engine) {
    
    mGameEngine = engine;
    mSurfaceHolder = engine.getSurfaceHolder();
    mSurfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
  }

  @Override
  public void run() {

    long lastTime = System.currentTimeMillis();
    
    while (mIsRunning) {

      long now = System.currentTimeMillis();
      long elapsedTime = (now - lastTime);

      if (mIsPaused) {
        synchronized (mLock) {
          try {
            // Both flags are rechecked after each wake, so stopLoop, which clears the running flag
            // and then resumes, ends this wait and the outer loop.
            while (mIsPaused && mIsRunning) { 
              mLock.wait(); 
            }
          } catch (InterruptedException ex) { }
        }
        // The clock is reset so the paused time is not reported as elapsed on the next pass.
        lastTime = System.currentTimeMillis();
        continue;
      }  

      Canvas c = null;
      try {
        if (mSurfaceHolder.getSurface().isValid()) {
          c = mSurfaceHolder.lockCanvas();
          if (c != null) {
            synchronized (mSurfaceHolder) {
              mGameEngine.drawSurface(c);
            }
          }
        }
      } catch (Exception ex) {
      } finally {
        try {
          if (c != null && mSurfaceHolder.getSurface().isValid()) {
            mSurfaceHolder.unlockCanvasAndPost(c);
          }
        } catch (Exception ex) {
        }
      }
      mGameEngine.onLoopUpdate(elapsedTime);

      // For example, a pass that took 5 ms sleeps 11 ms, while a pass over 16 ms does not sleep at
      // all.
      long sleepTime = 16L - (System.currentTimeMillis() - now);

      if (sleepTime > 0) {
        try {
          Thread.sleep(sleepTime);
        } catch (InterruptedException ex) { }
      }
      lastTime = now;
    }
  }

  public void startLoop() {
    
    mIsRunning = true;
    mIsPaused  = false;
    start();
  }
  
  public void stopLoop() {
    mIsRunning = false;
    resumeLoop();
  }
  
  public void pauseLoop() {
    mIsPaused = true;
  }
  
  /**
   * Blocks until run returns, so stopLoop must be called first or this waits for as long as the
   * loop keeps running.
   */
  public void destroyLoop() {
    try {
      join();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public void resumeLoop() {
    
    if (mIsPaused) {
      mIsPaused = false;
      synchronized (mLock) { 
        mLock.notify(); 
      }
    }
  }
  
  public boolean isRunning() {
    return mIsRunning;
  }
  
  public boolean isPaused() {
    return mIsPaused;
  }
}
