/*
 * Runs a camera video screen. It reads start parameters from the launching intent, initialises the
 * EZ SDK, fetches the device info on an IO thread, then hands the result to PlayerView and binds
 * each controller view to the container and the player view. Player events (real play, playback,
 * talk, recording) and controller requests all come back to this activity through
 * PlayerView.Callback and IControllerCallback. It answers them by choosing which panel
 * mPlayerController and mBottomContainer show, and by keeping the PTZ and talk toggles exclusive.
 * On back in portrait it saves a snapshot to the requested path and returns that path, or the
 * stored error message, as the activity result.
 */
package com.zalrevio.libyingshi;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.zalrevio.libyingshi.bean.StartParams;
import com.zalrevio.libyingshi.bean.VideoLevel;
import com.zalrevio.streamlib.player.IControllerCallback;
import com.zalrevio.libyingshi.player.IResultCallback;
import com.zalrevio.libyingshi.player.LandscapePlaybackController;
import com.zalrevio.libyingshi.player.LandscapeRealPlayController;
import com.zalrevio.streamlib.player.PlayerContainer;
import com.zalrevio.libyingshi.player.PlayerStateController;
import com.zalrevio.libyingshi.player.PlayerView;
import com.zalrevio.libyingshi.player.PortraitPlaybackController;
import com.zalrevio.libyingshi.player.PortraitPlaybackListView;
import com.zalrevio.libyingshi.player.PortraitRealPlayController;
import com.zalrevio.libyingshi.player.PortraitTalkController;
import com.zalrevio.libyingshi.player.PortraitYunTaiController;
import com.zalrevio.libyingshi.util.IOUtils;
import com.zalrevio.libyingshi.util.RxUtils;
import com.zalrevio.libyingshi.util.ToastUtils;
import com.zalrevio.libyingshi.util.VideoLevelUtils;
import com.zalrevio.streamlib.view.CheckedImageView;
import com.zalrevio.streamlib.view.ShowHideLayout;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.videogo.errorlayer.ErrorInfo;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EZPlayer;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.List;

/**
 * The same instance is registered in setListener as the callback of PlayerView and of all seven
 * controller views, so every event from them is routed through the methods below.
 */
public class PlayerActivity extends AppCompatActivity implements PlayerView.Callback, IControllerCallback {

    private PlayerContainer  mPlayerContainer;
    private PlayerView       mPlayerView;
    /**
     * Holds the four head controllers (portrait and landscape, real play and playback); show()
     * picks the one that is visible.
     */
    private ShowHideLayout   mPlayerController;
    /**
     * Holds the bottom panels: the playback list, the PTZ panel and the talk panel, one visible at
     * a time.
     */
    private ShowHideLayout   mBottomContainer;

    private PlayerStateController mPlayerStateController;
    private PortraitRealPlayController mPortraitRealPlayController;
    private PortraitPlaybackController mPortraitPlaybackController;

    private LandscapeRealPlayController mLandscapeRealPlayController;
    private LandscapePlaybackController mLandscapePlaybackController;

    private PortraitPlaybackListView mPortraitPlaybackListView;
    private PortraitYunTaiController mPortraitYunTaiController;
    private PortraitTalkController   mPortraitTalkController;

    /**
     * Toggle buttons of the portrait layout; the landscape controllers keep their own toggles,
     * which onConfigurationChanged re-syncs from PlayerView.
     */
    private CheckedImageView                mBtnYunTai, mBtnTalk, mBtnCaptureVideo;
    private ImageView                       mBtnVideoLevel, mBtnCapturePicture;

    /**
     * Updated only in onConfigurationChanged, not in toggleLandscape; it starts false, so the
     * screen is treated as portrait until a configuration change says otherwise.
     */
    private boolean                         isLandscape;
    /**
     * Taken from PlayerView once the device info arrives and null before that, which is why
     * onDestroy, onBackPressed and the record toggle check it.
     */
    private EZPlayer                        mPlayer;
    private EZDeviceInfo                    mDeviceInfo;
    private StartParams                     mStartParams;
    /**
     * Collects the device-info subscription so onDestroy can cut it off and a late onNext cannot
     * build a player on a destroyed screen.
     */
    private final CompositeDisposable       mDisposable = new CompositeDisposable();

