/*
 * Drives the lock-screen notification list: notifications arrive through onItemsAdded and
 * onRemoved and are grouped in a shared map keyed by package and app label. updateUI then turns
 * that map, together with the music overlay, into rows submitted to LockNotificationAdapter on the
 * main thread. initList builds the RecyclerView, adapter, swipe-to-dismiss and touch blocking.
 * initMusic instead shows a lone music card and sets adapter to null, which turns updateUI into a
 * no-op and routes the theme calls (onAmoledUI, onColorUI) to recolouring that card. unregister
 * and reset empty the map and the views.
 */
package com.welrovan.smart.android.screenlock.ui

import android.app.Service
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.service.notification.StatusBarNotification
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.welrovan.smart.android.R
import com.welrovan.smart.android.core.api.AppExecutors
import com.welrovan.smart.android.diy.Tool
import com.welrovan.smart.android.screenlock.ILockerService
import com.welrovan.smart.android.screenlock.INotificationService
import com.welrovan.smart.android.screenlock.NLService
import com.welrovan.smart.android.screenlock.NTBean
import com.welrovan.smart.android.screenlock.locker.INotificationController
import com.welrovan.smart.android.screenlock.locker.ScreenLock
import com.welrovan.smart.android.screenlock.ui.adapter.LockNotificationAdapter
import com.welrovan.smart.android.screenlock.ui.adapter.LockPackageUserKey

import kotlin.jvm.JvmStatic

/**
 * RecyclerView rejects adapter changes while it computes layout, so in that case the block is
 * posted to the view's queue; otherwise it runs at once on the calling thread.
 */
fun RecyclerView.safeNotify(block: () -> Unit) {
    if (isComputingLayout) {
        post { block() }
    } else {
        block()
    }
}

/**
 * Holds a list mode (adapter and listRecyclerView set) and a music-only mode (musicParent set,
 * adapter null); each init method tears down the other mode's state.
 */
class NotificationControllerCompat(service: Service) : INotificationController(service) {
    /**
     * Used only by getAppName to read app labels for the grouping keys.
     */
    private val packageManager: PackageManager = mContext.packageManager
    private var adapter: LockNotificationAdapter? = null
    private var listRecyclerView: RecyclerView? = null
    private var musicOverlay: MusicOverlay? = null

    /**
     * Writes black and white into the adapter's static colours, so every adapter reads them. After
     * submitList, notifyDataSetChanged rebinds all rows, because rows whose data is unchanged
     * would otherwise keep their old colours.
     */
    override fun onAmoledUI() {
        LockNotificationAdapter.backgroundColor = Color.BLACK
        LockNotificationAdapter.textColor = Color.WHITE

        val currentAdapter = adapter
        if (currentAdapter != null) {
            listRecyclerView?.safeNotify {
                currentAdapter.submitList(LockNotificationAdapter.buildNotificationList(musicOverlay, notificationMap)) {
                    currentAdapter.notifyDataSetChanged()
                }
            }
        } else {
            bindMusicPlayer()
        }
    }

    /**
     * Scrolls only when the layout manager holds items, so an empty or not yet attached list is
     * left alone.
     */
    fun resetScroll() {
        listRecyclerView?.let {
            if ((it.layoutManager?.itemCount ?: 0) > 0) {
                it.scrollToPosition(0)
            }
        }
    }

    /**
     * The base backgroundColor and textColor are read after super.onColorUI() has run. The list or
     * music card is refreshed the same way as in onAmoledUI, and the list then jumps back to the
     * top.
     */
    override fun onColorUI() {
        super.onColorUI()
        LockNotificationAdapter.backgroundColor = backgroundColor
        LockNotificationAdapter.textColor = textColor

        val currentAdapter = adapter
        if (currentAdapter != null) {
            listRecyclerView?.safeNotify {
                currentAdapter.submitList(LockNotificationAdapter.buildNotificationList(musicOverlay, notificationMap)) {
                    currentAdapter.notifyDataSetChanged()
                }
            }
        } else {
            bindMusicPlayer()
        }
        resetScroll()
    }

