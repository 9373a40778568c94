/*
 * Callbacks through which a web view client forwards load errors, page completion, title changes,
 * load progress and long presses on images to the screen that hosts it.
 */
package com.zalrevio.plugin.cordova_webview;

/**
 * What a web view client (ClientForSystem) passes on to its screen.
 */
public interface ClientInterface {

    void onReceivedError(int errorCode, String description, String failingUrl);

    void onPageFinished(String url);

    void onReceivedTitle(String title);

    void onProgressChanged(int newProgress);

    void onWebImageLongClick(String extra);
}
