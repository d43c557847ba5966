/*
 * Tests live sessions against playlists, a DASH manifest and VAST documents written into the
 * Streams store once per class. The creation tests only inspect the state, URLs and result code of
 * sessions made through SessionLive::create. The advert tests use play, which also attaches a
 * TimedMetadata source, reports PLAYING and waits for the first VAST poll. metadata then injects
 * ID3-style tags carrying advert id, sequence and type, and the assertions check the ordered break
 * and advert events, the adapter's log output, or when an advert that is absent from the polled
 * VAST starts. tearDown shuts down only the session held in mDriver.
 */
package com.velnodex.android.hls.analytic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.npaw.youbora.lib6.velnodex.VelnodexAdapter;
import com.velnodex.hls.TimedMetadata;
import com.velnodex.hls.player.PlaybackState;
import com.velnodex.testing.Streams;
import com.velnodex.util.event.EventSourceImpl;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** Live sessions: creation from a master playlist, and adverts driven by timed metadata. */
@RunWith(RobolectricTestRunner.class)
public class SessionLiveTest
{
    /**
     * Prefix of every URL written below; the store keys use the same host without the scheme.
     */
    private static final String HOST = "http://live.test.example/";

    private SessionDriver mDriver;
    /**
     * Timed metadata source that play attaches to the session; metadata() is its only producer.
     */
    private final EventSourceImpl<TimedMetadata> mMetadata = new EventSourceImpl<TimedMetadata>();

    @BeforeClass
    public static void streams() throws Exception
    {
        // These three masters differ only in the analytics URL, which points each one at a
        // different VAST document.
        Streams.write("live.test.example/master.m3u8", master("vast.xml"));
        Streams.write("live.test.example/one.m3u8", master("one.xml"));
        Streams.write("live.test.example/later.m3u8", master("later.xml"));
        // Too short to hold the #EXTM3U tag.
        Streams.write("live.test.example/short.m3u8", "#EXT");
        // A master with no analytics tag.
        Streams.write("live.test.example/plain.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nstream/media.m3u8;jsessionid=T1\n");
        // The DASH manifest carries the analytics URL as an MPD attribute and the player URL in
        // Location.
        Streams.write("live.test.example/dash.mpd", "<?xml version=\"1.0\"?>\n<MPD analytics=\"" + HOST + "vast.xml\">"
                + "<Location>" + HOST + "csm/live/123/stream.mpd;jsessionid=D1</Location></MPD>\n");
        // Two 2 s adverts, 501 then 502.
        Streams.write("live.test.example/vast.xml", "<VAST version=\"3.0\">" + ad("501") + ad("502") + "</VAST>");
        Streams.write("live.test.example/one.xml", "<VAST version=\"3.0\">" + ad("501") + "</VAST>");
    }

    private static String master(String analytics)
    {
        // The variant line carries the jsessionid that the creation test expects on the master
        // URL, e.g. master.m3u8;jsessionid=T1.
        return "#EXTM3U\n#EXT-X-VELNODEX-ANALYTICS-URL:\"" + HOST + analytics + "\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000\nstream/media.m3u8;jsessionid=T1\n";
    }

    /** A 2 second advert with quartile tracking */
    private static String ad(String id)
    {
        String tracking = "";
        // Only the quartile and complete events are tracked; there is no start event.
        for (String event : Arrays.asList("firstQuartile", "midpoint", "thirdQuartile", "complete"))
        {
            tracking += "<Tracking event=\"" + event + "\">" + HOST + "t/" + event + "?ad=" + id + "</Tracking>";
        }
        // The id is built as A<id>_YO_<id>, so 501 gives A501_YO_501, the id the advert events
        // record; the title, advertiser and 2 s duration reappear in the adapter's reports.
        return "<Ad id=\"A" + id + "_YO_" + id + "\"><InLine><AdTitle>Advert " + id + "</AdTitle><Advertiser>Advertiser</Advertiser>"
                + "<Impression>" + HOST + "t/impression?ad=" + id + "</Impression><Creatives><Creative><Linear>"
                + "<Duration>00:00:02.000</Duration><TrackingEvents>" + tracking + "</TrackingEvents>"
                + "<MediaFiles><MediaFile>" + HOST + "media/" + id + ".mp4</MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives></InLine></Ad>";
    }

