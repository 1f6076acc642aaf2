/*
 * Derives a feed background and accent color from the device wallpaper and stores them in the
 * "wallpaper" shared preferences under "feed_bg_color", "feed_accent" and "last_wallpaper_id". The
 * update functions compute colors from a bitmap (via Palette) or from WallpaperColors. The reset
 * functions either clear the stored colors or write white plus a teal accent. loadScheme reads
 * those keys later and returns either a fixed light/dark CardColorScheme or one built by
 * deriveReadableScheme, which runs every text color through ensureContrast. A stored nonzero
 * wallpaper id lets later calls skip recomputing for the same wallpaper, and every write uses
 * commit = true, so it is synchronous.
 */
package com.welrovan.smart.android.core.utils

import android.app.WallpaperColors
import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import androidx.core.content.edit
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.scale
import androidx.palette.graphics.Palette
import com.welrovan.smart.android.snake.GameColor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.min

/**
 * Holds no fields; all shared state lives in the preferences file.
 */
object ThemeColors {

    /**
     * Computes on Dispatchers.Default in a fresh scope that nothing cancels. onDone always runs on
     * the main thread, whether the work was skipped, succeeded or failed.
     */
    fun updateColorsByBitmap(context: Context,
                             wallpaper:Bitmap,
                             id:Int,
                             onDone:()->Unit){
        CoroutineScope(Dispatchers.Default).launch {
            val prefs = context.getSharedPreferences("wallpaper", Context.MODE_PRIVATE)
            val oldID = prefs.getInt("last_wallpaper_id", -1)
            // An id of 0 never matches, so it always recomputes. For example, with 42 stored,
            // another call with id 42 skips.
            if (oldID == id && id != 0) {
                println("skipping bitmap color set => $id")
            }else{
                val result = computeBgAccentWallpaper(wallpaper)
                if (result != null) {
                    val (bgColor, accentColor) = result
                    // A blocking commit on the background thread means the values are on disk
                    // before onDone fires.
                    prefs.edit(commit = true) {
                        if(id != 0) putInt("last_wallpaper_id", id)
                        putInt("feed_bg_color", bgColor)
                        putInt("feed_accent", accentColor)
                    }
                    println("Updated by bitmap => $bgColor , $accentColor")
                }
            }
            withContext(Dispatchers.Main){
                onDone()
            }
        }
    }

    /**
     * Runs synchronously on the caller's thread. A null id always skips.
     */
    fun updateColorsByColors(context: Context,
                             colors:WallpaperColors?,
                             id:Int?,){
        if(colors == null) return
        val prefs = context.getSharedPreferences("wallpaper", Context.MODE_PRIVATE)
        val oldID = prefs.getInt("last_wallpaper_id", -1)
        if (id == null || (oldID == id && id != 0)) {
            println("skipping color id => $id")
        }else{
            val result = computeBgByColors(colors)
            if (result != null) {
                val (bgColor, accentColor) = result
                prefs.edit(commit = true) {
                    // Unlike the bitmap path, this stores the id even when it is 0.
                    putInt("last_wallpaper_id", id)
                    putInt("feed_bg_color", bgColor)
                    putInt("feed_accent", accentColor)
                }
                println("Updated by colors => $bgColor, $accentColor")
            }
        }
    }

