/*
 * Requests transient audio focus on the music stream and relays the outcome to an AudioListener,
 * which can later be abandoned. The AudioManager and the change listener are created on the first
 * request and then reused. Later focus changes therefore reach only the listener passed on that
 * first call, and later listeners get just the immediate result. releaseTheAudioFocus does nothing
 * before the first request.
 */
package com.zalrevio.plugin.maudioplayer;

import android.content.Context;
import android.media.AudioManager;

public class AudioFocusManager {

    private AudioManager mAudioManager;
    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener;

    public void requestTheAudioFocus(Context context, final AudioListener listener) {
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        if (mAudioFocusChangeListener == null) {
            mAudioFocusChangeListener = focusChange -> {
                // Any gain kind, ducking included, counts as focus, and any loss kind, including
                // transient and can-duck, counts as loss; other values are ignored.
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                        listener.audioFocus();
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        listener.audioFocusLoss();
                        break;
                    default:
                        break;
                }
            };
        }

        int result = mAudioManager.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        // Every request gives one immediate callback: audioFocus when granted, audioFocusLoss when
        // refused.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            //获取成功
            listener.audioFocus();
        } else {
            listener.audioFocusLoss();
        }
    }

    public void releaseTheAudioFocus() {
        if (mAudioManager != null && mAudioFocusChangeListener != null) {
            mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
        }
    }

    public interface AudioListener {

        void audioFocus();

        void audioFocusLoss();
    }
}
