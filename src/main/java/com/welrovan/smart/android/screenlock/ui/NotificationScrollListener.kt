package com.welrovan.smart.android.screenlock.ui

import android.view.View
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * As the notification list scrolls up over the clock, the clock fades out and moves up with it,
 * and the music card's header folds to its end state; scrolled back to the top, both return.
 */
class NotificationScrollListener(
    private val layoutManager: LinearLayoutManager,
    private val originalPadding: Int,
    private val headerHeight: Float,
    controller: NotificationControllerCompat,
    private val header: MotionLayout,
    private val clockContainer: View
) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val first = layoutManager.findViewByPosition(0)
        // When row 0 is not laid out, it is scrolled off, so this counts as fully scrolled.
        // Otherwise it is the padding minus the row's top: padding 300 and top 180 give 120 px
        // scrolled.
        val scrolled = if (first == null) headerHeight else (originalPadding - first.top).toFloat()
        // With headerHeight 240, 120 px scrolled gives 0.5. The clamp keeps overscroll and rows
        // below the padding within 0..1.
        val fraction = (scrolled / headerHeight).coerceIn(0f, 1f)
        clockContainer.alpha = 1f - fraction
        // The clock moves half as far as the list: a fraction of 0.5 with height 240 moves it up
        // 60 px.
        clockContainer.translationY = -fraction * headerHeight / 2
        header.progress = fraction
    }
}
