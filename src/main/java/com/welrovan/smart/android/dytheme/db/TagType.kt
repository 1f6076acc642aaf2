package com.welrovan.smart.android.dytheme.db

/** Which catalogue a master row (tag, category, colour) or a local preference belongs to. */
enum class TagType {
    /**
     * Stored by name in the tagType columns and read back with valueOf. Renaming a constant makes
     * existing rows throw on read.
     */
    Theme, Wallpaper
}
