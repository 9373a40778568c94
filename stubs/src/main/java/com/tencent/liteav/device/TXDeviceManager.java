package com.tencent.liteav.device;

/**
 * Stand-in for the LiteAV SDK class com.tencent.liteav.device.TXDeviceManager (not served for the
 * JVM): keeps the chosen camera and audio route; there is no device behind it.
 */
public class TXDeviceManager {
    public enum TXAudioRoute {TXAudioRouteSpeakerphone, TXAudioRouteEarpiece}

    private boolean frontCamera = true;
    private TXAudioRoute audioRoute = TXAudioRoute.TXAudioRouteSpeakerphone;

    public int switchCamera(boolean frontCamera) {
        this.frontCamera = frontCamera;
        return 0;
    }

    public int setAudioRoute(TXAudioRoute route) {
        this.audioRoute = route;
        return 0;
    }
}
