/*
 * Keeps the Application in a static field set in attachBaseContext, so get returns null only
 * before that. onCreate installs Timber's debug logging.
 */
package com.zalrevio.core;

import android.app.Application;
import android.content.Context;

import timber.log.Timber;

/**
 * The app's Application: gives the app context to code that has none at hand.
 */
public class APPContext extends Application {
    private static APPContext sInstance;

    public static Context get() {
        return sInstance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        sInstance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Plants the debug tree only when no tree has been planted yet.
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
    }
}
