/*
 * Resolves resource names to ids with Resources.getIdentifier in the context's own package, then
 * uses the id to fetch a string, a layout id or a view.
 */
package com.zalrevio.core.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * Looks resources up by name in the app's package.
 */
public class ResFinder {

    public static String string(Context context, String name) {
        // An unknown name gives id 0, which getString rejects with Resources.NotFoundException.
        return context.getString(identifier(context, name, "string"));
    }

    /**
     * Returns 0 when there is no such layout.
     */
    public static int layoutId(Context context, String name) {
        return identifier(context, name, "layout");
    }

    public static View findViewById(Activity activity, String name) {
        return activity.findViewById(identifier(activity, name, "id"));
    }

    public static int generateViewId() {
        // Returns an id that does not clash with the resource ids the build generates.
        return View.generateViewId();
    }

    private static int identifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
