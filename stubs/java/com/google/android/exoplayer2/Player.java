/* Stand-in for ExoPlayer 2 (2.7/2.8-era API), which is not served at that version: only what the sample app calls. */
package com.google.android.exoplayer2;

/** Player states and the listener of state changes. */
public interface Player
{
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    /** Told of player state changes on the thread of the media source's handler. */
    interface EventListener
    {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);
    }
}
