/*
 * Runs IFlySpeechPlugin's startRecognition against a scripted audio source and against a refused
 * microphone. The source gives three loud blocks and then silence, so the results show start,
 * volume and end codes, and the wav file holds exactly the blocks read.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.zalrevio.Bridge;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class IFlySpeechPluginTest {

    @After
    public void tearDown() {
        // Clears the source provider so its scripted audio never reaches another test.
        ShadowAudioRecord.clearSource();
    }

    /** Loud for 0.3 s, then silent: start, volumes, then the end the cloud gives for no words. */
    @Test
    public void recognitionRecordsAndEnds() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // One-element array, because the lambda cannot assign a local counter.
        int[] reads = {0};
        ShadowAudioRecord.setSourceProvider(recorder -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // The first three reads give a square wave of plus and minus 8000 and every
                    // later read silence; each read fills the whole requested block.
                    data[offset + i] = (short) (reads[0] < 3 ? (i % 2 == 0 ? 8000 : -8000) : 0);
                }
                reads[0]++;
                return size;
            }
        });
        File wav = new File(RuntimeEnvironment.getApplication().getFilesDir(), "asr/a.wav");
        Bridge bridge = Bridge.start();
        List<Bridge.Result> r = bridge.call("IFlySpeechPlugin", "startRecognition",
                "[{\"vad_eos\":\"200\",\"asr_audio_path\":\"" + wav + "\"}]", 10000);

        assertEquals(1, new JSONObject(r.get(0).message).getInt("code"));
        JSONObject volume = new JSONObject(r.get(1).message);
        // Code 5 reports volume, and the loud blocks must give a level above zero.
        assertEquals(5, volume.getInt("code"));
        assertTrue(volume.getJSONArray("data").getInt(0) > 0);
        Bridge.Result end = r.get(r.size() - 1);
        // The end comes as code 2 with empty text and "end"; keep false makes it final.
        assertEquals("{\"code\":2,\"data\":[\"\",\"end\"]}", end.message);
        assertTrue(end.ok && !end.keep);
        // 3 loud and 2 silent blocks of 0.1 s, 16 bit at 16 kHz, after the 44-byte header
        assertEquals(44 + 5 * 3200, wav.length());
    }

    @Test
    public void refusedMicrophoneAnswersDenied() throws Exception {
        // The microphone is denied, so the plugin must ask and then refuse.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Bridge bridge = Bridge.start();
        String id = bridge.exec("IFlySpeechPlugin", "startRecognition", "[]");
        bridge.pump(100);
        // The test answers the plugin's request with its own request code and a denial.
        int code = shadowOf(bridge.activity).getLastRequestedPermission().requestCode;
        bridge.activity.onRequestPermissionsResult(code,
                new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        List<Bridge.Result> r = bridge.await(id, 2000);
        // Only one result, code 1100, comes back; no start code precedes it.
        assertEquals(1, r.size());
        assertEquals(1100, new JSONObject(r.get(0).message).getInt("code"));
    }
}
