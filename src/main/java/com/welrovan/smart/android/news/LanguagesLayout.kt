package com.welrovan.smart.android.news

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.welrovan.smart.android.common.dip2px
import com.welrovan.smart.android.core.utils.CardColorScheme
import com.welrovan.smart.android.core.widget.FlowLayout
import com.welrovan.smart.android.news.utils.setNewsLanguage

/**
 * The first card's chooser: the feed's languages as tags, the current one marked, and the colour
 * modes of the cards (the children of the mode row, tagged with their mode). A language picked is
 * stored as the news language.
 */
class LanguagesLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FlowLayout(context, attrs) {

    private var shown = false
    private var code = ""
    private var colorMode = 0
    private var scheme: CardColorScheme? = null
    private var modeViews = listOf<TextView>()

    /** Fills the chooser; it is left open (true) when the current language is not among them. */
    fun create(
        code: String, scheme: CardColorScheme, colorMode: Int, linMode: View, languages: Map<String, String>,
        onFilterTap: (String) -> Unit, modeUpdate: (Int) -> CardColorScheme
    ): Boolean {
        this.code = code
        this.colorMode = colorMode
        this.scheme = scheme
        // Tags of an earlier create are removed so repeat calls don't pile up; paint() treats
        // every child as a language tag.
        removeAllViews()
        val height = context.dip2px(30f)
        val margin = context.dip2px(4f)
        languages.forEach { (langCode, name) ->
            val tag = tagView(name, langCode)
            tag.setOnClickListener {
                // Tapping the current language does nothing: nothing is stored, repainted or
                // reloaded.
                if (langCode != this.code) {
                    this.code = langCode
                    // Stored synchronously before onFilterTap, so a reload that reads getLang()
                    // already gets the new code.
                    context.setNewsLanguage(langCode)
                    paint()
                    onFilterTap(langCode)
                }
            }
            addView(tag, MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height).apply { setMargins(margin, margin, margin, margin) })
        }
        // Only TextView children of linMode count as modes; a linMode that is not a ViewGroup
        // gives none.
        modeViews = (0 until ((linMode as? ViewGroup)?.childCount ?: 0))
            .mapNotNull { (linMode as ViewGroup).getChildAt(it) as? TextView }
        modeViews.forEach { view ->
            view.setOnClickListener {
                // Each mode view's tag must be a String holding an int, such as "1"; any other tag
                // throws on tap.
                val mode = (view.tag as String).toInt()
                this.colorMode = mode
                this.scheme = modeUpdate(mode)
                paint()
            }
        }
        paint()
        // Open when the current code is not offered, so the user is asked to pick; code "xx" with
        // only "en" and "de" offered opens it.
        shown = !languages.containsKey(code)
        visibility = if (shown) View.VISIBLE else View.GONE
        return shown
    }

    /** Opens or closes the chooser; returns whether it is open now. */
    fun toggle(): Boolean {
        shown = !shown
        visibility = if (shown) View.VISIBLE else View.GONE
        return shown
    }

    fun reset() {
        shown = false
        visibility = View.GONE
    }

    private fun tagView(text: String, tag: String) = TextView(context).apply {
        this.text = text
        this.tag = tag
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        val pad = context.dip2px(10f)
        setPadding(pad, 0, pad, 0)
    }

    /** Marks the current language and mode in the scheme's accent, the others outlined. */
    private fun paint() {
        // Nothing is drawn until a scheme is set; create sets one before its first call.
        val colors = scheme ?: return
        // Every child must be a TextView, or the cast throws.
        for (i in 0 until childCount) mark(getChildAt(i) as TextView, getChildAt(i).tag == code, colors)
        // Mode tags are strings, so the mode is turned to text to compare: 2 matches tag "2".
        modeViews.forEach { mark(it, it.tag == colorMode.toString(), colors) }
    }

    private fun mark(view: TextView, selected: Boolean, colors: CardColorScheme) {
        if (selected) {
            view.setTextColor(Color.WHITE)
            view.background = TrendingLayout.generateBackgroundWithShadow(context, colors.source, 15)
        } else {
            view.setTextColor(colors.title)
            view.background = TrendingLayout.backgroundWithStroke(context, colors.cardBg, colors.time, 15f, 1f)
        }
    }
}
