package com.welrovan.smart.android.dytheme.repository

import android.content.Context
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.utils.getAppDir
import com.welrovan.smart.android.dytheme.utils.isInstalled
import com.welrovan.smart.android.settings.AppSettings
import java.io.File

/** This device's state of the catalogue items: viewed, liked, wish-listed, downloaded. */
object DyLocalPrefRepository {
    /**
     * Renaming this file name drops every stored mark.
     */
    private const val PREFS = "dy_local_prefs"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The key is the kind, the enum constant's name and the id, e.g. liked_<name>_42; renaming a
     * TagType constant orphans its stored flags.
     */
    private fun key(what: String, type: TagType, id: Int) = "${what}_${type.name}_$id"

    /**
     * This stores the given value as it is; it does not flip the stored one.
     */
    fun toggleLiked(context: Context, type: TagType, id: Int, liked: Boolean) {
        prefs(context).edit().putBoolean(key("liked", type, id), liked).apply()
    }

    fun isLiked(context: Context, type: TagType, id: Int) = prefs(context).getBoolean(key("liked", type, id), false)

    /**
     * This only ever sets the flag; nothing here clears a viewed mark.
     */
    fun toggleViewed(context: Context, type: TagType, id: Int) {
        prefs(context).edit().putBoolean(key("viewed", type, id), true).apply()
    }

    fun isInWishList(context: Context, type: TagType, id: Int) = prefs(context).getBoolean(key("wish", type, id), false)

    /** A theme counts as downloaded once its file is here or its package is installed. */
    fun isDownloadedTheme(context: Context, packageName: String) =
        File(getAppDir(context, "theme"), packageName).exists() || isInstalled(context, packageName)

    /**
     * Only wallpaper.jpg inside the uuid's folder counts; other files there do not.
     */
    fun isDownloadedWallpaper(context: Context, uuid: String) =
        File(File(getAppDir(context, "wallpaper"), uuid), "wallpaper.jpg").exists()

    /** The system's id of the wallpaper set from this download, -1 when it was never set. */
    fun getWallpaperId(context: Context, uuid: String) = prefs(context).getInt("wallpaper_id_$uuid", -1)

    fun getIconPack(context: Context): String? = AppSettings.get(context).iconPack
}
