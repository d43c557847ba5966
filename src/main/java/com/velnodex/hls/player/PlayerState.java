package com.velnodex.hls.player;

/** An immutable report of the player's state and playhead. */
public class PlayerState
{
    private final PlaybackState mPlaybackState;
    private final long mPlaybackPosition;
    private final boolean mTouched;

    /**
     * @param playbackState the playback state.
     * @param playbackPosition the playhead position in milliseconds.
     * @param touched true if the state was already handled, sessions then ignore it.
     */
    public PlayerState(PlaybackState playbackState, long playbackPosition, boolean touched)
    {
        mPlaybackState = playbackState;
        // Taken as given. PlayerAdapter reports 0 off the main thread, so 0 need not mean the
        // start.
        mPlaybackPosition = playbackPosition;
        mTouched = touched;
    }

    public PlaybackState getPlaybackState()
    {
        return mPlaybackState;
    }

    /** @return the playhead position in milliseconds */
    public long getPlaybackPosition()
    {
        return mPlaybackPosition;
    }

    public boolean isTouched()
    {
        return mTouched;
    }
}
