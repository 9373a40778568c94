/*
 * A settings object for the web screen that travels between components as a Parcelable. It has
 * getters only, so its values come only from JSON parsing or from a Parcel. NavBar nests inside it
 * and is parcelled as its own Parcelable. The Parcel constructor reads values in exactly the order
 * writeToParcel writes them, so a new field has to go in at the same position in both.
 */
package com.zalrevio.plugin.cordova_webview;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * How CordovaWebActivity shows a page. Filled from JSON (GsonInit) by field name; colours are
 * "#RRGGBB" strings. The defaults show the progress bar and nothing else.
 */
public class WebConfig implements Parcelable {

    /** Plugin services to load (case-insensitive); null loads all of config.xml. */
    private List<String> pluginServices;
    private boolean showFloatReturn;
    private String floatReturnColor;
    private boolean progressHide;
    private String progressColor;
    /** null hides the nav bar. */
    private NavBar navBar;
    private boolean showLoadFailView;
    private boolean supportZoom;

    public WebConfig() {
    }

    /**
     * Mirrors writeToParcel field by field; each boolean comes back from a single byte, and any
     * non-zero byte counts as true.
     */
    protected WebConfig(Parcel in) {
        // A null list written by writeStringList reads back as null, so the meaning "load every
        // plugin" survives the round trip.
        pluginServices = in.createStringArrayList();
        showFloatReturn = in.readByte() != 0;
        floatReturnColor = in.readString();
        progressHide = in.readByte() != 0;
        progressColor = in.readString();
        // NavBar's class loader lets its CREATOR be found, and a null navBar written by
        // writeParcelable reads back as null, so the bar stays hidden.
        navBar = in.readParcelable(NavBar.class.getClassLoader());
        showLoadFailView = in.readByte() != 0;
        supportZoom = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(pluginServices);
        // Each boolean is stored as one byte, 1 or 0, matching the readByte() != 0 test on the
        // reading side.
        dest.writeByte((byte) (showFloatReturn ? 1 : 0));
        dest.writeString(floatReturnColor);
        dest.writeByte((byte) (progressHide ? 1 : 0));
        dest.writeString(progressColor);
        // The flags are passed on, so NavBar is written with the same write context as its parent.
        dest.writeParcelable(navBar, flags);
        dest.writeByte((byte) (showLoadFailView ? 1 : 0));
        dest.writeByte((byte) (supportZoom ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // Holds no file descriptors, so no special content flags are reported.
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel, so it has to
     * stay public, static and named CREATOR.
     */
    public static final Creator<WebConfig> CREATOR = new Creator<WebConfig>() {
        @Override
        public WebConfig createFromParcel(Parcel in) {
            return new WebConfig(in);
        }

        @Override
        public WebConfig[] newArray(int size) {
            return new WebConfig[size];
        }
    };

    /**
     * Returns the stored list itself, not a copy; it may be null.
     */
    public List<String> getPluginServices() {
        return pluginServices;
    }

    public boolean isShowFloatReturn() {
        return showFloatReturn;
    }

    public String getFloatReturnColor() {
        return floatReturnColor;
    }

    public boolean isProgressHide() {
        return progressHide;
    }

    public String getProgressColor() {
        return progressColor;
    }

    public NavBar getNavBar() {
        return navBar;
    }

    public boolean isShowLoadFailView() {
        return showLoadFailView;
    }

    public boolean isSupportZoom() {
        return supportZoom;
    }

    /**
     * The top bar: back and close buttons in barButtonColor, a title, and a background that is a
     * "#colour" or an image URL.
     */
    public static class NavBar implements Parcelable {
        private String barButtonColor;
        private String barTitle;
        /**
         * Stays 0 unless the JSON sets it, because it is a primitive float.
         */
        private float barFontSize;
        private String barTitleColor;
        private String barColor;

        public NavBar() {
        }

        /**
         * Read order has to match NavBar.writeToParcel: two strings, the float, then two more
         * strings.
         */
        protected NavBar(Parcel in) {
            barButtonColor = in.readString();
            barTitle = in.readString();
            barFontSize = in.readFloat();
            barTitleColor = in.readString();
            barColor = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(barButtonColor);
            dest.writeString(barTitle);
            dest.writeFloat(barFontSize);
            dest.writeString(barTitleColor);
            dest.writeString(barColor);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * NavBar's own creator, used by readParcelable in the outer WebConfig Parcel constructor.
         */
        public static final Creator<NavBar> CREATOR = new Creator<NavBar>() {
            @Override
            public NavBar createFromParcel(Parcel in) {
                return new NavBar(in);
            }

            @Override
            public NavBar[] newArray(int size) {
                return new NavBar[size];
            }
        };

        public String getBarButtonColor() {
            return barButtonColor;
        }

        public String getBarTitle() {
            return barTitle;
        }

        public float getBarFontSize() {
            return barFontSize;
        }

        public String getBarTitleColor() {
            return barTitleColor;
        }

        public String getBarColor() {
            return barColor;
        }
    }
}
