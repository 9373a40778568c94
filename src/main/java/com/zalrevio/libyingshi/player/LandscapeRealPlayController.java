/*
 * Presents the landscape controls for live playback and switches, inside this ShowHideLayout,
 * between the bottom control bar and a right-hand panel for video level, pan-tilt and talk.
 * bindViews must run first. It stores the player view and container that the buttons drive, fills
 * in the title and feature buttons from device and camera info, and binds the right panel to the
 * same player. While the player is not playing, most actions are refused with a toast. Opening the
 * right panel disables the container's handle, and the panel's onClose brings the bar back, turns
 * pan-tilt off and stops any talk.
 */
package com.zalrevio.libyingshi.player;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrevio.libyingshi.R;
import com.zalrevio.streamlib.player.PlayerContainer;
import com.zalrevio.streamlib.player.IControllerCallback;
import com.zalrevio.libyingshi.bean.StartParams;
import com.zalrevio.libyingshi.bean.VideoLevel;
import com.zalrevio.libyingshi.util.ToastUtils;
import com.zalrevio.libyingshi.util.VideoLevelUtils;
import com.zalrevio.streamlib.view.CheckedImageView;
import com.zalrevio.streamlib.view.ShowHideLayout;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;

public class LandscapeRealPlayController extends ShowHideLayout implements IPlayerController {

    private FrameLayout mLandscapeController;
    private TextView mTvTitle;
    private ImageView mBtnVideoLevel;
    private CheckedImageView mBtnPlay;
    private CheckedImageView mBtnSound;
    private ImageView mBtnCapturePicture;
    private CheckedImageView mBtnCaptureVideo;
    private ImageView mBtnLandscapeYunTai;
    private ImageView mBtnLandscapeTalk;
    /**
     * Chosen through show in place of mLandscapeController when a right-panel mode opens.
     */
    private LandscapeRealPlayRightController mLandscapeRightController;

    private IControllerCallback mControllerCallback;
    private PlayerContainer mPlayerContainer;
    /**
     * Set by bindViews. The right panel's onClose uses the player view without a null check, so it
     * relies on bindViews having run.
     */
    private PlayerView mPlayerView;

    public LandscapeRealPlayController(Context context) {
        this(context, null);
    }

