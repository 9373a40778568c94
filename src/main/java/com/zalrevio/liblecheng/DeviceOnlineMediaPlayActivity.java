/*
 * Reads the device bean from the Intent, binds the views, registers on EventBus and starts live
 * RTSP play into mPlayWindow; onDestroy unregisters and stops the player. The device bean is the
 * shared state. EventBus updates its pan-tilt fields on the main thread. onClick reads those
 * fields to choose between a toast and posting a move request, and onBackPressed reads its path to
 * save a JPEG snapshot of the play window. mTip is hidden once play starts.
 */
package com.zalrevio.liblecheng;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lechange.opensdk.LCPlayWindow;
import com.zalrevio.bindview.ViewInjector;
import com.zalrevio.liblecheng.openapi.entity.ControlMovePTZData;
import com.zalrevio.liblecheng.openapi.entity.DeviceDetailListData;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Live view of one LeCheng device (extra DEVICE_DETAIL) with pan-tilt buttons. Each press posts a
 * ControlMovePTZData.RequestData on EventBus while pan-tilt is on, else shows unablePtzTips; a
 * DeviceListBean posted on EventBus turns pan-tilt on or off. Back closes with RESULT_OK and
 * EXTRA_RESULT = the snapshot path (or ""), a play failure with RESULT_CANCELED and its text.
 */
public class DeviceOnlineMediaPlayActivity extends Activity implements LCPlayWindow.PlayListener {

    public static final String DEVICE_DETAIL = "DEVICE_DETAIL";
    public static final String EXTRA_RESULT = "EXTRA_RESULT";
    private static final long PTZ_DURATION = 1000;

    /**
     * Set by ViewInjector.inject in onCreate, which has to run before the player is built on
     * mPlayWindow.
     */
    FrameLayout mPlayWindow;
    TextView mTip;

    private DeviceDetailListData.ResponseData.DeviceListBean device;
    private LCPlayWindow player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        device = (DeviceDetailListData.ResponseData.DeviceListBean) getIntent().getSerializableExtra(DEVICE_DETAIL);
        ViewInjector.inject(this);
        // Registered so that onPtzChanged receives device updates; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        player = new LCPlayWindow(mPlayWindow);
        player.setPlayListener(this);
        player.playRtspReal(device.accessToken, device.deviceID);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        player.stop();
        super.onDestroy();
    }

    @Override
    public void onPlayStarted() {
        mTip.setVisibility(View.GONE);
    }

    @Override
    public void onPlayFailed(String message) {
        // RESULT_CANCELED with the failure text tells the caller that play failed; finish ends the
        // screen at once.
        setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_RESULT, message));
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPtzChanged(DeviceDetailListData.ResponseData.DeviceListBean bean) {
        // Only the pan-tilt fields are copied; the token, id and path from the Intent stay as they
        // were.
        device.enablePtz = bean.enablePtz;
        device.unablePtzTips = bean.unablePtzTips;
    }

    // Clicks on the views named ptz_up, ptz_down, ptz_left and ptz_right
    public void onClick(String viewName) {
        if (!device.enablePtz) {
            Toast.makeText(this, device.unablePtzTips, Toast.LENGTH_SHORT).show();
            return;
        }
        ControlMovePTZData.RequestData request = new ControlMovePTZData.RequestData();
        request.accessToken = device.accessToken;
        request.deviceID = device.deviceID;
        // Example: ptz_left gives the operation "left".
        request.operation = viewName.substring("ptz_".length());
        // Every press asks for a 1000 ms move.
        request.duration = PTZ_DURATION;
        EventBus.getDefault().post(request);
    }

    @Override
    public void onBackPressed() {
        // An empty path and a failed save both give "", so the caller only receives a path that
        // was written.
        String snapshot = !TextUtils.isEmpty(device.path) && saveSnapshot(new File(device.path)) ? device.path : "";
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT, snapshot));
        // setResult runs before super, so the result is in place when the activity finishes.
        super.onBackPressed();
    }

    private boolean saveSnapshot(File file) {
        // At least 1x1, because createBitmap rejects a zero size before the window has been laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(mPlayWindow.getWidth(), 1),
                Math.max(mPlayWindow.getHeight(), 1), Bitmap.Config.ARGB_8888);
        mPlayWindow.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90; the result of compress, which is false when encoding fails, is
            // passed on.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        }
    }
}
