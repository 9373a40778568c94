/*
 * Stand-in for the EZVIZ open SDK's device bean (not served): what the device file says about one
 * device.
 */
package com.videogo.openapi.bean;

import com.videogo.openapi.EZConstants.EZTalkbackCapability;

import java.util.List;

/**
 * Unlike the EZVIZ SDK bean, which also has setters and fields such as device status, this stub
 * fixes these seven values at construction.
 */
public class EZDeviceInfo {
    private final String deviceSerial;
    private final String deviceName;
    private final int isEncrypt;
    private final boolean supportPTZ;
    private final boolean supportZoom;
    private final EZTalkbackCapability talk;
    private final List<EZCameraInfo> cameraInfoList;

    public EZDeviceInfo(String deviceSerial, String deviceName, int isEncrypt, boolean supportPTZ,
                        boolean supportZoom, EZTalkbackCapability talk, List<EZCameraInfo> cameraInfoList) {
        this.deviceSerial = deviceSerial;
        this.deviceName = deviceName;
        this.isEncrypt = isEncrypt;
        this.supportPTZ = supportPTZ;
        this.supportZoom = supportZoom;
        this.talk = talk;
        this.cameraInfoList = cameraInfoList;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getIsEncrypt() {
        return isEncrypt;
    }

    public boolean isSupportPTZ() {
        return supportPTZ;
    }

    public boolean isSupportZoom() {
        return supportZoom;
    }

    public EZTalkbackCapability isSupportTalk() {
        return talk;
    }

    public List<EZCameraInfo> getCameraInfoList() {
        return cameraInfoList;
    }
}
