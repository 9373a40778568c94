package com.tencent.imsdk.v2;

/**
 * Stand-in for the Tencent IM SDK type com.tencent.imsdk.v2.V2TIMCallback (not served for the JVM:
 * the SDK ships only as Android native libraries).
 */
public interface V2TIMCallback {
    void onSuccess();

    void onError(int code, String desc);
}
