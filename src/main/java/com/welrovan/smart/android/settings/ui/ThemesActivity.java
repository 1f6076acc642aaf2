package com.welrovan.smart.android.settings.ui;

import android.app.Activity;

/**
 * The theme catalogue.
 */
public class ThemesActivity extends Activity {
}
