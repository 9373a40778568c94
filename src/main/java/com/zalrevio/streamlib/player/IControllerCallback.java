/*
 * Callbacks that controller views use to ask the hosting screen to close, change orientation, or
 * react to playback and bottom-controller events.
 */
package com.zalrevio.streamlib.player;

public interface IControllerCallback {

    /**
     * 关闭播放器
     */
    void onPlayerClose();

    /**
     * 切换屏幕方向
     */
    void onToggleScreenOrientation(boolean isLandscape);

    /**
     * 回放播完最后一条
     */
    void onPlaybackAllFinish();

    /**
     * 回放的底部控制器
     */
    void onBottomControllerClose();

    void onRequestPermissions(int requestCode, String[] permissions);
}
