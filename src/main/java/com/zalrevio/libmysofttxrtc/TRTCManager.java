/*
 * createRoom and enterRoom both go through openRoom, which checks the request, stores the params
 * in TRTCHolder, builds a TRTCPlayer wired to trtcCallback and answers CODE_OPEN. Player events
 * come back through trtcCallback and fan out to openCallback, set by the last open, and to
 * eventCallback, set on its own. A minimized player stays held, so a second open of the same room
 * and role restores it; closeRoom, a close event or a final onDestroy drop it. Host calls such as
 * onActivityResult, toast and muteRemoteAudio are forwarded only while a player is held.
 */
package com.zalrevio.libmysofttxrtc;

import android.content.Context;
import android.content.Intent;

import com.zalrevio.libmysofttxrtc.bean.AnchorTRTCUserParams;
import com.zalrevio.libmysofttxrtc.bean.AudienceTRTCUserParams;
import com.zalrevio.libmysofttxrtc.bean.TRTCUserParams;
import com.zalrevio.libmysofttxrtc.widget.GlobalVideoView;

import org.json.JSONObject;

/**
 * Opens the live room player (TRTCPlayer) with the params kept in TRTCHolder and hands its events
 * to the kept callbacks. The player is kept while minimized and dropped when the room closes.
 */
public class TRTCManager {

    /**
     * Codes passed to openCallback and eventCallback.
     */
    private static final int CODE_SUCCESS   = 1;
    /**
     * Sent with the anchor flag and the room ID when the player closes.
     */
    private static final int CODE_CLOSE     = 2;
    /**
     * Answered by openRoom itself once the player is shown or restored; CODE_SUCCESS comes only
     * from the player's onSuccess.
     */
    private static final int CODE_OPEN      = 3;
    private static final int CODE_SNAPSHOT  = 4;
    private static final int CODE_PUBLIC    = 5;
    private static final int CODE_MUTE      = 6;

    private final Context       context;
    private final Callback      callback;
    private final TRTCHolder    trtcHolder;

    /**
     * Non-null whenever a room is held, including while the player is hidden.
     */
    private TRTCPlayer      trtcPlayer;
    /**
     * Replaced on every open; it alone receives the player's error and success answers.
     */
    private ActionCallback  openCallback;
    private ActionCallback  eventCallback;

    public TRTCManager(Context context, Callback callback) {
        this.context    = context;
        this.callback   = callback;
        this.trtcHolder = TRTCHolder.sharedInstance();
    }

    public void createRoom(AnchorTRTCUserParams params, ActionCallback callback) {
        openRoom(params, callback);
    }

    public void enterRoom(AudienceTRTCUserParams params, ActionCallback callback) {
        openRoom(params, callback);
    }

    /**
     * A showing player refuses any open with -1 before roomId is checked, so an open made while
     * the player is minimized passes on to the restore branch below.
     */
    private void openRoom(TRTCUserParams params, ActionCallback callback) {
        if (trtcPlayer != null && trtcPlayer.isShowing()) {
            callback.fail(-1, "不支持重复打开");
            return;
        }
        if (params.getRoomId() == null || params.getRoomId() == 0) {
            callback.fail(1001, "roomId 不能为空");
            return;
        }
        // A minimized player of the same room and role is restored; any other held room is left.
        if (trtcPlayer != null) {
            TRTCUserParams held = trtcHolder.getTRTCParams();
            // The role matches when the new params and the held params are both anchor params or
            // both not. For example, an anchor reopening its own room 123 restores the player,
            // while an audience open of room 123 closes it first.
            if (params.getRoomId().equals(held.getRoomId()) && (params instanceof AnchorTRTCUserParams) == trtcHolder.isAnchor()) {
                this.openCallback = callback;
                GlobalVideoView videoView = trtcHolder.getVideoView();
                if (videoView != null) {
                    videoView.hideFloatingWindow();
                }
                trtcPlayer.show();
                callback.success(CODE_OPEN, "onSuccess");
                return;
            }
            // Any other held room is left before its params are replaced below.
            closeRoom();
        }
        // Stored before the player is built, so TRTCHolder already reports the new room and role
        // when the player is created.
        trtcHolder.setTRTCParams(params);
        this.openCallback = callback;
        trtcPlayer = new TRTCPlayer(context, trtcCallback);
        trtcPlayer.show();
        callback.success(CODE_OPEN, "onSuccess");
    }