    @After
    public void tearDown()
    {
        // Null in tests that never call play.
        if (mDriver != null)
        {
            mDriver.mSession.shutdown();
        }
    }

    private static Session create(Session.SessionProperties properties) throws Exception
    {
        // Keeps only the session and leaves mDriver unset.
        return SessionDriver.create(SessionLive::create, properties).mSession;
    }

    @Test
    public void createsSessionsFromHlsAndDashManifests() throws Exception
    {
        Session hls = create(new Session.SessionProperties(HOST + "master.m3u8"));
        assertEquals(Session.State.INITIALISED, hls.getState());
        // The jsessionid from the variant line ends up on the master URL handed to the player.
        assertEquals(HOST + "master.m3u8;jsessionid=T1", hls.getPlayerUrl());
        assertEquals(HOST + "vast.xml", hls.getAnalyticsUrl());

        Session dash = create(new Session.SessionProperties(HOST + "dash.mpd"));
        assertEquals(Session.State.INITIALISED, dash.getState());
        // For DASH the player URL is the manifest's Location, with its jsessionid.
        assertEquals(HOST + "csm/live/123/stream.mpd;jsessionid=D1", dash.getPlayerUrl());
        assertEquals(HOST + "vast.xml", dash.getAnalyticsUrl());
    }

    @Test
    public void sessionsWithoutAnalyticsFallBackAndReportWhy() throws Exception
    {
        Session plain = create(new Session.SessionProperties(HOST + "plain.m3u8"));
        assertEquals(Session.State.NO_ANALYTICS, plain.getState());
        // Without analytics the player keeps the original URL and the expected result code is -10;
        // a secondary URL is handed to the player instead and the code becomes -12.
        assertEquals(-10, plain.getResultCode());
        assertEquals(HOST + "plain.m3u8", plain.getPlayerUrl());

        Session secondary = create(new Session.SessionProperties(HOST + "plain.m3u8").secondaryUrl(HOST + "fallback.m3u8"));
        assertEquals(Session.State.NO_ANALYTICS, secondary.getState());
        assertEquals(-12, secondary.getResultCode());
        assertEquals(HOST + "fallback.m3u8", secondary.getPlayerUrl());

        Session missing = create(new Session.SessionProperties(HOST + "missing.m3u8"));
        // A 404 leaves the session NOT_INITIALISED with the HTTP status as its result code.
        assertEquals(Session.State.NOT_INITIALISED, missing.getState());
        assertEquals(404, missing.getResultCode());

        // A body shorter than the playlist tag is no playlist
        Session shortBody = create(new Session.SessionProperties(HOST + "short.m3u8"));
        assertEquals(Session.State.NO_ANALYTICS, shortBody.getState());
    }

    /** Start playing a session of the master playlist, with its VAST received. */
    private void play(String master) throws Exception
    {
        mDriver = SessionDriver.create(SessionLive::create, new Session.SessionProperties(HOST + master));
        ((SessionLive) mDriver.mSession).setTimedMetadataSource(mMetadata);
        mDriver.send(PlaybackState.PLAYING, 0);
        // The adverts that later metadata refers to must be known first, so the test waits for the
        // first VAST poll.
        assertTrue(mDriver.await("vast"));
    }

    private void metadata(String id, String sequence, String type)
    {
        // The tests pair type S with 1:4, M with the middle parts and E with 4:4; the last
        // argument is always "2.0".
        mMetadata.notify(TimedMetadata.createFromId3Tags(id, sequence, type, "2.0"));
    }

