/*
 * Holds the broadcaster's video settings on top of the shared TRTC parameters and turns them into
 * TRTC encoder input. The resolution name, fps and bitrate fall back to defaults when unset. Both
 * getVideoEncoderParam and getVideoSize look the normalised name up in SUPPORT_VIDEO_RESOLUTIONS,
 * so an unknown name ends up as 1080P in both.
 */
package com.zalrevio.libmysofttrtc.bean;

import android.graphics.Point;
import android.text.TextUtils;

import com.tencent.trtc.TRTCCloudDef;

import java.util.LinkedHashMap;
import java.util.Map;

public class AnchorTRTCParams extends TRTCParams {
    /**
     * Maps the upper-case names accepted by getVideoResolution to TRTC resolution constants; the
     * LinkedHashMap keeps the order 1080P, 720P, 540P, 360P when its keys are iterated.
     */
    public static final Map<String, Integer> SUPPORT_VIDEO_RESOLUTIONS = new LinkedHashMap<String, Integer>() {
        {
            put("1080P", TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1920_1080);
            put("720P", TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1280_720);
            put("540P", TRTCCloudDef.TRTC_VIDEO_RESOLUTION_960_540);
            put("360P", TRTCCloudDef.TRTC_VIDEO_RESOLUTION_640_360);

        }
    };

    private String videoResolution = "1080P";
    private Integer videoFps = 15;
    private Integer videoBitrate = 2000;
    private String streamId = "";
    private String userDefineRecordId = "";
    private boolean isPublic;
    private boolean showPublicWidget;

    public String getVideoResolution() {
        // Null or empty gives 1080P, and any other value is upper-cased so it can match a map key,
        // e.g. "720p" becomes "720P"; a name with no key, such as "4K", still passes through.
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

    public TRTCCloudDef.TRTCVideoEncParam getVideoEncoderParam() {
        TRTCCloudDef.TRTCVideoEncParam encParam = new TRTCCloudDef.TRTCVideoEncParam();
        // 设置视频编码参数
        encParam.videoResolutionMode = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT;
        // Portrait mode with resolution adjustment turned off keeps the encoder at the resolution
        // chosen below.
        encParam.enableAdjustRes = false;
        encParam.videoFps = getVideoFps();
        encParam.videoBitrate = getVideoBitrate();
        // Under the "clear" network setting the floor is 60% of the target, e.g. 2000 kbps gives
        // 1200; any other setting, including null, lets the bitrate drop to 100.
        if ("clear".equalsIgnoreCase(getNetworkQos())) {
            encParam.minVideoBitrate = (int) (encParam.videoBitrate * 0.6);
        } else {
            encParam.minVideoBitrate = 100;
        }
        Integer integer = SUPPORT_VIDEO_RESOLUTIONS.get(getVideoResolution());
        if (integer != null) {
            encParam.videoResolution = integer;
        } else {
            encParam.videoResolution = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1920_1080;
        }
        return encParam;
    }

    /**
     * Returns the encoded frame size as width by height in portrait order, e.g. 720P gives (720,
     * 1280); names without a map entry give (1080, 1920), matching the encoder fallback.
     */
    public Point getVideoSize() {
        Point point = new Point();
        Integer integer = SUPPORT_VIDEO_RESOLUTIONS.get(getVideoResolution());
        if (integer == null) {
            point.set(1080, 1920);
        } else {
            switch (integer) {
                case TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1920_1080:
                    point.set(1080, 1920);
                    break;
                case TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1280_720:
                    point.set(720, 1280);
                    break;
                case TRTCCloudDef.TRTC_VIDEO_RESOLUTION_960_540:
                    point.set(540, 960);
                    break;
                case TRTCCloudDef.TRTC_VIDEO_RESOLUTION_640_360:
                    point.set(360, 640);
                    break;
            }
        }
        return point;
    }
}