    public void setEventCallback(ActionCallback callback) {
        this.eventCallback = callback;
    }

    /**
     * Only an anchor's held params keep the flag, and the pending switch in TRTCHolder ends here;
     * the player is told for either role.
     */
    public void updatePublic(boolean isPublic) {
        if (trtcHolder.isAnchor()) {
            ((AnchorTRTCUserParams) trtcHolder.getTRTCParams()).setPublic(isPublic);
            trtcHolder.setPublicSwitching(false);
        }
        if (trtcPlayer != null) {
            trtcPlayer.setPublic(isPublic);
        }
    }

    /**
     * Leaves the room and closes the player, floating or not.
     */
    public void closeRoom() {
        if (trtcPlayer != null) {
            // The field is cleared before exitRoom and dismiss, so a closeRoom reached again
            // during them finds no player and returns.
            TRTCPlayer player = trtcPlayer;
            trtcPlayer = null;
            player.exitRoom();
            // A minimized player is not showing, so for it only exitRoom runs.
            if (player.isShowing()) {
                player.dismiss();
            }
        }
    }

    public void muteRemoteAudio(Context context, boolean mute, ActionCallback callback) {
        if (trtcPlayer == null) {
            callback.fail(-1, "直播间未打开");
            return;
        }
        trtcPlayer.muteRemoteAudio(context, mute, callback);
    }

    public void toast(String message) {
        if (trtcPlayer != null) {
            trtcPlayer.toast(message);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (trtcPlayer != null) {
            trtcPlayer.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The player window goes with its activity. A final call also leaves the room.
     */
    public void onDestroy(boolean isFinal) {
        if (trtcPlayer != null) {
            // A non-final destroy dismisses and drops the player without calling exitRoom, so the
            // next openRoom finds no player to restore and builds a new one.
            if (isFinal) {
                closeRoom();
            } else {
                if (trtcPlayer.isShowing())
                    trtcPlayer.dismiss();
                trtcPlayer = null;
            }
        }
    }

    public interface ActionCallback {
        void success(int code, Object... data);
        void fail(int code, String msg);
    }

    public interface Callback {
        void startActivityForResult(Intent intent, int reqCode);
    }

    /**
     * Errors and success go only to openCallback, user events go to both callbacks, and activity
     * requests go to the host Callback.
     */
    private final TRTCCallback trtcCallback = new TRTCCallback() {

        @Override
        public void onError(int code, String message) {
            if (openCallback != null)
                openCallback.fail(code, message);
        }

        @Override
        public void onSuccess() {
            if (openCallback != null)
                openCallback.success(CODE_SUCCESS, "onSuccess");
        }

        @Override
        public void onClose(boolean isAnchor, int roomId) {
            // Both callbacks hear of the close before closeRoom drops the player.
            if (openCallback != null)
                openCallback.success(CODE_CLOSE, isAnchor, roomId);
            if (eventCallback != null)
                eventCallback.success(CODE_CLOSE, isAnchor, roomId);
            closeRoom();
        }

        @Override
        public void onPublicClick(boolean isPublic) {
            if (openCallback != null)
                openCallback.success(CODE_PUBLIC, isPublic);
            if (eventCallback != null)
                eventCallback.success(CODE_PUBLIC, isPublic);
        }

        @Override
        public void onSnapshot(String picPath, boolean edited, JSONObject userInfo) {
            if (openCallback != null)
                openCallback.success(CODE_SNAPSHOT, picPath, edited, userInfo);
            if (eventCallback != null)
                eventCallback.success(CODE_SNAPSHOT, picPath, edited, userInfo);
        }

        @Override
        public void onMuteRemoteAudio(String userId, boolean mute) {
            if (openCallback != null)
                openCallback.success(CODE_MUTE, userId, mute);
            if (eventCallback != null)
                eventCallback.success(CODE_MUTE, userId, mute);
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            // The host starts the activity, and its result must come back through onActivityResult
            // to reach the player.
            if (callback != null)
                callback.startActivityForResult(intent, requestCode);
        }
    };
}
