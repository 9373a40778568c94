/*
 * A round direction pad for pan-tilt control: a knob image follows the finger inside a circle and
 * the pad lights the quarter it points into. Touches move targetPoint, clamped to anchorRadius,
 * and each move then picks one of four quarter regions built in onMeasure, calling
 * onDirectionChanged when the quarter changes. On lift or cancel onFinish gets the last direction
 * and the knob animates back to the centre. setPlayerView installs a listener that turns these
 * callbacks into StreamEvent posts unless the player's options turn PTZ off.
 */
package com.zalrevio.streamlib.view;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.zalrevio.streamlib.R;
import com.zalrevio.streamlib.StreamEvent;
import com.zalrevio.streamlib.bean.OptionsParams;
import com.zalrevio.streamlib.player.PlayerHelper;
import com.zalrevio.streamlib.player.PlayerView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云台控制层
 */
public class YunTaiControllerView extends View {

    /**
     * Direction codes double as indexes into regions; -1 means no direction.
     */
    public static final int LEFT = 0;
    public static final int UP = 1;
    public static final int RIGHT = 2;
    public static final int DOWN = 3;

    private static final String TAG = "YunTaiControllerView";

    /**
     * Decoded once per view from either the landscape or the portrait set; the end bitmaps replace
     * the direction overlays while isMoveError is set.
     */
    private final Bitmap bgBitmap;
    private final Bitmap pointBitmap;
    private final Bitmap leftBitmap;
    private final Bitmap leftendBitmap;
    private final Bitmap upBitmap;
    private final Bitmap upendBitmap;
    private final Bitmap rightBitmap;
    private final Bitmap rightendBitmap;
    private final Bitmap downBitmap;
    private final Bitmap downendBitmap;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    /**
     * originPoint is the centre of the pad; targetPoint is where the knob centre is drawn, kept
     * within anchorRadius of it.
     */
    private final PointF originPoint = new PointF();
    private final PointF targetPoint = new PointF();
    private final Region[] regions = new Region[4];
    private ValueAnimator resetPointAnim;
    private OnChangedListener onChangedListener;
    /**
     * scale maps bitmap pixels to view pixels; anchorRadius is the farthest the knob centre may
     * move from the centre so the knob stays inside the pad.
     */
    private float scale;
    private float anchorRadius;
    /**
     * Current direction index, or -1 before a direction is chosen and after a release.
     */
    private int touchRegionDirection = -1;
    private boolean isRegionsInitialized;
    private boolean isEnable = true;
    private boolean isLandscape;
    private String mHint = "";
    private Toast mToast;
    private boolean isMoveError;

    public YunTaiControllerView(Context context) {
        this(context, null);
    }

