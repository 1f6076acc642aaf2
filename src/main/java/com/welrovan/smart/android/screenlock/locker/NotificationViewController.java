/*
 * Keeps the lock screen's notifications in mItems and rebuilds a scrollable column of rows from
 * them on each update. initList must run before update can draw, and the music-only setting uses
 * the same list. onItemsAdded puts new beans at the front without redrawing; onRemoved and the
 * colour methods redraw through update. reset and unregister empty the items and drop the column.
 */
package com.welrovan.smart.android.screenlock.locker;

import android.app.Service;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.screenlock.NTBean;
import com.welrovan.smart.android.screenlock.ui.adapter.LockNotificationAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The lock screen's notifications below Android O: a plain column of rows, newest first; a tap
 * opens the lock and then the notification.
 */
public class NotificationViewController extends INotificationController {
    /**
     * Newest first, because each batch is inserted at index 0.
     */
    private final List<NTBean> mItems = new ArrayList<>();
    private LinearLayout mList;
    private ScreenLock mLock;

    public NotificationViewController(Service service) {
        super(service);
    }

    @Override
    public void initList(ScreenLock lock, View root) {
        mLock = lock;
        // Anything the container already holds is removed before the scroll column is added.
        container.removeAllViews();
        ScrollView scroll = new ScrollView(root.getContext());
        mList = new LinearLayout(root.getContext());
        mList.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(mList);
        container.addView(scroll);
        clearNotification = root.findViewById(R.id.im_clear_all_notification);
        clearNotification.setOnClickListener(v -> {
            // Clear-all goes to the lock's notification service; if there is no service, the tap
            // does nothing.
            if (lock.getService() != null) lock.getService().onClearAll();
        });
    }

    @Override
    public void initMusic(ScreenLock lock, View root) {
        initList(lock, root);
    }

    @Override
    public void onAmoledUI() {
        LockNotificationAdapter.setBackgroundColor(Color.BLACK);
        LockNotificationAdapter.setTextColor(Color.WHITE);
        update();
    }

    @Override
    public void onColorUI() {
        super.onColorUI();
        LockNotificationAdapter.setBackgroundColor(backgroundColor);
        LockNotificationAdapter.setTextColor(textColor);
        update();
    }

    @Override
    public void onItemsAdded(List<NTBean> items, boolean reset) {
        if (reset) mItems.clear();
        // A batch keeps its own order at the front: adding [c, d] to [a, b] gives [c, d, a, b].
        mItems.addAll(0, items);
    }

    @Override
    public void onRemoved(int id, String key, String packageName) {
        // The loop walks backwards so that remove(i) skips no entry, which removes every bean with
        // that key; the id and package are not used.
        for (int i = mItems.size() - 1; i >= 0; i--) {
            if (mItems.get(i).getMKey().equals(key)) mItems.remove(i);
        }
        update();
    }

    @Override
    public void update() {
        // Before initList, or after reset, nothing is drawn.
        if (mList == null) return;
        mList.removeAllViews();
        // This becomes true if any row's notification is clearable, and it decides whether the
        // clear-all icon shows.
        boolean cancelable = false;
        LayoutInflater inflater = LayoutInflater.from(mList.getContext());
        for (NTBean bean : mItems) {
            View row = inflater.inflate(R.layout.item_lock_notification, mList, false);
            TextView title = row.findViewById(R.id.lock_noti_title);
            TextView text = row.findViewById(R.id.lock_noti_text);
            title.setText(bean.getTitle());
            // Colours are read from the adapter's shared values, which onAmoledUI and onColorUI
            // set, so a redraw picks up a change of theme.
            title.setTextColor(LockNotificationAdapter.getTextColor());
            text.setText(bean.getText());
            text.setTextColor(LockNotificationAdapter.getTextColor());
            row.setBackgroundColor(LockNotificationAdapter.setAlpha(LockNotificationAdapter.getBackgroundColor(), 200));
            row.setOnClickListener(v -> {
                // Only a bean with an intent is passed to the lock, but the lock opens either way.
                if (bean.getPIntent() != null) mLock.setNotificationBean(bean);
                if (lsvController != null) lsvController.openLock(mLock);
            });
            mList.addView(row);
            cancelable |= bean.isClearable();
        }
        // INVISIBLE, unlike GONE, keeps the container's space when the list is empty.
        container.setVisibility(mItems.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        clearNotification.setVisibility(cancelable ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void reset() {
        mItems.clear();
        // The container is null if init never ran.
        if (container != null) container.removeAllViews();
        mList = null;
    }

    @Override
    public void unregister() {
        super.unregister();
        reset();
    }
}
