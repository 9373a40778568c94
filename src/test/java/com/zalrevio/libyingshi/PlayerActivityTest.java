/*
 * Drives the openVideoMonitor call of YingshiMontiorPlugin through the Bridge, builds the
 * PlayerActivity it asks for from the captured start intent, and checks live play, capture,
 * pan-tilt, talk, encrypted devices, record playback and the results reported back. The helpers
 * share state: open stores openId, and close hands the activity's result back to bridge.activity
 * so the open call receives its final result; close only works after open in the same test. Waits
 * go through bridge.waitFor, and the playing and toasted checks pump the bridge before reading, so
 * each poll also lets pending work run.
 */
package com.zalrevio.libyingshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrevio.Bridge;
import com.zalrevio.libyingshi.bean.VideoLevel;
import com.zalrevio.libyingshi.player.PlaybackListView;
import com.zalrevio.libyingshi.player.PlayerView;
import com.zalrevio.libyingshi.player.PortraitPlaybackListView;
import com.zalrevio.streamlib.view.CheckedImageView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/** YingshiMontiorPlugin and its PlayerActivity on the EZVIZ stand-in's default devices. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * Service name passed to every bridge.exec in these tests; it must match the service the
     * bridge dispatches to, spelling included.
     */
    private static final String SERVICE = "YingshiMontiorPlugin";
    private Bridge bridge;
    /**
     * Callback id of the latest openVideoMonitor call; close and the token test read results under
     * it, so results sent to later exec calls such as controlPtz or setAccessToken never replace
     * it.
     */
    private String openId;
    private Intent openIntent;

    @Before
    public void setUp() {
        bridge = Bridge.start();
        // Gallery and microphone permissions are granted on the application before any screen
        // opens; the talk tests still answer the activity's own request through
        // onRequestPermissionsResult.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Builds the one-element JSON array of open options; extra is spliced in raw after cameraNo,
     * so it must be empty or start with a comma, as ",\"path\":\"yingshi/last.jpg\"" does, and
     * token is inserted unescaped, so an empty token gives "accessToken":"".
     */
    private static String params(String serial, String token, String extra) {
        return "[{\"appkey\":\"demo-app-key\",\"accessToken\":\"" + token + "\",\"deviceSerial\":\"" + serial
                + "\",\"cameraNo\":1" + extra + "}]";
    }

    /** openVideoMonitor, then the screen it asks for, once its device request has been answered. */
    private ActivityController<PlayerActivity> open(String args) {
        // exec returns the callback id at once; the plugin answers only after its device request
        // is answered, hence the wait below.
        openId = bridge.exec(SERVICE, "openVideoMonitor", args);
        bridge.waitFor(() -> !bridge.resultsOf(openId).isEmpty(), 5000);
        // The first result must be code 1 "open" before any screen is built; an error result here
        // fails the test early.
        assertEquals("{\"code\":1,\"data\":\"open\"}", bridge.resultsOf(openId).get(0).message);
        // The plugin starts the screen from bridge.activity, and Robolectric records that start
        // instead of running it, so the intent is taken from the shadow and the activity is built
        // by hand and brought up with setup.
        openIntent = shadowOf(bridge.activity).getNextStartedActivity();
        ActivityController<PlayerActivity> screen = Robolectric.buildActivity(PlayerActivity.class, openIntent).setup();
        bridge.pump(300);
        return screen;
    }

    /**
     * Pumps 50 ms before reading isPlaying, so a waitFor poll on this check also advances pending
     * work.
     */
    private boolean playing(Activity a) {
        bridge.pump(50);
        return ((PlayerView) a.findViewById(R.id.player_view)).isPlaying();
    }

    /** Opens the live view of the first device, then plays the first of its two cloud records. */
    private ActivityController<PlayerActivity> playFirstCloudRecord() {
        ActivityController<PlayerActivity> screen = open(params("D10000001", "demo-access-token", ""));
        PlayerActivity a = screen.get();
        assertTrue(bridge.waitFor(() -> playing(a), 5000));
        // With null text, find returns the first PlaybackListView in a depth-first walk of the
        // bottom container, which is the cloud record list.
        PlaybackListView cloud = find(a.findViewById(R.id.bottom_container), PlaybackListView.class, null);
        // The first device has exactly two cloud records; the playback test relies on that count.
        assertTrue(bridge.waitFor(() -> cloud.getCount() == 2, 5000));
        // Selects position 0 with a null view and id 0, the same path a tap on the first row
        // takes.
        cloud.performItemClick(null, 0, 0);
        bridge.pump(100);
        return screen;
    }

    /** Presses back on the screen and hands its result to the plugin; returns the final result. */
    private Bridge.Result close(ActivityController<PlayerActivity> screen) {
        PlayerActivity a = screen.get();
        // Back must finish the screen and set its result; code and data are read from the shadow
        // before the screen is torn down.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        int code = shadowOf(a).getResultCode();
        Intent data = shadowOf(a).getResultIntent();
        // Pause, stop and destroy run before the result is delivered, in the order the system
        // would use.
        screen.pause().stop().destroy();
        // As Android does: the result comes back with the open call's request code, 1.
        ReflectionHelpers.callInstanceMethod(Activity.class, bridge.activity, "onActivityResult",
                ReflectionHelpers.ClassParameter.from(int.class, 1), ReflectionHelpers.ClassParameter.from(int.class, code),
                ReflectionHelpers.ClassParameter.from(Intent.class, data));
        // Collects every result under openId; the last is the close result, after code 1 and any
        // code 3 reports.
        List<Bridge.Result> results = bridge.await(openId, 2000);
        return results.get(results.size() - 1);
    }

    /**
     * Depth-first search returning the first view that is an instance of type and, when text is
     * not null, whose text equals it, or null when nothing matches. A non-null text casts the view
     * to TextView, so it only suits TextView types; for example find(d, TextView.class, "确定")
     * returns the dialog's confirm button.
     */
    private static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Only the latest toast is compared, so a later toast hides an earlier one; pumping first lets
     * a pending toast appear.
     */
    private boolean toasted(String text) {
        bridge.pump(50);
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openPlaysLiveCapturesAndBackReturnsSnapshot() throws Exception {
        // The path is relative; the close result must carry it resolved against the app's files
        // directory.
        ActivityController<PlayerActivity> screen = open(params("D10000001", "demo-access-token", ",\"path\":\"yingshi/last.jpg\""));
        PlayerActivity a = screen.get();
        assertTrue(bridge.waitFor(() -> playing(a), 5000));
        // The first device supports pan-tilt and talk, so both buttons are shown.
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_yun_tai).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_talk).getVisibility());

        a.findViewById(R.id.btn_capture_picture).performClick();
        assertTrue(toasted("截图已保存至手机相册"));
        // Two clicks start and then stop recording; the save toast appears only after the stop,
        // hence the wait.
        a.findViewById(R.id.btn_capture_video).performClick();
        a.findViewById(R.id.btn_capture_video).performClick();
        assertTrue(bridge.waitFor(() -> toasted("录像已保存至手机相册"), 5000));

        Bridge.Result result = close(screen);
        String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "yingshi/last.jpg").getAbsolutePath();
        JSONObject message = new JSONObject(result.message);
        // Code 2 carries the snapshot path; ok with keep false marks it as the final result, and a
        // non-empty file shows the snapshot was written when the screen closed.
        assertEquals(2, message.getInt("code"));
        assertEquals(path, message.getString("data"));
        assertTrue(result.ok && !result.keep && new File(path).length() > 0);
    }

    @Test
    public void controlPtzDisablesPanTiltWithItsTip() throws Exception {
        // Single-top launch mode makes a later start intent reach the running screen through
        // onNewIntent, which screen.newIntent reproduces below.
        ActivityInfo info = bridge.activity.getPackageManager().getActivityInfo(
                new ComponentName(bridge.activity, PlayerActivity.class), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);
        ActivityController<PlayerActivity> screen = open(params("D10000001", "demo-access-token", ""));
        PlayerActivity a = screen.get();
        assertTrue(bridge.waitFor(() -> playing(a), 5000));

        // false turns pan-tilt off and the second argument is the tip to show; the plugin answers
        // by starting the screen again, whose intent is delivered to the existing instance.
        bridge.exec(SERVICE, "controlPtz", "[false,\"有人在操作云台\"]");
        screen.newIntent(shadowOf(bridge.activity).getNextStartedActivity());
        a.findViewById(R.id.btn_yun_tai).performClick();
        bridge.pump(100);
        View joystick = a.findViewById(R.id.bottom_container).findViewById(R.id.controller_view);
        assertTrue(joystick.isShown());
        // A press at 10% of the width and half the height asks for a direction; with pan-tilt off
        // the screen shows the tip instead.
        joystick.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,
                joystick.getWidth() * 0.1f, joystick.getHeight() / 2f, 0));
        assertTrue(toasted("有人在操作云台"));
        // the close answers the open call, not the later controlPtz call
        assertEquals(2, new JSONObject(close(screen).message).getInt("code"));
    }

    @Test
    public void missingTokenIsRefusedAndWrongTokenClosesWithError() {
        // An empty token is refused at once with code 1001 and no screen is started.
        String id = bridge.exec(SERVICE, "openVideoMonitor", params("D10000001", "", ""));
        assertEquals("{\"code\":1001,\"msg\":\"参数填写错误\"}", bridge.await(id, 2000).get(0).message);

        // An expired token still passes the open step; the screen then shows the token error in
        // its tip.
        ActivityController<PlayerActivity> screen = open(params("D10000001", "expired-token", ""));
        bridge.pump(300);
        assertEquals("accessToken异常或过期", ((TextView) screen.get().findViewById(R.id.tv_tip)).getText().toString());
        Bridge.Result result = close(screen);
        // The close result reports code 1000 with the same message and fails the callback.
        assertEquals("{\"code\":1000,\"msg\":\"accessToken异常或过期\"}", result.message);
        assertTrue(!result.ok);
    }

    /** Types code into the verify-code prompt once it shows, and confirms. */
    private void enterCode(String code) {
        // A one-element array, because the lambda cannot assign a local; the last showing dialog
        // that holds an EditText wins.
        View[] prompt = new View[1];
        assertTrue(bridge.waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // getShownDialogs keeps dismissed dialogs too, so isShowing leaves out the prompt
                // already answered with the wrong code.
                if (d.isShowing() && find(d.getWindow().getDecorView(), EditText.class, null) != null) {
                    prompt[0] = d.getWindow().getDecorView();
                }
            }
            return prompt[0] != null;
        }, 5000));
        find(prompt[0], EditText.class, null).setText(code);
        find(prompt[0], TextView.class, "确定").performClick();
        bridge.pump(300);
    }

    @Test
    public void encryptedDeviceWithWrongCodeAsksAgainThenPlays() {
        // The second device is encrypted: WRONG1 is rejected and brings the prompt back, ABCDEF is
        // accepted and playback starts.
        ActivityController<PlayerActivity> screen = open(params("D10000002", "demo-access-token", ""));
        PlayerActivity a = screen.get();
        enterCode("WRONG1");
        enterCode("ABCDEF");
        assertTrue(bridge.waitFor(() -> playing(a), 5000));
        // This device has neither pan-tilt nor talk.
        assertEquals(View.GONE, a.findViewById(R.id.btn_yun_tai).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btn_talk).getVisibility());
    }

    @Test
    public void twoWayTalkStartsAfterTheMicrophoneIsGranted() {
        ActivityController<PlayerActivity> screen = open(params("D10000001", "demo-access-token", ""));
        PlayerActivity a = screen.get();
        assertTrue(bridge.waitFor(() -> playing(a), 5000));
        a.findViewById(R.id.btn_talk).performClick();
        // The activity asks for the microphone with request code 1, and the test answers with that
        // code.
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(bridge.waitFor(() -> ((PlayerView) a.findViewById(R.id.player_view)).isTalking(), 5000));
        // contentEquals is used because getText returns a CharSequence.
        assertTrue(bridge.waitFor(() -> "对讲中".contentEquals(((TextView) a.findViewById(R.id.bottom_container)
                .findViewById(R.id.tv_talk_state)).getText()), 2000));
    }

    @Test
    public void setAccessTokenIsUsedByTheOpenScreenAndItsFailureIsReported() {
        ActivityController<PlayerActivity> screen = open(params("D10000001", "demo-access-token", ""));
        PlayerActivity a = screen.get();
        assertTrue(bridge.waitFor(() -> playing(a), 5000));
        // The new token replaces the one the open screen uses, so its next device request,
        // starting talk, fails.
        bridge.exec(SERVICE, "setAccessToken", "[\"expired-token\"]");
        a.findViewById(R.id.btn_talk).performClick();
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The failure arrives as a second result on the open call, not on setAccessToken's own
        // callback.
        assertTrue(bridge.waitFor(() -> bridge.resultsOf(openId).size() == 2, 5000));
        Bridge.Result failure = bridge.resultsOf(openId).get(1);
        // Code 3 carries the device error number and message; ok with keep true leaves the open
        // callback alive for its close result.
        assertEquals("{\"code\":3,\"data\":[110002,\"accessToken异常或过期\"]}", failure.message);
        assertTrue(failure.ok && failure.keep);
    }

    @Test
    public void landscapePlaybackPanelClosesThenBackReturnsToPortrait() {
        ActivityController<PlayerActivity> screen = playFirstCloudRecord();
        PlayerActivity a = screen.get();
        ViewGroup controllers = a.findViewById(R.id.player_controller);
        // Only the visible controller's fullscreen button is clicked.
        for (int i = 0; i < controllers.getChildCount(); i++) {
            if (controllers.getChildAt(i).getVisibility() == View.VISIBLE) {
                controllers.getChildAt(i).findViewById(R.id.btn_fullscreen).performClick();
            }
        }
        // Fullscreen only requests landscape; Robolectric does not rotate, so the qualifiers are
        // changed and a configuration change is delivered by hand.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        screen.configurationChange();
        // The record button opens the playback list panel; idling one second lets its animation
        // settle.
        a.findViewById(R.id.btn_record).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, a.findViewById(R.id.playback_list_layout).getVisibility());
        // The first back closes the panel without finishing the screen; the second leaves
        // fullscreen for portrait while playback goes on.
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(!a.isFinishing() && !a.findViewById(R.id.playback_list_layout).isShown());
        a.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertTrue(((PlayerView) a.findViewById(R.id.player_view)).isPlayback());
    }

    @Test
    public void playbackGoesOnToTheNextRecordAndStopsAtTheEndOfTheList() {
        PlayerActivity a = playFirstCloudRecord().get();
        PlaybackListView cloud = find(a.findViewById(R.id.bottom_container), PlaybackListView.class, null);
        assertTrue(((PlayerView) a.findViewById(R.id.player_view)).isPlayback());
        // Moving the clock 21 s runs past the first record, so the list checks position 1; 31 s
        // more runs out the second, the last, and playback stops with the end tip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(1, cloud.getCheckedItemPosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("录像已全部播完", ((TextView) a.findViewById(R.id.tv_tip)).getText().toString());
        assertTrue(!playing(a));
    }

    /**
     * Coordinates are fractions of the view's size; for example 0.5, 0.1 is the top centre of the
     * joystick.
     */
    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
                view.getWidth() * x, view.getHeight() * y, 0));
    }

    @Test
    public void joystickStopsTheDirectionItStartedAndThePanelClosesWhilePaused() {
        // Synchronized, because the logger may be called off the test thread.
        List<String> ptz = Collections.synchronizedList(new ArrayList<>());
        Timber.Tree device = new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                // the stand-in logs each command the device gets: "ptz SERIAL COMMAND ACTION speed 1"
                if (message.startsWith("ptz ")) ptz.add(message.split(" ")[2] + " " + message.split(" ")[3]);
            }
        };
        // Planted before the screen opens so every command is captured, and uprooted in finally so
        // later tests do not collect into this list.
        Timber.plant(device);
        try {
            PlayerActivity a = open(params("D10000001", "demo-access-token", "")).get();
            assertTrue(bridge.waitFor(() -> playing(a), 5000));
            CheckedImageView yunTai = a.findViewById(R.id.btn_yun_tai);
            yunTai.performClick();
            bridge.pump(100);
            View joystick = a.findViewById(R.id.bottom_container).findViewById(R.id.controller_view);
            // up, back into the centre, released there
            touch(joystick, MotionEvent.ACTION_DOWN, 0.5f, 0.1f);
            touch(joystick, MotionEvent.ACTION_MOVE, 0.5f, 0.45f);
            touch(joystick, MotionEvent.ACTION_UP, 0.5f, 0.45f);
            // right, then the gesture is cancelled
            touch(joystick, MotionEvent.ACTION_DOWN, 0.9f, 0.5f);
            touch(joystick, MotionEvent.ACTION_CANCEL, 0.9f, 0.5f);
            // Four entries are two start/stop pairs.
            assertTrue(bridge.waitFor(() -> ptz.size() == 4, 2000));
            // down and released, after the joystick was detached and attached again
            ViewGroup parent = (ViewGroup) joystick.getParent();
            // The joystick goes back at the same index, so layout is unchanged and only the detach
            // and attach are tested.
            int index = parent.indexOfChild(joystick);
            parent.removeView(joystick);
            parent.addView(joystick, index);
            bridge.pump(100);
            touch(joystick, MotionEvent.ACTION_DOWN, 0.5f, 0.9f);
            touch(joystick, MotionEvent.ACTION_UP, 0.5f, 0.9f);
            // The count is not asserted here; the exact list below also catches missing or
            // repeated commands.
            bridge.waitFor(() -> ptz.size() >= 6, 2000);
            assertEquals(Arrays.asList("EZPTZCommandUp EZPTZActionSTART", "EZPTZCommandUp EZPTZActionSTOP",
                    "EZPTZCommandRight EZPTZActionSTART", "EZPTZCommandRight EZPTZActionSTOP",
                    "EZPTZCommandDown EZPTZActionSTART", "EZPTZCommandDown EZPTZActionSTOP"), ptz);

            // Paused, the panel still closes by its toggle and by its close button.
            View play = null;
            ViewGroup controllers = a.findViewById(R.id.player_controller);
            // The play button is taken from whichever controller is visible.
            for (int i = 0; i < controllers.getChildCount(); i++) {
                if (controllers.getChildAt(i).getVisibility() == View.VISIBLE) {
                    play = controllers.getChildAt(i).findViewById(R.id.btn_play);
                }
            }
            // Paused, the pan-tilt toggle must still close the panel and clear its checked state.
            play.performClick();
            assertTrue(!playing(a));
            yunTai.performClick();
            assertTrue(!joystick.isShown() && !yunTai.isChecked());
            // Resumed, the panel is opened again, then playback is paused and the panel's own
            // close button must close it.
            play.performClick();
            assertTrue(bridge.waitFor(() -> playing(a), 5000));
            yunTai.performClick();
            play.performClick();
            a.findViewById(R.id.bottom_container).findViewById(R.id.btn_close).performClick();
            assertTrue(!joystick.isShown() && !yunTai.isChecked());
        } finally {
            Timber.uproot(device);
        }
    }

    @Test
    public void recordSearchCancelledOnDetachClosesItsDialogAndLaterSearchesRun() {
        PlayerActivity a = open(params("D10000001", "demo-access-token", "")).get();
        assertTrue(bridge.waitFor(() -> playing(a), 5000));
        View list = find(a.findViewById(R.id.bottom_container), PortraitPlaybackListView.class, null);
        ViewGroup parent = (ViewGroup) list.getParent();
        // the device page starts its search, with a loading dialog; the list is detached meanwhile
        list.findViewById(R.id.btn_switch).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // Detaching the list cancels the search and dismisses its dialog.
        parent.removeView(list);
        assertTrue(!loading.isShowing());
        parent.addView(list);
        // attached again, back to the cloud page and once more to the device page, which searches again
        list.findViewById(R.id.btn_switch).performClick();
        list.findViewById(R.id.btn_switch).performClick();
        // The device count shows once the new search ends, and its loading dialog must be gone by
        // then.
        assertTrue(bridge.waitFor(() -> list.findViewById(R.id.tv_device_count).isShown(), 5000));
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void refusedVideoLevelEndsTheLoadingState() {
        PlayerActivity a = open(params("D10000001", "demo-access-token", "")).get();
        assertTrue(bridge.waitFor(() -> playing(a), 5000));
        // this camera streams at levels 0 to 2 only, so the SDK refuses level 3
        ((PlayerView) a.findViewById(R.id.player_view)).setVideoLevel(VideoLevel.BALANCED, VideoLevel.SUPER);
        bridge.pump(300);
        // After the refused level the progress view must be hidden and playback must still run.
        assertTrue(!a.findViewById(R.id.view_progress).isShown());
        assertTrue(playing(a));
    }
}
