package com.zalrevio.libmysofttrtc;

import android.content.Intent;

/**
 * 其他模块可以实现TRTCCallback接口，实现相关功能定制需求
 */
public interface TRTCCallback {

    /**
     * 出错
     */
    void onError(int code, String message);

    /**
     * 初始化成功改变直播状态
     */
    void onSuccess();

    /**
     * 关闭（退出直播间、App进入后台等）
     */
    void onClose(boolean backToHomePage, int maxCapacity);

    /**
     * 点击切换公网、小网接口
     * @param onTheRoom 是否在房间中
     */
    void onPublicClick(boolean onTheRoom);

    /**
     * 点击异步截图接口
     * @param picPath 截图文件所在路径
     * @param action 最近操作 分享/删除
     */
    void onSnapshot(String picPath, boolean action);

    /**
     * The implementer performs the launch, so the result comes back to whichever component it uses
     * with this requestCode.
     */
    void startActivityForResult(Intent intent, int requestCode);

    /**
     * 显示悬浮窗
     */
    void showFloatWindow();
}
