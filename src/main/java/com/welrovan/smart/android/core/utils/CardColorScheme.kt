package com.welrovan.smart.android.core.utils

/**
 * Groups the seven ARGB colors for one card; isDark records whether the card surface itself is
 * dark, not the system theme.
 */
data class CardColorScheme(
    val cardBg: Int,       // ARGB — card background
    val cardBgShadow: Int, // ARGB — card shadow
    val title: Int,        // ARGB — headline color
    val subtitle: Int,     // ARGB — summary / body color
    val time: Int,         // ARGB — time label color
    val source: Int,       // ARGB — source label color
    val icon: Int,         // ARGB — icon color
    val isDark: Boolean    // true = dark card surface
)
