package com.videogo.openapi;

/**
 * Stand-in for the EZVIZ open SDK's listener types (not served): the local-record callback.
 */
public class EZOpenSDKListener {
    public enum EZStreamDownloadError {
        ERROR_EZSTREAM_DOWNLOAD_WRITE
    }

    public interface EZStreamDownloadCallback {
        void onSuccess(String filePath);

        void onError(EZStreamDownloadError error);
    }
}
