/*
 * Stand-in for the EZVIZ open SDK's camera bean (not served): a channel number, its current video
 * level and the levels it can stream.
 */
package com.videogo.openapi.bean;

import java.util.List;

public class EZCameraInfo {
    private final int cameraNo;
    private int videoLevel;
    private final List<Integer> videoQualityInfos;

    public EZCameraInfo(int cameraNo, int videoLevel, List<Integer> videoQualityInfos) {
        this.cameraNo = cameraNo;
        this.videoLevel = videoLevel;
        this.videoQualityInfos = videoQualityInfos;
    }

    public int getCameraNo() {
        return cameraNo;
    }

    public int getVideoLevel() {
        return videoLevel;
    }

    public void setVideoLevel(int videoLevel) {
        this.videoLevel = videoLevel;
    }

    public List<Integer> getVideoQualityInfos() {
        return videoQualityInfos;
    }
}
