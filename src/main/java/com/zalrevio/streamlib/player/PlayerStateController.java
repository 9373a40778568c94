/*
 * Shows one playback-state overlay at a time over the video: a progress view while starting, a
 * play button when stopped, a tip or record message, or no single view once playing succeeds. The
 * owner calls the set methods as playback state changes. bindViews supplies the player and
 * container that the play button acts on.
 */
package com.zalrevio.streamlib.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrevio.streamlib.R;
import com.zalrevio.streamlib.view.ShowHideLayout;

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
        LayoutInflater.from(context).inflate(R.layout.stream_layout_player_state_controller, this, true);
        initView();
    }

    private void initView() {
        mViewProgress = findViewById(R.id.view_progress);
        mBtnPlay = findViewById(R.id.btn_play);
        // Shares its id with the bars' play buttons, whose saved state it cannot read, so it keeps
        // out of saving and restoring.
        mBtnPlay.setSaveFromParentEnabled(false);
        mTvTip = findViewById(R.id.tv_tip);
        mTvRecordTip = findViewById(R.id.tv_record_tip);
        setListener();
    }

    private void setListener() {
        // This also works before bindViews, because each target is null-checked and an unbound
        // click does nothing. Playback restarts through startRealPlay, which rebuilds the stream
        // after an error and otherwise resumes it.
        mBtnPlay.setOnClickListener(v -> {
            if (mPlayerView != null) {
                mPlayerView.startRealPlay();
            }
            if (mPlayerContainer != null) {
                mPlayerContainer.show();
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
        // The cast makes the null argument pick the View overload of show, so no state view is
        // passed as the one to show.
        show((View) null);
    }

    public void setTip(CharSequence tipText) {
        // The text is set after show, so the tip view is chosen even when the same text is shown
        // again.
        show(mTvTip);
        mTvTip.setText(tipText);
    }

    public void setRecord(CharSequence recordText) {
        show(mTvRecordTip);
        mTvRecordTip.setText(recordText);
    }

    public void hideRecord() {
        // Sets the record tip to GONE directly rather than passing another view to show.
        mTvRecordTip.setVisibility(GONE);
    }
}
