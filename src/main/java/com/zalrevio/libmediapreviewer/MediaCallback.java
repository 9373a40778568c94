package com.zalrevio.libmediapreviewer;

/**
 * Set on MediaBaseFragment by the host of the preview pages; it has no members of its own.
 */
public interface MediaCallback {
}
