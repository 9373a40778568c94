/*
 * Landscape control overlay that switches between its main controller and a sliding right panel
 * for video level or YunTai. Its button listeners drive the bound PlayerView and report
 * orientation requests to the host callback. They also restart or suspend the container's
 * auto-hide through PlayerContainer. bindViews must run before the YunTai button or the right
 * panel's close callback is used, since those paths call the player view without a null check.
 */
package com.zalrevio.streamlib.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrevio.streamlib.R;
import com.zalrevio.streamlib.view.CheckedImageView;
import com.zalrevio.streamlib.view.ShowHideLayout;

public class LandscapeRealPlayController extends ShowHideLayout implements IPlayerController {
    private CheckedImageView mBtnPlay;
    private CheckedImageView mBtnSound;
    private CheckedImageView mBtnCaptureVideo;
    private ImageView mBtnVideoLevel;
    private ImageView mBtnYunTai;
    private TextView mTvTitle;
    private FrameLayout mLandscapeController;
    private LandscapeRealPlayRightController mLandscapeRightController;

    private PlayerContainer mPlayerContainer;
    private PlayerView mPlayerView;
    private IControllerCallback mControllerCallback;

    public LandscapeRealPlayController(Context context) {
        this(context, null);
    }

    public LandscapeRealPlayController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LandscapeRealPlayController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflates into this view itself, so the children found below belong to this layout.
        LayoutInflater.from(context).inflate(R.layout.stream_layout_landscape_real_play_controller, this, true);
        initView();
    }

    private void initView() {
        mLandscapeController = findViewById(R.id.landscape_controller);
        mTvTitle = findViewById(R.id.tv_title);
        mBtnVideoLevel = findViewById(R.id.btn_video_level);
        mBtnPlay = findViewById(R.id.btn_play);
        mBtnSound = findViewById(R.id.btn_sound);
        mBtnCaptureVideo = findViewById(R.id.btn_capture_video);
        mBtnYunTai = findViewById(R.id.btn_yun_tai_l);
        mLandscapeRightController = findViewById(R.id.landscape_right_controller);
        // Starts on the main controller with the right panel invisible, so
        // isRightControllerVisible reports false until a panel is opened.
        show(mLandscapeController);
        mLandscapeRightController.setVisibility(INVISIBLE);
        setListener();
    }

    private void setListener() {
        // Tapping the title asks the host for portrait and restarts the container's four-second
        // auto-hide.
        mTvTitle.setOnClickListener(v -> {
            if (mControllerCallback != null) {
                mControllerCallback.onToggleScreenOrientation(false);
            }
            if (mPlayerContainer != null) {
                mPlayerContainer.show();
            }
        });
        // Checked means stopped: checking stops the real play and unchecking starts it.
        mBtnPlay.setOnCheckedChangeListener((v, isChecked) -> {
            if (mPlayerView != null) {
                if (isChecked) {
                    mPlayerView.stopRealPlay();
                } else {
                    mPlayerView.startRealPlay();
                }
            }
            if (mPlayerContainer != null) {
                mPlayerContainer.show();
            }
        });
        mBtnSound.setOnCheckedChangeListener((v, isChecked) -> {
            if (mPlayerView != null) {
                // Checked means muted, so sound opens when the button is unchecked.
                mPlayerView.setOpenSound(!isChecked);
            }
            if (mPlayerContainer != null) {
                mPlayerContainer.show();
            }
        });
        // Opening a right panel turns off the container's tap toggle and cancels its pending
        // auto-hide, so the panel stays up until it is closed.
        mBtnVideoLevel.setOnClickListener(v -> {
            show(mLandscapeRightController);
            mLandscapeRightController.showVideoLevelController();
            if (mPlayerContainer != null) {
                mPlayerContainer.setHandleEnabled(false);
            }
        });
        mBtnYunTai.setOnClickListener(v -> {
            // YunTai opens only while video is playing. Otherwise a toast is shown and nothing
            // changes.
            if (!mPlayerView.isPlaying()) {
                PlayerHelper.toast(getContext(), "视频已暂停，无法操作云台");
                return;
            }
            show(mLandscapeRightController);
            mLandscapeRightController.showYunTaiController();
            if (mPlayerContainer != null) {
                mPlayerContainer.setHandleEnabled(false);
            }
        });
        // Runs after the right panel's slide-out ends. It returns to the main controller and turns
        // YunTai off, and container.show re-enables tap handling and restarts the auto-hide.
        mLandscapeRightController.setCallback(() -> {
            show(mLandscapeController);
            mPlayerView.setOpenYunTai(false);
            if (mPlayerContainer != null) {
                mPlayerContainer.show();
            }
        });
    }

    @Override
    public void bindViews(PlayerContainer container, PlayerView playerView) {
        mPlayerContainer = container;
        mPlayerView = playerView;
        mLandscapeRightController.bindViews(container, playerView);
        // The YunTai button is made visible only when the interface is shown. Otherwise it keeps
        // the visibility set in its layout.
        if (mPlayerView != null && mPlayerView.getOptionsParams() != null && mPlayerView.getOptionsParams().isShowInterface()) {
            mBtnYunTai.setVisibility(VISIBLE);
        }
    }

    /**
     * true shows the stopped state, as in the play listener.
     */
    public void setBtnPlayChecked(boolean play) {
        mBtnPlay.setChecked(play);
    }

    public void setBtnSoundChecked(boolean open) {
        mBtnSound.setChecked(open);
    }

    public void setBtnCaptureVideo(boolean capture) {
        mBtnCaptureVideo.setChecked(capture);
    }

    public void setControllerCallback(IControllerCallback controllerCallback) {
        mControllerCallback = controllerCallback;
    }

    public void hideRightController() {
        mLandscapeRightController.hide();
    }

    /**
     * Still true during the slide-out animation, because the panel becomes GONE only when the
     * animation ends.
     */
    public boolean isRightControllerVisible() {
        return mLandscapeRightController.getVisibility() == VISIBLE;
    }

    /**
     * Enabling opens the YunTai panel as the button does, but without the is-playing check.
     * Disabling returns to the main controller and slides the panel out, which also fires the
     * close callback.
     */
    public void setYunTaiChecked(boolean enable) {
        if (mPlayerView != null) {
            mPlayerView.setOpenYunTai(enable);
        }
        if (enable) {
            show(mLandscapeRightController);
            mLandscapeRightController.showYunTaiController();
            if (mPlayerContainer != null) {
                mPlayerContainer.setHandleEnabled(false);
            }
        } else {
            show(mLandscapeController);
            mLandscapeRightController.hide();
        }
    }

    public void setYunTaiEnable(boolean enable, String tips) {
        mLandscapeRightController.setYunTaiEnable(enable, tips);
    }
}
