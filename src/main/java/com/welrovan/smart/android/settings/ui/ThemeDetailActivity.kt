/*
 * Needs the theme entity in EXTRA_THEME, as start puts it. It loads the picture with Glide and
 * fills in the texts, labelling the download button by theme type. The like and download buttons
 * launch repository calls on a main-thread coroutine scope and redraw the counts afterwards. The
 * scope is cancelled in onDestroy, so no pending call updates a destroyed screen. A Play Store
 * theme opens its filePath as a link instead of downloading.
 */
package com.welrovan.smart.android.settings.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.welrovan.smart.android.R
import com.welrovan.smart.android.dytheme.db.ThemeType
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.repository.DyThemeRepository
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * One theme of the catalogue: its picture, name, maker and counts; like it, and download it (a
 * theme package from the Play Store opens its listing there).
 */
class ThemeDetailActivity : Activity() {
    private val scope = MainScope()
    lateinit var theme: DyThemeEntity
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or differently typed extra makes this cast throw and the screen fail to open.
        theme = intent.getSerializableExtra(EXTRA_THEME) as DyThemeEntity
        // the repository opens its database first, as the catalogue list has it, however the screen was reached
        scope.launch { DyThemeRepository.instance.initLatestTime(this@ThemeDetailActivity, 0L) }
        setContentView(R.layout.activity_theme_detail)
        // Uses the application context for Glide. If the thumbnail can't load, the empty-cover
        // drawable is shown.
        Glide.with(applicationContext).load(theme.thumb).error(R.drawable.empty_cover)
            .into(findViewById<ImageView>(R.id.theme_thumb))
        findViewById<TextView>(R.id.theme_name).text = theme.name
        findViewById<TextView>(R.id.theme_creator).text = getString(R.string.theme_by, theme.creator)
        findViewById<TextView>(R.id.btn_theme_download).setText(
            if (theme.themeType == ThemeType.PlayStore) R.string.theme_get else R.string.theme_download
        )
        showStats()
        // showStats runs after likeItem returns and re-reads the theme's counts.
        findViewById<TextView>(R.id.btn_theme_like).setOnClickListener {
            scope.launch {
                DyThemeRepository.instance.likeItem(this@ThemeDetailActivity, theme)
                showStats()
            }
        }
        findViewById<TextView>(R.id.btn_theme_download).setOnClickListener { download() }
    }

    private fun showStats() {
        findViewById<TextView>(R.id.theme_stats).text = getString(R.string.theme_stats, theme.downloads, theme.likes)
    }

    private fun download() {
        if (theme.themeType == ThemeType.PlayStore) {
            // For a Play Store theme, filePath is opened as a link with ACTION_VIEW and nothing is
            // downloaded.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(theme.filePath)))
            return
        }
        scope.launch {
            // A null result means the download failed, which picks the failure toast.
            val file = DyThemeRepository.instance.download(this@ThemeDetailActivity, theme)
            Toast.makeText(
                this@ThemeDetailActivity,
                if (file != null) R.string.theme_downloaded else R.string.theme_download_failed, Toast.LENGTH_SHORT
            ).show()
            showStats()
        }
    }

    override fun onDestroy() {
        // Cancelling stops a pending like or download before its toast or count update runs on a
        // finished activity.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_THEME = "theme"
        const val EXTRA_SOURCE = "source"

        /**
         * Passes the entity as a serializable extra, which onCreate reads back with
         * getSerializableExtra, together with the optional source.
         */
        fun start(activity: Activity, item: DyThemeEntity, source: String?) {
            activity.startActivity(
                Intent(activity, ThemeDetailActivity::class.java)
                    .putExtra(EXTRA_THEME, item)
                    .putExtra(EXTRA_SOURCE, source)
            )
        }
    }
}
