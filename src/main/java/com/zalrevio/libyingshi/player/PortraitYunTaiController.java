/*
 * Portrait pan-tilt panel that inflates a close button, a joystick (YunTaiControllerView) and two
 * zoom buttons, and links them to a player. bindViews hands the player to the joystick. When the
 * device reports zoom support, it also gives the joystick to the zoom buttons, and it applies the
 * start parameters' enabled flag and tips. The close button reports to the IControllerCallback set
 * through setControllerCallback, and setYunTaiEnable can change the joystick's enabled state
 * later.
 */
package com.zalrevio.libyingshi.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalrevio.libyingshi.R;
import com.zalrevio.streamlib.player.PlayerContainer;
import com.zalrevio.streamlib.player.IControllerCallback;
import com.zalrevio.libyingshi.bean.StartParams;
import com.videogo.openapi.bean.EZDeviceInfo;

/**
 * @Description: 竖屏云台控制器
 */
public class PortraitYunTaiController extends RelativeLayout implements IPlayerController {
    private PlayerView mPlayerView;

    private ImageView mBtnClose;
    private YunTaiControllerView mControllerView;
    private YunTaiControllerButton mControllerEnlarge, mControllerNarrow;

    private IControllerCallback mControllerCallback;

    public PortraitYunTaiController(Context context) {
        this(context, null);
    }

    public PortraitYunTaiController(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public PortraitYunTaiController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The inflated children are attached to this layout before initView runs, so its
        // findViewById calls can find them.
        LayoutInflater.from(context).inflate(R.layout.layout_portrait_yuntai_controller, this, true);

        initView();
    }

    private void initView() {
        mBtnClose = findViewById(R.id.btn_close);
        mControllerView = findViewById(R.id.controller_view);
        mControllerEnlarge = findViewById(R.id.controller_enlarge);
        mControllerNarrow = findViewById(R.id.controller_narrow);

        setListener();
    }

    private void setListener() {
        mBtnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the panel moves no camera, so it works whether or not the player is
                // paused.
                if (mControllerCallback != null) {
                    mControllerCallback.onBottomControllerClose();
                }
            }
        });
    }

    /**
     * 绑定View
     * @param container
     * @param playerView
     */
    @Override
    public void bindViews(PlayerContainer container, PlayerView playerView) {
        // The bound player, which the joystick below is given too.
        mPlayerView = playerView;
        EZDeviceInfo deviceInfo = playerView.getDeviceInfo();
        StartParams startParams = playerView.getStartParams();

        // Gives the joystick the player; its setPlayerView installs the listener that turns drags
        // into pan-tilt commands.
        mControllerView.setPlayerView(playerView);

        // The zoom buttons get the joystick only when the device reports zoom support; otherwise
        // setControllerView is never called on them.
        if (deviceInfo.isSupportZoom()) {
            mControllerEnlarge.setControllerView(mControllerView);
            mControllerNarrow.setControllerView(mControllerView);
        }
        // Without start parameters the joystick keeps its current state, which is enabled with an
        // empty hint unless set earlier.
        if (startParams != null) {
            setYunTaiEnable(startParams.isEnablePtz(), startParams.getUnablePtzTips());
        }
    }

    public void setControllerCallback(IControllerCallback controllerCallback) {
        mControllerCallback = controllerCallback;
    }

    /**
     * 设置云台控制可用与否状态
     * @param enable
     * @param tips
     */
    public void setYunTaiEnable(boolean enable, String tips) {
        // Disabling also sends STOP for the last command the joystick queued.
        mControllerView.setEnable(enable, tips);
    }
}
