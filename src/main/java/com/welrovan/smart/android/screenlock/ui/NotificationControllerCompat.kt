package com.welrovan.smart.android.screenlock.ui

import androidx.recyclerview.widget.RecyclerView

/**
 * Notifying the adapter while RecyclerView is computing layout throws, so the block is deferred to
 * the next message loop pass in that case.
 */
fun RecyclerView.safeNotify(block: () -> Unit) {
    if (isComputingLayout) {
        post { block() }
    } else {
        block()
    }
}
