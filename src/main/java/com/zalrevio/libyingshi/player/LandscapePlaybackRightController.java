/*
 * Slides a right-hand landscape panel in and out, showing either a playback record list or a speed
 * picker for a bound PlayerView. bindViews stores the player and container the listeners drive, so
 * nothing plays before it runs, and updateSpeedLayout needs it. Picking a list item starts that
 * record; picking a speed sends it to the player and hides the panel. showPlaybackList and
 * showVideoSpeed choose a child of the ShowHideLayout and slide in, while hide slides out and then
 * reports onClose through Callback. One ValueAnimator field is shared, so each slide replaces the
 * one before it.
 */
package com.zalrevio.libyingshi.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalrevio.libyingshi.R;
import com.zalrevio.streamlib.player.PlayerContainer;
import com.zalrevio.libyingshi.bean.VideoSpeed;
import com.zalrevio.streamlib.view.ShowHideLayout;
import com.videogo.openapi.bean.EZCloudRecordFile;
import com.videogo.openapi.bean.EZDeviceRecordFile;

import java.util.ArrayList;
import java.util.List;

public class LandscapePlaybackRightController extends FrameLayout implements IPlayerController {

    private ShowHideLayout mRightController;
    private LinearLayout mPlaybackListLayout;
    private TextView mPlaybackDate;
    private PlaybackListView mPlaybackListView;
    private RadioGroup mVideoSpeedLayout;
    private RadioButton mVideoSpeed16x;
    private RadioButton mVideoSpeed8x;
    private RadioButton mVideoSpeed4x;
    private RadioButton mVideoSpeed1x;
    private ImageView mBtnClose;
    /**
     * Holds the slide currently running so toggleVisible can stop it before starting the next one.
     */
    private ValueAnimator mAnimator;

    private PlayerContainer mPlayerContainer;
    private PlayerView mPlayerView;
    private Callback mCallback;
    /**
     * Kept in a field so updateSpeedLayout can detach and reattach this same listener around its
     * programmatic check.
     */
    private RadioGroup.OnCheckedChangeListener mVideoSpeedCheckedChangeListener;

    public LandscapePlaybackRightController(Context context) {
        this(context, null);
    }

    public LandscapePlaybackRightController(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public LandscapePlaybackRightController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Children must be inflated before initView runs, or its findViewById lookups would find
        // nothing.
        LayoutInflater.from(context).inflate(R.layout.layout_landscape_playback_right_controller, this, true);

        initView();
    }

    private void initView() {
        mRightController =  findViewById(R.id.right_controller);
        mPlaybackListLayout =  findViewById(R.id.playback_list_layout);
        mPlaybackDate =  findViewById(R.id.playback_date);
        mPlaybackListView =  findViewById(R.id.playback_list_view);
        mVideoSpeedLayout =  findViewById(R.id.video_speed_layout);
        mVideoSpeed16x =  findViewById(R.id.video_speed_16x);
        mVideoSpeed8x =  findViewById(R.id.video_speed_8x);
        mVideoSpeed4x =  findViewById(R.id.video_speed_4x);
        mVideoSpeed1x =  findViewById(R.id.video_speed_1x);
        mBtnClose =  findViewById(R.id.btn_close);

        setListener();
    }