    @Test
    public void velnodexAdapterReportsAdvertsToYoubora() throws Exception
    {
        play("one.m3u8");
        // Created only to hook into the session; its reports go to the log read below.
        new VelnodexAdapter((SessionLive) mDriver.mSession);
        metadata("501", "1:4", "S");
        for (String sequence : Arrays.asList("2:4", "3:4", "4:4"))
        {
            // Tags follow each other 550 ms apart, so the four tags span about 1650 ms of the 2 s
            // advert.
            Streams.run(550);
            metadata("501", sequence, sequence.equals("4:4") ? "E" : "M");
        }
        assertTrue(mDriver.await("breakEnd"));

        List<String> reports = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("YouboraStandIn"))
        {
            // Keeps each message up to ", resource", which every report is expected to contain.
            reports.add(item.msg.substring(0, item.msg.indexOf(", resource")));
        }
        String ad = ": title=Advert 501, provider=Advertiser, duration=2.0";
        // Break reports carry null details, while advert reports carry the VAST title, advertiser
        // and 2 s duration; quartiles 1 to 3 precede adStop.
        assertEquals(Arrays.asList("adBreakStart: title=null, provider=null, duration=null", "adStart" + ad, "adJoin" + ad,
                "adQuartile 1" + ad, "adQuartile 2" + ad, "adQuartile 3" + ad, "adStop" + ad,
                "adBreakStop: title=null, provider=null, duration=null"), reports);
    }

    @Test
    public void metadataStartsAndEndsAdvertsInSequenceOnly() throws Exception
    {
        play("master.m3u8");
        metadata("501", "1:4", "S");
        // A repeated item changes nothing
        metadata("501", "1:4", "S");
        // Metadata from the middle of another advert, as after a seek, ends the current one
        metadata("502", "2:4", "M");
        metadata("502", "1:4", "S");
        // Gives the session 200 ms to deliver its events before the list is compared; no breakEnd
        // is expected because the break stays open across both adverts.
        Streams.run(200);
        assertEquals(Arrays.asList("breakStart", "advertStart:A501_YO_501", "advertEnd:A501_YO_501", "advertStart:A502_YO_502"),
                adverts());
    }

    @Test
    public void watchdogEndsTheAdvertAndBreakWhenMetadataStops() throws Exception
    {
        play("one.m3u8");
        metadata("501", "1:4", "S");
        assertTrue(mDriver.await("advertStart:A501_YO_501"));
        // One second of silence after the start tag is not yet enough for the watchdog, as the
        // next assertion checks.
        Streams.run(1000);
        assertEquals(Arrays.asList("breakStart", "advertStart:A501_YO_501"), adverts());
        // await allows up to 10 s more for the watchdog to end the advert and the break.
        assertTrue(mDriver.await("breakEnd"));
        assertEquals(Arrays.asList("breakStart", "advertStart:A501_YO_501", "advertEnd:A501_YO_501", "breakEnd"), adverts());
        // The remaining tracking is fired as the advert ends
        assertTrue(mDriver.mEvents.contains("tracking:complete"));
    }

    @Test
    public void metadataOfAnAdvertNotYetPolledWaitsForTheBreakThatHoldsIt() throws Exception
    {
        // Class setup wrote a master pointing at later.xml but no later.xml, so this test writes
        // it and rewrites it between polls.
        Streams.write("live.test.example/later.xml", "<VAST version=\"3.0\">" + ad("502") + "</VAST>");
        play("later.m3u8");
        // Advert 503 is in no VAST received so far, because the first poll held only 502.
        metadata("503", "1:4", "S");
        // The next poll brings a break without advert 503, the one after a break with it
        Streams.write("live.test.example/later.xml", "<VAST version=\"3.0\">" + ad("501") + "</VAST>");
        // Each vast event marks one poll, so two of them mean the document listing 501 has been
        // fetched while 503's metadata kept arriving.
        assertTrue(whileStreaming("503", () -> Collections.frequency(mDriver.mEvents, "vast") == 2));
        Streams.write("live.test.example/later.xml", "<VAST version=\"3.0\">" + ad("503") + "</VAST>");
        // 503's advertStart is awaited once a poll lists it, with its middle metadata still being
        // resent.
        assertTrue(whileStreaming("503", () -> mDriver.mEvents.contains("advertStart:A503_YO_503")));
    }

    /** Send the advert's middle metadata each second, as its stream does, until the condition holds. */
    private boolean whileStreaming(String id, Callable<Boolean> condition) throws Exception
    {
        // At most 10 rounds of one tag followed by a wait of up to 1000 ms, about 10 s before
        // giving up.
        for (int i = 0; i < 10; i++)
        {
            metadata(id, "2:4", "M");
            if (Streams.waitFor(condition, 1000))
            {
                return true;
            }
        }
        return false;
    }

    /** The break and advert events recorded */
    private List<String> adverts()
    {
        List<String> events = new ArrayList<String>(mDriver.mEvents);
        // Drops tracking pings and VAST polls, leaving the break and advert events in their order.
        events.removeIf(event -> event.startsWith("tracking:") || event.equals("vast"));
        return events;
    }
}
