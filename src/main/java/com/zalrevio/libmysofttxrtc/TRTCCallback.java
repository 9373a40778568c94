/*
 * Lists what the live room player reports to its owner: errors, room entry, closing, the
 * public/private toggle, snapshots and the host's mute requests.
 */
package com.zalrevio.libmysofttxrtc;

import android.content.Intent;

import org.json.JSONObject;

/**
 * Events of the live room player, handed to its owner (TRTCManager).
 */
public interface TRTCCallback {

    /**
     * 出错
     */
    void onError(int code, String message);

    /**
     * 进入房间
     */
    void onSuccess();

    /**
     * 关闭（退出直播间、主播结束直播等）
     */
    void onClose(boolean isAnchor, int roomId);

    /**
     * 点击切换公开、私密
     */
    void onPublicClick(boolean isPublic);

    /**
     * 截图完成或编辑完成
     *
     * @param picPath  截图文件所在路径
     * @param edited   是否是编辑后的图片
     * @param userInfo 被截图用户 {userId, userName}
     */
    void onSnapshot(String picPath, boolean edited, JSONObject userInfo);

    /**
     * 主播静音/解除静音某个成员
     *
     * @param userId 成员 userId
     * @param mute   true 请求静音，false 请求解除静音
     */
    void onMuteRemoteAudio(String userId, boolean mute);

    /**
     * Has the same signature as Activity.startActivityForResult, so an Activity that implements
     * this interface already satisfies it.
     */
    void startActivityForResult(Intent intent, int requestCode);
}
