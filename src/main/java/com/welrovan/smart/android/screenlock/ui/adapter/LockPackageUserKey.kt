/*
 * Pairs a package name with an app name as a value-equal key.
 */
package com.welrovan.smart.android.screenlock.ui.adapter

data class LockPackageUserKey(val packageName: String, val appName: String)
