package com.welrovan.smart.android.settings.ui;

/**
 * The lock of the hidden apps.
 */
public class LockHiddenFragment extends BaseSettingFragment {
}
