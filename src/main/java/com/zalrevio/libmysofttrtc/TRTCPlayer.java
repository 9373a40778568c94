/*
 * Runs a full-screen translucent dialog that publishes or plays a live room through the shared
 * TRTC meeting, the TRTC cloud object and the IM room service. onCreate registers a meeting
 * delegate and a login callback, then initVideoView either creates the shared video view and joins
 * (the anchor creates the meeting; an audience member looks up the group owner and pulls that
 * user's stream) or takes back a view left in the floating window. Widgets tagged as active fade
 * out three seconds after a touch ends. Every error goes through one modal dialog that closes the
 * player, and onDetachedFromWindow removes the hooks so the shared objects outlive the dialog.
 */
package com.zalrevio.libmysofttrtc;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.zalrevio.libmysofttrtc.bean.AnchorTRTCParams;
import com.zalrevio.libmysofttrtc.bean.AudienceTRTCParams;
import com.zalrevio.libmysofttrtc.bean.TRTCParams;
import com.zalrevio.libmysofttrtc.widget.DefinitionSpinner;
import com.zalrevio.libmysofttrtc.widget.FinishButton;
import com.zalrevio.libmysofttrtc.widget.GlideCircleTransform;
import com.zalrevio.libmysofttrtc.widget.MenuPopupWindow;
import com.zalrevio.libmysofttrtc.widget.SnapshotView;
import com.zalrevio.libmysofttrtc.widget.TalkbackButton;
import com.zalrevio.libmysofttrtc.widget.WatermarkDrawable;
import com.zalrevio.libtencenttrtc.TRTCMeeting;
import com.zalrevio.libtencenttrtc.impl.room.impl.TXRoomService;
import com.qmuiteam.qmui.util.QMUINotchHelper;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.tencent.imsdk.v2.V2TIMGroupInfo;
import com.tencent.imsdk.v2.V2TIMGroupInfoResult;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The host must forward onActivityResult calls to this class. The overlay permission screen and
 * the snapshot editor are both launched through trtcCallback.startActivityForResult with this
 * class's request codes, and the results come back only that way.
 */
public class TRTCPlayer extends Dialog {
    /**
     * Error codes given to showErrorDialog. That method passes each code to trtcParams.getErrMsg
     * for the dialog text and hands it back to the listener on confirm. The 1xx codes come from
     * login, room and join events; 201 comes only from a failed createMeeting.
     */
    private static final int USER_SIG_EXPIRED = 100;
    private static final int KICKED_OFFLINE = 101;
    private static final int UNKNOWN_ERROR = 102;
    private static final int ANCHOR_EXIT_ROOM = 103;
    /**直播间已被解散*/
    private static final int ROOM_IS_DESTROY = 104;
    /**主播未开播*/
    private static final int ROOM_NOT_START = 105;
    private static final int GET_ROOM_FAIL = 106;
    private static final int ENTER_ROOM_FAIL = 107;
    private static final int CREATE_ROOM_FAIL = 201;
    
    /**
     * Request codes used with trtcCallback.startActivityForResult. onActivityResult tells the two
     * results apart by these values, so they must stay distinct.
     */
    private static final int RQ_OVERLAY_PERMISSION = 1;
    private static final int RQ_EDIT_SNAPSHOT = 2;
    
    /**
     * Filled by initActiveViews with views whose tag equals the active-widget string.
     * setWidgetsVisible changes the alpha of these views only.
     */
    private final List<View> activeViews = new ArrayList<>();
    /**
     * Holds the auto-hide timer, the anchor-left timer and the snapshot job. It is disposed on
     * detach, so none of these touches views after the dialog is gone.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    
    /**
     * Host sink for success, errors, close, snapshots, the float window and activity launches. It
     * is called without null checks throughout, so it must not be null.
     */
    private final TRTCCallback trtcCallback;
    
    /**
     * Shared objects fetched in onCreate. This dialog does not own them, so on detach it only
     * unregisters from them.
     */
    private TRTCHolder trtcHolder;
    private TRTCParams trtcParams;
    private TRTCCloud trtcCloud;
    private TRTCMeeting trtcMeeting;
    private TXRoomService roomService;

    private TextView tvOnlineCount;
    private ImageView ivNetwork;
    private MenuPopupWindow menuPopupWindow;
    private Toast mToast;
    private View loadingView;
    private QMUIDialog mDialog;
    
    /**
     * Pending auto-hide timer. Every setWidgetsVisible call removes it, so only the latest hide
     * request can fire.
     */
    private Disposable hideWidgetDisposable;
    /**
     * Last local quality from onNetworkQuality. It is 0 until the first report, and the network
     * icon's click toast reads it.
     */
    private int networkQuality;
    /**
     * Anchor-only mix layout, built after createMeeting succeeds. It stays null when there is no
     * user-defined record id, and then updateMixConfig does nothing.
     */
    private TRTCCloudDef.TRTCTranscodingConfig originMixConfig;
    
