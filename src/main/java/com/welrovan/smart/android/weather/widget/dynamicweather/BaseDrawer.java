/*
 * Paints an animated weather background from a type and the elapsed time. The constructor derives
 * night from the type's _N suffix and picks a sky gradient, darkened at night. draw fills that
 * gradient and then calls one particle routine chosen by type. Particles keep no state: their
 * position, speed and size all come from seed, so the same particle is always in the same place
 * for a given size and time.
 */
package com.welrovan.smart.android.weather.widget.dynamicweather;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Draws one frame of a weather's animated background: its sky and what moves in it.
 */
public class BaseDrawer {
    public enum Type {
        DEFAULT, CLEAR_D, CLEAR_N, RAIN_D, RAIN_N, SNOW_D, SNOW_N, CLOUDY_D, CLOUDY_N,
        OVERCAST_D, OVERCAST_N, FOG_D, FOG_N, HAZE_D, HAZE_N, SAND_D, SAND_N, WIND_D, WIND_N,
        RAIN_SNOW_D, RAIN_SNOW_N, UNKNOWN_D, UNKNOWN_N
    }

    private static final int PARTICLES = 40;

    private final Type type;
    private final boolean night;
    private final int skyTop, skyBottom;
    private final Paint skyPaint = new Paint();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int width, height;

    public BaseDrawer(Type type) {
        this.type = type;
        night = type.name().endsWith("_N");
        // Strips the day or night suffix, so RAIN_SNOW_N looks up RAIN_SNOW. DEFAULT and the
        // UNKNOWN types have no case and get the default colours.
        int[] sky = skyColors(type.name().replaceAll("_[DN]$", ""));
        skyTop = night ? darken(sky[0]) : sky[0];
        skyBottom = night ? darken(sky[1]) : sky[1];
    }

    public Type getType() {
        return type;
    }

    private static int[] skyColors(String kind) {
        switch (kind) {
            case "CLEAR": return new int[]{0xFF3D7CC9, 0xFF8EC5EE};
            case "RAIN": case "RAIN_SNOW": return new int[]{0xFF3E4C5B, 0xFF76838F};
            case "SNOW": return new int[]{0xFF7F93A8, 0xFFC9D5E0};
            case "CLOUDY": return new int[]{0xFF4E7BA6, 0xFF9DB6CC};
            case "OVERCAST": return new int[]{0xFF5B6673, 0xFF949EA8};
            case "FOG": case "HAZE": return new int[]{0xFF8C8F93, 0xFFC4C6C8};
            case "SAND": return new int[]{0xFF9C7743, 0xFFD2AF78};
            case "WIND": return new int[]{0xFF4F6F82, 0xFF98AFBD};
            default: return new int[]{0xFF35618E, 0xFF7399C0};
        }
    }

    private static int darken(int color) {
        // Scales red and green to 2/7 and blue to 3/7, so 0xFF3D7CC9 becomes rgb(17, 35, 86); the
        // result is fully opaque.
        return Color.rgb(Color.red(color) * 2 / 7, Color.green(color) * 2 / 7, Color.blue(color) * 3 / 7);
    }

    /** A fixed pseudo-random number in [0, 1) for particle i. */
    private static float seed(int i, int salt) {
        // Mixes index and salt with multiplies, xors and shifts in wrapping 32-bit arithmetic; the
        // low 16 bits over 65536 give a value in [0, 1). Each salt gives a separate value per
        // attribute of a particle.
        int h = (i * 73856093) ^ (salt * 19349663);
        h ^= h >>> 13;
        h *= 0x5bd1e995;
        h ^= h >>> 15;
        return (h & 0xFFFF) / 65536f;
    }

    public void draw(Canvas canvas, int w, int h, long timeMs) {
        // The shader is rebuilt only when the size changes. width and height must be stored here
        // first, because every particle routine reads them.
        if (w != width || h != height) {
            width = w;
            height = h;
            skyPaint.setShader(new LinearGradient(0, 0, 0, h, skyTop, skyBottom, Shader.TileMode.CLAMP));
        }
        canvas.drawRect(0, 0, w, h, skyPaint);
        float t = timeMs / 1000f;
        switch (type) {
            case RAIN_D: case RAIN_N:
                drawRain(canvas, t, false);
                break;
            case RAIN_SNOW_D: case RAIN_SNOW_N:
                drawRain(canvas, t, true);
                break;
            case SNOW_D: case SNOW_N:
                drawSnow(canvas, t, PARTICLES);
                break;
            case CLOUDY_D: case CLOUDY_N: case OVERCAST_D: case OVERCAST_N:
                drawClouds(canvas, t, type == Type.OVERCAST_D || type == Type.OVERCAST_N ? 7 : 4);
                break;
            case FOG_D: case FOG_N: case HAZE_D: case HAZE_N: case SAND_D: case SAND_N:
                drawBands(canvas, t);
                break;
            case WIND_D: case WIND_N:
                drawWind(canvas, t);
                break;
            case CLEAR_D:
                paint.setColor(0x55FFF3B0);
                // The glow radius pulses between 11% and 13% of the width.
                canvas.drawCircle(w * 0.8f, h * 0.15f, w * (0.12f + 0.01f * (float) Math.sin(t)), paint);
                break;
            case CLEAR_N:
                drawStars(canvas, t);
                break;
            default:
                break;
        }
    }

