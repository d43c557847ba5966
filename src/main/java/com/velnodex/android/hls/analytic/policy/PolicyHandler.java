package com.velnodex.android.hls.analytic.policy;

import com.velnodex.android.hls.analytic.Session;
import com.velnodex.android.hls.analytic.advert.AdBreak;

import java.util.List;

/**
 * Client policy decisions, given the playhead in milliseconds and the session's ad breaks.
 */
public interface PolicyHandler
{
    boolean canStart(long playhead, List<AdBreak> timeline);

    boolean canStop(long playhead, List<AdBreak> timeline);

    boolean canPause(long playhead, List<AdBreak> timeline);

    boolean canRewind(long playhead, List<AdBreak> timeline);

    /**
     * @return milliseconds until the advert may be skipped, 0 if it may be skipped now, -1 if not.
     */
    int canSkip(long playhead, List<AdBreak> timeline, long liveWindowMillis);

    boolean canSeek(long playhead, List<AdBreak> timeline);

    /**
     * @return the position playback should seek to, given the seek target.
     */
    long willSeekTo(long target, List<AdBreak> timeline);

    boolean canMute(long playhead, List<AdBreak> timeline);

    /**
     * Full screen is two decisions here, where PlaybackPolicy has a single canChangeFullScreenMode
     * taking a flag.
     */
    boolean canGoFullScreen(long playhead, List<AdBreak> timeline);

    boolean canExitFullScreen(long playhead, List<AdBreak> timeline);

    boolean canExpandCreative(long playhead, List<AdBreak> timeline);

    boolean canCollapseCreative(long playhead, List<AdBreak> timeline);

    /**
     * Also given the url, so the answer can depend on the destination.
     */
    boolean canClickThrough(String url, long playhead, List<AdBreak> timeline);

    /**
     * The only member that takes no playhead or timeline and returns no answer.
     */
    void setPlaybackMode(Session.PlaybackMode playbackMode);
}
