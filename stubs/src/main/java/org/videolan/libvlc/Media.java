/*
 * Stand-in for LibVLC's Media (org.videolan.android:libvlc-all, not loadable here): a media
 * source given by its Uri.
 */
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    final Uri uri;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    /**
     * Empty in this stub; in LibVLC it drops a reference to the native media.
     */
    public void release() {
    }
}
