/*
 * Draws a square joystick that steers a camera's pan-tilt through EZOpenSDK. A touch moves a dot
 * clamped to a circle, and the dot's position selects one of four 90-degree wedges or a central
 * dead zone; each change is reported to an OnChangedListener. setPlayerView installs a listener
 * that turns those changes into START and STOP actions for execCommand. execCommand queues them to
 * a CommandHandler thread, which calls controlPTZ in order and posts direction results into
 * isMoveError, where onDraw uses them to pick the "end" bitmaps. The thread starts with the first
 * queued command and is released on detach.
 */
package com.zalrevio.libyingshi.player;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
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
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.zalrevio.libyingshi.R;
import com.zalrevio.libyingshi.bean.StartParams;
import com.zalrevio.libyingshi.util.ToastUtils;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZConstants.EZPTZAction;
import com.videogo.openapi.EZConstants.EZPTZCommand;
import com.videogo.openapi.EZOpenSDK;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import timber.log.Timber;

public class YunTaiControllerView extends View {
    /**
     * The four constants are indices into regions and follow the wedge order built in onMeasure:
     * i=0 spans 135-225 degrees (left), 1 spans 225-315 (up, since screen y grows downward), 2
     * spans 315-45 (right), 3 spans 45-135 (down).
     */
    public final static int LEFT = 0;
    public final static int UP = 1;
    public final static int RIGHT = 2;
    public final static int DOWN = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    //平台原点，触摸点
    private final PointF originPoint = new PointF(), targetPoint = new PointF();
    //平台的区域，用来区分属于哪个方向
    private final Region[] regions = new Region[4];
    //当前触摸点属于哪个方位，-1表示未属于任何方位
    private int touchRegionDirection = -1;
    //平台的缩放比、锚点半径，是否已经划分方位，是否检测到错误
    private float scale, anchorRadius;
    private boolean isRegionsInitialized, isMoveError;
    //方向改变/结束监听器
    private OnChangedListener onChangedListener;
    private ValueAnimator resetPointAnim; //圆点回归动画
    /**
     * Created by execCommand the first time a command passes the pause check, then released and
     * cleared on detach; a command after reattaching starts a fresh thread.
     */
    private CommandHandler mCommandHandler;
    private PlayerView mPlayerView;
    /**
     * Command of the last action queued through execCommand, START or STOP alike; setEnable(false)
     * sends STOP for it and clears it.
     */
    private EZConstants.EZPTZCommand latestCommand;
    /**
     * Taken from the player in setPlayerView and read on the command thread for the device serial
     * and camera number.
     */
    private StartParams mStartParams;

    /**
     * While false, execCommand rejects START actions and shows mHint, or a default text when mHint
     * is empty; STOP still goes through.
     */
    private boolean isEnable = true;
    private String mHint = "";

    /**
     * All ten are chosen once in the constructor by isLandscape; bgBitmap's width sets scale, and
     * pointBitmap's size sets the dot's drawn size and anchorRadius.
     */
    private final Bitmap bgBitmap, pointBitmap, leftBitmap, leftendBitmap, upBitmap, upendBitmap, rightBitmap, rightendBitmap, downBitmap, downendBitmap;
    //是否是横屏样式
    private boolean isLandscape;

    public YunTaiControllerView(Context context) {
        this(context, null);
    }

