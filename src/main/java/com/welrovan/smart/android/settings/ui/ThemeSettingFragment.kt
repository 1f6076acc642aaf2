/*
 * Builds the theme settings screen from four kinds of rows: checkbox rows for shadow flags, colour
 * rows for swatch colours, font rows that show a stored font name, and a preview area filled with
 * launcher icons. All stored values are read and written through ThemeAccessor by string key.
 * onViewCreated wires the row clicks first, then sets the checkbox states through setCheck, then
 * binds each colour row, and fills the preview last. Changing a shadow flag or a colour saves the
 * new value and sets Launcher.mShouldRestart. A row click either toggles the row's trailing
 * checkbox or is passed on to onClick.
 */
package com.welrovan.smart.android.settings.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton

import com.welrovan.smart.android.BubbleTextView
import com.welrovan.smart.android.Launcher
import com.welrovan.smart.android.LauncherAppState
import com.welrovan.smart.android.PagedViewIcon
import com.welrovan.smart.android.R
import com.welrovan.smart.android.ShortcutInfo
import com.welrovan.smart.android.ob.OBUtils
import com.welrovan.smart.android.widget.ColorSwatch
import com.welrovan.smart.android.widget.HelveticaTextView

/**
 * The fragment is both the click listener and the checked-change listener for its rows. It keeps
 * no fields of its own, so every shown value is read again from ThemeAccessor each time the view
 * is created.
 */
