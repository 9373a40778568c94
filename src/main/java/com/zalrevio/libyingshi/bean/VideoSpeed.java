/*
 * Lists the playback speeds with their rate and icon. It maps between a speed and its position, so
 * a picker can show names() and turn the chosen index back into a speed with get.
 */
package com.zalrevio.libyingshi.bean;

import com.zalrevio.libyingshi.R;

/**
 * Playback speeds; playbackRate is the value the player takes.
 */
public enum VideoSpeed {
    X1(1, R.drawable.yingshi_ic_speed_1x), X4(4, R.drawable.yingshi_ic_speed_4x),
    X8(8, R.drawable.yingshi_ic_speed_8x), X16(16, R.drawable.yingshi_ic_speed_16x);

    public final int playbackRate;
    public final int iconResId;

    VideoSpeed(int playbackRate, int iconResId) {
        this.playbackRate = playbackRate;
        this.iconResId = iconResId;
    }

    public static CharSequence[] names() {
        CharSequence[] names = new CharSequence[values().length];
        for (VideoSpeed speed : values()) {
            // Filling the array by ordinal keeps the labels in declaration order. For example, X8
            // sits at index 2 as "8X".
            names[speed.ordinal()] = speed.playbackRate + "X";
        }
        return names;
    }

    public static VideoSpeed get(int index) {
        // index must be between 0 and 3. Anything else throws ArrayIndexOutOfBoundsException.
        return values()[index];
    }

    public int index() {
        return ordinal();
    }
}
