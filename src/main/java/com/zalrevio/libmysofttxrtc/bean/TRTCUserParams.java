/*
 * Holds one room member's TRTC join parameters plus display and media state, and turns the stored
 * video and network settings into SDK configuration objects. Unset or blank settings fall back to
 * 1080P, 15 fps, 2000 kbps and the clear QoS mode inside the getters, so getNetworkQosParam and
 * getVideoEncoderParam always build from usable values. getErrMsg lets a caller-supplied map
 * replace SDK error text by code. oldPosition records the list index the member last held, which
 * the sorting code compares against the new index to detect moves.
 */
package com.zalrevio.libmysofttxrtc.bean;

import android.text.TextUtils;

import com.tencent.trtc.TRTCCloudDef;

import java.util.LinkedHashMap;
import java.util.Map;

public class TRTCUserParams extends TRTCCloudDef.TRTCParams {

    /**
     * Keys are uppercase labels and the map keeps insertion order; getVideoResolution uppercases
     * its value before lookup, so a stored "720p" still matches.
     */
    public static final Map<String, Integer> SUPPORT_VIDEO_RESOLUTIONS = new LinkedHashMap<String, Integer>() {{
        put("1080P", TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1920_1080);
        put("720P", TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1280_720);
        put("540P", TRTCCloudDef.TRTC_VIDEO_RESOLUTION_960_540);
        put("360P", TRTCCloudDef.TRTC_VIDEO_RESOLUTION_640_360);
    }};

    private String videoResolution = "1080P";
    private Integer videoFps = 15;
    private Integer videoBitrate = 2000;

    private String roomTitle = null;
    private String userAvatar = null;//头像
    private String roomAvatar = null;
    /**
     * Optional replacement error texts, keyed by the error code written as a decimal string.
     */
    private Map<String, String> errMsgs = null;

    private String networkQos = "clear";

    //在列表的位置
    public int oldPosition;
    public int volume;

    private boolean videoAvailable;
    private String userName = null;

    public int vad;

    private boolean audioAvailable;
    private boolean blueBorder;
    private boolean camera;

    private long startTime;


    public boolean isBlueBorder() {
        return blueBorder;
    }

    public void setBlueBorder(boolean blueBorder) {
        this.blueBorder = blueBorder;
    }

    public String getVideoResolution() {
        // Null or empty falls back to "1080P"; any other value is returned uppercased, so lookups
        // in SUPPORT_VIDEO_RESOLUTIONS ignore case.
        return TextUtils.isEmpty(videoResolution) ? "1080P" : videoResolution.toUpperCase();
    }

    public void setVideoResolution(String videoResolution) {
        this.videoResolution = videoResolution;
    }

    public Integer getVideoFps() {
        return videoFps == null ? 15 : videoFps;
    }

    public void setVideoFps(Integer videoFps) {
        this.videoFps = videoFps;
    }

    public Integer getVideoBitrate() {
        return videoBitrate == null ? 2000 : videoBitrate;
    }

    public void setVideoBitrate(Integer videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    public Integer getRoomId() {
        return roomId;
    }

    public void setRoomId(Integer roomId) {
        this.roomId = roomId;
    }

    public String getRoomTitle() {
        return roomTitle;
    }

    public void setRoomTitle(String roomTitle) {
        this.roomTitle = roomTitle;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public String getRoomAvatar() {
        return roomAvatar;
    }

    public void setRoomAvatar(String roomAvatar) {
        this.roomAvatar = roomAvatar;
    }

    public Map<String, String> getErrMsgs() {
        return errMsgs;
    }

    public void setErrMsgs(Map<String, String> errMsgs) {
        this.errMsgs = errMsgs;
    }

    public String getNetworkQos() {
        // Null or empty falls back to "clear"; other values are returned unchanged and compared
        // case-insensitively by the builders below.
        return TextUtils.isEmpty(networkQos) ? "clear" : networkQos;
    }

    public void setNetworkQos(String networkQos) {
        this.networkQos = networkQos;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public boolean isVideoAvailable() {
        return videoAvailable;
    }

    public void setVideoAvailable(boolean videoAvailable) {
        this.videoAvailable = videoAvailable;
    }

    public boolean isAudioAvailable() {
        return audioAvailable;
    }

    public void setAudioAvailable(boolean audioAvailable) {
        this.audioAvailable = audioAvailable;
    }

    public boolean isCamera() {
        return camera;
    }

    public void setCamera(boolean camera) {
        this.camera = camera;
    }

    /**
     * Looks up a replacement by the code's decimal text, e.g. code -3 uses key "-3"; a missing
     * map, a missing key or an empty replacement returns errMsg unchanged.
     */
    public String getErrMsg(int code, String errMsg) {
        if (errMsgs != null) {
            String newErrMsg = errMsgs.get(String.valueOf(code));
            if (!TextUtils.isEmpty(newErrMsg)) return newErrMsg;
        }
        return errMsg;
    }

    /**
     * Server-side flow control is always used; only "smooth" in any letter case selects the smooth
     * preference, and every other value, including unknown ones, selects clear.
     */
    public TRTCCloudDef.TRTCNetworkQosParam getNetworkQosParam() {
        TRTCCloudDef.TRTCNetworkQosParam qosParam = new TRTCCloudDef.TRTCNetworkQosParam();

        //网络流控相关参数
        qosParam.controlMode = TRTCCloudDef.VIDEO_QOS_CONTROL_SERVER;
        //线上 qos 策略
        if ("smooth".equalsIgnoreCase(getNetworkQos())) {//流畅
            qosParam.preference = TRTCCloudDef.TRTC_VIDEO_QOS_PREFERENCE_SMOOTH;
        } else {
            qosParam.preference = TRTCCloudDef.TRTC_VIDEO_QOS_PREFERENCE_CLEAR;
        }

        return qosParam;
    }

    public TRTCCloudDef.TRTCVideoEncParam getVideoEncoderParam() {
        TRTCCloudDef.TRTCVideoEncParam encParam = new TRTCCloudDef.TRTCVideoEncParam();

        //画面的宽高步子（分辨率）
        encParam.videoResolutionMode = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT;

        //enableAdjustRes：指定当前的码率是期望值还是最大值
        //enableAdjustRes = false，指定当前的码率是期望值，无论观众网络情况如何，码率 bitrate 都会保持稳定
        // enableAdjustRes = true，指定当前的码率是最大值。取值为 true 时，云端编码模块将主动降低码率
        encParam.enableAdjustRes = false;

        // Both values come through the getters, so null fields become 15 fps and 2000 kbps.
        encParam.videoFps = getVideoFps();
        encParam.videoBitrate = getVideoBitrate();
        // In clear mode the floor bitrate is 60% of the target, truncated: 2000 gives 1200, 1555
        // gives 933.
        if ("clear".equalsIgnoreCase(getNetworkQos())) {
            //开启清晰流畅时，修改画面的最小码率
            encParam.minVideoBitrate = (int) (encParam.videoBitrate * 0.6);
        } else {
            //开启流畅模式
            encParam.videoResolution = 100;
        }

        // The resolution is picked last from the uppercased label; a label not in the table, such
        // as "4K", falls back to 1920x1080.
        Integer value = SUPPORT_VIDEO_RESOLUTIONS.get(getVideoResolution());
        if (value != null) {
            encParam.videoResolution = value;
        } else {
            encParam.videoResolution = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1920_1080;
        }

        return encParam;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public int getOldPosition() {
        return oldPosition;
    }

    public void setOldPosition(int oldPosition) {
        this.oldPosition = oldPosition;
    }
}
