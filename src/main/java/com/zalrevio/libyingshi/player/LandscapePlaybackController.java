/*
 * Provides the landscape control bar for recorded playback: title, sound, snapshot, recording,
 * play and pause, a rewind step, speed, a recording list and a return-to-live button. It inflates
 * its layout and wires the listeners at construction. It acts on the player only after bindViews
 * supplies the PlayerContainer and PlayerView, and every use of them is null-guarded. The
 * right-hand panel handles speed choice and the recording list; this class shows it, forwards data
 * to it, and gets speed, close and finish events back through its Callback. Outside code uses the
 * setBtn methods to keep the button states in line with the player.
 */
package com.zalrevio.libyingshi.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrevio.libyingshi.R;
import com.zalrevio.streamlib.player.PlayerContainer;
import com.zalrevio.streamlib.player.IControllerCallback;
import com.zalrevio.libyingshi.bean.VideoSpeed;
import com.zalrevio.libyingshi.util.ToastUtils;
import com.zalrevio.streamlib.view.CheckedImageView;
import com.zalrevio.streamlib.view.ShowHideLayout;

import java.util.List;

public class LandscapePlaybackController extends ShowHideLayout implements IPlayerController {

    private FrameLayout mLandscapeController;
    private TextView mTvTitle;
    private CheckedImageView mBtnSound;
    private ImageView mBtnCapturePicture;
    private CheckedImageView mBtnCaptureVideo;
    private CheckedImageView mBtnPlay;
    private ImageView mBtnBackward;
    private ImageView mBtnSpeed;
    private TextView mBtnRecord;
    private TextView mBtnBackRealPlay;

    /**
     * The right-hand panel for speed and the recording list. It starts invisible and is opened by
     * the speed and record buttons.
     */
    private LandscapePlaybackRightController mLandscapeRightController;

    /**
     * Container and player come from bindViews, and the callback from setControllerCallback. Each
     * stays null until then, so the listeners check for null before using them.
     */
    private PlayerContainer mPlayerContainer;
    private PlayerView mPlayerView;
    private IControllerCallback mControllerCallback;

    public LandscapePlaybackController(Context context) {
        this(context, null);
    }

