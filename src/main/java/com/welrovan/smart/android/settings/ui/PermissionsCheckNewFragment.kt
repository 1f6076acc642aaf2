/*
 * Shows a list of permission rows and keeps each row's allowed or denied icon in step with the
 * system. onCreateView fills permissionMap through updatePermissions, and initLayout inflates one
 * row per entry. Runtime permissions go into the main container, and special accesses, which carry
 * string tags, go into the special container. A tap calls Permission.onClick, which re-reads the
 * state and then shows a toast, opens a settings screen or dialog, or requests the runtime
 * permission with code 991 plus the key's ordinal. Permission results, activity results and the
 * two settings observers all call updateState and then updateUI on the rows they affect. Granting
 * Contacts also reloads contacts, and granting Location marks the weather as changed.
 */
package com.welrovan.smart.android.settings.ui

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.welrovan.smart.android.R
import com.welrovan.smart.android.applock.AccessibilityUtils
import com.welrovan.smart.android.screenlock.NLService
import com.welrovan.smart.android.screenlock.locker.INotificationController
import com.welrovan.smart.android.search.utils.DataHandler
import com.welrovan.smart.android.utils.PermissionUtils
import com.welrovan.smart.android.utils.SettingsObserver
import com.welrovan.smart.android.weather.WeatherActivity
import com.welrovan.smart.android.wizard.DialogUtils

import java.util.HashMap

class PermissionsCheckNewFragment : BaseSettingFragment() {

    /**
     * Ordinals act as request-code offsets: Phone 0 gives 991, Location 1 gives 992 and Contacts 2
     * gives 993. Storage_PNotification holds the post-notifications permission on API 33 and up
     * and the read-storage permission below it.
     */
    enum class PermissionKey {
        Phone,
        Location,
        Contacts,
        Storage_PNotification,
        Write,
        Notification,
        Battery,
        Accessibility,
    }

    /**
     * At most one of these two observers is set at a time: onCreateView picks which one, and
     * onDestroyView clears both.
     */
    private var accessibilityServiceObserver: AccessibilityServiceObserver? = null
    private var mIconBadgingObserver: IconBadgingObserver? = null

    private var mainView: LinearLayout? = null
    private var specialView: LinearLayout? = null

    /**
     * Keys map to rows. Below API 23 only Notification, Battery and Accessibility are added.
     * HashMap does not keep enum order, so rows appear in the map's iteration order.
     */
    private val permissionMap = HashMap<PermissionKey, Permission>()

