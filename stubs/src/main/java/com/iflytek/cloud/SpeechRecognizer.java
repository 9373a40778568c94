/*
 * Stand-in for the iFlytek MSC SDK (not served): speech recognition is the SDK's cloud service's
 * work, which this replacement does not do. It records from the microphone for real with
 * AudioRecord (16 kHz, mono, 16 bit), reports the volume it measures, detects the start and end of
 * speech by loudness (vad_bos, vad_eos in ms), saves the recording as a WAV file at
 * asr_audio_path, and ends as the cloud does when it hears no words: error 10118.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {

    /** Code of the end without recognised words. */
    private static final int NO_MATCH = 10118;
    /** Codes of this stand-in: no app id registered, microphone unusable, already listening. */
    private static final int NO_APPID = 1;
    private static final int RECORD_FAILED = 2;
    private static final int BUSY = 3;

    private static final int RATE = 16000;
    /** Volume (0..30) from which a block counts as speech. */
    private static final int SPEECH_VOLUME = 5;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<>();
    /** The running session, null when idle. */
    private volatile Session session;

    /** One listening session's flags, so that a new session never revives an old recording. */
    private static class Session {
        volatile boolean stopped;
        volatile boolean cancelled;
    }

    private SpeechRecognizer() {
    }

    /** The listener hears on the main thread: 0 once a utility with an appid exists. */
    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        SpeechUtility utility = SpeechUtility.getUtility();
        // Always returns a recognizer and reports a missing appid through the listener with code
        // 1, whereas the iFlytek SDK's createRecognizer returns null when no SpeechUtility has
        // been created.
        int code = utility == null || utility.getParameter("appid") == null
                || utility.getParameter("appid").isEmpty() ? NO_APPID : 0;
        if (listener != null) {
            recognizer.main.post(() -> listener.onInit(code));
        }
        return recognizer;
    }

    public boolean setParameter(String key, String value) {
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
        return true;
    }

    /** An unset parameter reads as "". */
    public String getParameter(String key) {
        String value = params.get(key);
        return value == null ? "" : value;
    }

    public boolean isListening() {
        Session s = session;
        return s != null && !s.stopped;
    }

    /** Returns 0 when the session starts; its events come on the main thread. */
    public int startListening(RecognizerListener listener) {
        if (isListening()) {
            return BUSY;
        }
        final Session s = new Session();
        final int bos = intParam("vad_bos", 4000);
        final int eos = intParam("vad_eos", 1000);
        final String path = params.get("asr_audio_path");
        session = s;
        new Thread(() -> record(s, listener, bos, eos, path), "SpeechRecognizer").start();
        return 0;
    }

    /** Stops recording; the session ends with its result (10118: no words). */
    public void stopListening() {
        Session s = session;
        if (s != null) {
            s.stopped = true;
        }
    }

    /** Stops recording without any further event. */
    public void cancel() {
        Session s = session;
        if (s != null) {
            s.cancelled = true;
            s.stopped = true;
        }
    }

    public boolean destroy() {
        cancel();
        return true;
    }

    private int intParam(String key, int def) {
        try {
            return Integer.parseInt(params.get(key));
        } catch (RuntimeException e) {
            return def;
        }
    }

    private void record(Session s, RecognizerListener listener, int bos, int eos, String path) {
        AudioRecord recorder = null;
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        SpeechError error = new SpeechError(NO_MATCH, "没有匹配的结果");
        try {
            int size = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT), RATE / 5);
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("AudioRecord not initialized");
            }
            recorder.startRecording();
            post(s, listener::onBeginOfSpeech);
            short[] block = new short[RATE / 10];
            long heardMs = 0;
            long silentMs = 0;
            boolean speech = false;
            while (!s.stopped) {
                int n = recorder.read(block, 0, block.length);
                if (n < 0) {
                    throw new IllegalStateException("AudioRecord read " + n);
                }
                if (n == 0) {
                    continue;
                }
                byte[] data = new byte[n * 2];
                double sum = 0;
                for (int i = 0; i < n; i++) {
                    data[2 * i] = (byte) block[i];
                    data[2 * i + 1] = (byte) (block[i] >> 8);
                    sum += (double) block[i] * block[i];
                }
                pcm.write(data, 0, data.length);
                int volume = volume(Math.sqrt(sum / n));
                post(s, () -> listener.onVolumeChanged(volume, data));
                long ms = n * 1000L / RATE;
                heardMs += ms;
                if (volume >= SPEECH_VOLUME) {
                    speech = true;
                    silentMs = 0;
                } else {
                    silentMs += ms;
                }
                if (!speech && heardMs >= bos || speech && silentMs >= eos) {
                    break;
                }
            }
        } catch (RuntimeException e) {
            error = new SpeechError(RECORD_FAILED, "录音失败：" + e.getMessage());
        } finally {
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (RuntimeException ignored) {
                    // never started
                }
                recorder.release();
            }
        }
        if (path != null && !path.isEmpty() && error.getErrorCode() == NO_MATCH) {
            try {
                writeWav(new File(path), pcm.toByteArray());
            } catch (IOException e) {
                error = new SpeechError(RECORD_FAILED, "音频保存失败：" + e.getMessage());
            }
        }
        final SpeechError end = error;
        s.stopped = true;
        if (session == s) {
            session = null;
        }
        post(s, () -> listener.onError(end));
    }

    /** 0 for silence up to 30 for a full-scale signal, from the level in dB. */
    private static int volume(double rms) {
        double db = rms < 1 ? 0 : 20 * Math.log10(rms);
        return (int) Math.max(0, Math.min(30, (db - 30) / 2));
    }

    private void post(Session s, Runnable event) {
        main.post(() -> {
            if (!s.cancelled) {
                event.run();
            }
        });
    }

    private static void writeWav(File file, byte[] pcm) throws IOException {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            byte[] header = new byte[44];
            put(header, 0, "RIFF");
            putInt(header, 4, 36 + pcm.length);
            put(header, 8, "WAVEfmt ");
            putInt(header, 16, 16);
            header[20] = 1; // PCM
            header[22] = 1; // mono
            putInt(header, 24, RATE);
            putInt(header, 28, RATE * 2);
            header[32] = 2;
            header[34] = 16;
            put(header, 36, "data");
            putInt(header, 40, pcm.length);
            out.write(header);
            out.write(pcm);
        }
    }

    private static void put(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    private static void putInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }
}
