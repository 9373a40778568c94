/*
 * Builds a new preferences object on every call, over a private SharedPreferences file named by
 * the class's full name, e.g. com.zalrevio.core.utils.AppPrefs.
 */
package com.zalrevio.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrevio.core.APPContext;

/**
 * Gives a preferences class, such as AppPrefs, over the app's SharedPreferences file named after
 * that class. The class needs a public constructor taking the SharedPreferences.
 */
public class PrefsHelper {

    public static <T> T getPrefs(Class<T> prefsClass) {
        SharedPreferences preferences = APPContext.get()
                .getSharedPreferences(prefsClass.getName(), Context.MODE_PRIVATE);
        try {
            // A missing or failing constructor surfaces as IllegalArgumentException carrying the
            // class name.
            return prefsClass.getConstructor(SharedPreferences.class).newInstance(preferences);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(prefsClass.getName(), e);
        }
    }
}
