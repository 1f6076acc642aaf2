/*
 * Finds a media session through MediaSessionManager, using the NLService listener component, and
 * keeps its controller in one shared field. Each parent passed to addOverlay is remembered, gets
 * click and seek listeners that send transport commands, and is bound at once. Controller
 * callbacks run on the main looper and rebind every remembered parent. When the session ends, the
 * controller is dropped so the next lookup searches again. release unregisters the callback and
 * forgets the parents, and a later addOverlay starts over.
 */
package com.welrovan.smart.android.screenlock.ui

import android.content.ComponentName
import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import com.welrovan.smart.android.R
import com.welrovan.smart.android.screenlock.NLService

/**
 * The music card of the lock screen: shows the track of the playing media session (found through
 * the app's notification listener) and drives it with play/pause, previous, next and the seek bar.
 */
class MusicOverlay(private val context: Context) {
    /**
     * Null until findController finds a session, and again after the session is destroyed or
     * release runs. findController re-queries only while it is null.
     */
    private var controller: MediaController? = null
    /**
     * The parents that bindAll rebinds on every callback; the contains check keeps a parent from
     * being listed twice when addOverlay is called again for it.
     */
    private val views = ArrayList<ViewGroup>()

    /**
     * Registered with a main-looper Handler in findController, so these rebinds touch the views on
     * the UI thread.
     */
    private val callback = object : MediaController.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadata?) = bindAll()

        override fun onPlaybackStateChanged(state: PlaybackState?) = bindAll()

        // Clearing the field lets the next button press or addOverlay look for a new session.
        // Binding with no controller empties the texts and puts both times and the seek bar at
        // zero.
        override fun onSessionDestroyed() {
            controller = null
            bindAll()
        }
    }

    /** Whether a media session is there to show. */
    fun hasMedia(): Boolean = findController() != null

    fun addOverlay(parent: ViewGroup) {
        if (!views.contains(parent)) views.add(parent)
        // Each tap looks the controller up again, so a session that started after the card was
        // bound is still reached.
        parent.findViewById<ImageButton>(R.id.play_pause_button)?.setOnClickListener {
            val c = findController() ?: return@setOnClickListener
            // Any state other than playing, including a missing state such as paused or buffering,
            // sends play.
            if (c.playbackState?.state == PlaybackState.STATE_PLAYING) c.transportControls.pause()
            else c.transportControls.play()
        }
        parent.findViewById<ImageButton>(R.id.prev_button)?.setOnClickListener {
            findController()?.transportControls?.skipToPrevious()
        }
        parent.findViewById<ImageButton>(R.id.next_button)?.setOnClickListener {
            findController()?.transportControls?.skipToNext()
        }
        // The bar's range is the duration in milliseconds (see bind), so progress passes straight
        // to seekTo. For example, a drag to 90000 seeks to 1:30. Only changes made by the user
        // seek, so bind setting progress sends nothing back.
        parent.findViewById<SeekBar>(R.id.seek_bar)?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) findController()?.transportControls?.seekTo(progress.toLong())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        // bind reads the controller field, not findController, so the lookup and callback
        // registration must come first or a first bind would show an empty card.
        findController()
        bind(parent)
    }

    fun release() {
        // Unregistering before dropping the reference stops a still-live session from rebinding
        // views that are being discarded.
        controller?.unregisterCallback(callback)
        controller = null
        views.clear()
    }

    private fun findController(): MediaController? {
        if (controller == null) {
            controller = try {
                val manager = context.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
                // Takes the first active session only; with none the list is empty and the
                // controller stays null.
                manager.getActiveSessions(ComponentName(context, NLService::class.java)).firstOrNull()
            } catch (e: Exception) {
                // Without notification access the sessions cannot be read
                null
            }
            // Runs only when a new controller was just found, so the callback is not registered
            // twice on the same controller.
            controller?.registerCallback(callback, Handler(Looper.getMainLooper()))
        }
        return controller
    }

    private fun bindAll() = views.forEach { bind(it) }

    private fun bind(parent: ViewGroup) {
        val c = controller
        val metadata = c?.metadata
        val state = c?.playbackState
        // No metadata means duration 0, which makes the seek bar's max 0 and the end time read
        // zero.
        val duration = metadata?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L
        // PlaybackState's position is the one at its last update, so the card shows the position
        // as of the last callback, not a running clock.
        val position = state?.position ?: 0L
        parent.findViewById<TextView>(R.id.track_title)?.text = metadata?.getString(MediaMetadata.METADATA_KEY_TITLE)
        parent.findViewById<TextView>(R.id.artist_name)?.text = metadata?.getString(MediaMetadata.METADATA_KEY_ARTIST)
        parent.findViewById<TextView>(R.id.noti_appname)?.text = c?.packageName?.let { appName(it) }
        // Milliseconds are cut to whole seconds before formatting: 125400 ms becomes 125 s, shown
        // as two minutes five seconds.
        parent.findViewById<TextView>(R.id.time_start)?.text = DateUtils.formatElapsedTime(position / 1000)
        parent.findViewById<TextView>(R.id.time_end)?.text = DateUtils.formatElapsedTime(duration / 1000)
        parent.findViewById<SeekBar>(R.id.seek_bar)?.apply {
            max = duration.toInt()
            progress = position.toInt()
        }
        // The button offers the opposite action: a pause icon while playing, a play icon
        // otherwise.
        parent.findViewById<ImageButton>(R.id.play_pause_button)?.setImageResource(
            if (state?.state == PlaybackState.STATE_PLAYING) android.R.drawable.ic_media_pause
            else android.R.drawable.ic_media_play
        )
    }

    /**
     * Turns the session's package into the app's label; if the package can't be looked up, the raw
     * package name is shown instead.
     */
    private fun appName(packageName: String): String = try {
        val pm = context.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
    } catch (e: Exception) {
        packageName
    }
}