    public static final String              EXTRA_START_PARAMS = "extra_start_params";
    public static final String              EXTRA_RESULT = "extra_result";
    /**
     * Static, so it can be set before the activity is created; onDestroy resets it to null, so it
     * has to be set again for each launch.
     */
    private static IResultCallback<Throwable> sOnControlFailureCallback;
    public static void setOnControlFailureCallback(IResultCallback<Throwable> callback) {
        sOnControlFailureCallback = callback;
    }
    /**
     * Non-empty once setResultFail has run; onBackPressed then returns RESULT_CANCELED with this
     * text instead of the snapshot path.
     */
    private String                          error;
    @Override
    protected void onDestroy() {
        // Drops the static reference so the registered callback is not held after this screen is
        // gone.
        setOnControlFailureCallback(null);
        // Disposed before the player is released, so a pending device-info result cannot call
        // initPlayer after release.
        mDisposable.dispose();
        if (mPlayer != null) {
            mPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RxUtils.setErrorHandler();
        setContentView(R.layout.activity_player);
        // Views and controllers must exist before requestDeviceInfo, because its onNext binds and
        // configures them.
        initView();
        requestDeviceInfo();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            StartParams otherParams = intent.getParcelableExtra(EXTRA_START_PARAMS);
            if (otherParams != null) {
                if (mStartParams != null) {
                    mStartParams.setEnablePtz(otherParams.isEnablePtz());
                    mStartParams.setUnablePtzTips(otherParams.getUnablePtzTips());
                }
                if (mLandscapeRealPlayController != null) {
                    mLandscapeRealPlayController.setYunTaiEnable(otherParams.isEnablePtz(), otherParams.getUnablePtzTips());
                }
                if (mPortraitYunTaiController != null) {
                    mPortraitYunTaiController.setYunTaiEnable(otherParams.isEnablePtz(), otherParams.getUnablePtzTips());
                }
            }
        }
    }

    private void initView() {
        mPlayerContainer = findViewById(R.id.player_container);
        mPlayerView = findViewById(R.id.player_view);
        mPlayerController = findViewById(R.id.player_controller);
        mPlayerStateController = findViewById(R.id.player_state_controller);
        mBtnCapturePicture = findViewById(R.id.btn_capture_picture);
        mBtnCaptureVideo = findViewById(R.id.btn_capture_video);
        mBtnYunTai = findViewById(R.id.btn_yun_tai);
        mBtnTalk = findViewById(R.id.btn_talk);
        mBtnVideoLevel = findViewById(R.id.btn_video_level);
        mBottomContainer = findViewById(R.id.bottom_container);

        // Controllers are built in code with the activity as context and only become usable after
        // bindViews in onNext.
        mPortraitRealPlayController = new PortraitRealPlayController(this);
        mPortraitPlaybackController = new PortraitPlaybackController(this);
        mLandscapeRealPlayController = new LandscapeRealPlayController(this);
        mLandscapePlaybackController = new LandscapePlaybackController(this);

        // All four are added at once; which one is visible is decided later by show() calls in the
        // play and configuration callbacks.
        mPlayerController.addView(mPortraitRealPlayController, mPortraitPlaybackController, mLandscapeRealPlayController, mLandscapePlaybackController);

        mPortraitPlaybackListView = new PortraitPlaybackListView(this);
        mPortraitYunTaiController = new PortraitYunTaiController(this);
        mPortraitTalkController = new PortraitTalkController(this);
        mBottomContainer.addView(mPortraitPlaybackListView, mPortraitYunTaiController, mPortraitTalkController);

        // Runs last because it registers listeners on every view and controller created above.
        setListener();
    }

