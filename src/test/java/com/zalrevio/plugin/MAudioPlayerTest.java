/*
 * Plays files through the MAudioPlayer plugin with a scripted media player and checks the sequence
 * of result codes. audio registers each file with a duration, play advances the main looper until
 * the call sends a result with keep false, and codes reduces the results to their code list. In
 * these tests a play call ends with code 4, after code 1 and either progress results or one error
 * with code 3.
 */
package com.zalrevio.plugin;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.zalrevio.Bridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MAudioPlayerTest {

    private Bridge bridge;

    @Before
    public void setUp() {
        bridge = Bridge.start();
    }

    /**
     * Creates an empty file and gives ShadowMediaPlayer its duration in milliseconds, so the
     * player can play it for that long; returns the path.
     */
    private String audio(String name, int millis) throws Exception {
        File file = new File(bridge.activity.getFilesDir(), name);
        file.createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(millis, 0));
        return file.getPath();
    }

    /** Plays the clock forward until the call's final result; gives each result's {code, data|msg}. */
    private List<JSONObject> play(String id) throws Exception {
        // Each poll idles the main looper 50 ms, advancing playback, and stops once the last
        // result has keep false; the outcome of waitFor is not checked, so a timeout shows up in
        // the assertions instead.
        bridge.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            List<Bridge.Result> r = bridge.resultsOf(id);
            return !r.isEmpty() && !r.get(r.size() - 1).keep;
        }, 5000);
        List<JSONObject> codes = new ArrayList<>();
        for (Bridge.Result r : bridge.resultsOf(id)) codes.add(new JSONObject(r.message));
        return codes;
    }

    @Test
    public void playsAListWithProgressInOrder() throws Exception {
        String a = audio("a.mp3", 100), b = audio("b.mp3", 100);
        // The plugin takes one argument, the JSON array of paths.
        List<JSONObject> got = play(bridge.exec("MAudioPlayer", "playMultiFiles", "[" + new JSONArray().put(a).put(b) + "]"));
        // Four results: code 1 start, a progress for each file, then code 4 finish.
        assertEquals(4, got.size());
        assertEquals(1, got.get(0).getInt("code"));
        // Progress data is [path, index, total, "progress"] with a 1-based index, so a is 1 of 2
        // and b is 2 of 2.
        assertEquals(new JSONArray().put(a).put(1).put(2).put("progress").toString(), got.get(1).getJSONArray("data").toString());
        assertEquals(new JSONArray().put(b).put(2).put(2).put("progress").toString(), got.get(2).getJSONArray("data").toString());
        assertEquals(4, got.get(3).getInt("code"));
    }

    @Test
    public void missingFileSecondPlayCancelAndRefusedFocusEndWithErrorThenFinish() throws Exception {
        // A missing file gives start, an error carrying the not-found message, then finish.
        List<JSONObject> missing = play(bridge.exec("MAudioPlayer", "playSingleFile", "[\"/nowhere/x.mp3\"]"));
        assertEquals("[1, 3, 4]", codes(missing));
        assertTrue(missing.get(1).toString().contains("文件不存在"));

        // A 60 s file keeps playing, so the second play is refused while it runs.
        String first = bridge.exec("MAudioPlayer", "playSingleFile", "[\"" + audio("long.mp3", 60000) + "\"]");
        bridge.pump(300);
        List<JSONObject> second = play(bridge.exec("MAudioPlayer", "playSingleFile", "[\"" + audio("b.mp3", 100) + "\"]"));
        assertEquals("[1, 3, 4]", codes(second));
        assertTrue(second.get(1).toString().contains("当前正在播放"));

        // Cancelling stops the first file, whose own results then end with an error holding code
        // 1001 and a finish.
        Bridge.Result cancel = bridge.call("MAudioPlayer", "cancelPlay", "[]", 2000).get(0);
        assertTrue(cancel.ok);
        List<JSONObject> cancelled = play(first);
        assertEquals("[1, 3, 4]", codes(cancelled));
        assertEquals(1001, cancelled.get(1).getJSONObject("data").getInt("code"));

        AudioManager audioManager = (AudioManager) bridge.activity.getSystemService(Context.AUDIO_SERVICE);
        // The next audio focus request fails, so the following play ends with the focus-lost
        // error.
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        List<JSONObject> refused = play(bridge.exec("MAudioPlayer", "playSingleFile", "[\"" + audio("c.mp3", 100) + "\"]"));
        assertEquals("[1, 3, 4]", codes(refused));
        assertTrue(refused.get(1).toString().contains("失去音频焦点"));
    }

    /**
     * Joins the codes with List.toString, giving for example "[1, 3, 4]".
     */
    private static String codes(List<JSONObject> results) throws Exception {
        List<Integer> codes = new ArrayList<>();
        for (JSONObject o : results) codes.add(o.getInt("code"));
        return codes.toString();
    }
}
