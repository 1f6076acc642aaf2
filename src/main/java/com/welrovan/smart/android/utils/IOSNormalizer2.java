package com.welrovan.smart.android.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class IOSNormalizer2 {

    private static final boolean DEBUG = false;

    private static final String TAG = "IconNormalizer2";

    /**
     * Static, so it is loaded once and every wrapped icon reuses the same wrapper drawable.
     */
    private static Drawable mWrapperIcon;

    /**
     * Share of a bounding square covered by an inscribed circle, about 0.785.
     */
    private static final float CIRCLE_AREA_BY_RECT = (float) (Math.PI / 4);

    private static final float SCALE_NOT_INITIALIZED = 0f;

    // The size of the bitmap used to estimate the icons visible bounds.
    private final int mMaxSize;
    private final Bitmap mBitmap;
    private final Canvas mCanvas;
    private final byte[] mPixels;

    // Scratch variables for calculating convex hull.
    private static final int MIN_VISIBLE_ALPHA = 40;
    private final float[] mLeftBorder;
    private final float[] mRightBorder;

    private final Rect mBounds;

    private final RectF mAdaptiveIconBounds;
    private float mAdaptiveIconScale;

    public static boolean NORMALISED_ADAPTIVE_ICON = true;

    // Ratio of icon visible area to full icon size for a square shaped icon
    private static final float MAX_SQUARE_AREA_FACTOR = 0.6510417f;
    // Ratio of icon visible area to full icon size for a circular shaped icon
    private static final float MAX_CIRCLE_AREA_FACTOR = 0.6597222f;

    private static final float LINEAR_SCALE_SLOPE = 0.040449437f;

    float density = 0f;

    private static IOSNormalizer2 normalizer;

    Bitmap backgroundBitmap;

    public IOSNormalizer2(Context context, int iconBitmapSize) {
        density = context.getResources().getDisplayMetrics().density;
        // The scratch bitmap is twice the icon size; larger intrinsic sizes are shrunk to fit it
        // before scanning.
        mMaxSize = iconBitmapSize * 2;
        // ALPHA_8 stores one byte per pixel, which is why mPixels holds exactly mMaxSize ×
        // mMaxSize bytes and each scanned byte is an alpha value.
        mBitmap = Bitmap.createBitmap(mMaxSize, mMaxSize, Bitmap.Config.ALPHA_8);
        mCanvas = new Canvas(mBitmap);
        mPixels = new byte[mMaxSize * mMaxSize];
        // One entry per bitmap row, holding that row's first or last visible column, or -1.
        mLeftBorder = new float[mMaxSize];
        mRightBorder = new float[mMaxSize];
        mBounds = new Rect();
        mAdaptiveIconBounds = new RectF();
        mAdaptiveIconScale = SCALE_NOT_INITIALIZED;
    }

    /**
     * Generates a Bitmap of the rounded-square shape filled with blurred
     * translucent white and outlined with a thin white stroke.
     */
    public static Bitmap generateBackgroundBitmap(Context context, int size) {
        // Create an empty bitmap of desired size
        Bitmap backgroundBitmap = Bitmap.createBitmap(size, size,
                Bitmap.Config.ARGB_8888);

        // Create a path with the given shapePath
        Path shapePath = createIosSquirclePath(size);

        // Create a canvas with the empty backgroundBitmap
        Canvas canvas = new Canvas(backgroundBitmap);

        // Create a paint object with anti-aliasing enabled and white color
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(android.graphics.Color.WHITE);
        // Alpha 40 of 255 makes the fill about 16% opaque before blurring.
        paint.setAlpha(40);

        // Clear the canvas to transparent
        canvas.drawColor(android.graphics.Color.TRANSPARENT);

        // Draw the shape path
        canvas.drawPath(shapePath, paint);

        // Clip canvas to path boundaries
        canvas.save();
        canvas.clipPath(shapePath);
        canvas.restore();
        Bitmap bluredbackground = IOSStyling.blurBitmap(context,
                backgroundBitmap, 20);

        backgroundBitmap = Bitmap.createBitmap(size, size,
                Bitmap.Config.ARGB_8888);
        canvas = new Canvas(backgroundBitmap);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Drawn first, so the blurred fill is composited over this outline; the stroke is centered
        // on the bitmap edge, so half of it falls outside.
        paint.setStyle(Paint.Style.STROKE); // Stroke only
        paint.setStrokeWidth(1); // Border width of 1
        paint.setColor(android.graphics.Color.WHITE); // You can specify the
                                                      // desired border color
        canvas.drawPath(shapePath, paint);
        canvas.drawBitmap(bluredbackground, 0, 0, null);

        return backgroundBitmap;
    }

    /**
     * Function to create a squircle-shaped path for a given size.
     * 
     * @param size
     *            The width and height of the square path.
     * @return Path representing the squircle shape.
     */
    public static Path createIosSquirclePath(int size) {
        // Define the radius for the rounded corners. You can adjust this value
        // based on your preference.
        float radius = size * 0.25f;

        RectF rect = new RectF(0, 0, size, size);

        // Create a path and add the rounded rectangle to it.
        Path path = new Path();
        // A rounded square whose corner radius is a quarter of the side; size 192 gives radius 48.
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);

        return path;
    }

    /**
     * Returns the amount by which an icon should be scaled (in both
     * dimensions), given the area of its convex hull, the area of its bounding
     * box and the full area it is drawn into.
     * 
     * @return Amount by which the given icon bounds should be scaled.
     */
    private static float getScale(float hullArea, float boundingArea,
            float pathArea) {

        // areaScale is the hull's share of its bounding box: π/4 (about 0.785) for a circle, 1 for
        // a square. At or above π/4 the allowed share falls linearly from 0.6597 (0.6510417 +
        // 0.2146 × 0.0404494) to 0.6510417 at 1, so the two branches meet with no jump.
        float areaScale = hullArea / boundingArea;

        // Interpolate the allowed area ratio between the circle and square
        // cases.
        // for a perfect circle: scale = 380/576 = 0.6597222
        // for a square: scale = 375/576 = 0.6510417
        float scale = areaScale < CIRCLE_AREA_BY_RECT ? MAX_CIRCLE_AREA_FACTOR
                : MAX_SQUARE_AREA_FACTOR + (1 - areaScale) * LINEAR_SCALE_SLOPE;

        float hullByFull = hullArea / pathArea;
        // The result is a linear factor, hence the square root of the area ratio; a hull filling
        // the whole square gives hullByFull = 1 and a scale of sqrt(0.6510417) ≈ 0.807. Icons
        // already within the allowed share get 1, so this never enlarges. Callers must pass
        // nonzero boundingArea and pathArea.
        if (hullByFull > scale) {
            scale = (float) Math.sqrt(scale / hullByFull);
        } else {
            scale = 1;
        }

        return scale;
    }

    private static float getScale2(float hullArea, float boundingArea,
            float pathArea) {

        float areaScale = hullArea / boundingArea;

        // Interpolate the allowed area ratio between the circle and square
        // cases.
        // for a perfect circle: scale = 380/576 = 0.6597222
        // for a square: scale = 375/576 = 0.6510417
        float scale = areaScale < CIRCLE_AREA_BY_RECT ? MAX_CIRCLE_AREA_FACTOR
                : MAX_SQUARE_AREA_FACTOR + (1 - areaScale) * LINEAR_SCALE_SLOPE;

        float hullByFull = hullArea / pathArea;
        if (hullByFull > scale) {
            scale = (float) Math.sqrt(scale / hullByFull);
        } else {
            scale = 1;
        }

        return scale;
    }

    /**
     * Returns the amount by which the adaptive icon {@param d} should be
     * scaled, based on the area covered by its icon mask. The visible bounds
     * of the mask, as fractions of {@param size}, are written to
     * {@param out}.
     */
    public static float normalizeAdaptiveIcon(AdaptiveIconDrawable d, int size,
            RectF out) {
        Rect tmpBounds = new Rect(d.getBounds());
        // The mask path follows the drawable's current bounds, so bounds are set to size × size
        // first and restored at the end to leave the caller's layout unchanged.
        d.setBounds(0, 0, size, size);
        Path path = d.getIconMask();

        // Create a Region representing the path bounds
        Region region = new Region();
        // Clipping to the square keeps the region, and so the area, within the drawn size.
        Region clip = new Region(0, 0, size, size);
        region.setPath(path, clip);
        Rect visibleBounds = region.getBounds();
        int area = GraphicsUtils.getArea(region);
        if (out != null) {
            // out receives insets as fractions, with right and bottom measured from the far edge;
            // for size 100 and visible bounds 8..92 all four are 0.08.
            out.set(((float) visibleBounds.left) / size,
                    ((float) visibleBounds.top) / size,
                    1 - ((float) visibleBounds.right) / size,
                    1 - ((float) visibleBounds.bottom) / size);
        }
        d.setBounds(tmpBounds);
        return getScale(area, visibleBounds.width() * visibleBounds.height(),
                size * size);
    }

    /**
     * Returns the amount by which the {@param icon} should be scaled (in both
     * dimensions) so that it matches the design guidelines.
     */
    public synchronized float getScale(Drawable d, RectF outIconBounds) {
        // Non-adaptive drawables always get this fixed scale and leave outIconBounds untouched.
        float scaleRequired = 0.75F;
        if (Utilities.ATLEAST_O && d instanceof AdaptiveIconDrawable) {
            AdaptiveIconDrawable adaptive = (AdaptiveIconDrawable) d;
            // Zero marks "not computed". Once the first adaptive icon's mask result is stored,
            // every later adaptive icon gets the same scale and bounds, whatever its content.
            if (mAdaptiveIconScale == SCALE_NOT_INITIALIZED) {
                mAdaptiveIconScale = normalizeAdaptiveIcon(adaptive, mMaxSize,
                        mAdaptiveIconBounds);
                Log.e("AA","mAdaptiveIconScale=>"+mAdaptiveIconScale);
            }
            if (outIconBounds != null) {
                outIconBounds.set(mAdaptiveIconBounds);
            }
            return mAdaptiveIconScale;
        }
        return scaleRequired;
    }

    /**
     * Returns the amount by which the {@param icon} should be scaled (in both
     * dimensions) so that it matches the design guidelines.
     */
    public synchronized float getScaleX(Drawable d, RectF outIconBounds) {
        if (Utilities.ATLEAST_O && d instanceof AdaptiveIconDrawable) {
            AdaptiveIconDrawable adaptive = (AdaptiveIconDrawable) d;
            if (mAdaptiveIconScale == SCALE_NOT_INITIALIZED) {
                mAdaptiveIconScale = normalizeAdaptiveIcon(adaptive, mMaxSize,
                        mAdaptiveIconBounds);
                Log.e("AA","mAdaptiveIconScale=>"+mAdaptiveIconScale);
            }
            if (outIconBounds != null) {
                outIconBounds.set(mAdaptiveIconBounds);
            }
            return mAdaptiveIconScale;
        }

        int width = d.getIntrinsicWidth();
        int height = d.getIntrinsicHeight();
        if (width > 0 && height > 0) {
            // Keeps the aspect ratio while fitting the longer side; with mMaxSize 200, a 300 × 150
            // drawable is scanned at 200 × 100.
            if (width > mMaxSize || height > mMaxSize) {
                int max = Math.max(width, height);
                width = mMaxSize * width / max;
                height = mMaxSize * height / max;
            }
        } else {
            // A drawable without an intrinsic size, such as -1, is drawn over the whole scratch
            // bitmap.
            if (width <= 0 || width > mMaxSize) {
                width = mMaxSize;
            }
            if (height <= 0 || height > mMaxSize) {
                height = mMaxSize;
            }
        }

        // Reuse the canvas and bitmap to save allocation cost.
        mBitmap.eraseColor(Color.TRANSPARENT);
        // The bitmap is cleared before drawing because pixels left from the previous icon would
        // otherwise count as visible.
        d.setBounds(0, 0, width, height);
        d.draw(mCanvas);

        ByteBuffer buffer = ByteBuffer.wrap(mPixels);
        ((Buffer) buffer).rewind();
        mBitmap.copyPixelsToBuffer(buffer);

        int topY = -1;
        int bottomY = -1;
        // Starts past any possible column so the first visible row always replaces it.
        int leftX = mMaxSize + 1;
        int rightX = -1;

        int index = 0;
        int ch;

        for (int y = 0; y < height; y++) {
            int leftBorder = -1;
            int rightBorder = -1;
            for (int x = 0; x < width; x++) {
                ch = mPixels[index++] & 0xff;
                // Only alpha above MIN_VISIBLE_ALPHA counts, so faint antialiased edges and
                // shadows do not widen the bounds.
                if (ch > MIN_VISIBLE_ALPHA) {
                    if (leftBorder == -1) {
                        leftBorder = x;
                    }
                    rightBorder = x;
                }
            }
            // Each stored row is mMaxSize bytes wide but only width columns are read, so the index
            // skips the rest of the row.
            index += mMaxSize - width;
            mLeftBorder[y] = leftBorder;
            mRightBorder[y] = rightBorder;

            if (leftBorder != -1) {
                if (topY == -1) {
                    topY = y;
                }
                bottomY = y;

                if (leftBorder < leftX) {
                    leftX = leftBorder;
                }
                if (rightBorder > rightX) {
                    rightX = rightBorder;
                }
            }
        }
        // With no visible pixel this returns 1 without touching outIconBounds, which also keeps
        // the bounding area below from being zero.
        if (topY == -1) {
            return 1f;
        }

        convertToConvexArray(mLeftBorder, 1, topY, bottomY);
        convertToConvexArray(mRightBorder, -1, topY, bottomY);

        // Area of the convex hull
        float area = 0;
        // Only the first height rows were written by this call; rows beyond may hold values from
        // an earlier, taller drawable, so the loop stops at height.
        for (int y = 0; y < height; y++) {
            if (mLeftBorder[y] <= -1) {
                continue;
            }
            // Borders are inclusive column indices, hence the +1; a row from 10 to 19 adds 10.
            area += mRightBorder[y] - mLeftBorder[y] + 1;
        }

        mBounds.left = leftX;
        mBounds.right = rightX;
        mBounds.top = topY;
        mBounds.bottom = bottomY;
        if (outIconBounds != null) {
            outIconBounds.set(((float) mBounds.left) / width,
                    ((float) mBounds.top) / height,
                    1 - ((float) mBounds.right) / width,
                    1 - ((float) mBounds.bottom) / height);
        }
        // Width and height are likewise inclusive, so a single visible pixel gives a bounding area
        // of 1.
        return getScale(area, (rightX + 1 - leftX) * (bottomY + 1 - topY),
                width * height);
    }

    /**
     * Modifies {@param xCoordinates} in place so that the border they describe
     * between {@param topY} and {@param bottomY} becomes convex in the given
     * {@param direction}. Rows with a value of -1 or below are skipped.
     */
    private static void convertToConvexArray(float[] xCoordinates, int direction,
            int topY, int bottomY) {
        // Rewrites the border between topY and bottomY so the outline it traces is convex, which
        // is what makes the later row sum a convex hull area. xCoordinates[topY] must hold a real
        // column, and angles keeps, per row, the slope of the segment that starts there.
        float[] angles = new float[xCoordinates.length - 1];

        int last = -1;
        float lastAngle = Float.MAX_VALUE;

        for (int i = topY + 1; i <= bottomY; i++) {
            if (xCoordinates[i] <= -1) {
                continue;
            }
            // The first kept row only anchors the line at topY; no slope exists yet to compare
            // with.
            if (lastAngle == Float.MAX_VALUE) {
                last = topY;
            } else {
                float currentAngle = (xCoordinates[i] - xCoordinates[last])
                        / (i - last);
                // Here direction is 1 for the left border and -1 for the right, so a slope that
                // turns the border inward relative to the previous segment makes the product
                // negative and marks a dent. The loop then backs up to earlier kept rows until the
                // segment from there to row i no longer dents.
                if ((currentAngle - lastAngle) * direction < 0) {
                    // Step back until the border turns the right way again.
                    while (last > topY) {
                        last--;
                        currentAngle = (xCoordinates[i] - xCoordinates[last])
                                / (i - last);
                        if ((currentAngle - angles[last]) * direction >= 0) {
                            break;
                        }
                    }
                }
            }

            // Fill out the angles and coordinates up to this row.
            lastAngle = (xCoordinates[i] - xCoordinates[last]) / (i - last);
            // Every row from last up to i is moved onto the straight line, including rows that
            // held -1 because they had no visible pixel, so such gaps inside the span count toward
            // the hull area afterwards.
            for (int j = last; j < i; j++) {
                angles[j] = lastAngle;
                xCoordinates[j] = xCoordinates[last] + (j - last) * lastAngle;
            }
            last = i;
        }
    }

    /**
     * Computes the scale for {@param icon} and stores it in
     * {@param outScale}[0]. Non-adaptive icons are also set into the shared
     * adaptive wrapper when {@param shrinkNonAdaptiveIcons} is set.
     *
     * @return the given icon, or null if it is null
     */
    @SuppressLint("NewApi")
    public Drawable normalizeAndWrapToAdaptiveIcon(Context mContext, Drawable icon,
            final boolean shrinkNonAdaptiveIcons, final RectF outIconBounds,
            final float[] outScale) {
        float scale = 1f;
        // A null icon returns before outScale is written; otherwise outScale needs at least one
        // element.
        if (icon == null) {
            return null;
        }

        // Before Android O, or with NORMALISED_ADAPTIVE_ICON off, the scale stays 1.
        if (Utilities.ATLEAST_O && NORMALISED_ADAPTIVE_ICON) {
            if (shrinkNonAdaptiveIcons && !(icon instanceof AdaptiveIconDrawable)) {
                // mutate() gives the wrapper its own state, so setting its foreground does not
                // alter other drawables loaded from the same resource.
                if (mWrapperIcon == null) {
                    mWrapperIcon = mContext.getDrawable(
                            R.drawable.adaptive_icon_drawable_wrapper).mutate();
                }
                // The resource must be an AdaptiveIconDrawable whose foreground is a
                // FixedScaleDrawable, or these casts throw.
                AdaptiveIconDrawable dr = (AdaptiveIconDrawable) mWrapperIcon;
                dr.setBounds(0, 0, 1, 1);
                float scaleRequired = getScale(icon, outIconBounds);
                ((FixedScaleDrawable) dr.getForeground()).setDrawable(icon);
                ((FixedScaleDrawable) dr.getForeground()).setScale(scaleRequired);
                scale = getScale(icon, outIconBounds);

            } else
                scale = getScale(icon, outIconBounds);
        }
        outScale[0] = scale;

        // The icon passed in is returned as is, not the wrapper.
        return icon;
    }

    public static Bitmap adaptiveIconToIosStyledBitmap(Context context,
            Drawable drawable, int size) {
        // The normalizer and its background are created once, from the first call's size; later
        // calls with another size reuse that scratch size and background.
        if (normalizer == null) {
            normalizer = new IOSNormalizer2(context, size);
            normalizer.backgroundBitmap = generateBackgroundBitmap(context,
                    size * 2);
            Log.e("AA","SIZE "+size);
        }
        float scale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && drawable instanceof AdaptiveIconDrawable) {
            AdaptiveIconDrawable adaptiveIcon = (AdaptiveIconDrawable) drawable;
            // Only the foreground layer is drawn, and mutate() lets its bounds change without
            // affecting drawables sharing its state; the scale still comes from the whole adaptive
            // icon's mask.
            drawable = adaptiveIcon.getForeground().mutate();
            scale = normalizer.getScale(adaptiveIcon, null);
        } else {
            scale = normalizer.getScale(drawable, null);
        }
        // Create a canvas to draw the normalized icon
        Bitmap normalizedBitmap = Bitmap.createBitmap(size, size,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(normalizedBitmap);

        int centerX = size / 2;
        int centerY = size / 2;
        // Centers a square of side size × scale; for size 100 and scale 0.75, w = 75 and the
        // bounds run 13..88.
        int w = Math.round(size * scale);
        int h = Math.round(size * scale);
        int left = centerX - w / 2;
        int top = centerY - h / 2;
        int right = left + w;
        int bottom = top + h;

        drawable.setBounds(left, top, right, bottom);
        if (drawable instanceof BitmapDrawable) {
            ((BitmapDrawable) drawable).setFilterBitmap(true);
        }
        // start
        drawable.draw(canvas);
        // Convert the normalized drawable to an iOS liquid style
        return convertToIosLiquidStyle(normalizedBitmap, size);
    }

    public static Bitmap adaptiveIconToIosStyledBitmap2(Context context,
            Drawable drawable, int size) {
        // Shares the static normalizer with adaptiveIconToIosStyledBitmap; whichever runs first
        // decides the background size, size × 2 there and size here.
        if (normalizer == null) {
            normalizer = new IOSNormalizer2(context, size);
            normalizer.backgroundBitmap = generateBackgroundBitmap(context,
                    size);
        }
        // Non-adaptive drawables keep this fixed 0.75.
        float scale = 0.75f;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && drawable instanceof AdaptiveIconDrawable) {
            AdaptiveIconDrawable adaptiveIcon = (AdaptiveIconDrawable) drawable;
            drawable = adaptiveIcon.getForeground().mutate();
            // The inverse of the mask scale enlarges the foreground past the bitmap; for size 100
            // and a mask scale of 0.8, scale is 1.25, w = 125 and the bounds run -12..112, with
            // the overflow cropped.
            scale = 1f / normalizer.getScale(adaptiveIcon, null);
        }
        // Create a canvas to draw the normalized icon
        Bitmap normalizedBitmap = Bitmap.createBitmap(size, size,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(normalizedBitmap);

        int centerX = size / 2;
        int centerY = size / 2;
        int w = (int) (size * scale);
        int h = (int) (size * scale);
        int left = centerX - w / 2;
        int top = centerY - h / 2;
        // Right and bottom come from half of w, so an odd w yields a square one pixel narrower;
        // for w = 75 the bounds run 13..87.
        int right = centerX + w / 2;
        int bottom = centerY + h / 2;

        drawable.setBounds(left, top, right, bottom);
        // start
        drawable.draw(canvas);

        // Convert the normalized drawable to an iOS liquid style
        return convertToIosLiquidStyle(normalizedBitmap, size);
    }

    public static Bitmap tintBitmapWithColor(Bitmap originalBitmap) {
        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();
        int[] pixels = new int[width * height];
        originalBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // Find the highest luminance, with an alpha-weighted offset
        float maxLuminance = 0;
        for (int pixel : pixels) {
            // The unsigned shift yields alpha in 0..255; a signed shift would make alpha of 128
            // and above negative.
            int alpha = (pixel >>> 24);
            if (alpha == 0) continue; // Skip fully transparent pixels
            
            int red = (pixel >> 16) & 0xFF;
            int green = (pixel >> 8) & 0xFF;
            int blue = pixel & 0xFF;
            // Weights 0.299/0.587/0.114 plus up to 80 for full opacity, so any non-transparent
            // pixel gives a positive value and maxLuminance stays 0 only when every pixel is
            // transparent.
            float luminance = (0.299f * red) + (0.587f * green) + (0.114f * blue)
                    + alpha * 80f / 255f;
            if (luminance > maxLuminance) {
                maxLuminance = luminance;
            }
        }

        if (maxLuminance == 0) maxLuminance = 1; // Avoid division by zero

        // Create a new bitmap for tinted pixels
        int[] tintedPixels = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            int alpha = (pixel >>> 24);
            if (alpha == 0) {
                tintedPixels[i] = 0; // Preserve transparency
                continue;
            }

            int red = (pixel >> 16) & 0xFF;
            int green = (pixel >> 8) & 0xFF;
            int blue = pixel & 0xFF;
            float pixelLuminance = (0.299f * red) + (0.587f * green) + (0.114f * blue);
            // Output alpha is the pixel's luminance plus 80, relative to the maximum, kept in
            // 20..255. With an opaque white pixel present (maximum 335), opaque white maps to 255
            // and opaque black to round(80 / 335 × 255) = 61.
            int tintedAlpha = Math.min(255, Math.max(20,
                    Math.round((pixelLuminance + 80) / maxLuminance * 255)));

            // Every visible pixel becomes pure white; only its alpha carries the shape.
            tintedPixels[i] = (tintedAlpha << 24) | 0xFFFFFF; // White with luminance-based alpha
        }

        Bitmap tintedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        tintedBitmap.setPixels(tintedPixels, 0, width, 0, 0, width, height);
        return tintedBitmap;
    }

    /**
     * Gives the same white, luminance-based alpha as tintBitmapWithColor, reading and writing one
     * pixel at a time.
     */
    public static Bitmap tintBitmapWithColor2(Bitmap originalBitmap) {
        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();
        Bitmap tintedBitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);

        // Find the highest luminance (only for non-transparent pixels)
        float maxLuminance = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = originalBitmap.getPixel(x, y);
                int alpha = Color.alpha(pixel); // Get alpha channel of the pixel
                if (alpha == 0)
                    continue; // Skip fully transparent pixels
                int red = Color.red(pixel);
                int green = Color.green(pixel);
                int blue = Color.blue(pixel);
                // Luminance using the standard formula, plus an
                // alpha-weighted offset
                float luminance = (0.299f * red) + (0.587f * green)
                        + (0.114f * blue) + alpha * 80f / 255f;
                maxLuminance = Math.max(maxLuminance, luminance);
            }
        }

        // To avoid divide by zero (in case all pixels are transparent)
        if (maxLuminance == 0) {
            maxLuminance = 1;
        }

        // Apply the tinting to each pixel
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = originalBitmap.getPixel(x, y);
                int alpha = Color.alpha(pixel); // Get alpha channel of the pixel
                if (alpha == 0) {
                    // Keep transparent pixels as transparent
                    tintedBitmap.setPixel(x, y, Color.TRANSPARENT);
                } else {
                    // Apply softened tint effect to non-transparent pixels
                    int red = Color.red(pixel);
                    int green = Color.green(pixel);
                    int blue = Color.blue(pixel);
                    float luminance = (0.299f * red) + (0.587f * green)
                            + (0.114f * blue);

                    // Same mapping as tintBitmapWithColor, except the value is truncated rather
                    // than rounded before being clamped to 20..255.
                    int tintedAlpha = (int) ((luminance + 80) / maxLuminance * 255);
                    int tintedPixel = Color.argb(
                            Math.max(20,
                                    Math.min(255, Math.max(0, tintedAlpha))),
                            255, 255, 255); // Full color (white)
                    tintedBitmap.setPixel(x, y, tintedPixel);
                }
            }
        }
        return tintedBitmap;
    }

    public static Bitmap convertToIosLiquidStyle2(Bitmap normalizedBitmap,
            int size) {
        normalizedBitmap = tintBitmapWithColor(normalizedBitmap);
        // Create a new bitmap for the final output with a transparent
        // background
        Bitmap liquidStyleBitmap = Bitmap.createBitmap(size, size,
                Bitmap.Config.ARGB_8888);
        Canvas liquidCanvas = new Canvas(liquidStyleBitmap);

        // Get squircle path
        Path squirclePath = createIosSquirclePath(size);

        // Clip the canvas to the squircle path and draw the background
        liquidCanvas.save(); // Save the current canvas state
        liquidCanvas.clipPath(squirclePath); // Clip to the squircle path
        // The static normalizer must already exist, which happens only after one of the
        // adaptiveIconToIosStyledBitmap methods has run.
        liquidCanvas.drawBitmap(
                ListUtils.INSTANCE.resizeBitmapToBitmap(
                        normalizer.backgroundBitmap, size),
                0, 0, null); // Draw the shared background bitmap
        liquidCanvas.restore(); // Restore the canvas state to avoid clipping
                                // the overlay

        liquidCanvas.drawBitmap(normalizedBitmap, 0, 0, null);

        // Add a translucent white overlay (liquid effect) without clipping
        Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The gradient goes from alpha 100 at the top edge to 0 at half height; CLAMP leaves the
        // lower half transparent.
        overlayPaint.setShader(new LinearGradient(
                0, 0, 0, size / 2f,
                Color.argb(100, 255, 255, 255), // Gradient start, more
                                                        // transparent
                Color.argb(0, 255, 255, 255), // Gradient end, fully
                                                    // transparent
                Shader.TileMode.CLAMP)); // Adjust overlay alpha as needed

        liquidCanvas.drawPath(squirclePath, overlayPaint); // Draw the
                                                                  // overlay on
                                                                  // top without
                                                                  // clipping

        return liquidStyleBitmap;
    }

    public static Bitmap convertToIosLiquidStyle(Bitmap originalBitmap,
            int size) {
        // originalBitmap is expected to be size × size, since the tinted result is drawn unscaled
        // at the origin.
        originalBitmap = tintBitmapWithColor(originalBitmap);
        // Create a new bitmap for the final output with a transparent
        // background
        Bitmap liquidStyleBitmap = Bitmap.createBitmap(size, size,
                Bitmap.Config.ARGB_8888);
        Canvas liquidCanvas = new Canvas(liquidStyleBitmap);

        // Get squircle path
        Path squirclePath = createIosSquirclePath(size);

        // Apply extra translucent effect
        Paint translucentPaint = new Paint();
        translucentPaint.setAntiAlias(true);

        // Lighter translucent effect: Set more transparent fill
        translucentPaint.setColor(Color.argb(51, 255, 255, 255)); // 20%
                                                                              // opacity
                                                                              // (255
                                                                              // *
                                                                              // 0.2
                                                                              // =
                                                                              // 51)
        translucentPaint.setStyle(Paint.Style.FILL);

        // Lighter blurry effect for glass-like appearance: Smaller blur radius
        // for less intensity
        try {
            // If creating the blur filter throws, the fill is drawn without it.
            translucentPaint.setMaskFilter(
                    new BlurMaskFilter(10, BlurMaskFilter.Blur.INNER)); // Lighter
                                                                        // blur
                                                                        // effect
                                                                        // using
                                                                        // a
                                                                        // smaller
                                                                        // radius
        } catch (Exception ignored) {

        }
        // Lighter shadow effect: Smaller shadow radius and lighter color
        translucentPaint.setShadowLayer(20.0f, 5.0f, 5.0f,
                Color.argb(20, 0, 0, 0)); // Lighter shadow

        // Create a paint for the border with lighter opacity
        Paint borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(Color.argb(76, 255, 255, 255)); // 30% opacity for
                                                             // border (255 *
                                                             // 0.3 = 76)
        borderPaint.setStyle(Paint.Style.STROKE);
        // The same paint later outlines a rect inset by 2 px, so the 3 px stroke, centered on that
        // edge, stays within the bitmap.
        borderPaint.setStrokeWidth(3f); // Border width

        // Clip the canvas to the squircle path and draw the background
        liquidCanvas.save(); // Save the current canvas state
        // Inside this clip only the inner half of the 3 px border stroke shows.
        liquidCanvas.clipPath(squirclePath); // Clip to the squircle path
        // Drawn once with the shadow and once without, both inside the clip so nothing spills
        // outside the shape.
        liquidCanvas.drawPath(squirclePath, translucentPaint); // Draw with
                                                               // translucent
                                                               // paint
        translucentPaint.clearShadowLayer(); // Clear shadow effect for
                                             // subsequent draws
        liquidCanvas.drawPath(squirclePath, translucentPaint); // Redraw without
                                                               // shadow
        liquidCanvas.drawPath(squirclePath, borderPaint); // Draw the border
        liquidCanvas.restore(); // Restore the canvas state

        // Now draw the original normalized bitmap on top of the liquid effect
        liquidCanvas.drawBitmap(originalBitmap, 0, 0, new Paint(Paint.ANTI_ALIAS_FLAG));

        // Optional: Add a liquid-like overlay (e.g., translucent gradient)
        Paint overlayPaint = new Paint();
        overlayPaint.setAntiAlias(true);
        overlayPaint.setStyle(Paint.Style.FILL);

        // Lighter gradient overlay for more subtle liquid effect
        overlayPaint.setShader(new LinearGradient(
                0, 0, 0, size / 2f,
                Color.argb(100, 255, 255, 255), // Lighter gradient start
                Color.argb(0, 255, 255, 255), // Gradient end fully transparent
                Shader.TileMode.CLAMP)); // Adjust overlay alpha as needed

        // Draw an inset rounded border over everything (without clipping)
        liquidCanvas.drawRoundRect(new RectF(2, 2, size - 2, size - 2), size * 0.25f,
                size * 0.25f, borderPaint);

        return liquidStyleBitmap;
    }

}
