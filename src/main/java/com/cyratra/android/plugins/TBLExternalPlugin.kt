/*
 * Closed set of loadable plugins, each naming its service type by class name.
 */
package com.cyratra.android.plugins

sealed class TBLExternalPlugin(val className: String) {
    object TaboolaAdxPlugin : TBLExternalPlugin("com.cyratra.taboola_adx.TaboolaAdxPlugin")
}
