package com.welrovan.smart.android.screenlock.ui

import android.app.Service

import androidx.recyclerview.widget.RecyclerView

import com.welrovan.smart.android.screenlock.locker.INotificationController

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

/**
 * The lock screen's notification list from Android O on. Placeholder until the notification issue
 * moves the members of NotificationControllerCompat.2.kt here.
 */
class NotificationControllerCompat(service: Service) : INotificationController(service)
