/*
 * Started service that shows the anchor layout as a non-focusable overlay window for as long as it
 * runs. onCreate inflates the view, adds it through WindowManager, measures it and then shrinks it
 * to half its natural size; onDestroy removes it. The overlay window type needs the
 * draw-over-other-apps permission, without which addView throws.
 */
package com.zalrevio.libmysofttxrtc.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.zalrevio.libmysofttxrtc.R;

public class FloatingWindowService extends Service {
    private WindowManager windowManager;
    private View floatingView;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Inflate the layout to get the view
        floatingView = LayoutInflater.from(this).inflate(R.layout.txrtc_layout_anchor, null);

        // Set the layout parameters for the floating window
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // 获取 WindowManager 服务
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // 将小窗口视图添加到窗口中
        windowManager.addView(floatingView, params);

        // 获取小窗口视图的宽度和高度（刚添加的视图尚未布局，先测量）
        floatingView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int windowWidth = floatingView.getMeasuredWidth();
        int windowHeight = floatingView.getMeasuredHeight();

        // 计算新的宽度和高度（缩小一半）
        int newWidth = (int) (windowWidth * 0.5f);
        int newHeight = (int) (windowHeight * 0.5f);
        // Example: a 400x600 view becomes 200x300, and x and y grow by 100 and 150, half of the
        // space freed on each axis.
        int newX = (windowWidth - newWidth) / 2; // 调整横坐标，使其保持居中
        int newY = (windowHeight - newHeight) / 2; // 调整纵坐标，使其保持居中

        // 更新小窗口视图的显示位置和大小
        params.width = newWidth;
        params.height = newHeight;
        params.x += newX;
        params.y += newY;
        windowManager.updateViewLayout(floatingView, params);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Remove the view when the service is destroyed
        if (floatingView != null && windowManager != null) {
            // Without this removal the overlay window would stay attached after the service stops.
            windowManager.removeView(floatingView);
        }
    }

    public void addDataToTextView(String message) {
    }

}
