/*
 * Anchor-side variant of the per-user TRTC parameters: it adds three plain flags for room
 * visibility, a visibility widget and muting everyone, and exposes the inherited stream and record
 * id fields through accessors.
 */
package com.zalrevio.libmysofttxrtc.bean;

public class AnchorTRTCUserParams extends TRTCUserParams {
    private boolean isPublic;//是否允许用户查看该房间
    private boolean showPublicWidget;//是否显示 公开部件
    private boolean enableMute;//允许全员静音

    /**
     * streamId and userDefineRecordId are public fields declared on TRTCParams; these accessors
     * only read and write them.
     */
    public String getStreamId() {
        return streamId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public String getUserDefineRecordId() {
        return userDefineRecordId;
    }

    public void setUserDefineRecordId(String userDefineRecordId) {
        this.userDefineRecordId = userDefineRecordId;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    public boolean isShowPublicWidget() {
        return showPublicWidget;
    }

    public void setShowPublicWidget(boolean showPublicWidget) {
        this.showPublicWidget = showPublicWidget;
    }

    public boolean isEnableMute() {
        return enableMute;
    }

    public void setEnableMute(boolean enableMute) {
        this.enableMute = enableMute;
    }
}
