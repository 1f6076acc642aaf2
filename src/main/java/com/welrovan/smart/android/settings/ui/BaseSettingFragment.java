package com.welrovan.smart.android.settings.ui;

import androidx.fragment.app.Fragment;

/**
 * A screen of the settings, shown in SettingsActivity.
 */
public class BaseSettingFragment extends Fragment {
}