    /**
     * Holds a row's resource ids and its permission string. For runtime rows that string is a
     * manifest permission, and for special-access rows it is a tag such as "Write" or
     * "BatteryOpt".
     */
    inner class Permission {

        // Last result of updateState; onClick reads it right after refreshing.
        private var check: Boolean = false
        // Status icon of the row. It stays null until updateView runs, and updateUI does nothing
        // while it is null.
        private var parent: ImageView? = null

        val textId: Int
        val iconId: Int
        val descId: Int
        val specialAccess: Boolean
        val permission: String

        constructor(textId: Int, iconId: Int, descId: Int, permission: String) {
            this.textId = textId
            this.iconId = iconId
            this.descId = descId
            this.permission = permission
            specialAccess = false
        }

        constructor(textId: Int, iconId: Int, descId: Int, permission: String, specialAccess: Boolean) {
            this.textId = textId
            this.iconId = iconId
            this.descId = descId
            this.permission = permission
            this.specialAccess = specialAccess
        }

        fun updateView(parent: ImageView) {
            this.parent = parent
        }

        fun updateUI(flag: Boolean) {
            parent?.setImageResource(if (flag) R.drawable.ic_settings_allowed else R.drawable.ic_settings_denied_close)
        }

        // Re-queries the system, stores the result in check and returns it. Each special tag goes
        // to its own check, while an unknown tag or a non-special row falls through to
        // hasPermission.
        fun updateState(activity: Activity): Boolean {
            check = if (specialAccess) {
                when (permission) {
                    "BatteryOpt" -> PermissionUtils.isBatteryOptimizationDisabled(activity)
                    "Accessibility" -> AccessibilityUtils.isAccessibilityServiceEnabled(activity)
                    "Write" -> PermissionUtils.canWrite(activity)
                    "Access" -> PermissionUtils.hasNotification(activity)
                    else -> {
                        PermissionUtils.hasPermission(activity, permission)
                    }
                }
            } else {
                PermissionUtils.hasPermission(activity, permission)
            }
            return check
        }

        // req is the key's ordinal, so a runtime request for Location uses code 992. Nothing
        // happens once the fragment has no activity.
        fun onClick(fragment: Fragment, req: Int) {
            val activity = fragment.activity ?: return
            updateState(activity)
            if (check) {
                Toast.makeText(activity, "Permission already allowed", Toast.LENGTH_LONG).show()
                return
            }

            // Each special tag opens its own screen or dialog. Only the accessibility dialog gets
            // a request code here, 996, which onActivityResultHandle maps back to the
            // Accessibility row.
            when (permission) {
                "BatteryOpt" -> PermissionUtils.openBatteryOptimization(activity)
                "Accessibility" -> DialogUtils.showLockAccessibilityDialog(activity, 996)
                "Write" -> PermissionUtils.showAlertForLockScreenWrite(activity)
                "Access" -> PermissionUtils.showNotificationDialog(activity, null)

                else -> {
                    // When checkPermission reports DISABLE, the user gets a toast naming the row's
                    // title and then the app settings screen, instead of a system prompt.
                    if (PermissionUtils.checkPermission(activity, permission) == PermissionUtils.PermissionState.DISABLE) {
                        Toast.makeText(activity, activity.getString(R.string.msg_toast_permission, activity.getString(textId)), Toast.LENGTH_LONG).show()
                        PermissionUtils.openSetting(activity)
                    } else {
                        // Below API 23 nothing is requested. On those versions the map holds only
                        // special-access rows, whose tags are all handled above, so this branch is
                        // not reached.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            fragment.requestPermissions(arrayOf(permission), 991 + req)
                        }
                    }
                }
            }
        }

    }

    /**
     * Builds the rows first, then watches at most one secure setting. It watches accessibility
     * services while that access is off, and otherwise watches notification listeners while
     * notification access is off. With both already on, no observer is registered.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_permissions_check, container, false)

        mainView = view.findViewById(R.id.lin_main)
        specialView = view.findViewById(R.id.lin_special)

        updatePermissions()

        // Without an activity the rows exist but no observer is registered.
        val activity = activity ?: return view
        if (!AccessibilityUtils.isAccessibilityServiceEnabled(activity)) {
            accessibilityServiceObserver = AccessibilityServiceObserver(activity, this)
            accessibilityServiceObserver?.register(ACCESSIBILITY_KEY)
        } else if (!PermissionUtils.hasNotification(activity)) {
            mIconBadgingObserver = IconBadgingObserver(activity.contentResolver, this)
            mIconBadgingObserver?.register(NOTIFICATION_ENABLED_LISTENERS)
        }

        return view
    }

    private fun updatePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionMap[PermissionKey.Phone] = Permission(
                R.string.permission_title_phone,
                R.drawable.ic_call_black_24dp,
                R.string.permission_desc_phone,
                Manifest.permission.READ_PHONE_STATE
            )
            permissionMap[PermissionKey.Location] = Permission(
                R.string.permission_title_location,
                R.drawable.ic_place_black_24dp,
                R.string.permission_desc_location,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            permissionMap[PermissionKey.Contacts] = Permission(
                R.string.permission_title_contact,
                R.drawable.ic_contacts_black_24dp,
                R.string.permission_desc_contact,
                Manifest.permission.READ_CONTACTS
            )

            // The same key holds a different permission by API level, so the row keeps one ordinal
            // whichever permission it holds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissionMap[PermissionKey.Storage_PNotification] = Permission(
                    R.string.permission_title_post_notification,
                    R.drawable.ic_notifications_active,
                    R.string.permission_desc_post_notification,
                    Manifest.permission.POST_NOTIFICATIONS
                )
            } else {
                permissionMap[PermissionKey.Storage_PNotification] = Permission(
                    R.string.permission_title_storage,
                    R.drawable.ic_folder_black_24dp,
                    R.string.permission_desc_storage,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            }
            // Write takes the special-access path and is added only from API 23.
            permissionMap[PermissionKey.Write] = Permission(
                R.string.permission_title_writesetting,
                R.drawable.ic_settings_applications_black_24dp,
                R.string.permission_desc_writesetting,
                "Write",
                true
            )
        }
        permissionMap[PermissionKey.Notification] = Permission(
            R.string.permission_title_read_notification,
            R.drawable.ic_settings_badge,
            R.string.permission_desc_read_notification,
            "Access",
            true
        )
        permissionMap[PermissionKey.Battery] = Permission(
            R.string.permission_title_nokill,
            R.drawable.icon_battery_optimal,
            R.string.permission_desc_nokill,
            "BatteryOpt",
            true
        )
        permissionMap[PermissionKey.Accessibility] = Permission(
            R.string.permission_title_accessibility,
            R.drawable.ic_accessibility,
            R.string.permission_desc_accessibility,
            "Accessibility",
            true
        )

        // Each entry passes its ordinal, which becomes the runtime request-code offset on a tap.
        permissionMap.keys.forEach { permissionKey ->
            val permission = permissionMap[permissionKey] ?: return@forEach
            initLayout(permission, permissionKey.ordinal)
        }
    }

    private fun initLayout(permission: Permission, ordinal: Int) {
        // Special-access rows go to specialView and runtime rows to mainView. If that container
        // was not found, no row is made.
        val rootView = if (permission.specialAccess) specialView else mainView
        rootView ?: return
        val view = layoutInflater.inflate(R.layout.layout_item_permission, rootView, false)
        val title: TextView = view.findViewById(R.id.title_perm)
        val subtitle: TextView = view.findViewById(R.id.subtitle_perm)
        val status: ImageView = view.findViewById(R.id.image_check)
        val image: ImageView = view.findViewById(R.id.image_icon)

        // The row is attached before the activity check, so with no activity it stays without
        // title, icon, state or click handler.
        rootView.addView(view)

        // Must come before updateUI, which needs the status icon to draw anything.
        permission.updateView(status)

        val activity = activity ?: return
        permission.updateUI(permission.updateState(activity))
        title.setText(permission.textId)
        subtitle.setText(permission.descId)
        image.setImageResource(permission.iconId)

        val lin: View = view.findViewById(R.id.lin_click)
        lin.setOnClickListener {
            permission.onClick(this, ordinal)
        }
    }

    /**
     * Matches rows by permission name, not by request code, and only among runtime rows. Special
     * rows update through activity results or the observers.
     */
    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val activity = activity ?: return

        permissionMap.keys.forEach {
            val permission = permissionMap[it] ?: return
            if (!permission.specialAccess) {
                if (permissions.contains(permission.permission)) {
                    val newState = permission.updateState(activity)
                    permission.updateUI(newState)
                    // A granted Contacts permission reloads contacts, and a granted Location
                    // permission marks the weather as changed. A denial only updates the icon.
                    if (newState && it == PermissionKey.Contacts) {
                        DataHandler.reloadAllContacts()
                    } else {
                        if (newState && it == PermissionKey.Location) {
                            WeatherActivity.isWeatherChanged = true
                        }
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        onActivityResultHandle(requestCode, resultCode, data)
    }


    /**
     * Maps fixed request codes to special rows and refreshes them. Any other code is read as 991
     * plus a key ordinal.
     */
    fun onActivityResultHandle(requestCode: Int, resultCode: Int, data: Intent?) {
        val activity = activity ?: return
        when (requestCode) {
            996 -> {
                val permission = permissionMap[PermissionKey.Accessibility] ?: return
                permission.updateUI(permission.updateState(activity))
            }

            994 -> {
                val permission = permissionMap[PermissionKey.Write] ?: return
                permission.updateUI(permission.updateState(activity))
            }

            113 -> {
                val permission = permissionMap[PermissionKey.Battery] ?: return
                permission.updateUI(permission.updateState(activity))
            }

            998 -> {
                val permission = permissionMap[PermissionKey.Notification] ?: return
                permission.updateUI(permission.updateState(activity))
            }

            else -> {
                // For example, 993 gives ordinal 2, Contacts. A code below 991 gives a negative
                // index, and the array access then throws inside the try.
                val index = requestCode - 991
                print("ActivityResult index")
                // An index past the end of the keys is dropped here.
                if (index >= PermissionKey.values().size) return

                try {
                    val permissionKey = PermissionKey.values()[index]
                    print("\t $permissionKey ")
                    // A key with no row ends here, such as Phone below API 23.
                    val permission = permissionMap[permissionKey] ?: return
                    print("\t " + permission.permission)
                    val newState = permission.updateState(activity)
                    println("\t $newState")
                    permission.updateUI(newState)
                    if (newState && permissionKey == PermissionKey.Contacts) {
                        DataHandler.reloadAllContacts()
                    } else {
                        if (newState && permissionKey == PermissionKey.Location) {
                            WeatherActivity.isWeatherChanged = true
                        }
                    }
                } catch (e: Exception) {
                    //ignore
                }
            }
        }
    }

    /**
     * Uses the same fixed codes as onActivityResultHandle. Code 997 refreshes every row with the
     * same Contacts and Location follow-ups, and codes outside these cases are ignored.
     */
    fun onRequestPermissionsResultHandle(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val activity = activity ?: return

        when (requestCode) {
            996 -> {
                val permission = permissionMap[PermissionKey.Accessibility] ?: return
                permission.updateUI(permission.updateState(activity))
            }

            994 -> {
                val permission = permissionMap[PermissionKey.Write] ?: return
                permission.updateUI(permission.updateState(activity))
            }

            113 -> {
                val permission = permissionMap[PermissionKey.Battery] ?: return
                permission.updateUI(permission.updateState(activity))
            }

            998 -> {
                val permission = permissionMap[PermissionKey.Notification] ?: return
                permission.updateUI(permission.updateState(activity))
            }

            997 -> {
                // Refreshes each row in map order, special and runtime alike.
                permissionMap.keys.forEach {
                    print("\t $it ")
                    val permission = permissionMap[it] ?: return
                    print("\t " + permission.permission)
                    val newState = permission.updateState(activity)
                    println("\t $newState")
                    permission.updateUI(newState)
                    if (newState && it == PermissionKey.Contacts) {
                        DataHandler.reloadAllContacts()
                    } else {
                        if (newState && it == PermissionKey.Location) {
                            WeatherActivity.isWeatherChanged = true
                        }
                    }
                }
            }

        }
    }

    /**
     * Observers are unregistered before super.onDestroyView, so no settings callback reaches this
     * fragment after its view is gone, and a rebuilt view registers them anew.
     */
    override fun onDestroyView() {
        accessibilityServiceObserver?.unregister()
        accessibilityServiceObserver = null

        mIconBadgingObserver?.unregister()
        mIconBadgingObserver = null
        super.onDestroyView()
    }

    /**
     * isEnabled is not used; the row's state is re-read through updateState instead.
     */
    fun onNotificationSettingChanged(isEnabled: Boolean) {
        val activity = activity ?: return
        val permission = permissionMap[PermissionKey.Notification] ?: return
        permission.updateUI(permission.updateState(activity))
    }

    /**
     * Called by AccessibilityServiceObserver on each change; re-reads only the Accessibility row.
     */
    private fun updateAdvanced() {
        val activity = activity ?: return
        val permission = permissionMap[PermissionKey.Accessibility] ?: return
        permission.updateUI(permission.updateState(activity))
    }

    /**
     * Any change of the watched secure key refreshes the Accessibility row, whatever
     * keySettingEnabled says.
     */
    class AccessibilityServiceObserver(context: Context, private val fragment: PermissionsCheckNewFragment) : SettingsObserver.Secure(context.contentResolver) {
        override fun onSettingChanged(keySettingEnabled: Boolean) {
            fragment.updateAdvanced()
        }
    }

    /**
     * Works out whether NLService is among the enabled notification listeners, though the fragment
     * then re-reads the state itself.
     */
    private class IconBadgingObserver(private val mResolver: ContentResolver, private val fragment: PermissionsCheckNewFragment) : SettingsObserver.Secure(mResolver) {

        /**
         * Set at construction, which needs an attached activity. onCreateView builds this observer
         * only after its activity check.
         */
        private var serviceEnabled: Boolean = INotificationController.isEnabled(fragment.requireActivity())

        /**
         * When enabled is false, the service is marked off without reading the setting.
         */
        override fun onSettingChanged(enabled: Boolean) {
            val activity = fragment.activity ?: return
            if (enabled) {
                val value = Settings.Secure.getString(mResolver, NOTIFICATION_ENABLED_LISTENERS)
                val myListener = ComponentName(activity, NLService::class.java)

                // Matches the listener value as a substring against both the full and the short
                // flattened component name, so either stored form counts. A null value means not
                // enabled.
                serviceEnabled = (value != null) &&
                        (value.contains(myListener.flattenToString()) ||
                                value.contains(myListener.flattenToShortString()))

                fragment.onNotificationSettingChanged(serviceEnabled)
            } else {
                serviceEnabled = false
                fragment.onNotificationSettingChanged(false)
            }
        }
    }

    /**
     * Keys passed to the observers' register calls in onCreateView.
     */
    companion object {
        const val ACCESSIBILITY_KEY = Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        const val NOTIFICATION_ENABLED_LISTENERS = "enabled_notification_listeners"
    }

}