class ThemeSettingFragment : BaseSettingFragment(), View.OnClickListener,
    CompoundButton.OnCheckedChangeListener {


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_theme_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        /* Workspace */
        setRowClick(view, R.id.lin_theme_workspace_label_is_shadow)
        /* Widget */
        setRowClick(view, R.id.lin_theme_widget_label_is_shadow)
        /* Pager */
        setRowClick(view, R.id.lin_theme_pager_label_is_shadow)

        /* Scroller */
        setRowClick(view, R.id.lin_theme_scroller_is_shadow)
        /* Fonts */
        setRowClick(view, R.id.lin_theme_app_label_font, false)
        // Font rows pass false, so a click always reaches onClick even if the row's layout ends in
        // a checkbox.
        setRowClick(view, R.id.lin_theme_clock_time_font, false)
        setRowClick(view, R.id.lin_theme_clock_date_font, false)
        setRowClick(view, R.id.lin_theme_clock_weather_font, false)

        // setCheck finds the box through the fragment's view property, which is already set once
        // onCreateView has returned. Defaults differ by key: the widget and scroller shadows start
        // checked when nothing is stored, and the other two start unchecked.
        setCheck(R.id.cb__theme_workspace_label_is_shadow, ThemeAccessor.getBool("workspace_lable_is_shadow", false))
        setCheck(R.id.cb__theme_widget_label_is_shadow, ThemeAccessor.getBool("widget_lable_is_shadow", true))
        setCheck(R.id.cb__theme_pager_label_is_shadow, ThemeAccessor.getBool("pager_lable_is_shadow", false))
        setCheck(R.id.cb__theme_scroller_is_shadow, ThemeAccessor.getBool("scroller_is_shadow", true))

        /* Bind initial values for color rows (swatch + subtitle hex) */
        /* Workspace */
        bindColorRow(view, R.id.vw_color_workspace_label_text, R.id.tvsub_theme_workspace_label_text, "workspace_label_text")
        // Every colour row uses bindColorRow's default of Color.WHITE, so a key with no stored
        // colour shows a white swatch and the subtitle #FFFFFF.
        bindColorRow(view, R.id.vw_color_workspace_label_shadow, R.id.tvsub_theme_workspace_label_shadow, "workspace_label_shadow")
        /* Clock */
        bindColorRow(view, R.id.vw_color_clock_time, R.id.tvsub_theme_clock_time, "clock_time")
        bindColorRow(view, R.id.vw_color_clock_time_shadow, R.id.tvsub_theme_clock_time_shadow, "clock_time_shadow")
        bindColorRow(view, R.id.vw_color_clock_time_am, R.id.tvsub_theme_clock_time_am, "clock_time_am")
        bindColorRow(view, R.id.vw_color_clock_date, R.id.tvsub_theme_clock_date, "clock_date")
        /* Badge */
        bindColorRow(view, R.id.vw_color_badge_icon_color, R.id.tvsub_theme_badge_icon_color, "badge_icon_color")
        bindColorRow(view, R.id.vw_color_badge_text_color, R.id.tvsub_theme_badge_text_color, "badge_text_color")
        /* Folder */
        bindColorRow(view, R.id.vw_color_folder_text_label, R.id.tvsub_theme_folder_text_label, "folder_text_label")
        bindColorRow(view, R.id.vw_color_folder_glow_color, R.id.tvsub_theme_folder_glow_color, "folder_glow_color")
        /* Page indicator */
        bindColorRow(view, R.id.vw_color_indicator_selected, R.id.tvsub_theme_indicator_selected, "indicator_selected")
        bindColorRow(view, R.id.vw_color_indicator_normal, R.id.tvsub_theme_indicator_normal, "indicator_normal")
        /* Select Effect */
        bindColorRow(view, R.id.vw_color_effect_select, R.id.tvsub_theme_effect_select, "effect_select")
        /* Widget */
        bindColorRow(view, R.id.vw_color_widget_bg, R.id.tvsub_theme_widget_bg, "widget_bg")
        bindColorRow(view, R.id.vw_color_widget_label_text, R.id.tvsub_theme_widget_label_text, "widget_label_text")
        bindColorRow(view, R.id.vw_color_widget_label_text_secondary, R.id.tvsub_theme_widget_label_text_secondary, "widget_label_text_secondary")
        bindColorRow(view, R.id.vw_color_widget_label_shadow, R.id.tvsub_theme_widget_label_shadow, "widget_label_shadow")
        /* Pager */
        bindColorRow(view, R.id.vw_color_pager_bg, R.id.tvsub_theme_pager_bg, "pager_bg")
        bindColorRow(view, R.id.vw_color_pager_label_text, R.id.tvsub_theme_pager_label_text, "pager_label_text")
        bindColorRow(view, R.id.vw_color_pager_label_shadow, R.id.tvsub_theme_pager_label_shadow, "pager_label_shadow")
        bindColorRow(view, R.id.vw_color_pager_search_tint, R.id.tvsub_theme_pager_search_tint, "pager_search_tint")
        /* Scroller */
        bindColorRow(view, R.id.vw_color_scroller_text, R.id.tvsub_theme_scroller_text, "scoller_text")
        bindColorRow(view, R.id.vw_color_scroller_text_disable, R.id.tvsub_theme_scroller_text_disable, "scoller_text_disable")
        bindColorRow(view, R.id.vw_color_scroller_bg, R.id.tvsub_theme_scroller_bg, "scroller_bg")
        bindColorRow(view, R.id.vw_color_scroller_bg_overlay, R.id.tvsub_theme_scroller_bg_overlay, "scroller_bg_overlay")
        bindColorRow(view, R.id.vw_color_scroller_slider_text, R.id.tvsub_theme_scroller_slider_text, "scroller_slider_text")
        /* Feed */
        bindColorRow(view, R.id.vw_color_news_feed_bg, R.id.tvsub_theme_news_feed_bg, "feed_bg")
        bindColorRow(view, R.id.vw_color_news_source, R.id.tvsub_news_source, "feed_accent")
        /* Game */
        bindColorRow(view, R.id.vw_color_game_colorbgGame, R.id.tvsub_theme_game_colorbgGame, "game_colorbgGame")
        bindColorRow(view, R.id.vw_color_game_colorApple, R.id.tvsub_theme_game_colorApple, "game_colorApple")
        bindColorRow(view, R.id.vw_color_game_colorBorder1, R.id.tvsub_theme_game_colorBorder1, "game_colorBorder1")
        bindColorRow(view, R.id.vw_color_game_colorBorder2, R.id.tvsub_theme_game_colorBorder2, "game_colorBorder2")
        bindColorRow(view, R.id.vw_color_game_colorBooster, R.id.tvsub_theme_game_colorBooster, "game_colorBooster")
        bindColorRow(view, R.id.vw_color_game_colorSnakeShield1, R.id.tvsub_theme_game_colorSnakeShield1, "game_colorSnakeShield1")
        bindColorRow(view, R.id.vw_color_game_colorSnakeShield2, R.id.tvsub_theme_game_colorSnakeShield2, "game_colorSnakeShield2")
        bindColorRow(view, R.id.vw_color_game_colorSnake1, R.id.tvsub_theme_game_colorSnake1, "game_colorSnake1")
        bindColorRow(view, R.id.vw_color_game_colorSnake2, R.id.tvsub_theme_game_colorSnake2, "game_colorSnake2")
        bindColorRow(view, R.id.vw_color_game_colorStatusBar, R.id.tvsub_theme_game_colorStatusBar, "game_colorStatusBar")
        bindColorRow(view, R.id.vw_color_game_colorController, R.id.tvsub_theme_game_colorController, "game_colorController")
        // The preview only fills views that are already inflated, so it runs after all rows are
        // bound.
        preparePreview(view)
    }

    private fun preparePreview(view: View) {
        // Below Lollipop the method returns at once and the preview views keep whatever the layout
        // gives them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return
        val activity = activity ?: return
        val context: Context = activity

        // If no launcher state is available the preview is left unfilled, with no error.
        val app = LauncherAppState.getInstance(context) ?: return
        val iconCache = app.iconCache
        // Only apps owned by the current user profile are kept, so entries from other profiles
        // never appear in the preview.
        val apps = OBUtils.getAllApps(activity)
            .filter { app -> app.user == android.os.Process.myUserHandle() }
        /* Home label preview row: cycles through the launcher's own entries */
        run {
            val container = view.findViewById<android.view.ViewGroup>(R.id.preview_home_apps)
            // mapOf keeps insertion order, so the entries cycle in the order written: with four
            // children, child 0 gets themes, 1 settings, 2 the launcher, and 3 themes again.
            val candidates: Map<String, ComponentName> = mapOf(
                activity.getString(R.string.title_themes) to ComponentName(context, ThemesActivity::class.java),
                activity.getString(R.string.title_settings) to ComponentName(context, SettingsActivity::class.java),
                activity.getString(R.string.application_name) to ComponentName(context, Launcher::class.java)
            )
            for (i in 0 until container.childCount) {
                val view = container.getChildAt(i)
                if (view is BubbleTextView) {
                    // The candidate index uses the child position i, not a count of bubbles
                    // filled. A non-BubbleTextView child therefore still uses up a candidate slot.
                    val (title, comp) = candidates.entries.toList()[i % candidates.size]
                    // Each shortcut is built from an explicit-component intent, so its icon comes
                    // from iconCache for that component.
                    val info = ShortcutInfo(Intent().setComponent(comp), title, null)
                    view.setSingleLine()
                    view.applyFromShortcutInfo(info, iconCache)
                }
            }
        }
        val pm = activity.packageManager
        val dp = app.dynamicGrid.deviceProfile

        /* Apps grid previews: three rows filled from the first ten apps */
        run {
            // At most ten apps are used, whatever the rows hold. For example, with three rows of
            // four icons and ten or more apps, row3 gets only two icons. Fewer apps means fewer
            // filled icons.
            val list = apps.take(10).map { it.componentName }
            // The index is shared by all three rows, so row2 continues where row1 stopped and row3
            // after row2. Icons are filled in list order across the rows; with fewer apps than
            // icons, the icons past the last app stay empty.
            var i = 0
            /* row1 */
            val row1 = view.findViewById<android.view.ViewGroup>(R.id.preview_apps_row1)
            run {
                for (j in 0 until row1.childCount) {
                    val ic = row1.getChildAt(j)
                    if (ic is PagedViewIcon && i < list.size) {
                        ic.applyFromApplicationInfo(list[i], pm, dp, iconCache)
                        ic.onUpdatePreview(15)
                        ic.setSingleLine()
                        i++
                    }
                }
            }
            /* row2 */
            val row2 = view.findViewById<android.view.ViewGroup>(R.id.preview_apps_row2)
            run {
                for (j in 0 until row2.childCount) {
                    val ic = row2.getChildAt(j)
                    if (ic is PagedViewIcon && i < list.size) {
                        ic.applyFromApplicationInfo(list[i], pm, dp, iconCache)
                        ic.onUpdatePreview(15)
                        ic.setSingleLine()
                        i++
                    }
                }
            }
            /* row3 */
            val row3 = view.findViewById<android.view.ViewGroup>(R.id.preview_apps_row3)
            run {
                for (j in 0 until row3.childCount) {
                    val ic = row3.getChildAt(j)
                    if (ic is PagedViewIcon && i < list.size) {
                        ic.applyFromApplicationInfo(list[i], pm, dp, iconCache)
                        ic.onUpdatePreview(15)
                        ic.setSingleLine()
                        i++
                    }
                }
            }
        }
    }

    /**
     * Wires one row. If rowId is not found in root, nothing is attached.
     */
    private fun setRowClick(root: View, rowId: Int, toggleTrailingCheck: Boolean = true) {
        root.findViewById<View>(rowId)?.setOnClickListener { v ->
            if (toggleTrailingCheck) {
                // The toggle applies only when the row is a ViewGroup with exactly two children
                // and the second one is a CheckBox. Any other layout falls through to onClick.
                if (v is ViewGroup && v.childCount == 2) {
                    val last = v.getChildAt(1)
                    if (last is CheckBox) {
                        // Toggling the box fires onCheckedChanged, which saves the flag. The click
                        // is consumed here, so onClick is not called for this row.
                        last.toggle()
                        return@setOnClickListener
                    }
                }
            }
            onClick(v)
        }
    }

    /**
     * Links a swatch and its subtitle to one colour key. A missing swatch or subtitle is skipped
     * through the safe calls, so a layout without one of them still binds the other.
     */
    private fun bindColorRow(root: View, swatchId: Int, subtitleId: Int,
        key: String, default: Int = Color.WHITE) {
        val swatch = root.findViewById<ColorSwatch>(swatchId)
        val subtitle = root.findViewById<HelveticaTextView>(subtitleId)
        val current = ThemeAccessor.getColor(key, default)
        swatch?.setColor(current)
        subtitle?.text = toHex(current)
        // Each colour picked saves at once under the same key and updates the hex text, so the row
        // never needs to be bound again.
        swatch?.setOnColorChanged { picked ->
            ThemeAccessor.setColor(key, picked)
            subtitle?.text = toHex(picked)
            // the home screen binds again in the new colours when it comes back
            Launcher.mShouldRestart = true
        }
    }

    /**
     * Builds the subtitle text. For opaque colours the alpha is left out: 0xFFFF0000 gives
     * "#FF0000", but 0x80FF0000 gives "#80FF0000".
     */
    private fun toHex(c: Int): String {
        val a = Color.alpha(c)
        val r = Color.red(c)
        val g = Color.green(c)
        val b = Color.blue(c)
        return if (a == 255) String.format("#%02X%02X%02X", r, g, b)
        else String.format("#%02X%02X%02X%02X", a, r, g, b)
    }


    /**
     * The listener is removed while the initial state is set. Without that, filling the box would
     * call onCheckedChanged, write the same value back and set Launcher.mShouldRestart before the
     * user touched anything.
     */
    private fun setCheck(id: Int, isChecked: Boolean) {
        view?.findViewById<CheckBox>(id)?.let { chk ->
            chk.setOnCheckedChangeListener(null)
            chk.isChecked = isChecked
            // Setting the listener again after the assignment is what later lets user taps reach
            // onCheckedChanged.
            chk.setOnCheckedChangeListener(this)
        }
    }

    /**
     * The restart flag is set before the id is checked, so any checkbox using this listener marks
     * the launcher for restart, even one whose id matches no branch.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        Launcher.mShouldRestart = true
        when (buttonView?.id) {
            R.id.cb__theme_workspace_label_is_shadow -> {
                ThemeAccessor.setBool("workspace_lable_is_shadow", isChecked)
            }
            R.id.cb__theme_widget_label_is_shadow -> {
                ThemeAccessor.setBool("widget_lable_is_shadow", isChecked)
            }
            R.id.cb__theme_pager_label_is_shadow -> {
                ThemeAccessor.setBool("pager_lable_is_shadow", isChecked)
            }
            R.id.cb__theme_scroller_is_shadow -> {
                ThemeAccessor.setBool("scroller_is_shadow", isChecked)
            }
        }
    }

    /**
     * Only the four font rows are handled here. A click from any other row, including a checkbox
     * row whose layout failed the test in setRowClick, does nothing.
     */
    override fun onClick(v: View) {
        when (v.id) {
            /* Fonts (show selection only) */
            R.id.lin_theme_app_label_font -> {
                onPickFont("app_label_font", R.id.tvsub_theme_app_label_font)
            }
            R.id.lin_theme_clock_time_font -> {
                onPickFont("clock_time_font", R.id.tvsub_theme_clock_time_font)
            }
            R.id.lin_theme_clock_date_font -> {
                onPickFont("clock_date_font", R.id.tvsub_theme_clock_date_font)
            }
            R.id.lin_theme_clock_weather_font -> {
                onPickFont("clock_weather_font", R.id.tvsub_theme_clock_weather_font)
            }
        }
    }

    private fun onPickFont(key: String, subtitleId: Int) {
        // The fallback after ThemeAccessor.getString covers a null result, so the subtitle always
        // shows some text.
        var fontName = ThemeAccessor.getString(key, "Default") ?: "Default"
        view?.findViewById<HelveticaTextView>(subtitleId)?.text = fontName
        // The value just read is stored again, so after one click a key that was never set now
        // holds "Default".
        ThemeAccessor.setString(key, fontName)
    }
}
