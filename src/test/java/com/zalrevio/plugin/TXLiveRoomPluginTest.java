/*
 * Drives TXLiveRoomPlugin through the test Bridge under Robolectric, calling its actions by name
 * with JSON argument strings and reading the answers collected under each call id. Each test logs
 * in, then opens an anchor room with createRoom or joins one with enterRoom, works the room
 * dialog's views directly and checks what comes back on the open call's id or on a listener's id.
 * A TRTCCloud sub-cloud kept in peer plays the other participant, so audience counts, SEI messages
 * and audio or video availability can be seen from outside the plugin. Every test starts from
 * setUp's fresh bridge, and tearDown exits peer's room before destroying the activity.
 */
package com.zalrevio.plugin;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalrevio.Bridge;
import com.zalrevio.libmysofttrtc.R;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.libmysofttrtc.TRTCHolder;
import com.zalrevio.libmysofttrtc.TRTCManager;
import com.zalrevio.libmysofttrtc.bean.AnchorTRTCParams;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMSDKConfig;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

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

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * TXLiveRoomPlugin through the Cordova bridge, on the TRTC and IM stand-ins: login, rooms of both
 * roles, their events and the room screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TXLiveRoomPluginTest {
    /**
     * Service name that every exec and call passes to reach the plugin.
     */
    private static final String S = "TXLiveRoomPlugin";
    private Bridge bridge;
    /**
     * Second TRTC client in the same room; JUnit builds a new instance per test, so this is null
     * unless the test created one, and tearDown exits it only then.
     */
    private TRTCCloud peer;

    @Before
    public void setUp() {
        // Camera and microphone are granted before the bridge starts, so they are already in place
        // when the plugin first checks them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        bridge = Bridge.start();
    }

    @After
    public void tearDown() {
        if (peer != null) peer.exitRoom();
        // The plugin's onDestroy on a DaemonActivity leaves the room and logs out.
        bridge.controller.pause().stop().destroy();
        // Gives the work that destroy posts time to run before the next test starts.
        bridge.pump(100);
    }

    @Test
    public void loginChecksItsFieldsAndLogoutNeedsALogin() throws Exception {
        // A login without userSig fails with code 1001 before any SDK work; last() takes the final
        // answer of the call.
        assertEquals("{\"code\":1001,\"msg\":\"userSig不能为空\"}", last(bridge.call(S, "login", "[{\"sdkAppId\":1,\"userId\":\"a\"}]", 3000)).message);
        // Logout with no login yet is refused with code -1.
        assertEquals(-1, json(last(bridge.call(S, "logout", "[]", 3000))).getInt("code"));
        // The status listener's id keeps collecting answers: the later login must deliver the
        // connecting event (1) and then the connected event (2), in that order.
        String status = bridge.exec(S, "addStatusListener", "[]");
        Bridge.Result login = last(bridge.call(S, "login", "[" + user("a") + "]", 3000));
        assertTrue(login.ok);
        assertEquals("[{\"code\":1,\"data\":\"onConnecting\"}, {\"code\":2,\"data\":\"onConnSuccess\"}]", messages(bridge.resultsOf(status)).toString());
        // A second login while already logged in is refused with -1. Logout then succeeds once,
        // and a repeat logout is refused again.
        assertEquals(-1, json(last(bridge.call(S, "login", "[" + user("a") + "]", 3000))).getInt("code"));
        assertTrue(last(bridge.call(S, "logout", "[]", 3000)).ok);
        assertEquals(-1, json(last(bridge.call(S, "logout", "[]", 3000))).getInt("code"));
    }

    @Test
    public void createRoomNeedsALoginAndARoomId() throws Exception {
        // These calls keep their callback open, so first() waits for the first answer rather than
        // a finished result.
        assertEquals("{\"code\":-1,\"msg\":\"用户未登录\"}", first("createRoom", "[{\"roomId\":7}]").message);
        // Neither call is logged in, yet both get 1001. Missing arguments, even an empty array,
        // are rejected before the login check that gave -1 above.
        assertEquals(1001, json(first("enterRoom", "[{}]")).getInt("code"));
        assertEquals(1001, json(first("createRoom", "[]")).getInt("code"));
    }

    @Test
    public void anchorOpensARoomAndItsScreenControlsIt() throws Exception {
        login("anchor");
        String events = bridge.exec(S, "addEventListener", "[]");
        String open = bridge.exec(S, "createRoom", "[{\"roomId\":7,\"title\":\"Room 7\",\"showPublicWidget\":true}]");
        // The open call answers twice: code 3 first, then code 1 once the room is entered. The
        // wait polls until the second answer arrives.
        assertTrue(bridge.waitFor(() -> messages(bridge.resultsOf(open)).contains("{\"code\":1,\"data\":\"onSuccess\"}"), 5000));
        assertEquals("{\"code\":3,\"data\":\"onSuccess\"}", bridge.resultsOf(open).get(0).message);
        Dialog player = ShadowDialog.getLatestDialog();
        assertEquals("Room 7", ((TextView) player.findViewById(R.id.tv_title)).getText().toString());
        // The room's IM group is the anchor's.
        assertEquals("anchor", groupOwner("7"));
        // A second room while one shows is refused.
        assertEquals(-1, json(first("createRoom", "[{\"roomId\":8}]")).getInt("code"));

        // The menu's public switch asks the page, which answers with setPublic.
        player.findViewById(R.id.btn_menu).performClick();
        // Row 1 of the menu holds the public switch. Tapping it sends event code 5 with false to
        // the events listener. The page's setPublic(true) then shows iv_public after a pump.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) menu.getContentView()).getChildAt(1).findViewById(R.id.icon).performClick();
        assertTrue(bridge.waitFor(() -> messages(bridge.resultsOf(events)).contains("{\"code\":5,\"data\":false}"), 3000));
        bridge.exec(S, "setPublic", "[true]");
        bridge.pump(50);
        assertEquals(View.VISIBLE, player.findViewById(R.id.iv_public).getVisibility());

        // The network tip follows the quality the room reports.
        player.findViewById(R.id.iv_network).performClick();
        // The toast text comes from the quality the room reported. No peer is present here.
        assertEquals("网络连接正常", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());

        // A hold that a parent cancels rewinds and leaves the room open.
        View finish = player.findViewById(R.id.btn_finish).findViewById(R.id.btn_action);
        // Pressed for 300 ms and then cancelled. Idling 3 s, past the full countdown, must leave
        // the dialog open.
        finish.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        finish.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(player.isShowing());

        // Holding the finish button for about two seconds counts 3-2-1, then closes the room.
        finish.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // After 900 ms the count has stepped from 3 to 2. Two more seconds finish it and close the
        // room.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals("2", ((TextView) player.findViewById(R.id.tv_count_down)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The close event is code 2 with [true, roomId]; the anchor's IM group for room 7 is gone
        // afterwards.
        assertTrue(bridge.waitFor(() -> messages(bridge.resultsOf(events)).contains("{\"code\":2,\"data\":[true,7]}"), 3000));
        assertFalse(player.isShowing());
        assertEquals(null, groupOwner("7"));
    }

    @Test
    public void anchorSeesItsAudienceSetsTheDefinitionAndControlsFade() throws Exception {
        login("anchor");
        String open = bridge.exec(S, "createRoom", "[{\"roomId\":21}]");
        // Two answers on the open id (codes 3 and 1) mean the room is entered.
        assertTrue(bridge.waitFor(() -> bridge.resultsOf(open).size() == 2, 5000));
        Dialog player = ShadowDialog.getLatestDialog();
        List<String> heard = new ArrayList<>();
        // The sub-cloud joins room 21 as viewer21 and records what it hears as plain strings, so
        // the checks can use contains.
        peer = TRTCCloud.sharedInstance(RuntimeEnvironment.getApplication()).createSubCloud();
        peer.setListener(new TRTCCloudListener() {
            public void onUserVideoSizeChanged(String userId, int streamType, int width, int height) {
                heard.add(userId + " " + width + "x" + height);
            }

            public void onUserVideoAvailable(String userId, boolean available) {
                heard.add(userId + " video " + available);
            }

            public void onRecvSEIMsg(String userId, byte[] data) {
                heard.add(userId + " " + new String(data));
            }
        });
        peer.enterRoom(params("viewer21", 21), TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL);
        bridge.pump(50);
        // The peer's entry makes the anchor's online count show one viewer.
        assertEquals("1 观看", ((TextView) player.findViewById(R.id.tv_online_count)).getText().toString());
        // The anchor's camera is on, and its clock goes out by SEI each second and shows locally.
        assertTrue(heard.toString(), heard.contains("anchor video true"));
        // The anchor sends its elapsed seconds as SEI JSON. {"t":0} goes out and the local
        // duration shows 00:00.
        assertTrue(bridge.waitFor(() -> heard.contains("anchor {\"t\":0}"), 3000));
        assertEquals("00:00", ((TextView) player.findViewById(R.id.tv_duration)).getText().toString());
        // Cleared so the definition check below sees only what the spinner change causes.
        heard.clear();

        player.findViewById(R.id.spinner_definition).performClick();
        PopupWindow spinner = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Item 1 of the definition spinner is 720P. Choosing it makes the peer see the anchor's
        // video at 720x1280, width by height.
        assertEquals("720P", ((TextView) ((ViewGroup) spinner.getContentView()).getChildAt(1)).getText().toString());
        ((ViewGroup) spinner.getContentView()).getChildAt(1).performClick();
        bridge.pump(50);
        assertTrue(heard.toString(), heard.contains("anchor 720x1280"));

        // Untouched for three seconds, the controls fade out; a touch brings them back.
        View titleBar = player.findViewById(R.id.title_bar);
        // A DOWN keeps the controls fully opaque; the fade timer starts only after the UP.
        player.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(1f, titleBar.getAlpha(), 0);
        player.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // The fade runs on the main looper, so each poll advances it by 100 ms. Up to 6 s covers
        // the three idle seconds plus the fade.
        assertTrue(bridge.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return titleBar.getAlpha() == 0;
        }, 6000));
        player.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(1f, titleBar.getAlpha(), 0);
    }

    @Test
    public void screenshotIsSavedShownAndReported() throws Exception {
        login("anchor");
        String events = bridge.exec(S, "addEventListener", "[]");
        String open = bridge.exec(S, "createRoom", "[{\"roomId\":11}]");
        assertTrue(bridge.waitFor(() -> bridge.resultsOf(open).size() == 2, 5000));
        Dialog player = ShadowDialog.getLatestDialog();
        // Runs pending main-looper work before the screenshot click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        player.findViewById(R.id.btn_screenshot).performClick();
        // The screenshot is the first event on the events listener. data[0] is the saved JPEG's
        // path under LiveRoomSnapshot with twelve digits in its name, and the file must not be
        // empty.
        assertTrue(bridge.waitFor(() -> bridge.resultsOf(events).size() == 1, 5000));
        JSONArray data = json(bridge.resultsOf(events).get(0)).getJSONArray("data");
        assertTrue(data.getString(0).matches(".*/LiveRoomSnapshot/qly\\d{12}\\.jpg") && new File(data.getString(0)).length() > 0);
        assertFalse(data.getBoolean(1));
        View thumbnail = player.findViewById(R.id.snapshot_view);
        assertTrue(bridge.waitFor(() -> thumbnail.getVisibility() == View.VISIBLE, 5000));
    }

    @Test
    public void audienceOfARoomNoAnchorOpenedIsTold() throws Exception {
        login("viewer");
        // No anchor created room 8, so an error dialog shows. Its confirm button is found by text.
        String open = bridge.exec(S, "enterRoom", "[{\"roomId\":8}]");
        bridge.pump(100);
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        click(error.getWindow().getDecorView(), "确定");
        // The open id gets three answers: the second carries code 105 and the third is the close
        // event with [false, roomId].
        assertTrue(bridge.waitFor(() -> bridge.resultsOf(open).size() == 3, 10000));
        assertEquals(105, json(bridge.resultsOf(open).get(1)).getInt("code"));
        assertEquals("{\"code\":2,\"data\":[false,8]}", bridge.resultsOf(open).get(2).message);
        assertFalse(error.isShowing());
    }

    @Test
    public void audienceWatchesTheAnchorTalksBackAndLeaves() throws Exception {
        // The anchor is another device: its IM group and its client in the TRTC room.
        V2TIMManager im = V2TIMManager.getInstance();
        // The anchor's side is built by hand: an IM login as anchor9 and an AVChatRoom group whose
        // id equals the room id, as the plugin's own rooms have (group "7" for room 7 above).
        im.initSDK(RuntimeEnvironment.getApplication(), 1400000001, new V2TIMSDKConfig(), null);
        im.login("anchor9", "sig", noop());
        im.createGroup("AVChatRoom", "9", "9", new V2TIMValueCallback<String>() {
            public void onSuccess(String s) {}
            public void onError(int code, String desc) {}
        });
        List<String> heard = new ArrayList<>();
        peer = TRTCCloud.sharedInstance(RuntimeEnvironment.getApplication()).createSubCloud();
        peer.setListener(new TRTCCloudListener() {
            public void onUserAudioAvailable(String userId, boolean available) {
                heard.add(userId + " audio " + available);
            }
        });
        peer.enterRoom(params("anchor9", 9), TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL);
        // Local preview turns the anchor's camera on, so its video is available when the viewer
        // joins.
        peer.startLocalPreview(true, new TXCloudVideoView(RuntimeEnvironment.getApplication()));
        bridge.pump(50);

        login("viewer");
        String open = bridge.exec(S, "enterRoom", "[{\"roomId\":9,\"watermark\":{\"text\":\"viewer\"}}]");
        assertTrue(bridge.waitFor(() -> bridge.resultsOf(open).size() == 2, 5000));
        // For the audience the second answer is code 1; the first is not checked here.
        assertEquals("{\"code\":1,\"data\":\"onSuccess\"}", bridge.resultsOf(open).get(1).message);
        Dialog player = ShadowDialog.getLatestDialog();
        assertEquals("anchor9", TRTCHolder.sharedInstance().getAnchorId());
        assertEquals("1 观看", ((TextView) player.findViewById(R.id.tv_online_count)).getText().toString());

        // The anchor's clock reaches the audience by SEI.
        peer.sendSEIMsg("{\"t\":65}".getBytes(), 1);
        bridge.pump(50);
        assertEquals("01:05", ((TextView) player.findViewById(R.id.tv_duration)).getText().toString());

        // The audience's screenshot is of the anchor's video (drawn with the watermark).
        player.findViewById(R.id.btn_screenshot).performClick();
        assertTrue(bridge.waitFor(() -> bridge.resultsOf(open).size() == 3, 5000));
        // The audience's screenshot answers on the open call's id with code 4, not on an event
        // listener.
        assertEquals(4, json(bridge.resultsOf(open).get(2)).getInt("code"));

        // Talkback opens the microphone, which the anchor hears of.
        player.findViewById(R.id.btn_talkback).findViewById(R.id.btn_action).performClick();
        bridge.pump(50);
        assertTrue(heard.toString(), heard.contains("viewer audio true"));

        // Closing sends the fourth answer, the close event with [false, 9], and dismisses the
        // dialog.
        player.findViewById(R.id.btn_close).performClick();
        assertTrue(bridge.waitFor(() -> bridge.resultsOf(open).size() == 4, 3000));
        assertEquals("{\"code\":2,\"data\":[false,9]}", bridge.resultsOf(open).get(3).message);
        assertFalse(player.isShowing());
    }

    @Test
    public void talkbackRefusedWhenDisabled() throws Exception {
        login("viewer");
        bridge.exec(S, "enterRoom", "[{\"roomId\":12,\"disableTalkback\":true}]");
        bridge.pump(100);
        // With disableTalkback the talkback button only shows the refusal toast checked below.
        Dialog player = ShadowDialog.getShownDialogs().get(0);
        player.findViewById(R.id.btn_talkback).findViewById(R.id.btn_action).performClick();
        assertEquals("无权限", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }

    @Test
    public void minimizeAsksForOverlayThenFloatsAndReopens() throws Exception {
        login("anchor");
        String open = bridge.exec(S, "createRoom", "[{\"roomId\":13}]");
        assertTrue(bridge.waitFor(() -> bridge.resultsOf(open).size() == 2, 5000));
        Dialog player = ShadowDialog.getLatestDialog();
        // With overlays denied, minimizing keeps the dialog and starts the overlay-permission
        // settings screen for a result from the bridge's activity.
        ShadowSettings.setCanDrawOverlays(false);
        player.findViewById(R.id.btn_minimize).performClick();
        assertTrue(player.isShowing());
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", shadowOf(bridge.activity).getNextStartedActivityForResult().intent.getAction());

        ShadowSettings.setCanDrawOverlays(true);
        player.findViewById(R.id.btn_minimize).performClick();
        assertFalse(player.isShowing());
        // The floating window is the video view's parent. A tap on it opens a new dialog.
        View floating = (View) TRTCHolder.sharedInstance().getVideoView().getParent();
        floating.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        floating.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Dialog reopened = ShadowDialog.getLatestDialog();
        assertNotSame(player, reopened);
        assertTrue(reopened.isShowing());
        // Reopening sends no further answer on the open id.
        assertEquals(2, bridge.resultsOf(open).size());
    }

    @Test
    public void aRoomLeftRunningByAClosedScreenReopens() throws Exception {
        login("anchor");
        // A second web screen's plugin opens the room; closing that screen dismisses its player
        // and leaves the room running.
        TRTCManager other = new TRTCManager(bridge.activity, (intent, requestCode) -> {});
        other.createRoom(GsonInit.fromJson("{\"roomId\":15}", AnchorTRTCParams.class), new TRTCManager.ActionCallback() {
            public void success(int code, Object... data) {}
            public void fail(int code, String msg) {}
        });
        bridge.pump(100);
        other.onDestroy(false);
        // The plugin's createRoom for that same room answers code 3 first and shows a player
        // again.
        String open = bridge.exec(S, "createRoom", "[{\"roomId\":15}]");
        assertTrue(bridge.waitFor(() -> !bridge.resultsOf(open).isEmpty(), 3000));
        assertEquals("{\"code\":3,\"data\":\"onSuccess\"}", bridge.resultsOf(open).get(0).message);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Asserts on the call's final answer, so a failed login stops the test here.
     */
    private void login(String userId) {
        assertTrue(last(bridge.call(S, "login", "[" + user(userId) + "]", 3000)).ok);
    }

    /** The first answer to a call whose answers are kept open. */
    private Bridge.Result first(String action, String args) {
        String id = bridge.exec(S, action, args);
        assertTrue(bridge.waitFor(() -> !bridge.resultsOf(id).isEmpty(), 3000));
        return bridge.resultsOf(id).get(0);
    }

    /**
     * Each user's sig is "sig-" followed by the user id, with the same app id that params() uses.
     */
    private static String user(String userId) {
        return "{\"sdkAppId\":1400000001,\"userId\":\"" + userId + "\",\"userSig\":\"sig-" + userId + "\"}";
    }

    private static TRTCCloudDef.TRTCParams params(String userId, int roomId) {
        TRTCCloudDef.TRTCParams params = new TRTCCloudDef.TRTCParams();
        params.sdkAppId = 1400000001;
        params.userId = userId;
        params.userSig = "sig";
        params.roomId = roomId;
        return params;
    }

    /**
     * Starts at "?" so an unanswered query can be told apart from null, which means no group info
     * came back. The 20 ms pump lets the callback run.
     */
    private String groupOwner(String groupId) {
        String[] owner = {"?"};
        V2TIMManager.getGroupManager().getGroupsInfo(java.util.Collections.singletonList(groupId), new V2TIMValueCallback<List<com.tencent.imsdk.v2.V2TIMGroupInfoResult>>() {
            public void onSuccess(List<com.tencent.imsdk.v2.V2TIMGroupInfoResult> r) {
                owner[0] = r.get(0).getGroupInfo() == null ? null : r.get(0).getGroupInfo().getOwner();
            }

            public void onError(int code, String desc) {}
        });
        bridge.pump(20);
        return owner[0];
    }

    private static V2TIMCallback noop() {
        return new V2TIMCallback() {
            public void onSuccess() {}
            public void onError(int code, String desc) {}
        };
    }

    /**
     * Depth-first search for the first TextView whose text equals the given text. Returns that
     * view's performClick result, or false if nothing matches.
     */
    private static boolean click(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view.performClick();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static List<String> messages(List<Bridge.Result> results) {
        List<String> list = new ArrayList<>();
        for (Bridge.Result r : results) list.add(r.message);
        return list;
    }

    /**
     * Throws on an empty list, so a call that never answered fails at this point.
     */
    private static Bridge.Result last(List<Bridge.Result> results) {
        return results.get(results.size() - 1);
    }

    /**
     * Answers carry JSON text. Those that are not objects, such as a bare event string, fail here.
     */
    private static JSONObject json(Bridge.Result result) throws Exception {
        return new JSONObject(result.message);
    }
}
