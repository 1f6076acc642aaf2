/*
 * Single-method test on an item, given its parent item and component name.
 */
package com.welrovan.smart.android.models;

import android.content.ComponentName;

import com.welrovan.smart.android.ItemInfo;

public interface ItemInfoFilter {
    boolean filterItem(ItemInfo parent, ItemInfo child, ComponentName cn);
}
