/*
 * Exercises the MMedia plugin's recorder and player through Bridge. setUp replaces the microphone
 * with a generated tone. recordsAWavFileThenPlaysIt runs the record, pause, resume and stop cycle,
 * then checks the WAV header byte by byte before playing the file. errorPaths checks argument and
 * permission failures, and tearDown calls release so recorder or player state never carries into
 * the next test.
 */
package com.zalrevio.plugin;

import android.Manifest;
import android.content.pm.PackageManager;

import com.zalrevio.Bridge;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MMediaTest {

    private Bridge bridge;

    @Before
    public void setUp() {
        bridge = Bridge.start();
        // A microphone that hears a steady tone, in real time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Writes 16-bit little-endian samples two bytes at a time: the low byte is 0 and
                // the high byte 0x40 or 0xC0, giving +16384 or -16384, half of full scale. i % 8
                // flips the sign every two samples, and the i + 1 bound keeps an odd size from
                // writing past the buffer.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    data[i] = 0;
                    data[i + 1] = (byte) (i % 8 < 4 ? 0x40 : 0xC0);
                }
                try {
                    // The pause makes each read take real time, like a microphone, so pumping
                    // gives the recorder samples to measure.
                    Thread.sleep(5);
                } catch (InterruptedException ignored) {
                }
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        bridge.call("MMedia", "release", "[]", 2000);
    }

    private Bridge.Result call(String action, String args) {
        // Returns only the first answer, waiting up to 3000 ms for it.
        return bridge.call("MMedia", action, args, 3000).get(0);
    }

    @Test
    public void recordsAWavFileThenPlaysIt() throws Exception {
        shadowOf(bridge.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String path = new File(bridge.activity.getFilesDir(), "rec/voice.wav").getPath();
        assertTrue(call("startRecord", "[\"" + path + "\"]").ok);
        bridge.pump(200);
        // With the tone at half scale the reported amplitude must exceed 0.4.
        assertTrue(Float.parseFloat(call("getCurrentAmplitude", "[]").message) > 0.4f);
        assertTrue(call("pauseRecord", "[]").ok);
        assertTrue(call("resumeRecord", "[]").ok);
        bridge.pump(100);
        assertEquals(path, call("stopRecord", "[]").message);
        // Once stopped there is no recorder, so asking for amplitude fails.
        assertFalse(call("getCurrentAmplitude", "[]").ok);

        // Standard 44-byte PCM WAV header: "RIFF" at 0, chunk size (file length minus 8) at 4,
        // sample rate at 24, "data" at 36 and data length (file length minus 44) at 40.
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav.array(), 0, 4, "US-ASCII"));
        assertEquals("data", new String(wav.array(), 36, 4, "US-ASCII"));
        assertEquals(wav.capacity() - 8, wav.getInt(4));
        assertEquals(44100, wav.getInt(24));
        assertEquals(wav.capacity() - 44, wav.getInt(40));
        assertTrue(wav.capacity() > 44);

        // Tells the shadow player the file lasts 2000 ms so preparing succeeds and getDuration has
        // a value.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
        assertTrue(call("play", "[\"" + path + "\"]").ok);
        // Durations and positions are reported in seconds with two decimals: 2000 ms gives "2.00",
        // and a seek to 500 ms gives "0.50".
        assertEquals("2.00", call("getDuration", "[]").message);
        assertTrue(call("seekTo", "[500]").ok);
        assertEquals("0.50", call("getCurrentPosition", "[]").message);
        assertTrue(call("setVolume", "[\"0.5\"]").ok);
        assertTrue(call("pause", "[]").ok);
        assertTrue(call("stop", "[]").ok);
        // After stop there is no player, so getDuration answers code -1.
        assertEquals(-1, new JSONObject(call("getDuration", "[]").message).getInt("code"));
    }

    @Test
    public void errorPaths() throws Exception {
        // An empty path, a non-.wav path, a missing file and a volume above 1 are all argument
        // errors (1001); stopping with no recording is code -1.
        assertEquals(1001, new JSONObject(call("startRecord", "[\"\"]").message).getInt("code"));
        assertEquals(1001, new JSONObject(call("startRecord", "[\"a.mp3\"]").message).getInt("code"));
        assertEquals(1001, new JSONObject(call("play", "[\"/nowhere/a.wav\"]").message).getInt("code"));
        assertEquals(1001, new JSONObject(call("setVolume", "[\"1.5\"]").message).getInt("code"));
        assertEquals(-1, new JSONObject(call("stopRecord", "[]").message).getInt("code"));

        shadowOf(bridge.activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // With RECORD_AUDIO denied, startRecord asks for it; the test answers the request as
        // denied, after which the plugin answers 1100 and no recorder exists.
        String id = bridge.exec("MMedia", "startRecord", "[\"" + new File(bridge.activity.getFilesDir(), "no.wav") + "\"]");
        ShadowActivity.PermissionsRequest request = shadowOf(bridge.activity).getLastRequestedPermission();
        bridge.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        Bridge.Result denied = bridge.await(id, 2000).get(0);
        assertEquals(1100, new JSONObject(denied.message).getInt("code"));
        assertEquals(-1, new JSONObject(call("getCurrentAmplitude", "[]").message).getInt("code"));
    }
}