    public YunTaiControllerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YunTaiControllerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray mTypedArray = null;
            try {
                mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.LandscapeStyle);
                isLandscape = mTypedArray.getBoolean(R.styleable.LandscapeStyle_isLandscape, false);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (mTypedArray != null) {
                    mTypedArray.recycle();
                }
            }
        }
        // The orientation is fixed at construction, so switching it needs a new view.
        if (isLandscape) {//横屏
            bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.live_platform_transverse_handle_normal);
            pointBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.live_platform_transverse_normal_point);
            leftBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.live_platform_transverse_handle_left);
            leftendBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.live_platform_transverse_handle_leftend);
            upBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.live_platform_transverse_handle_up);
            upendBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.live_platform_transverse_handle_upend);
            rightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.live_platform_transverse_handle_right);
            rightendBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.live_platform_transverse_handle_rightend);
            downBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.live_platform_transverse_handle_down);
            downendBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.live_platform_transverse_handle_downend);
        } else {//竖屏
            bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.live_platform_handle_normal);
            pointBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.live_platform_normal_point);
            leftBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.live_platform_handle_left);
            leftendBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.live_platform_handle_leftend);
            upBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.live_platform_handle_up);
            upendBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.live_platform_handle_upend);
            rightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.live_platform_handle_right);
            rightendBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.live_platform_handle_rightend);
            downBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.live_platform_handle_down);
            downendBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.live_platform_handle_downend);
        }
    }

    /**
     * Stops the return animation so it no longer redraws a view that has left the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (resetPointAnim != null) {
            resetPointAnim.cancel();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The pad is square, sized to the smaller of the two offered sizes, for example 300 when
        // offered 300 by 500.
        int size = Math.min(MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec));
        // getMeasuredWidth still holds the previous size here, so regions are rebuilt only when
        // the size changes.
        if (size != getMeasuredWidth()) {
            isRegionsInitialized = false;
        }
        setMeasuredDimension(size, size);

        // Worked example: size 300 and a 150-pixel-wide background give scale 2; a 40-pixel knob
        // is then 80 wide and anchorRadius is (300 - 80) / 2 = 110.
        scale = 1.0f * size / bgBitmap.getWidth();
        matrix.setScale(scale, scale);
        anchorRadius = (size - pointBitmap.getWidth() * scale) / 2;
        originPoint.set(size / 2f, size / 2f);
        // Each measure pass puts the knob back in the centre.
        targetPoint.set(originPoint);

        // Regions are built again only when the measured size changes.
        if (!isRegionsInitialized) {
            RectF rectF = new RectF();
            rectF.set(0, 0, size, size);

            Path path = new Path();
            for (int i = 0; i < regions.length; i++) {
                path.reset();
                // Android arcs start at 3 o'clock and run clockwise, so i = 0 covers 135 to 225
                // degrees (left), 1 covers 225 to 315 (up), 2 covers 315 to 45 (right) and 3
                // covers 45 to 135 (down), matching the direction constants.
                path.addArc(rectF, 135 + 90 * i, 90);
                // Closing through the centre makes each path a pie quarter of the pad.
                path.lineTo(originPoint.x, originPoint.y);
                path.close();

                RectF bounds = new RectF();
                path.computeBounds(bounds, true);

                Region region = new Region();
                // Region.setPath needs a clip region; the path's own bounds keep the whole
                // quarter.
                region.setPath(path, new Region((int) bounds.left, (int) bounds.top,
                        (int) bounds.right, (int) bounds.bottom));
                regions[i] = region;
            }

            isRegionsInitialized = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Layers are drawn in order: background, then the lit direction overlay if any, then the
        // knob on top.
        canvas.drawBitmap(bgBitmap, matrix, paint);
        switch (touchRegionDirection) {
            case LEFT:
                canvas.drawBitmap(isMoveError? leftendBitmap: leftBitmap, matrix, paint);
                break;
            case UP:
                canvas.drawBitmap(isMoveError? upendBitmap: upBitmap, matrix, paint);
                break;
            case RIGHT:
                canvas.drawBitmap(isMoveError? rightendBitmap: rightBitmap, matrix, paint);
                break;
            case DOWN:
                canvas.drawBitmap(isMoveError? downendBitmap: downBitmap, matrix, paint);
                break;
        }
        canvas.save();
        // Shifts by half the scaled knob size so its centre sits on targetPoint; the matrix then
        // scales the bitmap from that corner.
        canvas.translate(targetPoint.x - pointBitmap.getWidth() * scale / 2,
                targetPoint.y - pointBitmap.getHeight() * scale / 2);
        canvas.drawBitmap(pointBitmap, matrix, paint);
        canvas.restore();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops the return animation so it no longer overwrites the knob
                // position.
                if (resetPointAnim != null) {
                    resetPointAnim.cancel();
                }

                // Region checks and redraws happen only when the knob actually moved.
                if (refreshPoint(event.getX(), event.getY())) {
                    calculateTouchRegion();

                    invalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (refreshPoint(event.getX(), event.getY())) {
                    calculateTouchRegion();

                    invalidate();
                }

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (onChangedListener != null) {
                    // onFinish gets the direction before resetPoint clears it to -1, so a release
                    // that never left the 50-pixel dead zone reports -1.
                    onChangedListener.onFinish(touchRegionDirection);
                }

                resetPoint();
                break;
        }
        // All touches are consumed, so the view keeps receiving the MOVE and UP events of a
        // gesture it started.
        return true;
    }

    private boolean refreshPoint(float x, float y) {
        // Moves of 5 pixels or less on both axes are ignored and return false, so nothing is
        // redrawn.
        if (Math.abs(targetPoint.x - x) > 5 || Math.abs(targetPoint.y - y) > 5) {
            double distanceFromOrigin = Math.sqrt(
                    Math.pow(x - originPoint.x, 2) + Math.pow(y - originPoint.y, 2));

            // Outside the circle the point is pulled back along the same ray: with origin
            // (150,150), radius 110 and a touch at (370,150), distance 220 gives (110 * 220 / 220
            // + 150, 150) = (260, 150).
            if (distanceFromOrigin > anchorRadius) {
                float realX = (float) (anchorRadius * (x - originPoint.x)
                        / distanceFromOrigin + originPoint.x);
                float realY = (float) (anchorRadius * (y - originPoint.y)
                        / distanceFromOrigin + originPoint.y);

                targetPoint.set(realX, realY);
            } else {
                targetPoint.set(x, y);
            }

            return true;
        }

        return false;
    }

    private void calculateTouchRegion() {
        for (int i = 0; i < regions.length; i++) {
            // A direction is taken only when the knob is more than 50 pixels from the centre;
            // inside that distance the previous direction stays.
            if (regions[i].contains((int) targetPoint.x, (int) targetPoint.y)
                    && Math.sqrt(Math.pow(targetPoint.x - originPoint.x, 2)
                    + Math.pow(targetPoint.y - originPoint.y, 2)) > 50) {
                if (touchRegionDirection != i) {
                    if (onChangedListener != null) {
                        // Called before the field changes, with the old value first; the first
                        // change of a gesture passes -1 as lastDirection.
                        onChangedListener.onDirectionChanged(touchRegionDirection, i);
                    }

                    touchRegionDirection = i;
                }
                // The quarters share their edges, so the first matching index wins.
                break;
            }
        }
    }

    private void resetPoint() {
        // Cleared at once, so the next draw shows no direction overlay while the knob travels
        // back.
        touchRegionDirection = -1;

        resetPointAnim = ValueAnimator.ofObject(new TypeEvaluator<PointF>() {
            // One PointF is reused for every frame; the update listener copies it into targetPoint
            // straight away.
            private PointF temp = new PointF();

            @Override
            public PointF evaluate(float fraction, PointF startValue, PointF endValue) {
                float x = startValue.x + (endValue.x - startValue.x) * fraction;
                float y = startValue.y + (endValue.y - startValue.y) * fraction;
                temp.set(x, y);

                return temp;
            }

        }, targetPoint, originPoint);
        // The knob takes 200 ms to return from the release point to the centre, redrawing on each
        // frame.
        resetPointAnim.setDuration(200);
        resetPointAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                targetPoint.set((PointF) animation.getAnimatedValue());
                invalidate();
            }
        });
        resetPointAnim.start();
        // Also clears the error look for the next gesture.
        setMoveError(false);
    }

    /**
     * 四方阵转动状态监听
     *
     * @param onChangedListener OnChangedListener
     */
    public void setOnChangedListener(OnChangedListener onChangedListener) {
        this.onChangedListener = onChangedListener;
    }

    public void setMoveError(boolean isError) {
        // Only stored; it takes effect at the next redraw, such as on the next move.
        isMoveError = isError;
    }

    public interface OnChangedListener {

        /**
         * 方向标志变化回调
         *
         * @param lastDirection 上一次的方向标志，-1为初始状态，需要注意回调时序
         * @param newDirection  当前方向
         */
        void onDirectionChanged(int lastDirection, int newDirection);

        /**
         * 手指离开屏幕回调
         *
         * @param direction 方向标志，-1为初始状态，拨动不在有效范围内
         */
        void onFinish(int direction);
    }

    public void setEnable(boolean isEnable, String hint) {
        this.isEnable = isEnable;
        this.mHint = hint;
    }

    /**
     * Replaces any listener set earlier. The options are read once here; while PTZ is disabled
     * each callback only shows the tip and posts nothing. ACTIONS_CHANGE carries both directions,
     * ACTIONS_FINISH the final one, -1 if none.
     */
    public void setPlayerView(PlayerView playerView) {
        // Captured by both callbacks; with null options every callback posts its event.
        OptionsParams optionsParams = playerView.getOptionsParams();
        //云台接管
        setOnChangedListener(new OnChangedListener() {
            @Override
            public void onDirectionChanged(int lastDirection, int newDirection) {


                if (optionsParams != null && !optionsParams.isEnablePtz()) {
                    PlayerHelper.toast(getContext(), optionsParams.getUnablePtzTips());
                    return;
                }

                // Example payload when a touch first turns right: lastDirection -1, newDirection
                // 2.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("lastDirection", lastDirection);
                    jsonObject.put("newDirection", newDirection);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // 3：云台方向变化事件
                StreamEvent.post(StreamEvent.ACTIONS_CHANGE, jsonObject);
                Log.d(TAG, "lastDirection: "+lastDirection + "newDirection:"+newDirection);
            }

            @Override
            public void onFinish(int direction) {
                // Unlike the change event, the final direction is posted as a bare int rather than
                // wrapped in JSON.
                if (optionsParams != null && !optionsParams.isEnablePtz()) {
                    PlayerHelper.toast(getContext(), optionsParams.getUnablePtzTips());
                    return;
                }
                // 4：云台操作结束事件
                StreamEvent.post(StreamEvent.ACTIONS_FINISH, direction);
                Log.d(TAG, "onFinish/direction:"+direction);
            }
        });
    }
}
