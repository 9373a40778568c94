package com.tencent.rtmp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the LiteAV SDK view com.tencent.rtmp.ui.TXCloudVideoView (not served for the JVM):
 * a plain FrameLayout that holds the render surface. Nothing renders into it (no video stream), so
 * the surface is not drawn and the view shows black, as a video view with no frame yet does;
 * TRTCCloud.snapshotVideo draws it as it shows.
 */
public class TXCloudVideoView extends FrameLayout {
    /** Pinch zoom, on by default; libmysofttxrtc turns it off by reflection. */
    private boolean mEnableZoom = true;
    private TextureView videoView;

    public TXCloudVideoView(Context context) {
        this(context, null);
    }

    public TXCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getBackground() == null) setBackgroundColor(Color.BLACK);
    }

    public void addVideoView(TextureView view) {
        removeVideoView();
        videoView = view;
        addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return child != videoView && super.drawChild(canvas, child, drawingTime);
    }

    public void removeVideoView() {
        if (videoView != null) {
            removeView(videoView);
            videoView = null;
        }
    }
}
