package com.zalrevio.libmysofttrtc;

import com.tencent.imsdk.v2.V2TIMSDKListener;

/**
 * Login listener for TXRoomService that ignores every event. A subclass overrides just the events
 * it needs: onConnecting, onConnectSuccess, onConnectFailed, onKickedOffline, onUserSigExpired.
 */
public class SampleLoginCallback extends V2TIMSDKListener {
}
