/*
 * A process-wide singleton that drives one AudioRecord and one MediaPlayer and answers each call
 * through a CallbackWrapper. Recording first writes a blank 44-byte placeholder; a background
 * thread then copies raw PCM after it until finishRecording stops the thread, releases the
 * recorder and fills in the header in place. Playback prepares a MediaPlayer and asks
 * AudioFocusManager for focus, starting only from the focus callback with the activity set through
 * setActivity. stopPlayer tears down the player, playPath and focus together, and public methods
 * are synchronized on the instance.
 */
package com.zalrevio.plugin.media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.zalrevio.core.base.CallbackWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Records the microphone to a WAV file (16-bit mono PCM) and plays an audio file, one of each at a
 * time. Positions and durations are in seconds, seekTo takes milliseconds; the getters give -1
 * when nothing records or plays.
 */
public class MediaUtils {

    /**
     * The sample rate used both by the recorder and in the rate fields of the header.
     */
    private static final int SAMPLE_RATE = 44100;
    /**
     * Space held blank at the start of the file and overwritten by writeWavHeader at the end.
     */
    private static final int HEADER_SIZE = 44;

    private static final MediaUtils INSTANCE = new MediaUtils();

    private Activity activity;

    private AudioRecord audioRecord;
    private Thread recordThread;
    private String recordPath;
    /**
     * volatile because the recording thread reads it in its loop without the lock; clearing it
     * ends that loop.
     */
    private volatile boolean recording;
    private volatile boolean recordPaused;
    /**
     * Written by the recording thread and read by getCurrentAmplitude without locking.
     */
    private volatile float amplitude;

    private MediaPlayer player;
    private AudioFocusManager focusManager;
    private String playPath;
    /**
     * Outlives each player: every new MediaPlayer gets this value before prepare.
     */
    private float volume = 1f;

