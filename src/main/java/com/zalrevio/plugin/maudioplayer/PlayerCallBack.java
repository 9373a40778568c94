/*
 * A callback base for playback. error, cancel and finish have to be implemented, while progress
 * has an empty default and is overridden only by callers that want to follow each list item.
 */
package com.zalrevio.plugin.maudioplayer;

/**
 * What PlayerUtils reports while it plays: an error, a cancel, the end of a list item and the
 * end of the whole request.
 */
public abstract class PlayerCallBack {

    public abstract void error(String path, int code, String msg);

    public abstract void cancel(String path, boolean alreadyPlay, String msg);

    public abstract void finish();

    /** Called after each item of a list; index is 0-based. */
    public void progress(String path, int index, int count) {
    }
}
