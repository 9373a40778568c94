package com.tencent.imsdk.v2;

/**
 * Stand-in for the Tencent IM SDK type com.tencent.imsdk.v2.V2TIMValueCallback (not served for the
 * JVM).
 */
public interface V2TIMValueCallback<T> {
    void onSuccess(T t);

    void onError(int code, String desc);
}
