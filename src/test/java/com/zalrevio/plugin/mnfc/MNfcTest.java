/*
 * Drives the MNfc plugin through the Bridge under Robolectric and checks the messages each call
 * sends back. setUp declares the NFC feature, starts the bridge and keeps the device's NfcAdapter,
 * so that tests can read and change its shadow: whether NFC is on, and which activity holds
 * foreground dispatch. A scan started with exec returns its callback id at once. Tags then reach
 * the bridge's activity as new intents. The results under that id end with a code 2 "onclose"
 * message that is not kept, whether the scan ends with a tag, a cancel, a timeout, or NFC being
 * off or absent.
 */
package com.zalrevio.plugin.mnfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;

import com.zalrevio.Bridge;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class MNfcTest {

    /**
     * Started anew for each test; its activity is the one the plugin registers for foreground
     * dispatch.
     */
    private Bridge bridge;
    private NfcAdapter adapter;

    @Before
    public void setUp() {
        // The feature is declared before the adapter is looked up, so that both the lookup on the
        // next line and the plugin see a device with NFC; the support check in the third test
        // expects true.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        bridge = Bridge.start();
        adapter = NfcAdapter.getDefaultAdapter(bridge.activity);
    }

    /**
     * Builds the JSON text of a result whose data is a plain string; for example, msg(2,
     * "onclose") gives {"code":2,"data":"onclose"}. data is not escaped, so it must not contain
     * quotes or backslashes.
     */
    private static String msg(int code, String data) {
        return "{\"code\":" + code + ",\"data\":\"" + data + "\"}";
    }

    @Test
    public void scanAnswersTagIdAndNdefPayload() throws Exception {
        shadowOf(adapter).setEnabled(true);
        // exec returns only the callback id; the results are collected later with await or
        // resultsOf.
        String id = bridge.exec("MNfc", "startScan", "[]");
        // Lets the plugin's posted work run, so that foreground dispatch is enabled before it is
        // checked.
        bridge.pump(50);
        assertSame(bridge.activity, shadowOf(adapter).getEnabledActivity());

        // An intent without a tag reaches the activity during the scan: the worker must not fail.
        Throwable[] crash = {null};
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // A failure on a worker thread would not fail this test by itself, so the handler records
        // it; the finally block puts the old handler back even if the pump throws.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        try {
            bridge.controller.newIntent(new Intent(Intent.ACTION_VIEW));
            bridge.pump(200);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertNull(crash[0]);

        // Tag.createMockTag needs these Ndef extras for a tag that offers the NDEF technology; the
        // message holds one MIME record with the bytes of "hi".
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, new NdefMessage(
                NdefRecord.createMime("text/plain", "hi".getBytes())));
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 128);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_ONLY);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        // The id bytes 0x04 and 0xA1 must come back as the upper-case hex string "04A1".
        Tag tag = Tag.createMockTag(new byte[]{0x04, (byte) 0xA1},
                new int[]{TagTechnology.NDEF}, new Bundle[]{ndef}, 0);
        bridge.controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag));

        List<Bridge.Result> r = bridge.await(id, 5000);
        // Start (code 0), the tag's data, then onclose: one tag is enough to end the scan.
        assertEquals(3, r.size());
        assertEquals(msg(0, "start"), r.get(0).message);
        JSONObject data = new JSONObject(r.get(1).message).getJSONObject("data");
        assertEquals("04A1", data.getString("id"));
        // "hi" in Base64 is "aGk=". The trailing newline is the form that android.util.Base64
        // produces with DEFAULT flags.
        assertEquals("aGk=\n", data.getJSONArray("payload").getString(0));
        assertEquals(msg(2, "onclose"), r.get(2).message);
        assertFalse(r.get(2).keep);
        // Ending the scan also hands foreground dispatch back.
        assertSame(bridge.activity, shadowOf(adapter).getDisabledActivity());
    }

    @Test
    public void sessionEndsOnCancelOrTimeout() {
        shadowOf(adapter).setEnabled(true);
        String scan = bridge.exec("MNfc", "startScan", "[]");
        // call waits up to 2 s for cancelScan's own answer, whose message is the text "null".
        List<Bridge.Result> cancel = bridge.call("MNfc", "cancelScan", "[]", 2000);
        assertEquals("null", cancel.get(0).message);
        // Index 1, because index 0 of the scan's results is its start message.
        assertEquals(msg(2, "onclose"), bridge.resultsOf(scan).get(1).message);

        String timed = bridge.exec("MNfc", "startScan", "[]");
        // Advancing the main looper by 60 s without any tag is enough to end the second scan on
        // its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        List<Bridge.Result> r = bridge.resultsOf(timed);
        assertEquals(2, r.size());
        assertEquals(msg(2, "onclose"), r.get(1).message);
    }

    /**
     * The adapter's shadow is left disabled here, so isSupportNFC is true while isEnabled is
     * false.
     */
    @Test
    public void nfcOffOrMissingAnswers10001() throws Exception {
        assertEquals("true", bridge.call("MNfc", "isSupportNFC", "[]", 2000).get(0).message);
        assertEquals("false", bridge.call("MNfc", "isEnabled", "[]", 2000).get(0).message);
        List<Bridge.Result> off = bridge.call("MNfc", "startScan", "[]", 2000);
        // Start, an error with ok false and code 10001, then onclose; foreground dispatch is never
        // enabled.
        assertEquals(3, off.size());
        assertFalse(off.get(1).ok);
        assertEquals(10001, new JSONObject(off.get(1).message).getInt("code"));
        assertEquals(msg(2, "onclose"), off.get(2).message);
        assertNull(shadowOf(adapter).getEnabledActivity());

        // With the hardware removed, support reads false, and startScan still answers 10001.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        assertEquals("false", bridge.call("MNfc", "isSupportNFC", "[]", 2000).get(0).message);
        List<Bridge.Result> missing = bridge.call("MNfc", "startScan", "[]", 2000);
        assertEquals(10001, new JSONObject(missing.get(1).message).getInt("code"));
    }
}
