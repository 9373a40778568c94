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
    void onClose(boolean isAnchor, int roomId);

    /**
     * 点击切换公开、私密
     * @param isPublic 当前是否公开
     */
    void onPublicClick(boolean isPublic);

    /**
     * 点击异步截图接口
     * @param picPath 截图文件所在路径
     * @param edited 是否是编辑后的图片
     */
    void onSnapshot(String picPath, boolean edited);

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
