/*
 * Adds audience-only fields to TRTCParams, which Gson fills from the JS params and which have
 * read-only getters; Watermark nests the text, size and colour.
 */
package com.zalrevio.libmysofttrtc.bean;

/**
 * Parameters of an audience member: whether talkback is refused, and the watermark laid over the
 * video and burnt into snapshots.
 */
public class AudienceTRTCParams extends TRTCParams {
    /**
     * False when the JS params leave it out.
     */
    private boolean disableTalkback;
    /**
     * Null when the JS params give no watermark, so callers check it before reading its fields.
     */
    private Watermark watermark;

    public boolean isDisableTalkback() {
        return disableTalkback;
    }

    public Watermark getWatermark() {
        return watermark;
    }

    public static class Watermark {
        private String text;
        /** In sp; 0 or less means the default. */
        private int textSize;
        /** A colour Color.parseColor reads, such as "#44333333". */
        private String textColor;

        public String getText() {
            return text;
        }

        public int getTextSize() {
            return textSize;
        }

        public String getTextColor() {
            return textColor;
        }
    }
}
