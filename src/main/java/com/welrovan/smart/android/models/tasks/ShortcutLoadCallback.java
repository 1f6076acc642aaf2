/*
 * Receives a ShortcutInfo when a shortcut finishes loading.
 */
package com.welrovan.smart.android.models.tasks;

import com.welrovan.smart.android.ShortcutInfo;

public interface ShortcutLoadCallback {
    void onShortcutLoaded(ShortcutInfo info);
}
