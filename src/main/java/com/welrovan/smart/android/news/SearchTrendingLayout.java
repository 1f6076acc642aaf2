/*
 * Shows a strip of tappable trend tags that open a keyword search in BrowserActivity. create must
 * run first to bind the FlowLayout. update then either redraws from a list cached for two minutes
 * or loads a fresh one through TrendsApiFactory, and setupUiTrends rebuilds one rounded, colored
 * tag per entry, hiding the strip when the list is empty.
 */
package com.welrovan.smart.android.news;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.AttributeSet;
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

public class SearchTrendingLayout extends FrameLayout {

    private FlowLayout mFlowLayout;

    /**
     * Per-instance cache of the latest non-empty trend list; time records when it was stored and
     * is 0 before any load.
     */
    private final List<String> trendingList = new ArrayList<>();
    private long time = 0;
    private static final int[] colors = new int[]{-1292288, -89843, -11625754, -1421232, -13974864, -16664797, -8627767, -895073};

    public SearchTrendingLayout(Context context) {
        this(context, null);
    }

    public SearchTrendingLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchTrendingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.include_layout_search_trending, this);
    }

    /**
     * Returns the cache itself, so the caller's changes and later loads show through.
     */
    public List<String> getTrendsSearch() {
        return trendingList;
    }

    public void create(final Activity ac) {
        setVisibility(GONE);
        mFlowLayout = findViewById(R.id.flow_tag_layout);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((TextView) findViewById(R.id.tv_trends_caption)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mt_trending_white, 0, 0, 0);
        }
    }

    public void update(final boolean isAd) {
        // The cache is reused when it is under two minutes old and not empty, so a list loaded 90
        // s ago is just redrawn.
        if (System.currentTimeMillis() - time < 2 * 60 * 1000 && !trendingList.isEmpty()) {
            setupUiTrends();
            return;
        }
        TrendsApiFactory.INSTANCE.loadTrends(getContext(), new TrendsCallback() {
            @Override
            public void onSuccess(List<String> res) {

                if (res != null && res.size() > 0) {
                    trendingList.clear();
                    // Shuffles res in place, so the caller's list is reordered too; a null or
                    // empty result keeps the old list and timestamp.
                    Collections.shuffle(res);
                    trendingList.addAll(res);
                    time = System.currentTimeMillis();
                }
                setupUiTrends();
            }

            @Override
            public void onError(String error) {
                // An error redraws from the cache, which hides the strip if nothing was ever
                // loaded.
                setupUiTrends();
            }
        });
    }

    private void setupUiTrends() {
        if (trendingList.size() == 0) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        mFlowLayout.removeAllViews();
        int l = colors.length;
        // Colors cycle from a random start: with 8 colors and a start of 6, the tags get colors 6,
        // 7, 0, 1 and so on.
        int index = new Random().nextInt(l);
        for (String s : trendingList) {
            addTagTrend(s, colors[index % l]);
            index++;
        }
        mFlowLayout.specifyLines(2);
        mFlowLayout.relayoutToCompressAndAlign();
    }

    /**
     * Rounds to the nearest pixel for positive values: 30 dp at density 2.75 is 82.5, and adding
     * 0.5 truncates to 83.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    private final OnClickListener mTrendsClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag holds the full trend text, not the shortened label, and the cast requires
            // the view's context to be an Activity.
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
        // Texts over 18 characters show their first 15 plus an ellipsis, 18 characters in all;
        // texts of 16 to 18 characters are kept whole.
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
     * Returns a one-layer LayerDrawable holding a rectangle filled with color, with every corner
     * rounded by cornerRadius dp converted to pixels; outerR holds an x and a y radius for each of
     * the four corners.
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
}