    public LandscapePlaybackController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LandscapePlaybackController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout is attached to this view before initView, because findViewById only finds
        // children that are already inflated.
        LayoutInflater.from(context).inflate(R.layout.layout_landscape_playback_controller, this, true);
        initView();
    }

    private void initView() {
        mLandscapeController = findViewById(R.id.landscape_controller);
        mTvTitle = findViewById(R.id.tv_title);
        mBtnSound = findViewById(R.id.btn_sound);
        mBtnCapturePicture = findViewById(R.id.btn_capture_picture);
        mBtnCaptureVideo = findViewById(R.id.btn_capture_video);
        mBtnPlay = findViewById(R.id.btn_play);
        mBtnBackward = findViewById(R.id.btn_backward);
        mBtnSpeed = findViewById(R.id.btn_speed);
        mBtnRecord = findViewById(R.id.btn_record);
        mBtnBackRealPlay = findViewById(R.id.btn_back_real_play);
        mLandscapeRightController = findViewById(R.id.landscape_right_controller);

        // Starts with the main bar showing and the right panel hidden.
        show(mLandscapeController);
        mLandscapeRightController.setVisibility(INVISIBLE);

        // Listeners are wired last, since they use mLandscapeRightController, which must already
        // be found.
        setListener();
    }

    private void setListener() {
        // 标题
        mTvTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes false to the orientation toggle, then calls show on the container.
                if (mControllerCallback != null) {
                    mControllerCallback.onToggleScreenOrientation(false);
                }
                if (mPlayerContainer != null) {
                    mPlayerContainer.show();
                }
            }
        });

        // 音量按钮
        mBtnSound.setOnCheckedChangeListener(new CheckedImageView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckedImageView checkedImageView, boolean isChecked) {
                // While paused, the change is undone by setting the toggle back, so it keeps
                // matching the real sound state.
                if (mPlayerView != null && !mPlayerView.isPlaying()) {
                    checkedImageView.setChecked(!isChecked);
                    ToastUtils.toast(getContext(), "视频已暂停，无法调整音量");
                    return;
                }
                if (mPlayerView != null) {
                    // Checked means muted, so sound is opened when the button is unchecked.
                    mPlayerView.setOpenSound(!isChecked);
                }
                if (mPlayerContainer != null) {
                    mPlayerContainer.show();
                }
            }
        });

        // 截图按钮
        mBtnCapturePicture.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Snapshots, recording, rewind and speed are all refused with a toast while
                // playback is paused. When no player is bound, the check passes, but no player
                // call is made.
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

        // 录像按钮
        mBtnCaptureVideo.setOnCheckedChangeListener(new CheckedImageView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckedImageView checkedImageView, boolean isChecked) {
                if (mPlayerView != null && !mPlayerView.isPlaying()) {
                    checkedImageView.setChecked(!isChecked);
                    ToastUtils.toast(getContext(), "视频已暂停，无法进行录像");
                    return;
                }
                if (mPlayerView != null) {
                    // Checked starts recording and unchecked stops it.
                    mPlayerView.captureVideo(isChecked);
                }
                if (mPlayerContainer != null) {
                    mPlayerContainer.show();
                }
            }
        });

        // 播放按钮
        mBtnPlay.setOnCheckedChangeListener(new CheckedImageView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckedImageView checkedImageView, boolean isChecked) {
                if (mPlayerView != null) {
                    // Checked means paused. There is no paused guard here, because this button is
                    // the way to resume.
                    if (isChecked) {
                        mPlayerView.pausePlayback();
                    } else {
                        mPlayerView.resumePlayback();
                    }
                }
                if (mPlayerContainer != null) {
                    mPlayerContainer.show();
                }
            }
        });

        // 快退按钮
        mBtnBackward.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayerView != null && !mPlayerView.isPlaying()) {
                    ToastUtils.toast(getContext(), "视频已暂停，无法进行该操作");
                    return;
                }
                if (mPlayerView != null) {
                    // Passes -10 for each press, stepping playback back.
                    mPlayerView.seekPlaybackSecond(-10);
                }
                if (mPlayerContainer != null) {
                    mPlayerContainer.show();
                }
            }
        });

        // 速度按钮
        mBtnSpeed.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayerView != null && !mPlayerView.isPlaying()) {
                    ToastUtils.toast(getContext(), "视频已暂停，无法进行该操作");
                    return;
                }
                // Opens the panel on the speed view and disables the container's handling until
                // onClose runs.
                show(mLandscapeRightController);
                mLandscapeRightController.showVideoSpeed();
                if (mPlayerContainer != null) {
                    mPlayerContainer.setHandleEnabled(false);
                }
            }
        });

        // 录像列表按钮
        mBtnRecord.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                show(mLandscapeRightController);
                // Opens the panel on the recording list. Unlike speed, it is allowed while paused.
                mLandscapeRightController.showPlaybackList();
                if (mPlayerContainer != null) {
                    mPlayerContainer.setHandleEnabled(false);
                }
            }
        });

        // 返回实时按钮
        mBtnBackRealPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to live view only when a player is bound; the panel's checked item is
                // cleared inside the same check.
                if (mPlayerView != null) {
                    mPlayerView.startRealPlay();
                    mLandscapeRightController.clearChecked();
                }
            }
        });

        // The panel reports speed changes, closing and the end of all playback back to this bar.
        mLandscapeRightController.setCallback(new LandscapePlaybackRightController.Callback() {
            @Override
            public void onVideoSpeedChanged(VideoSpeed videoSpeed) {
                // Keeps the speed icon in line with the choice made in the panel.
                mBtnSpeed.setImageResource(videoSpeed.iconResId);
            }

            @Override
            public void onClose() {
                // Brings back the main bar, then calls show on the container.
                show(mLandscapeController);
                if (mPlayerContainer != null) {
                    mPlayerContainer.show();
                }
            }

            @Override
            public void onPlaybackAllFinish() {
                if (mControllerCallback != null) {
                    mControllerCallback.onPlaybackAllFinish();
                }
            }
        });
    }

    @Override
    public void bindViews(PlayerContainer playerContainer, PlayerView playerView) {
        mPlayerContainer = playerContainer;
        mPlayerView = playerView;
        mLandscapeRightController.bindViews(playerContainer, playerView);
    }

    public void setControllerCallback(IControllerCallback controllerCallback) {
        mControllerCallback = controllerCallback;
    }

    /**
     * Same meaning as the play listener: true shows the paused state.
     */
    public void setBtnPlayChecked(boolean isPaused) {
        mBtnPlay.setChecked(isPaused);
    }

    public void setBtnSoundChecked(boolean isMuted) {
        mBtnSound.setChecked(isMuted);
    }

    public void setBtnCaptureVideo(boolean isStartCaptureVideo) {
        mBtnCaptureVideo.setChecked(isStartCaptureVideo);
    }

    /**
     * Updates this icon and asks the panel to refresh its speed layout, so both show the same
     * speed.
     */
    public void setBtnSpeed(VideoSpeed videoSpeed) {
        mBtnSpeed.setImageResource(videoSpeed.iconResId);
        mLandscapeRightController.updateSpeedLayout();
    }

    /**
     * Fills the panel's list and also uses headerText as the label of the record button.
     */
    public void initRecordList(List<?> list, int checkedPosition, String headerText) {
        mLandscapeRightController.initRecordList(list, checkedPosition, headerText);
        mBtnRecord.setText(headerText);
    }

    public int getCheckedItemPosition() {
        return mLandscapeRightController.getCheckedItemPosition();
    }

    public void onPlaybackPlayFinish() {
        mLandscapeRightController.onPlaybackPlayFinish();
    }

    /**
     * Only VISIBLE counts as showing; INVISIBLE and GONE both give false.
     */
    public boolean isRightControllerVisible() {
        return mLandscapeRightController.getVisibility() == VISIBLE;
    }

    public void hideRightController() {
        mLandscapeRightController.hide();
    }

}
