/*
 * Portrait version of the talk panel that adds a visible close button and a controller callback.
 * onTalkStarting shows the starting state and asks the callback for the microphone permission.
 * onTalkStarted switches the panel to its running or press-to-talk state.
 */
package com.zalrevio.libyingshi.player;

import android.Manifest;
import android.content.Context;
import android.view.View;

import com.zalrevio.streamlib.player.IControllerCallback;

/**
 * Portrait talk panel under the player. Starting asks for RECORD_AUDIO with request code 1, whose
 * result starts the talk; the close button ends it.
 */
public class PortraitTalkController extends TalkControllerView {
    private IControllerCallback mControllerCallback;

    public PortraitTalkController(Context context) {
        super(context);
        mBtnTalkClose.setVisibility(VISIBLE);
        mBtnTalkClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mControllerCallback != null) {
                    // Ending the talk is left to the callback. The panel itself changes nothing on
                    // close.
                    mControllerCallback.onBottomControllerClose();
                }
            }
        });
    }

    /**
     * Without a callback, both the close button and the permission request do nothing.
     */
    public void setControllerCallback(IControllerCallback controllerCallback) {
        mControllerCallback = controllerCallback;
    }

    public void onTalkStarting() {
        onStarting();
        if (mControllerCallback != null) {
            mControllerCallback.onRequestPermissions(1, new String[]{Manifest.permission.RECORD_AUDIO});
        }
    }

    public void onTalkStarted() {
        onStarted();
    }
}
