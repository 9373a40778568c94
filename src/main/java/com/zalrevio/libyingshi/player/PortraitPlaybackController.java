/*
 * Portrait-mode control bar that inflates its layout, finds a title and five buttons, and wires
 * each to act on a PlayerView and PlayerContainer handed in later through bindViews, plus an
 * IControllerCallback set separately. Until bindViews runs, the play and sound toggles reset to
 * unchecked and the other buttons leave playback alone. The sound, rewind and speed handlers
 * refuse to act while the player view reports it is not playing and show a toast instead. Most
 * button actions end by asking the container to show. The public setters let the owner push play,
 * sound and speed state back into the buttons.
 */
package com.zalrevio.libyingshi.player;

import android.content.Context;
import android.content.DialogInterface;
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
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;

public class PortraitPlaybackController extends FrameLayout implements IPlayerController {
    private TextView mTvTitle;
    private CheckedImageView mBtnSound;
    private CheckedImageView mBtnPlay;
    private ImageView mBtnBackward;
    private ImageView mBtnSpeed;
    private ImageView mBtnFullscreen;

    /**
     * Playback target and its container are both null until bindViews runs, so handlers null-check
     * them before touching playback.
     */
    private PlayerContainer mPlayerContainer;
    private PlayerView mPlayerView;
    /**
     * Receives close and orientation requests and is set only through setControllerCallback.
     */
    private IControllerCallback mControllerCallback;

    public PortraitPlaybackController(Context context) {
        this(context, null);
    }

    public PortraitPlaybackController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PortraitPlaybackController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with this as root and attachToRoot true makes the children descendants of this
        // view, so the findViewById lookups in initView find them. The layout must define all six
        // ids, or setListener fails on a null view.
        LayoutInflater.from(context).inflate(R.layout.layout_portrait_playback_controller, this, true);
        initView();
    }

    private void initView() {
        mTvTitle = findViewById(R.id.tv_title);
        mBtnSound = findViewById(R.id.btn_sound);
        mBtnPlay = findViewById(R.id.btn_play);
        mBtnBackward = findViewById(R.id.btn_backward);
        mBtnSpeed = findViewById(R.id.btn_speed);
        mBtnFullscreen = findViewById(R.id.btn_fullscreen);

        setListener();
    }

    private void setListener() {
        mTvTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A title tap is sent as a close request.
                if (mControllerCallback != null) {
                    mControllerCallback.onPlayerClose();
                }
            }
        });
        mBtnSound.setOnCheckedChangeListener(new CheckedImageView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckedImageView view, boolean checked) {
                // While paused, the toggle is flipped back with setChecked(!checked), so its state
                // keeps matching the unchanged sound setting.
                if (mPlayerView != null && !mPlayerView.isPlaying()) {
                    view.setChecked(!checked);
                    ToastUtils.toast(getContext(), "视频已暂停，无法调整音量");
                    return;
                }

                if (mPlayerView != null) {
                    // Checked means muted: checked true passes false to setOpenSound. With no
                    // bound player view the toggle is forced unchecked.
                    mPlayerView.setOpenSound(!checked);
                } else {
                    view.setChecked(false);
                }

                if (mPlayerContainer != null) {
                    mPlayerContainer.show();
                }
            }
        });
        mBtnPlay.setOnCheckedChangeListener(new CheckedImageView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckedImageView view, boolean checked) {
                if (mPlayerView != null) {
                    // Checked stands for the paused state: checking pauses and unchecking resumes.
                    // With no bound player view the button resets to unchecked.
                    if (checked) {
                        mPlayerView.pausePlayback();
                    } else {
                        mPlayerView.resumePlayback();
                    }
                } else {
                    view.setChecked(false);
                }

                if (mPlayerContainer != null) {
                    mPlayerContainer.show();
                }
            }
        });
        mBtnBackward.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPlayerView != null && !mPlayerView.isPlaying()) {
                    ToastUtils.toast(getContext(), "视频已暂停，无法进行该操作");
                    return;
                }

                if (mPlayerView != null) {
                    // Passes a negative offset of 10 to the player's seek, stepping playback
                    // backward.
                    mPlayerView.seekPlaybackSecond(-10);
                }

                if (mPlayerContainer != null) {
                    mPlayerContainer.show();
                }
            }
        });
        mBtnSpeed.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPlayerView != null && !mPlayerView.isPlaying()) {
                    ToastUtils.toast(getContext(), "视频已暂停，无法进行该操作");
                    return;
                }

                if (mPlayerView != null) {
                    new QMUIDialog.CheckableDialogBuilder(getContext())
                            .addItems(VideoSpeed.names(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The dialog row index maps straight to a VideoSpeed through
                                    // get, so the order of VideoSpeed.names() must match get's
                                    // indexing.
                                    VideoSpeed speed = VideoSpeed.get(i);

                                    mPlayerView.setVideoSpeed(speed, new IResultCallback<VideoSpeed>() {
                                        @Override
                                        public void onResult(VideoSpeed speed) {
                                            // The icon and container are updated only when the
                                            // player reports the applied speed back, not when the
                                            // row is tapped.
                                            mBtnSpeed.setImageResource(speed.iconResId);
                                            mPlayerContainer.show();
                                        }
                                    });

                                    // The dialog closes right after the request, without waiting
                                    // for the result callback.
                                    dialogInterface.dismiss();
                                }
                            })
                            .setCheckedIndex(mPlayerView.getVideoSpeed().index())
                            .show();
                }
            }
        });
        mBtnFullscreen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mControllerCallback != null && mPlayerView != null) {
                    // The request is sent only when both a callback and a player view are bound,
                    // while show on the container runs either way.
                    mControllerCallback.onToggleScreenOrientation(true);
                }
                if (mPlayerContainer != null) {
                    mPlayerContainer.show();
                }
            }
        });
    }

    @Override
    public void bindViews(PlayerContainer playerContainer, PlayerView playerView) {
        // Stores the references only, and a later call replaces the previous pair.
        this.mPlayerContainer = playerContainer;
        this.mPlayerView = playerView;
    }

    public void setControllerCallback(IControllerCallback callback) {
        this.mControllerCallback = callback;
    }

    public void setBtnPlayChecked(boolean checked) {
        this.mBtnPlay.setChecked(checked);
    }

    public void setBtnSoundChecked(boolean checked) {
        this.mBtnSound.setChecked(checked);
    }

    /**
     * Only swaps the icon. The player's actual speed is not changed here.
     */
    public void setBtnSpeed(VideoSpeed speed) {
        this.mBtnSpeed.setImageResource(speed.iconResId);
    }
}
