package com.zalrevio.plugin.cordova_webview;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zalrevio.core.utils.FileManager;
import com.zalrevio.plugin.TrackerPlugin;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.aspectj.lang.Aspects;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ClientForSystem {

    public static void init(CordovaWebView webView, ClientInterface clientInterface, WebConfig webConfig) {
        // These casts throw if the web view is backed by another engine; CordovaWebActivity checks
        // instanceof SystemWebView before calling init.
        SystemWebView systemWebView = (SystemWebView) webView.getView();
        WebSettings webSettings = systemWebView.getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//https页面不加载http资源
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // Zoom works by pinch only: built-in controls are on, but their on-screen buttons are
        // hidden.
        if (webConfig.isSupportZoom()) {
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
        }
        // Both clients get the same engine and listener, so every callback reaches the one
        // ClientInterface; the listener may be null, which each forward checks.
        systemWebView.setWebViewClient(new WebViewClient((SystemWebViewEngine) webView.getEngine(), clientInterface));
        systemWebView.setWebChromeClient(new WebChromeClient((SystemWebViewEngine) webView.getEngine(), clientInterface));
        systemWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (clientInterface != null) {
                    WebView.HitTestResult result = systemWebView.getHitTestResult();
                    int type = result.getType();
                    // Only image hit types are reported, and for these getExtra() holds the image
                    // source. Returning false below leaves the WebView's own long-press handling
                    // in place.
                    if (type == WebView.HitTestResult.IMAGE_TYPE ||
                            type == WebView.HitTestResult.IMAGE_ANCHOR_TYPE ||
                            type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                        clientInterface.onWebImageLongClick(result.getExtra());
                    }
                }
                return false;
            }
        });
    }

    private static class WebChromeClient extends SystemWebChromeClient {

        /**
         * Listener that gets the title and progress values after Cordova's own handling; null
         * turns forwarding off.
         */
        private ClientInterface clientInterface;

        WebChromeClient(SystemWebViewEngine parentEngine, ClientInterface clientInterface) {
            super(parentEngine);
            this.clientInterface = clientInterface;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // super runs first so Cordova's chrome handling happens before the listener sees the
            // title.
            super.onReceivedTitle(view, title);
            if (clientInterface != null) {
                clientInterface.onReceivedTitle(title);
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (clientInterface != null) {
                clientInterface.onProgressChanged(newProgress);
            }
        }
    }

    private static class WebViewClient extends SystemWebViewClient {

        // Join point handed to the tracker aspect when a page finishes loading
        private static JoinPoint.StaticPart pageFinishedPart = null;

        /**
         * Listener for error and page-finished events; null turns forwarding off.
         */
        private ClientInterface clientInterface;

        static {
            initStaticParts();
        }

        /**
         * Builds the static join-point description of onPageFinished once, when the class loads,
         * so every call can reuse it.
         */
        private static void initStaticParts() {
            Factory factory = new Factory("ClientForSystem.java", WebViewClient.class);
            pageFinishedPart = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1", "onPageFinished",
                            "com.zalrevio.plugin.cordova_webview.ClientForSystem$WebViewClient",
                            "android.webkit.WebView:java.lang.String", "view:url", "", "void"), 72);
        }

        WebViewClient(SystemWebViewEngine parentEngine, ClientInterface clientInterface) {
            super(parentEngine);
            this.clientInterface = clientInterface;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (clientInterface != null) {
                clientInterface.onReceivedError(errorCode, description, failingUrl);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The join point is built before any work, and the aspect is called in finally, so
            // webViewFinishLoad runs even if super or the listener throws.
            JoinPoint joinPoint = Factory.makeJP(pageFinishedPart, this, this, view, url);
            try {
                super.onPageFinished(view, url);
                if (clientInterface != null) {
                    clientInterface.onPageFinished(url);
                }
            } finally {
                Aspects.aspectOf(TrackerPlugin.KeyPoint.class).webViewFinishLoad(joinPoint);
            }
        }

        // CordovaWebActivity injects /app_web/.../cordova.js: answer it with Cordova's cordova.js
        // from the unzipped www folder.
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // getPath() can be null for opaque URLs, so it is checked first. Any path starting
            // with /app_web/ gets the same file whatever follows, so /app_web/x and
            // /app_web/a/b/cordova.js both receive www/cordova.js.
            if (Uri.parse(url).getPath() != null && Uri.parse(url).getPath().startsWith("/app_web/")) {
                try {
                    return new WebResourceResponse("application/javascript", "UTF-8", new FileInputStream(
                            new File(FileManager.getWwwDir(view.getContext()), "cordova.js")));
                } catch (IOException e) {
                    // If the file cannot be opened, returning null lets the WebView fetch the URL
                    // normally.
                    return null;
                }
            }
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("browser://")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing component and selector keeps the intent implicit so the system chooses
                // a browsable app; NEW_TASK is added because the view's context need not be an
                // activity.
                intent.setComponent(null);
                intent.setSelector(null);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(url.replaceFirst("browser://", "")));
                view.getContext().startActivity(intent);
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
    }
}
