/*
 * Installs a global RxJava error handler that sends every undeliverable error to Timber's error
 * log.
 */
package com.zalrevio.libyingshi.util;

import io.reactivex.plugins.RxJavaPlugins;
import timber.log.Timber;

public class RxUtils {
    /**
     * Errors that arrive after a stream was disposed (undeliverable) are logged instead of
     * crashing the app.
     */
    public static void setErrorHandler() {
        // Replaces any handler set before, so it takes effect once and should run early.
        RxJavaPlugins.setErrorHandler(Timber::e);
    }
}
