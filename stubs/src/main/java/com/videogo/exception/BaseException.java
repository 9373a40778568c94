/*
 * Stand-in for the EZVIZ open SDK's checked exception (not served): carries an ErrorInfo.
 */
package com.videogo.exception;

import com.videogo.errorlayer.ErrorInfo;

public class BaseException extends Exception {
    private final ErrorInfo errorInfo;

    public BaseException(int errorCode, String description) {
        super(description + " (" + errorCode + ")");
        errorInfo = new ErrorInfo(errorCode, description);
    }

    public ErrorInfo getErrorInfo() {
        return errorInfo;
    }
}
