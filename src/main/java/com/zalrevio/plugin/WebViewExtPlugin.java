/*
 * Sets up the Cordova WebView when the plugin initialises: zoom and wide-viewport settings are
 * enabled, and downloads are handed to a separate DownloadActivity. Its one action, enableDebug,
 * switches WebView remote debugging on or off, and any other action goes to the base class.
 */
package com.zalrevio.plugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.SystemHelper;
import com.zalrevio.libwebviewext.DownloadActivity;
import com.zalrevio.libwebviewext.utils.FileUtils;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * desc   : webview扩展
 */
public class WebViewExtPlugin extends BaseCordovaPlugin {

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.e("WebViewExtPlugin", activity + "“多次？initialize");
        // The plugin's own WebView is configured when the plugin is initialised.
        initializeWebView(cordova, webView);
    }

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {
        if ("enableDebug".equals(action)) {
            // The toggle is applied only when SystemHelper.isRelease reports true. It runs on the
            // UI thread, and as a static WebView setting it affects every WebView in the process.
            if (SystemHelper.isRelease(cordova.getContext())) {
                cordova.getActivity().runOnUiThread(() -> {
                    WebView.setWebContentsDebuggingEnabled(args.optBoolean(0));
                });
            }
            // Reported as handled whether or not the toggle was applied, and the callback is never
            // answered.
            return true;
        }
        return super.onExecute(action, args, callback);
    }

    public void initializeWebView(CordovaInterface cordova, CordovaWebView webView) {
        WebView view = (WebView) webView.getView();
        Activity activity = cordova.getActivity();
        // Skips all setup when there is no view or activity, leaving default WebView behaviour.
        if (view == null || activity == null) {
            return;
        }
        Log.e("WebViewExtPlugin", activity + "");
        //下载处理
        setDownloadListener(view, activity);
        //修改webview配置
        modifyWebSettings(view);
    }

    private void setDownloadListener(WebView view, Activity activity) {
        view.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            // The name from the Content-Disposition header wins, and URLUtil guesses one from the
            // URL and MIME type only when none can be read.
            String filename = FileUtils.getFileNameFromContentDisposition(contentDisposition);
            if (filename == null) {
                filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
            }
            // The WebView itself downloads nothing. The URL, name, formatted size and MIME type
            // are passed as extras to DownloadActivity.
            Intent intent = new Intent(activity, DownloadActivity.class);
            intent.putExtra("download_url", url);
            intent.putExtra("file_name", filename);
            intent.putExtra("file_size", FileUtils.formatFileSize(contentLength));
            intent.putExtra("mime_type", mimetype);
            activity.startActivity(intent);
        });
    }

    /**
     * Pinch zoom is enabled with the on-screen zoom buttons hidden. Wide viewport with overview
     * mode lets pages fit the screen width.
     */
    private static void modifyWebSettings(WebView view) {
        WebSettings webSettings = view.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
    }
}
