/*
 * Pairs each level's display label with the numeric level passed to the SDK, numbered 0 to 3 in
 * declaration order.
 */
package com.zalrevio.libyingshi.bean;

/**
 * Video levels a camera can stream at; level is the value the SDK takes.
 */
public enum VideoLevel {
    FLUENT("流畅", 0), BALANCED("标清", 1), HIGH("高清", 2), SUPER("超清", 3);

    /**
     * The display label. This field is separate from Enum.name(), which still returns the
     * constant's identifier.
     */
    public final String name;
    public final int level;

    VideoLevel(String name, int level) {
        this.name = name;
        this.level = level;
    }
}
