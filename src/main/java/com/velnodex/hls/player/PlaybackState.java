package com.velnodex.hls.player;

/** The playback states a player reports to a session. */
public enum PlaybackState
{
    /**
     * PLAYHEAD_UPDATE reports a new position only, not a change of state.
     */
    INITIALISING, PLAYING, PAUSED, STOPPED, BUFFERING_START, BUFFERING_END, PLAYHEAD_UPDATE
}
