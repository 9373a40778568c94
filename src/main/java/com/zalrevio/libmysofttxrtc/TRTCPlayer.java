/*
 * Runs a live-room video call in a full-screen translucent dialog, either as the anchor, who
 * publishes, or as an audience member, who plays the anchor's stream. onCreate takes shared state
 * from the TRTCHolder singleton and the shared TRTCCloud instance, enters the room, and stacks the
 * video view, loading view, controller layout and small local preview. TRTCCloudImplListener turns
 * SDK events into updates of the static allUserParams list. Through setVideo, dealVideoPlay and
 * controlShowUI it also decides whose video fills the screen and which view shows: HOME, the VIDEO
 * grid or the avatar wall. The host must forward onActivityResult, and exitRoom must run to
 * release the SDK and empty the static list.
 */
package com.zalrevio.libmysofttxrtc;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.zalrevio.libmysofttxrtc.adapter.AvatarAdapter;
import com.zalrevio.libmysofttxrtc.adapter.ManagerNumberAdapter;
import com.zalrevio.libmysofttxrtc.adapter.VideoAdapter;
import com.zalrevio.libmysofttxrtc.adapter.ViewPagerAdapter;
import com.zalrevio.libmysofttxrtc.bean.AnchorTRTCUserParams;
import com.zalrevio.libmysofttxrtc.bean.AudienceTRTCUserParams;
import com.zalrevio.libmysofttxrtc.bean.TRTCUserParams;
import com.zalrevio.libmysofttxrtc.utils.ConfirmDialog;
import com.zalrevio.libmysofttxrtc.utils.ManagerUserUtils;
import com.zalrevio.libmysofttxrtc.utils.WebViewHelper;
import com.zalrevio.libmysofttxrtc.widget.CustomCircleIndicator;
import com.zalrevio.libmysofttxrtc.widget.DefinitionSpinner;
import com.zalrevio.libmysofttxrtc.widget.FinishButton;
import com.zalrevio.libmysofttxrtc.widget.GlideCircleTransform;
import com.zalrevio.libmysofttxrtc.widget.GlobalVideoView;
import com.zalrevio.libmysofttxrtc.widget.ManagerNumberDialog;
import com.zalrevio.libmysofttxrtc.widget.MenuPopupWindow;
import com.zalrevio.libmysofttxrtc.widget.PlusGridLayoutManager;
import com.zalrevio.libmysofttxrtc.widget.PreviewViewPager;
import com.zalrevio.libmysofttxrtc.widget.SmallTxCloudVideoView;
import com.zalrevio.libmysofttxrtc.widget.SnapshotView;
import com.zalrevio.libmysofttxrtc.widget.VideoItemDecoration;
import com.zalrevio.libmysofttxrtc.widget.WatermarkDrawable;
import com.qmuiteam.qmui.layout.QMUIFrameLayout;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.util.QMUINotchHelper;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.tencent.liteav.device.TXDeviceManager;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import static com.tencent.trtc.TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL;
import static com.tencent.trtc.TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT;
import static com.tencent.trtc.TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG;

public class TRTCPlayer extends Dialog {
    /**
     * Request codes passed to trtcCallback.startActivityForResult. onActivityResult matches them,
     * so the host activity has to forward its results to this dialog.
     */
    private static final int RQ_OVERLAY_PERMISSION = 1;
    private static final int RQ_EDIT_SNAPSHOT = 2;
    /**
     * A volume above 10 counts as loud. onUserVoiceVolume redraws only when a user crosses this
     * line or their vad flag changes. For example, 8 to 9 causes no redraw, but 9 to 12 does.
     */
    public static final int THRESHOLD_VOLUME = 10;
    private static final String TAG = "TRTCCloudImplListener";
    /**
     * Codes handed to showErrorDialog, which gets the shown text from mTRTCParams.getErrMsg and
     * passes the code on to the click listener. SDK failures from onError arrive with the SDK's
     * own code instead.
     */
    private static final int CREATE_ROOM_FAIL = 201;//  创建直播间失败
    private static final int GET_ROOM_FAIL = 106;//  获取直播间失败
    private static final int ANCHOR_EXIT_ROOM = 103;//  主播离开直播间
    private static final int ROOM_IS_DESTROY = 104;//  直播间已销毁
    private static final int ROOM_NOT_START = 105; //  直播间未开始
    private static final int ENTER_ROOM_FAIL = 107;//  房间进入失败
    private static final int USER_SIG_EXPIRED = 100;//  UserSig 过期
    private static final int KICKED_OFFLINE = 101;//  被踢下线
    private static final int UNKNOWN_ERROR = 102;//  未知错误

    /**
     * Rebuilt for each completed snapshot. It is sent with the saved file, and sent again in
     * onActivityResult when the edited copy comes back, so it always describes the latest snapshot
     * taken.
     */
    private JSONObject snapshotUserInfo;

    final TRTCCallback trtcCallback;
    /**
     * HOME and VIDEO are the ViewPager page indexes. All three are the values getCurPosition
     * returns; AVATAR is not a page and stands for the visible avatar wall.
     */
    private static final int HOME = 0;
    private static final int VIDEO = 1;
    private static final int AVATAR = 2;

    /**
     * Singleton that holds the params, anchor id, duration timer, public-switch flag and floating
     * window. It outlives this dialog, so minimizing and restoring keep the same state.
     */
    private TRTCHolder trtcHolder;
    private TRTCUserParams mTRTCParams;
    /**
     * The params of every member of the room, the local user's included. This list is static, so
     * it outlives this dialog. clear() empties it when the room is exited.
     */
    public static ArrayList<TRTCUserParams> allUserParams = new ArrayList<>();

    /**
     * Shared SDK instance. exitRoom destroys the shared instance and sets this field to null, so
     * the dialog cannot rejoin afterwards.
     */
    private TRTCCloud mTRTCCloud;
    private TXDeviceManager mTXDeviceManager;
    /**
     * Full-screen render target for whichever user playVideoParams names. It is used for the local
     * preview and for remote streams.
     */
    private TXCloudVideoView txCloudVideoView;
    /**
     * Small overlay that shows the local camera while a remote video fills the screen. It is only
     * made visible through controlSmallVideo.
     */
    private SmallTxCloudVideoView smallTxCloudVideoView;


    //公共控件
    private View loadingView;
    /**
     * Views whose tag equals trtc_active_widget_tag. They fade out 3 seconds after a touch ends
     * and reappear on the next touch.
     */
    private final Set<View> activeViews = new HashSet<>();
    /**
     * Audience-only subset taken from gl_bottom. While exactly one other user is in the room,
     * these views are not faded.
     */
    private final Set<View> audienceBtActiveViews = new HashSet<>();

    /**
     * Holds every timer and background task. After exitRoom disposes it, RxJava disposes anything
     * added later at once, so late timers never fire.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private TextView tvCount;
    private TextView tvOnlineCount;
    private ManagerUserUtils managerUserUtils;
    private ManagerNumberDialog managerNumberDialog;

    private ImageView ivPublic;
    private ImageButton btnMuteAudio;
    private ImageButton btnMuteVideo;
    private MenuPopupWindow menuPopupWindow;
    /**
     * The pending fade timer. Each setWidgetsVisible call removes it, which cancels it, before
     * anything else is done.
     */
    private Disposable hideWidgetDisposable;

    //toast
    private Toast mToast;
    //错误弹框
    private QMUIDialog mDialog;
    private ViewPagerAdapter pagerAdapter;
    private CustomCircleIndicator customCircleIndicator;
    private PreviewViewPager viewPager;
    private PlusGridLayoutManager avatarLayoutManager;
    private AvatarAdapter avatarAdapter;
    private RecyclerView rvAvatar;
    private LinearLayout llCenterAvatar;
    private RecyclerView rvVideo;
    private VideoAdapter videoAdapter;


    private Dialog exitConfirmDialog;
    private Dialog muteConfirmDialog;
    /**
     * The user shown full screen. It is null when nobody is chosen. snapshot, dealVideoPlay and
     * dealHomePlayVideo read and replace it.
     */
    private TRTCUserParams playVideoParams;


    private PlusGridLayoutManager videoGridLayoutManager;
    private VideoItemDecoration itemDecoration;


    /**
     * Ids of remote users whose video onUserVideoAvailable reported as available, kept without
     * duplicates. Its size of 0, 1, or 2 or more drives the page and paging choices.
     */
    private CopyOnWriteArrayList<String> mRemoteVideoUidList = new CopyOnWriteArrayList<>();
    /**
     * Scale given to the adapters and the grid by floatUiSetting. controlSmallVideo shows the
     * small preview only while this is exactly 1.0.
     */
    private float scaleFactor = 1.0f;
    /**
     * Number of columns in the video grid: 2 while the room has at most 4 members, 3 above that.
     * checkVideoUiModel keeps it in step with the layout manager and decoration.
     */
    private int spanCount = 2;


