package com.tencent.imsdk.v2;

/**
 * Stand-in for the Tencent IM SDK type com.tencent.imsdk.v2.V2TIMSDKListener (not served for the
 * JVM): the connection and login events, with empty default bodies.
 */
public abstract class V2TIMSDKListener {
    public void onConnecting() {}

    public void onConnectSuccess() {}

    public void onConnectFailed(int code, String error) {}

    public void onKickedOffline() {}

    public void onUserSigExpired() {}
}