    public YunTaiControllerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YunTaiControllerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray a = null;
            try {
                // isLandscape must be known before the bitmaps below are decoded; if reading it
                // throws, it stays false and the portrait set is used.
                a = context.obtainStyledAttributes(attrs, R.styleable.LandscapeStyle);
                isLandscape = a.getBoolean(R.styleable.LandscapeStyle_isLandscape, false);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (a != null) {
                    a.recycle();
                }
            }
        }

        // The bitmaps are final, so each branch assigns all ten.
        if (isLandscape) {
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
        } else {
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

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops a running return animation so it no longer invalidates a detached view.
        if (resetPointAnim != null) {
            resetPointAnim.cancel();
        }
        if (mCommandHandler != null) {
            // Ends the worker thread; clearing the field lets a later execCommand create a new
            // one.
            mCommandHandler.release();
            mCommandHandler = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The smaller of the two offered sizes is used for both sides, whatever the spec modes;
        // 600 by 400 gives a 400 by 400 view.
        int length = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        // getMeasuredWidth still holds the previous result (0 before the first measure), so the
        // regions are rebuilt only when the side length changes.
        if (length != getMeasuredWidth()) {
            isRegionsInitialized = false;
        }
        setMeasuredDimension(length, length); //保证View宽高都相等
        // Fits the background bitmap to the view: a 300 px wide bitmap in a 600 px view gives a
        // scale of 2.
        scale = 1f * length / bgBitmap.getWidth();
        matrix.setScale(scale, scale);
        //锚点半径 = (平台总半径-点的半径) = (直径-直径)/2
        anchorRadius = (length - pointBitmap.getWidth() * scale) / 2;
        originPoint.set(length / 2f, length / 2f);
        // Every measure puts the dot back at the centre, including a measure during a drag.
        targetPoint.set(originPoint);

        // Wedges are built from the first measured size and again whenever the size changes.
        if (!isRegionsInitialized) {
            RectF rect = new RectF();
            rect.set(0, 0, length, length);
            Path path = new Path();
            //x正半轴是0度，角度按顺时针方向递增。
            //左侧是起始方向，起始度数是135，每次递增90度，递增3次（顺时针方向）
            for (int i = 0; i < regions.length; i++) {
                //重置路径，以只留下规则面积
                path.reset();
                //起始度数计算：每次递增90度
                path.addArc(rect, 135 + i * 90, 90);
                // Joining the arc's end to the centre and closing the path turns it into a pie
                // wedge.
                path.lineTo(originPoint.x, originPoint.y);
                path.close();

                RectF tempRect = new RectF();
                path.computeBounds(tempRect, true);
                Region region = new Region();
                // The clip region is the wedge's bounding box truncated to ints, so contains()
                // tests the wedge shape itself.
                region.setPath(path, new Region((int) tempRect.left, (int) tempRect.top, (int) tempRect.right, (int) tempRect.bottom));
                regions[i] = region;
            }
            isRegionsInitialized = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(bgBitmap, matrix, paint);
        //画方向
        switch (touchRegionDirection) {
            // With direction -1 no case matches and only the background and dot are drawn;
            // isMoveError swaps in the "end" bitmap for the held direction.
            case RIGHT:
                canvas.drawBitmap(isMoveError ? rightendBitmap : rightBitmap, matrix, paint);
                break;
            case UP:
                canvas.drawBitmap(isMoveError ? upendBitmap : upBitmap, matrix, paint);
                break;
            case LEFT:
                canvas.drawBitmap(isMoveError ? leftendBitmap : leftBitmap, matrix, paint);
                break;
            case DOWN:
                canvas.drawBitmap(isMoveError ? downendBitmap : downBitmap, matrix, paint);
                break;
        }
        //画拖动点
        canvas.save();
        // Shifts the canvas so the scaled dot is centred on targetPoint: with the dot at (300,
        // 300), a 60 px bitmap and scale 2, its top-left lands at (240, 240).
        canvas.translate(targetPoint.x - pointBitmap.getWidth() * scale / 2, targetPoint.y - pointBitmap.getHeight() * scale / 2); //这个校准，很重要！
        canvas.drawBitmap(pointBitmap, matrix, paint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Cancelling the return animation stops it from overwriting targetPoint while a
                // new touch is in progress.
                if (resetPointAnim != null) {
                    resetPointAnim.cancel();
                }
                // refreshPoint returns false when the touch is within 5 px of the dot on both
                // axes, so such a press changes no direction.
                if (refreshPoint(event.getX(), event.getY())) {
                    calculateTouchRegion();
                    invalidate();
                }
                // Returning true on ACTION_DOWN keeps the later move and up events coming to this
                // view.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (refreshPoint(event.getX(), event.getY())) {
                    calculateTouchRegion();
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // onFinish receives the direction held at release (or cancel), before resetPoint
                // clears it to -1.
                if (onChangedListener != null) {
                    onChangedListener.onFinish(touchRegionDirection);
                }
                // resetPoint clears the direction without calling onDirectionChanged, since
                // onFinish has already reported it.
                resetPoint();
                break;
        }
        return true;
    }

    /**
     * 触以刷新点位坐标，如果有变化返回true，否则返回false
     *
     * @param x
     * @param y
     * @return
     */
    private boolean refreshPoint(float x, float y) {
        //计算后的x, y是原点和触点的一次函数结果。
        if (Math.abs(targetPoint.x - x) > 5 || Math.abs(targetPoint.y - y) > 5) {
            // Distance from the centre decides whether the touch lies inside the dot's circle of
            // travel.
            double distance = Math.sqrt(Math.pow(x - originPoint.x, 2) + Math.pow(y - originPoint.y, 2));
            //如果超出区域
            if (distance > anchorRadius) {
                // Outside the circle, the touch is pulled back along the same line to
                // anchorRadius: origin (300, 300), radius 240 and touch (700, 300) give distance
                // 400, newX = 400 * 240 / 400 + 300 = 540 and newY = 300.
                float newX = (float) ((x - originPoint.x) * anchorRadius / distance) + originPoint.x;
                float newY = (float) ((y - originPoint.y) * anchorRadius / distance) + originPoint.y;
                targetPoint.set(newX, newY);
            } else {
                // Inside the circle the dot follows the finger exactly.
                targetPoint.set(x, y);
            }
            return true;
        }
        return false; //没有移动变化
    }

    //判断点位于哪个区域
    private void calculateTouchRegion() {
        // A point within 50 px of the centre counts as no direction (-1). The listener fires only
        // on an actual change, with the old and new values, either of which may be -1. If the
        // point lies in no wedge, the direction stays as it was.
        for (int i = 0; i < regions.length; i++) {
            // The dot's position is truncated to ints for the region test.
            if (regions[i].contains((int) targetPoint.x, (int) targetPoint.y)) {
                //过滤相同的方向，方向改变时才回调
                double distance = Math.sqrt(Math.pow(targetPoint.x - originPoint.x, 2) + Math.pow(targetPoint.y - originPoint.y, 2));
                // The 50 px threshold is not multiplied by scale, so the dead zone has the same
                // size in pixels at any view size.
                if (distance > 50) {
                    if (touchRegionDirection != i && onChangedListener != null) {
                        onChangedListener.onDirectionChanged(touchRegionDirection, i);
                    }
                    touchRegionDirection = i;
                    return;
                }
                // Moving from a wedge into the dead zone reports (old, -1), which makes the
                // installed listener send STOP.
                if (touchRegionDirection != -1 && onChangedListener != null) {
                    onChangedListener.onDirectionChanged(touchRegionDirection, -1);
                }
                touchRegionDirection = -1;
            }
        }
    }

    //圆点回归原点
    private void resetPoint() {
        touchRegionDirection = -1;
        // Animates the dot from where it is back to the centre over 200 ms; each frame copies the
        // interpolated point into targetPoint and redraws.
        resetPointAnim = ValueAnimator.ofObject(new TypeEvaluator<PointF>() {
            //复用对象，节约内存
            private PointF temp = new PointF();

            @Override
            public PointF evaluate(float fraction, PointF startValue, PointF endValue) {
                //当前点位 = 开始点位 + 变化中的百分比 * (结束点位 - 开始点位)
                float x = startValue.x + fraction * (endValue.x - startValue.x);
                float y = startValue.y + fraction * (endValue.y - startValue.y);
                // temp is reused on every call, which works because the update listener copies its
                // values into targetPoint straight away.
                temp.set(x, y);
                return temp;
            }
        }, targetPoint, originPoint).setDuration(200);
        resetPointAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                targetPoint.set((PointF) animation.getAnimatedValue());
                invalidate();
            }
        });
        resetPointAnim.start();
        // Releasing the touch clears the error state, so the plain direction bitmaps are used next
        // time.
        setMoveError(false);
    }

    public void setOnChangedListener(OnChangedListener onChangedListener) {
        this.onChangedListener = onChangedListener;
    }

    public void setMoveError(boolean moveError) {
        isMoveError = moveError;
    }

    /**
     * 设置云台是否可用
     * @param enable
     * @param tips 禁用时的提示文案
     */
    public void setEnable(boolean enable, String tips) {
        this.isEnable = enable;
        this.mHint = tips;
        // Disabling queues STOP straight to the handler, bypassing execCommand's pause and enable
        // checks; if no thread exists yet, nothing is sent.
        if (!enable) {
            if (mCommandHandler != null && latestCommand != null) {
                mCommandHandler.execute(EZPTZAction.EZPTZActionSTOP, latestCommand);
                // Cleared so a repeated disable does not queue a second STOP.
                latestCommand = null;
            }
        }
    }

    public void setPlayerView(PlayerView playerView) {
        mPlayerView = playerView;
        // Start parameters are captured once here; the command thread reads them for every call.
        mStartParams = mPlayerView.getStartParams();

        // Replaces any listener set earlier, so from here on this listener is the one that sends
        // commands.
        setOnChangedListener(new OnChangedListener() {
            @Override
            public void onDirectionChanged(int oldDirection, int newDirection) {
                // -1 is the dead zone: leaving it sends no STOP, entering it sends no START.
                if (oldDirection != -1) {
                    EZPTZCommand oldCommand = directionToCommand(oldDirection);
                    execCommand(EZPTZAction.EZPTZActionSTOP, oldCommand);
                }
                if (newDirection != -1) {
                    EZPTZCommand newCommand = directionToCommand(newDirection);
                    execCommand(EZPTZAction.EZPTZActionSTART, newCommand);
                }
            }

            @Override
            public void onFinish(int direction) {
                // Released in the dead zone, the STOP was already sent on entering it.
                if (direction != -1) {
                    EZPTZCommand command = directionToCommand(direction);
                    execCommand(EZPTZAction.EZPTZActionSTOP, command);
                }
            }
        });
    }

    public void execCommand(EZPTZAction action, EZPTZCommand command) {
        // Only non-STOP actions are blocked while the player is not playing, so a STOP always
        // reaches the queue; with no player bound the check is skipped.
        if (action != EZPTZAction.EZPTZActionSTOP && mPlayerView != null && !mPlayerView.isPlaying()) {
            ToastUtils.toast(getContext(), "视频已暂停，无法操作云台");
            return;
        }
        if (mCommandHandler == null) {
            // The thread is created on first need, even when the enable check below then rejects
            // the command.
            mCommandHandler = new CommandHandler();
            mCommandHandler.start();
        }

        // With enable false and empty tips, for example, the default message is shown and nothing
        // is queued.
        if (!isEnable && action == EZPTZAction.EZPTZActionSTART) {
            // 如果不是可用状态，则不执行命令
            String hint = TextUtils.isEmpty(mHint) ? "当前有其他用户在操作，请稍后再试" : mHint;
            ToastUtils.toast(getContext(), hint);
            return;
        }

        // Recorded before queueing so setEnable(false) can stop it later.
        latestCommand = command;
        mCommandHandler.execute(action, command);
    }

    /**
     * One worker thread drains an unbounded FIFO queue, so PTZ calls reach the SDK one at a time,
     * off the UI thread, in the order they were queued.
     */
    private class CommandHandler extends Thread {
        private volatile boolean running = true;
        private final BlockingQueue<Pair<EZPTZAction, EZPTZCommand>> q = new LinkedBlockingQueue<>();

        private CommandHandler() {
        }

        private void execute(EZPTZAction action, EZPTZCommand command) {
            try {
                // The queue has no capacity limit, so put returns without waiting.
                q.put(new Pair<>(action, command));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        private void release() {
            // running is volatile, so the loop sees the change on its next check.
            running = false;
            // Wakes the thread from take(), so it ends instead of waiting for one more command.
            interrupt();
        }

        @Override
        public void run() {
            super.run();
            // After an interrupt the catch below only logs and the loop re-checks running; if
            // release has not been called, it goes back to take().
            while (running) {
                try {
                    Pair<EZPTZAction, EZPTZCommand> pair = q.take();
                    EZPTZAction action = pair.first;
                    EZPTZCommand command = pair.second;
                    Timber.d("action: %s, command: %s", action, command);
                    boolean result = false;
                    try {
                        // A BaseException leaves result false and is reported through the player's
                        // callback; the last argument, 1, is passed unchanged.
                        result = EZOpenSDK.getInstance().controlPTZ(mStartParams.getDeviceSerial(), mStartParams.getCameraNo(), command, action, 1);
                    } catch (BaseException e) {
                        Timber.e(e);
                        // The failure callback runs on this worker thread, not the UI thread.
                        PlayerView.Callback callback = mPlayerView.getCallback();
                        if (callback != null) {
                            callback.onControlFailure(e);
                        }
                    }

                    // Only the four direction commands update isMoveError; any other command
                    // leaves it as it is.
                    if (command == EZPTZCommand.EZPTZCommandLeft || command == EZPTZCommand.EZPTZCommandUp ||
                            command == EZPTZCommand.EZPTZCommandRight || command == EZPTZCommand.EZPTZCommandDown) {
                        boolean finalResult = result;
                        // Posted so that isMoveError is changed on the UI thread; nothing
                        // invalidates here, so the "end" bitmap appears on the next redraw.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                setMoveError(!finalResult);
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // 清空
            q.clear();
        }
    }

    private EZPTZCommand directionToCommand(int direction) {
        // Anything other than the four directions falls back to Left; the listener never passes
        // -1 here.
        switch (direction) {
            case DOWN:
                return EZPTZCommand.EZPTZCommandDown;
            case RIGHT:
                return EZPTZCommand.EZPTZCommandRight;
            case UP:
                return EZPTZCommand.EZPTZCommandUp;
            case LEFT:
                return EZPTZCommand.EZPTZCommandLeft;
        }
        return EZPTZCommand.EZPTZCommandLeft;
    }

    /**
     * Directions passed are LEFT, UP, RIGHT, DOWN, or -1 for the dead zone; both callbacks are
     * called from onTouchEvent.
     */
    public interface OnChangedListener {
        /**
         * 方向改变回调，可以理解为滑动不抬起的情况下跨区域了
         *
         * @param oldDirection 当前方向
         * @param newDirection 新的方向
         */
        void onDirectionChanged(int oldDirection, int newDirection);

        /**
         * 结束拖动回调
         *
         * @param direction 当前结束状态下的方向
         */
        void onFinish(int direction);
    }
}
