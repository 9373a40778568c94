/*
 * Lets a controller view attach to the shared player container and player view.
 */
package com.zalrevio.streamlib.player;

public interface IPlayerController {
    void bindViews(PlayerContainer container, PlayerView videoView);
}
