/*
 * Wraps one shared TRTC meeting session for a host app: it gates login and logout on the room
 * service's login state, opens a player dialog as anchor or audience, and relays connection and
 * player events to callbacks the caller registers. Login state comes from the shared
 * TXRoomService, and room parameters and the floating video view live in the shared TRTCHolder.
 * The player dialog reports back through trtcCallback. A room can be opened only after login, and
 * destroyTRTC is the common teardown used by logout, close, kick-out and signature expiry.
 */
package com.zalrevio.libmysofttrtc;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.zalrevio.libmysofttrtc.bean.AnchorTRTCParams;
import com.zalrevio.libmysofttrtc.bean.AudienceTRTCParams;
import com.zalrevio.libmysofttrtc.bean.LoginParams;
import com.zalrevio.libmysofttrtc.bean.TRTCParams;
import com.zalrevio.libmysofttrtc.widget.GlobalVideoView;
import com.zalrevio.libtencenttrtc.TRTCMeeting;
import com.zalrevio.libtencenttrtc.impl.TRTCMeetingImpl;
import com.zalrevio.libtencenttrtc.impl.room.impl.TXRoomService;
import com.tencent.trtc.TRTCCloud;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class TRTCManager {

    /**
     * Codes passed first to ActionCallback.success for openCallback and eventCallback;
     * statusCallback reuses 1 and the literals 2 to 5 with its own meanings (connecting,
     * connected, failed, kicked, signature expired).
     */
    private static final int CODE_SUCCESS   = 1;
    private static final int CODE_CLOSE     = 2;
    private static final int CODE_OPEN      = 3;
    private static final int CODE_SNAPSHOT  = 4;
    private static final int CODE_PUBLIC    = 5;

    private final Context           context;
    private final Callback          callback;
    private final TRTCHolder        trtcHolder;
    private final TRTCMeeting       trtcMeeting;
    private final TXRoomService     txRoomService;
    private final LoginCallback     loginCallback;

    /**
     * Current player dialog, or null when none; its dismiss listener and onDestroy clear it.
     */
    private TRTCPlayer      trtcPlayer;
    /**
     * Callback from the latest createRoom or enterRoom; it gets the player's open, success, close,
     * error, snapshot and public-toggle reports and is not cleared when the room closes.
     */
    private ActionCallback  openCallback;
    /**
     * Receives connection state from LoginCallback.
     */
    private ActionCallback  statusCallback;
    /**
     * Receives close, snapshot and public-toggle events whichever call opened the room.
     */
    private ActionCallback  eventCallback;

    public TRTCManager(Context context, Callback callback) {

        // Turns off SDK console logging before the shared instances below are fetched.
        TRTCCloud.setConsoleEnabled(false);

        this.context           = context;
        this.callback          = callback;
        this.trtcHolder        = TRTCHolder.sharedInstance();
        this.trtcMeeting       = TRTCMeeting.sharedInstance(context.getApplicationContext());
        this.txRoomService     = TXRoomService.getInstance();
        this.loginCallback     = new LoginCallback();

        // onDestroy removes this listener, so a manager keeps receiving status events until it is
        // destroyed.
        txRoomService.addLoginCallback(loginCallback);
    }

    public void login(LoginParams params, final ActionCallback callback) {
        // checkArgs returns (valid, reason); invalid params fail with 1001 and that reason before
        // any SDK call.
        Pair<Boolean, String> pair = params.checkArgs();
        if (!pair.first) {
            callback.fail(1001, pair.second);
            return;
        }
        if (txRoomService.isLogin()) {
            // 一定要在 logout 成功时才能再次 login，否则 login 失败
            callback.fail(-1, "start login fail, you have been login, can't login twice.");
            return;
        }
        trtcMeeting.login(params.getSdkAppId(), params.getUserId(), params.getUserSig(), (code, msg) -> {
            Timber.d("login code: %s, msg: %s", code, msg);
            if (callback != null) {
                // Only code 0 counts as success, and success then receives just that code.
                if (code == 0) {
                    callback.success(code);
                } else {
                    callback.fail(code, msg);
                }
            }
        });
    }

    public void logout(final ActionCallback callback) {
        if (!txRoomService.isLogin()) {
            callback.fail(-1, "start logout fail, not login yet.");
            return;
        }
        // Logout is deferred so that it runs only after the meeting is left and media is torn
        // down.
        Runnable runnable = () -> trtcMeeting.logout((code, msg) -> {
            Timber.d("logout code: %s, msg: %s", code, msg);
            if (callback != null) {
                if (code == 0) {
                    callback.success(code);
                } else {
                    callback.fail(code, msg);
                }
            }
        });
        // Inside a room the order is leave, teardown, then logout; outside a room it is teardown,
        // then logout.
        if (txRoomService.isEnterRoom()) {
            trtcMeeting.leaveMeeting((code, msg) -> {
                Timber.d("leaveMeeting code: %s, msg: %s", code, msg);
                destroyTRTC();
                runnable.run();
            });
        } else {
            destroyTRTC();
            runnable.run();
        }
    }

    /**
     * With isFinal false, only the dialog is closed and the login listener is removed, so the
     * meeting keeps running. With isFinal true, it also tears down, logs out and drops the shared
     * meeting instance.
     */
    public void onDestroy(boolean isFinal) {
        if (trtcPlayer != null) {
            if (trtcPlayer.isShowing())
                trtcPlayer.dismiss();
            trtcPlayer = null;
        }
        txRoomService.removeLoginCallback(loginCallback);
        if (isFinal) {
            destroyTRTC();
            // The logout result is only logged.
            trtcMeeting.logout((code, msg) -> Timber.d("logout code: %s, msg: %s", code, msg));
            TRTCMeetingImpl.destroySharedInstance();
        }
    }

    private void destroyTRTC() {
        // Leaves with a logged result, detaches the delegate so floating-window handlers stop
        // firing, stops camera and microphone, then calls trtcHolder.destroy().
        trtcMeeting.leaveMeeting((code, msg) -> Timber.d("leaveMeeting code: %s, msg: %s", code, msg));
        trtcMeeting.setDelegate(null);
        trtcMeeting.stopCameraPreview();
        trtcMeeting.stopMicrophone();
        trtcHolder.destroy();
    }

    private void initTRTCPlayer() {
        trtcPlayer = new TRTCPlayer(context, trtcCallback);
        // Clearing the field on dismiss makes isTRTCPlayerShowing false, so a new room can be
        // opened.
        trtcPlayer.setOnDismissListener(dialog -> {
            trtcPlayer = null;
        });
        trtcPlayer.show();
    }

    private boolean isTRTCPlayerShowing() {
        return trtcPlayer != null && trtcPlayer.isShowing();
    }

    private void showTRTCPlayer(TRTCParams params, ActionCallback openCallback) {
        // Params are stored in the holder before the dialog is created. CODE_OPEN is reported once
        // the dialog is shown, and CODE_SUCCESS follows later through trtcCallback.onSuccess.
        trtcHolder.setTRTCParams(params);
        initTRTCPlayer();
        this.openCallback = openCallback;
        openCallback.success(CODE_OPEN, "onSuccess");
    }

    public void createRoom(AnchorTRTCParams params, ActionCallback callback) {
        // Only one player dialog may be open at a time.
        if (isTRTCPlayerShowing()) {
            callback.fail(-1, "不支持重复打开");
            return;
        }
        if (params.getRoomId() == null) {
            callback.fail(1001, "roomId 不能为空");
            return;
        }
        if (!txRoomService.isLogin()) {
            callback.fail(-1, "用户未登录");
            return;
        }
        TRTCParams trtcParams = trtcHolder.getTRTCParams();
        // && binds tighter than ||: reuse the session if no room is stored, or if it is already an
        // anchor session in the same room. Example: an audience session in room 100 gets
        // createRoom(100), isAnchor is false, so it leaves, tears down and reopens.
        if (trtcParams.getRoomId() == null || trtcHolder.isAnchor() && trtcParams.getRoomId().equals(params.getRoomId())) {
            showTRTCPlayer(params, callback);
        } else {
            trtcMeeting.leaveMeeting((code, msg) -> {
                Timber.d("leaveMeeting code: %s, msg: %s", code, msg);
                destroyTRTC();
                showTRTCPlayer(params, callback);
            });
        }
    }

    public void enterRoom(AudienceTRTCParams params, ActionCallback callback) {
        if (isTRTCPlayerShowing()) {
            callback.fail(-1, "不支持重复打开");
            return;
        }
        if (params.getRoomId() == null) {
            callback.fail(1001, "roomId 不能为空");
            return;
        }
        if (!txRoomService.isLogin()) {
            callback.fail(-1, "用户未登录");
            return;
        }
        TRTCParams trtcParams = trtcHolder.getTRTCParams();
        // Mirror of createRoom: reuse only an audience session in the same room. An anchor in room
        // 100 calling enterRoom(100) is torn down first.
        if (trtcParams.getRoomId() == null || !trtcHolder.isAnchor() && trtcParams.getRoomId().equals(params.getRoomId())) {
            showTRTCPlayer(params, callback);
        } else {
            trtcMeeting.leaveMeeting((code, msg) -> {
                Timber.d("leaveMeeting code: %s, msg: %s", code, msg);
                destroyTRTC();
                showTRTCPlayer(params, callback);
            });
        }
    }

    public void setStatusCallback(ActionCallback callback) {
        this.statusCallback = callback;
    }

    public void setEventCallback(ActionCallback callback) {
        this.eventCallback = callback;
    }

    public void updatePublic(boolean isPublic) {
        // The cast relies on an anchor session holding AnchorTRTCParams; the public-switching flag
        // is reset once the new state arrives.
        if (trtcHolder.isAnchor()) {
            ((AnchorTRTCParams) trtcHolder.getTRTCParams()).setPublic(isPublic);
            trtcHolder.setPublicSwitching(false);
        }
        if (isTRTCPlayerShowing()) {
            trtcPlayer.setPublic(isPublic);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results arriving while no dialog is shown are dropped.
        if (isTRTCPlayerShowing()) {
            trtcPlayer.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The code selects the meaning, and the shape of data varies with it, e.g. CODE_CLOSE carries
     * (isAnchor, roomId).
     */
    public interface ActionCallback {
        void success(int code, Object... data);
        void fail(int code, String msg);
    }

    /**
     * The host starts activities for the player; their results come back through onActivityResult.
     */
    public interface Callback {
        void startActivityForResult(Intent intent, int reqCode);
    }

    private class LoginCallback extends SampleLoginCallback {

        @Override
        public void onConnecting() {
            if (statusCallback != null)
                statusCallback.success(CODE_SUCCESS, "onConnecting");
        }

        @Override
        public void onConnectSuccess() {
            if (statusCallback != null)
                statusCallback.success(2, "onConnSuccess");
        }

        @Override
        public void onConnectFailed(int code, String msg) {
            if (statusCallback != null) {
                // Failure details are sent as JSON under errCode and errMsg. If building it
                // throws, the stack trace string is sent with the same code 3.
                JSONObject object = new JSONObject();
                try {
                    object.put("errCode", code);
                    object.put("errMsg", msg);
                    statusCallback.success(3, object);
                } catch (JSONException e) {
                    statusCallback.success(3, Log.getStackTraceString(e));
                }
            }
        }

        @Override
        public void onKickedOffline() {
            // Kick-out and signature expiry tear down media and the room before notifying but do
            // not call logout.
            destroyTRTC();
            if (statusCallback != null)
                statusCallback.success(4, "onKickedOffline");
        }

        @Override
        public void onUserSigExpired() {
            destroyTRTC();
            if (statusCallback != null)
                statusCallback.success(5, "onUserSigExpired");
        }
    }

    /**
     * Bridge from the player dialog and the floating view to the registered callbacks and the
     * host.
     */
    private final TRTCCallback trtcCallback = new TRTCCallback() {

        @Override
        public void onClose(boolean isAnchor, int roomId) {
            // A close is reported to both callbacks before teardown, so their handlers run while
            // holder state is still intact.
            if (openCallback != null)
                openCallback.success(CODE_CLOSE, isAnchor, roomId);
            if (eventCallback != null)
                eventCallback.success(CODE_CLOSE, isAnchor, roomId);
            destroyTRTC();
        }

        @Override
        public void onSuccess() {
            if (openCallback != null)
                openCallback.success(CODE_SUCCESS, "onSuccess");
            // Once the player succeeds, the floating view can reopen the dialog through onOpen,
            // and its close is routed through onClose as if the dialog had closed.
            trtcHolder.setVideoViewCallback(new GlobalVideoView.Callback() {
                @Override
                public void onOpen() {
                    initTRTCPlayer();
                }
                @Override
                public void onClose() {
                    TRTCParams params = trtcHolder.getTRTCParams();
                    trtcCallback.onClose(trtcHolder.isAnchor(), params.getRoomId());
                }
            });
        }

        @Override
        public void onError(int code, String msg) {
            // Errors go only to openCallback, not to eventCallback.
            if (openCallback != null)
                openCallback.fail(code, msg);
        }

        @Override
        public void onSnapshot(String path, boolean edited) {
            if (openCallback != null)
                openCallback.success(CODE_SNAPSHOT, path, edited);
            if (eventCallback != null)
                eventCallback.success(CODE_SNAPSHOT, path, edited);
        }

        @Override
        public void onPublicClick(boolean isPublic) {
            if (openCallback != null)
                openCallback.success(CODE_PUBLIC, isPublic);
            if (eventCallback != null)
                eventCallback.success(CODE_PUBLIC, isPublic);
        }

        @Override
        public void startActivityForResult(Intent intent, int reqCode) {
            // The player's activity requests are passed to the host Callback, if one was given.
            if (callback != null)
                callback.startActivityForResult(intent, reqCode);
        }

        @Override
        public void showFloatWindow() {
            GlobalVideoView videoView = trtcHolder.getVideoView();
            if (videoView != null) {
                videoView.showFloatingWindow();
                // Replaces any existing delegate. A meeting error or room dissolution closes the
                // session as the dialog would, then fails openCallback; dissolution uses code -1.
                // destroyTRTC inside onClose then clears this delegate.
                trtcMeeting.setDelegate(new SampleTRTCMeetingDelegate() {
                    @Override
                    public void onError(int code, String msg) {
                        Timber.d("onError code: %s, msg: %s", code, msg);
                        TRTCParams params = trtcHolder.getTRTCParams();
                        trtcCallback.onClose(trtcHolder.isAnchor(), params.getRoomId());
                        if (openCallback != null)
                            openCallback.fail(code, msg);
                    }

                    @Override
                    public void onRoomDestroy(String roomId) {
                        // The view's context is used because the dialog may be gone while the
                        // floating window is shown.
                        Toast.makeText(videoView.getContext(), "直播间已被解散", Toast.LENGTH_SHORT).show();
                        TRTCParams params = trtcHolder.getTRTCParams();
                        trtcCallback.onClose(trtcHolder.isAnchor(), params.getRoomId());
                        if (openCallback != null)
                            openCallback.fail(-1, "直播间已被解散");
                    }
                });
            }
        }
    };
}
