// Stand-in for androidx.media3 (a renderer, not rebuilt here): the player states and listener.
package androidx.media3.common;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface Listener {
        default void onPlaybackStateChanged(int state) {}
        default void onPlayerError(PlaybackException error) {}
    }
}
