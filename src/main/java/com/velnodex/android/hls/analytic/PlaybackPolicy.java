package com.velnodex.android.hls.analytic;

/**
 * Policy decisions a {@link Session} answers for the player application.
 */
public interface PlaybackPolicy
{
    boolean canStart();

    boolean canStop();

    boolean canPause();

    boolean canRewind();

    /**
     * An int rather than a boolean. Compare PolicyHandler.canSkip, which returns milliseconds, 0
     * or -1.
     */
    int canSkip();

    boolean canSeek();

    long willSeekTo(long target);

    boolean canMute();

    boolean canChangeFullScreenMode(boolean enable);

    boolean canExpandCreative();

    boolean canCollapseCreative();

    boolean canClickThrough(String url);
}
