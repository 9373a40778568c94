/*
 * Portrait YunTai control panel. A close button is reported through IControllerCallback, and a
 * YunTaiControllerView is bound to the PlayerView. Enlarge and narrow buttons are linked to that
 * view only when zoom is supported. setYunTaiEnable forwards an enabled flag and a message to the
 * controller view.
 */
package com.zalrevio.streamlib.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalrevio.streamlib.R;
import com.zalrevio.streamlib.bean.OptionsParams;
import com.zalrevio.streamlib.view.YunTaiControllerButton;
import com.zalrevio.streamlib.view.YunTaiControllerView;

public class PortraitYunTaiController extends RelativeLayout implements IPlayerController {
    private ImageView mBtnClose;
    private YunTaiControllerView mControllerView;
    private YunTaiControllerButton mControllerEnlarge;
    private YunTaiControllerButton mControllerNarrow;

    private IControllerCallback mControllerCallback;

    public PortraitYunTaiController(Context context) {
        this(context, null);
    }

    public PortraitYunTaiController(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public PortraitYunTaiController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.stream_layout_portrait_yuntai_controller, this, true);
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
        mBtnClose.setOnClickListener(v -> {
            if (mControllerCallback != null) {
                mControllerCallback.onBottomControllerClose();
            }
        });
    }

    @Override
    public void bindViews(PlayerContainer container, PlayerView playerView) {
        // Zoom support is read from the player's OptionsParams at bind time, so setOptionsParams
        // must come before this call. Without params or zoom support, the enlarge and narrow
        // buttons are never linked. playerView is dereferenced and must not be null, and the
        // container is not used.
        OptionsParams optionsParams = playerView.getOptionsParams();
        if (optionsParams != null && optionsParams.isSupportZoom()) {
            mControllerEnlarge.setControllerView(mControllerView);
            mControllerNarrow.setControllerView(mControllerView);
        }
        mControllerView.setPlayerView(playerView);
    }

    public void setControllerCallback(IControllerCallback controllerCallback) {
        mControllerCallback = controllerCallback;
    }

    /**
     * Passes the flag and message straight to the controller view.
     */
    public void setYunTaiEnable(boolean yunTaiEnable,String msg) {
        mControllerView.setEnable(yunTaiEnable,msg);
    }
}
