package com.welrovan.smart.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.ThemeSettings;

/**
 * The icon and title of a shortcut on the desktop or in the hotseat.
 */
public class BubbleTextView extends TextView {
    private final Paint mBadgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBadgeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The app's unread notifications; -2 shows a dot without a number. */
    private int mUnreadNum;

    public BubbleTextView(Context context) {
        this(context, null);
    }

    /** The badge takes the theme's colours; a new bind makes new views, so a theme change shows then. */
    public BubbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ThemeSettings theme = ThemeSettings.get(context);
        mBadgePaint.setColor(theme.getBadgeIconColor());
        mBadgeTextPaint.setColor(theme.getBadgeTextColor());
    }

    public void applyFromShortcutInfo(ShortcutInfo info, IconCache iconCache) {
        setIcon(new BitmapDrawable(getResources(), info.getIcon(iconCache)));
        setText(info.title);
        setTag(info);
        setUnreadNum(info.unreadNum);
    }

    public void setUnreadNum(int unreadNum) {
        if (mUnreadNum != unreadNum) {
            mUnreadNum = unreadNum;
            invalidate();
        }
    }

    public int getUnreadNum() {
        return mUnreadNum;
    }

    /** The title's colour, over a soft dark shadow when the theme asks for one. */
    public void setTitleColor(int color, boolean shadow) {
        setTextColor(color);
        if (shadow) {
            float density = getResources().getDisplayMetrics().density;
            setShadowLayer(2 * density, 0, density, 0x99000000);
        }
    }

    /** Shows the drawable above the title, at the launcher's icon size. */
    public void setIcon(Drawable icon) {
        int size = Math.round(Utilities.getIconSize(getContext()) * AppSettings.get(getContext()).getIconSizeModifier());
        icon.setBounds(0, 0, size, size);
        setCompoundDrawables(null, icon, null, null);
    }

    /** Draws the unread count as a badge on the icon's top right corner. */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable icon = getCompoundDrawables()[1];
        if (icon == null || (mUnreadNum <= 0 && mUnreadNum != -2)) return;
        float density = getResources().getDisplayMetrics().density;
        float right = getScrollX() + (getWidth() + icon.getBounds().width()) / 2f;
        float top = getScrollY() + getPaddingTop();
        if (mUnreadNum == -2) {
            float radius = 5 * density;
            canvas.drawCircle(right - radius, top + radius, radius, mBadgePaint);
            return;
        }
        String count = mUnreadNum > 99 ? "99+" : String.valueOf(mUnreadNum);
        mBadgeTextPaint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
        mBadgeTextPaint.setTextAlign(Paint.Align.CENTER);
        float height = 18 * density;
        float width = Math.max(height, mBadgeTextPaint.measureText(count) + 8 * density);
        RectF badge = new RectF(right - width, top, right, top + height);
        canvas.drawRoundRect(badge, height / 2, height / 2, mBadgePaint);
        float baseline = badge.centerY() - (mBadgeTextPaint.descent() + mBadgeTextPaint.ascent()) / 2;
        canvas.drawText(count, badge.centerX(), baseline, mBadgeTextPaint);
    }
}
