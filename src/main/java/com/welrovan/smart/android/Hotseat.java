package com.welrovan.smart.android;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The row of icons at the bottom of the home screen. An item's slot is its rank in the row.
 */
public class Hotseat extends CellLayout {

    public Hotseat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The rank of the slot at the cell: the hotseat is one row, so the column. */
    public int getOrderInHotseat(int x, int y) {
        return x;
    }
}
