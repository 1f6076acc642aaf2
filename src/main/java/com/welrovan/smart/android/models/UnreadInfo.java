/*
 * Pairs a component with its unread count; both fields are public and mutable.
 */
package com.welrovan.smart.android.models;

import android.content.ComponentName;

public class UnreadInfo {
    public ComponentName mComponentName;
    public int mUnreadNum;

    public UnreadInfo(ComponentName cn, int unreadNum) {
        mComponentName = cn;
        mUnreadNum = unreadNum;
    }
}
