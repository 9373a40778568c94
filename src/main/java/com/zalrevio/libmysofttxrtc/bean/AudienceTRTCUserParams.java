/*
 * Adds the anchor's user ID and an optional watermark to the shared params; enterRoom takes this
 * type, and holding it keeps TRTCHolder.isAnchor false.
 */
package com.zalrevio.libmysofttxrtc.bean;

/**
 * Audience-side room options on top of the shared user params.
 */
public class AudienceTRTCUserParams extends TRTCUserParams {
    private String ownerId;//主播 userId
    private Watermark watermark;//水印

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public Watermark getWatermark() {
        return watermark;
    }

    public void setWatermark(Watermark watermark) {
        this.watermark = watermark;
    }

    /**
     * WatermarkDrawable falls back to 14 sp when textSize is 0 or less, and to a fixed color when
     * textColor does not parse.
     */
    public static class Watermark {
        private String text;
        private String textColor;
        private int textSize;

        public String getText() {
            return text;
        }

        public String getTextColor() {
            return textColor;
        }

        public int getTextSize() {
            return textSize;
        }
    }
}