    private void drawRain(Canvas canvas, float t, boolean withSnow) {
        paint.setColor(0x88DDE8F0);
        // Two pixels per 360 of width, never thinner than one: 6 at a width of 1080.
        paint.setStrokeWidth(Math.max(1f, width / 360f * 2));
        for (int i = 0; i < PARTICLES; i++) {
            // Drops fall at 1.2 to 2.2 screen heights per second.
            float speed = height * (1.2f + seed(i, 2));
            float x = seed(i, 1) * width;
            // Wrapping over height + 40 and then subtracting 40 lets each drop re-enter from above
            // the top edge. With height 1000, a start of 500, speed 1500 and t = 1, y is 2000 mod
            // 1040 minus 40, which is 920.
            float y = (seed(i, 3) * height + t * speed) % (height + 40) - 40;
            canvas.drawLine(x, y, x - 6, y + 30, paint);
        }
        if (withSnow) drawSnow(canvas, t, PARTICLES / 2);
    }

    private void drawSnow(Canvas canvas, float t, int count) {
        paint.setColor(0xDDFFFFFF);
        for (int i = 0; i < count; i++) {
            // Flakes fall at 8% to 18% of the height per second, sway 12 pixels to each side, wrap
            // at the bottom and have a radius of 2 to 6.
            float speed = height * (0.08f + 0.1f * seed(i, 2));
            float x = seed(i, 1) * width + 12 * (float) Math.sin(t + i);
            float y = (seed(i, 3) * height + t * speed) % height;
            canvas.drawCircle(x, y, 2 + 4 * seed(i, 4), paint);
        }
    }

    private void drawClouds(Canvas canvas, float t, int count) {
        paint.setColor(night ? 0x40B0B8C0 : 0x66FFFFFF);
        for (int i = 0; i < count; i++) {
            float cw = width * (0.4f + 0.3f * seed(i, 5));
            // Clouds drift right at 2% to 4% of the width per second. Wrapping over width + cw and
            // subtracting cw makes each one start wholly off the left edge.
            float x = (seed(i, 1) * width + t * width * 0.02f * (1 + seed(i, 2))) % (width + cw) - cw;
            float y = height * 0.05f + seed(i, 3) * height * 0.35f;
            canvas.drawOval(x, y, x + cw, y + cw * 0.35f, paint);
        }
    }

    private void drawBands(Canvas canvas, float t) {
        paint.setColor(0x30FFFFFF);
        for (int i = 0; i < 6; i++) {
            // Six bands sit at 10%, 25%, and so on up to 85% of the height. They reach 20% past
            // each side, so a sway of up to 10% of the width never shows their ends.
            float y = height * (0.1f + 0.15f * i);
            float shift = (float) Math.sin(t * 0.3f + i) * width * 0.1f;
            canvas.drawRect(-width * 0.2f + shift, y, width * 1.2f + shift, y + height * 0.06f, paint);
        }
    }

    private void drawWind(Canvas canvas, float t) {
        paint.setColor(0x55FFFFFF);
        paint.setStrokeWidth(2);
        for (int i = 0; i < PARTICLES / 2; i++) {
            float len = width * (0.1f + 0.2f * seed(i, 4));
            // Streaks 10% to 30% of the width long cross the screen at 0.5 to 1.5 widths per
            // second, wrapping like the clouds.
            float x = (seed(i, 1) * width + t * width * (0.5f + seed(i, 2))) % (width + len) - len;
            float y = seed(i, 3) * height;
            canvas.drawLine(x, y, x + len, y, paint);
        }
    }

    private void drawStars(Canvas canvas, float t) {
        for (int i = 0; i < PARTICLES; i++) {
            // Alpha swings between 0 and 240 at a rate set per star; stars stay in the top 60% of
            // the height.
            int alpha = (int) (120 + 120 * Math.sin(t * (1 + seed(i, 2)) + i));
            paint.setColor(Color.argb(alpha, 255, 255, 255));
            canvas.drawCircle(seed(i, 1) * width, seed(i, 3) * height * 0.6f, 1.5f + 1.5f * seed(i, 4), paint);
        }
    }
}
