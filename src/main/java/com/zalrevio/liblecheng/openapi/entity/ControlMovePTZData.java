/*
 * Plain field holder that DeviceOnlineMediaPlayActivity posts on EventBus for each pan-tilt press.
 */
package com.zalrevio.liblecheng.openapi.entity;

/**
 * A pan-tilt move of a device, for the JS side to send to the cloud.
 */
public class ControlMovePTZData {

    public static class RequestData {
        public String accessToken;
        public String deviceID;
        /** "up", "down", "left" or "right". */
        public String operation;
        /** How long the device moves, in ms. */
        public long duration;
    }
}
