package com.welrovan.smart.android.core.utils

import android.content.Context
import org.json.JSONObject

/**
 * The smart folders: each folder name with the packages it gathers, read from
 * assets/smart_folders.json.
 */
object FolderDb {
    private const val FILE = "smart_folders.json"

    fun getAllApps(context: Context): Map<String, List<String>> {
        // Throws when the asset is missing, is not a JSON object, or holds a value that is not an
        // array of strings.
        val json = context.assets.open(FILE).bufferedReader().use { it.readText() }
        val root = JSONObject(json)
        // The linked map keeps the folders in the order keys() gives them.
        val folders = LinkedHashMap<String, List<String>>()
        for (name in root.keys()) {
            val packages = root.getJSONArray(name)
            folders[name] = (0 until packages.length()).map { packages.getString(it) }
        }
        return folders
    }
}
