/*
 * Holds room settings that Gson fills from the JS params, with getters that add defaults.
 * networkQos falls back to "clear" when it is missing or empty, and getErrMsg swaps in a
 * configured message for an error code.
 */
package com.zalrevio.libmysofttrtc.bean;

import android.text.TextUtils;

import com.tencent.trtc.TRTCCloudDef;

import java.util.Map;

/**
 * The room parameters both roles share, read from the JS params by Gson.
 */
public class TRTCParams {
    /**
     * Integer rather than int, so an absent roomId reads as null.
     */
    private Integer roomId;
    private String title;
    private String avatar;
    /**
     * Gson may overwrite this with null or "" from the JS side; getNetworkQos treats both as
     * "clear".
     */
    private String networkQos = "clear";
    /** Message overrides keyed by the error code as a string. */
    private Map<String, String> errMsgs;

    public Integer getRoomId() {
        return roomId;
    }

    public String getTitle() {
        return title;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getNetworkQos() {
        return TextUtils.isEmpty(networkQos) ? "clear" : networkQos;
    }

    /**
     * Server-side QoS; "smooth" prefers fluency, anything else clarity.
     */
    public TRTCCloudDef.TRTCNetworkQosParam getNetworkQosParam() {
        TRTCCloudDef.TRTCNetworkQosParam qosParam = new TRTCCloudDef.TRTCNetworkQosParam();
        // Control mode is always server-side; only the preference depends on networkQos.
        qosParam.controlMode = TRTCCloudDef.VIDEO_QOS_CONTROL_SERVER;
        // Case is ignored, so "SMOOTH" also prefers fluency, while "clear" or any unknown word
        // prefers clarity.
        if ("smooth".equalsIgnoreCase(getNetworkQos())) {
            qosParam.preference = TRTCCloudDef.TRTC_VIDEO_QOS_PREFERENCE_SMOOTH;
        } else {
            qosParam.preference = TRTCCloudDef.TRTC_VIDEO_QOS_PREFERENCE_CLEAR;
        }
        return qosParam;
    }

    /**
     * The override for code if one is set and not empty, else errMsg.
     */
    public String getErrMsg(int code, String errMsg) {
        if (errMsgs != null) {
            // Example: with errMsgs {"-100": "x"}, getErrMsg(-100, "y") returns "x", and any other
            // code returns "y".
            String newErrMsg = errMsgs.get(String.valueOf(code));
            if (!TextUtils.isEmpty(newErrMsg)) return newErrMsg;
        }
        return errMsg;
    }
}
