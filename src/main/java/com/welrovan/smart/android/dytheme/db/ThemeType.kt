package com.welrovan.smart.android.dytheme.db

/**
 * Where a theme comes from: the theme server's own catalogue, a theme package listed by the Play
 * Store sources, or the launcher's built-in themes.
 */
enum class ThemeType {
    /**
     * Stored by name in themeType. A renamed or removed constant reads back as Dy through
     * DyConverters.
     */
    Dy, PlayStore, System
}
