/*
 * An event that carries one string payload; post sends it on the default EventBus so that
 * subscribers learn the web screen has closed.
 */
package com.zalrevio.plugin.cordova_webview;

import org.greenrobot.eventbus.EventBus;

/**
 * Posted on EventBus when CordovaWebActivity closes.
 */
public class WebCloseEvent {

    public final String data;

    public WebCloseEvent(String data) {
        this.data = data;
    }

    public static void post(String data) {
        EventBus.getDefault().post(new WebCloseEvent(data));
    }
}
