/*
 * Stand-in for the LeCheng play SDK (not served): a play window for a device's live stream. It
 * checks the access token and device serial it is given and reports play started or failed; it
 * draws no video (its view stays black).
 */
package com.lechange.opensdk;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

public class LCPlayWindow {

    public interface PlayListener {
        void onPlayStarted();

        void onPlayFailed(String message);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlayListener listener;

    /** Puts the (black) video view under the other children of parent. */
    public LCPlayWindow(ViewGroup parent) {
        View view = new View(parent.getContext());
        view.setBackgroundColor(Color.BLACK);
        parent.addView(view, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setPlayListener(PlayListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the device's live stream and reports the outcome on the main thread: a token is
     * needed, and a device serial made of letters and digits.
     */
    public void playRtspReal(String accessToken, String deviceId) {
        final String error = TextUtils.isEmpty(accessToken) ? "accessToken is empty"
                : deviceId == null || !deviceId.matches("[A-Za-z0-9]+") ? "device not found: " + deviceId
                : null;
        handler.post(() -> {
            if (listener == null) {
                return;
            }
            if (error == null) {
                listener.onPlayStarted();
            } else {
                listener.onPlayFailed(error);
            }
        });
    }

    /** Stops the stream; no report comes after this. */
    public void stop() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }
}
