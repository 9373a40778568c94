/*
 * Stand-in for LibVLC (org.videolan.android:libvlc-all, not loadable here: its native libraries
 * do not run on this JVM). Only the members the player calls; the options are not used. See
 * MediaPlayer for what playback does.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {

    public LibVLC(Context context, List<String> options) {
    }

    /**
     * Empty in this stub; in LibVLC it drops a reference to the native instance.
     */
    public void release() {
    }
}
