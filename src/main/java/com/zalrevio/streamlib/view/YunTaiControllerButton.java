/*
 * An image button that reports a zoom-in or zoom-out press as ZOOM events, each carrying a small
 * JSON object. The zoom direction comes from the isZoomIn attribute, true by default, and is fixed
 * after construction. Touches are handled only after setControllerView has supplied a controller
 * view, which also makes the button visible. Before that, touches fall through to the image view's
 * default handling.
 */
package com.zalrevio.streamlib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.zalrevio.streamlib.R;
import com.zalrevio.streamlib.StreamEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云台缩放控制层，全屏用的控制层
 */
public class YunTaiControllerButton extends AppCompatImageView {

    private static final String TAG = "YunTaiControllerButton";
    /**
     * True means zoom in; read once from XML and sent with every event.
     */
    private boolean isZoomIn;
    private YunTaiControllerView mControllerView;


    public YunTaiControllerButton(Context context) {
        this(context, null);
    }

    public YunTaiControllerButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YunTaiControllerButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray mTypedArray = null;
            try {
                mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.YunTaiControllerButton);
                isZoomIn = mTypedArray.getBoolean(R.styleable.YunTaiControllerButton_isZoomIn, true);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (mTypedArray != null) {
                    mTypedArray.recycle();
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mControllerView == null) {
            // Without a controller view the button acts as a plain image view and posts nothing.
            return super.onTouchEvent(event);
        }
        // Only DOWN and UP post ZOOM, carrying isZoomIn and the action code; a CANCEL ends the
        // zoom as UP does, and MOVE is consumed without posting.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Marks the view pressed so a state-list drawable can show it; UP or CANCEL clears
                // it.
                setPressed(true);
                Log.d(TAG, "isZoomIn: "+isZoomIn + "ACTION_DOWN:");
                // Example payload for a zoom-out press: isZoomIn false and motionEvent 0, the
                // ACTION_DOWN code.
                JSONObject jsonObjectDown = new JSONObject();
                try {
                    jsonObjectDown.put("isZoomIn",isZoomIn);
                    jsonObjectDown.put("motionEvent", MotionEvent.ACTION_DOWN);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // 5：云台缩放触摸事件
                StreamEvent.post(StreamEvent.ZOOM, jsonObjectDown);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                Log.d(TAG, "isZoomIn: "+isZoomIn + "ACTION_UP:");
                setPressed(false);
                JSONObject jsonObjectUp = new JSONObject();
                try {
                    jsonObjectUp.put("isZoomIn",isZoomIn);
                    // Example release payload: motionEvent 1, the ACTION_UP code, sent for a
                    // CANCEL too.
                    jsonObjectUp.put("motionEvent", MotionEvent.ACTION_UP);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                StreamEvent.post(StreamEvent.ZOOM, jsonObjectUp);
                break;
        }
        // Every gesture is consumed without calling super once a controller view is set, so no
        // click listener fires.
        return true;
    }

    public void setControllerView(YunTaiControllerView controllerView) {
        // The controller is only checked for null in onTouchEvent.
        mControllerView = controllerView;
        setVisibility(VISIBLE);
    }

}
