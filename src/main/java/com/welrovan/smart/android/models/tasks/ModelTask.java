/*
 * Base for background model tasks: each subclass implements run() using the app state, the model
 * and the background all-apps list stored here as final fields.
 */
package com.welrovan.smart.android.models.tasks;

import com.welrovan.smart.android.AllAppsList;
import com.welrovan.smart.android.LauncherAppState;
import com.welrovan.smart.android.LauncherModelNew;

public abstract class ModelTask implements Runnable {
    protected final AllAppsList mBgAllAppsList;
    protected final LauncherAppState mApp;
    protected final LauncherModelNew model;

    public ModelTask(LauncherAppState app, LauncherModelNew model, AllAppsList bgAllAppsList) {
        mApp = app;
        mBgAllAppsList = bgAllAppsList;
        this.model = model;
    }
}
