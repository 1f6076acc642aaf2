package com.welrovan.smart.android.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.NestedScrollView

class GameScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : NestedScrollView(context, attrs) {
    private var enableScrolling: Boolean = true;
    private var focusToRestore: View? = null;
    /**
     * When scrolling is disabled, touches are never intercepted, so child views keep receiving the
     * whole gesture.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (scrollingEnabled())
            super.onInterceptTouchEvent(ev)
        else
            false;
    }

    /**
     * Returning false while disabled leaves the event unconsumed, so it is not used for scrolling
     * here.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return if (scrollingEnabled())
            super.onTouchEvent(ev)
        else
            false;
    }

    private fun scrollingEnabled() : Boolean{
        return enableScrolling
    }
    /**
     * Only gates touch handling; programmatic scrolls still run while this is false.
     */
    fun setScrolling(enableScrolling: Boolean){
        this.enableScrolling = enableScrolling
    }
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Capture the currently focused view before the size change is applied
        // and clear focus from this view.
        val currentFocus = findFocus()
        if (currentFocus != null && !currentFocus.isDescendantOf(this)) {
            // Focused view is not a descendant of this ScrollView; keep track of it
            focusToRestore = currentFocus
            clearFocus()
        }

        super.onSizeChanged(w, h, oldw, oldh)

        // Restore focus later if the view is still attached and within this view tree
        val target = focusToRestore
        if (target != null) {
            focusToRestore = null
            if (target.isAttachedToWindow && target.isDescendantOf(this)) {
                post {
                    target.requestFocus()
                }
            }
        }
    }

    // Walks up the parent chain to check whether this view lies under the given ancestor
    private fun View.isDescendantOf(ancestor: ViewGroup): Boolean {
        // The view itself does not count as its own descendant. The walk stops at the first parent
        // that is not a View, such as the view root, and returns false.
        var p = this.parent
        while (p is View) {
            if (p === ancestor) return true
            p = p.parent
        }
        return false
    }
}
