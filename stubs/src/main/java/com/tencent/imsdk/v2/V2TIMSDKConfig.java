package com.tencent.imsdk.v2;

/**
 * Stand-in for the Tencent IM SDK type com.tencent.imsdk.v2.V2TIMSDKConfig (not served for the
 * JVM): the SDK options, none of which the stand-in needs.
 */
public class V2TIMSDKConfig {
}
