/*
 * Holds one eagerly created instance that newInstance returns on every call; init keeps the
 * activity's application context, not the activity.
 */
package com.zalrevio.liblecheng.openapi;

import android.app.Activity;
import android.content.Context;

/**
 * The one shared instance that keeps the app context for the LeCheng classes.
 */
public class ClassInstanceManager {

    private static final ClassInstanceManager INSTANCE = new ClassInstanceManager();

    private Context context;

    private ClassInstanceManager() {
    }

    public static ClassInstanceManager newInstance() {
        return INSTANCE;
    }

    public void init(Activity activity) {
        // The application context, so the stored reference does not keep the activity alive.
        context = activity.getApplicationContext();
    }
}
