/*
 * Builds a JavaScript call from a method name and arguments and runs it in a statically held
 * WebView, forwarding each result to one shared callback. Nothing runs until setWebView has been
 * called.
 */
package com.zalrevio.libmysofttxrtc.utils;

import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

public class WebViewHelper {

    private static WebView webView;
    private static ValueCallback<String> resultCallback;

    public static void setWebView(WebView webView) {
        WebViewHelper.webView = webView;
    }

    public static void callWebViewMethod(String methodName, Object... args) {
        if (webView != null) {
            StringBuilder script = new StringBuilder();
            script.append("javascript:").append(methodName).append("(");
            // Null arguments are skipped entirely, so later ones shift left: ("f", null, "x")
            // produces javascript:f('x').
            for (int i = 0; i < args.length; i++) {
                if (args[i] != null) {
                    // a separator only after an argument already written
                    if (script.charAt(script.length() - 1) != '(')
                        script.append(", ");
                    // escape the argument so it stays inside the single-quoted JS string
                    String arg = args[i].toString().replace("\\", "\\\\").replace("'", "\\'")
                            .replace("\n", "\\n").replace("\r", "\\r");
                    // Every argument becomes a quoted string, so a room id 1234 arrives in the
                    // page as '1234'.
                    script.append("'").append(arg).append("'");
                }
            }
            script.append(")");
            Log.e(TAG, script.toString());
            // Runs asynchronously and must be called on the UI thread; the result arrives as
            // JSON-encoded text.
            webView.evaluateJavascript(script.toString(), new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    if (resultCallback != null) {
                        resultCallback.onReceiveValue(value);
                    }
                }
            });
        }
    }

    public static void setResultCallback(ValueCallback<String> callback) {
        resultCallback = callback;
    }

    private static final String TAG = "WebViewHelper";
}