    public LandscapeRealPlayController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LandscapeRealPlayController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layout_landscape_real_play_controller, this, true);

        initView();
    }

    private void initView() {
        mLandscapeController = findViewById(R.id.landscape_controller);
        mTvTitle = findViewById(R.id.tv_title);
        mBtnVideoLevel = findViewById(R.id.btn_video_level);
        mBtnPlay = findViewById(R.id.btn_play);
        mBtnSound = findViewById(R.id.btn_sound);
        mBtnCapturePicture = findViewById(R.id.btn_capture_picture);
        mBtnCaptureVideo = findViewById(R.id.btn_capture_video);
        mBtnLandscapeYunTai = findViewById(R.id.btn_landscape_yun_tai);
        mBtnLandscapeTalk = findViewById(R.id.btn_landscape_talk);
        mLandscapeRightController = findViewById(R.id.landscape_right_controller);

        // The bottom bar starts chosen and the right panel invisible, so isRightControllerVisible
        // reports false at first.
        show(mLandscapeController);
        mLandscapeRightController.setVisibility(INVISIBLE);

        setListener();
    }

    private void setListener() {
        mTvTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the title asks the controller callback to toggle screen orientation,
                // passing false, and then shows the container.
                if (mControllerCallback != null) {
                    mControllerCallback.onToggleScreenOrientation(false);
                }
                if (mPlayerContainer != null) {
                    mPlayerContainer.show();
                }
            }
        });

        mBtnPlay.setOnCheckedChangeListener(new CheckedImageView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckedImageView v, boolean isChecked) {
                if (mPlayerView != null) {
                    // A checked play button means stopped: checking it stops real play and
                    // unchecking starts it again.
                    if (isChecked) {
                        mPlayerView.stopRealPlay();
                    } else {
                        mPlayerView.startRealPlay();
                    }
                }
                if (mPlayerContainer != null) {
                    mPlayerContainer.show();
                }
            }
        });
        mBtnSound.setOnCheckedChangeListener(new CheckedImageView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckedImageView v, boolean isChecked) {
                // While the player is not playing, the tap is undone by flipping the check back
                // and a toast is shown. With no player bound this guard is skipped and only the
                // container is shown.
                if (mPlayerView != null && !mPlayerView.isPlaying()) {
                    v.setChecked(!isChecked);
                    ToastUtils.toast(getContext(), "视频已暂停，无法调整音量");
                    return;
                }
                if (mPlayerView != null) {
                    // Checked means muted, so sound is opened with the inverse of the check state.
                    mPlayerView.setOpenSound(!isChecked);
                }
                if (mPlayerContainer != null) {
                    mPlayerContainer.show();
                }
            }
        });
        mBtnCapturePicture.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayerView != null && !mPlayerView.isPlaying()) {
                    ToastUtils.toast(getContext(), "视频已暂停，无法进行截图");
                    return;
                }
                if (mPlayerView != null) {
                    mPlayerView.capturePicture();
                }
                if (mPlayerContainer != null) {
                    mPlayerContainer.show();
                }
            }
        });
        mBtnCaptureVideo.setOnCheckedChangeListener(new CheckedImageView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckedImageView v, boolean isChecked) {
                // The same revert-and-toast guard as the sound button; the new check state then
                // goes straight to captureVideo.
                if (mPlayerView != null && !mPlayerView.isPlaying()) {
                    v.setChecked(!isChecked);
                    ToastUtils.toast(getContext(), "视频已暂停，无法进行录像");
                    return;
                }
                if (mPlayerView != null) {
                    mPlayerView.captureVideo(isChecked);
                }
                if (mPlayerContainer != null) {
                    mPlayerContainer.show();
                }
            }
        });
        mBtnVideoLevel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayerView != null && !mPlayerView.isPlaying()) {
                    ToastUtils.toast(getContext(), "视频已暂停，无法切换清晰度");
                    return;
                }
                // Opens the right panel in its video-level mode and disables the container handle
                // while the panel is up.
                show(mLandscapeRightController);
                mLandscapeRightController.showVideoLevelController();
                if (mPlayerContainer != null) {
                    mPlayerContainer.setHandleEnabled(false);
                }
            }
        });

        mLandscapeRightController.setCallback(new LandscapeRealPlayRightController.Callback() {
            @Override
            public void onClose() {
                // Whichever mode was open, closing the panel returns to the bar, switches pan-tilt
                // off and stops a running talk.
                show(mLandscapeController);
                mPlayerView.setOpenYunTai(false);
                if (mPlayerView.isTalking()) {
                    mPlayerView.stopVoiceTalk();
                }
                if (mPlayerContainer != null) {
                    mPlayerContainer.show();
                }
            }
        });

        mBtnLandscapeYunTai.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayerView != null && !mPlayerView.isPlaying()) {
                    ToastUtils.toast(getContext(), "视频已暂停，无法操作云台");
                    return;
                }
                show(mLandscapeRightController);
                mLandscapeRightController.showYunTaiController();
                if (mPlayerContainer != null) {
                    mPlayerContainer.setHandleEnabled(false);
                }
            }
        });

        mBtnLandscapeTalk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other panel buttons, this one opens even when the player is not
                // playing. The panel is marked as talk starting before RECORD_AUDIO is requested
                // with request code 2. onTalkStarted and setTalkChecked(true) later pass the
                // started state to it.
                show(mLandscapeRightController);
                mLandscapeRightController.showTalkController();
                mLandscapeRightController.onTalkStarting();
                if (mControllerCallback != null) {
                    mControllerCallback.onRequestPermissions(2, new String[] {
                            Manifest.permission.RECORD_AUDIO
                    });
                }
                if (mPlayerContainer != null) {
                    mPlayerContainer.setHandleEnabled(false);
                }
            }
        });
    }

    /**
     * The title falls back to the device name when the start title is null or empty, so an empty
     * title with device name Camera A shows Camera A.
     */
    @Override
    public void bindViews(PlayerContainer playerContainer, PlayerView playerView) {
        mPlayerContainer = playerContainer;
        mPlayerView = playerView;

        StartParams startParams = playerView.getStartParams();
        EZDeviceInfo deviceInfo = playerView.getDeviceInfo();
        EZCameraInfo cameraInfo = playerView.getCameraInfo();

        String title = TextUtils.isEmpty(startParams.getTitle()) ? deviceInfo.getDeviceName() : startParams.getTitle();
        mTvTitle.setText(title);
        // The pan-tilt button is only ever made visible here, so unsupported devices keep the
        // layout's visibility. Talk visibility is set both ways from the talkback mode.
        if (deviceInfo.isSupportPTZ()) {
            mBtnLandscapeYunTai.setVisibility(VISIBLE);
        }
        switch (deviceInfo.isSupportTalk()) {
            case EZTalkbackFullDuplex:
            case EZTalkbackHalfDuplex:
                mBtnLandscapeTalk.setVisibility(VISIBLE);
                break;
            case EZTalkbackNoSupport:
                mBtnLandscapeTalk.setVisibility(GONE);
                break;
        }

        // Without camera info the video-level icon keeps its layout default.
        if (cameraInfo != null) {
            VideoLevel videoLevel = VideoLevelUtils.getCurrentVideoLevel(cameraInfo.getVideoLevel());
            mBtnVideoLevel.setImageResource(VideoLevelUtils.getVideoLevelImageResource(videoLevel, true));
        }

        // The right panel is bound to the same container and player as this bar.
        mLandscapeRightController.bindViews(playerContainer, playerView);
    }

    public void setBtnPlayChecked(boolean isChecked) {
        mBtnPlay.setChecked(isChecked);
    }

    public void setBtnSoundChecked(boolean isChecked) {
        mBtnSound.setChecked(isChecked);
    }

    public void setBtnCaptureVideo(boolean isChecked) {
        mBtnCaptureVideo.setChecked(isChecked);
    }

    /**
     * Keeps the bar icon and the right panel's level display in step.
     */
    public void setVideoLevel(VideoLevel videoLevel) {
        mBtnVideoLevel.setImageResource(VideoLevelUtils.getVideoLevelImageResource(videoLevel, true));

        mLandscapeRightController.setVideoLevel(videoLevel);
    }

    public void setControllerCallback(IControllerCallback callback) {
        mControllerCallback = callback;
    }

    public void onTalkStarted() {
        mLandscapeRightController.onTalkStarted();
    }

    /**
     * Only the right panel is told to hide; which child of this layout is chosen is left unchanged
     * here.
     */
    public void hideRightController() {
        mLandscapeRightController.hide();
    }

    /**
     * Compares against VISIBLE exactly, so both INVISIBLE and GONE count as hidden.
     */
    public boolean isRightControllerVisible() {
        return mLandscapeRightController.getVisibility() == VISIBLE;
    }

    /**
     * Does nothing before bindViews. Turning pan-tilt off returns to the bar only when no talk is
     * running, so closing one mode keeps the panel open for the other.
     */
    public void setYunTaiChecked(boolean isChecked) {
        if (mPlayerView == null) return;
        mPlayerView.setOpenYunTai(isChecked);
        if (isChecked) {
            show(mLandscapeRightController);
            mLandscapeRightController.showYunTaiController();
            if (mPlayerContainer != null) {
                mPlayerContainer.setHandleEnabled(false);
            }
        } else if (!mPlayerView.isTalking()) {
            show(mLandscapeController);
            mLandscapeRightController.hide();
        }
    }

    /**
     * Mirrors setYunTaiChecked with talk and pan-tilt swapped, but a true value marks the talk as
     * started rather than starting. The false branch reads the player view, so bindViews must have
     * run.
     */
    public void setTalkChecked(boolean isChecked) {
        if (isChecked) {
            show(mLandscapeRightController);
            mLandscapeRightController.showTalkController();
            mLandscapeRightController.onTalkStarted();
            if (mPlayerContainer != null) {
                mPlayerContainer.setHandleEnabled(false);
            }
        } else if (!mPlayerView.isOpenYunTai()) {
            show(mLandscapeController);
            mLandscapeRightController.hide();
        }
    }

    /**
     * Passes the enable state and its reason straight through to the right panel.
     */
    public void setYunTaiEnable(boolean enable, String disabledReason) {
        mLandscapeRightController.setYunTaiEnable(enable, disabledReason);
    }

}
