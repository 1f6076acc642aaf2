/*
 * Guards every read and write of ThemeSettings. Getters return the given default and setters do
 * nothing when any Throwable is raised, including one from ThemeSettings.get() itself.
 */
package com.welrovan.smart.android.settings.ui

import com.welrovan.smart.android.settings.ThemeSettings

internal object ThemeAccessor {

    /**
     * Custom getter with no backing field, so ThemeSettings.get() runs on every access, inside
     * each caller's try.
     */
    private val ts get() = ThemeSettings.get()

    /**
     * For example, getColor(key, 0) returns 0 if the lookup or ThemeSettings.get() throws.
     */
    fun getColor(key: String, defaultColor: Int): Int {
        return try {
            ts.getColor(key, defaultColor)
        } catch (_: Throwable) {
            defaultColor
        }
    }

    fun setColor(key: String, value: Int) {
        try {
            ts.setColor(key, value)
        } catch (_: Throwable) { }
    }

    fun getBool(key: String, defaultV: Boolean): Boolean {
        return try {
            ts.getBool(key, defaultV)
        } catch (_: Throwable) {
            defaultV
        }
    }

    fun setBool(key: String, value: Boolean) {
        try {
            ts.setBool(key, value)
        } catch (_: Throwable) { }
    }

    fun getString(key: String, defaultV: String): String {
        return try {
            ts.getString(key, defaultV)
        } catch (_: Throwable) {
            defaultV
        }
    }

    fun setString(key: String, value: String) {
        try {
            ts.setString(key, value)
        } catch (_: Throwable) { }
    }
}
