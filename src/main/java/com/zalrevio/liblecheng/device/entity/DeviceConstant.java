/*
 * String constants for device broadcast tags: one carries a new device name, and one marks an
 * unbind the user started.
 */
package com.zalrevio.liblecheng.device.entity;

public class DeviceConstant{
    private DeviceConstant(){}

    /**
     * 接收广播的TAG  带着设备名称
     */
    public static final String DHDEVICE_NEW_NAME = "DHDEVICE_NEW_NAME";

    /**
     * 主动解除绑定
     */
    public static final String DHDEVICE_UNBIND = "DHDEVICE_UNBIND";

}
