/*
 * Panel that shows the state of two-way voice talk with the camera. onStarting hides the speak
 * button. onStarted reads the bound player's device info and, on a half-duplex device, shows a
 * press-to-talk button. Touches on that button switch the device between speaking and listening
 * through setVoiceTalkStatus. bindViews must run before touches or onStarted have any effect.
 */
package com.zalrevio.libyingshi.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrevio.libyingshi.R;
import com.zalrevio.streamlib.player.PlayerContainer;
import com.videogo.openapi.EZConstants;

/**
 * Talk panel: shows whether two-way talk is starting or running. On a half-duplex device a
 * press-to-talk button switches the device between listening and speaking.
 */
public class TalkControllerView extends LinearLayout implements IPlayerController {
    /**
     * Protected so that subclasses can reach the player. It is null until bindViews, and every use
     * checks it.
     */
    protected PlayerView mPlayerView;
    private final TextView mTvTalkState;
    private final ImageView mBtnTalkSpeak;
    protected final ImageView mBtnTalkClose;

    public TalkControllerView(Context context) {
        this(context, null);
    }

    @SuppressLint("ClickableViewAccessibility")
    public TalkControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.yingshi_layout_talk_controller, this, true);
        mTvTalkState = findViewById(R.id.tv_talk_state);
        mBtnTalkSpeak = findViewById(R.id.btn_talk_speak);
        mBtnTalkClose = findViewById(R.id.btn_talk_close);
        mBtnTalkSpeak.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mPlayerView == null) {
                    // Returning false leaves the touch unconsumed while no player is bound.
                    return false;
                }
                int action = event.getActionMasked();
                // Down starts speaking. Up or cancel returns to listening, so speaking also stops
                // when a parent takes over the gesture.
                if (action == MotionEvent.ACTION_DOWN) {
                    v.setPressed(true);
                    mPlayerView.setVoiceTalkStatus(true);
                    mTvTalkState.setText("正在说话");
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    v.setPressed(false);
                    mPlayerView.setVoiceTalkStatus(false);
                    mTvTalkState.setText("按住说话");
                }
                // Consuming every event, moves included, keeps the up or cancel of this gesture
                // coming to this button.
                return true;
            }
        });
    }

    @Override
    public void bindViews(PlayerContainer container, PlayerView playerView) {
        mPlayerView = playerView;
    }

    public void onStarting() {
        mTvTalkState.setText("正在开启对讲…");
        mBtnTalkSpeak.setVisibility(GONE);
    }

    public void onStarted() {
        // With no player or no device info, the device is treated as full duplex and the speak
        // button stays hidden.
        boolean halfDuplex = mPlayerView != null && mPlayerView.getDeviceInfo() != null
                && mPlayerView.getDeviceInfo().isSupportTalk() == EZConstants.EZTalkbackCapability.EZTalkbackHalfDuplex;
        mTvTalkState.setText(halfDuplex ? "按住说话" : "对讲中");
        mBtnTalkSpeak.setVisibility(halfDuplex ? VISIBLE : GONE);
    }
}