    private void requestDeviceInfo() {
        // Without params, an app key or an access token, the activity finishes at once without
        // calling setResult.
        mStartParams = getIntent().getParcelableExtra(EXTRA_START_PARAMS);
        if (mStartParams == null || TextUtils.isEmpty(mStartParams.getAppKey())
                || TextUtils.isEmpty(mStartParams.getAccessToken())) {
            finish();
            return;
        }
        // The library is initialised on the main thread before the background query below reads
        // EZOpenSDK.getInstance().
        EZOpenSDK.initLib(getApplication(), mStartParams.getAppKey());

        // The query runs on the RxJava IO scheduler and its result is delivered on the main
        // thread, so onNext and onError can touch views directly.
        Observable.create(new ObservableOnSubscribe<EZDeviceInfo>() {
            @Override
            public void subscribe(ObservableEmitter<EZDeviceInfo> emitter) throws Exception {
                // Waits a single 500 ms if the instance is not ready yet. It is not rechecked, and
                // any exception thrown in this block, including one from getDeviceInfo, is
                // delivered to onError.
                if (EZOpenSDK.getInstance() == null) {
                    Thread.sleep(500);
                }
                // The token is set before the device query so that the query runs with it.
                EZOpenSDK.getInstance().setAccessToken(mStartParams.getAccessToken());
                emitter.onNext(EZOpenSDK.getInstance().getDeviceInfo(mStartParams.getDeviceSerial()));
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<EZDeviceInfo>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Registered so onDestroy can dispose the subscription.
                mDisposable.add(d);
            }

            @Override
            public void onNext(EZDeviceInfo ezDeviceInfo) {
                mDeviceInfo = ezDeviceInfo;
                // initPlayer must run before getPlayer and before any bindViews call, since the
                // controllers are bound to the view that now owns the player.
                mPlayerView.initPlayer(mStartParams, ezDeviceInfo);
                mPlayer = mPlayerView.getPlayer();
                mPlayerContainer.show();
                mPlayerStateController.bindViews(mPlayerContainer, mPlayerView);
                mPortraitRealPlayController.bindViews(mPlayerContainer, mPlayerView);
                mPortraitPlaybackController.bindViews(mPlayerContainer, mPlayerView);
                mLandscapeRealPlayController.bindViews(mPlayerContainer, mPlayerView);
                mLandscapePlaybackController.bindViews(mPlayerContainer, mPlayerView);
                mPortraitPlaybackListView.bindViews(mPlayerContainer, mPlayerView);
                mPortraitYunTaiController.bindViews(mPlayerContainer, mPlayerView);
                mPortraitTalkController.bindViews(mPlayerContainer, mPlayerView);
                // The PTZ button is only made visible here; if PTZ is unsupported it keeps its
                // layout visibility.
                if (ezDeviceInfo.isSupportPTZ()) {
                    mBtnYunTai.setVisibility(View.VISIBLE);
                }
                // Full duplex gets an animated checked drawable and half duplex a static one; no
                // support hides the talk button.
                switch (ezDeviceInfo.isSupportTalk()) {
                    case EZTalkbackFullDuplex:
                        mBtnTalk.setVisibility(View.VISIBLE);
                        mBtnTalk.setCheckedResource(R.drawable.anim_talk_control_btn);
                        break;
                    case EZTalkbackHalfDuplex:
                        mBtnTalk.setVisibility(View.VISIBLE);
                        mBtnTalk.setCheckedResource(R.drawable.playview_icon_talk_p);
                        break;
                    case EZTalkbackNoSupport:
                        mBtnTalk.setVisibility(View.GONE);
                        break;
                }
                // Without camera info the quality button is left as laid out and shows no current
                // level.
                EZCameraInfo cameraInfo = mPlayerView.getCameraInfo();
                if (cameraInfo != null) {
                    VideoLevel videoLevel = VideoLevelUtils.getCurrentVideoLevel(cameraInfo.getVideoLevel());
                    mBtnVideoLevel.setVisibility(View.VISIBLE);
                    mBtnVideoLevel.setImageResource(VideoLevelUtils.getVideoLevelImageResource(videoLevel, false));
                }
                // An encrypt flag of 1 means a verify code is needed before real play; passing
                // false lets a stored or supplied code be tried first.
                if (ezDeviceInfo.getIsEncrypt() == 1) {
                    showVerifyCodeDialog(false);
                } else {
                    mPlayerView.startRealPlay();
                }
            }

            @Override
            public void onError(Throwable e) {
                // A BaseException's error info is mapped through the start params. An empty
                // mapping, or any other exception type, falls back to the fixed message. The text
                // is kept for the result and shown as a tip.
                String msg = null;
                if (e instanceof BaseException) {
                    msg = mStartParams.assignErrorDescription(((BaseException) e).getErrorInfo());
                }
                setResultFail(TextUtils.isEmpty(msg) ? "accessToken异常或过期" : msg);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Chooses the code as follows. When inputError is false, it takes the start params code if
     * non-empty, else the code saved for this device serial. When inputError is true, neither is
     * used and the dialog is forced. Example: a first launch with no code opens the dialog;
     * entering "abc123" saves it under "<serial>_verifyCode" and starts real play. A later launch
     * reuses it without a dialog unless onVerifyCodeError reports it wrong.
     */
    private void showVerifyCodeDialog(boolean inputError) {
        // mDeviceInfo is set in onNext before the first call; the serial below depends on it.
        if (mDeviceInfo == null) {
            return;
        }
        final QMUIDialog.EditTextDialogBuilder builder;
        // Codes live in a private preferences file named after this activity, one key per device
        // serial.
        final SharedPreferences preferences = getSharedPreferences(getLocalClassName(), MODE_PRIVATE);
        final String key = mDeviceInfo.getDeviceSerial() + "_verifyCode";
        String code = null;
        if (!inputError) {
            if (TextUtils.isEmpty(mStartParams.getValidateCode())) {
                code = preferences.getString(key, "");
            } else {
                code = mStartParams.getValidateCode();
            }
        }
        if (TextUtils.isEmpty(code)) {
            builder = new QMUIDialog.EditTextDialogBuilder(this)
                    .setTitle("请输入视频加密密码")
                    .setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            // Cancelling records a failure and leaves the screen open with the tip shown; nothing
            // is played.
            builder.addAction(0, "取消", 2,
                    new QMUIDialogAction.ActionListener() {
                        @Override
                        public void onClick(QMUIDialog dialog, int index) {
                            dialog.dismiss();
                            setResultFail("视频监控密码错误");
                        }
                    });
            // An empty entry shows a toast and returns before dismiss, so the dialog stays open. A
            // non-empty code is saved before real play starts, so later launches can skip the
            // dialog.
            builder.addAction(0, "确定", 0, new QMUIDialogAction.ActionListener() {
                @Override
                public void onClick(QMUIDialog dialog, int index) {
                    if (builder.getEditText() != null) {
                        Editable text = builder.getEditText().getText();
                        if (TextUtils.isEmpty(text)) {
                            ToastUtils.toast(PlayerActivity.this, "请输入密码");
                            return;
                        } else {
                            String code = text.toString();
                            preferences.edit().putString(key, code).apply();
                            mPlayerView.setPlayVerifyCode(code);
                            mPlayerView.startRealPlay();
                        }
                    }
                    // Also reached when the edit text is null, in which case the dialog closes
                    // without starting play.
                    dialog.dismiss();
                }
            });
            QMUIDialog dialog = builder.create();
            // The key listener is attached once the dialog is shown and limits typing to ASCII
            // letters and digits.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    if (builder.getEditText() != null) {
                        builder.getEditText().setKeyListener(DigitsKeyListener.getInstance(
                                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890"));
                    }
                }
            });
            dialog.show();
        } else {
            // A known code is applied directly with no dialog; if it is wrong, the player reports
            // onVerifyCodeError and the dialog opens with inputError true.
            mPlayerView.setPlayVerifyCode(code);
            mPlayerView.startRealPlay();
        }
    }

    private void setListener() {
        mPlayerView.setCallback(this);
        mPortraitRealPlayController.setControllerCallback(this);
        mLandscapeRealPlayController.setControllerCallback(this);
        mPortraitPlaybackController.setControllerCallback(this);
        mLandscapePlaybackController.setControllerCallback(this);
        mPortraitPlaybackListView.setControllerCallback(this);
        mPortraitYunTaiController.setControllerCallback(this);
        mPortraitTalkController.setControllerCallback(this);

        mBtnCapturePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pictures are only captured while playing; otherwise the user just gets a toast.
                if (!mPlayerView.isPlaying()) {
                    ToastUtils.toast(PlayerActivity.this, "视频已暂停，无法进行截图");
                } else {
                    mPlayerView.capturePicture();
                }
            }
        });