    /**
     * Meeting events while this player is in front. The delegate is set in onCreate and cleared on
     * detach only if the video view is still in this dialog.
     */
    private final SampleTRTCMeetingDelegate trtcMeetingDelegate = new SampleTRTCMeetingDelegate() {
        @Override
        public void onError(int code, String msg) {
            Timber.e("trtcMeetingDelegate onError code: %s, msg: %s", code, msg);
            // Any meeting error shows the unknown-error dialog. On confirm the host gets
            // UNKNOWN_ERROR as the code, with the SDK's own code and message folded into the text.
            showErrorDialog(UNKNOWN_ERROR, "未知错误", (errorCode, errorMsg) -> trtcCallback.onError(errorCode, MessageFormat.format("code = {0}, message = {1}", code, msg)));
        }

        @Override
        public void onRoomDestroy(String roomId) {
            Timber.d("trtcMeetingDelegate onRoomDestroy roomId: %s", roomId);
            showErrorDialog(ROOM_IS_DESTROY, "直播间已被解散", trtcCallback::onError);
        }

        @Override
        public void onUserVideoAvailable(String userId, boolean available) {
            Timber.d("trtcMeetingDelegate onUserVideoAvailable userId: %s, %s", userId, available);
            // The first video from any user hides the spinner shown while joining.
            loadingView.setVisibility(View.GONE);
        }

        @Override
        public void onUserEnterRoom(String userId) {
            Timber.d("trtcMeetingDelegate onUserEnterRoom userId: %s", userId);
            // The online count is recomputed from the meeting's user map. The mix gets one extra
            // placeholder slot for each user who joins.
            updateOnlineCount();
            updateMixConfig(true);
        }

        @Override
        public void onUserLeaveRoom(String userId) {
            Timber.d("trtcMeetingDelegate onUserLeaveRoom userId: %s", userId);
            // Only the anchor leaving starts the four-second wait before the error shows on the
            // main thread. Because the timer is in the composite, detaching first cancels it.
            if (userId != null && userId.equals(trtcHolder.getAnchorId()))
                disposables.add(Observable.timer(4, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(c -> showErrorDialog(ANCHOR_EXIT_ROOM, "主播已离开房间", trtcCallback::onError)));
            updateOnlineCount();
            // On leave, the last slot appended by onUserEnterRoom is dropped, whichever user left.
            updateMixConfig(false);
        }

        @Override
        public void onNetworkQuality(TRTCCloudDef.TRTCQuality localQuality, List<TRTCCloudDef.TRTCQuality> remoteQuality) {
            Timber.d("trtcMeetingDelegate onNetworkQuality localQuality: %s", localQuality.quality);
            networkQuality = localQuality.quality;
            // Quality values 1 to 6 each pick their own icon. A value of 0, or any value outside
            // that range, falls through to the unknown icon.
            switch (networkQuality) {
                case 1:
                    ivNetwork.setImageResource(R.drawable.trtc_network_excellent);
                    break;
                case 2:
                    ivNetwork.setImageResource(R.drawable.trtc_network_good);
                    break;
                case 3:
                    ivNetwork.setImageResource(R.drawable.trtc_network_poor);
                    break;
                case 4:
                    ivNetwork.setImageResource(R.drawable.trtc_network_bad);
                    break;
                case 5:
                    ivNetwork.setImageResource(R.drawable.trtc_network_vbad);
                    break;
                case 6:
                    ivNetwork.setImageResource(R.drawable.trtc_network_down);
                    break;
                case 0:
                default:
                    ivNetwork.setImageResource(R.drawable.trtc_network_unknown);
            }
            // The loading view also serves as a reconnect indicator. It shows only at quality 6,
            // and any other report hides it, including a report that arrives while joining.
            loadingView.setVisibility(networkQuality == 6 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onRecvSEIMsg(String identifier, byte[] bytes) {
            try {
                // The SEI payload is decoded with the platform charset and parsed as JSON, and
                // field t is taken as elapsed seconds. optLong returns 0 when t is missing, so
                // such a message shows 00:00. Malformed JSON is printed and ignored.
                JSONObject object = new JSONObject(new String(bytes));
                updateDuration(object.optLong("t"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    
    /**
     * Login state changes from the room service; both cases end the session through the error
     * dialog. The callback is added in onCreate and removed on detach.
     */
    private final SampleLoginCallback loginCallback = new SampleLoginCallback() {

        @Override
        public void onKickedOffline() { // 当前用户被踢下线
            Timber.d("loginCallback onKickedOffline");
            showErrorDialog(KICKED_OFFLINE, "当前用户被踢下线", trtcCallback::onError);
        }

        @Override
        public void onUserSigExpired() { // 签名过期
            Timber.d("loginCallback onUserSigExpired");
            showErrorDialog(USER_SIG_EXPIRED, "签名过期", trtcCallback::onError);
        }
    };

    /**
     * The translucent no-title theme makes the window cover the host screen, with the decor colour
     * set later in onCreate.
     */
    public TRTCPlayer(Context context, TRTCCallback trtcCallback) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.trtcCallback = trtcCallback;
    }

    /**
     * Unhooks shared singletons from this dialog on detach. Disposing the composite also cancels
     * pending timers and makes later adds dispose at once. A player dismissed with the shared video
     * view still in it hands back the view and its meeting delegate; minimizing has already moved
     * the view to the floating window and set the floating delegate.
     */
    @Override
    public void onDetachedFromWindow() {
        roomService.removeLoginCallback(loginCallback);
        disposables.dispose();
        trtcHolder.setCallback(null);
        ViewGroup content = findViewById(android.R.id.content);
        if (trtcHolder.getVideoView() != null && trtcHolder.getVideoView().getParent() == content) {
            content.removeView(trtcHolder.getVideoView());
            trtcMeeting.setDelegate(null);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getWindow() != null) {
            // The status bar is made translucent so the video runs under it. Title-bar padding for
            // notched screens is added later in initController.
            QMUIStatusBarHelper.translucent(getWindow());
            //设置屏幕常亮
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().getDecorView().setBackgroundColor(Color.parseColor("#666666"));
            getWindow().setWindowAnimations(R.style.TRTC_Animation_Player);
        }
        
        // Order matters here. The holder and params must be set before initVideoView, because
        // setupTRTC and initController read both. The delegate and login callback are also in
        // place before setupTRTC starts joining.
        trtcHolder = TRTCHolder.sharedInstance();
        trtcParams = trtcHolder.getTRTCParams();
        // Elapsed seconds from the holder's timer update the duration label. The anchor path
        // starts that timer after createMeeting succeeds, and onRecvSEIMsg also feeds
        // updateDuration.
        trtcHolder.setCallback(seconds -> updateDuration(seconds));

        trtcMeeting = TRTCMeeting.sharedInstance(getContext().getApplicationContext());
        trtcMeeting.setDelegate(trtcMeetingDelegate);
        
        trtcCloud = TRTCCloud.sharedInstance(getContext().getApplicationContext());
        
        roomService = TXRoomService.getInstance();
        roomService.addLoginCallback(loginCallback);
        initVideoView();
    }

    /**
     * A null shared video view means a new session: the view is created, joining starts, and the
     * spinner shows until video or a join result arrives. Otherwise the session is still live from
     * a minimized player, so the view is taken out of the floating window and reused without
     * joining again.
     */
    private void initVideoView() {
        boolean hasVideo = false;
        if (trtcHolder.getVideoView() == null) {
            trtcHolder.initVideoView(getContext());
            setupTRTC();
            hasVideo = true;
        } else {
            trtcHolder.getVideoView().hideFloatingWindow();
        }
        if(trtcHolder.getVideoView() != null) {
            // The video is added first so that the controller and loading view, added after it,
            // draw on top.
            addContentView(trtcHolder.getVideoView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        initController();
        initLoadingView();
        // The scan runs after the controller is inflated so that the controller's tagged widgets
        // are found.
        initActiveViews((ViewGroup) findViewById(android.R.id.content));
        // This runs after initLoadingView because that call hides the view; showing it any earlier
        // would be undone.
        if (hasVideo) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The anchor path creates the meeting from AnchorTRTCParams and publishes camera and
     * microphone. The audience path first fetches the IM group named by the room id to learn the
     * anchor, then enters and pulls that user's stream. Each failure raises the error dialog with
     * its own code, and success reports onSuccess to the host.
     */
    private void setupTRTC() {
        if(trtcHolder.isAnchor()) {
            AnchorTRTCParams param = (AnchorTRTCParams) trtcParams;
            trtcMeeting.createMeeting(param.getRoomId(), param.getStreamId(), param.getUserDefineRecordId(), (code, msg) -> {
                Timber.d("createMeeting code: %s, msg: %s", code, msg);
                // On success the steps are: preview into the shared view, open mic and speaker,
                // apply encoder and QoS settings, build the mix layout, tell the host, then start
                // the duration timer.
                if(code == 0) {
                    trtcMeeting.startCameraPreview(false, trtcHolder.getVideoView());
                    trtcMeeting.startMicrophone();
                    trtcMeeting.setSpeaker(true);

                    updateVideoProfile();
                    trtcCloud.setNetworkQosParam(param.getNetworkQosParam());
                    initOriginMixConfig();
                    trtcCallback.onSuccess();
                    trtcHolder.startTimer();
                } else {
                    // The host receives CREATE_ROOM_FAIL as the code, with the SDK's code and
                    // message inside the text.
                    showErrorDialog(CREATE_ROOM_FAIL, "房间创建失败", (code1, errorMsg) -> trtcCallback.onError(code1, MessageFormat.format("code = {0}, message = {1}",code, msg)));
                }
                // setupTRTC runs before initLoadingView, so a callback that arrives that early
                // finds no loading view yet.
                if(loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
            });
        } else {
            // The room id doubles as the IM group id, and the group owner is taken to be the
            // anchor.
            V2TIMManager.getGroupManager().getGroupsInfo(Collections.singletonList(String.valueOf(trtcParams.getRoomId())), new V2TIMValueCallback<List<V2TIMGroupInfoResult>>() {
                @Override
                public void onSuccess(List<V2TIMGroupInfoResult> v2TIMGroupInfoResults) {
                    Timber.d("getGroupsInfo results: %s", v2TIMGroupInfoResults);
                    V2TIMGroupInfo groupInfo = null;
                    if(v2TIMGroupInfoResults != null && !v2TIMGroupInfoResults.isEmpty()) {
                        V2TIMGroupInfoResult groupInfoResult = v2TIMGroupInfoResults.get(0);
                        if(groupInfoResult != null) {
                            groupInfo = groupInfoResult.getGroupInfo();
                        }
                    }
                    // An empty result list, a null first entry and a null group info all count as
                    // the anchor not having started.
                    if(groupInfo == null) {
                        showErrorDialog(ROOM_NOT_START, "主播未开播", trtcCallback::onError);
                        return;
                    }
                    // The anchor id must be set before enterMeeting, because onUserLeaveRoom,
                    // snapshot and the remote view all read it.
                    trtcHolder.setAnchorId(groupInfo.getOwner());
                    trtcMeeting.enterMeeting(trtcParams.getRoomId(), (code, msg) -> {
                        Timber.d("enterMeeting code: %s, msg: %s", code, msg);
                        if(code == 0) {
                            // Empty user info for the anchor also counts as not started, even
                            // after a successful entry.
                            trtcMeeting.getUserInfo(trtcHolder.getAnchorId(), (code1, msg1, userInfo) -> {
                                    if (userInfo == null || userInfo.isEmpty()) {
                                        showErrorDialog(ROOM_NOT_START, "主播未开播", trtcCallback::onError);
                                        return;
                                    }
                                    // The audience side sends nothing. Preview and mic stop, the
                                    // speaker turns on, and only the anchor's stream is drawn into
                                    // the shared view.
                                    trtcMeeting.stopCameraPreview();
                                    trtcMeeting.stopMicrophone();
                                    trtcMeeting.setSpeaker(true);
                                    trtcMeeting.startRemoteView(trtcHolder.getAnchorId(), trtcHolder.getVideoView(), (code2, msg2) -> {
                                        // QoS is applied once startRemoteView calls back, whatever
                                        // code it returns.
                                        trtcCloud.setNetworkQosParam(trtcParams.getNetworkQosParam());
                                        Timber.d("startRemoteView code: %s, msg: %s", code2, msg2);
                                    });
                                    // onSuccess is reported without waiting for startRemoteView's
                                    // result.
                                    trtcCallback.onSuccess();
                            });
                        } else {
                            showErrorDialog(ENTER_ROOM_FAIL, "加入房间失败", (code1, errorMsg) -> trtcCallback.onError(code1, MessageFormat.format("code = {0}, message = {1}", code, msg)));
                        }
                    });
                }

                @Override
                public void onError(int code, String desc) {
                    Timber.e("getGroupsInfo code: %s, desc: %s", code, desc);
                    // On lookup failure the host gets GET_ROOM_FAIL as the code, with the IM code
                    // and description inside the message.
                    showErrorDialog(GET_ROOM_FAIL, "获取房间信息失败，可能此房间未创建", (code1, errorMsg) -> trtcCallback.onError(code1, MessageFormat.format("code = {0}, message = {1}", code, desc)));
                }
            });
        }
    }
    
    /**
     * Inflates the anchor or audience layout over the video, fills the shared title bar and wires
     * the buttons for each role. Ids looked up outside the role branches, such as the title,
     * network icon, minimize, screenshot and menu, must exist in both layouts.
     */
    private void initController() {
        View controller;
        if (trtcHolder.isAnchor()) {
            controller = LayoutInflater.from(getContext()).inflate(R.layout.trtc_layout_anchor, null);
        } else {
            controller = LayoutInflater.from(getContext()).inflate(R.layout.trtc_layout_audience, null);
            // The audience controller uses the watermark as its full-size background, so it covers
            // the whole video. snapshot stamps the same watermark onto saved images.
            controller.setBackground(new WatermarkDrawable(getContext(), ((AudienceTRTCParams) trtcParams).getWatermark()));
        }
        addContentView(controller, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Glide.with(getContext())
                .load(trtcParams.getAvatar())
                .placeholder(R.drawable.trtc_avatar)
                .error(R.drawable.trtc_avatar)
                .transform(new CenterCrop(), new GlideCircleTransform())
                .into((ImageView) findViewById(R.id.iv_avatar));
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(trtcParams.getTitle());
        // Posted so the decor view is attached before the notch check. On notched screens the
        // title bar is pushed down by the status-bar height.
        tvTitle.post(() -> {
            if(getWindow() != null && getWindow().getDecorView() != null && QMUINotchHelper.hasNotch(getWindow().getDecorView())) {
                findViewById(R.id.title_bar).setPadding(0, QMUIStatusBarHelper.getStatusbarHeight(getContext()), 0,0);
            }
        });
        tvOnlineCount = findViewById(R.id.tv_online_count);
        updateOnlineCount();
        ivNetwork = findViewById(R.id.iv_network);
        // The toast reflects the last reported quality. A value of 0 or an unknown value shows
        // nothing.
        ivNetwork.setOnClickListener((v) -> {
            switch (networkQuality) {
                case 1:
                case 2:
                case 3:
                    toast("网络连接正常");
                    break;
                case 4:
                case 5:
                    toast("网络连接较差");
                    break;
                case 6:
                    toast("网络连接失败，正在重连");
                    break;
                case 0:
                default:
                    break;
            }
        });
        findViewById(R.id.btn_minimize).setOnClickListener((v) -> {
            // From API 23 on, minimizing needs overlay permission. Without it the settings page
            // opens, and onActivityResult minimizes once the permission is granted. Below API 23
            // the player minimizes at once.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getContext())) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getContext().getPackageName()));
                trtcCallback.startActivityForResult(intent, RQ_OVERLAY_PERMISSION);
            } else {
                // The float window is shown before dismiss, so detach finds the video view already
                // moved and leaves the delegate set.
                trtcCallback.showFloatWindow();
                dismiss();
            }
        });
        findViewById(R.id.btn_screenshot).setOnClickListener((v) -> snapshot());
        // Only the anchor can reach the menu. INVISIBLE keeps the button's space in the layout for
        // the audience.
        findViewById(R.id.btn_menu).setVisibility(trtcHolder.isAnchor() ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.btn_menu).setOnClickListener((v) -> {
            // The popup is built once and reused. Closing it restarts the auto-hide timer.
            if (menuPopupWindow == null) {
                menuPopupWindow = new MenuPopupWindow(getContext(), trtcHolder.isAnchor());
                menuPopupWindow.setOnDismissListener(() -> setWidgetsVisible(false));
                menuPopupWindow.setOnItemClickListener((popupWindow, position, categoryItem) -> {
                    switch (position) {
                        case MenuPopupWindow.INDEX_MARK:
                            categoryItem.toggle();
                            popupWindow.dismiss();
                            break;
                        case MenuPopupWindow.INDEX_PUBLIC:
                            // The public item only starts a switch: it passes the current checked
                            // state without toggling. The flag and spinner stay, and the popup
                            // stays open, until the host calls setPublic with the outcome.
                            trtcHolder.setPublicSwitching(true);
                            categoryItem.showLoading(true);
                            trtcCallback.onPublicClick(categoryItem.isChecked());
                            break;
                        case MenuPopupWindow.INDEX_CAMERA:
                            categoryItem.toggle();
                            trtcMeeting.switchCamera(categoryItem.isChecked());
                            popupWindow.dismiss();
                            break;
                    }
                });
            }
            // Widgets stay visible while the popup is open. The public item is refreshed from
            // params on every open, since setPublic may have changed them.
            setWidgetsVisible(true);
            if (trtcHolder.isAnchor()) {
                AnchorTRTCParams anchorParams = (AnchorTRTCParams) trtcParams;
                menuPopupWindow.showItem(MenuPopupWindow.INDEX_PUBLIC, anchorParams.isShowPublicWidget());
                if (anchorParams.isShowPublicWidget()) {
                    menuPopupWindow.setChecked(MenuPopupWindow.INDEX_PUBLIC, anchorParams.isPublic());
                    menuPopupWindow.showLoading(MenuPopupWindow.INDEX_PUBLIC, trtcHolder.isPublicSwitching());
                }
            }
            menuPopupWindow.show(v);
        });
        if (trtcHolder.isAnchor()) {
            AnchorTRTCParams anchorParams = (AnchorTRTCParams) trtcParams;
            // The public badge shows at start only when the widget is enabled and the room is
            // public. setPublic updates it afterwards.
            if (anchorParams.isShowPublicWidget() && anchorParams.isPublic()) {
                findViewById(R.id.iv_public).setVisibility(View.VISIBLE);
            }
            TextView tvCountDown = findViewById(R.id.tv_count_down);
            ((FinishButton) findViewById(R.id.btn_finish)).setCallback(new FinishButton.Callback() {
                @Override
                public void onFinish() {
                    // Finishing destroys the meeting, reports close and dismisses without waiting
                    // for the destroy result.
                    trtcMeeting.destroyMeeting(trtcParams.getRoomId(), (code, msg) -> Timber.d("destroyMeeting code: %s, msg: %s", code, msg));
                    trtcCallback.onClose(trtcHolder.isAnchor(), trtcParams.getRoomId());
                    dismiss();
                }

                @Override
                public void countDown(boolean show, int current, int total) {
                    // The countdown text is total minus current; for example, current 1 of total 3
                    // shows 2. It hides when show is false or when current reaches total.
                    tvCountDown.setVisibility(show && current != total ? View.VISIBLE : View.GONE);
                    tvCountDown.setText(String.valueOf(total - current));
                }
            });
            // Items follow the key order of SUPPORT_VIDEO_RESOLUTIONS. A stored resolution that is
            // not among the keys gives index -1 to setSelection.
            List<String> definitionItems = new ArrayList<>(AnchorTRTCParams.SUPPORT_VIDEO_RESOLUTIONS.keySet());
            DefinitionSpinner spinner = findViewById(R.id.spinner_definition);
            spinner.setItems(definitionItems);
            spinner.setSelection(definitionItems.indexOf(anchorParams.getVideoResolution()));
            spinner.setCallback(new DefinitionSpinner.Callback() {
                @Override
                public void onShow() {
                    setWidgetsVisible(true);
                }

                @Override
                public void onDismiss() {
                    setWidgetsVisible(false);
                }

                @Override
                public void onItemSelected(int position) {
                    // The new resolution is stored in params first, and the encoder settings are
                    // re-applied from params straight away.
                    anchorParams.setVideoResolution(definitionItems.get(position));
                    updateVideoProfile();
                }
            });
        } else {
            findViewById(R.id.btn_close).setOnClickListener((v) -> {
                // An audience member leaves rather than destroys, and close is reported without
                // waiting for the leave result.
                trtcMeeting.leaveMeeting((code, msg) -> Timber.d("leaveMeeting code: %s, msg: %s", code, msg));
                trtcCallback.onClose(trtcHolder.isAnchor(), trtcParams.getRoomId());
                dismiss();
            });
            TalkbackButton btnTalkback = findViewById(R.id.btn_talkback);
            // While talkback is disabled, the listener still fires with disabled set, and that
            // only shows a toast.
            btnTalkback.setDisable(((AudienceTRTCParams)trtcParams).isDisableTalkback());
            btnTalkback.setOnCheckedChangeListener((disabled, isChecked) -> {
                if (disabled) {
                    toast("无权限");
                } else {
                    if (isChecked) {
                        trtcMeeting.startMicrophone();
                    } else {
                        trtcMeeting.stopMicrophone();
                    }
                    // While talking, the widgets stay visible; turning talk off restarts the
                    // auto-hide timer.
                    setWidgetsVisible(isChecked);
                }
            });
        }
    }
    
    /**
     * Depth-first walk that collects views whose tag equals the active-widget string. A tagged
     * group is added as a whole and its children are not searched; untagged groups are searched.
     */
    private void initActiveViews(ViewGroup container) {
        if(container == null) {
            return;
        }
        for(int i = 0; i < container.getChildCount(); i++) {
            View view = container.getChildAt(i);
            if(getContext().getString(R.string.trtc_active_widget_tag).equals(view.getTag())) {
                activeViews.add(view);
            } else if(view instanceof ViewGroup) {
                initActiveViews((ViewGroup) view);
            }
        }
    }

    /**
     * A centered spinner added last, so it sits above both the video and the controller; it starts
     * hidden.
     */
    private void initLoadingView() {
        loadingView = LayoutInflater.from(getContext()).inflate(R.layout.trtc_loading_view, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        addContentView(loadingView, params);
        loadingView.setVisibility(View.GONE);
    }


    private void updateVideoProfile() {
        // This method is called only on anchor paths, because it casts params to AnchorTRTCParams.
        trtcCloud.setVideoEncoderParam(((AnchorTRTCParams) trtcParams).getVideoEncoderParam());
        //关闭重力感应
        trtcCloud.setGSensorMode(TRTCCloudDef.TRTC_GSENSOR_MODE_DISABLE);
    }


    private void updateOnlineCount() {
        // Shows the size of the meeting's user map. It is called once at setup and again on every
        // enter or leave.
        tvOnlineCount.setText(MessageFormat.format("{0} 观看", trtcMeeting.getUserInfoMap().size()));
    }
    
    /**
     * Appends a zero-size remote placeholder on enter and drops the last entry on leave, then
     * resends the whole layout. The local main slot is entry 0, so with two users joined the list
     * holds the local slot plus two placeholders. An empty list is left as it is.
     */
    private void updateMixConfig(boolean add) {
        if(originMixConfig == null)
            return;
        ArrayList<TRTCCloudDef.TRTCMixUser> users = originMixConfig.mixUsers;
        if(add) {
            TRTCCloudDef.TRTCMixUser remoteUser = new TRTCCloudDef.TRTCMixUser();
            remoteUser.userId = "$PLACE_HOLDER_REMOTE$";
            remoteUser.zOrder = 0;
            remoteUser.x = 0;
            remoteUser.y = 0;
            remoteUser.width = 0;
            remoteUser.height = 0;
            users.add(remoteUser);
        } else {
            if(!users.isEmpty())
                users.remove(users.size() - 1);
        }
        trtcCloud.setMixTranscodingConfig(originMixConfig);
    }
    
    private void initOriginMixConfig() {
        AnchorTRTCParams anchorParams = (AnchorTRTCParams) trtcParams;
        Point videoSize = anchorParams.getVideoSize();
        // The mix is built only when a user-defined record id exists. Otherwise originMixConfig
        // stays null and later mix updates are skipped.
        if(TextUtils.isEmpty(anchorParams.getUserDefineRecordId())) {
            return;
        }
        originMixConfig = new TRTCCloudDef.TRTCTranscodingConfig();
        originMixConfig.mode = 3;
        originMixConfig.audioSampleRate = 48000;
        originMixConfig.audioBitrate = 64;
        originMixConfig.audioChannels = 2;
        originMixConfig.videoWidth = videoSize.x;
        originMixConfig.videoHeight = videoSize.y;
        originMixConfig.videoFramerate = 15;
        // One local main slot at 0,0 covers the whole output; for example, a 1280 by 720 video
        // size gives a 1280 by 720 slot. This layout is not sent here: the first
        // setMixTranscodingConfig comes on the next user enter or leave.
        originMixConfig.mixUsers = new ArrayList<>();

        TRTCCloudDef.TRTCMixUser localUser = new TRTCCloudDef.TRTCMixUser();
        localUser.userId = "$PLACE_HOLDER_LOCAL_MAIN$";
        localUser.zOrder = 0;
        localUser.x = 0;
        localUser.y = 0;
        localUser.width = videoSize.x;
        localUser.height = videoSize.y;
        originMixConfig.mixUsers.add(localUser);
    }

    /**
     * Splits the seconds into hours, minutes and seconds, and drops the hour field when it is
     * zero. For example, 3725 gives 62 total minutes, which is 1 hour and 2 minutes with 5 seconds
     * left, shown as 01:02:05; 125 shows 02:05.
     */
    private void updateDuration(long totalSeconds) {
        long totalMinutes = totalSeconds / 60;
        long hours = totalMinutes / 60;
        long minutes = totalMinutes % 60;
        long seconds = totalSeconds % 60;
        String time;
        if(hours == 0) {
            time = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        } else {
            time = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        }
        // The divider and duration label stay hidden until the first update shows them.
        findViewById(R.id.divider).setVisibility(View.VISIBLE);
        TextView tvDuration = findViewById(R.id.tv_duration);
        tvDuration.setVisibility(View.VISIBLE);
        tvDuration.setText(time);
    }

    /**
     * Keeps a single modal. While one exists, later errors reuse it and keep the first message and
     * listener. It is shown only while this player is showing. Confirm calls the listener with the
     * original code and message, then reports onClose and dismisses the player.
     */
    private void showErrorDialog(int code, String msg, OnDialogClickListener listener) {
        if(mDialog == null) {
            mDialog = new QMUIDialog.MessageDialogBuilder(getContext())
                    .setMessage(trtcParams.getErrMsg(code, msg))
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(false)
                    .addAction("确定", (dialog, index) -> {
                        if(listener != null) listener.onClick(code, msg);
                        dialog.dismiss();

                        // Cleared so that a later error can build a fresh dialog.
                        mDialog = null;
                        trtcCallback.onClose(trtcHolder.isAnchor(), trtcParams.getRoomId());
                        dismiss();
                    })
                    .create();
        }
        if(isShowing() && mDialog != null && !mDialog.isShowing()) {
            mDialog.show();
        }
    }

    /**
     * Grabs a frame of the anchor's big stream. On an IO thread it stamps the audience watermark,
     * writes a JPEG into a cache folder and reports the path. Back on the main thread it opens the
     * preview if the file exists. A null bitmap ends the attempt silently.
     */
    private void snapshot() {
        trtcCloud.snapshotVideo(trtcHolder.getAnchorId(), TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, bitmap -> {
            if(bitmap == null)
                return;
            // Added to the composite so that detaching cancels delivery of the result to the
            // views.
            disposables.add(Observable.create(emitter -> {
                if(trtcParams instanceof AudienceTRTCParams) {
                    Canvas canvas = new Canvas(bitmap);
                    WatermarkDrawable drawable = new WatermarkDrawable(getContext(), ((AudienceTRTCParams) trtcParams).getWatermark());
                    drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    drawable.draw(canvas);
                }
                String time = new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date());
                // The external cache is used when available, the internal cache otherwise. A plain
                // file with the folder's name is deleted first so the folder can be created.
                File dir = new File(getContext().getExternalCacheDir() == null ? getContext().getCacheDir() : getContext().getExternalCacheDir(), "LiveRoomSnapshot");
                if(dir.exists() && dir.isFile())
                    Timber.d("delete %s %s", dir, dir.delete());
                if(!dir.exists())
                    Timber.d("mkdirs %s %s", dir, dir.mkdirs());
                // The yyMMddHHmmss pattern gives twelve digits, so two snapshots in the same
                // second share a name and the later write replaces the earlier file.
                File file = new File(dir, MessageFormat.format("qly{0}.jpg", time));
                try (OutputStream stream = new FileOutputStream(file)) {
                    if(bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)) {
                        // The host is told only when compression succeeds. The file is emitted
                        // either way, and the existence check below chooses between preview and
                        // failure toast.
                        trtcCallback.onSnapshot(file.getAbsolutePath(), false);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                emitter.onNext(file);
                emitter.onComplete();
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(c -> {
                        File file = (File) c;
                        if(file.exists()) {
                            displaySnapshot(file);
                        } else {
                            toast("抓拍失败");
                        }
                    })
            );
        });
    }

    /**
     * Tapping the preview opens an image editor found by reflection, with shape mode preselected.
     * Output goes next to the source with an _edited suffix, so qlyX.jpg becomes qlyX_edited.jpg.
     * If any class or method is missing, the exception is only logged.
     */
    private void displaySnapshot(File file) {
        SnapshotView snapshotView = findViewById(R.id.snapshot_view);
        snapshotView.displayFile(file);
        snapshotView.setOnClickListener((v) -> {
            try {
                Class editConfigClass = Class.forName("me.kareluo.imaging.EditConfig");
                Object editConfig = editConfigClass.newInstance();
                editConfigClass.getMethod("setAutoSelected", String.class).invoke(editConfig, "shape");
                Class intentClass = Class.forName("me.kareluo.imaging.IMGEditIntent");
                Object intent = intentClass.newInstance();
                intentClass.getMethod("srcPath", String.class).invoke(intent, file.getAbsolutePath());
                intentClass.getMethod("destPath", String.class).invoke(intent, file.getAbsolutePath().replace(".jpg", "_edited.jpg"));
                intentClass.getMethod("editConfig", editConfigClass).invoke(intent, editConfig);
                Intent i = (Intent) intentClass.getMethod("build", Context.class).invoke(intent, getContext());
                // The edited result returns through onActivityResult under RQ_EDIT_SNAPSHOT.
                trtcCallback.startActivityForResult(i, RQ_EDIT_SNAPSHOT);
            } catch (Exception e) {
                Timber.w("MImagePicker not installed");
            }
        });
    }

    /**
     * Reuses one toast with a custom centered layout, so a new message replaces the text of the
     * current one. The layout's root must be a TextView, because the text is set on it by cast.
     */
    private void toast(String textMsg) {
        if(mToast == null) {
            mToast = Toast.makeText(getContext(), textMsg, Toast.LENGTH_SHORT);
            mToast.setView(getLayoutInflater().inflate(R.layout.trtc_toast, null));
            mToast.setGravity(Gravity.CENTER, 0, 0);
        } 
        ((TextView) mToast.getView()).setText(textMsg);
        mToast.show();
    }
    
    /**
     * The host calls this after onPublicClick. It always ends the switching state and toasts the
     * outcome, but it updates params, the badge and the menu only when the public widget is shown.
     * Audience calls are only logged.
     */
    public void setPublic(boolean isPublic) {
        if (trtcHolder.isAnchor()) {
            trtcHolder.setPublicSwitching(false);
            toast(isPublic ? "已设为公开" : "已设为私密");
            AnchorTRTCParams anchorParams = (AnchorTRTCParams) trtcParams;
            if (anchorParams.isShowPublicWidget()) {
                anchorParams.setPublic(isPublic);
                findViewById(R.id.iv_public).setVisibility(isPublic ? View.VISIBLE : View.GONE);
                if (menuPopupWindow != null) {
                    menuPopupWindow.setChecked(MenuPopupWindow.INDEX_PUBLIC, isPublic);
                    menuPopupWindow.showLoading(MenuPopupWindow.INDEX_PUBLIC, trtcHolder.isPublicSwitching());
                    menuPopupWindow.dismiss();
                }
            }
        } else {
            Timber.e("only support anchor!");
        }
    }

    /**
     * Back does nothing, so the player closes only through its own buttons or the error dialog.
     */
    @Override
    public void onBackPressed() {
        //Do nothing.
    }

    /**
     * Touch down shows the widgets and touch up starts the three-second hide. The event is still
     * passed on, so buttons keep working.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setWidgetsVisible(true);
                break;
            case MotionEvent.ACTION_UP:
                setWidgetsVisible(false);
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        setWidgetsVisible(true);
        setWidgetsVisible(false);
    }

    /**
     * Every call first removes the pending hide timer, which also disposes it. Showing sets alpha
     * to 1 at once. Hiding waits three seconds, then fades alpha from 1 to 0 over 300 ms on the
     * main thread. Views are faded, not hidden, so they stay in the layout.
     */
    private void setWidgetsVisible(boolean visible) {
        if(hideWidgetDisposable != null)
            disposables.remove(hideWidgetDisposable);
        if(visible) {
            for (View activeView : activeViews) {
                activeView.setAlpha(1);
            }
        } else {
            disposables.add(hideWidgetDisposable = Observable.timer(3, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(c -> {
                        ValueAnimator animator = ValueAnimator.ofFloat(1.0F, 0.0F).setDuration(300);
                        animator.addUpdateListener(animation -> {
                            for (View activeView : activeViews) {
                                activeView.setAlpha((float) animator.getAnimatedValue());
                            }
                        });
                        animator.start();
                    })
            );
        }
    }

    /**
     * The host calls this with results from launches made through trtcCallback. After the overlay
     * request, the player minimizes only if the permission is now present. After an edit with
     * RESULT_OK, a non-empty result extra is reported as an edited snapshot.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == RQ_OVERLAY_PERMISSION) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !Settings.canDrawOverlays(getContext())) {
                return;
            }
            trtcCallback.showFloatWindow();
            dismiss();
        } else if(requestCode == RQ_EDIT_SNAPSHOT && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String resultPath = data.getStringExtra("result");
                if(!TextUtils.isEmpty(resultPath))
                    trtcCallback.onSnapshot(resultPath, true);
            }
        }
    }

    /**
     * Receives the code and message the error dialog was raised with when its button is pressed.
     */
    private interface OnDialogClickListener {
        void onClick(int code, String msg);
    }
}
