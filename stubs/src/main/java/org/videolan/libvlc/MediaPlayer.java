/*
 * Stand-in for LibVLC's MediaPlayer (org.videolan.android:libvlc-all, not loadable here: its
 * native libraries do not run on this JVM). Only the members the player calls. play() opens the
 * media's source for real on a worker thread: a file that exists or a URL whose server answers
 * counts as playing, anything else raises EncounteredError. Playing, Paused and Stopped follow
 * the calls. No video is decoded or drawn. Events arrive on the main thread, as with LibVLC.
 */
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.videolan.libvlc.util.VLCVideoLayout;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

public class MediaPlayer {
    private static final int TIMEOUT_MS = 5000;

    public static class Event {
        /**
         * These are 1 to 4 here, not LibVLC's event codes, so compare types only through these
         * constants.
         */
        public static final int Playing = 1;
        public static final int Paused = 2;
        public static final int Stopped = 3;
        public static final int EncounteredError = 4;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private EventListener listener;
    private Uri uri;
    private VLCVideoLayout layout;
    private boolean opened;
    private boolean active;
    private boolean playing;
    private int volume = 100;
    /** Bumped by every stop or new media, so a late open result of an older source is dropped. */
    private int generation;

    /**
     * The LibVLC argument is ignored here; LibVLC's constructor builds the native player from it.
     */
    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * Only the layout is kept; the other arguments, which LibVLC uses to set up video output, are
     * ignored.
     */
    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles, boolean textureView) {
        this.layout = layout;
    }

    public void detachViews() {
        layout = null;
    }

    public synchronized void setMedia(Media media) {
        stopSilently();
        uri = media.uri;
    }

    public synchronized void play() {
        if (uri == null || playing || active && !opened) {
            return; // nothing set, already playing, or still opening
        }
        active = true;
        if (opened) {
            setPlaying();
            return;
        }
        final int gen = generation;
        final Uri source = uri;
        new Thread(() -> {
            boolean ok = canOpen(source);
            synchronized (MediaPlayer.this) {
                if (gen != generation || !active) {
                    return;
                }
                if (ok) {
                    opened = true;
                    setPlaying();
                } else {
                    active = false;
                    send(Event.EncounteredError);
                }
            }
        }, "vlc-open").start();
    }

    public synchronized void pause() {
        if (playing) {
            playing = false;
            send(Event.Paused);
        }
    }

    public synchronized void stop() {
        boolean wasActive = active;
        stopSilently();
        if (wasActive) {
            send(Event.Stopped);
        }
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    /**
     * The volume is only stored, and nothing is returned; LibVLC's setVolume sets the audio output
     * level and returns a status int.
     */
    public void setVolume(int volume) {
        this.volume = volume;
    }

    public synchronized void release() {
        stopSilently();
        listener = null;
        layout = null;
        uri = null;
    }

    private void stopSilently() {
        generation++;
        active = false;
        opened = false;
        playing = false;
    }

    private void setPlaying() {
        playing = true;
        send(Event.Playing);
    }

    /**
     * Only Playing, Paused, Stopped and EncounteredError are ever sent here; LibVLC also reports
     * events such as Opening, Buffering and EndReached.
     */
    private void send(int type) {
        final Event event = new Event(type);
        mainHandler.post(() -> {
            EventListener l = listener;
            if (l != null) {
                l.onEvent(event);
            }
        });
    }

    /** A file must exist and be readable; an http(s) URL must answer below 400; other URLs must accept a connection. */
    private static boolean canOpen(Uri source) {
        String scheme = source.getScheme();
        try {
            if (scheme == null || scheme.equals("file")) {
                File file = new File(source.getPath());
                return file.isFile() && file.canRead();
            }
            if (scheme.equals("http") || scheme.equals("https")) {
                HttpURLConnection conn = (HttpURLConnection) new URL(source.toString()).openConnection();
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                try {
                    return conn.getResponseCode() < 400;
                } finally {
                    conn.disconnect();
                }
            }
            if (source.getHost() == null || source.getPort() < 0 && defaultPort(scheme) < 0) {
                return false;
            }
            try (Socket socket = new Socket()) {
                int port = source.getPort() >= 0 ? source.getPort() : defaultPort(scheme);
                socket.connect(new InetSocketAddress(source.getHost(), port), TIMEOUT_MS);
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    private static int defaultPort(String scheme) {
        switch (scheme) {
            case "rtsp":
                return 554;
            case "rtmp":
                return 1935;
            default:
                return -1;
        }
    }
}
