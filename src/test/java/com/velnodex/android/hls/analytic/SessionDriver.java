/*
 * Drives a session from a test. create runs the given factory, waits up to 15 seconds for its
 * callback, and then makes the driver both the session's analytic listener and its player-state
 * source. Tests push PlayerState events through send or playhead. Each analytic callback appends a
 * short string to mEvents, and await polls that list for up to 10 seconds.
 */
package com.velnodex.android.hls.analytic;

import static org.junit.Assert.assertNotNull;

import com.velnodex.android.hls.analytic.advert.AdBreak;
import com.velnodex.android.hls.analytic.advert.Advert;
import com.velnodex.android.xml.VastPayload;
import com.velnodex.android.xml.VmapPayload;
import com.velnodex.hls.player.PlaybackState;
import com.velnodex.hls.player.PlayerState;
import com.velnodex.testing.Streams;
import com.velnodex.util.event.EventListener;
import com.velnodex.util.event.EventSourceImpl;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/**
 * Plays the player's part for a session created against the ad-server stand-in, and records the
 * session's analytic events as "breakStart", "advertStart:ID", "tracking:EVENT", "vast"...
 */
final class SessionDriver implements AnalyticEventListener
{
    /**
     * Event strings in arrival order, with duplicates kept so tests can count repeats; a
     * copy-on-write list lets the test thread read it while callbacks add to it.
     */
    final List<String> mEvents = new CopyOnWriteArrayList<String>();
    /**
     * Player-state source the session listens to; in this class only send notifies it.
     */
    final EventSourceImpl<PlayerState> mPlayer = new EventSourceImpl<PlayerState>();
    final Session mSession;

    private SessionDriver(Session session)
    {
        mSession = session;
    }

    /**
     * Create a session with one of the sessions' create methods, and wait for it.
     */
    static SessionDriver create(BiConsumer<EventListener<Session>, Session.SessionProperties> create,
            Session.SessionProperties properties) throws Exception
    {
        Streams.server();
        final BlockingQueue<Session> created = new LinkedBlockingQueue<Session>();
        // The callback only queues the created session so the test thread can wait for it below;
        // nonlinear resource prefetching is switched off for every session made here.
        create.accept(event -> created.add(event.getPayload()), properties.prefetchNonlinearResources(false));
        // poll returns null after 15 seconds without a callback, and the assertion turns that into
        // a test failure.
        Session session = created.poll(15, TimeUnit.SECONDS);
        assertNotNull(session);
        SessionDriver driver = new SessionDriver(session);
        // Listener and source are attached only after creation, so events the session emits before
        // this point are not recorded.
        session.addAnalyticListener(driver);
        session.setPlayerStateSource(driver.mPlayer);
        return driver;
    }

    void send(PlaybackState state, long position)
    {
        // Every state is sent with the third PlayerState argument false.
        mPlayer.notify(new PlayerState(state, position, false));
    }

    /** Report the playhead, as the player adapter does while playing. */
    void playhead(long position)
    {
        send(PlaybackState.PLAYHEAD_UPDATE, position);
    }

    boolean await(final String event) throws Exception
    {
        // Checks membership only, not order; returns false after 10000 ms so callers can assert on
        // the result.
        return Streams.waitFor(() -> mEvents.contains(event), 10000);
    }

    @Override
    public void onAdvertBreakStart(AdBreak adBreak)
    {
        mEvents.add("breakStart");
    }

    @Override
    public void onAdvertBreakEnd(AdBreak adBreak)
    {
        mEvents.add("breakEnd");
    }

    @Override
    public void onAdvertStart(Advert advert)
    {
        // The id is recorded as the advert gives it, e.g. an Ad with id "A501_YO_501" records
        // advertStart:A501_YO_501.
        mEvents.add("advertStart:" + advert.getId());
    }

    @Override
    public void onAdvertEnd(Advert advert)
    {
        mEvents.add("advertEnd:" + advert.getId());
    }

    @Override
    public void onVastReceived(VastPayload payload)
    {
        mEvents.add("vast");
    }

    @Override
    public void onTimelineUpdateReceived(VmapPayload payload)
    {
        mEvents.add("vmap");
    }

    @Override
    public void onTrackingUrlCalled(Advert advert, String trackingEvent, String url)
    {
        // Only the event name is kept, not the URL, so the same event pinged for different adverts
        // records the same string.
        mEvents.add("tracking:" + trackingEvent);
    }
}
