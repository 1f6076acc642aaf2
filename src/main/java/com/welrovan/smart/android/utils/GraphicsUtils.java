package com.welrovan.smart.android.utils;

import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.RegionIterator;

/**
 * Geometry helpers for drawing icons.
 */
public class GraphicsUtils {

    /** The number of pixels that the region covers. */
    public static int getArea(Region r) {
        RegionIterator itr = new RegionIterator(r);
        int area = 0;
        Rect tempRect = new Rect();
        // A region is a set of rectangles that do not overlap, so adding their areas counts each
        // pixel once.
        while (itr.next(tempRect)) {
            area += tempRect.width() * tempRect.height();
        }
        return area;
    }
}
