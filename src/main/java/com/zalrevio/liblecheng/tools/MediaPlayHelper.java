/*
 * Stores the application context of whatever context it is given, so the static field does not
 * keep an activity alive.
 */
package com.zalrevio.liblecheng.tools;

import android.content.Context;

/**
 * Keeps the app context for the LeCheng play screens.
 */
public class MediaPlayHelper {

    private static Context context;

    private MediaPlayHelper() {
    }

    public static void initContext(Context ctx) {
        context = ctx.getApplicationContext();
    }
}
