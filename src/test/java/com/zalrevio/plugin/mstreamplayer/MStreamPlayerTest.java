/*
 * Calls the MStreamPlayer plugin's open method through the Bridge, then works the
 * StreamVideoActivity that open starts. Each test checks both the screen's views and the events
 * relayed back under the open call's callback id. open() is the entry every test uses: it builds
 * the screen from the intent the bridge's activity started, waits until the player plays or a code
 * 1 error arrives, and leaves bridge, callbackId, screen, activity and player set for the test.
 * Gestures go in as raw MotionEvents and rotations as configuration changes, and events() filters
 * the results by their code. tearDown destroys whatever screen and bridge activity a test leaves
 * open.
 */
package com.zalrevio.plugin.mstreamplayer;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrevio.Bridge;
import com.zalrevio.streamlib.R;
import com.zalrevio.streamlib.StreamVideoActivity;
import com.zalrevio.streamlib.player.PlayerView;
import com.zalrevio.streamlib.view.CheckedImageView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MStreamPlayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Created by the first open() or by the test itself, then reused by later opens in the same
     * test.
     */
    private Bridge bridge;
    /**
     * Callback id of the latest open; events() and the event lists read only its results.
     */
    private String callbackId;
    private ActivityController<StreamVideoActivity> screen;
    private StreamVideoActivity activity;
    private PlayerView player;

    @After
    public void tearDown() {
        // A test that already destroyed its screen sets screen to null, so it is not destroyed
        // twice.
        if (screen != null) screen.destroy();
        if (bridge != null) bridge.controller.destroy();
    }

    /** Opens the url through the bridge and starts the screen that open asked for. */
    private void open(String url, String options) {
        if (bridge == null) bridge = Bridge.start();
        callbackId = bridge.exec("MStreamPlayer", "open", "[" + JSONObject.quote(url) + (options == null ? "" : "," + options) + "]");
        // Robolectric only records the intent that open started, so the test builds and sets up
        // the activity itself from that intent.
        Intent intent = shadowOf(bridge.activity).getNextStartedActivity();
        screen = Robolectric.buildActivity(StreamVideoActivity.class, intent).setup();
        activity = screen.get();
        player = activity.findViewById(R.id.player_view);
        // Either outcome ends the wait: playback started, or a code 1 error event arrived; after 5
        // s the wait gives up.
        bridge.waitFor(() -> player.isPlaying() || !events(1).isEmpty(), 5000);
    }

    private String playable() throws Exception {
        // A new, empty temporary file; the tests expect the player to play it.
        return "file://" + tmp.newFile().getPath();
    }

    /**
     * Keeps the open call's results whose "code" equals code, in arrival order. A message that is
     * not a JSON object fails the test and shows the raw result.
     */
    private List<JSONObject> events(int code) {
        List<JSONObject> list = new ArrayList<>();
        for (Bridge.Result r : bridge.resultsOf(callbackId)) {
            try {
                JSONObject o = new JSONObject(r.message);
                if (o.getInt("code") == code) list.add(o);
            } catch (Exception e) {
                throw new AssertionError(r.toString(), e);
            }
        }
        return list;
    }

    /**
     * Looks the id up inside one container, because the same ids (btn_play, tv_title, btn_close)
     * appear in more than one bar.
     */
    private <T extends View> T in(int containerId, int id) {
        return ((View) activity.findViewById(containerId)).findViewById(id);
    }

    /**
     * Child 0 of the controller is the portrait bar and child 1 the landscape bar, as the
     * visibility checks after rotating show.
     */
    private ViewGroup bar(int index) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.player_controller)).getChildAt(index);
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A single-pointer event whose down time and event time are both now, with no meta state.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Drags the portrait pad's knob from the centre to its left edge and ends with endAction. */
    private void dragLeft(int endAction) {
        View pad = in(R.id.bottom_container, R.id.controller_view);
        // Half the width is used for y as well, so the start point is the pad's centre when the
        // pad is square.
        float c = pad.getWidth() / 2f;
        touch(pad, MotionEvent.ACTION_DOWN, c, c);
        // x = 1 is the pad's left edge; the tests expect this drag to report newDirection 0 after
        // lastDirection -1.
        touch(pad, MotionEvent.ACTION_MOVE, 1, c);
        touch(pad, endAction, 1, c);
    }

    private void rotate(int orientation) {
        // A copy of the current configuration with only the orientation changed, delivered as a
        // configuration change the way a real rotation would be.
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = orientation;
        screen.configurationChange(config);
    }

    @Test
    public void openRelaysTheScreenEventsInOrderUntilClose() throws Exception {
        open(playable(), "{\"showInterface\":true,\"enablePtz\":true,\"supportZoom\":true}");
        dragLeft(MotionEvent.ACTION_UP);
        View zoomIn = in(R.id.bottom_container, R.id.controller_enlarge);
        touch(zoomIn, MotionEvent.ACTION_DOWN, 1, 1);
        touch(zoomIn, MotionEvent.ACTION_UP, 1, 1);
        in(R.id.player_controller, R.id.tv_title).performClick();
        assertTrue(activity.isFinishing());
        screen.destroy();
        screen = null;

        List<String> got = new ArrayList<>();
        // "+" marks results that keep the callback open, so only the final close may lack it.
        for (Bridge.Result r : bridge.resultsOf(callbackId)) got.add(r.message + (r.keep ? "+" : ""));
        // Expected order: open success (0); the drag's direction change (3); its release (4 with
        // data 0); the zoom button's down and up (5, with motionEvent 0 and 1, the values of
        // ACTION_DOWN and ACTION_UP); then close (2), which ends the callback.
        assertEquals("[{\"code\":0,\"data\":\"open success\"}+, "
                + "{\"code\":3,\"data\":{\"lastDirection\":-1,\"newDirection\":0}}+, {\"code\":4,\"data\":0}+, "
                + "{\"code\":5,\"data\":{\"isZoomIn\":true,\"motionEvent\":0}}+, {\"code\":5,\"data\":{\"isZoomIn\":true,\"motionEvent\":1}}+, "
                + "{\"code\":2,\"data\":\"close\"}]", got.toString());
    }

    @Test
    public void cancelledPanAndZoomGesturesStillEnd() throws Exception {
        open(playable(), "{\"showInterface\":true,\"enablePtz\":true,\"supportZoom\":true}");
        dragLeft(MotionEvent.ACTION_CANCEL);
        View zoomIn = in(R.id.bottom_container, R.id.controller_enlarge);
        touch(zoomIn, MotionEvent.ACTION_DOWN, 1, 1);
        touch(zoomIn, MotionEvent.ACTION_CANCEL, 1, 1);
        // A cancelled drag still sends exactly one code 4 release.
        assertEquals("[{\"code\":4,\"data\":0}]", events(4).toString());
        // The cancelled zoom press is reported with motionEvent 1, as an up, not with
        // ACTION_CANCEL's value 3, and the button loses its pressed state.
        assertEquals("{\"isZoomIn\":true,\"motionEvent\":1}", events(5).get(1).getJSONObject("data").toString());
        assertFalse(zoomIn.isPressed());
    }

    @Test
    public void padOpenedInLandscapeSteersAfterTurningToPortrait() throws Exception {
        // Opened with the phone held sideways, the pad is measured small first, then full size.
        RuntimeEnvironment.setQualifiers("+land");
        open(playable(), "{\"showInterface\":true,\"enablePtz\":true}");
        // Switching the qualifiers and then sending configurationChange resizes the pad to its
        // portrait size; the pump lets the layout that follows settle before the drag.
        RuntimeEnvironment.setQualifiers("+port");
        screen.configurationChange();
        bridge.pump(50);
        dragLeft(MotionEvent.ACTION_UP);
        assertEquals("[{\"code\":3,\"data\":{\"lastDirection\":-1,\"newDirection\":0}}]", events(3).toString());
    }

    @Test
    public void recreatedScreenShowsTheRestoredButtonState() throws Exception {
        // Without the interface the screen stays landscape, so the buttons are read from the
        // landscape bar, bar(1).
        open(playable(), "{\"showInterface\":false}");
        bar(1).findViewById(R.id.btn_sound).performClick();
        screen.recreate();
        activity = screen.get();
        CheckedImageView sound = bar(1).findViewById(R.id.btn_sound);
        assertTrue(sound.isChecked());
        // The restored state must reach the drawable too, not just the checked flag.
        assertEquals(R.drawable.stream_ic_sound_checked, shadowOf(sound.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void openWithoutUrlAnswers1001AndOpensNothing() {
        bridge = Bridge.start();
        while (shadowOf(bridge.activity).getNextStartedActivity() != null) ;
        // An empty url and a missing url are both refused with 1001, each with its own message.
        assertEquals("{\"code\":1,\"data\":[1001,\"url不能为空\"]}",
                bridge.call("MStreamPlayer", "open", "[\"\"]", 2000).get(0).message);
        assertEquals("{\"code\":1,\"data\":[1001,\"mediaUrls is empty\"]}",
                bridge.call("MStreamPlayer", "open", "[]", 2000).get(0).message);
        assertNull(shadowOf(bridge.activity).getNextStartedActivity());
    }

    @Test
    public void screenControlsWithTheInterface() throws Exception {
        open(playable(), "{\"showInterface\":true,\"enablePtz\":true,\"supportZoom\":true}");
        assertTrue(player.isPlaying());
        // the video area keeps the 16:9 height that PlayerView gives it
        assertEquals((int) (player.getWidth() / 1.7777778f), player.getHeight());
        ViewGroup state = activity.findViewById(R.id.player_state_controller);
        // While playing, every view of the state overlay (tip, retry play) is hidden.
        for (int i = 0; i < state.getChildCount(); i++) assertEquals(View.GONE, state.getChildAt(i).getVisibility());

        // portrait bar: play/pause, sound
        CheckedImageView play = bar(0).findViewById(R.id.btn_play);
        play.performClick();
        // Pausing is checked after posted work has run; resuming may take longer, so it is waited
        // for.
        bridge.pump(50);
        assertFalse(player.isPlaying());
        play.performClick();
        bridge.waitFor(player::isPlaying, 2000);
        assertTrue(player.isPlaying());
        CheckedImageView sound = bar(0).findViewById(R.id.btn_sound);
        sound.performClick();
        assertTrue(sound.isChecked());
        sound.performClick();
        assertTrue(player.isOpenSound());

        // a tap on the player hides the controls, the next one shows them again
        View container = activity.findViewById(R.id.player_container);
        float x = container.getWidth() / 2f, y = container.getHeight() / 2f;
        touch(container, MotionEvent.ACTION_DOWN, x, y);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.player_controller).getVisibility());
        touch(container, MotionEvent.ACTION_DOWN, x, y);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_controller).getVisibility());

        // full screen, then the landscape bar's pan-tilt panel
        bar(0).findViewById(R.id.btn_fullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        rotate(Configuration.ORIENTATION_LANDSCAPE);
        assertEquals(View.GONE, bar(0).getVisibility());
        assertEquals(View.VISIBLE, bar(1).getVisibility());
        bar(1).findViewById(R.id.btn_yun_tai_l).performClick();
        View right = bar(1).findViewById(R.id.landscape_right_controller);
        // Lets posted work of the next 400 ms run before the panel's visibility is read; the same
        // wait follows the back press.
        bridge.pump(400);
        assertEquals(View.VISIBLE, right.getVisibility());
        assertEquals(View.VISIBLE, right.findViewById(R.id.yun_tai_layout).getVisibility());
        assertEquals(View.VISIBLE, right.findViewById(R.id.controller_narrow).getVisibility());

        // back closes the panel, then returns to portrait
        activity.onBackPressed();
        bridge.pump(400);
        assertEquals(View.GONE, right.getVisibility());
        assertEquals(View.VISIBLE, bar(1).findViewById(R.id.landscape_controller).getVisibility());
        activity.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        rotate(Configuration.ORIENTATION_PORTRAIT);
        assertEquals(View.VISIBLE, bar(0).getVisibility());

        // the portrait pan-tilt pad closes
        in(R.id.bottom_container, R.id.btn_close).performClick();
        assertEquals(View.GONE, ((ViewGroup) activity.findViewById(R.id.bottom_container)).getChildAt(0).getVisibility());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failingUrlShowsTheTipAndRetryReopens() throws Exception {
        File clip = new File(tmp.getRoot(), "later.mp4");
        // The file does not exist yet, so open ends with a code 1 error instead of playback.
        open("file://" + clip.getPath(), "{\"showInterface\":true}");
        List<JSONObject> errors = events(1);
        assertEquals("{\"code\":1,\"data\":[1001,\"网络异常或URL错误\"]}", errors.get(0).toString());
        TextView tip = activity.findViewById(R.id.tv_tip);
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertTrue(tip.getText().toString().startsWith("取流URL已失效"));
        // After the failure, the play buttons of both bars show the checked state.
        assertTrue(((CheckedImageView) bar(0).findViewById(R.id.btn_play)).isChecked());
        assertTrue(((CheckedImageView) bar(1).findViewById(R.id.btn_play)).isChecked());

        // Once the file exists, the overlay's play button reopens the same URL; playing hides the
        // tip.
        assertTrue(clip.createNewFile());
        in(R.id.player_state_controller, R.id.btn_play).performClick();
        bridge.waitFor(player::isPlaying, 5000);
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, tip.getVisibility());
    }

    @Test
    public void disabledPanTiltShowsTheTipAndSendsNoDirection() throws Exception {
        // enablePtz is not set, so a drag only shows a toast and sends neither a direction (3) nor
        // a release (4).
        open(playable(), "{\"showInterface\":true}");
        dragLeft(MotionEvent.ACTION_UP);
        assertEquals("暂无遥控权限或不支持遥控", ShadowToast.getTextOfLatestToast());
        assertTrue(events(3).isEmpty());
        assertTrue(events(4).isEmpty());
    }

    @Test
    public void withoutTheInterfaceItStaysLandscapeAndTitleOrBackClose() throws Exception {
        open(playable(), "{\"showInterface\":false}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // Without the interface, the landscape bar hides its pan-tilt button.
        assertEquals(View.GONE, bar(1).findViewById(R.id.btn_yun_tai_l).getVisibility());
        bar(1).findViewById(R.id.tv_title).performClick();
        assertTrue(activity.isFinishing());

        screen.destroy();
        // Reuses the bridge and replaces callbackId; with no options at all, the screen is
        // landscape too.
        open(playable(), null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
