/*
 * Draws a dashed half circle for the day, a dot placed along it by how far now lies between
 * sunrise and sunset, and both times under its ends. setData must run before anything shows: while
 * both times are zero, onDraw returns early. The times are formatted once in setData, and each
 * onDraw recomputes the dot's place from the clock.
 */
package com.welrovan.smart.android.weather.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.welrovan.smart.android.weather.models.OneCallResults;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

/**
 * The sun's arc from sunrise to sunset, with the sun (or the moon at night) where it is now and
 * the two times in the place's own time.
 */
public class SunWindView extends View {
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sunPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private long sunrise, sunset;
    private boolean night;
    private String sunriseText = "", sunsetText = "";

    public SunWindView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(2 * density);
        arcPaint.setColor(0xAAFFFFFF);
        arcPaint.setPathEffect(new DashPathEffect(new float[]{6 * density, 6 * density}, 0));
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(12 * density);
    }

    public void setData(OneCallResults data, boolean night) {
        this.night = night;
        sunrise = data.getSys().getSunrise();
        sunset = data.getSys().getSunset();
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // timezone is the place's offset in seconds, but SimpleTimeZone wants milliseconds; an
        // offset of 7200 turns a 04:30 UTC sunrise into 06:30.
        format.setTimeZone(new SimpleTimeZone(data.getTimezone() * 1000, ""));
        sunriseText = format.format(new Date(sunrise * 1000L));
        sunsetText = format.format(new Date(sunset * 1000L));
        invalidate();
    }

    /** Where the sun is on its way from sunrise (0) to sunset (1) now. */
    private float getSunProgress() {
        if (sunset <= sunrise) return 0;
        // For sunrise 1000, sunset 5000 and now 2000, p is 0.25. Before sunrise or after sunset,
        // the clamp gives 0 or 1, so the dot sits at one end.
        float p = (System.currentTimeMillis() / 1000f - sunrise) / (sunset - sunrise);
        return Math.max(0, Math.min(1, p));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (sunset <= sunrise) return;
        float pad = textPaint.getTextSize() * 2;
        float w = getWidth() - 2 * pad, h = getHeight() - 2 * pad;
        // The radius fits the half circle into the padded box: no more than half its width and no
        // more than its height.
        float r = Math.min(w / 2, h);
        float cx = getWidth() / 2f, cy = pad + r;
        arc.set(cx - r, cy - r, cx + r, cy + r);
        // Sweeps from 180 to 360 degrees, which is the upper half of the circle in canvas angles.
        canvas.drawArc(arc, 180, 180, false, arcPaint);
        // Progress 0 gives angle π, the left end; 0.5 gives the top; 1 gives the right end.
        double angle = Math.PI * (1 - getSunProgress());
        float x = cx + (float) (r * Math.cos(angle)), y = cy - (float) (r * Math.sin(angle));
        sunPaint.setColor(night ? 0xFFE0E6F0 : 0xFFFFC83D);
        canvas.drawCircle(x, y, textPaint.getTextSize() * 0.8f, sunPaint);
        canvas.drawText(sunriseText, cx - r - textPaint.measureText(sunriseText) / 2, cy + pad * 0.75f, textPaint);
        canvas.drawText(sunsetText, cx + r - textPaint.measureText(sunsetText) / 2, cy + pad * 0.75f, textPaint);
    }
}
