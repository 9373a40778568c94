/*
 * Stand-in for LibVLC's VLCVideoLayout (org.videolan.android:libvlc-all, not loadable here): the
 * frame a MediaPlayer is attached to. Like the real layout it holds one full-size video surface,
 * which shows black: no video is drawn.
 */
package org.videolan.libvlc.util;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {

    /**
     * Only this constructor exists here; LibVLC's layout also has the two-argument one that XML
     * inflation calls.
     */
    public VLCVideoLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View surface = new View(context);
        surface.setBackgroundColor(Color.BLACK);
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
