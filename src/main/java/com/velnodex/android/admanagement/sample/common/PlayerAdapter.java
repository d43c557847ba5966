package com.velnodex.android.admanagement.sample.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.velnodex.android.hls.analytic.Session;
import com.velnodex.hls.player.PlaybackState;
import com.velnodex.hls.player.PlayerState;
import com.velnodex.util.event.EventSourceImpl;

/**
 * Joins the video player to an analytics session: turns the player's state changes into
 * {@link PlayerState}s, and while playing reports the playhead every
 * {@link Constant#POLLING_FREQUENCY} milliseconds and moves the timeline's playhead. The player is
 * only accessed on the main thread.
 */
public class PlayerAdapter implements Player.EventListener, MediaSourceEventListener
{
    private final Activity mActivity;
    private final TimelineView mTimeline;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final EventSourceImpl<PlayerState> mPlayerStateSource = new EventSourceImpl<PlayerState>();
    private SimpleExoPlayer mPlayer;
    /**
     * mPolling keeps a second poll chain from starting. mBuffering sends one BUFFERING_START and
     * one BUFFERING_END per stretch of buffering.
     */
    private boolean mBuffering;
    private boolean mPolling;

    /** The last play state sent, sent again to a session that arrives later */
    private volatile PlaybackState mPlayState = PlaybackState.INITIALISING;

    /**
     * Reports the playhead and reposts itself while the player is live. With no player, a
     * finishing activity, or an idle or ended player, it clears mPolling so the next READY starts
     * a new chain.
     */
    private final Runnable mPlayheadPoll = new Runnable()
    {
        @Override
        public void run()
        {
            if (mPlayer == null || mActivity.isFinishing() || mPlayer.getPlaybackState() == Player.STATE_IDLE
                    || mPlayer.getPlaybackState() == Player.STATE_ENDED)
            {
                mPolling = false;
                return;
            }
            // Read directly rather than through currentPosition, since this always runs on the
            // main looper.
            long position = mPlayer.getCurrentPosition();
            send(PlaybackState.PLAYHEAD_UPDATE, position);
            if (mTimeline != null)
            {
                mTimeline.setPlayhead(position);
            }
            // Polling also continues while paused, because READY with playWhenReady false does not
            // end the chain.
            mMainHandler.postDelayed(this, Constant.POLLING_FREQUENCY);
        }
    };

    /**
     * @param activity the activity showing the player.
     * @param timeline the timeline to move the playhead on, may be null.
     */
    public PlayerAdapter(Activity activity, TimelineView timeline)
    {
        mActivity = activity;
        mTimeline = timeline;
    }

    public void setVideoPlayer(SimpleExoPlayer player)
    {
        mPlayer = player;
    }

    /**
     * Hands the player states to the session, starting with the current play state.
     *
     * @param session the analytics session.
     */
    public void setSession(Session session)
    {
        session.setPlayerStateSource(mPlayerStateSource);
        // A session set late still learns the last play state. Off the main thread its position is
        // reported as 0.
        send(mPlayState, currentPosition());
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
    {
        switch (playbackState)
        {
            case Player.STATE_BUFFERING:
                if (!mBuffering)
                {
                    mBuffering = true;
                    send(PlaybackState.BUFFERING_START, currentPosition());
                }
                break;
            case Player.STATE_READY:
                // Buffering is ended before PLAYING or PAUSED is sent, so the session sees them in
                // that order.
                if (mBuffering)
                {
                    mBuffering = false;
                    send(PlaybackState.BUFFERING_END, currentPosition());
                }
                mPlayState = playWhenReady ? PlaybackState.PLAYING : PlaybackState.PAUSED;
                send(mPlayState, currentPosition());
                if (!mPolling)
                {
                    mPolling = true;
                    mMainHandler.post(mPlayheadPoll);
                }
                break;
            case Player.STATE_ENDED:
            case Player.STATE_IDLE:
                // Idle or ended clears buffering without sending BUFFERING_END.
                mBuffering = false;
                mPlayState = PlaybackState.STOPPED;
                send(mPlayState, currentPosition());
                break;
            default:
                break;
        }
    }

    /** The position is only read on the main thread; elsewhere it is reported as 0. */
    protected long currentPosition()
    {
        return (mPlayer != null && Looper.myLooper() == Looper.getMainLooper()) ? mPlayer.getCurrentPosition() : 0;
    }

    private void send(PlaybackState state, long position)
    {
        // Sent untouched, so sessions act on every state.
        mPlayerStateSource.notify(new PlayerState(state, position, false));
    }
}
