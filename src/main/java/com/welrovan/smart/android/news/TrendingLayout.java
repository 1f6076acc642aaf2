/*
 * Shows a strip of colored tags for trending searches, and each tag opens a keyword search in
 * BrowserActivity while the network is up. create binds the FlowLayout and must come before
 * update. update recolors the title and then keeps the current tags, redraws them from the cached
 * list, or loads fresh trends through TrendsApiFactory. The cached list is static and shared by
 * every instance, while each instance keeps its own timestamp.
 */
package com.welrovan.smart.android.news;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welrovan.smart.android.core.widget.FlowLayout;
import com.welrovan.smart.android.news.api.MobiTechInterface;
import com.welrovan.smart.android.news.trends.TrendsApiFactory;
import com.welrovan.smart.android.news.trends.TrendsCallback;
import com.welrovan.smart.android.ui.BrowserActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class TrendingLayout extends FrameLayout {

    private FlowLayout mFlowLayout;

    /**
     * Static, so a list loaded by one instance serves every other instance's cache check.
     */
    private static final List<String> trendingList = new ArrayList<>();
    /**
     * Set by create as well as by each successful load, so an instance's cache window starts when
     * it is created.
     */
    private long time = 0;
    private static final int[] colors = new int[]{-1292288, -89843, -11625754, -1421232, -13974864, -16664797, -8627767, -895073};

    public TrendingLayout(Context context) {
        this(context, null);
    }

    public TrendingLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrendingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.include_layout_trending, this);
    }

    /**
     * Hides the strip until trends are drawn; the title and its icon tint are recolored only on
     * API 25 and later.
     */
    public void create(final Activity ac, int colorSearch, boolean ad) {
        setVisibility(GONE);
        mFlowLayout = findViewById(R.id.flow_tag_layout);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            TextView tv = findViewById(R.id.tv_trending_title);
            tv.setTextColor(colorSearch);
            tv.setCompoundDrawableTintList(ColorStateList.valueOf(colorSearch));
        }
        Log.e("TrendingLayout", "create");
        time = System.currentTimeMillis();
    }

    public void update(final boolean isAd, int colorSearch) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            TextView tv = findViewById(R.id.tv_trending_title);
            tv.setTextColor(colorSearch);
            tv.setCompoundDrawableTintList(ColorStateList.valueOf(colorSearch));
        }
        // The cache is used only when it is under five minutes old and holds more than four items,
        // and tags are rebuilt only if none are shown. With three cached items, a fresh load
        // starts even right after create.
        if (System.currentTimeMillis() - time < 5 * 60 * 1000 && trendingList.size() > 4) {
            if (mFlowLayout.getChildCount() == 0) {
                setupUiTrends(trendingList);
            }
            return;
        }
        TrendsApiFactory.INSTANCE.loadTrends(getContext(), new TrendsCallback() {
            @Override
            public void onSuccess(List<String> res) {
                if (res != null && res.size() > 0) {
                    trendingList.clear();
                    // Shuffles res in place; a null or empty result leaves the shared list and the
                    // timestamp unchanged, and the strip is redrawn from the old list.
                    Collections.shuffle(res);
                    trendingList.addAll(res);
                    time = System.currentTimeMillis();
                }
                setupUiTrends(trendingList);
            }

            @Override
            public void onError(String error) {
                // An error redraws from the shared list, which hides the strip if that list is
                // empty.
                setupUiTrends(trendingList);
            }
        });
    }

    private void setupUiTrends(List<String> list) {
        if (list.size() == 0) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        mFlowLayout.removeAllViews();
        int l = colors.length;
        // Colors cycle from a random start: with 8 colors and a start of 7, the tags get colors 7,
        // 0, 1 and so on.
        int index = new Random().nextInt(l);
        for (String s : list) {
            addTagTrend(s, colors[index % l]);
            index++;
        }
        mFlowLayout.specifyLines(2);
    }

    /**
     * Nearest-pixel rounding for positive input: 5 dp at density 1.5 is 7.5, and adding 0.5 gives
     * 8.
     */
    static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    private final OnClickListener mTrendsClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag holds the full trend text rather than the shortened label, and the cast
            // requires the view's context to be an Activity.
            if (v.getTag() == null) {
                return;
            }
            if (!MobiTechInterface.isNetworkAvailable(getContext())) {
                return;
            }
            BrowserActivity.openKeyword((Activity) getContext(), (String) v.getTag());
        }
    };

    private void addTagTrend(final String s, int color) {
        int hViewHolder = dip2px(getContext(), 30);
        MarginLayoutParams lpHolder = new MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, hViewHolder);

        int mar = dip2px(getContext(), 5);
        int padH = dip2px(getContext(), 8);

        lpHolder.setMargins(mar, 0, mar, 0);
        TextView btn = new TextView(getContext());
        btn.setPadding(padH, 0, padH, 0);
        btn.setTextColor(Color.WHITE);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Texts over 18 characters become their first 15 plus an ellipsis, 18 in all; texts of 16
        // to 18 characters stay whole.
        if (s.length() > 18) {
            btn.setText(s.substring(0, 15) + "...");
        } else {
            btn.setText(s);
        }
        btn.setGravity(Gravity.CENTER_VERTICAL);
        btn.setLines(1);
        btn.setTag(s);
        btn.setBackground(generateBackgroundWithShadow(getContext(), color, 8));
        mFlowLayout.addView(btn, lpHolder);
        btn.setOnClickListener(mTrendsClick);
    }

    /**
     * Returns a one-layer LayerDrawable with a filled rectangle whose corners share one radius,
     * cornerRadius dp in pixels; outerR gives an x and a y radius per corner.
     */
    public static Drawable generateBackgroundWithShadow(Context c, int color, int cornerRadius) {
        final float cornerRadiusPx = dip2px(c, cornerRadius);
        float[] outerR = new float[]{cornerRadiusPx, cornerRadiusPx, cornerRadiusPx, cornerRadiusPx, cornerRadiusPx, cornerRadiusPx, cornerRadiusPx, cornerRadiusPx};

        // Background
        Paint backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setShadowLayer(cornerRadiusPx, 0.0f, 0.0f, 0);

        ShapeDrawable subDraw = new ShapeDrawable();
        subDraw.getPaint().setColor(color);
        subDraw.setShape(new RoundRectShape(outerR, null, null));

        return new LayerDrawable(new Drawable[]{subDraw});
    }

    public void clear() {
    }

    /**
     * Builds a GradientDrawable filled with bg, with corners of cornerRadiusDp and a stroke of
     * strokeSizeDp in color, both converted to pixels; a 1.5 dp stroke at density 2 becomes 3 px.
     */
    public static Drawable backgroundWithStroke(Context c, int bg, int color, float cornerRadiusDp, float strokeSizeDp) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(bg);
        final float cornerRadiusPx = dip2px(c, cornerRadiusDp);
        background.setCornerRadius(cornerRadiusPx);

        final int strokeSizePx = dip2px(c, strokeSizeDp);
        background.setStroke(strokeSizePx, color);

        return background;
    }
}
