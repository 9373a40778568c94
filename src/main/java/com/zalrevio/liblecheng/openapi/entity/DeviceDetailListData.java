/*
 * Serializable so that the bean can travel as an Intent extra; Gson fills its public fields by
 * name.
 */
package com.zalrevio.liblecheng.openapi.entity;

import java.io.Serializable;

/**
 * A LeCheng device as the JS side describes it (mapped by Gson, passed to
 * DeviceOnlineMediaPlayActivity as an Intent extra).
 */
public class DeviceDetailListData {

    public static class ResponseData {

        public static class DeviceListBean implements Serializable {
            public String accessToken;
            public String deviceID;
            /** Where the screen saves its snapshot on close; none when null. */
            public String path;
            /**
             * Defaults to true, so pan-tilt stays on when the JS side leaves this field out.
             */
            public boolean enablePtz = true;
            /** Shown when a pan-tilt button is pressed while pan-tilt is off. */
            public String unablePtzTips;
        }
    }
}
