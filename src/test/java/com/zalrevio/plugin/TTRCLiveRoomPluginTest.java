/*
 * Runs the live room plugin end to end through Bridge: createRoom opens the anchor's TRTCPlayer
 * dialog and enterRoom the audience's. Extra TRTCCloud sub-clouds made by device join room 77 as
 * other members. Timers on RxJava's computation scheduler run on a TestScheduler, so advance moves
 * them while pump drains the main looper. Screens, menus and confirm dialogs are found through
 * ShadowDialog and the latest popup window, then tapped by id or visible text. Answers are read
 * per callback id, addEventListener gets a separate id for room events, and tearDown empties the
 * process-wide room state.
 */
package com.zalrevio.plugin;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrevio.Bridge;
import com.zalrevio.libmysofttxrtc.R;
import com.zalrevio.libmysofttxrtc.TRTCPlayer;
import com.zalrevio.libmysofttxrtc.utils.FloatingWindowService;
import com.zalrevio.libmysofttxrtc.utils.ManagerUserUtils;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live room (TTRCLiveRoomPlugin, libmysofttxrtc) through the bridge, on the TRTC stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TTRCLiveRoomPluginTest {
    private static final String S = "TTRCLiveRoomPlugin";
    /**
     * ANCHOR and AUDIENCE share sdkAppId 1 and roomId 77 with device, so screens and extra members
     * meet in one room; the audience names "host" as its ownerId.
     */
    private static final String ANCHOR = "{\"sdkAppId\":1,\"roomId\":77,\"userId\":\"host\",\"userSig\":\"s\",\"roomTitle\":\"Room\","
            + "\"showPublicWidget\":true,\"enableMute\":true}";
    private static final String AUDIENCE = "{\"sdkAppId\":1,\"roomId\":77,\"userId\":\"fan\",\"userSig\":\"s\",\"ownerId\":\"host\","
            + "\"watermark\":{\"text\":\"W\",\"textColor\":\"#44333333\",\"textSize\":12}}";

    /**
     * Installed as the computation scheduler in setUp; its clock only moves when advance is
     * called.
     */
    private final TestScheduler timers = new TestScheduler();
    private Bridge bridge;
    /**
     * Every member device a test creates, kept so tearDown can make each one leave the room.
     */
    private final List<TRTCCloud> devices = new java.util.ArrayList<>();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        bridge = Bridge.start();
        // Set after Bridge.start, so only schedulers looked up from here on are the TestScheduler;
        // tearDown resets the handler so other tests get real time.
        RxJavaPlugins.setComputationSchedulerHandler(s -> timers);
    }

    @After
    public void tearDown() {
        // rooms, the holder and the member list are process-wide: leave them empty for the next test
        bridge.exec(S, "closeRoom", "[]");
        // Each extra member leaves before the pump, so the next test starts with nobody in the
        // room.
        for (TRTCCloud d : devices) d.exitRoom();
        bridge.pump(100);
        RxJavaPlugins.reset();
    }

    /** Another device in the same room, on the stand-in's in-process rooms. */
    private TRTCCloud device(String userId, boolean video) {
        // A sub-cloud is a separate member in the same process; the empty listener satisfies
        // setListener without reacting to anything.
        TRTCCloud cloud = TRTCCloud.sharedInstance(bridge.activity).createSubCloud();
        cloud.setListener(new com.tencent.trtc.TRTCCloudListener() {});
        TRTCCloudDef.TRTCParams p = new TRTCCloudDef.TRTCParams();
        p.sdkAppId = 1;
        p.roomId = 77;
        p.userId = userId;
        p.userSig = "s";
        cloud.enterRoom(p, TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL);
        cloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT);
        // Only with video does the member publish a camera, which tests use to make the anchor's
        // video available.
        if (video) cloud.startLocalPreview(true, null);
        devices.add(cloud);
        return cloud;
    }

    private String open(String action, String params) {
        String id = bridge.exec(S, action, "[" + params + "]");
        // 300 ms gives the plugin time to show its screen and send its first answers.
        bridge.pump(300);
        return id;
    }

    /** The latest live room screen (the app may show other dialogs of its own meanwhile). */
    private TRTCPlayer player() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks newest first so the most recent live room screen wins; with none shown it fails
        // and lists all bridge results.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof TRTCPlayer) return (TRTCPlayer) shown.get(i);
        }
        throw new AssertionError("no live room screen " + bridge.results());
    }

    private void advance(long seconds) {
        // Moves the TestScheduler's clock, then runs whatever that posted to the main looper.
        timers.advanceTimeBy(seconds, TimeUnit.SECONDS);
        bridge.pump(100);
    }

    private static JSONObject json(Bridge.Result r) throws Exception {
        return new JSONObject(r.message);
    }

    private static View withText(View v, String text) {
        // Depth-first search that returns the first TextView whose text equals the given text
        // exactly, or null.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view with that text on the latest showing dialog that has it. */
    private void tapText(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        View v = null;
        // Skips dialogs that were shown but are dismissed and stops at the first match, so a label
        // on an older dialog is never tapped.
        for (int i = shown.size() - 1; i >= 0 && v == null; i--) {
            if (shown.get(i).isShowing()) v = withText(shown.get(i).getWindow().getDecorView(), text);
        }
        assertNotNull(text, v);
        v.performClick();
        bridge.pump(100);
    }

    private void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        bridge.pump(100);
    }

    private String toastText() {
        // Expects the latest toast's view to be a TextView and reads its text from there.
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    @Test
    public void createRoomOpensTheAnchorScreenAndReportsEntering() throws Exception {
        String id = open("createRoom", ANCHOR);
        List<Bridge.Result> rs = bridge.resultsOf(id);
        // A fresh createRoom answers code 3 first, then code 1 with keep set so later answers can
        // follow.
        assertEquals(3, json(rs.get(0)).getInt("code"));
        assertEquals(1, json(rs.get(1)).getInt("code"));
        assertTrue(rs.get(1).keep);
        TRTCPlayer player = player();
        assertEquals("Room", ((TextView) player.findViewById(R.id.tv_title)).getText().toString());
        // a second open while the screen shows is refused
        JSONObject again = json(bridge.resultsOf(open("createRoom", ANCHOR)).get(0));
        // Opening again while the screen shows answers -1.
        assertEquals(-1, again.getInt("code"));
        // a member joins: listed, counted
        device("fan", false);
        bridge.pump(200);
        // One member joining is listed in ManagerUserUtils and counted on the screen as one.
        assertNotNull(ManagerUserUtils.getInstance().getUserParams("fan"));
        assertEquals("1 观众", ((TextView) player.findViewById(R.id.tv_online_count)).getText().toString());
        // the page closes the room: the screen goes and the room is left
        bridge.exec(S, "closeRoom", "[]");
        bridge.pump(100);
        assertFalse(player.isShowing());
        // closeRoom hides the screen and clears the shared member list, after which createRoom
        // succeeds again with code 3.
        assertTrue(TRTCPlayer.allUserParams.isEmpty());
        assertEquals(3, json(bridge.resultsOf(open("createRoom", ANCHOR)).get(0)).getInt("code"));
    }

    @Test
    public void aFailedEntryIsReportedAsAFailure() throws Exception {
        // no userSig: the room refuses the entry
        String id = open("createRoom", ANCHOR.replace(",\"userSig\":\"s\"", ""));
        // The failure raises a dialog that "确定" dismisses; the answers are then code 3, a failure,
        // and code 2.
        tapText("确定");
        List<Bridge.Result> rs = bridge.resultsOf(id);
        assertEquals(3, json(rs.get(0)).getInt("code"));
        assertFalse(rs.get(1).toString(), rs.get(1).ok);
        assertEquals(2, json(rs.get(2)).getInt("code"));
    }

    @Test
    public void roomIdIsRequired() throws Exception {
        JSONObject r = json(bridge.resultsOf(open("createRoom", "{\"userId\":\"host\"}")).get(0));
        // Without roomId the call fails with 1001 and no live room screen is shown.
        assertEquals(1001, r.getInt("code"));
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof TRTCPlayer);
    }

    @Test
    public void enterRoomPlaysTheAnchor() throws Exception {
        // The anchor is in the room with video before the audience enters, so there is a picture
        // to play.
        device("host", true);
        String id = open("enterRoom", AUDIENCE);
        // Five seconds on the TestScheduler pass any wait for the anchor; exactly two answers show
        // that no error followed.
        advance(5);
        List<Bridge.Result> rs = bridge.resultsOf(id);
        assertEquals(2, rs.size());
        assertEquals(1, json(rs.get(1)).getInt("code"));
        TRTCPlayer player = player();
        assertTrue(player.isShowing());
        assertTrue(ManagerUserUtils.getInstance().getUserParams("host").isVideoAvailable());
    }

    @Test
    public void anAbsentAnchorEndsTheRoomWithAnError() throws Exception {
        // addEventListener gets its own callback id, which receives room events apart from the
        // open call's answers.
        String events = bridge.exec(S, "addEventListener", "[]");
        String id = open("enterRoom", AUDIENCE);
        TRTCPlayer player = player();
        // With no anchor present, an error dialog shows after five seconds, and "确定" closes the
        // room.
        advance(5);
        tapText("确定");
        List<Bridge.Result> rs = bridge.resultsOf(id);
        // The third and fourth answers are the error with code 105 and the close with code 2 and
        // data [false, 77]; the event listener receives the identical close object.
        Bridge.Result error = rs.get(2);
        assertFalse(error.ok);
        assertEquals(105, json(error).getInt("code"));
        JSONObject close = json(rs.get(3));
        assertEquals(2, close.getInt("code"));
        assertEquals(new JSONArray("[false,77]").toString(), close.getJSONArray("data").toString());
        assertEquals(close.toString(), json(bridge.resultsOf(events).get(0)).toString());
        assertFalse(player.isShowing());
        assertTrue(TRTCPlayer.allUserParams.isEmpty());
    }

    @Test
    public void thePageNamesMembersAndTheAnchorCannotBeMuted() throws Exception {
        open("createRoom", ANCHOR);
        device("fan", false);
        bridge.pump(200);
        // The list is a JSON string inside the argument array, so it is escaped twice; a string
        // that does not parse as a list is 1001.
        List<Bridge.Result> named = bridge.call(S, "setLiveRoomUserList", "[\"[{\\\"userId\\\":\\\"fan\\\",\\\"userName\\\":\\\"Fan\\\"}]\"]", 1000);
        assertTrue(named.get(0).ok);
        assertEquals("Fan", ManagerUserUtils.getInstance().getUserParams("fan").getUserName());
        Bridge.Result bad = bridge.call(S, "setLiveRoomUserList", "[\"not a list\"]", 1000).get(0);
        assertEquals(1001, json(bad).getInt("code"));
        // The anchor calling muteRemoteAudio is refused with -1.
        JSONObject refused = json(bridge.call(S, "muteRemoteAudio", "[true]", 1000).get(0));
        assertEquals(-1, refused.getInt("code"));
    }

    @Test
    public void theAnchorFindsAndMutesAMemberInTheList() throws Exception {
        String events = bridge.exec(S, "addEventListener", "[]");
        open("createRoom", ANCHOR);
        device("fan", false);
        device("guest", false);
        bridge.pump(200);
        ManagerUserUtils.getInstance().getUserParams("fan").setUserName("Fan");
        ManagerUserUtils.getInstance().getUserParams("guest").setUserName("Guest");
        // Tapping the count opens the member sheet, which lists all three: the anchor, fan and
        // guest.
        click(player(), R.id.tv_count);
        Dialog sheet = ShadowDialog.getLatestDialog();
        androidx.recyclerview.widget.RecyclerView list = sheet.findViewById(R.id.rv_manager_number);
        assertEquals(3, list.getAdapter().getItemCount());
        ((TextView) sheet.findViewById(R.id.et_search)).setText("Fa");
        // The search filters by name as soon as the text changes: "Fa" leaves only Fan.
        assertEquals(1, list.getAdapter().getItemCount());
        bridge.pump(100);
        View name = withText(list, "Fan");
        while (name.getParent() != list) name = (View) name.getParent();
        name.performClick();
        bridge.pump(100);
        // The member action "静音" on fan sends event code 6 with the member id and true.
        tapText("静音");
        JSONObject mute = json(bridge.resultsOf(events).get(0));
        assertEquals(6, mute.getInt("code"));
        assertEquals("[\"fan\",true]", mute.getJSONArray("data").toString());
    }

    @Test
    public void aMemberMovingKeepsTheSearchResult() throws Exception {
        open("createRoom", ANCHOR);
        for (String u : new String[]{"a", "b", "c"}) device(u, false);
        bridge.pump(200);
        // The names Ax, Bx and Cx all contain "x", so the search below keeps all three.
        for (String u : new String[]{"a", "b", "c"}) ManagerUserUtils.getInstance().getUserParams(u).setUserName(u.toUpperCase() + "x");
        click(player(), R.id.tv_count);
        Dialog sheet = ShadowDialog.getLatestDialog();
        androidx.recyclerview.widget.RecyclerView list = sheet.findViewById(R.id.rv_manager_number);
        ((TextView) sheet.findViewById(R.id.et_search)).setText("x");
        assertEquals(3, list.getAdapter().getItemCount());
        // the page renames a to Cax: a moves behind b
        bridge.call(S, "setLiveRoomUserList", "[\"[{\\\"userId\\\":\\\"a\\\",\\\"userName\\\":\\\"Cax\\\"}]\"]", 1000);
        // The rename re-sorts the shared list: "Cax" sorts after "Bx", so b moves to second place
        // while the filtered list still shows three.
        assertEquals("b", TRTCPlayer.allUserParams.get(1).userId);
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void theAnchorMutesTheAudienceAndAsksToUnmute() throws Exception {
        device("host", true);
        open("enterRoom", AUDIENCE);
        TRTCPlayer player = player();
        int btn = R.id.btn_mute_audio;
        // the audience starts muted: muting again answers the state at once
        assertEquals("true", bridge.call(S, "muteRemoteAudio", "[true]", 1000).get(0).message);
        click(player, btn);
        assertFalse(player.findViewById(btn).isSelected());
        assertEquals("true", bridge.call(S, "muteRemoteAudio", "[true]", 1000).get(0).message);
        assertTrue(player.findViewById(btn).isSelected());
        assertEquals("主播已将您静音", toastText());
        // unmuting waits for the member's consent
        String id = bridge.exec(S, "muteRemoteAudio", "[false]");
        bridge.pump(100);
        assertTrue(bridge.resultsOf(id).isEmpty());
        tapText("解除静音");
        assertEquals("false", bridge.resultsOf(id).get(0).message);
        assertFalse(player.findViewById(btn).isSelected());
    }

    @Test
    public void toastShowsOnTheScreen() {
        open("createRoom", ANCHOR);
        // The toast action shows its text as the latest toast while the screen is up.
        bridge.exec(S, "toast", "[\"hello\"]");
        bridge.pump(100);
        assertEquals("hello", toastText());
    }

    @Test
    public void setPublicUpdatesTheAnchorsBadgeAndMenuAsksForIt() throws Exception {
        String events = bridge.exec(S, "addEventListener", "[]");
        open("createRoom", ANCHOR);
        TRTCPlayer player = player();
        click(player, R.id.btn_menu);
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((View) withText(menu, "设为公开").getParent()).findViewById(R.id.icon).performClick();
        JSONObject ask = json(bridge.resultsOf(events).get(0));
        assertEquals(5, ask.getInt("code"));
        // Only setPublic from the page changes the state: the badge shows and a toast confirms it.
        bridge.exec(S, "setPublic", "[true]");
        bridge.pump(100);
        assertEquals(View.VISIBLE, player.findViewById(R.id.iv_public).getVisibility());
        assertEquals("已切换为公开", toastText());
    }

    private static boolean touch(View v, int action) {
        // Default coordinates (1, 1) fall inside any laid-out view.
        return touch(v, action, 1, 1);
    }

    private static boolean touch(View v, int action, float x, float y) {
        // Builds a single-pointer event at the given point with no meta state, using the current
        // uptime for both its down and event time.
        return v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void screenshotIsSavedAndReported() throws Exception {
        String events = bridge.exec(S, "addEventListener", "[]");
        open("createRoom", ANCHOR);
        click(player(), R.id.btn_screenshot);
        // The screenshot is saved asynchronously, so the test polls for the event instead of
        // pumping once.
        bridge.waitFor(() -> !bridge.resultsOf(events).isEmpty(), 3000);
        JSONObject shot = json(bridge.resultsOf(events).get(0));
        assertEquals(4, shot.getInt("code"));
        // Event code 4 data: the image path (a non-empty file), false for not edited, and the
        // anchor's user object.
        JSONArray data = shot.getJSONArray("data");
        assertTrue(new java.io.File(data.getString(0)).length() > 0);
        assertFalse(data.getBoolean(1));
        assertEquals("host", data.getJSONObject(2).getString("userId"));
        View thumbnail = player().findViewById(R.id.snapshot_view);
        assertTrue(bridge.waitFor(() -> thumbnail.getVisibility() == View.VISIBLE, 3000));
        // the image editor's result comes back through the plugin as an edited snapshot
        android.content.Intent edited = new android.content.Intent().putExtra("result", "/x_edited.jpg");
        // Request code 2 with RESULT_OK and a "result" extra is how the plugin receives an edited
        // image; it reports a second code 4 event with that path and true.
        bridge.webView.getPluginManager().getPlugin(S).onActivityResult(2, android.app.Activity.RESULT_OK, edited);
        JSONArray again = json(bridge.resultsOf(events).get(1)).getJSONArray("data");
        assertEquals("/x_edited.jpg", again.getString(0));
        assertTrue(again.getBoolean(1));
    }

    @Test
    public void minimizeFloatsTheRoomUntilTappedOrClosed() throws Exception {
        String events = bridge.exec(S, "addEventListener", "[]");
        open("createRoom", ANCHOR);
        TRTCPlayer player = player();
        // without the overlay permission the settings screen is asked for
        ShadowSettings.setCanDrawOverlays(false);
        // Without overlay permission, minimizing starts the overlay settings screen for a result
        // instead of floating the room.
        click(player, R.id.btn_minimize);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(bridge.activity).getNextStartedActivityForResult().intent.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        click(player, R.id.btn_minimize);
        assertFalse(player.isShowing());
        // With permission the dialog hides and the shared video view's floating container is
        // attached to a window.
        ViewGroup window = com.zalrevio.libmysofttxrtc.TRTCHolder.sharedInstance().getVideoView().getFloatingWindowContainer();
        assertNotNull(window.getParent());
        // dragged far to the left and up, the window stops at the screen's edges
        assertTrue("the window takes the gesture", touch(window, MotionEvent.ACTION_DOWN, 500, 500));
        // The drag goes far past the top-left; the asserted offsets are the screen size minus the
        // window size on each axis.
        touch(window, MotionEvent.ACTION_MOVE, -5000, -5000);
        android.view.WindowManager.LayoutParams lp = (android.view.WindowManager.LayoutParams) window.getLayoutParams();
        assertEquals(com.qmuiteam.qmui.util.QMUIDisplayHelper.getScreenWidth(bridge.activity) - lp.width, lp.x);
        assertEquals(com.qmuiteam.qmui.util.QMUIDisplayHelper.getScreenHeight(bridge.activity) - lp.height, lp.y);
        touch(window, MotionEvent.ACTION_UP, -5000, -5000);
        // A press and release with no move counts as a tap, which brings the screen back and
        // detaches the window.
        touch(window, MotionEvent.ACTION_DOWN);
        touch(window, MotionEvent.ACTION_UP);
        bridge.pump(100);
        assertTrue(player.isShowing());
        assertEquals(null, window.getParent());
        // opening the same room again while it floats brings the same screen back
        click(player, R.id.btn_minimize);
        // Opening the same room while it floats answers 3 and shows the existing screen again.
        assertEquals(3, json(bridge.resultsOf(open("createRoom", ANCHOR)).get(0)).getInt("code"));
        assertTrue(player.isShowing());
        click(player, R.id.btn_minimize);
        // The window's second child closes the room: the page gets close event code 2, the window
        // is detached and the members are cleared.
        window.getChildAt(1).performClick();
        bridge.pump(100);
        assertEquals(2, json(bridge.resultsOf(events).get(0)).getInt("code"));
        assertEquals(null, window.getParent());
        assertTrue(TRTCPlayer.allUserParams.isEmpty());
    }

    @Test
    public void holdingFinishClosesTheAnchorsRoom() throws Exception {
        String events = bridge.exec(S, "addEventListener", "[]");
        open("createRoom", ANCHOR);
        TRTCPlayer player = player();
        // The finish button's inner btn_action takes the touches; closing needs a held press.
        View finish = player.findViewById(R.id.btn_finish).findViewById(R.id.btn_action);
        touch(finish, MotionEvent.ACTION_DOWN);
        // idleFor advances the main looper's clock, which the hold timer runs on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        touch(finish, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // A release after 300 ms and a cancel after 300 ms both end the press without closing;
        // only the press held for 2 s closes the room with [true, 77].
        assertTrue("a short press does not finish", bridge.resultsOf(events).isEmpty());
        touch(finish, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        touch(finish, MotionEvent.ACTION_CANCEL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue("a cancelled press does not finish", bridge.resultsOf(events).isEmpty());
        touch(finish, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        JSONObject close = json(bridge.resultsOf(events).get(0));
        assertEquals("[true,77]", close.getJSONArray("data").toString());
        assertFalse(player.isShowing());
    }

    @Test
    public void theAudienceConfirmsLeaving() throws Exception {
        device("host", true);
        String id = open("enterRoom", AUDIENCE);
        TRTCPlayer player = player();
        // Exit asks first: "取消" keeps the room, "确定" leaves it, and the last answer to enterRoom
        // is the close data [false, 77].
        click(player, R.id.btn_exit);
        tapText("取消");
        assertTrue(player.isShowing());
        click(player, R.id.btn_exit);
        tapText("确定");
        List<Bridge.Result> rs = bridge.resultsOf(id);
        assertEquals("[false,77]", json(rs.get(rs.size() - 1)).getJSONArray("data").toString());
        assertFalse(player.isShowing());
    }

    @Test
    public void ownMicrophoneCameraAndDefinition() throws Exception {
        open("createRoom", ANCHOR);
        TRTCPlayer player = player();
        ManagerUserUtils users = ManagerUserUtils.getInstance();
        // The anchor's own microphone and camera buttons toggle the flags in its ManagerUserUtils
        // entry.
        click(player, R.id.btn_mute_audio);
        assertFalse(users.getUserParams("host").isAudioAvailable());
        click(player, R.id.btn_mute_video);
        assertFalse(users.getUserParams("host").isVideoAvailable());
        // nobody's camera is on: the avatar wall shows
        assertEquals(View.VISIBLE, player.findViewById(R.id.ll_center_avatar).getVisibility());
        click(player, R.id.btn_mute_video);
        assertTrue(users.getUserParams("host").isVideoAvailable());
        assertEquals(View.GONE, player.findViewById(R.id.ll_center_avatar).getVisibility());
        // The definition spinner opens a popup list; choosing 540P stores it in the holder's
        // shared parameters.
        click(player, R.id.spinner_definition);
        View list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        withText(list, "540P").performClick();
        assertEquals("540P", com.zalrevio.libmysofttxrtc.TRTCHolder.sharedInstance().getTRTCParams().getVideoResolution());
    }

    @Test
    public void theAudienceSwitchesCamera() {
        device("host", true);
        open("enterRoom", AUDIENCE);
        click(player(), R.id.btn_camera);
        // For the audience the camera button changes its own entry, "fan", not the anchor's.
        assertTrue(ManagerUserUtils.getInstance().getUserParams("fan").isCamera());
    }

    @Test
    public void theGridPageShowsMembersAndATapPutsOneInTheMainView() {
        open("createRoom", ANCHOR);
        device("fan", true);
        bridge.pump(200);
        TRTCPlayer player = player();
        androidx.viewpager.widget.ViewPager pager = player.findViewById(R.id.viewPager);
        // Page 1 of the pager is the grid, with one tile each for the anchor and fan.
        pager.setCurrentItem(1);
        bridge.pump(200);
        assertEquals(1, pager.getCurrentItem());
        androidx.recyclerview.widget.RecyclerView grid = player.findViewById(R.id.rv_video);
        assertEquals(2, grid.getAdapter().getItemCount());
        // a tile that showed the host's video, recycled for the member speaking on camera, shows the member
        androidx.recyclerview.widget.RecyclerView.Adapter adapter = grid.getAdapter();
        // Binding one holder to position 0 and then to 1 checks that a reused tile replaces the
        // earlier member's name.
        androidx.recyclerview.widget.RecyclerView.ViewHolder recycled = adapter.createViewHolder(grid, 0);
        adapter.bindViewHolder(recycled, 0);
        ManagerUserUtils.getInstance().getUserParams("fan").setUserName("Fan");
        ManagerUserUtils.getInstance().getUserParams("fan").setBlueBorder(true);
        adapter.bindViewHolder(recycled, 1);
        assertEquals("Fan", ((TextView) recycled.itemView.findViewById(R.id.tv_user_name)).getText().toString());
        View fanTile = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            if (grid.getChildAdapterPosition(tile) == 1) fanTile = tile.findViewById(R.id.tx_cloud_video_remote);
        }
        // Tapping fan's video in the grid returns the pager to page 0.
        fanTile.performClick();
        bridge.pump(200);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void theFloatingWindowServiceIsDeclaredAndShowsTheAnchorLayout() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getServiceInfo throws when the service is not declared in the manifest, so reaching the
        // next line shows the declaration exists.
        app.getPackageManager().getServiceInfo(new android.content.ComponentName(app, FloatingWindowService.class), 0);
        org.robolectric.Robolectric.buildService(FloatingWindowService.class).create();
        android.view.WindowManager wm = (android.view.WindowManager) app.getSystemService(android.content.Context.WINDOW_SERVICE);
        // The service adds its overlay through WindowManager; the last added view must hold the
        // finish button and have a positive width.
        List<View> views = ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews();
        View overlay = views.get(views.size() - 1);
        assertNotNull(overlay.findViewById(R.id.btn_finish));
        assertTrue(overlay.getLayoutParams().width > 0);
    }

    @Test
    public void thePageIsCalledWithTheArgumentsGiven() {
        android.webkit.WebView page = (android.webkit.WebView) bridge.webView.getEngine().getView();
        com.zalrevio.libmysofttxrtc.utils.WebViewHelper.setWebView(page);
        // The null argument adds nothing to the call and "u" is quoted, giving
        // "javascript:f('u')".
        com.zalrevio.libmysofttxrtc.utils.WebViewHelper.callWebViewMethod("f", null, "u");
        assertEquals("javascript:f('u')", shadowOf(page).getLastEvaluatedJavascript());
    }

    @Test
    public void theNameBarWindowKeepsItsNameWhenShownAgain() {
        com.zalrevio.libmysofttxrtc.widget.GlobalVideoView video = new com.zalrevio.libmysofttxrtc.widget.GlobalVideoView(bridge.activity);
        // The name is set while the window shows; after hiding and showing again the container
        // must still hold it.
        video.showFloatingWindow(false);
        video.setUserName("Fan");
        video.hideFloatingWindow();
        video.showFloatingWindow(false);
        assertNotNull(withText(video.getFloatingWindowContainer(), "Fan"));
        video.hideFloatingWindow();
    }

    @Test
    public void aSquareAvatarIsNotRecycledByTheRing() {
        // An 8 by 8 input transformed at 8 by 8; the source bitmap must still not be recycled
        // afterwards.
        android.graphics.Bitmap avatar = android.graphics.Bitmap.createBitmap(new int[64], 8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        com.bumptech.glide.load.Transformation<android.graphics.Bitmap> ring =
                new com.zalrevio.libmysofttxrtc.widget.CircleBlueLightTransformation(bridge.activity, true, 2);
        ring.transform(bridge.activity, com.bumptech.glide.load.resource.bitmap.BitmapResource.obtain(avatar,
                com.bumptech.glide.Glide.get(bridge.activity).getBitmapPool()), 8, 8);
        assertFalse(avatar.isRecycled());
    }

    @Test
    public void dotIndicatorDrawsCentredDotsAndMarksTheCurrentOne() {
        com.zalrevio.libmysofttxrtc.widget.DotIndicatorView dots = new com.zalrevio.libmysofttxrtc.widget.DotIndicatorView(bridge.activity);
        dots.setDotCount(3);
        dots.setCurrentDot(1);
        android.widget.FrameLayout row = new android.widget.FrameLayout(bridge.activity);
        row.addView(dots);
        row.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        row.layout(0, 0, 200, 50);
        List<String> drawn = new java.util.ArrayList<>();
        // The canvas records each circle's centre x and paint alpha instead of drawing it.
        row.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(200, 50, android.graphics.Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, android.graphics.Paint paint) {
                drawn.add((int) cx + ":" + paint.getAlpha());
            }
        });
        // 16 px dots 8 px apart: centres 8, 32 and 56; the current one opaque over the others
        assertEquals("[8:102, 32:102, 56:102, 32:255]", drawn.toString());
    }

    @Test
    public void membersSortBySymbolDigitPinyinThenLetter() {
        List<com.zalrevio.libmysofttxrtc.bean.TRTCUserParams> users = new java.util.ArrayList<>();
        for (String name : new String[]{"b", "曾", "王", "1a", "#"}) {
            com.zalrevio.libmysofttxrtc.bean.TRTCUserParams u = new com.zalrevio.libmysofttxrtc.bean.TRTCUserParams();
            u.userId = name;
            u.setUserName(name);
            users.add(u);
        }
        // The comparator orders symbols first, then digits, then Chinese names by pinyin, then
        // Latin letters, so "#" leads and "b" ends.
        java.util.Collections.sort(users, new com.zalrevio.libmysofttxrtc.utils.TRTCUserParamsComparator());
        StringBuilder order = new StringBuilder();
        for (com.zalrevio.libmysofttxrtc.bean.TRTCUserParams u : users) order.append(u.getUserName()).append(' ');
        // 王 (WANG) before 曾, read ZENG by the comparator's own dictionary
        assertEquals("# 1a 王 曾 b ", order.toString());
    }

    @Test
    public void theAnchorsClockShowsAndReachesTheRoom() {
        open("createRoom", ANCHOR);
        StringBuilder sei = new StringBuilder();
        // The member's listener replaces the empty one device set, to collect SEI messages with
        // their sender.
        device("fan", false).setListener(new com.tencent.trtc.TRTCCloudListener() {
            @Override
            public void onRecvSEIMsg(String userId, byte[] message) {
                sei.append(userId).append(new String(message));
            }
        });
        // Three seconds on the TestScheduler move the anchor's clock to "00:03", and the anchor
        // sends the count to the room as SEI JSON, the latest being {"t":3}.
        advance(3);
        assertEquals("00:03", ((TextView) player().findViewById(R.id.tv_duration)).getText().toString());
        assertTrue(sei.toString(), sei.toString().endsWith("host{\"t\":3}"));
    }
}
