/*
 * Stand-in for the EZVIZ open SDK's listener types (not served): the local-record callback.
 */
package com.videogo.openapi;

public class EZOpenSDKListener {
    public enum EZStreamDownloadError {
        ERROR_EZSTREAM_DOWNLOAD_WRITE
    }

    public interface EZStreamDownloadCallback {
        void onSuccess(String filePath);

        void onError(EZStreamDownloadError error);
    }
}
