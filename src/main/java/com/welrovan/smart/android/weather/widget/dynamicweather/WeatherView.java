/*
 * Hosts one BaseDrawer and redraws it with the time since the view was created. onResume starts a
 * frame loop in which each onDraw schedules the next. onPause ends the loop after the current
 * frame, and onDestroy drops the drawer, so nothing draws until setDrawerType makes a new one.
 */
package com.welrovan.smart.android.weather.widget.dynamicweather;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * The weather screen's animated background. It animates between onResume and onPause.
 */
public class WeatherView extends View {
    private BaseDrawer drawer = new BaseDrawer(BaseDrawer.Type.DEFAULT);
    private final long startTime = SystemClock.uptimeMillis();
    private boolean running;

    public WeatherView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawerType(BaseDrawer.Type type) {
        // A request for the same type keeps the current drawer; after onDestroy, the null drawer
        // is always replaced.
        if (drawer != null && drawer.getType() == type) return;
        drawer = new BaseDrawer(type);
        invalidate();
    }

    public BaseDrawer.Type getDrawerType() {
        return drawer == null ? null : drawer.getType();
    }

    public void onResume() {
        running = true;
        invalidate();
    }

    public void onPause() {
        running = false;
    }

    public void onDestroy() {
        running = false;
        drawer = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawer == null) return;
        drawer.draw(canvas, getWidth(), getHeight(), SystemClock.uptimeMillis() - startTime);
        if (running) postInvalidateOnAnimation();
    }
}
