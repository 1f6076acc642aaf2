/*
 * Shows a label with an icon above it. The icon comes either from IconCache for a resolved
 * activity or from a drawable resource. onUpdatePreview sets the icon's bounds to a percent of the
 * launcher's icon size, and both apply methods call it at 100.
 */
package com.welrovan.smart.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * An app's icon and title in a list of apps, drawn at a size in percent of the normal one.
 */
public class PagedViewIcon extends TextView {
    private Drawable mIcon;

    public PagedViewIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void applyFromApplicationInfo(ComponentName componentName, PackageManager pm,
                                         DeviceProfile grid, IconCache iconCache) {
        // Flags 0; null when nothing resolves, and then the short class name and a BitmapDrawable
        // with no bitmap are used.
        ResolveInfo info = pm.resolveActivity(new Intent().setComponent(componentName), 0);
        setText(info == null ? componentName.getShortClassName() : info.loadLabel(pm));
        mIcon = new BitmapDrawable(getResources(), info == null ? null : iconCache.getIcon(componentName, info, null));
        onUpdatePreview(100);
    }

    public void applyDirect(String label, int drawableRes) {
        setText(label);
        mIcon = getContext().getDrawable(drawableRes);
        onUpdatePreview(100);
    }

    /** Draws the icon at percent of the launcher's icon size. */
    public void onUpdatePreview(int percent) {
        if (mIcon == null) return;
        // Multiplied before dividing so integer math keeps precision: density 2 gives 96 px, and
        // 75 percent gives 72.
        int size = Utilities.getIconSize(getContext()) * percent / 100;
        mIcon.setBounds(0, 0, size, size);
        // The icon goes in the top slot, so it draws above the text at the bounds just set.
        setCompoundDrawables(null, mIcon, null, null);
    }
}
