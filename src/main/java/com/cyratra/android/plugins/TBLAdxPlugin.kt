/*
 * Wraps a plugin object found at runtime and calls three of its methods by reflection; the methods
 * are looked up once, by name, in the constructor. Construction also subscribes to configuration
 * changes. The first onReady or onError reply unsubscribes, so the configuration is read only
 * once, and onReady may turn on uncaught clicks in the wrapped plugin. Each reflective call
 * catches and logs its exception instead of throwing, and the getter returns false when the call
 * fails.
 */
package com.cyratra.android.plugins

import android.webkit.WebView
import com.cyratra.android.TBLWebView
import com.cyratra.android.global_components.TBLOnReadyListener
import com.cyratra.android.global_components.configuration.TBLConfigManager
import com.cyratra.android.utils.TBLLogger
import java.lang.reflect.Method

class TBLAdxPlugin(serviceLoadedPlugin: Any, tblConfigManager: TBLConfigManager) :
    TBLOnReadyListener {

    companion object {
        @JvmStatic
        val TAG: String = TBLAdxPlugin::class.java.simpleName
    }

    private val taboolaAdxPlugin: Any = serviceLoadedPlugin
    private val configManager: TBLConfigManager = tblConfigManager
    private var configureWebViewMethod: Method? = null
    private var enableOpeningUncaughtClicksMethod: Method? = null
    private var getEnableOpeningUncaughtClicksMethod: Method? = null

    /**
     * getMethod throws NoSuchMethodException when the plugin has no public method with that name
     * and signature, so construction fails and no wrapper is made.
     */
    init {
        configManager.subscribeToConfigurationChanges(this)
        configureWebViewMethod = taboolaAdxPlugin.javaClass.getMethod("configureWebView", WebView::class.java)
        enableOpeningUncaughtClicksMethod = taboolaAdxPlugin.javaClass.getMethod("enableOpeningUncaughtMLClicksInCCTab")
        getEnableOpeningUncaughtClicksMethod = taboolaAdxPlugin.javaClass.getMethod("getEnableOpeningUncaughtMLClicksInCCTab")
    }

    fun addAdXRelatedConfigurationsToWebView(tblWebView: TBLWebView) {
        try {
            configureWebViewMethod?.invoke(taboolaAdxPlugin, tblWebView)
        } catch (e: Exception) {
            TBLLogger.e(TAG, e.localizedMessage)
        }
    }

    fun enableOpeningUncaughtMLClicksInCCTab() {
        try {
            enableOpeningUncaughtClicksMethod?.invoke(taboolaAdxPlugin)
        } catch (e: Exception) {
            TBLLogger.e(TAG, e.localizedMessage)
        }
    }

    fun isOpeningUncaughtMLClicksInCCTabEnabled(): Boolean {
        try {
            // A null or non-Boolean result makes the cast throw, and the catch below then returns
            // false.
            return getEnableOpeningUncaughtClicksMethod?.invoke(taboolaAdxPlugin) as Boolean
        } catch (e: Exception) {
            TBLLogger.e(TAG, e.localizedMessage)
        }
        return false
    }

    override fun onReady() {
        // The key defaults to false, so a missing value leaves the feature off.
        val adxConfig = configManager.getConfigValue("openMLUncaughtClicksInCCTab", false)
        if (adxConfig) {
            enableOpeningUncaughtMLClicksInCCTab()
        }
        configManager.unsubscribeFromConfigurationChanges(this)
    }

    override fun onError(error: String?) {
        TBLLogger.e(TAG, error ?: "There was an error getting the configuration")
        configManager.unsubscribeFromConfigurationChanges(this)
    }
}
