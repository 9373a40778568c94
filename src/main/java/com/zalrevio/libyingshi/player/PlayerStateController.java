/*
 * Overlay on the player that switches its visible state by passing one child view to
 * ShowHideLayout's show. The states are: a progress view while starting, a play button after
 * stopping, a tip text, or the recording time. bindViews supplies the player view and container
 * that the play button restarts; before that call, the button does nothing.
 */
package com.zalrevio.libyingshi.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrevio.libyingshi.R;
import com.zalrevio.streamlib.player.PlayerContainer;
import com.zalrevio.streamlib.view.ShowHideLayout;

/**
 * Overlay on the player that shows one state at a time: loading, stopped (a replay button), a
 * tip, or the recording time.
 */
public class PlayerStateController extends ShowHideLayout implements IPlayerController {
    private LinearLayout mViewProgress;
    private TextView mTvTip;
    private TextView mTvRecordTip;
    private ImageView mBtnPlay;

    private PlayerContainer mPlayerContainer;
    private PlayerView mPlayerView;

    public PlayerStateController(Context context) {
        this(context, null);
    }

    public PlayerStateController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerStateController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.yingshi_layout_player_state_controller, this, true);
        mViewProgress = findViewById(R.id.view_progress);
        mBtnPlay = findViewById(R.id.btn_play);
        mTvTip = findViewById(R.id.tv_tip);
        mTvRecordTip = findViewById(R.id.tv_record_tip);
        mBtnPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each reference is checked separately, so a tap before bindViews is ignored
                // rather than crashing.
                if (mPlayerView != null) {
                    // Restarts the live view and then shows the container again.
                    mPlayerView.startRealPlay();
                }
                if (mPlayerContainer != null) {
                    mPlayerContainer.show();
                }
            }
        });
    }

    @Override
    public void bindViews(PlayerContainer container, PlayerView playerView) {
        mPlayerContainer = container;
        mPlayerView = playerView;
    }

    public void setStart() {
        show(mViewProgress);
    }

    public void setStop() {
        show(mBtnPlay);
    }

    public void setSuccess() {
        // Passes no child, for use once playback is running. The cast picks which show overload
        // receives the null.
        show((View) null);
    }

    public void setTip(String tip) {
        show(mTvTip);
        // The tip view is shown first and then given its text. setRecord below follows the same
        // order.
        mTvTip.setText(tip);
    }

    public void setRecord(String recordTime) {
        show(mTvRecordTip);
        mTvRecordTip.setText(recordTime);
    }

    public void hideRecord() {
        // Hides only the record text directly, without calling show, so the other views keep their
        // current visibility.
        mTvRecordTip.setVisibility(GONE);
    }
}
