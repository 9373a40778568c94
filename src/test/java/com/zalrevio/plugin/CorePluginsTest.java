/*
 * Checks three core plugins through the Bridge: CompliancePlugin's signature check,
 * TrackerPlugin's launch marks and the script the WebView client runs after a page finishes. Each
 * test starts its own bridge and calls the plugin with bridge.call, which returns the results
 * received within the timeout.
 */
package com.zalrevio.plugin;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalrevio.Bridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CorePluginsTest {

    @Test
    public void checkSignatureAnswersFalseForAnotherCertificate() throws Exception {
        // A certificate other than the app's own is installed as the package signature, so the
        // check must answer false rather than fail.
        Bridge bridge = Bridge.start();
        byte[] cert;
        try (InputStream in = getClass().getResourceAsStream("/test-cert.der")) {
            cert = in.readAllBytes();
        }
        // The internal package info is the package manager's own record, so the signing info set
        // here is what the plugin reads.
        PackageInfo info = shadowOf(bridge.activity.getPackageManager()).getInternalMutablePackageInfo(bridge.activity.getPackageName());
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[]{new Signature(cert)});

        List<Bridge.Result> results = bridge.call("CompliancePlugin", "checkSignature", "[]", 5000);
        assertEquals(1, results.size());
        assertTrue(results.get(0).ok);
        assertEquals("false", results.get(0).message);
    }

    @Test
    public void checkSignatureAnswersAnErrorWhenTheSignatureCannotBeRead() throws Exception {
        Bridge bridge = Bridge.start();
        // With no signing info set, the signature cannot be read and the call fails with code
        // 1000.
        List<Bridge.Result> results = bridge.call("CompliancePlugin", "checkSignature", "[]", 5000);
        assertFalse(results.get(0).ok);
        assertEquals(1000, new JSONObject(results.get(0).message).getInt("code"));
    }

    @Test
    public void getAppLaunchTimeHoldsTheMarksOfTheWovenAspects() throws Exception {
        Bridge bridge = Bridge.start();
        WebView view = (WebView) bridge.webView.getView();
        // Finishing the page records the load marks before the launch times are asked for.
        shadowOf(view).getWebViewClient().onPageFinished(view, bridge.webView.getUrl());

        List<Bridge.Result> results = bridge.call("TrackerPlugin", "getAppLaunchTime", "[]", 5000);
        JSONObject marks = new JSONObject(results.get(0).message);
        for (String mark : new String[]{"appStartLaunch", "appFinishLaunch", "wwwStartUnzip",
                "wwwFinishUnzip", "webviewStartLoad", "webviewFinishLoad"}) {
            assertTrue(mark, marks.has(mark));
        }
        // Above 10^12 the value is in epoch milliseconds, not uptime or seconds.
        assertTrue(marks.getLong("appStartLaunch") > 1_000_000_000_000L);
        // The WebView load must start no earlier than the app launch ends.
        assertTrue(marks.getLong("webviewStartLoad") >= marks.getLong("appFinishLaunch"));
    }

    @Test
    public void injectedScriptRunsOncePerFinishedPage() {
        Bridge bridge = Bridge.start();
        WebView view = (WebView) bridge.webView.getView();
        ShadowWebView shadow = shadowOf(view);
        WebViewClient client = shadow.getWebViewClient();
        String url = bridge.webView.getUrl();

        // A start followed by a finish runs the injected script once.
        client.onPageStarted(view, url, null);
        client.onPageFinished(view, url);
        bridge.pump(50);
        assertTrue(shadow.getLastEvaluatedJavascript().contains("window.__injected = true"));

        // A marker script is evaluated so a repeat injection can be seen: a second finish without
        // a new start must leave the marker as the last script.
        view.evaluateJavascript("marker", null);
        client.onPageFinished(view, url);
        bridge.pump(50);
        assertEquals("marker", shadow.getLastEvaluatedJavascript());

        // A new page start arms the injection again.
        client.onPageStarted(view, url, null);
        client.onPageFinished(view, url);
        bridge.pump(50);
        assertTrue(shadow.getLastEvaluatedJavascript().contains("window.__injected = true"));
    }
}
