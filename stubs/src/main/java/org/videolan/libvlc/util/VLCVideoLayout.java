/*
 * Stand-in for LibVLC's VLCVideoLayout (org.videolan.android:libvlc-all, not loadable here): the
 * frame a MediaPlayer is attached to. It draws no video.
 */
package org.videolan.libvlc.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {

    public VLCVideoLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