    /**
     * Runs inside post so clockContainer has been measured; a fresh RecyclerView is inflated on
     * each initList, so the decoration and scroll listener are not stacked on one view.
     */
    private fun setup(
        recyclerView: RecyclerView,
        root: View,
        headerLayout: MotionLayout
    ) {
        val clockContainer = root.findViewById<View>(R.id.clock_container)
        clockContainer.post {
            val clockHeight = clockContainer.height.toFloat()

            // Kept at 1 or more so a clock measured at zero height still gives the scroll listener
            // a positive header height.
            val headerHeight = clockHeight.coerceAtLeast(1f)
            // Example: a 300 px clock with dp2px(50) at 100 px gives a top spacing of 400 px.
            val originalPadding = clockHeight.toInt() + Tool.dp2px(50, recyclerView.context)

            recyclerView.addItemDecoration(TopSpacingDecoration(originalPadding))
            recyclerView.addOnScrollListener(
                NotificationScrollListener(
                    (recyclerView.layoutManager as LinearLayoutManager),
                    originalPadding,
                    headerHeight,
                    this,
                    headerLayout,
                    clockContainer
                )
            )
        }
    }

    /**
     * Created once per controller and attached again to each new RecyclerView in initList; only
     * left swipes are enabled.
     */
    private val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
        // Swipe is turned off per row, so fixed or non-notification rows cannot be dragged at all.
        override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            // Disable swiping if the control panel is open
            if (lsvController?.isControlPanelOpen() == true) {
                return 0
            }
            // Allow swiping only for dismissable NotificationViewHolder items
            return if (viewHolder is LockNotificationAdapter.NotificationViewHolder && viewHolder.canDismiss()) {
                ItemTouchHelper.LEFT
            } else {
                0
            }
        }

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            // Prevent moving items if the control panel is open
            if (lsvController?.isControlPanelOpen() == true) {
                return false
            }
            return if (viewHolder is LockNotificationAdapter.NotificationViewHolder)
                viewHolder.canDismiss()
            else
                true
        }

        // Even though getSwipeDirs already filters rows, the control-panel check and the null
        // checks are repeated here.
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // Ignore swipe action if the control panel is open
            if (lsvController?.isControlPanelOpen() == true) return

            // Ensure we have a valid adapter before proceeding
            val currentAdapter = adapter
            if (currentAdapter == null) {
                Log.e("TAG", "Adapter is NULL")
                return
            }

            if (viewHolder is LockNotificationAdapter.NotificationViewHolder) {
                val notification = viewHolder.notificationItem
                // Ensure we have a valid NTBean object
                if (notification == null) {
                    return
                }

                try {
                    val service = NLService.getService()
                    if (service != null) {
                        service.onClear(notification.mId, notification.mKey, notification.packageName)
                        // The row is removed first and then onUpdateAll runs on the service, so
                        // the data refresh follows the visual removal.
                        currentAdapter.notifyItemRemoved(viewHolder.bindingAdapterPosition)
                        service.onUpdateAll()
                    } else {
                        // With no service the dismissal cannot happen, so notifyItemChanged draws
                        // the swiped row back in place.
                        currentAdapter.notifyItemChanged(viewHolder.bindingAdapterPosition)
                    }
                } catch (e: Exception) {
                    // Restore the swiped item
                    currentAdapter.notifyItemChanged(viewHolder.bindingAdapterPosition)
                }
            }
        }
    })

    /**
     * Non-null only in music-only mode; it gates both initMusic's early return and
     * bindMusicPlayer.
     */
    private var musicParent: ViewGroup? = null

    /**
     * Does nothing outside music-only mode. Secondary text and buttons use textColor at alpha 200
     * of 255, and the card background uses alpha 150.
     */
    private fun bindMusicPlayer() {
        val musicViewParent = musicParent ?: return

        val titleView = musicViewParent.findViewById<TextView>(R.id.track_title)
        titleView?.setTextColor(LockNotificationAdapter.textColor)

        val artistView = musicViewParent.findViewById<TextView>(R.id.artist_name)
        artistView?.setTextColor(LockNotificationAdapter.setAlpha(LockNotificationAdapter.textColor, 200))

        val timeStartView = musicViewParent.findViewById<TextView>(R.id.time_start)
        timeStartView?.setTextColor(LockNotificationAdapter.setAlpha(LockNotificationAdapter.textColor, 200))

        val timeEndView = musicViewParent.findViewById<TextView>(R.id.time_end)
        timeEndView?.setTextColor(LockNotificationAdapter.setAlpha(LockNotificationAdapter.textColor, 200))

        val appNameView = musicViewParent.findViewById<TextView>(R.id.noti_appname)
        appNameView?.setTextColor(LockNotificationAdapter.setAlpha(LockNotificationAdapter.textColor, 200))

        // Update play/pause button
        val playPauseButton = musicViewParent.findViewById<ImageButton>(R.id.play_pause_button)
        playPauseButton?.setColorFilter(LockNotificationAdapter.textColor, PorterDuff.Mode.SRC_ATOP)


        // Update prev/next button
        musicViewParent.findViewById<ImageButton>(R.id.prev_button)
            ?.setColorFilter(LockNotificationAdapter.setAlpha(LockNotificationAdapter.textColor, 200), PorterDuff.Mode.SRC_ATOP)
        musicViewParent.findViewById<ImageButton>(R.id.next_button)
            ?.setColorFilter(LockNotificationAdapter.setAlpha(LockNotificationAdapter.textColor,200), PorterDuff.Mode.SRC_ATOP)

        musicViewParent.findViewById<ImageButton>(R.id.toggle)?.setColorFilter(LockNotificationAdapter.setAlpha(LockNotificationAdapter.textColor,200), PorterDuff.Mode.SRC_ATOP)

        // Update seek bar colors
        musicViewParent.findViewById<SeekBar>(R.id.seek_bar)?.let {
            it.progressDrawable.setColorFilter(LockNotificationAdapter.textColor, PorterDuff.Mode.SRC_IN)
            it.thumb.setColorFilter(LockNotificationAdapter.textColor, PorterDuff.Mode.SRC_IN)
        }

        val bg = musicViewParent.context.resources.getDrawable(R.drawable.bg_lock_noty_music)
        if(bg is GradientDrawable) {
            bg.setColor(LockNotificationAdapter.backgroundColor)
            bg.alpha = 150
            musicViewParent.background = bg
        }
    }

    /**
     * Builds the music card once. A later call returns early until reset or initList sets
     * musicParent back to null.
     */
    override fun initMusic(lock : ScreenLock, root : View) {
        if (musicParent != null) {
            println("returning since there is musicParent is Not null")
            return
        }

        val container = this.container ?: return
        container.removeAllViews()

        val parent = LayoutInflater.from(root.context).inflate(R.layout.layout_music_noty, container, false)
        (parent as ViewGroup).apply {
            container.addView(this)
        }

        val clockContainer = root.findViewById<View>(R.id.clock_container)
        // Example: a 300 px clock and dp2px(100) at 200 px give a 500 px top padding, plus
        // dp2px(8) on the left and right.
        clockContainer.post {
            val clockHeight = clockContainer.height

            // Apply top padding to container
            val originalPadding = Tool.dp2px(8, root.context)
            container.setPadding(originalPadding, clockHeight + Tool.dp2px(100, root.context), originalPadding, 0)
        }

        clearNotification?.visibility = View.INVISIBLE
        // Dropping the adapter makes updateUI return early and sends the theme calls to
        // bindMusicPlayer.
        adapter = null

        musicParent = parent

        // The toggle flips the header between its start and end MotionLayout states and swaps the
        // arrow to match.
        if(mHolderService is ILockerService) {
            val header : MotionLayout = parent.findViewById(R.id.music_header)
            musicOverlay = (mHolderService as ILockerService?)?.getMusicOverlay()

            musicOverlay?.addOverlay(parent)

            musicParent?.findViewById<ImageButton>(R.id.toggle)?.let { toggle ->
                toggle.visibility = View.VISIBLE
                toggle.setOnClickListener {
                    if(header.currentState == header.startState) {
                        toggle.setImageResource(R.drawable.arrow_down)
                        header.transitionToEnd()
                    } else {
                        header.transitionToStart()
                        toggle.setImageResource(R.drawable.arrow_up)
                    }
                }
            }

        }

    }

    /**
     * The shared map is emptied before the base reload runs.
     */
    override fun reloadAll(service: INotificationService) {
        notificationMap.clear()
        super.reloadAll(service)
    }

    /**
     * Leaves adapter and listRecyclerView alone; only music mode and the map are cleared.
     */
    override fun reset() {
        musicParent = null
        container?.removeAllViews()
        notificationMap.clear()
    }

    /**
     * Returns early only when a list is already built and the container still shows it; otherwise
     * everything is rebuilt from scratch.
     */
    override fun initList(lock : ScreenLock, root : View) {
        if (adapter != null) {
            if((container?.childCount ?: 0) > 0) {
                println("returning since there is no")
                return
            }
        }

        val container = container ?: return
        container.removeAllViews()
        container.setPadding(0,0,0,0)

        // The old adapter is emptied and detached before a new one replaces it.
        val currentAdapter = adapter
        if(currentAdapter != null) {
            listRecyclerView?.safeNotify {
                currentAdapter.submitList(emptyList())
            }
            musicOverlay = null
            listRecyclerView?.removeAllViews()
            listRecyclerView?.adapter = null
        }
        adapter = null

        val parent = LayoutInflater.from(root.context).inflate(R.layout.layout_notification_compat, container, false)
        container.addView(parent)

        clearNotification = root.findViewById(R.id.im_clear_all_notification)
        clearNotification?.visibility = View.INVISIBLE

        val recyclerView = parent.findViewById<RecyclerView>(R.id.recycler_lock_notifications)
        (recyclerView.itemAnimator as? SimpleItemAnimator)?.apply {
            supportsChangeAnimations = false
        }

        // Inflated with the recycler as layout parent but not attached; it goes to the adapter and
        // to the music overlay.
        val musicView = LayoutInflater.from(root.context)
                                .inflate(R.layout.layout_music_noty, recyclerView, false)

        // Set item decoration of the top spacing
        setup(recyclerView, root, musicView.findViewById(R.id.music_header))

        // Initialize adapter and set click listeners
        adapter = LockNotificationAdapter(
            true,
            musicView,
            { notificationBean ->
                if (notificationBean.pIntent != null) {
                    // Records only notifications that carry an intent; LockUI sends it when the
                    // overlay is removed. Every tap still asks lsvController to open the lock.
                    lock.setNotificationBean(notificationBean)
                }
                lsvController?.openLock(lock)
            }
        )

        if(mHolderService is ILockerService) {
            musicOverlay = (mHolderService as ILockerService?)?.getMusicOverlay()
            // Clearing musicParent makes bindMusicPlayer a no-op in list mode and lets initMusic
            // build again later.
            musicParent = null
            musicOverlay?.addOverlay(musicView as ViewGroup)
        }

        recyclerView.adapter = adapter
        // Attach ItemTouchHelper for swipe-to-dismiss
        itemTouchHelper.attachToRecyclerView(recyclerView)
        // While the control panel is open, every touch is intercepted and consumed, so rows get no
        // clicks or scrolling.
        recyclerView.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                return lsvController?.isControlPanelOpen() == true
            }
        })

        listRecyclerView = recyclerView

        // Clears everything through the lock's notification service; exceptions are swallowed, so
        // a failed clear leaves the list unchanged.
        clearNotification?.apply {
            setOnClickListener {
                try {
                    println("Here its enabled")
                    val service = lock.getService()
                    if (service != null) {
                        service.onClearAll()
                    }
                } catch (_: Exception) {
                }
            }
        }
    }

    override fun update() {
        updateUI()
    }

    /**
     * Removes only the first entry in the package group whose mKey matches, and drops the group
     * when it empties, so the list builder never sees empty groups. updateUI runs even when
     * nothing was found.
     */
    override fun onRemoved(id: Int, key: String, packageName: String) {
        val lockKey = getLockKey(packageName)
        val notifications = notificationMap[lockKey]

        logMessage("onNotificationRemoved=> $packageName: ${notifications?.size ?: 0}")
        notifications?.let { list ->
            val toRemove = list.find { it.mKey == key }
            if (toRemove != null && list.remove(toRemove)) {
                if (list.isEmpty()) notificationMap.remove(lockKey) else
                    notificationMap[lockKey] = list
            } else {
                logMessage("Notification not found to remove=> $packageName: ${toRemove?.mKey}")
            }
        }
        updateUI()
    }

    /**
     * Only groups the items into the map; nothing is redrawn until update() is called. Duplicates
     * are not filtered here.
     */
    override fun onItemsAdded(items: List<NTBean>, reset: Boolean) {
        if (reset) {
            notificationMap.clear()
        }

        items.forEach { item ->
            val key = getLockKey(item.packageName)
            // Items whose package and app label match land in one group list.
            val list = notificationMap.getOrPut(key) { mutableListOf() }
            list.add(item)
        }
    }

    /**
     * Forwards only posts that detectIsCallKey recognises, and only when the holder service is a
     * CallAccessibilityService.
     */
    override fun onNewNotificationPosted(sbn: StatusBarNotification) {
        val pair = detectIsCallKey(sbn)
        if (pair != null && mHolderService is CallAccessibilityService) {
            (mHolderService as CallAccessibilityService).onNewNotification(pair.first, pair.second)
        }
    }

    companion object {
        /**
         * Belongs to the companion, so every controller instance reads and writes the same map.
         * getNotificationMap exposes the inner lists, which can still be changed.
         */
        private val notificationMap = mutableMapOf<LockPackageUserKey, MutableList<NTBean>>()
        fun getNotificationMap() : Map<LockPackageUserKey, MutableList<NTBean>> = notificationMap
        @JvmStatic
        private fun logMessage(message : String) {
        }
    }

    /**
     * The map is cleared and listening stops before the adapter is emptied and reset() drops music
     * mode and the container views.
     */
    override fun unregister() {
        super.unregister()
        notificationMap.clear()
        NLService.stopListeningLockUI()

        adapter?.submitList(emptyList())

        reset()
        musicOverlay = null

        listRecyclerView?.removeAllViews()
        // The adapter is detached from the recycler only while it still reports items.
        if(adapter?.itemCount ?: 0 > 0)
            listRecyclerView?.adapter = null
        adapter = null
    }

    /**
     * Keys combine the package with its app label; when the label lookup fails, the label is an
     * empty string.
     */
    private fun getLockKey(pack: String) = LockPackageUserKey(
        packageName = pack, appName = getAppName(pack))

    private fun getAppName(pack: String): String {
        return try {
            packageManager.getApplicationInfo(pack, 0)
                .let { packageManager.getApplicationLabel(it).toString() }
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Returns early in music mode or before initList has run. The rows are built on the calling
     * thread, while the visibility changes and the submit are posted to the main thread.
     */
    private fun updateUI() {
        if(adapter == null)
            return

        // The lock covers only building the rows and posting the block; the posted block runs
        // later, outside it.
        synchronized(this) {
            val container = container ?: return
            val items = LockNotificationAdapter.buildNotificationList(musicOverlay, notificationMap)

            AppExecutors.executeOnMainThread {
                // No rows hide the container and the clear-all button. With rows, the button is
                // shown only when some notification can be cancelled.
                if (items.isEmpty()) {
                    clearNotification?.visibility = View.INVISIBLE
                    container.visibility = View.INVISIBLE
                } else {
                    container.visibility = View.VISIBLE
                    clearNotification?.visibility =
                        if (LockNotificationAdapter.hasCancelableNotifications())
                            View.VISIBLE
                        else
                            View.INVISIBLE
                }

                adapter?.let {
                    listRecyclerView?.safeNotify {
                        it.submitList(items) {
                            listRecyclerView?.postInvalidate()
                        }
                    }
                } ?: run {
                    logMessage("NULL Adapter=> ${notificationMap.size} ${container.visibility}")
                }
            }
        }
    }
}