    public static MediaUtils getInstance() {
        return INSTANCE;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @SuppressLint("MissingPermission")
    public synchronized void startRecording(String path, CallbackWrapper callback) {
        // Only one recording runs at a time; a second start fails with 1001 and leaves the running
        // one alone.
        if (recording) {
            callback.error(1001, "正在录制");
            return;
        }
        // Never smaller than 4096 bytes; getMinBufferSize returns a negative error code for
        // unsupported settings, and max lifts that to 4096 as well.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 4096);
        final OutputStream out;
        try {
            out = new FileOutputStream(path);
            // Reserves the header space with zeros, which writeWavHeader overwrites once the data
            // size is known.
            out.write(new byte[HEADER_SIZE]);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // A recorder that did not initialise cannot record, so the stream and the recorder are
            // released and the caller gets 1001.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                out.close();
                releaseRecorder();
                callback.error(1001, "录音初始化失败");
                return;
            }
            audioRecord.startRecording();
        } catch (Exception e) {
            // Any exception, such as the file failing to open, releases whatever recorder was
            // created and is reported through defError.
            releaseRecorder();
            callback.defError(e);
            return;
        }
        recordPath = path;
        // These fields are set only after the recorder has started, so a failed start leaves
        // recording false and a later start stays possible.
        recording = true;
        recordPaused = false;
        amplitude = 0;
        // The thread works on this local copy, so later changes to the audioRecord field do not
        // reach it.
        final AudioRecord record = audioRecord;
        final byte[] buffer = new byte[bufferSize];
        recordThread = new Thread(() -> {
            try {
                while (recording) {
                    // While paused the recorder is stopped, so the loop sleeps in 20 ms steps
                    // instead of calling read.
                    if (recordPaused) {
                        Thread.sleep(20);
                        continue;
                    }
                    // Only positive counts are written; AudioRecord.read reports errors as
                    // negative values, which add nothing to the file.
                    int read = record.read(buffer, 0, buffer.length);
                    if (read > 0) {
                        out.write(buffer, 0, read);
                        // Each block replaces the previous level, so a loud click in one block
                        // gives way to the level of the next block.
                        amplitude = peak(buffer, read);
                    }
                }
            } catch (Exception e) {
                // An I/O error or an interrupt ends the thread early; the file keeps what was
                // written, and the finally block still closes the stream.
                e.printStackTrace();
            } finally {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "MediaUtils-record");
        recordThread.start();
        // Success is reported once the thread is running, before any audio has been written.
        callback.success();
    }

    public synchronized void pauseRecord(CallbackWrapper callback) {
        if (!recording) {
            callback.error(-1, "请先开始录制");
            return;
        }
        // Sets the flag that parks the loop, then stops the recorder.
        recordPaused = true;
        audioRecord.stop();
        callback.success();
    }

    public synchronized void resumeRecord(CallbackWrapper callback) {
        if (!recording) {
            callback.error(-1, "请先开始录制");
            return;
        }
        // Capture restarts before the flag is cleared, so the loop only resumes reading from a
        // running recorder.
        audioRecord.startRecording();
        recordPaused = false;
        callback.success();
    }

    /** Stops recording, writes the WAV header and answers the file's path. */
    public synchronized void stopRecording(CallbackWrapper callback) {
        if (!recording) {
            callback.error(-1, "请先开始录制");
            return;
        }
        try {
            // finishRecording clears the recording flag before any I/O, so even when the header
            // write fails the session is over and a new start is allowed.
            callback.success(finishRecording());
        } catch (IOException e) {
            callback.defError(e);
        }
    }

    public synchronized void startPlaying(String path, CallbackWrapper callback) {
        // The same file on a paused or unstarted player resumes from its current position; if that
        // file is already playing, the call falls through and restarts it from the beginning.
        if (player != null && path.equals(playPath) && !player.isPlaying()) {
            startWithFocus(callback);
            return;
        }
        // Every other case first tears down the previous player and its audio focus.
        stopPlayer();
        // Only regular files on disk are accepted, so URLs and directories give 1001.
        if (!new File(path).isFile()) {
            callback.error(1001, "文件不存在");
            return;
        }
        try {
            player = new MediaPlayer();
            player.setDataSource(path);
            player.setVolume(volume, volume);
            // A natural end releases the player and the focus, so afterwards getDuration gives -1
            // and startPlaying on the same path loads the file again.
            player.setOnCompletionListener(mp -> stopPlayer());
            player.prepare();
        } catch (Exception e) {
            // Releases a half-built player, so the next call starts from a clean state.
            stopPlayer();
            callback.defError(e);
            return;
        }
        // playPath is set only after prepare succeeds, and the resume check at the top of this
        // method relies on that.
        playPath = path;
        startWithFocus(callback);
    }

    /** Starts once focus is granted; a refused request ends the playback with an error. */
    private void startWithFocus(CallbackWrapper callback) {
        final MediaPlayer current = player;
        // A one-slot array lets the anonymous listener clear the callback, so the caller is
        // answered once even if focus is granted again later.
        final CallbackWrapper[] pending = {callback};
        focusManager = new AudioFocusManager();
        focusManager.requestTheAudioFocus(activity, new AudioFocusManager.AudioListener() {
            @Override
            public void audioFocus() {
                synchronized (MediaUtils.this) {
                    // Ignores callbacks meant for a player that has since been stopped or
                    // replaced.
                    if (current != player) {
                        return;
                    }
                    // Focus that returns later restarts the player but no longer answers the
                    // caller, because pending[0] is already null.
                    player.start();
                    if (pending[0] != null) {
                        pending[0].success();
                        pending[0] = null;
                    }
                }
            }

            @Override
            public void audioFocusLoss() {
                synchronized (MediaUtils.this) {
                    if (current != player) {
                        return;
                    }
                    // A loss before the first start fails the call with 1001 and tears the player
                    // down; a loss after the start only pauses it.
                    if (pending[0] != null) {
                        pending[0].error(1001, "未获得音频焦点");
                        pending[0] = null;
                        stopPlayer();
                    } else if (player.isPlaying()) {
                        player.pause();
                    }
                }
            }
        });
    }

    public synchronized void onPause(CallbackWrapper callback) {
        if (player == null) {
            callback.error(-1, "请先开始播放");
            return;
        }
        // Pausing a player that is already paused does nothing and still succeeds.
        if (player.isPlaying()) {
            player.pause();
        }
        callback.success();
    }

    public synchronized void stopPlaying(CallbackWrapper callback) {
        // Succeeds even when nothing was playing.
        stopPlayer();
        callback.success();
    }

    /** Peak level of the last recorded block, 0 to 1. */
    public float getCurrentAmplitude() {
        // Read without the lock; -1 means no recording is running, which is distinct from silence
        // at 0.
        return recording ? amplitude : -1;
    }

    public synchronized float getCurrentPositionAudio() {
        // MediaPlayer reports milliseconds, so 1500 ms reads as 1.5.
        return player == null ? -1 : player.getCurrentPosition() / 1000f;
    }

    public synchronized float getDuration() {
        return player == null ? -1 : player.getDuration() / 1000f;
    }

    public synchronized void seekToAudio(int millis, CallbackWrapper callback) {
        if (player == null) {
            callback.error(-1, "请先开始播放");
            return;
        }
        // No range check; the value goes to MediaPlayer exactly as given.
        player.seekTo(millis);
        callback.success();
    }

    /** Sets the volume of this and every later playback. */
    public synchronized void setVolume(float volume, CallbackWrapper callback) {
        this.volume = volume;
        if (player != null) {
            // The same value is applied to the left and the right channel, with no range check.
            player.setVolume(volume, volume);
        }
        callback.success();
    }

    /** Stops recording (keeping what was recorded) and playing. */
    public synchronized void release(CallbackWrapper callback) {
        // Unlike stopRecording, a failed header write is only logged here, and the callback may be
        // null.
        if (recording) {
            try {
                finishRecording();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        stopPlayer();
        if (callback != null) {
            callback.success();
        }
    }

    /** Ends the recording thread and the recorder, then writes the header; gives the path. */
    private String finishRecording() throws IOException {
        // Clearing the flag first lets the thread's loop exit after its current read.
        recording = false;
        try {
            // Waits up to 2 s for the thread to finish writing and close its stream before the
            // header measures the file length.
            recordThread.join(2000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and carries on with the cleanup, so the recorder is
            // still released.
            Thread.currentThread().interrupt();
        }
        releaseRecorder();
        recordThread = null;
        writeWavHeader(recordPath);
        return recordPath;
    }

    private void releaseRecorder() {
        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (IllegalStateException ignored) {
                // never started
            }
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * Private but synchronized, because the completion listener calls it from the player's
     * callback and not through a public method.
     */
    private synchronized void stopPlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Clearing playPath together with the player stops the resume check in startPlaying from
        // matching a released player.
        playPath = null;
        if (focusManager != null) {
            focusManager.releaseTheAudioFocus();
            focusManager = null;
        }
    }

    private static float peak(byte[] pcm, int length) {
        int max = 0;
        // Reads little-endian 16-bit samples, with the low byte unsigned and the high byte
        // carrying the sign; a trailing odd byte is skipped.
        for (int i = 0; i + 1 < length; i += 2) {
            // The bytes 0x00, 0x40 give 16384, a level of about 0.5; -32768 widens to int and its
            // abs is 32768, which the cap below holds at 1.
            max = Math.max(max, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
        }
        return Math.min(1f, max / 32767f);
    }

    /** Fills in the 44-byte RIFF/WAVE header for the PCM data that follows it. */
    private static void writeWavHeader(String path) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
            // Everything after the 44 header bytes is sample data, so a 2-second recording has 2 ×
            // 88200 = 176400 data bytes.
            long dataSize = file.length() - HEADER_SIZE;
            // Mono 16-bit audio takes 2 bytes per sample, so 44100 samples per second come to
            // 88200 bytes per second.
            int byteRate = SAMPLE_RATE * 2;
            byte[] h = new byte[HEADER_SIZE];
            putAscii(h, 0, "RIFF");
            // The RIFF chunk size counts the file minus its first 8 bytes: the data plus the 36
            // header bytes that follow those 8.
            putInt(h, 4, (int) (dataSize + 36));
            putAscii(h, 8, "WAVE");
            putAscii(h, 12, "fmt ");
            // The fmt chunk is 16 bytes long for plain PCM; the next two shorts are format 1 (PCM)
            // and a channel count of 1.
            putInt(h, 16, 16);
            putShort(h, 20, 1);
            putShort(h, 22, 1);
            putInt(h, 24, SAMPLE_RATE);
            putInt(h, 28, byteRate);
            // Block align is 2 bytes, one mono 16-bit frame, followed by 16 bits per sample.
            putShort(h, 32, 2);
            putShort(h, 34, 16);
            putAscii(h, 36, "data");
            putInt(h, 40, (int) dataSize);
            // Only the first 44 bytes are overwritten; the audio after them stays in place.
            file.seek(0);
            file.write(h);
        }
    }

    private static void putAscii(byte[] b, int at, String s) {
        // Always writes exactly four characters, the length of every chunk tag used here, each cut
        // to its low byte.
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    /**
     * Little-endian with the low half first, so 88200 (0x00015888) goes out as the bytes 88 58 01
     * 00.
     */
    private static void putInt(byte[] b, int at, int v) {
        putShort(b, at, v);
        putShort(b, at + 2, v >>> 16);
    }

    private static void putShort(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >>> 8);
    }
}