    private void setListener() {
        // A negative position reports that the list has nothing left to play. Otherwise a cloud or
        // device record file starts playback and the container is shown, while any other item
        // type, such as the placeholder strings from bindViews, starts nothing.
        mPlaybackListView.setOnCheckChangedListener(new PlaybackListView.OnCheckChangedListener() {
            @Override
            public void onCheckChanged(int position, Object item) {

                if (mPlayerView != null) {
                    if (position < 0) {
                        if (mCallback != null) {
                            mCallback.onPlaybackAllFinish();
                        }
                    } else {
                        if (item instanceof EZCloudRecordFile) {
                            EZCloudRecordFile recordFile = (EZCloudRecordFile) item;
                            mPlayerView.startPlayback(recordFile);
                        } else if (item instanceof EZDeviceRecordFile) {
                            EZDeviceRecordFile recordFile = (EZDeviceRecordFile) item;
                            mPlayerView.startPlayback(recordFile);
                        }
                        mPlayerContainer.show();
                    }
                }

                // Runs on every check change once a container is bound, including the
                // negative-position case.
                if (mPlayerContainer != null) {
                    mPlayerContainer.setHandleEnabled(false);
                }
            }
        });

        mVideoSpeedCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (mPlayerView != null) {

                    // Maps the checked button's id to a speed; an id matching none of the four
                    // buttons leaves null, so no change is requested.
                    VideoSpeed videoSpeed = null;
                    if (checkedId == mVideoSpeed16x.getId()) {
                        videoSpeed = VideoSpeed.X16;
                    } else if (checkedId == mVideoSpeed8x.getId()) {
                        videoSpeed = VideoSpeed.X8;
                    } else if (checkedId == mVideoSpeed4x.getId()) {
                        videoSpeed = VideoSpeed.X4;
                    } else if (checkedId == mVideoSpeed1x.getId()) {
                        videoSpeed = VideoSpeed.X1;
                    }

                    if (videoSpeed != null) {
                        // Callback listeners are told only when the player's result callback runs,
                        // and they get the speed it passes back.
                        mPlayerView.setVideoSpeed(videoSpeed, new IResultCallback<VideoSpeed>() {
                            @Override
                            public void onResult(VideoSpeed videoSpeed) {
                                if (mCallback != null) {
                                    mCallback.onVideoSpeedChanged(videoSpeed);
                                }
                            }
                        });
                    }
                }

                // The panel slides away after any selection, even when no player is bound.
                hide();
            }
        };
        mVideoSpeedLayout.setOnCheckedChangeListener(mVideoSpeedCheckedChangeListener);

        mBtnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    /**
     * Stores the container and player for every listener, fills the list with twenty placeholder
     * items and checks the speed button for the player's current speed.
     */
    @Override
    public void bindViews(PlayerContainer playerContainer, PlayerView playerView) {
        mPlayerContainer = playerContainer;
        mPlayerView = playerView;

        // Placeholder entries shown until a real record list is supplied
        List<String> placeholderList = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            placeholderList.add(String.valueOf(i));
        }
        mPlaybackListView.setRecordFiles(placeholderList);

        updateSpeedLayout();
    }

    public void hide() {
        // The cast picks the View overload of show for the null argument; the show methods below
        // pass a real child instead.
        mRightController.show((View) null);

        toggleVisible(false);
    }

    public void showPlaybackList() {
        mRightController.show(mPlaybackListLayout);

        toggleVisible(true);
    }

    public void showVideoSpeed() {
        mRightController.show(mVideoSpeedLayout);

        toggleVisible(true);
    }

    /**
     * Slides the whole controller horizontally over 300 ms. Showing animates translationX from the
     * view's width to 0 and hiding animates it from 0 to the width, so with a width of 400 px a
     * show runs 400 down to 0 and the panel enters from the right.
     */
    private void toggleVisible(final boolean visible) {
        // A slide still running is dropped with its listeners, so an earlier hide cannot end
        // after this call and hide the panel again.
        if (mAnimator != null) {
            // Listeners are removed before cancel because cancel still delivers onAnimationEnd,
            // which for a hide would set GONE and fire onClose. Removing them also stops the
            // update listener from moving the view further.
            mAnimator.removeAllListeners();
            mAnimator.cancel();
        }
        ValueAnimator animator;
        if (visible) {
            animator = ValueAnimator.ofInt(getWidth(), 0);
        } else {
            animator = ValueAnimator.ofInt(0, getWidth());
        }
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int x = (int) animation.getAnimatedValue();
                setTranslationX(x);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // A show becomes visible as it starts so the view is on screen while it slides in;
                // a hide stays visible until it ends.
                if (visible) {
                    setVisibility(VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!visible) {
                    // Only a hide that runs to its end gets here, so onClose is reported once per
                    // completed hide.
                    setVisibility(GONE);

                    if (mCallback != null) {
                        mCallback.onClose();
                    }
                }
            }
        });
        mAnimator = animator;
        animator.start();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void initRecordList(List<?> recordList, int position, String dateString) {
        mPlaybackListView.setRecordFiles(recordList);
        // The position is checked right after the records are set, so it indexes the new list.
        mPlaybackListView.setItemChecked(position, true);
        mPlaybackDate.setText(dateString);
    }

    public void clearChecked() {
        mPlaybackListView.clearChecked();
    }

    public int getCheckedItemPosition() {
        return mPlaybackListView.getCheckedItemPosition();
    }

    /**
     * Advances the list's checked item when a record has finished playing.
     */
    public void onPlaybackPlayFinish() {
        mPlaybackListView.moveNext();
    }

    public void updateSpeedLayout() {
        // The listener is detached so the programmatic check below neither asks the player for a
        // speed nor hides the panel. For example, a current speed of X8 just checks the 8x button.
        mVideoSpeedLayout.setOnCheckedChangeListener(null);

        VideoSpeed currentVideoSpeed = mPlayerView.getVideoSpeed();
        switch (currentVideoSpeed) {
            case X1:
                mVideoSpeedLayout.check(mVideoSpeed1x.getId());
                break;
            case X4:
                mVideoSpeedLayout.check(mVideoSpeed4x.getId());
                break;
            case X8:
                mVideoSpeedLayout.check(mVideoSpeed8x.getId());
                break;
            case X16:
                mVideoSpeedLayout.check(mVideoSpeed16x.getId());
                break;
        }

        // Restores the same listener so later taps change the speed again.
        mVideoSpeedLayout.setOnCheckedChangeListener(mVideoSpeedCheckedChangeListener);
    }

    /**
     * onClose fires only after a hide slide ends, onVideoSpeedChanged when the player's result
     * callback reports a speed, and onPlaybackAllFinish when the list reports a negative position.
     */
    public interface Callback {

        void onClose();

        void onVideoSpeedChanged(VideoSpeed videoSpeed);

        void onPlaybackAllFinish();
    }
}
