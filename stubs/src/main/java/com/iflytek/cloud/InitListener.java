/*
 * Stand-in for the iFlytek MSC SDK (not served): reports the outcome of creating a recognizer.
 */
package com.iflytek.cloud;

public interface InitListener {

    /** code 0 means the recognizer is ready. */
    void onInit(int code);
}
