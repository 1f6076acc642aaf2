package com.welrovan.smart.android.settings.ui;

import android.app.Activity;

/**
 * The launcher's settings screen.
 */
public class SettingsActivity extends Activity {
}