    /**
     * Uses the platform's translucent, untitled theme. The context is kept because floatingSetting
     * casts it to Activity, so the dialog needs an Activity context there.
     */
    public TRTCPlayer(Context context, TRTCCallback trtcCallback) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.trtcCallback = trtcCallback;
        this.context = context;
    }

    private final Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters. The holder's params must reach managerUserUtils before the room is
        // entered. setViewPager runs last because R.id.viewPager only exists after initController
        // has added the layout.
        super.onCreate(savedInstanceState);

        if (getWindow() != null) {
            QMUIStatusBarHelper.translucent(getWindow());
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().getDecorView().setBackgroundColor(Color.parseColor("#666666"));
            // 设置动画
            getWindow().setWindowAnimations(R.style.TRTC_Animation_Player);
        }
        trtcHolder = TRTCHolder.sharedInstance();

        mTRTCParams = trtcHolder.getTRTCParams();
        // The holder's timer reports elapsed seconds, which updateDuration formats. exitRoom
        // clears this callback so the timer stops writing into a closed dialog.
        trtcHolder.setCallback(this::updateDuration);
        // 创建 TRTCCloud 实例
        mTRTCCloud = TRTCCloud.sharedInstance(getContext().getApplicationContext());
        mTXDeviceManager = mTRTCCloud.getDeviceManager();

        managerUserUtils = ManagerUserUtils.getInstance();
        managerUserUtils.setTRTCParams(mTRTCParams);
        managerUserUtils.getAllLiveRoomUserList();

        // ManagerUserUtils calls back when a member's params change or when sorting moves a
        // member. Both cases are forwarded to whichever list is on screen.
        managerUserUtils.setRefreshCallback(new ManagerUserUtils.Refresh() {
            @Override
            public void onRefreshTRTCParams(TRTCUserParams params) {
                refreshTRTCParams(params);
            }

            @Override
            public synchronized void onRefreshPosition(int fromPosition, List<Integer> changePositions) {
                // A move needs two ends. The target is whichever end of changePositions is not
                // fromPosition. For example, from 0 with [0,1,2] gives 2, and from 2 with [0,1,2]
                // gives 0.
                if (changePositions == null || changePositions.size() < 2) {
                    return;
                }
                int toPosition = fromPosition == changePositions.get(0) ? changePositions.get(changePositions.size() - 1) : changePositions.get(0);
                // Only the adapter of the current view is told about the move. A view that is not
                // showing picks up the new order on its next full refresh.
                if (getCurPosition() == VIDEO) {
                    videoAdapter.notifyItemMoved(fromPosition, toPosition);
                }
                if (getCurPosition() == AVATAR) {
                    avatarAdapter.notifyItemMoved(fromPosition, toPosition);
                }
                if (managerNumberDialog != null && managerNumberDialog.isShowing()) {
                    managerNumberDialog.notifyItemMoved(fromPosition, toPosition);
                }
            }
        });
        initVideoView();
        setViewPager();
    }


    /**
     * 初始化视频
     */
    private void initVideoView() {
        // If the floating window from an earlier minimize exists, it is closed here.
        trtcHolder.initVideoView(getContext());
        if (trtcHolder.getVideoView() == null) {
            trtcHolder.initVideoView(getContext());
        } else {
            trtcHolder.getVideoView().hideFloatingWindow();
        }
        // A View may have only one parent, and addContentView would throw if the video view were
        // still inside another container, so it is detached first.
        if (txCloudVideoView != null && txCloudVideoView.getParent() != null && txCloudVideoView.getParent() instanceof ViewGroup) {
            ((ViewGroup) txCloudVideoView.getParent()).removeView(txCloudVideoView);
        }
        if (txCloudVideoView == null) {
            txCloudVideoView = new TXCloudVideoView(getContext());
        }

        // The video view is added first so that it stays at the bottom. The loading view,
        // controller layout and small preview are added after it and drawn on top.
        ViewGroup.LayoutParams layoutParams=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addContentView(txCloudVideoView, layoutParams);
        initLoadingView();
        enterRoom();
        initController();
        // The tag search runs after initController, because the tagged widgets only exist once the
        // controller layout has been inflated and added.
        ViewGroup decorView = findViewById(android.R.id.content);
        initActiveViews(decorView);


        //  首次加载显示
        ViewGroup glBottomContentView = findViewById(R.id.gl_bottom);
        // For the anchor this returns at once, so the anchor's bottom bar fades with the other
        // widgets.
        addAudienceBtActiveViews(glBottomContentView);
    }

    /**
     * Registers the local user as a member and turns on volume reports every 300 ms through the
     * speaker. The anchor then publishes audio and preview and starts the timer. An audience
     * member pulls the anchor's main stream behind the loading view. The listener is set before
     * enterRoom so that onEnterRoom is not missed.
     */
    private void enterRoom() {
        managerUserUtils.addTRTCParams(mTRTCParams.userId, trtcHolder.isAnchor(), trtcHolder.isAnchor(), false, mTRTCParams.getUserName(), mTRTCParams.getUserAvatar());
        mTRTCCloud.enableAudioVolumeEvaluation(300, true);
        mTXDeviceManager.setAudioRoute(TXDeviceManager.TXAudioRoute.TXAudioRouteSpeakerphone);
        if (trtcHolder.isAnchor()) {
            playVideoParams = managerUserUtils.getUserParams(mTRTCParams.userId);
            trtcHolder.setAnchorId(mTRTCParams.userId);
            mTRTCCloud.startLocalAudio(TRTC_AUDIO_QUALITY_DEFAULT);
            // The first argument is the SDK's front-camera flag. false opens the rear camera,
            // which matches btnCamera starting unselected, where selected means front.
            mTRTCCloud.startLocalPreview(false, txCloudVideoView);
            updateVideoProfile();
            trtcHolder.startTimer(mTRTCParams.getStartTime());
        } else {
            // For the audience the anchor is the room owner named in the audience params. The id
            // is stored in the holder, where the listener compares every sender against it.
            trtcHolder.setAnchorId(((AudienceTRTCUserParams) mTRTCParams).getOwnerId());
            //首次加载
            if (playVideoParams == null) {
                TRTCUserParams userParams = new TRTCUserParams();
                userParams.userId = trtcHolder.getAnchorId();
                playVideoParams = userParams;
                loadingView.setVisibility(View.VISIBLE);
                mTRTCCloud.startRemoteView(trtcHolder.getAnchorId(), TRTC_VIDEO_STREAM_TYPE_BIG, txCloudVideoView);
            }
            // A start time of 0 starts no timer. The audience's duration then comes only from the
            // anchor's SEI or custom messages, through updateDuration.
            if (mTRTCParams.getStartTime() != 0) {
                trtcHolder.startTimer(mTRTCParams.getStartTime());
            }
        }

        TRTCCloudImplListener trtcListener = new TRTCCloudImplListener(getContext());
        mTRTCCloud.setListener(trtcListener);
        mTRTCCloud.enterRoom(mTRTCParams, TRTC_APP_SCENE_VIDEOCALL);
    }


    private void test(TRTCCloudImplListener trtcListener) {
        String s[] = {"测试用户01", "测试用户02", "测试用户03", "测试用户04", "重点", "重庆", "测试用户05", "测试用户06"
                , "测试用户07"
                , "测试用户08"
                , "测试用户09"
                , "测试用户10"
                , "测试用户11"
                , "测试用户12"
                , "测试用户13"
                , "测试用户14"
                , "测试用户15"
                , "测试用户16"
                , "测试用户17"
                , "测试用户18"
                , "测试用户19"
                , "测试用户20"
                , "测试用户21"
                , "测试用户22"
                , "曾经"
                , "测试用户23"
                , "测试用户24"
                , "测试用户25"
                , "测试用户26"};
        disposables.add(Observable.timer(3, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(aLong -> {
            for (int i = 0; i < s.length; i++) {
                Thread.sleep(100);
                TRTCUserParams trtcUserParams = new TRTCUserParams();
                trtcUserParams.setUserName(s[i]);
                trtcUserParams.userId = s[i];
                trtcUserParams.setOldPosition(allUserParams.size());
                trtcListener.onRemoteUserEnterRoom(s[i]);
            }
            for (int i = 0; i < s.length; i++) {
                Thread.sleep(100);
                TRTCUserParams trtcUserParams = new TRTCUserParams();
                trtcUserParams.setUserName(s[i] + "2");
                trtcUserParams.userId = s[i] + "2";
                trtcUserParams.setOldPosition(allUserParams.size());
                trtcListener.onRemoteUserEnterRoom(s[i] + "2");
            }
        }));
        disposables.add(Observable.timer(6, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(aLong -> {
            mRemoteVideoUidList.add("测试用户02");
            managerUserUtils.setAudio("测试用户02", true);
        }));
    }

    /**
     * 控制SDK显示UI
     */
    private void initController() {
        // Inflates the anchor or audience layout, adds it above the video, and wires every control
        // button. The audience layout gets the watermark background. Anchor-only controls are set
        // up last in anchorController.
        View controllerView;
        if (trtcHolder.isAnchor()) {
            controllerView = LayoutInflater.from(getContext()).inflate(R.layout.txrtc_layout_anchor, null);
        } else {
            controllerView = LayoutInflater.from(getContext()).inflate(R.layout.txrtc_layout_audience, null);
            // 添加水印效果
            controllerView.setBackground(new WatermarkDrawable(getContext(), ((AudienceTRTCUserParams) mTRTCParams).getWatermark()));
        }

        if (smallTxCloudVideoView == null) {
            smallTxCloudVideoView = new SmallTxCloudVideoView(getContext());
        }
        smallTxCloudVideoView.setVisibility(View.GONE);
        addContentView(controllerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addContentView(smallTxCloudVideoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        initAvatarRvController();
        // 直播间头像
        Glide.with(getContext())
                .load(mTRTCParams.getRoomAvatar())
                .placeholder(R.drawable.txrtc_avatar)
                .error(R.drawable.txrtc_avatar)
                .transform(new CenterCrop(), new GlideCircleTransform())
                .into((ImageView) findViewById(R.id.iv_avatar));
        // 直播间标题
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(mTRTCParams.getRoomTitle());
        // fit status bar
        tvTitle.post(() -> {
            if (getWindow() != null && getWindow().getDecorView() != null && QMUINotchHelper.hasNotch(getWindow().getDecorView())) {
                int statusBarHeight = QMUIStatusBarHelper.getStatusbarHeight(getContext());
                findViewById(R.id.title_bar).setPadding(0, statusBarHeight, 0, 0);
            }
        });
        // 观众数量
        tvOnlineCount = findViewById(R.id.tv_online_count);
        updateOnlineCount();
        tvCount = findViewById(R.id.tv_count);

        // Each tap builds a new member dialog and closes any one already open. It is shown before
        // notifyAll so that its list is filled with the current allUserParams.
        tvCount.setOnClickListener(view -> {
            if (managerNumberDialog != null && managerNumberDialog.isShowing()) {
                managerNumberDialog.dismiss();
            }
            managerNumberDialog = new ManagerNumberDialog(getContext(), allUserParams, trtcHolder.getAnchorId(), new ManagerNumberAdapter.Callback() {
                @Override
                public void onMuteRemoteAudio(String userId, boolean mute) {
                    trtcCallback.onMuteRemoteAudio(userId, mute);
                }

                @Override
                public void toast(String hits) {
                    TRTCPlayer.this.toast(hits);
                }
            });
            managerNumberDialog.show();
            managerNumberDialog.notifyAll(allUserParams);
        });

        controlSmallVideo(false);
        // Tapping the small preview makes the local user the main video. The local render moves to
        // the full-screen view and the small overlay hides.
        smallTxCloudVideoView.setOnClickListener(view -> {
            playVideoParams = managerUserUtils.getUserParams(mTRTCParams.userId);
            controlSmallVideo(false);
            mTRTCCloud.updateLocalView(txCloudVideoView);
        });

        findViewById(R.id.btn_minimize).setOnClickListener(view -> {
            // From Android M on, drawing a floating window needs the overlay permission. Without
            // it the host opens the settings screen, and onActivityResult minimizes once
            // permission is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getContext())) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getContext().getPackageName()));
                trtcCallback.startActivityForResult(intent, RQ_OVERLAY_PERMISSION);
            } else {
                minimizeSimple();
            }
        });

        findViewById(R.id.btn_screenshot).setOnClickListener(view -> snapshot());

        btnMuteAudio = findViewById(R.id.btn_mute_audio);
        // A selected mute button means muted. The member entry gets the opposite flag, local audio
        // stops or restarts, and the small preview's icon and name are refreshed. The name falls
        // back to the member entry when the params carry none.
        btnMuteAudio.setOnClickListener(view -> {
            btnMuteAudio.setSelected(!btnMuteAudio.isSelected());
            managerUserUtils.setAudio(mTRTCParams.userId, !btnMuteAudio.isSelected());
            if (btnMuteAudio.isSelected()) {
                mTRTCCloud.stopLocalAudio();
            } else {
                mTRTCCloud.startLocalAudio(TRTC_AUDIO_QUALITY_DEFAULT);
            }
            if (smallTxCloudVideoView != null) {
                smallTxCloudVideoView.setMuteAudioImageRes(btnMuteAudio.isSelected() ? R.drawable.txrtc_small_mute_audio : R.drawable.txrtc_small_audio);
                String userName = mTRTCParams.getUserName();
                if (TextUtils.isEmpty(userName)) {
                    TRTCUserParams userParams = managerUserUtils.getUserParams(mTRTCParams.userId);
                    if (userParams != null) {
                        userName = userParams.getUserName();
                    }
                }
                smallTxCloudVideoView.setUserName(userName);
            }
        });

        //是否开启摄像头
        btnMuteVideo = findViewById(R.id.btn_mute_video);
        // A selected video button means the camera is off, so setVideo receives the opposite.
        // Turning on re-applies the encoder settings and, on HOME with some remote video showing,
        // starts the small preview (passive mode starts the camera). Turning off stops the preview
        // and hides the overlay.
        btnMuteVideo.setOnClickListener(view -> {
            btnMuteVideo.setSelected(!btnMuteVideo.isSelected());
            setVideo(mTRTCParams.userId, !btnMuteVideo.isSelected());

            if (!btnMuteVideo.isSelected()) {
                updateVideoProfile();
                if (getCurPosition() == HOME && !mRemoteVideoUidList.isEmpty()) {
                    controlSmallVideo(true, true);
                }
            } else {
                mTRTCCloud.stopLocalPreview();
                controlSmallVideo(false);
            }
        });

        // Choices are the keys of SUPPORT_VIDEO_RESOLUTIONS. Picking one stores it in the params
        // and re-applies the encoder. While the list is open, the widgets stay visible, and the
        // fade restarts when it closes.
        List<String> definitionItems = new ArrayList<>(AnchorTRTCUserParams.SUPPORT_VIDEO_RESOLUTIONS.keySet());
        DefinitionSpinner spinnerDefinition = findViewById(R.id.spinner_definition);
        spinnerDefinition.setItems(definitionItems);
        spinnerDefinition.setSelection(definitionItems.indexOf(mTRTCParams.getVideoResolution()));
        spinnerDefinition.setCallback(new DefinitionSpinner.Callback() {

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
                mTRTCParams.setVideoResolution(definitionItems.get(position));
                updateVideoProfile();
            }
        });

        ImageButton btnCamera = findViewById(R.id.btn_camera);
        btnCamera.setSelected(false);
        // A selected button means the front camera. The same flag goes to switchCamera and to the
        // member entry, which controlSmallVideo and dealVideoPlay later read as the camera choice.
        btnCamera.setOnClickListener(view -> {
            btnCamera.setSelected(!btnCamera.isSelected());
            mTXDeviceManager.switchCamera(btnCamera.isSelected());
            managerUserUtils.setCamera(mTRTCParams.userId, btnCamera.isSelected());
        });

        if (trtcHolder.isAnchor()) {
            anchorController();
        } else {
            // The audience starts with both buttons shown as off, which matches enterRoom not
            // starting local audio or preview for the audience.
            btnMuteAudio.setSelected(true);
            btnMuteVideo.setSelected(true);
            findViewById(R.id.btn_exit).setOnClickListener(view -> {
                // The confirm dialog is built once and reused. Confirming reports the close to the
                // host with the room id, then dismisses the player.
                if (exitConfirmDialog == null) {
                    exitConfirmDialog = new ConfirmDialog(getContext())
                            .setContent("确定退出直播？")
                            .setOnCancelListener((dialog, which) -> dialog.dismiss())
                            .setOnConfirmListener((dialog, which) -> {
                                trtcCallback.onClose(trtcHolder.isAnchor(), mTRTCParams.getRoomId());
                                dismiss();
                            });
                }
                if (exitConfirmDialog != null && !exitConfirmDialog.isShowing()) {
                    exitConfirmDialog.show();
                }
            });
        }
    }

    /**
     * Minimizes by showing the holder's floating window with only a restore icon and dismissing
     * this dialog, whose instance stays alive. Opening the window hides it and calls show() again,
     * which runs onStart but not onCreate, so room state survives. Closing it reports the close to
     * the host.
     */
    private void minimizeSimple() {
        ImageView iconView = new ImageView(getContext());
        iconView.setImageResource(R.drawable.txrtc_restore);
        iconView.setScaleType(ImageView.ScaleType.FIT_XY);
        trtcHolder.initVideoView(getContext());
        trtcHolder.getVideoView().showFloatingWindow(iconView);
        controlSmallVideo(false);
        dismiss();
        trtcHolder.setVideoViewCallback(new GlobalVideoView.Callback() {
            @Override
            public void onOpen() {
                GlobalVideoView videoView = trtcHolder.getVideoView();
                if (videoView != null) {
                    videoView.hideFloatingWindow();
                }
                show();
            }

            @Override
            public void onClose() {
                TRTCUserParams trtcParams = trtcHolder.getTRTCParams();
                trtcCallback.onClose(trtcHolder.isAnchor(), trtcParams.getRoomId());
            }
        });

        // The holder's GlobalVideoView is passed as a TXCloudVideoView, so its zoom flag is turned
        // off the same way as for the render views.
        disableVideoZoom(trtcHolder.getVideoView());
    }

    // 小窗播放
    private void minimize(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getContext())) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getContext().getPackageName()));
            trtcCallback.startActivityForResult(intent, RQ_OVERLAY_PERMISSION);
        } else {
            trtcHolder.initVideoView(getContext());
            floatingSetting(view, View.GONE);
            RelativeLayout viewGroup = new RelativeLayout(getContext());
            viewGroup.addView(txCloudVideoView);
            viewGroup.addView(view);
            trtcHolder.getVideoView().showFloatingWindow(viewGroup);
            trtcHolder.setVideoViewCallback(new GlobalVideoView.Callback() {
                @Override
                public void onOpen() {
                    GlobalVideoView videoView = trtcHolder.getVideoView();
                    if (videoView != null) {
                        videoView.hideFloatingWindow();
                    }
                    floatingSetting(view, View.VISIBLE);
                    show();
                }

                @Override
                public void onClose() {
                    TRTCUserParams trtcParams = trtcHolder.getTRTCParams();
                    trtcCallback.onClose(trtcHolder.isAnchor(), trtcParams.getRoomId());
                }
            });
            disableVideoZoom(txCloudVideoView);
            controlSmallVideo(false);
            dismiss();
        }
    }

    /*
      通过反射关闭视频 View 的缩放（mEnableZoom）
     */
    private void disableVideoZoom(final TXCloudVideoView videoView) {
        if (videoView == null) {
            return;
        }
        videoView.postDelayed(() -> {
            if (videoView == null) {
                return;
            }
            Class clazz = videoView.getClass();
            try {
                Field field = clazz.getDeclaredField("mEnableZoom");
                field.setAccessible(true);
                boolean zoom = field.getBoolean(videoView);
                if (zoom) {
                    field.set(videoView, false);
                }
            } catch (NoSuchFieldException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }, 500);
    }

    private int currentTaskId;

    /**
     * @param parent     包裹视频的父布局
     * @param visibility 可见模式 View.GONE 浮窗 ,View.VISIBLE 全屏
     */
    private void floatingSetting(View parent, int visibility) {
        if (visibility == View.GONE) {
            //获取当前界面的taskid,用来返回界面
            currentTaskId = ((Activity) context).getTaskId();
            floatUiSetting(View.GONE, 0.3f);
        }
        /* 父布局存在清除串联关系*/
        if (parent != null && parent.getParent() != null && (parent.getParent() instanceof ViewGroup)) {
            ((ViewGroup) parent.getParent()).removeView(parent);
        }
        /* txCloudVideoView 存在父子关系 先清除*/
        if (txCloudVideoView != null && txCloudVideoView.getParent() != null && (txCloudVideoView.getParent() instanceof ViewGroup)) {
            ((ViewGroup) txCloudVideoView.getParent()).removeView(txCloudVideoView);
        }
        if (visibility == View.VISIBLE) {
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (txCloudVideoView != null) {
                addContentView(txCloudVideoView, lp);
            }
            if (parent != null) {
                addContentView(parent, lp);
            }
            floatUiSetting(View.VISIBLE, 1f);
            ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                /*下面是拉起后台 存在的Activity */
                List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
                for (ActivityManager.AppTask appTask : appTasks) {
                    ActivityManager.RecentTaskInfo taskInfo = appTask.getTaskInfo();
                    if (taskInfo.id == currentTaskId) {
                        appTask.moveToFront();
                        return;
                    }
                }
            }
        }
    }

    private void floatUiSetting(int visibility, float scale) {
        scaleFactor = scale;
        findViewById(R.id.title_bar).setVisibility(visibility);
        findViewById(R.id.spinner_definition).setVisibility(visibility);
        if (trtcHolder != null && trtcHolder.isAnchor()) {
            findViewById(R.id.ll_bottom).setVisibility(visibility);
        } else {
            findViewById(R.id.gl_bottom).setVisibility(visibility);
        }
        avatarAdapter.setScaleFactor(scale);
        if (videoAdapter != null) {
            videoAdapter.setScaleFactor(scale);
            videoAdapter.notifyDataSetChanged();
        }
        avatarAdapter.notifyDataSetChanged();
        if (rvVideo != null && pagerAdapter != null) {
            rvVideo.setScaleY(scaleFactor);
            rvVideo.setScaleX(scaleFactor);
            viewPager.setOnTouchListener((v1, event) -> {
                GlobalVideoView videoView = trtcHolder.getVideoView();
                if (videoView != null) {
                    QMUIFrameLayout floatingWindowContainer = videoView.getFloatingWindowContainer();
                    if (floatingWindowContainer != null) {
                        return floatingWindowContainer.dispatchTouchEvent(event);
                    }
                }
                return false;
            });
        }
    }

    /**
     * enable shows the small overlay only at scale 1.0. It resets its position and renders the
     * local camera there, defaulting to front when the local user has no member entry. isPassive
     * starts the preview there first, then moves it after a post. Otherwise the running preview is
     * only moved. Disabling only hides the overlay.
     */
    private void controlSmallVideo(boolean enable, boolean isPassive) {

        TRTCUserParams trtcUserParams = managerUserUtils.getUserParams(mTRTCParams.userId);
        if (enable) {
            if (scaleFactor != 1.0f) {
                return;
            }
            // A missing member entry means the front camera. The render, icon and name below are
            // skipped in that case, but the overlay is still shown.
            boolean frontCamera = trtcUserParams == null ? true : trtcUserParams.isCamera();
            if (smallTxCloudVideoView == null) {
                return;
            }
            smallTxCloudVideoView.initLocation();
            smallTxCloudVideoView.setVisibility(View.VISIBLE);
            TXCloudVideoView txCloudVideoView = smallTxCloudVideoView.getTxCloudVideoView();
            if (txCloudVideoView != null && trtcUserParams != null) {
                if (isPassive) {
                    mTRTCCloud.startLocalPreview(frontCamera, txCloudVideoView);
                    // Posted to the next main-loop pass so that the move to this view happens
                    // after the view has been laid out.
                    smallTxCloudVideoView.postDelayed(() -> {
                        mTRTCCloud.updateLocalView(txCloudVideoView);
                    }, 0);
                } else {
                    mTRTCCloud.updateLocalView(txCloudVideoView);
                }

                smallTxCloudVideoView.setMuteAudioImageRes(btnMuteAudio.isSelected() ? R.drawable.txrtc_small_mute_audio : R.drawable.txrtc_small_audio);
                smallTxCloudVideoView.setUserName(trtcUserParams.getUserName());
                disableVideoZoom(txCloudVideoView);
            }
        } else {
            smallTxCloudVideoView.setVisibility(View.GONE);
        }
    }

    private void controlSmallVideo(boolean enable) {
        controlSmallVideo(enable, false);
    }


    /**
     * The column count clamps the member count to between 1 and 3. For example, 0 members give 1
     * column, 2 give 2, and 7 give 3.
     */
    private void initAvatarRvController() {
        llCenterAvatar = findViewById(R.id.ll_center_avatar);
        rvAvatar = findViewById(R.id.rv_center_avatar);
        avatarAdapter = new AvatarAdapter();
        rvAvatar.setAdapter(avatarAdapter);
        avatarLayoutManager = new PlusGridLayoutManager(getContext(), Math.max(1, Math.min(allUserParams.size(), 3)));
        rvAvatar.setLayoutManager(avatarLayoutManager);
    }

    /*主播端 SDK设置*/
    private void anchorController() {
        // When the public switch is offered, the camera button is hidden and camera switching
        // moves into the menu. The public icon shows while the room is public.
        AnchorTRTCUserParams trtcParams = (AnchorTRTCUserParams) this.mTRTCParams;
        findViewById(R.id.btn_camera).setVisibility((trtcHolder.isAnchor() && trtcParams.isShowPublicWidget()) ? View.GONE : View.VISIBLE);
        findViewById(R.id.btn_menu).setVisibility((trtcHolder.isAnchor() && trtcParams.isShowPublicWidget()) ? View.VISIBLE : View.GONE);
        ivPublic = findViewById(R.id.iv_public);
        ivPublic.setVisibility(trtcHolder.isAnchor() && trtcParams.isPublic() ? View.VISIBLE : View.GONE);

        // The menu is built lazily, and its closing restarts the widget fade. MARK toggles its
        // item. PUBLIC marks a switch as pending and asks the host, which later calls setPublic.
        // CAMERA switches to the opposite of the checked state and then toggles, so the checked
        // state ends up equal to the front-camera flag passed.
        findViewById(R.id.btn_menu).setOnClickListener(view -> {
            if (menuPopupWindow == null) {
                menuPopupWindow = new MenuPopupWindow(getContext(), trtcHolder.isAnchor());
                menuPopupWindow.setOnDismissListener(() -> setWidgetsVisible(false));
                menuPopupWindow.setOnItemClickListener((popupWindow, position, item) -> {
                    switch (position) {
                        case MenuPopupWindow.INDEX_MARK:
                            item.toggle();
                            popupWindow.dismiss();
                            break;
                        case MenuPopupWindow.INDEX_PUBLIC: // 公开
                            trtcHolder.setPublicSwitching(true);
                            item.showLoading(true);
                            trtcCallback.onPublicClick(item.isChecked());
                            break;
                        case MenuPopupWindow.INDEX_CAMERA: // 摄像头
                            mTXDeviceManager.switchCamera(!item.isChecked());
                            item.toggle();
                            managerUserUtils.setCamera(mTRTCParams.userId, item.isChecked());
                            popupWindow.dismiss();
                            break;
                    }
                });
            }
            // Each time the menu opens, the public item is refreshed from the params and from the
            // holder's pending flag, so a switch that is still running keeps its spinner across
            // reopenings.
            setWidgetsVisible(true);
            menuPopupWindow.showItem(MenuPopupWindow.INDEX_PUBLIC, trtcParams.isShowPublicWidget());
            if (trtcParams.isShowPublicWidget()) {
                menuPopupWindow.setChecked(MenuPopupWindow.INDEX_PUBLIC, trtcParams.isPublic());
                menuPopupWindow.showLoading(MenuPopupWindow.INDEX_PUBLIC, trtcHolder.isPublicSwitching());
            }
            menuPopupWindow.show(view);
        });

        ((FinishButton) findViewById(R.id.btn_finish)).setCallback(new FinishButton.Callback() {
            @Override
            public void countDown(boolean start, int finishedSeconds, int totalSeconds) {
            }

            @Override
            public void onFinish() {
                // Reports the close to the host before exitRoom tears down the SDK, since the room
                // id is read from the params here.
                trtcCallback.onClose(trtcHolder.isAnchor(), mTRTCParams.getRoomId());
                exitRoom();
                dismiss();
            }
        });
    }

    /**
     * Depth-first search for tagged widgets. A tagged ViewGroup is added as a whole and its
     * children are not searched.
     */
    private void initActiveViews(ViewGroup viewGroup) {
        if (viewGroup == null) {
            return;
        }
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View childView = viewGroup.getChildAt(i);
            if (getContext().getString(R.string.trtc_active_widget_tag).equals(childView.getTag())) {
                activeViews.add(childView);
            } else if (childView instanceof ViewGroup) {
                initActiveViews((ViewGroup) childView);
            }
        }
    }

    // region 加载界面
    private void initLoadingView() {
        // Centered over the video and hidden at first. The audience shows it while waiting for the
        // anchor's video, and onUserVideoAvailable or the 5-second check after entering hides it.
        loadingView = LayoutInflater.from(getContext()).inflate(R.layout.txrtc_loading_view, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        addContentView(loadingView, params);
        loadingView.setVisibility(View.GONE);
    }

    // 设置好画质参数
    private void updateVideoProfile() {
        // The encoder settings follow the resolution currently stored in the params. The gravity
        // sensor is disabled so that device rotation does not change the encoded picture.
        TRTCCloudDef.TRTCVideoEncParam videoEncParam = mTRTCParams.getVideoEncoderParam();
        mTRTCCloud.setVideoEncoderParam(videoEncParam);
        mTRTCCloud.setGSensorMode(TRTCCloudDef.TRTC_GSENSOR_MODE_DISABLE);
    }

    private void updateOnlineCount() {
        // The local user is not counted, and the result never drops below 0. For example, 1 member
        // shows 0 and 5 members show 4.
        tvOnlineCount.setText(MessageFormat.format("{0} 观众", Math.max(0, allUserParams.size() - 1)));
    }

    private void addAudienceBtActiveViews(ViewGroup viewGroup) {
        if (trtcHolder.isAnchor()) {
            return;
        }
        if (viewGroup == null) {
            return;
        }
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View childView = viewGroup.getChildAt(i);
            if (getContext().getString(R.string.trtc_active_widget_tag).equals(childView.getTag())) {
                activeViews.add(childView);
                audienceBtActiveViews.add(childView);
            } else if (childView instanceof ViewGroup) {
                addAudienceBtActiveViews((ViewGroup) childView);
            }
        }
    }

    /**
     * Example: 3725 seconds gives minutes 62, hours 1, minuteOfHour 2 and secondOfMinute 5, so the
     * text is "01:02:05". 125 seconds has no hours and gives "02:05".
     */
    private void updateDuration(long seconds) {
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long minuteOfHour = minutes % 60;
        long secondOfMinute = seconds % 60;
        String time = "";
        if (hours == 0) {
            time = String.format(Locale.getDefault(), "%02d:%02d", minuteOfHour, secondOfMinute);
        } else {
            time = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minuteOfHour, secondOfMinute);
        }

        // A layout without the divider view shows no duration.
        if (findViewById(R.id.divider) == null) {
            return;
        }
        findViewById(R.id.divider).setVisibility(View.VISIBLE);
        TextView durationText = findViewById(R.id.tv_duration);
        durationText.setVisibility(View.VISIBLE);
        durationText.setText(time);
    }

    /**
     * Only one error dialog exists at a time. While it is open, later errors only re-show it,
     * keeping the first code, text and listener. Pressing OK runs the listener, forgets the
     * dialog, reports the close to the host and dismisses the player.
     */
    private void showErrorDialog(int code, String message, OnDialogClickListener listener) {
        if (mDialog == null) {
            mDialog = (new QMUIDialog.MessageDialogBuilder(getContext())).setMessage(mTRTCParams.getErrMsg(code, message)).setCancelable(false).setCanceledOnTouchOutside(false).addAction("确定", (dialog, index) -> {
                if (listener != null) {
                    listener.onClick(code, message);
                }
                dialog.dismiss();
                mDialog = null;
                trtcCallback.onClose(trtcHolder.isAnchor(), mTRTCParams.getRoomId());
                dismiss();
            }).create();
        }

        if (mDialog != null && !mDialog.isShowing()) {
            mDialog.show();
        }
    }

    /*抓拍*/
    private void snapshot() {
        TRTCUserParams trtcParams;
        // The main remote user is captured when one is shown; otherwise the local user is. The
        // SDK's snapshot takes a null user id to mean the local stream.
        if (playVideoParams != null && !playVideoParams.userId.equals(mTRTCParams.userId)) {
            trtcParams = playVideoParams;
        } else {
            trtcParams = mTRTCParams;
        }

        String userId = trtcParams.userId.equals(mTRTCParams.userId) ? null : trtcParams.userId;
        mTRTCCloud.snapshotVideo(userId, TRTC_VIDEO_STREAM_TYPE_BIG, 1, new TRTCCloudListener.TRTCSnapshotListener() {
            @Override
            public void onSnapshotComplete(Bitmap bitmap) {
                // A null bitmap means no frame was captured, and the snapshot ends without a
                // toast.
                if (bitmap == null) {
                    return;
                }
                snapshotUserInfo = new JSONObject();
                try {
                    snapshotUserInfo.put("userId", trtcParams.userId);
                    snapshotUserInfo.put("userName", trtcParams.getUserName());
                    // When the params carry no name, the member entry's name is used, or the name
                    // stays as it was when there is no entry.
                    if (TextUtils.isEmpty(trtcParams.getUserName())) {
                        TRTCUserParams userParams = managerUserUtils.getUserParams(trtcParams.userId);
                        if (userParams == null) {
                            userParams = trtcParams;
                        }
                        snapshotUserInfo.put("userName", userParams.getUserName());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs on the IO scheduler and hands the file to the main thread, which shows it
                // when it exists and otherwise shows a failure toast.
                disposables.add(Observable.<File>create(e -> {
                    // The watermark is drawn into the pixels only for an audience capture of the
                    // main view.
                    if (mTRTCParams instanceof AudienceTRTCUserParams && getCurPosition() == HOME) {

                        // 添加水印效果
                        Canvas canvas = new Canvas(bitmap);
                        WatermarkDrawable watermarkDrawable = new WatermarkDrawable(getContext(), ((AudienceTRTCUserParams) mTRTCParams).getWatermark());
                        watermarkDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                        watermarkDrawable.draw(canvas);
                    }
                    // Names have one-second resolution, so two captures within the same second
                    // write to the same file.
                    String name = new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date());
                    File snapshotDir = new File((getContext().getExternalCacheDir() == null ? getContext().getCacheDir() : getContext().getExternalCacheDir()), "LiveRoomSnapshot");
                    // 同名文件存在且是文件，删除文件
                    if (snapshotDir.exists() && snapshotDir.isFile()) {
                        Timber.d("delete %s %s", snapshotDir, snapshotDir.delete());
                    }
                    // 文件夹不存在，创建文件夹
                    if (!snapshotDir.exists()) {
                        Timber.d("mkdirs %s %s", snapshotDir, snapshotDir.mkdirs());
                    }
                    File file = new File(snapshotDir, MessageFormat.format("qly{0}.jpg", name));
                    boolean saved = false;
                    try (OutputStream os = new FileOutputStream(file)) {
                        // JPEG at quality 100. On success the host gets the path with the edited
                        // flag false, called on the IO thread.
                        saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                        if (saved) {
                            trtcCallback.onSnapshot(file.getAbsolutePath(), false, snapshotUserInfo);
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    // A file left empty or partial by a failed write is deleted, so the main-thread
                    // step, deciding from file.exists(), reports the failure.
                    if (!saved) {
                        Timber.d("delete %s %s", file, file.delete());
                    }
                    e.onNext(file);
                    e.onComplete();
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(file -> {
                    if (file.exists()) {
                        displaySnapshot(file);
                    } else {
                        toast("抓拍失败");
                    }
                }));
            }
        });
    }

    private void displaySnapshot(File file) {

        // Shows the thumbnail. A tap opens an image editor found by reflection, writing to a copy
        // whose name ends in "_edited.jpg". Its result comes back through RQ_EDIT_SNAPSHOT. If the
        // editor classes are missing, the exception is caught, a warning is logged, and the tap
        // does nothing.
        SnapshotView snapshotView = findViewById(R.id.snapshot_view);
        snapshotView.displayFile(file);
        snapshotView.setOnClickListener(v -> {
            try {
                // try to load MImagePicker
                Class<?> editConfigClass = Class.forName("me.kareluo.imaging.EditConfig");
                Object editConfig = editConfigClass.newInstance();
                editConfigClass.getMethod("setAutoSelected", String.class).invoke(editConfig, "shape");

                Class<?> editIntentClass = Class.forName("me.kareluo.imaging.IMGEditIntent");
                Object editIntent = editIntentClass.newInstance();
                editIntentClass.getMethod("srcPath", String.class).invoke(editIntent, file.getAbsolutePath());
                editIntentClass.getMethod("destPath", String.class).invoke(editIntent, file.getAbsolutePath().replace(".jpg", "_edited.jpg"));
                editIntentClass.getMethod("editConfig", editConfigClass).invoke(editIntent, editConfig);

                Intent intent = (Intent) editIntentClass.getMethod("build", Context.class).invoke(editIntent, getContext());

                trtcCallback.startActivityForResult(intent, RQ_EDIT_SNAPSHOT);
            } catch (Exception e) {
                Timber.w("MImagePicker not installed");
            }
        });
    }

    public void toast(String content) {
        // One Toast is reused with a custom layout. Its root view is cast to TextView, so
        // txrtc_toast must have a TextView as its root.
        if (mToast == null) {
            mToast = Toast.makeText(getContext(), content, Toast.LENGTH_SHORT);
            mToast.setView(getLayoutInflater().inflate(R.layout.txrtc_toast, null));
            mToast.setGravity(Gravity.CENTER, 0, 0);
        }
        ((TextView) mToast.getView()).setText(content);
        mToast.show();
    }


    /**
     * 设置直播间公开或私密
     */
    public void setPublic(boolean isPublic) {
        if (trtcHolder == null) {
            return;
        }
        if (!trtcHolder.isAnchor()) {
            Timber.e("only support anchor!");
            return;
        }
        trtcHolder.setPublicSwitching(false);
        toast(isPublic ? "已切换为公开" : "已切换为私密");
        AnchorTRTCUserParams trtcParams = (AnchorTRTCUserParams) this.mTRTCParams;
        if (trtcParams.isShowPublicWidget()) {
            trtcParams.setPublic(isPublic);
            if (ivPublic != null) {
                ivPublic.setVisibility(isPublic ? View.VISIBLE : View.GONE);
            }
            if (menuPopupWindow != null) {
                menuPopupWindow.setChecked(MenuPopupWindow.INDEX_PUBLIC, isPublic);
                menuPopupWindow.showLoading(MenuPopupWindow.INDEX_PUBLIC, trtcHolder.isPublicSwitching());
                menuPopupWindow.dismiss();
            }
        }
    }


    // region 公共控件（包括按钮、输入框等控件）显示/隐藏事件分发

    /**
     * 隐藏激活控件；用户有交互动作触发激活控件（控件显示出来），三秒后自动隐藏；
     *
     * @param ev MotionEvent
     * @return 是否处理了该事件
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A press shows the widgets and a release starts their 3-second fade. Other actions change
        // nothing, and the event is always passed on to the views.
        int action = ev.getAction();
        switch (action) {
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
        // Showing and then hiding resets the widgets to full opacity and schedules the fade, so
        // the controls are visible for 3 seconds after each show.
        super.onStart();
        setWidgetsVisible(true);
        setWidgetsVisible(false);
    }

    /**
     * 子控件显隐处理
     *
     * @param visible 显示还是隐藏
     */
    private void setWidgetsVisible(boolean visible) {
        // Removing the old timer from the composite also disposes it, so a pending fade never runs
        // after a newer call.
        if (hideWidgetDisposable != null) {
            disposables.remove(hideWidgetDisposable);
        }
        if (visible) {
            for (View view : activeViews) {
                view.setAlpha(1.0f);
            }
        } else {
            // After 3 seconds, alpha animates from 1 to 0 over 300 ms. Audience bottom views are
            // skipped while exactly one other user is present. For example, 2 members give
            // otherUserCount 1, so those views stay opaque.
            disposables.add(hideWidgetDisposable = Observable.timer(3, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(aLong -> {
                ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.0f).setDuration(300);
                animator.addUpdateListener(animation -> {
                    for (View view : activeViews) {
                        if (audienceBtActiveViews.contains(view)) {
                            int otherUserCount = Math.max(0, allUserParams.size() - 1);
                            if (otherUserCount == 1) {
                                continue;
                            }
                        }
                        view.setAlpha((Float) animator.getAnimatedValue());
                    }
                });
                animator.start();
            }));
        }
    }

    /**
     * @param requestCode RQ_OVERLAY_PERMISSION / RQ_EDIT_SNAPSHOT
     * @param resultCode  RESULT_OK
     * @param data        request result intent
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RQ_OVERLAY_PERMISSION:
                // Permission might still be refused when the user returns, so it is checked again
                // before minimizing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(getContext())) {
                    minimizeSimple();
                }
                break;
            case RQ_EDIT_SNAPSHOT:
                // The editor returns the edited file path in the "result" extra. It goes to the
                // host with the edited flag true, together with the info from the last capture.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String result = data.getStringExtra("result");
                    if (!TextUtils.isEmpty(result)) {
                        trtcCallback.onSnapshot(result, true, snapshotUserInfo);
                    }
                }
        }
    }

    /**
     * Empty, so the back key does nothing. The player closes only through its exit, finish or
     * minimize controls.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Receives the SDK's room events. It keeps the member list, video list, adapters and main
     * video in step, reports entry and errors through trtcCallback, and reads the anchor's
     * duration messages.
     */
    protected class TRTCCloudImplListener extends TRTCCloudListener {
        private WeakReference<Context> mContext;

        public TRTCCloudImplListener(Context context) {
            super();
            mContext = new WeakReference<>(context);
        }

        @Override
        public void onUserVideoSizeChanged(String userId, int streamType, int newWidth, int newHeight) {
            super.onUserVideoSizeChanged(userId, streamType, newWidth, newHeight);
            Log.d(TAG, newWidth + "/" + newHeight);
        }

        @Override
        public void onEnterRoom(long result) {
            super.onEnterRoom(result);
            Log.d(TAG, "onEnterRoom： " + result);
            // A non-positive result is the SDK's failure code: the error dialog reports it instead.
            if (result > 0) {
                trtcCallback.onSuccess();
            } else {
                showErrorDialog(ENTER_ROOM_FAIL, "房间进入失败", trtcCallback::onError);
            }
            // For the audience, 5 seconds after entering, the loading view is hidden. If the
            // anchor is not a member by then, a not-started error is shown. If the anchor is a
            // member with no video, the UI falls back through setVideo(false); with video, the
            // anchor becomes the main view.
            if (result > 0 && !trtcHolder.isAnchor()) {
                disposables.add(Observable.timer(5, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(aLong -> {
                    loadingView.setVisibility(View.GONE);
                    TRTCUserParams trtcUserParams = managerUserUtils.getUserParams(trtcHolder.getAnchorId());
                    if (trtcUserParams == null) {
                        showErrorDialog(ROOM_NOT_START, "主播未开播", trtcCallback::onError);
                        return;
                    }
                    if (!trtcHolder.isAnchor()) {
                        if (!mRemoteVideoUidList.contains(trtcHolder.getAnchorId())) {
                            setVideo(trtcHolder.getAnchorId(), false);
                        } else {
                            playVideoParams = managerUserUtils.getUserParams(trtcHolder.getAnchorId());
                        }
                    }
                }));
            }
        }

        @Override
        public void onRemoteUserEnterRoom(String userId) {
            Log.d(TAG, "onRemoteUserEnterRoom" + userId);

            // A user already listed is ignored, so a repeated entry event adds nothing and sends
            // no notifications.
            if (managerUserUtils.getUserParams(userId) != null) {
                return;
            }
            managerUserUtils.addTRTCParams(userId);
            controlAvatarUI();
            checkVideoUiModel();
            updateOnlineCount();
            if (avatarAdapter != null) {
                avatarAdapter.notifyItemInserted(allUserParams.size() - 1);
            }
            if (managerNumberDialog != null && managerNumberDialog.isShowing()) {
                managerNumberDialog.notifyItemInserted(allUserParams);
            }
            // The grid uses span sizes: with 3 items the third spans two columns. So when a 4th
            // arrives, item 2 is redrawn at one column. At 3 and 5 members the whole grid
            // refreshes, since the 3rd gets the wide span and at 5 the grid moves to 3 columns.
            if (videoAdapter != null) {
                videoAdapter.notifyItemInserted(allUserParams.size() - 1);
                if (getCurPosition() == VIDEO) {
                    if (videoAdapter.getItemCount() == 4) {
                        videoAdapter.notifyItemChanged(2);
                    }
                    if (allUserParams.size() == 5 || allUserParams.size() == 3) {
                        videoAdapter.notifyDataSetChangedAll();
                    }
                }
            }
            // The newest member is sorted into place from the old position it was given.
            managerUserUtils.sortAndRefreshRecyclerView(allUserParams.get(allUserParams.size() - 1).getOldPosition());
        }

        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            Log.d(TAG, "onRemoteUserLeaveRoom" + userId);

            if (TextUtils.isEmpty(userId)) {
                return;
            }
            // The anchor leaving ends the session for everyone. The error dialog is shown, then
            // the SDK is torn down, and pressing OK closes the player.
            if (userId.equals(trtcHolder.getAnchorId())) {

                showErrorDialog(ANCHOR_EXIT_ROOM, "主播已离开房间", trtcCallback::onError);
                exitRoom();
                return;
            }

            // Walks backwards so that removing an entry does not shift entries not yet visited.
            // Every entry with this id is removed, and each index is passed to the adapters that
            // hold it.
            for (int i = allUserParams.size() - 1; i >= 0; i--) {
                if (userId.equals(allUserParams.get(i).userId)) {
                    //清除数据
                    try {
                        allUserParams.remove(i);

                        if (!mRemoteVideoUidList.isEmpty()) {
                            mRemoteVideoUidList.remove(userId);
                        }
                        if (videoAdapter != null) {
                            if (getCurPosition() == VIDEO) {
                                videoAdapter.removeItem(i);
                            } else {
                                videoAdapter.notifyItemRemoved(i);
                            }
                        }
                        if (avatarAdapter != null) {
                            avatarAdapter.removeItem(i);
                        }
                        if (managerNumberDialog != null && managerNumberDialog.isShowing()) {
                            managerNumberDialog.removeItem(i, allUserParams);
                            managerNumberDialog.onRemoteUserLeaveRoom(userId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            updateOnlineCount();
            controlAvatarUI();
            checkVideoUiModel();
            // After removals, each member's old position is reset to its current index, which
            // later sorting starts from.
            for (int i = 0; i < managerUserUtils.size(); i++) {
                managerUserUtils.get(i).setOldPosition(i);
            }
        }

        /**
         * 有远端用户开启麦克风
         *
         * @param userId userId
         * @param available 是否开启
         */
        @Override
        public void onUserAudioAvailable(String userId, boolean available) {
            super.onUserAudioAvailable(userId, available);
            managerUserUtils.setAudio(userId, available);
        }

        /**
         * 说话声音更新
         */
        @Override
        public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
            if (userVolumes == null || userVolumes.isEmpty()) {
                return;
            }
            for (TRTCCloudDef.TRTCVolumeInfo item : userVolumes) {

                if (item == null) {
                    continue;
                }
                // The SDK reports the local user's volume with an empty user id, so that entry is
                // mapped to the local id.
                String userId = TextUtils.isEmpty(item.userId) ? mTRTCParams.userId : item.userId;
                TRTCUserParams userParams = managerUserUtils.getUserParams(userId);
                if (userParams == null) {
                    continue;
                }
                // The entry is only rewritten when vad changes or the volume crosses the
                // threshold, as described for THRESHOLD_VOLUME. This keeps the report every 300 ms
                // from redrawing every row.
                if (userParams.vad != item.vad
                        || !((userParams.volume > THRESHOLD_VOLUME && item.volume > THRESHOLD_VOLUME)
                        || (userParams.volume <= THRESHOLD_VOLUME && item.volume <= THRESHOLD_VOLUME))) {
                    userParams.vad = item.vad;
                    userParams.volume = item.volume;
                    for (int i = 0; i < managerUserUtils.size(); i++) {
                        if (userParams.userId.equals(managerUserUtils.get(i).userId)) {
                            managerUserUtils.set(i, userParams);
                            //非列表模式 重绘边框
                            if (getCurPosition() == HOME && userId.equals(mTRTCParams.userId)) {
                                if (smallTxCloudVideoView == null || smallTxCloudVideoView.getVisibility() == View.GONE) {
                                    return;
                                }
                                if (userParams.isAudioAvailable() && (userParams.volume > THRESHOLD_VOLUME || userParams.vad == 1)) {
                                    smallTxCloudVideoView.setBorderColor(Color.parseColor("#266EFF"));
                                } else {
                                    smallTxCloudVideoView.setBorderColor(Color.TRANSPARENT);
                                }
                            }
                            //列表模式 刷新item
                            if (getCurPosition() == VIDEO) {
                                userParams.setBlueBorder(true);
                                managerUserUtils.set(i, userParams);
                                if (videoAdapter != null) {
                                    videoAdapter.refreshTRTCParams(i);
                                }
                            }
                            if (getCurPosition() == AVATAR) {
                                avatarAdapter.refreshItem(userParams);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onUserVideoAvailable(String userId, boolean available) {
            Log.d(TAG, "onUserVideoAvailableuserId：" + userId + "available：" + available);
            // The anchor's first video frame ends the audience's wait, so the loading view goes
            // away.
            if (userId.equals(trtcHolder.getAnchorId()) && available) {
                loadingView.setVisibility(View.GONE);
            }
            // The video list is updated before setVideo, because dealVideoPlay and controlShowUI
            // decide from its new size.
            if (available) {
                if (!mRemoteVideoUidList.contains(userId)) {
                    mRemoteVideoUidList.add(userId);
                }
            } else {
                mRemoteVideoUidList.remove(userId);
            }
            setVideo(userId, available);
        }

        @Override
        public void onError(int errCode, String errMsg, Bundle extraInfo) {
            Log.d(TAG, "sdk callback onError");
            // The dialog shows the SDK's code. On OK the host gets that code and a text built from
            // the code and the extra info bundle.
            showErrorDialog(errCode, errMsg, (errorCode, errorMessage) -> {
                trtcCallback.onError(errorCode, MessageFormat.format("code = {0}, message = {1}", errCode, extraInfo));
            });
        }

        @Override
        public void onRecvSEIMsg(String userId, byte[] message) {
            // Only the anchor's messages are read. The JSON field "t" holds elapsed seconds, and a
            // missing field gives 0 and shows "00:00".
            if (!trtcHolder.getAnchorId().equals(userId)) {
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(new String(message));
                updateDuration(jsonObject.optLong("t"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) {
            super.onRecvCustomCmdMsg(userId, cmdID, seq, message);
            // 只处理主播发来的消息
            if (!trtcHolder.getAnchorId().equals(userId)) {
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(new String(message));
                updateDuration(jsonObject.optLong("t"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //ui操作
    private void controlAvatarUI() {
        // Re-lays out the avatar wall only while it is visible and its column count no longer fits
        // the member count. With 2 members the sides get 80 dp of padding to center the pair,
        // otherwise 12 dp. Setting the layout manager again forces the new layout.
        if (avatarAdapter != null && llCenterAvatar.getVisibility() == View.VISIBLE && avatarLayoutManager.getSpanCount() != Math.min(3, allUserParams.size())) {
            //刷新头像照片墙布局
            avatarLayoutManager.setSpanCount(Math.max(1, Math.min(allUserParams.size(), 3)));
            int paddingTop = QMUIDisplayHelper.dp2px(getContext(), 36);
            int paddingLeft = QMUIDisplayHelper.dp2px(getContext(), allUserParams.size() == 2 ? 80 : 12);
            llCenterAvatar.setPadding(paddingLeft, paddingTop, paddingLeft, 0);
            rvAvatar.setLayoutManager(avatarLayoutManager);
        }
    }

    private void checkVideoUiModel() {
        if (allUserParams == null || videoGridLayoutManager == null) {
            return;
        }
        //检测人数是否超过标准值
        if (allUserParams.size() > 4 && videoGridLayoutManager.getSpanCount() < 3) {
            spanCount = 3;
            videoGridLayoutManager.setSpanCount(3);
            itemDecoration.setSpanCount(spanCount);
            if (videoAdapter != null) {
                if (getCurPosition() == VIDEO) {
                    videoAdapter.notifyDataSetChanged();
                }
            }
        }

        if (allUserParams.size() <= 4 && videoGridLayoutManager.getSpanCount() >= 3) {
            spanCount = 2;
            videoGridLayoutManager.setSpanCount(2);
            itemDecoration.setSpanCount(spanCount);
            if (videoAdapter != null) {
                if (getCurPosition() == VIDEO) {
                    videoAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void controlShowUI() {
        if (btnMuteVideo == null) {
            return;
        }

        // The avatar wall is shown when nobody has video, meaning no remote video and the local
        // camera off.
        if (mRemoteVideoUidList.isEmpty() && btnMuteVideo.isSelected()) {
            llCenterAvatar.setVisibility(View.VISIBLE);
            controlAvatarUI();
            avatarAdapter.notifyDataSetChanged();
        } else {
            llCenterAvatar.setVisibility(View.GONE);
        }

        // Paging to the grid is allowed only while at least two videos exist: two or more remote,
        // or one remote plus the local camera. For example, one remote with the camera off leaves
        // paging locked.
        if (playVideoParams != null && ((mRemoteVideoUidList.size() >= 2) || ((!mRemoteVideoUidList.isEmpty() && !btnMuteVideo.isSelected())))) {
            viewPager.setCanScroll(true);
            customCircleIndicator.setVisibility(View.VISIBLE);
        }

        if (playVideoParams == null || mRemoteVideoUidList.isEmpty() || (mRemoteVideoUidList.size() <= 1 && btnMuteVideo.isSelected())) {
            viewPager.setCanScroll(false);
            customCircleIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * The videoStopped flag is the inverse of the camera state; setVideo passes !available. So
     * true means the user's video has just stopped. While the loading view is visible, nothing is
     * switched.
     */
    private void dealVideoPlay(String userId, boolean videoStopped) {
        if (btnMuteVideo == null) {
            return;
        }

        if (loadingView.getVisibility() == View.VISIBLE) {
            return;
        }
        // When the main user's video stops, a remote stream is unbound and the main view is
        // cleared. The local preview is not stopped here.
        if (playVideoParams != null && playVideoParams.userId.equals(userId) && videoStopped) {
            if (!userId.equals(mTRTCParams.userId)) {
                mTRTCCloud.stopRemoteView(userId, TRTC_VIDEO_STREAM_TYPE_BIG);
            }
            playVideoParams = null;
        }

        // With no main video and two or more remote videos, the grid is shown and paging is
        // locked.
        if (playVideoParams == null && mRemoteVideoUidList.size() >= 2 && getCurPosition() != VIDEO) {// 切换到视频列表页
            viewPager.setCurrentItem(VIDEO);
            viewPager.setCanScroll(false);
            customCircleIndicator.setVisibility(View.GONE);
            return;
        }

        // On HOME, a change to a user other than the one shown does not disturb the main view.
        if (playVideoParams != null && !playVideoParams.userId.equals(userId) && ((getCurPosition() == HOME))) {
            return;
        }

        // With no remote video and the local camera on, the local user becomes the main view. The
        // first pass only moves to HOME, and page selection then renders it through
        // dealHomePlayVideo.
        if (mRemoteVideoUidList.isEmpty() && !btnMuteVideo.isSelected()) {
            if (viewPager.getCurrentItem() != HOME) {
                viewPager.setCurrentItem(HOME);
            } else {
                playVideoParams = managerUserUtils.getUserParams(mTRTCParams.userId);
                boolean camera = playVideoParams == null ? true : playVideoParams.isCamera();
                mTRTCCloud.startLocalPreview(camera, txCloudVideoView);
                controlSmallVideo(false);
                mTRTCCloud.stopAllRemoteView();
            }
        }
        // With exactly one remote video, that user becomes main. Outside the grid the stream is
        // bound full screen. With the local camera off, HOME is selected.
        if (mRemoteVideoUidList.size() == 1) {
            playVideoParams = managerUserUtils.getUserParams(mRemoteVideoUidList.get(0));
            if (getCurPosition() != VIDEO) {
                mTRTCCloud.stopAllRemoteView();
                mTRTCCloud.startRemoteView(mRemoteVideoUidList.get(0), TRTC_VIDEO_STREAM_TYPE_BIG, txCloudVideoView);
            }
            if (btnMuteVideo.isSelected()) {
                viewPager.setCurrentItem(HOME);
            }
        }
    }

    //同步列表更新
    private synchronized void refreshTRTCParams(TRTCUserParams params) {
        // Replaces the matching entry by user id, clears its blue-border flag, refreshes the
        // visible list's row and re-sorts from its old position.
        for (int i = 0; i < allUserParams.size(); i++) {
            if (params.userId.equals(allUserParams.get(i).userId)) {
                params.setBlueBorder(false);
                allUserParams.set(i, params);
                if (getCurPosition() == VIDEO && videoAdapter != null) {
                    videoAdapter.refreshTRTCParams(i);
                } else if (getCurPosition() == AVATAR && avatarAdapter != null) {
                    avatarAdapter.refreshItem(params);
                }
                managerUserUtils.sortAndRefreshRecyclerView(params.getOldPosition());
            }
        }
        if (managerNumberDialog != null && managerNumberDialog.isShowing()) {
            managerNumberDialog.refreshTRTCParams(params);
        }
    }


    /**
     * 退出 SDK，并处理对应的 UI 显示状态。
     */
    protected void exitRoom() {
        // The order matters. Open dialogs and timers go first, then the holder's timer and state,
        // then clear stops the SDK and empties the static lists. The shared instance is destroyed
        // only after that.
        if (managerNumberDialog != null && managerNumberDialog.isShowing()) {
            managerNumberDialog.dismiss();
        }

        if (exitConfirmDialog != null && exitConfirmDialog.isShowing()) {
            exitConfirmDialog.dismiss();
        }
        if (muteConfirmDialog != null && muteConfirmDialog.isShowing()) {
            muteConfirmDialog.dismiss();
        }
        disposables.dispose();
        if (trtcHolder != null) {
            trtcHolder.setCallback(null);
            trtcHolder.destroy();
            controlSmallVideo(false);
        }

        WebViewHelper.setWebView(null);
        clear();
        TRTCCloud.destroySharedInstance();
        this.mTRTCCloud = null;
    }

    protected void clear() {
        if (this.managerUserUtils != null) {
            this.managerUserUtils.setTRTCParams(null);
        }

        // Stops publishing, leaves the room and detaches the listener, so no SDK event reaches
        // this dialog afterwards.
        if (this.mTRTCCloud != null) {
            this.mTRTCCloud.stopLocalAudio();
            this.mTRTCCloud.stopLocalPreview();
            this.mTRTCCloud.exitRoom();
            this.mTRTCCloud.setListener(null);
        }

        // allUserParams is static, so clearing it here keeps members from one session out of the
        // next player.
        if (allUserParams != null) {
            allUserParams.clear();
        }

        if (mRemoteVideoUidList != null) {
            mRemoteVideoUidList.clear();
        }

        if (playVideoParams != null) {
            playVideoParams = null;
        }
    }


    private void setViewPager() {
        // Scrolling starts locked. controlShowUI and onPageChanged unlock it once there are two
        // videos to page between.
        viewPager = findViewById(R.id.viewPager);
        viewPager.setCanScroll(false);
        pagerAdapter = new ViewPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        customCircleIndicator = findViewById(R.id.customCircleIndicator);
        customCircleIndicator.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                onPageChanged(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    private void onPageChanged(int position) {
        Log.e(TAG, "position: " + position);
        if (pagerAdapter == null) {
            return;
        }
        View pageView = pagerAdapter.getPageView(position);
        // The grid page turns on live adapter refresh and builds or refreshes the grid. Any other
        // selection turns the refresh off, restores paging when two videos exist, and re-renders
        // HOME.
        if ((pageView != null) && (position == VIDEO)) {
            if (videoAdapter != null) {
                videoAdapter.setRefreshUI(true);
            }
            allVideo(pageView);
        } else {
            if ((!mRemoteVideoUidList.isEmpty() && !btnMuteVideo.isSelected()) || (mRemoteVideoUidList.size() > 1)) {
                viewPager.setCanScroll(true);
                customCircleIndicator.setVisibility(View.VISIBLE);
            }
            if (videoAdapter != null) {
                videoAdapter.setRefreshUI(false);
            }
            dealHomePlayVideo();
        }
    }

    private void allVideo(View pageView) {
        controlSmallVideo(false);
        // The grid is built lazily on the first visit to the video page, when its view first
        // exists. Later visits only refresh it.
        if (rvVideo == null) {
            rvVideo = pageView.findViewById(R.id.rv_video);
            initRvVideoAdapter();
        } else {
            controlSmallVideo(false);
            if (videoAdapter != null) {
                videoAdapter.notifyDataSetChangedAll();
            }
        }
    }

    private void initRvVideoAdapter() {
        // The adapter receives the SDK instance. The decoration receives the screen width and
        // column count for its spacing.
        videoAdapter = new VideoAdapter(mTRTCCloud);
        rvVideo.setAdapter(videoAdapter);

        videoAdapter.setScaleFactor(scaleFactor);

        videoGridLayoutManager = new PlusGridLayoutManager(getContext(), spanCount);
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(dm);
        }
        int width = dm.widthPixels;
        itemDecoration = new VideoItemDecoration(spanCount, width);

        //共三个条目时，第三个条目占两列
        videoGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The decoration is told the current item count on every layout pass, so its
                // spacing follows the span sizes.
                int itemCount = videoAdapter.getItemCount();
                //设置recycleView数量
                itemDecoration.setSize(itemCount);
                if (position == 2 && itemCount == 3) {
                    return 2;
                } else {
                    return 1;
                }
            }
        });
        // The column count is checked before the layout manager is attached, so a room that
        // already has more than 4 members opens with 3 columns.
        checkVideoUiModel();
        rvVideo.setLayoutManager(videoGridLayoutManager);
        rvVideo.addItemDecoration(itemDecoration);
        // Tapping a member with video makes them the main view and returns to HOME, where
        // onPageChanged renders them. Taps on members without video are ignored.
        videoAdapter.setOnItemClickListener(userParams -> {
            if (userParams == null || !userParams.isVideoAvailable()) {
                return;
            }
            playVideoParams = userParams;
            viewPager.setCurrentItem(HOME, true);
        });
    }

    public void dealHomePlayVideo() {
        // Remote streams are unbound first. The main view is then filled with the local camera or
        // with the main remote user. The small local preview appears only when the camera is on
        // and the main user is someone else.
        mTRTCCloud.stopAllRemoteView();
        if (playVideoParams == null) {
            playVideoParams = managerUserUtils.getUserParams(mTRTCParams.userId);
        }
        if ((mRemoteVideoUidList.isEmpty() && !btnMuteVideo.isSelected())) {
            playVideoParams = managerUserUtils.getUserParams(mTRTCParams.userId);
            mTRTCCloud.updateLocalView(txCloudVideoView);
            mTRTCCloud.stopAllRemoteView();
            controlSmallVideo(false);
        } else if (playVideoParams.userId.equals(mTRTCParams.userId) && playVideoParams.isVideoAvailable()) {
            playVideoParams = managerUserUtils.getUserParams(mTRTCParams.userId);
            mTRTCCloud.updateLocalView(txCloudVideoView);
            mTRTCCloud.stopAllRemoteView();
            controlSmallVideo(false);
        } else {
            mTRTCCloud.startRemoteView(playVideoParams.userId, TRTC_VIDEO_STREAM_TYPE_BIG, txCloudVideoView);
        }
        if (!btnMuteVideo.isSelected() && !playVideoParams.userId.equals(mTRTCParams.userId)) {
            controlSmallVideo(true);
        }

    }

    public int getCurPosition() {
        // The avatar wall takes precedence over the page index. Without a pager, HOME is assumed.
        if (avatarAdapter != null && llCenterAvatar != null && llCenterAvatar.getVisibility() == View.VISIBLE) {
            return AVATAR;
        }
        if (viewPager == null) {
            return HOME;
        }
        if (viewPager.getCurrentItem() == VIDEO) {
            return VIDEO;
        }
        return HOME;
    }

    /**
     * 用户开启/关闭摄像头
     *
     * @param userId    userId
     * @param available 是否开启
     */
    private void setVideo(String userId, boolean available) {
        // The anchor's own camera state is also stored in the params kept by the holder. The
        // member entry is updated last, after dealVideoPlay and controlShowUI have decided from
        // the video list.
        if (mTRTCParams.userId.equals(userId) && trtcHolder.isAnchor()) {
            mTRTCParams.setVideoAvailable(available);
            trtcHolder.setTRTCParams(mTRTCParams);
        }
        dealVideoPlay(userId, !available);
        controlShowUI();
        managerUserUtils.setVideo(userId, available);
    }


    /**
     * 主播静音，听众无权限自己打开
     *
     * @param mute     是否静音
     * @param callback 结果回调
     */
    public synchronized void muteRemoteAudio(Context context, boolean mute, TRTCManager.ActionCallback callback) {
        // Called when the anchor asks this viewer to mute or unmute. The viewer's own player
        // cannot run it as anchor, and a request that arrives while a confirm dialog is open is
        // refused. The callback's second value is the mute button's selected state, so true means
        // muted.
        if (trtcHolder != null && trtcHolder.isAnchor()) {
            callback.fail(-1, "主播端无法调用该功能");
            return;
        }
        // 二次确认过程中
        if (muteConfirmDialog != null && muteConfirmDialog.isShowing()) {
            callback.fail(-1, "当前正在等待用户确认，无须重复调用");
            return;
        }
        // 已经是目标状态
        if (btnMuteAudio.isSelected() == mute) {
            callback.success(0, btnMuteAudio.isSelected());
            return;
        }
        // 在正常播放过程中，无打断，自动静音
        if (mute) {
            // Muting needs no consent, so the button's own click path toggles it.
            btnMuteAudio.performClick();
            callback.success(0, btnMuteAudio.isSelected());
            toast("主播已将您静音");
        } else {
            // 在小窗中，则自动最大化
            if (!isShowing()) {
                GlobalVideoView videoView = trtcHolder.getVideoView();
                if (videoView != null) {
                    videoView.hideFloatingWindow();
                }
                show();
            }
            muteConfirmDialog = new ConfirmDialog(context)
                    .setContent("主播想要您解除静音，是否\n解除？")
                    .setOnCancelListener("保持静音", (dialog, which) -> {
                        callback.success(0, btnMuteAudio.isSelected());
                        dialog.dismiss();
                    })
                    .setOnConfirmListener("解除静音", (dialog, which) -> {
                        btnMuteAudio.performClick();
                        callback.success(0, btnMuteAudio.isSelected());

                        dialog.dismiss();
                    });
            muteConfirmDialog.show();
        }
    }

    /**
     * Called with the error dialog's code and message when its OK button is pressed.
     */
    private interface OnDialogClickListener {
        void onClick(int code, String message);
    }
}
