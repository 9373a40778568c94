/*
 * Carries player display options between screens as a Parcelable: zoom support, PTZ enablement
 * with its tip text, and whether the full interface is shown. Every flag defaults to false.
 */
package com.zalrevio.streamlib.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class OptionsParams implements Parcelable {
    private boolean supportZoom;
    private boolean enablePtz;
    /**
     * Default tip, replaced by whatever string is read back when the object is restored from a
     * parcel.
     */
    private String unablePtzTips = "暂无遥控权限或不支持遥控";
    private boolean showInterface;

    public OptionsParams() {
    }

    protected OptionsParams(Parcel in) {
        // Reads in the exact order writeToParcel writes. Each flag uses an inverted encoding where
        // 0 means true: for example, supportZoom true is written as 0 and read back as true.
        this.supportZoom = in.readInt() == 0;
        this.enablePtz = in.readInt() == 0;
        this.unablePtzTips = in.readString();
        this.showInterface = in.readInt() == 0;
    }

    public boolean isSupportZoom() {
        return supportZoom;
    }

    public void setSupportZoom(boolean supportZoom) {
        this.supportZoom = supportZoom;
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

    public boolean isShowInterface() {
        return showInterface;
    }

    public void setShowInterface(boolean showInterface) {
        this.showInterface = showInterface;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes 0 for true and 1 for false. Both the order and this encoding must stay in step
        // with the Parcel constructor.
        dest.writeInt(supportZoom ? 0 : 1);
        dest.writeInt(enablePtz ? 0 : 1);
        dest.writeString(unablePtzTips);
        dest.writeInt(showInterface ? 0 : 1);
    }

    public static final Creator<OptionsParams> CREATOR = new Creator<OptionsParams>() {
        @Override
        public OptionsParams createFromParcel(Parcel in) {
            return new OptionsParams(in);
        }

        @Override
        public OptionsParams[] newArray(int size) {
            return new OptionsParams[size];
        }
    };
}
