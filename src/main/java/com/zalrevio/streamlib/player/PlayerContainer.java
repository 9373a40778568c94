/*
 * Touch area that toggles the player controls child on each finger-down and hides it automatically
 * four seconds after show. Touch handling can be switched off so that open panels are not
 * dismissed. setHandleEnabled, show and hide all cancel any pending auto-hide first.
 */
package com.zalrevio.streamlib.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.zalrevio.streamlib.R;

public class PlayerContainer extends FrameLayout {
    private View mControllerView;
    private boolean isShow;
    private boolean handleEnabled = true;

    public PlayerContainer(Context context) {
        this(context, null);
    }

    public PlayerContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A single shared Runnable instance, so removeCallbacks can cancel exactly the hide that was
     * posted.
     */
    private Runnable hideRunnable = this::hide;

    @Override
    protected void onDetachedFromWindow() {
        if (hideRunnable != null) {
            removeCallbacks(hideRunnable);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mControllerView = findViewById(R.id.player_controller);
        // Controls start visible after inflation, but no auto-hide is scheduled until show is
        // called.
        isShow = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (handleEnabled) {
            int action = event.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    if (isShow) {
                        hide();
                    } else {
                        show();
                    }
                    break;
                default:
            }
        }
        return super.onTouchEvent(event);
    }

    public void show() {
        isShow = true;
        mControllerView.setVisibility(VISIBLE);
        setHandleEnabled(true);
        // Because setHandleEnabled has removed any earlier hide, repeated show calls restart the
        // four-second timer instead of stacking.
        postDelayed(hideRunnable, 4000);
    }

    public void hide() {
        isShow = false;
        mControllerView.setVisibility(INVISIBLE);
        // Re-enables tap handling, so a closed panel does not leave the container ignoring
        // touches.
        setHandleEnabled(true);
    }

    public void setHandleEnabled(boolean handleEnabled) {
        this.handleEnabled = handleEnabled;
        removeCallbacks(hideRunnable);
    }
}
