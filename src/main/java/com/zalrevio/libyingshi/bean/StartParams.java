/*
 * Carries the settings needed to start a camera player (app key, access token, device serial,
 * camera number, a path, pan-tilt permission and tip, a validation code, a title) plus a table of
 * custom error messages. It can be filled by Gson from JSON or through setters, and it moves
 * between Android components as a Parcelable. The Parcel constructor and writeToParcel must read
 * and write the same fields in the same order. assignErrorDescription turns an SDK ErrorInfo into
 * display text, preferring a configured message over the SDK's own description.
 */
package com.zalrevio.libyingshi.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.videogo.errorlayer.ErrorInfo;

import java.util.List;

public class StartParams implements Parcelable {

    /**
     * Gson fills this field from the JSON key "appkey"; the other fields use their own names as
     * keys.
     */
    @SerializedName("appkey")
    private String appKey;
    private String accessToken;
    private String deviceSerial;
    private int cameraNo;
    private String path;
    /**
     * Defaults to true, so pan-tilt control stays allowed unless the caller turns it off.
     */
    private boolean enablePtz = true;       // 是否支持云台控制
    private String unablePtzTips;           // 不可控制云台提示语
    private String validateCode;            // 设备验证码
    private String title;
    /**
     * May be null, and assignErrorDescription allows for that.
     */
    private List<ErrorTips> errorTipsList;

    public StartParams() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; if either side is reordered,
     * values land in the wrong fields.
     */
    protected StartParams(Parcel in) {
        appKey = in.readString();
        accessToken = in.readString();
        deviceSerial = in.readString();
        cameraNo = in.readInt();
        path = in.readString();
        // The boolean travels as a byte, 1 for true and 0 for false, matching writeToParcel.
        enablePtz = in.readByte() != 0;
        unablePtzTips = in.readString();
        validateCode = in.readString();
        title = in.readString();
        // Each element is rebuilt through ErrorTips.CREATOR; a list written as null comes back as
        // null.
        errorTipsList = in.createTypedArrayList(ErrorTips.CREATOR);
    }

    // <editor-fold defaultstate="collapsed" desc="getter, setter">

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public int getCameraNo() {
        return cameraNo;
    }

    public void setCameraNo(int cameraNo) {
        this.cameraNo = cameraNo;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isEnablePtz() {
        return enablePtz;
    }

    public void setEnablePtz(boolean enablePtz) {
        this.enablePtz = enablePtz;
    }

    public String getUnablePtzTips() {
        return unablePtzTips;
    }

    public void setUnablePtzTips(String unablePtzTips) {
        this.unablePtzTips = unablePtzTips;
    }

    public String getValidateCode() {
        return validateCode;
    }

    public void setValidateCode(String validateCode) {
        this.validateCode = validateCode;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<ErrorTips> getErrorTipsList() {
        return errorTipsList;
    }

    public void setErrorTipsList(List<ErrorTips> errorTipsList) {
        this.errorTipsList = errorTipsList;
    }

    // </editor-fold>

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appKey);
        dest.writeString(accessToken);
        dest.writeString(deviceSerial);
        dest.writeInt(cameraNo);
        dest.writeString(path);
        dest.writeByte((byte) (enablePtz ? 1 : 0));
        dest.writeString(unablePtzTips);
        dest.writeString(validateCode);
        dest.writeString(title);
        // Writes each element with its own writeToParcel, which the constructor reads back with
        // ErrorTips.CREATOR.
        dest.writeTypedList(errorTipsList);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    /**
     * Looks for the first ErrorTips whose codes hold the error code as text and whose message is
     * not empty, and returns that message. Otherwise it returns the SDK description. For example,
     * errorCode 5 with codes ["5"] and message "Offline" gives "Offline". An entry with codes
     * ["5"] but an empty message is skipped, and the search moves on to the next entry.
     */
    public String assignErrorDescription(ErrorInfo errorInfo) {
        if (errorTipsList != null) {
            for (ErrorTips errorTips : errorTipsList) {
                // Codes are stored as strings, so the int code is compared through String.valueOf.
                if (errorTips.getCodes() != null
                        && errorTips.getCodes().contains(String.valueOf(errorInfo.errorCode))
                        && !TextUtils.isEmpty(errorTips.getMessage())) {
                    return errorTips.getMessage();
                }
            }
        }
        // Used when the list is null, no entry matches, or every matching entry has an empty
        // message.
        return errorInfo.description;
    }

    /**
     * Maps a group of error codes to one custom message.
     */
    public static class ErrorTips implements Parcelable {
        private List<String> codes;
        private String message;

        public ErrorTips() {
        }

        public List<String> getCodes() {
            return codes;
        }

        public void setCodes(List<String> codes) {
            this.codes = codes;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        /**
         * Reads codes before message, the same order that writeToParcel below uses.
         */
        protected ErrorTips(Parcel in) {
            codes = in.createStringArrayList();
            message = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeStringList(codes);
            dest.writeString(message);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<ErrorTips> CREATOR = new Creator<ErrorTips>() {
            @Override
            public ErrorTips createFromParcel(Parcel in) {
                return new ErrorTips(in);
            }

            @Override
            public ErrorTips[] newArray(int size) {
                return new ErrorTips[size];
            }
        };
    }

    /**
     * Parcel uses this to rebuild StartParams through the protected constructor.
     */
    public static final Creator<StartParams> CREATOR = new Creator<StartParams>() {
        @Override
        public StartParams createFromParcel(Parcel in) {
            return new StartParams(in);
        }

        @Override
        public StartParams[] newArray(int size) {
            return new StartParams[size];
        }
    };
}
