package com.welrovan.smart.android.screenlock.ui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Keeps the first row of the list the given number of pixels below the top, under the clock.
 */
class TopSpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Only the row at adapter position 0 is pushed down. Every other row, and a view being
        // removed (NO_POSITION), keeps a top offset of zero.
        if (parent.getChildAdapterPosition(view) == 0) outRect.top = spacing
    }
}
