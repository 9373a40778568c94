/*
 * A common hook through which player overlays and panels receive the container and player view
 * they act on.
 */
package com.zalrevio.libyingshi.player;

import com.zalrevio.streamlib.player.PlayerContainer;

public interface IPlayerController {
    /**
     * Hands a controller the container and player view it acts on.
     */
    void bindViews(PlayerContainer container, PlayerView playerView);
}
