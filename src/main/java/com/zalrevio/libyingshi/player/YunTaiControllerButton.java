/*
 * Image button that runs a zoom command while held. A touch down sends a START action, and a
 * release or cancel sends STOP for the same command, both through the joystick view's execCommand.
 * isZoomIn comes from the XML attribute and defaults to true. Until setControllerView runs,
 * touches get the default image view handling.
 */
package com.zalrevio.libyingshi.player;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.zalrevio.libyingshi.R;
import com.videogo.openapi.EZConstants.EZPTZAction;
import com.videogo.openapi.EZConstants.EZPTZCommand;

/**
 * Zoom button of the pan-tilt panel: held down it zooms in (isZoomIn) or out through the joystick
 * view's command queue. It shows once a joystick is attached, i.e. on devices that can zoom.
 */
public class YunTaiControllerButton extends AppCompatImageView {
    private boolean isZoomIn = true;
    private YunTaiControllerView mControllerView;

    public YunTaiControllerButton(Context context) {
        this(context, null);
    }

    public YunTaiControllerButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YunTaiControllerButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // attrs is null when the button is built from code, and the zoom-in default then stands.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.YunTaiControllerButton);
            isZoomIn = a.getBoolean(R.styleable.YunTaiControllerButton_isZoomIn, true);
            // A TypedArray must be recycled after reading.
            a.recycle();
        }
    }

    public void setControllerView(YunTaiControllerView controllerView) {
        mControllerView = controllerView;
        // Attaching the joystick makes the button visible. Nothing in this class hides it again.
        setVisibility(VISIBLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mControllerView == null) {
            return super.onTouchEvent(event);
        }
        // The command is derived from isZoomIn on every event, so STOP always names the same
        // command that START began.
        EZPTZCommand command = isZoomIn ? EZPTZCommand.EZPTZCommandZoomIn : EZPTZCommand.EZPTZCommandZoomOut;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                mControllerView.execCommand(EZPTZAction.EZPTZActionSTART, command);
                break;
            case MotionEvent.ACTION_UP:
            // Cancel also sends STOP, so zooming does not go on when a parent takes over the
            // gesture.
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                mControllerView.execCommand(EZPTZAction.EZPTZActionSTOP, command);
                break;
        }
        // Consumes every event, so the up or cancel of the gesture reaches this button.
        return true;
    }
}
