/*
 * Shows a horizontal strip of promoted themes fetched through ProUtils, with a button that opens
 * the full themes screen. onFinishInflate connects the RecyclerView to a ThemeAdapter. After that,
 * load and reload fetch the promo themes, reverse them and append them to the adapter's list, and
 * they hide the whole strip when a fetch returns none. reload reuses rows the adapter already
 * holds and only scrolls to the last one. Each row is a ThemeItemViewHolder, and clicking it opens
 * that theme's detail screen.
 */
package com.welrovan.smart.android.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.diy.Tool;
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity;
import com.welrovan.smart.android.dytheme.utils.ProUtils;
import com.welrovan.smart.android.settings.ui.ThemeDetailActivity;
import com.welrovan.smart.android.settings.ui.ThemesActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ThemesLayout extends LinearLayout {
    private RecyclerView recyclerView;
    private ThemeAdapter adapter;

    public ThemesLayout(Context context) {
        super(context);
    }

    public ThemesLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemesLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In the layout editor nothing is wired up, so adapter stays null and both load and reload
        // return at once.
        if (isInEditMode()) return;
        recyclerView = findViewById(R.id.recyclerView);
        // The context must be an Activity, because the adapter takes its layout inflater from it;
        // any other context throws ClassCastException here.
        adapter = new ThemeAdapter((Activity) getContext());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        findViewById(R.id.btn_side_more).setOnClickListener(v -> getContext().startActivity(new Intent(getContext(), ThemesActivity.class)));
    }


    public void load() {
        // Does nothing until onFinishInflate has run. Each call appends the fetched themes to the
        // rows the adapter already holds; it does not replace them.
        if (adapter == null || recyclerView == null) return;
        ProUtils.INSTANCE.getPromoThemes(getContext(), data -> {
            if (data.isEmpty()) {
                setVisibility(GONE);
                return;
            }
            setVisibility(VISIBLE);
            // Reverses the list passed in, in place: a fetch of [A, B, C] is shown as C, B, A.
            Collections.reverse(data);
            adapter.addItems(data);
            adapter.notifyDataSetChanged();
        });
    }

    public void reload() {
        if (adapter == null || recyclerView == null) return;
        {
            // When rows are already loaded, no fetch is made. The strip is shown and scrolled
            // smoothly to its last row, deferred with post until the view can handle it.
            if (adapter.getItemCount() > 0) {
                setVisibility(VISIBLE);
                recyclerView.post(() -> recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1));
                return;
            }
        }
        ProUtils.INSTANCE.getPromoThemes(getContext(), data -> {
            if (data.isEmpty()) {
                setVisibility(GONE);
                return;
            }
            setVisibility(VISIBLE);
            Collections.reverse(data);
            adapter.addItems(data);
            adapter.notifyDataSetChanged();
            // Scrolls to the last of the items just fetched. Since a fetch only happens when the
            // list was empty, three themes give position 2, which is the first theme as returned.
            // post defers the scroll until the RecyclerView has laid out the new rows.
            recyclerView.post(() -> {
                recyclerView.scrollToPosition(data.size() - 1);
            });
        });
    }

    public static class ThemeAdapter extends RecyclerView.Adapter<ThemeItemViewHolder> {
        private final List<DyThemeEntity> mItemList = new ArrayList<>();
        private final LayoutInflater inflater;
        /**
         * The constructor always replaces these starting values with Tool.dp2px(150) and
         * Tool.dp2px(180), and Glide requests every thumbnail at that size.
         */
        private int sizeW = 150, height = 202;

        public ThemeAdapter(Activity activity) {
            this.inflater = activity.getLayoutInflater();
            sizeW = Tool.dp2px(150, activity);
            height = Tool.dp2px(180, activity);
        }

        @NonNull
        @Override
        public ThemeItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ThemeItemViewHolder(inflater.inflate(R.layout.item_theme_side, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ThemeItemViewHolder holder, final int position) {
            final DyThemeEntity item = mItemList.get(position);
            holder.tvName.setText(item.getName());
            // Loads through the application context. thumbnail(0.4f) shows a version at 40% of the
            // requested size first, and empty_cover appears if loading fails.
            Glide.with(holder.itemView.getContext().getApplicationContext()).load(item.getThumb())
                    .thumbnail(0.4f)
                    .error(R.drawable.empty_cover)
                    .override(sizeW, height)
                    .fitCenter()
                    .into(holder.imImage);
            // This strip never shows download counts or the applied mark, so both are hidden on
            // every bind.
            holder.tvDownloads.setVisibility(View.GONE);
            holder.imApplied.setVisibility(View.GONE);

            holder.itemView.setOnClickListener(v -> {
                Context context = holder.itemView.getContext();
                // Only an Activity context can start the detail screen; the row's theme is passed
                // with the source tag "Launcher".
                if (context instanceof Activity)
                    ThemeDetailActivity.Companion.start((Activity)context, item, "Launcher");
            });
        }

        @Override
        public int getItemCount() {
            return mItemList.size();
        }

        public void addItems(List<DyThemeEntity> themes) {
            mItemList.addAll(themes);
        }
    }

    public static class ThemeItemViewHolder extends RecyclerView.ViewHolder {
        public final TextView tvName;
        public final ImageView imImage;
        public final ImageView imApplied;
        public final ImageView imPro;
        public final TextView tvDownloads;
        final int padding;
        final int initPadding;


        public ThemeItemViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_theme_name);
            imImage = itemView.findViewById(R.id.im_theme_thumb);
            imApplied = itemView.findViewById(R.id.im_theme_dl);
            imPro = itemView.findViewById(R.id.im_theme_pro);
            tvDownloads = itemView.findViewById(R.id.theme_downloads);
            initPadding = itemView.getPaddingStart();
            padding = initPadding * 4;
            // Sets all four sides to the item's start padding, so that one value overrides the
            // other paddings from the layout.
            itemView.setPadding(initPadding, initPadding, initPadding, initPadding);
        }


    }


}
