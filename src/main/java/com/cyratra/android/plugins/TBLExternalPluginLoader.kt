/*
 * Finds a plugin implementation through ServiceLoader, keeps it wrapped in TBLAdxPlugin and
 * forwards three calls to it. Until loadPlugin succeeds, the forwarding methods do nothing and the
 * getter returns false.
 */
package com.cyratra.android.plugins

import com.cyratra.android.TBLWebView
import com.cyratra.android.global_components.configuration.TBLConfigManager
import com.cyratra.android.utils.TBLLogger
import java.util.ServiceLoader

class TBLExternalPluginLoader(tblConfigManager: TBLConfigManager) {

    companion object {
        @JvmStatic
        val TAG: String = TBLExternalPluginLoader::class.java.simpleName
    }

    private var serviceLoader: ServiceLoader<*>? = null
    private var taboolaAdxPlugin: TBLAdxPlugin? = null
    private val configManager: TBLConfigManager = tblConfigManager

    /**
     * A missing class makes Class.forName throw. That exception, or one thrown by the wrapper's
     * constructor, is logged at debug level and leaves the plugin unset.
     */
    fun loadPlugin(moduleName: TBLExternalPlugin) {
        try {
            // Load the SPI
            val loadServiceLoader = ServiceLoader.load(Class.forName(moduleName.className))
            serviceLoader = loadServiceLoader

            // Only the first provider found is used; when there is none, a debug message is logged
            // instead.
            loadServiceLoader.firstOrNull()?.also {
                when (moduleName) {
                    is TBLExternalPlugin.TaboolaAdxPlugin -> taboolaAdxPlugin = TBLAdxPlugin(it, configManager)
                }
            } ?: run {
                TBLLogger.d(TAG, "Plugin interface not found ${moduleName.className}")
            }
        } catch (e: Exception) {
            TBLLogger.d(TAG, e.localizedMessage)
        }
    }

    fun addAdXRelatedConfigurationsToWebView(webView: TBLWebView) {
        taboolaAdxPlugin?.addAdXRelatedConfigurationsToWebView(webView)
    }

    fun enableOpeningUncaughtMLClicksInCCTab() {
        taboolaAdxPlugin?.enableOpeningUncaughtMLClicksInCCTab()
    }

    fun isOpeningUncaughtMLClicksInCCTabEnabled(): Boolean {
        return taboolaAdxPlugin?.isOpeningUncaughtMLClicksInCCTabEnabled() ?: false
    }
}