    /**
     * Removing the colors makes loadScheme fall back to the GameColor values. Storing the current
     * id makes a later update for the same wallpaper skip.
     */
    fun resetColors(context: Context) {
        // The id is queried only on API 25+. An unsupported wallpaper or any thrown error yields
        // 0, and 0 leaves the stored id as it was.
        val id = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            runCatching {
                val wm = WallpaperManager.getInstance(context)
                if (wm.isWallpaperSupported) wm.getWallpaperId(WallpaperManager.FLAG_SYSTEM) else 0
            }.getOrDefault(0)
        } else 0
        val prefs = context.getSharedPreferences("wallpaper", Context.MODE_PRIVATE)
        prefs.edit(commit = true) {
            remove("feed_bg_color")
            remove("feed_accent")
            if(id != 0) putInt("last_wallpaper_id", id)
        }
    }

    /**
     * Writing Color.WHITE makes loadScheme's auto mode return the stock light or dark scheme
     * according to isDark.
     */
    fun resetColorsDefault(context: Context) {
        val id = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            runCatching {
                val wm = WallpaperManager.getInstance(context)
                if (wm.isWallpaperSupported) wm.getWallpaperId(WallpaperManager.FLAG_SYSTEM) else 0
            }.getOrDefault(0)
        } else 0
        val prefs = context.getSharedPreferences("wallpaper", Context.MODE_PRIVATE)
        prefs.edit(commit = true){
            putInt("feed_bg_color", Color.WHITE)
            putInt("feed_accent", Color.parseColor("#009688"))
            if(id != 0) putInt("last_wallpaper_id", id)
        }
    }

    /**
     * Mode 1 forces light, mode 2 forces dark, and any other value uses the stored wallpaper
     * colors.
     */
    fun loadScheme(context: Context, mode: Int, isDark: Boolean, gameColor: GameColor) : CardColorScheme {
        val prefs = context.getSharedPreferences("wallpaper", Context.MODE_PRIVATE)
        when(mode){
            1 -> {
                return defaultLight()
            }
            2 -> {
                return defaultDark()
            }
            else -> {

                // With nothing stored, the game's own background and apple colors seed the scheme.
                val bg = prefs.getInt("feed_bg_color", gameColor.colorbgGame)
                // Only an exact opaque-white value triggers this; near-white falls through to
                // deriveReadableScheme.
                if (bg == Color.WHITE) return if (isDark) defaultDark() else defaultLight()
                val accent = prefs.getInt("feed_accent", gameColor.colorApple)
                return deriveReadableScheme(bg, accent)
            }
        }
    }

    fun defaultLight() = CardColorScheme(
        cardBg = Color.WHITE,
        cardBgShadow = 0xFFE8E8E8.toInt(),
        title = 0xFF171717.toInt(),
        subtitle = 0xFF363636.toInt(),
        time = 0xFF363636.toInt(),
        source = 0xFF009688.toInt(),
        icon = 0xFF363636.toInt(),
        isDark = false
    )

    fun defaultDark() = CardColorScheme(
        cardBg = 0xFF232323.toInt(),
        cardBgShadow = 0xFF000000.toInt(),
        title = 0xFFFFFFFF.toInt(),
        subtitle = 0xFFC2C2C2.toInt(),
        time = 0xFFC2C2C2.toInt(),
        source = 0xFF009688.toInt(),
        icon = 0xFFC2C2C2.toInt(),
        isDark = true
    )


    /**
     * Builds a contrast-safe scheme from a bg + accent seed.
     */
    private fun deriveReadableScheme(
        bgIn: Int,
        accentIn: Int,
    ): CardColorScheme {
        // For example, 0xFF2B2B2B has a luminance of about 0.024, so it counts as dark and gets
        // white text.
        val dark = ColorUtils.calculateLuminance(bgIn) < 0.33

        val neutralTop = if (dark) 0xFFFFFFFF.toInt()  else 0xFF000000.toInt()

        val textPrimary   = ensureContrast(neutralTop, bgIn, 4.5)
        // setAlpha(…, 0.82f) gives alpha 209. ensureContrast composites that over bg first, so the
        // ratio is measured on the color actually seen.
        val textSecondary = ensureContrast(setAlpha(textPrimary, 0.82f), bgIn, 3.2)
        val textMeta      = ensureContrast(setAlpha(textPrimary, 0.64f), bgIn, 3.0)
        val ratingUp      = ensureContrast(accentIn, bgIn, 3.0)
        val ratingDown    = ensureContrast(textPrimary, bgIn, 3.0)
        // The lightened or darkened bg is stored as cardBgShadow, not as the card background.
        val cardSurface   = if (dark) darkenColor( bgIn, 0.18f) else lightenColor(bgIn, 0.15f)

        return CardColorScheme(
            cardBg = bgIn,
            cardBgShadow = cardSurface,
            title = textPrimary,
            subtitle = textSecondary,
            time = textMeta,
            source = ratingUp,
            icon = ratingDown,
            isDark = dark
        )
    }

    // ---------- Seeds from Palette / Wallpaper ----------

    private fun computeBgAccent(context: Context, wallpaper: Bitmap?): Pair<Int, Int>? {
        // Given a bitmap, it downscales to 96 px high before running Palette. Without one, it
        // reads the system WallpaperColors on API 31+ and returns null below that. Any exception
        // yields null.
        val defaultBlackFeed = 0xFF2B2B2B
        return try {
            if (wallpaper != null){
                // The aspect ratio is kept; for example, 1080x2400 scales by 0.04 to 43x96.
                val small = downscale(wallpaper, 96)
                val p = Palette.from(small).generate()

                val dominant = p.getDominantColor(defaultBlackFeed.toInt())
                val bg = dim(dominant, 0.10f)

                // The accent comes from the first swatch present in the order vibrant, light
                // vibrant, dark vibrant, muted. fallbackAccent is used only when all four are
                // missing.
                val accent = listOfNotNull(
                    p.vibrantSwatch?.rgb,
                    p.lightVibrantSwatch?.rgb,
                    p.darkVibrantSwatch?.rgb,
                    p.mutedSwatch?.rgb
                ).firstOrNull() ?: fallbackAccent(dominant)
                bg to accent
            }else{
                val wm = context.getSystemService(Context.WALLPAPER_SERVICE) as WallpaperManager
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !wm.isWallpaperSupported)
                    return null

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val wc = wm.getWallpaperColors(WallpaperManager.FLAG_SYSTEM) ?: return null
                    val primary = wc.primaryColor?.toArgb() ?: defaultBlackFeed.toInt()
                    // Missing secondary or tertiary colors are synthesized by rotating the primary
                    // hue 18° each way.
                    val secondary = wc.secondaryColor?.toArgb() ?: shiftHue(primary, +18f)
                    val tertiary = wc.tertiaryColor?.toArgb() ?: shiftHue(primary, -18f)
                    val bg = dim(primary, 0.08f)
                    val accent = moreSaturated(secondary, tertiary)
                    bg to accent
                } else {
                    null
                }
            }
        }catch (_: Exception){
            null
        }
    }


    /**
     * Same derivation as the WallpaperColors branch above. primaryColor is non-null in
     * WallpaperColors, so no default is needed.
     */
    private fun computeBgByColors(wc: WallpaperColors): Pair<Int, Int>? {
        return try {
            val primary = wc.primaryColor.toArgb()
            val secondary = wc.secondaryColor?.toArgb() ?: shiftHue(primary, +18f)
            val tertiary = wc.tertiaryColor?.toArgb() ?: shiftHue(primary, -18f)
            val bg = dim(primary, 0.08f)
            val accent = moreSaturated(secondary, tertiary)
            bg to accent
        }catch ( e: Exception) {
            null
        }
    }

    /**
     * Runs Palette on the full-size bitmap without downscaling. 0xFF2B2B2B is the dominant color
     * when Palette finds none.
     */
    private fun computeBgAccentWallpaper(bitmap: Bitmap): Pair<Int, Int>? {
        return try {
            val palette = Palette.from(bitmap).generate()
            val dominant = palette.getDominantColor(0xFF2B2B2B.toInt())
            val background = dim(dominant, 0.10f)

            val accent = listOfNotNull(
                palette.vibrantSwatch?.rgb,
                palette.lightVibrantSwatch?.rgb,
                palette.darkVibrantSwatch?.rgb,
                palette.mutedSwatch?.rgb
            ).firstOrNull() ?: fallbackAccent(dominant)

            background to accent
        } catch (e: Exception) {
            null
        }
    }


    private fun lightenColor(color: Int, amount: Float): Int {
        val hsl = FloatArray(3)
        ColorUtils.colorToHSL(color, hsl)
        // Lightness is clamped, so a color already at L=0.95 with amount 0.15 ends at white.
        hsl[2] = (hsl[2] + amount).coerceIn(0f, 1f) // Increase lightness
        return ColorUtils.HSLToColor(hsl)
    }

    private fun darkenColor(color: Int, amount: Float): Int {
        val hsl = FloatArray(3)
        ColorUtils.colorToHSL(color, hsl)
        hsl[2] = (hsl[2] - amount).coerceIn(0f, 1f) // Decrease lightness
        return ColorUtils.HSLToColor(hsl)
    }

    private fun downscale(src: Bitmap, targetH: Int): Bitmap {
        // The height always becomes targetH (at least 1), and the width is at least 1 px.
        val scale = targetH.toFloat() / src.height
        val w = max(1, (src.width * scale).toInt())
        val h = max(1, targetH)
        // Returns the same Bitmap instance when no resize is needed.
        return if (w == src.width && h == src.height) src else src.scale(w, h)
    }

    private fun dim(color: Int, amount: Float): Int {
        val hsl = FloatArray(3); ColorUtils.colorToHSL(color, hsl)
        hsl[2] = (hsl[2] - amount).coerceIn(0f, 1f)
        return ColorUtils.HSLToColor(hsl)
    }

    private fun shiftHue(color: Int, deg: Float): Int {
        val hsl = FloatArray(3); ColorUtils.colorToHSL(color, hsl)
        // Kotlin's % keeps the sign, so 10° shifted by -18° gives -8°, which the next line wraps
        // to 352°.
        hsl[0] = (hsl[0] + deg) % 360f
        if (hsl[0] < 0f) hsl[0] += 360f
        return ColorUtils.HSLToColor(hsl)
    }

    private fun moreSaturated(a: Int, b: Int): Int {
        val ha = FloatArray(3); val hb = FloatArray(3)
        ColorUtils.colorToHSL(a, ha); ColorUtils.colorToHSL(b, hb)
        // Ties go to a.
        return if (ha[1] >= hb[1]) a else b
    }

    /** Fallback accent if no swatch, derived from the dominant: boost sat a bit and push toward mid-luma. */
    private fun fallbackAccent(base: Int): Int {
        val hsl = FloatArray(3); ColorUtils.colorToHSL(base, hsl)
        hsl[1] = min(1f, hsl[1] + 0.25f)           // fuller accent
        // Pushes lightness toward the middle: L 0.3 becomes 0.45 and L 0.7 becomes 0.55.
        // Saturation 0.4 becomes 0.65.
        hsl[2] = if (hsl[2] < 0.5f) min(1f, hsl[2] + 0.15f) else max(0f, hsl[2] - 0.15f)
        return ColorUtils.HSLToColor(hsl)
    }

    private fun setAlpha(color: Int, alpha: Float): Int {
        // Alpha is clamped to 0..1 and truncated, so 0.64 gives 163.
        val a = (min(1f, max(0f, alpha)) * 255).toInt()
        // Replaces any existing alpha rather than scaling it.
        return (color and 0x00FFFFFF) or (a shl 24)
    }

    /** Adjust color lightness (HSL lightness) to meet target contrast against `bg`. */
    private fun ensureContrast(fgIn: Int, bg: Int, minRatio: Double): Int {
        // A translucent foreground is first flattened over bg, so the result is opaque. It then
        // steps HSL lightness up and down by 0.05 for up to 18 rounds. It returns the first
        // candidate meeting minRatio, trying lighter before darker in each round, or else the
        // highest-ratio color seen.
        var fg = fgIn
        // Resolve alpha over bg
        if (Color.alpha(fg) < 255) fg = ColorUtils.compositeColors(fg, bg)

        // Colors that already pass come back unchanged, apart from alpha compositing.
        if (ColorUtils.calculateContrast(fg, bg) >= minRatio) return fg

        val hsl = FloatArray(3); ColorUtils.colorToHSL(fg, hsl)
        val lighten = hsl.clone()
        val darken = hsl.clone()

        // Nudge lightness up/down until we hit target
        var best = fg
        var bestRatio = ColorUtils.calculateContrast(best, bg)
        // Eighteen steps of 0.05 span 0.9 of lightness, so either direction reaches the clamp at 0
        // or 1. Further steps then repeat the same color.
        repeat(18) {
            // try lighten
            lighten[2] = (lighten[2] + 0.05f).coerceIn(0f, 1f)
            val l = ColorUtils.HSLToColor(lighten)
            val rl = ColorUtils.calculateContrast(l, bg)
            if (rl >= minRatio) return l
            if (rl > bestRatio) { best = l; bestRatio = rl }

            // try darken
            darken[2] = (darken[2] - 0.05f).coerceIn(0f, 1f)
            val d = ColorUtils.HSLToColor(darken)
            val rd = ColorUtils.calculateContrast(d, bg)
            if (rd >= minRatio) return d
            if (rd > bestRatio) { best = d; bestRatio = rd }
        }
        return best
    }
}
