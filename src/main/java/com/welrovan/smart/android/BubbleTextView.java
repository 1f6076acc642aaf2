package com.welrovan.smart.android;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.welrovan.smart.android.settings.AppSettings;

/**
 * The icon and title of a shortcut on the desktop or in the hotseat.
 */
public class BubbleTextView extends TextView {

    public BubbleTextView(Context context) {
        super(context);
    }

    public BubbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void applyFromShortcutInfo(ShortcutInfo info, IconCache iconCache) {
        setIcon(new BitmapDrawable(getResources(), info.getIcon(iconCache)));
        setText(info.title);
        setTag(info);
    }

    /** Shows the drawable above the title, at the launcher's icon size. */
    public void setIcon(Drawable icon) {
        int size = Math.round(Utilities.getIconSize(getContext()) * AppSettings.get(getContext()).getIconSizeModifier());
        icon.setBounds(0, 0, size, size);
        setCompoundDrawables(null, icon, null, null);
    }
}
