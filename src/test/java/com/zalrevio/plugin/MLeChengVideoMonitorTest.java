/*
 * Drives the MLeChengVideoMonitor plugin the way page script would. Each test calls
 * openVideoMonitor through Bridge, then builds the DeviceOnlineMediaPlayActivity from the intent
 * the bridge activity started for a result. It acts on that screen and hands its result back so
 * the plugin can answer. All answers land under one callback id, read with resultsOf, in the order
 * open, pan-tilt events, close. The field request carries the started intent from open to close,
 * so close must follow open within a test.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zalrevio.Bridge;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.liblecheng.DeviceOnlineMediaPlayActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MLeChengVideoMonitorTest {
    private Bridge bridge;
    /**
     * Set by open and read by close, which needs the same intent to route the screen's result back
     * to the bridge activity.
     */
    private ShadowActivity.IntentForResult request;

    @Before
    public void startApp() {
        // Granted before the bridge starts so the plugin never stops to ask for media or
        // microphone access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
        bridge = Bridge.start();
    }

    /** openVideoMonitor as JS calls it; returns the device screen it opens. */
    private DeviceOnlineMediaPlayActivity open(String device) {
        // The device JSON is wrapped in an array because the plugin reads its arguments as a
        // positional list.
        bridge.exec("MLeChengVideoMonitor", "openVideoMonitor", "[" + device + "]");
        bridge.pump(50);
        // Robolectric records a started activity instead of launching it, so the screen is built
        // here from the recorded intent and taken to the resumed state with setup.
        request = shadowOf(bridge.activity).getNextStartedActivityForResult();
        DeviceOnlineMediaPlayActivity screen = Robolectric.buildActivity(DeviceOnlineMediaPlayActivity.class, request.intent).setup().get();
        bridge.pump(50);
        return screen;
    }

    private void close(DeviceOnlineMediaPlayActivity screen) {
        // Delivers the screen's result code and intent to the bridge activity as if the screen had
        // returned, which is what makes the plugin send its closing answer.
        shadowOf(bridge.activity).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        bridge.pump(50);
    }

    private static JSONObject json(Bridge.Result result) throws Exception {
        return new JSONObject(result.message);
    }

    @Test
    public void openForwardsPanTiltRequestsAndClosesWithSnapshot() throws Exception {
        DeviceOnlineMediaPlayActivity screen = open("{\"accessToken\":\"tok\",\"deviceID\":\"4K01ABCD\",\"path\":\"shots/last.jpg\"}");
        // Request code 1 is what the plugin passes when starting the screen; close hands the
        // result back using the same recorded request.
        assertEquals(1, request.requestCode);
        assertEquals(View.GONE, ResFinder.findViewById(screen, "tip").getVisibility());

        ResFinder.findViewById(screen, "ptz_up").performClick();
        bridge.pump(50);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        close(screen);

        // Three answers in order: "open" when the screen appears, the pan-tilt press with code 3
        // and keep set so the callback stays live, and the close with code 2 and keep cleared.
        List<Bridge.Result> results = bridge.resultsOf("MLeChengVideoMonitor1");
        assertEquals(3, results.size());
        assertEquals("open", json(results.get(0)).getString("data"));
        JSONObject ptz = json(results.get(1));
        assertEquals(3, ptz.getInt("code"));
        assertTrue(results.get(1).keep);
        assertEquals("up", ptz.getJSONObject("data").getString("operation"));
        assertEquals("4K01ABCD", ptz.getJSONObject("data").getString("deviceID"));
        JSONObject closed = json(results.get(2));
        assertEquals(2, closed.getInt("code"));
        assertFalse(results.get(2).keep);
        // The relative "path" argument is resolved under the app's files directory, and the file
        // must be non-empty, so a snapshot was written before the screen closed.
        String snapshot = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shots/last.jpg").getPath();
        assertEquals(snapshot, closed.getString("data"));
        assertTrue(new File(snapshot).length() > 0);
    }

    @Test
    public void controlPtzTurnsPanTiltOffAndASecondOpenIsRefused() throws Exception {
        DeviceOnlineMediaPlayActivity screen = open("{\"accessToken\":\"tok\",\"deviceID\":\"4K01ABCD\"}");
        // With enablePtz false and a tip text, later pan-tilt presses show the tip as a toast and
        // send nothing to the page, which is why only the "open" answer is counted below.
        List<Bridge.Result> control = bridge.call("MLeChengVideoMonitor", "controlPtz",
                "[{\"enablePtz\":false,\"unablePtzTips\":\"Someone else is steering\"}]", 2000);
        assertTrue(control.get(0).ok);

        ResFinder.findViewById(screen, "ptz_left").performClick();
        bridge.pump(50);
        assertEquals("Someone else is steering", ShadowToast.getTextOfLatestToast());
        assertEquals(1, bridge.resultsOf("MLeChengVideoMonitor1").size());

        // A second open while a screen is up is refused with code 1000 and starts no activity.
        List<Bridge.Result> second = bridge.call("MLeChengVideoMonitor", "openVideoMonitor",
                "[{\"accessToken\":\"tok\",\"deviceID\":\"4K01ABCD\"}]", 2000);
        assertFalse(second.get(0).ok);
        assertEquals(1000, json(second.get(0)).getInt("code"));
        assertNull(shadowOf(bridge.activity).getNextStartedActivityForResult());
    }

    @Test
    public void missingTokenOrDeviceIsAParamsError() throws Exception {
        // One case lacks accessToken, the other deviceID; both must fail with 1001 before any
        // screen starts.
        for (String device : new String[]{"{\"deviceID\":\"4K01ABCD\"}", "{\"accessToken\":\"tok\"}"}) {
            List<Bridge.Result> results = bridge.call("MLeChengVideoMonitor", "openVideoMonitor", "[" + device + "]", 2000);
            assertEquals(1001, json(results.get(0)).getInt("code"));
        }
        assertNull(shadowOf(bridge.activity).getNextStartedActivityForResult());
    }

    @Test
    public void aDeviceThatCannotPlayClosesWithTheError() throws Exception {
        // An unknown device makes the screen finish itself with RESULT_CANCELED; after close, the
        // second answer carries the failure message naming the device.
        DeviceOnlineMediaPlayActivity screen = open("{\"accessToken\":\"tok\",\"deviceID\":\"no such device\"}");
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        close(screen);
        List<Bridge.Result> results = bridge.resultsOf("MLeChengVideoMonitor1");
        assertFalse(results.get(1).ok);
        assertEquals("device not found: no such device", json(results.get(1)).getString("msg"));
    }
}