        mBtnCaptureVideo.setOnCheckedChangeListener(new CheckedImageView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckedImageView tv, boolean isChecked) {
                // While paused, the toggle is flipped back to its previous state. While playing
                // without device info or a player, it is forced unchecked so it cannot show a
                // recording that never started.
                if (!mPlayerView.isPlaying()) {
                    tv.setChecked(!isChecked);
                    ToastUtils.toast(PlayerActivity.this, "视频已暂停，无法进行录像");
                } else {
                    if (mDeviceInfo != null && mPlayer != null) {
                        mPlayerView.captureVideo(isChecked);
                    } else {
                        tv.setChecked(false);
                    }
                }
            }
        });

        mBtnYunTai.setOnCheckedChangeListener(new CheckedImageView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckedImageView tv, boolean isChecked) {
                // Only opening the panel is refused while paused; closing it moves no camera.
                if (isChecked && !mPlayerView.isPlaying()) {
                    // Undoes the user's check so the button does not show PTZ as open.
                    tv.setChecked(!isChecked);
                    ToastUtils.toast(PlayerActivity.this, "视频已暂停，无法操作云台");
                } else {
                    // Opening PTZ switches the bottom panel to the PTZ controls and ends any voice
                    // talk, unchecking the talk toggle so the two stay exclusive.
                    if (isChecked) {
                        mBottomContainer.show(mPortraitYunTaiController);
                        mPlayerView.setOpenYunTai(true);
                        mBtnTalk.setChecked(false);
                        mPlayerView.stopVoiceTalk();
                    } else {
                        // Closing PTZ returns the bottom area to the playback list.
                        mBottomContainer.show(mPortraitPlaybackListView);
                        mPlayerView.setOpenYunTai(false);
                    }
                }
            }
        });

        mBtnTalk.setOnCheckedChangeListener(new CheckedImageView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckedImageView tv, boolean isChecked) {
                // Checking talk only shows the panel and marks it as starting. PTZ is closed. In
                // this class startVoiceTalk is called only from onRequestPermissionsResult.
                if (isChecked) {
                    mBottomContainer.show(mPortraitTalkController);
                    mPortraitTalkController.onTalkStarting();
                    mBtnYunTai.setChecked(false);
                    mPlayerView.setOpenYunTai(false);
                } else {
                    mPlayerView.stopVoiceTalk();
                    mBottomContainer.show(mPortraitPlaybackListView);
                }
            }
        });

        mBtnVideoLevel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changing quality needs an active stream; while paused the dialog is not offered.
                if (!mPlayerView.isPlaying()) {
                    ToastUtils.toast(PlayerActivity.this, "视频已暂停，无法切换清晰度");
                    return;
                }
                final EZCameraInfo cameraInfo = mPlayerView.getCameraInfo();
                if (cameraInfo != null) {
                    // Dialog rows follow the order of the available-levels list, so the index
                    // given to onClick maps straight back to a VideoLevel.
                    final List<VideoLevel> videoLevelList = VideoLevelUtils.getAvailableVideoLevels(
                            cameraInfo.getVideoQualityInfos());
                    String[] items = new String[videoLevelList.size()];
                    for (int i = 0; i < videoLevelList.size(); i++) {
                        items[i] = videoLevelList.get(i).name;
                    }

                    final VideoLevel currentVideoLevel = VideoLevelUtils.getCurrentVideoLevel(
                            cameraInfo.getVideoLevel());
                    QMUIDialog.CheckableDialogBuilder builder = new QMUIDialog.CheckableDialogBuilder(PlayerActivity.this)
                            .addItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Both the current and the chosen level are passed; the cached
                                    // level and the icon are updated later, in
                                    // onVideoLevelChanged.
                                    mPlayerView.setVideoLevel(currentVideoLevel, videoLevelList.get(which));
                                    dialog.dismiss();
                                }
                            });
                    // If the current level is not among the available ones, indexOf gives -1 and
                    // no row is pre-checked.
                    int idx = videoLevelList.indexOf(currentVideoLevel);
                    if (idx >= 0) {
                        builder.setCheckedIndex(idx);
                    }
                    builder.show();
                }
            }
        });
    }


    @Override
    public void onVideoLevelChanged(VideoLevel videoLevel) {
        EZCameraInfo cameraInfo = mPlayerView.getCameraInfo();
        if (cameraInfo != null) {
            // Writing the level back into the cached camera info makes the next quality dialog
            // pre-check the new level.
            cameraInfo.setVideoLevel(videoLevel.level);
            mBtnVideoLevel.setImageResource(VideoLevelUtils.getVideoLevelImageResource(videoLevel, false));
            mLandscapeRealPlayController.setVideoLevel(videoLevel);
        }
    }

    @Override
    public void onPlaybackPlayStart() {
        // Switches the head to the playback controller for the current orientation.
        mPlayerStateController.setStart();
        if (isLandscape) {
            mPlayerController.show(mLandscapePlaybackController);
        } else {
            mPlayerController.show(mPortraitPlaybackController);
        }
        // Talk, PTZ and quality buttons are hidden during playback; onRealPlayStart shows them
        // again.
        mBtnTalk.setVisibility(View.GONE);
        mBtnYunTai.setVisibility(View.GONE);
        mBtnVideoLevel.setVisibility(View.GONE);
    }

    @Override
    public void onPlaybackPlaySuccess() {
        mPlayerStateController.setSuccess();
        // A checked play button means not playing (see onConfigurationChanged), so false shows the
        // playing state on both orientations' controllers.
        mLandscapePlaybackController.setBtnPlayChecked(false);
        mPortraitPlaybackController.setBtnPlayChecked(false);
        // Sound is switched on at every successful start, in both playback and real play.
        mPlayerView.setOpenSound(true);
    }

    @Override
    public void onPlaybackPlayFail(ErrorInfo errorInfo) {
        mPlayerStateController.setTip(errorInfo.description);
    }

    @Override
    public void onPlaybackPlayFinish() {
        // Whichever view is on screen decides what follows a finished recording: the landscape
        // controller or the portrait list.
        if (isLandscape) {
            mLandscapePlaybackController.onPlaybackPlayFinish();
        } else {
            mPortraitPlaybackListView.onPlaybackPlayFinish();
        }
    }

    @Override
    public void onPlaybackPlayStop() {
        // A stopped playback clears the state overlay with setSuccess, not setStop as real play
        // does, and keeps the playback head controller shown.
        mPlayerStateController.setSuccess();
        if (isLandscape) {
            mPlayerController.show(mLandscapePlaybackController);
        } else {
            mPlayerController.show(mPortraitPlaybackController);
        }
    }

    @Override
    public void onRealPlayStart() {
        mPlayerStateController.setStart();
        // Checked means paused, so both real-play play buttons are reset to the playing state.
        mPortraitRealPlayController.setBtnPlayChecked(false);
        mLandscapeRealPlayController.setBtnPlayChecked(false);
        if (isLandscape) {
            mPlayerController.show(mLandscapeRealPlayController);
        } else {
            mPlayerController.show(mPortraitRealPlayController);
        }
        mPlayerContainer.show();
        // Relies on mDeviceInfo having been set in onNext before any real play starts.
        if (mDeviceInfo.isSupportPTZ()) {
            mBtnYunTai.setVisibility(View.VISIBLE);
        }
        if (mDeviceInfo.isSupportTalk() != EZConstants.EZTalkbackCapability.EZTalkbackNoSupport) {
            mBtnTalk.setVisibility(View.VISIBLE);
        }
        mBtnVideoLevel.setVisibility(View.VISIBLE);
        // Back on live video, no recording in the list stays selected.
        mPortraitPlaybackListView.clearChecked();
    }

    @Override
    public void onRealPlaySuccess() {
        mPlayerStateController.setSuccess();
        mPlayerView.setOpenSound(true);
    }

    @Override
    public void onRealPlayFail(ErrorInfo errorInfo) {
        mPlayerStateController.setTip(errorInfo.description);
    }

    @Override
    public void onRealPlayStop() {
        mPlayerStateController.setStop();
    }

    /**
     * Passing true skips both the supplied and the saved code, so the user must type a new one.
     */
    @Override
    public void onVerifyCodeError() {
        // 输入的不正确
        showVerifyCodeDialog(true);
    }

    @Override
    public void onTalkStart() {
        // Both talk views are told, so either orientation shows the active state after a rotation.
        mPortraitTalkController.onTalkStarted();
        mLandscapeRealPlayController.onTalkStarted();
    }

    @Override
    public void onTalkFail() {
        // In landscape only the landscape talk toggle is reset. In portrait the list panel returns
        // and the talk button is unchecked.
        if (isLandscape) {
            mLandscapeRealPlayController.setTalkChecked(false);
        } else {
            mBottomContainer.show(mPortraitPlaybackListView);
            mBtnTalk.setChecked(false);
        }
    }

    @Override
    public void onTalkStop() {
    }

    @Override
    public void onCaptureVideoStart() {
        // The record indicator starts at "00:00"; onCaptureVideoTimeTick then replaces it with
        // each new duration string.
        mPlayerStateController.setRecord("00:00");
    }

    @Override
    public void onCaptureVideoFinish() {
        mPlayerStateController.hideRecord();
        // Every record toggle is reset (the portrait button and both landscape controllers),
        // whichever one started the recording.
        mBtnCaptureVideo.setChecked(false);
        mLandscapeRealPlayController.setBtnCaptureVideo(false);
        mLandscapePlaybackController.setBtnCaptureVideo(false);
    }

    @Override
    public void onCaptureVideoTimeTick(String duration) {
        mPlayerStateController.setRecord(duration);
    }

    @Override
    public void onControlFailure(Throwable e) {
        // Forwarded only when an outside callback has been set; otherwise the failure is dropped.
        if (sOnControlFailureCallback != null) {
            sOnControlFailureCallback.onResult(e);
        }
    }

    @Override
    public void onPlayerClose() {
        // Routed through onBackPressed, so in landscape it first leaves fullscreen and only a
        // portrait close finishes with a result.
        onBackPressed();
    }

    @Override
    public void onToggleScreenOrientation(boolean isLandscape) {
        toggleLandscape(isLandscape);
    }

    @Override
    public void onBottomControllerClose() {
        // Closing the bottom panel resets both toggles and stops a talk still in progress.
        mBottomContainer.show(mPortraitPlaybackListView);
        mBtnYunTai.setChecked(false);
        mBtnTalk.setChecked(false);
        if (mPlayerView.isTalking()) {
            mPlayerView.stopVoiceTalk();
        }
    }

    @Override
    public void onRequestPermissions(int requestCode, String[] permissions) {
        // The result comes back to onRequestPermissionsResult with the same request code, which
        // picks the portrait or landscape handling.
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    @Override
    public void onPlaybackAllFinish() {
        // Stops playback, shows the finished tip, and disables the container handle so it cannot
        // be reopened; a landscape screen is also returned to portrait.
        mPlayerView.stopPlayback();
        mPlayerStateController.setTip("录像已全部播完");
        mPlayerContainer.hide();
        mPlayerContainer.setHandleEnabled(false);
        if (isLandscape) {
            ToastUtils.toast(PlayerActivity.this, "录像已全部播完");
            toggleLandscape(false);
        }
    }

    /**
     * Adds or removes the fullscreen system-UI flags and requests the orientation. isLandscape is
     * not changed here; it follows the configuration passed to onConfigurationChanged.
     */
    @SuppressLint("WrongConstant")
    private void toggleLandscape(boolean toLandscape) {
        Window window = getWindow();
        View decorView = window.getDecorView();
        if (toLandscape) {
            int flags = View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            // OR keeps any system-UI flags already set and adds the four fullscreen ones.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | flags);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            int flags = View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            // AND with the complement clears only these four flags and leaves the others set.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~flags);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Each orientation has its own controller instances, so after a rotation the newly shown
        // ones are refreshed from PlayerView's state.
        isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

        if (isLandscape) {
            // Landscape uses the full real display size; portrait passes only the width and 0 for
            // the height.
            mPlayerView.setSurfaceSize(metrics.widthPixels, metrics.heightPixels);
        } else {
            mPlayerView.setSurfaceSize(metrics.widthPixels, 0);
        }

        if (mPlayerView.isPlayback()) {
            if (isLandscape) {
                mPlayerController.show(mLandscapePlaybackController);
                mLandscapePlaybackController.setBtnPlayChecked(!mPlayerView.isPlaying());
                mLandscapePlaybackController.setBtnSoundChecked(!mPlayerView.isOpenSound());
                mLandscapePlaybackController.setBtnCaptureVideo(mPlayerView.isCapturingVideo());
                mLandscapePlaybackController.setBtnSpeed(mPlayerView.getVideoSpeed());
                mLandscapePlaybackController.initRecordList(mPortraitPlaybackListView.getRecordFiles(),
                        mPortraitPlaybackListView.getCheckedItemPosition(), mPortraitPlaybackListView.getSelectDateString());
            } else {
                mPlayerController.show(mPortraitPlaybackController);
                mPortraitPlaybackController.setBtnPlayChecked(!mPlayerView.isPlaying());
                mPortraitPlaybackController.setBtnSoundChecked(!mPlayerView.isOpenSound());
                mBtnCaptureVideo.setChecked(mPlayerView.isCapturingVideo());
                mPortraitPlaybackController.setBtnSpeed(mPlayerView.getVideoSpeed());
                mPortraitPlaybackListView.setItemChecked(mLandscapePlaybackController.getCheckedItemPosition(), true);
            }
        } else {
            if (isLandscape) {
                mPlayerController.show(mLandscapeRealPlayController);
                // PTZ stays open in landscape only while video is playing; otherwise it is
                // switched off before the toggle is synced.
                mPlayerView.setOpenYunTai(mPlayerView.isOpenYunTai() && mPlayerView.isPlaying());
                mLandscapeRealPlayController.setBtnPlayChecked(!mPlayerView.isPlaying());
                mLandscapeRealPlayController.setBtnSoundChecked(!mPlayerView.isOpenSound());
                mLandscapeRealPlayController.setBtnCaptureVideo(mPlayerView.isCapturingVideo());
                mLandscapeRealPlayController.setYunTaiChecked(mPlayerView.isOpenYunTai());
                mLandscapeRealPlayController.setTalkChecked(mPlayerView.isTalking());
            } else {
                mPlayerController.show(mPortraitRealPlayController);
                mPortraitRealPlayController.setBtnPlayChecked(!mPlayerView.isPlaying());
                mPortraitRealPlayController.setBtnSoundChecked(!mPlayerView.isOpenSound());
                mBtnCaptureVideo.setChecked(mPlayerView.isCapturingVideo());
                mBtnYunTai.setChecked(mPlayerView.isOpenYunTai());
                mBtnTalk.setChecked(mPlayerView.isTalking());

                // When both flags are set, talk wins over PTZ in choosing the bottom panel.
                if (mPlayerView.isTalking()) {
                    mBottomContainer.show(mPortraitTalkController);
                } else if (mPlayerView.isOpenYunTai()) {
                    mBottomContainer.show(mPortraitYunTaiController);
                } else {
                    mBottomContainer.show(mPortraitPlaybackListView);
                }
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // In landscape, back first closes an open right-side panel, then switches to portrait; the
        // activity never finishes from landscape.
        if (isLandscape) {
            if (mLandscapeRealPlayController.isRightControllerVisible()) {
                mLandscapeRealPlayController.hideRightController();
                return;
            }
            if (mLandscapePlaybackController.isRightControllerVisible()) {
                mLandscapePlaybackController.hideRightController();
                return;
            }
            // 转为竖屏
            toggleLandscape(false);
        } else {
            String capturePicturePath = "";
            // A snapshot is only taken when a player exists and a path was given. Any file or
            // folder already there is removed and the parent folder is created first.
            if (mStartParams != null && mPlayer != null && !TextUtils.isEmpty(mStartParams.getPath())) {
                File file = new File(mStartParams.getPath());
                IOUtils.delFileOrFolder(file);
                IOUtils.createFolder(file.getParent());
                // Only a capturePicture result of 0 counts as success; any other value leaves the
                // returned path empty.
                if (mPlayer.capturePicture(mStartParams.getPath()) == 0) {
                    capturePicturePath = mStartParams.getPath();
                }
            }
            // With no recorded error, RESULT_OK carries the snapshot path, which may be empty.
            // Otherwise RESULT_CANCELED carries the error text.
            if (TextUtils.isEmpty(error)) {
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT, capturePicturePath));
            } else {
                setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_RESULT, error));
            }
            super.onBackPressed();
        }
    }

    /**
     * Does not finish the activity. The message is shown as a tip and returned when the user backs
     * out.
     */
    private void setResultFail(String msg) {
        this.error = msg;
        mPlayerStateController.setTip(error);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both cases start voice talk only when no grant in grantResults is denied, and an empty
        // array passes both checks. A denial undoes the talk UI: case 1 unchecks the portrait
        // button and restores the list, and case 2 hides the landscape right panel.
        switch (requestCode) {
            // 竖屏对讲
            case 1:
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        mBtnTalk.setChecked(false);
                        mBottomContainer.show(mPortraitPlaybackListView);
                        return;
                    }
                }
                mPlayerView.startVoiceTalk();
                break;
            // 横屏对讲
            case 2:
                boolean granted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                    }
                }
                if (!granted) {
                    mLandscapeRealPlayController.hideRightController();
                } else {
                    mPlayerView.startVoiceTalk();
                }
                break;
        }
    }
}
