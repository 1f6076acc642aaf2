/*
 * Feeds the list to a ListAdapter whose DIFF matches rows by id and compares their contents by
 * equality. buildNotificationList turns a map of per-app notification lists into rows and records
 * in a shared flag whether any row can be dismissed. Each row kind gets its own view type. The
 * music row reuses one supplied view rather than inflating one. Header and notification holders
 * read the shared companion colours at bind time, and notification taps reach onClick only when
 * the adapter was built clickable.
 */
package com.welrovan.smart.android.screenlock.ui.adapter

import android.graphics.Color
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.smart.android.R
import com.welrovan.smart.android.diy.Tool
import com.welrovan.smart.android.screenlock.NTBean
import com.welrovan.smart.android.screenlock.ui.MusicOverlay

/**
 * The rows of the lock screen's notification list: the music card, then per app a header and its
 * notifications, newest first. Rows answer taps only when clickable.
 */
class LockNotificationAdapter(
    private val clickable: Boolean,
    private val musicView: View,
    private val onClick: (NTBean) -> Unit
) : ListAdapter<LockNotificationListItem, RecyclerView.ViewHolder>(DIFF) {

    /**
     * The when needs no else: each kind of list item maps to its own view type, which
     * onCreateViewHolder switches on.
     */
    override fun getItemViewType(position: Int): Int = when (getItem(position)) {
        is LockNotificationListItem.MusicPlayer -> TYPE_MUSIC
        is LockNotificationListItem.Header -> TYPE_HEADER
        is LockNotificationListItem.Notification -> TYPE_NOTIFICATION
    }

    /**
     * Returns the same id that DIFF uses to decide two rows are the same.
     */
    override fun getItemId(position: Int): Long = getItem(position).id

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            // The music card is a single view instance, and a view can have only one parent, so it
            // is detached from wherever it was before being wrapped in a new holder.
            TYPE_MUSIC -> {
                (musicView.parent as? ViewGroup)?.removeView(musicView)
                object : RecyclerView.ViewHolder(musicView) {}
            }
            TYPE_HEADER -> HeaderViewHolder(inflater.inflate(R.layout.item_lock_notification_header, parent, false))
            else -> NotificationViewHolder(inflater.inflate(R.layout.item_lock_notification, parent, false))
        }
    }

    /**
     * The music row is not bound here; its content is not set by this adapter.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = getItem(position)) {
            is LockNotificationListItem.Header -> (holder as HeaderViewHolder).bind(item)
            is LockNotificationListItem.Notification -> (holder as NotificationViewHolder).bind(item)
            is LockNotificationListItem.MusicPlayer -> {}
        }
    }

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val appName: TextView = view.findViewById(R.id.lock_header_app)
        private val time: TextView = view.findViewById(R.id.lock_header_time)

        fun bind(item: LockNotificationListItem.Header) {
            // An empty app name falls back to the package name of the row's key.
            appName.text = item.appName.ifEmpty { item.key.packageName }
            appName.setTextColor(textColor)
            // Formatted to the device's 12- or 24-hour setting; the header's time is its group's
            // newest post time, as set in buildNotificationList.
            time.text = DateFormat.getTimeFormat(itemView.context).format(item.time)
            // Alpha 200 of 255 dims the time against the app name.
            time.setTextColor(setAlpha(textColor, 200))
        }
    }

    inner class NotificationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title: TextView = view.findViewById(R.id.lock_noti_title)
        private val text: TextView = view.findViewById(R.id.lock_noti_text)
        var notificationItem: NTBean? = null
            private set

        init {
            // Set once per holder but reads notificationItem at tap time, so it follows rebinding.
            // A tap before any bind or with clickable false does nothing.
            view.setOnClickListener { notificationItem?.let { if (clickable) onClick(it) } }
        }

        /**
         * False until bound and for notifications that are not clearable.
         */
        fun canDismiss(): Boolean = notificationItem?.isClearable == true

        /**
         * Besides texts and colours, the bottom margin is 8 dp for the last notification of an app
         * and 1 dp otherwise, which spaces the groups apart.
         */
        fun bind(item: LockNotificationListItem.Notification) {
            notificationItem = item.notification
            title.text = item.notification.title
            title.setTextColor(textColor)
            text.text = item.notification.text
            text.setTextColor(setAlpha(textColor, 200))
            itemView.setBackgroundColor(setAlpha(backgroundColor, 200))
            (itemView.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin =
                Tool.dp2px(if (item.isLast) 8 else 1, itemView.context)
        }
    }

    companion object {
        private const val TYPE_MUSIC = 0
        private const val TYPE_HEADER = 1
        private const val TYPE_NOTIFICATION = 2

        /**
         * Shared by every holder and read at bind time, so a change shows only on rows bound
         * afterwards.
         */
        @JvmStatic
        var backgroundColor: Int = Color.DKGRAY

        @JvmStatic
        var textColor: Int = Color.WHITE

        /**
         * Overwritten by each buildNotificationList call; it describes only the list built last.
         */
        private var cancelable = false

        /**
         * areContentsTheSame relies on the items' equals, so a row is redrawn when any compared
         * field of its item changes.
         */
        private val DIFF = object : DiffUtil.ItemCallback<LockNotificationListItem>() {
            override fun areItemsTheSame(oldItem: LockNotificationListItem, newItem: LockNotificationListItem) =
                oldItem.id == newItem.id

            override fun areContentsTheSame(oldItem: LockNotificationListItem, newItem: LockNotificationListItem) =
                oldItem == newItem
        }

        /** The rows for the map; the music card only while a session plays something. */
        @JvmStatic
        fun buildNotificationList(
            musicOverlay: MusicOverlay?,
            map: Map<LockPackageUserKey, MutableList<NTBean>>
        ): List<LockNotificationListItem> {
            // Rows are grouped by app, and apps are ordered by their newest post. With A holding
            // posts at 5 and 9 and B one at 7, the rows are: the music card (if playing), header A
            // at 9, A9, A5 (last), header B at 7, B7 (last).
            val items = ArrayList<LockNotificationListItem>()
            if (musicOverlay != null && musicOverlay.hasMedia()) items.add(LockNotificationListItem.MusicPlayer(musicOverlay))
            var anyCancelable = false
            // Empty lists are dropped first, because maxOf and first() would throw on them.
            map.entries.filter { it.value.isNotEmpty() }
                .sortedByDescending { entry -> entry.value.maxOf { it.postTime } }
                .forEach { (key, list) ->
                    val sorted = list.sortedByDescending { it.postTime }
                    items.add(LockNotificationListItem.Header(key, key.appName, sorted.first().postTime))
                    sorted.forEachIndexed { i, bean ->
                        items.add(LockNotificationListItem.Notification(key, bean, i == sorted.lastIndex))
                        if (bean.isClearable) anyCancelable = true
                    }
                }
            // Written once after the loop, so it is false when no notification is clearable,
            // including for an empty map.
            cancelable = anyCancelable
            return items
        }

        /** Whether the list last built holds a notification that can be dismissed. */
        @JvmStatic
        fun hasCancelableNotifications(): Boolean = cancelable

        /**
         * Replaces the colour's alpha channel with the given 0–255 value and keeps its RGB.
         */
        @JvmStatic
        fun setAlpha(color: Int, alpha: Int): Int = ColorUtils.setAlphaComponent(color, alpha)
    }
}
