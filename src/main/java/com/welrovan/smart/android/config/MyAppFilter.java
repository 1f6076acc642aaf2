/*
 * Hides only the component whose class name equals Launcher's; every other app passes, whatever
 * its package.
 */
package com.welrovan.smart.android.config;

import android.content.ComponentName;

import com.welrovan.smart.android.AppFilter;
import com.welrovan.smart.android.Launcher;

/**
 * Shows every app but the launcher itself.
 */
public class MyAppFilter extends AppFilter {
    @Override
    public boolean shouldShowApp(ComponentName app) {
        return !Launcher.class.getName().equals(app.getClassName());
    }
}
