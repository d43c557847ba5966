/*
 * Tests playhead-driven sessions: SessionNonLinear over a VMAP written once per class, and
 * live-pause and start-over sessions over sample documents already in the Streams store. Each test
 * starts a session through SessionDriver and reports PLAYING. It then moves the playhead and
 * checks the requests the server recorded, the analytic events, the policy answers or the log
 * output. The VOD breaks lie at 10, 30, 40 and 50 s of a 60 s stream, and the playhead values in
 * the tests are chosen relative to them. The server's request log is cleared before each test, and
 * tearDown shuts down the last session held in mDriver.
 */
package com.velnodex.android.hls.analytic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velnodex.PlayerPolicy.PlayerPolicyImpl;
import com.velnodex.android.hls.analytic.advert.TrackingReport;
import com.velnodex.hls.player.PlaybackState;
import com.velnodex.testing.Streams;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;

/** Tracking, policy and logging of the playhead-driven sessions. */
@RunWith(RobolectricTestRunner.class)
public class SessionTrackingTest
{
    private static final String HOST = "http://vod.test.example/";
    /**
     * Prefix of tracking requests as the server records them, method then URL.
     */
    private static final String TRACK = "GET " + HOST + "t/";

    private SessionDriver mDriver;

    /**
     * A VOD VMAP: a break at 10 s of two 5 s adverts, skippable after 2 s, a zero-length break at
     * 30 s that only has tracking, a break of one advert at 40 s and a 5 s break at 50 s that only
     * has tracking.
     */
    @BeforeClass
    public static void streams() throws Exception
    {
        // The Stream element gives the 60 s duration; each adBreak call adds one break with
        // breakStart and breakEnd tracking keyed by its offset.
        Streams.write("vod.test.example/vmap.xml", "<vmap:VMAP xmlns:vmap=\"v\" xmlns:velnodex=\"y\">"
                + "<velnodex:Stream id=\"V1\" urlDomain=\"vod.test.example\" urlSuffix=\"/master.m3u8\" duration=\"00:01:00.000\"/>"
                + adBreak("00:00:10.000", "00:00:10.000", ad("601") + ad("602"))
                + adBreak("00:00:30.000", "00:00:00.000", "")
                + adBreak("00:00:40.000", "00:00:05.000", ad("603"))
                + adBreak("00:00:50.000", "00:00:05.000", "")
                + "</vmap:VMAP>");
        // The sample live pause stream, with a break that only has tracking half a second after
        // its break of adverts
        String live = "csm.stream.example/csm/live/525841198.m3u8";
        String vmap = "csm.stream.example/csm/analytics/525841198/vmap.xml";
        // Derives a second live-pause stream, gap, whose master points at gap.xml, a copy of the
        // sample VMAP with one more break at 24.5 s that tracks only breakStart.
        Streams.write("csm.stream.example/csm/live/gap.m3u8", Streams.read(live).replace("vmap.xml", "gap.xml"));
        Streams.write(vmap.replace("vmap.xml", "gap.xml"), Streams.read(vmap).replace("</vmap:VMAP>",
                "<vmap:AdBreak timeOffset=\"00:00:24.500\"><velnodex:AdBreak duration=\"00:00:04.000\"/><vmap:TrackingEvents>"
                + "<vmap:Tracking event=\"breakStart\">http://csm.stream.example/track/gapStart</vmap:Tracking>"
                + "</vmap:TrackingEvents></vmap:AdBreak></vmap:VMAP>"));
    }

    private static String adBreak(String offset, String duration, String ads)
    {
        // A break without adverts gets no AdSource at all, only its tracking.
        String vast = ads.isEmpty() ? "" : "<vmap:AdSource><vmap:VASTAdData><VAST>" + ads + "</VAST></vmap:VASTAdData></vmap:AdSource>";
        return "<vmap:AdBreak timeOffset=\"" + offset + "\"><velnodex:AdBreak duration=\"" + duration + "\"/>" + vast
                + "<vmap:TrackingEvents><vmap:Tracking event=\"breakStart\">" + HOST + "t/breakStart?at=" + offset
                + "</vmap:Tracking><vmap:Tracking event=\"breakEnd\">" + HOST + "t/breakEnd?at=" + offset
                + "</vmap:Tracking></vmap:TrackingEvents></vmap:AdBreak>";
    }

    private static String ad(String id)
    {
        String tracking = "";
        // mute, unmute and fullscreen match the session's volume and full-screen calls tested
        // below.
        for (String event : new String[] { "firstQuartile", "mute", "unmute", "fullscreen" })
        {
            tracking += "<Tracking event=\"" + event + "\">" + HOST + "t/" + event + "?ad=" + id + "</Tracking>";
        }
        // The impression URL carries macros for the session to fill in; the skip offset is 2 s of
        // a 5 s advert, and the icon adds view and click tracking.
        return "<Ad id=\"A" + id + "_YO_" + id + "\"><InLine><AdTitle>Advert " + id + "</AdTitle>"
                + "<Impression>" + HOST + "t/impression?ad=" + id + "&amp;cb=[CACHEBUSTING]&amp;ph=[CONTENTPLAYHEAD]"
                + "&amp;asset=[ASSETURI]&amp;dur=[YO:ACTUAL_DURATION]</Impression><Creatives><Creative>"
                + "<Linear skipoffset=\"00:00:02.000\"><Duration>00:00:05.000</Duration><TrackingEvents>" + tracking
                + "</TrackingEvents><Icons><Icon program=\"AdChoices\" width=\"20\" height=\"20\">"
                + "<StaticResource creativeType=\"image/png\">" + HOST + "icon.png</StaticResource><IconClicks>"
                + "<IconClickThrough>" + HOST + "why</IconClickThrough><IconClickTracking>" + HOST + "t/iconClick?ad=" + id
                + "</IconClickTracking></IconClicks><IconViewTracking>" + HOST + "t/iconView?ad=" + id + "</IconViewTracking>"
                + "</Icon></Icons><MediaFiles><MediaFile>" + HOST + "media/" + id + ".mp4</MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives></InLine></Ad>";
    }

    @Before
    public void setUp() throws Exception
    {
        // Clearing the recorded requests makes counts and null checks see only this test's
        // traffic.
        Streams.server().getRequests().clear();
    }

    @After
    public void tearDown()
    {
        if (mDriver != null)
        {
            mDriver.mSession.shutdown();
        }
    }

    private SessionDriver playVod() throws Exception
    {
        // The session is created from the VMAP URL and has to be initialised before playback is
        // reported.
        mDriver = SessionDriver.create(SessionNonLinear::create, new Session.SessionProperties(HOST + "vmap.xml"));
        assertTrue(mDriver.mSession.isInitialised());
        mDriver.send(PlaybackState.PLAYING, 0);
        return mDriver;
    }

    @Test
    public void trackingUrlsArePingedWithTheirMacrosAndHeldBackWhileSuppressed() throws Exception
    {
        Session session = playVod().mSession;
        mDriver.playhead(10000);
        // Reaching 10 s enters the first break and pings the impression of 601.
        String impression = Streams.awaitRequest(TRACK + "impression?ad=601", 5000);
        // The macros are filled and URL-encoded: an 8 or 9 digit cache buster, the 10000 ms
        // playhead as 00%3A00%3A10%3A000 and the media URL as the asset, while the duration shows
        // 00:00:10:000 unencoded.
        assertTrue(impression, impression.matches(".*&cb=\\d{8,9}&ph=00%3A00%3A10%3A000"
                + "&asset=http%3A%2F%2Fvod.test.example%2Fmedia%2F601.mp4&dur=00:00:10:000"));

        session.suppressAnalytics(true);
        // 1.3 s into the 5 s advert is past its first quartile at 1.25 s, reached here while
        // tracking is suppressed.
        mDriver.playhead(11300);
        Streams.run(300);
        assertNull(Streams.request(TRACK + "firstQuartile"));
        assertFalse(mDriver.mEvents.contains("tracking:firstQuartile"));
        // Lifting suppression returns the held reports, here exactly the one firstQuartile report.
        List<TrackingReport> held = session.suppressAnalytics(false);
        assertEquals(1, held.size());
        assertEquals("firstQuartile", held.get(0).getEventType());

        session.onVolumeChange(true);
        session.onVolumeChange(false);
        session.onFullScreenModeChange(true);
        // Both icon calls use index 0, the advert's first icon.
        session.onIconView(0);
        session.onIconClickThrough(0);
        // Each call pings the matching URL of advert 601, which is still playing at 11.3 s.
        for (String event : new String[] { "mute", "unmute", "fullscreen", "iconView", "iconClick" })
        {
            assertNotNull(event, Streams.awaitRequest(TRACK + event + "?ad=601", 5000));
        }
    }

    @Test
    public void breakTrackingIsSentForABreakPassedOrPlayedThroughButNotWhenWatchedAgain() throws Exception
    {
        playVod();
        // Moving from 29 s to 31 s crosses the zero-length break at 30 s, so both its start and
        // its end are pinged although nothing played.
        mDriver.playhead(29000);
        mDriver.playhead(31000);
        assertNotNull(Streams.awaitRequest(TRACK + "breakStart?at=00:00:30.000", 5000));
        assertNotNull(Streams.awaitRequest(TRACK + "breakEnd?at=00:00:30.000", 5000));

        mDriver.playhead(40000);
        // 45.5 s is past the 5 s break at 40 s, which ends it.
        mDriver.playhead(45500);
        assertNotNull(Streams.awaitRequest(TRACK + "breakEnd?at=00:00:40.000", 5000));
        // Back into the watched break and out of it again
        mDriver.playhead(42000);
        mDriver.playhead(46000);
        // Gives any repeated ping 500 ms to appear before the counts.
        Streams.run(500);
        assertEquals(1, Streams.count(TRACK + "breakStart?at=00:00:40.000"));
        assertEquals(1, Streams.count(TRACK + "breakEnd?at=00:00:40.000"));
    }

    @Test
    public void playerPolicyDecidesThroughTheSessionsWrappers() throws Exception
    {
        // Built directly from its URLs rather than through create.
        Session live = new SessionLive(new Session.SessionProperties(HOST + "live.m3u8"), HOST + "vast.xml", HOST + "live.m3u8");
        live.setPlayerPolicy(new PlayerPolicyImpl());
        // For the live session PlayerPolicyImpl refuses both pause and rewind.
        assertFalse(live.canPause());
        assertFalse(live.canRewind());

        Session vod = playVod().mSession;
        vod.setPlayerPolicy(new PlayerPolicyImpl());
        assertTrue(vod.canPause());
        // At 5 s no break is playing, so seeking is allowed.
        mDriver.playhead(5000);
        assertTrue(vod.canSeek());
        // Seeking past the unwatched break lands on its start
        assertEquals(10000, vod.willSeekTo(25000));
        // Content 32 s plays after the breaks at 10 s and 40 s
        assertEquals(47000, ((SessionNonLinear) vod).getPlayheadForContentPosition(32000));

        // 11 s is inside the first break, so seeking is refused and a seek out of the break is
        // pulled back to its start.
        mDriver.playhead(11000);
        assertFalse(vod.canSeek());
        assertEquals(10000, vod.willSeekTo(15000));
        // The advert started at 10 s may be skipped 2 s in
        assertEquals(1000, vod.canSkip());
        // The time left before the skip offset shrinks with the playhead: 2000 - 1500 = 500 ms.
        mDriver.playhead(11500);
        assertEquals(500, vod.canSkip());
        // 2.5 s into the advert the offset has passed, so 0 is returned.
        mDriver.playhead(12500);
        assertEquals(0, vod.canSkip());
    }

    @Test
    public void leavingABreakEndsTheAdvertInPlayAndABreakWithoutAdvertsStartsNone() throws Exception
    {
        playVod();
        mDriver.playhead(10000);
        // Out of the break while its first advert plays
        mDriver.playhead(25000);
        // Jumping from 10 s to 25 s ends 601, the advert in play; 602 was not playing, so no end
        // is expected for it.
        assertTrue(mDriver.mEvents.contains("advertEnd:A601_YO_601"));
        assertFalse(mDriver.mEvents.contains("advertEnd:A602_YO_602"));
        // 51 s to 56 s passes through the advertless break at 50 to 55 s, whose end is the second
        // breakEnd in all.
        mDriver.playhead(51000);
        mDriver.playhead(56000);
        assertEquals(2, Collections.frequency(mDriver.mEvents, "breakEnd"));

        // Shut down here because mDriver is replaced next and tearDown sees only the last session.
        mDriver.mSession.shutdown();
        playLivePause("gap.m3u8");
        // 24.2 s and then 24.7 s enter the added break at 24.5 s.
        mDriver.playhead(8500);
        mDriver.playhead(24200);
        mDriver.playhead(24700);
        assertNotNull(Streams.awaitRequest("GET http://csm.stream.example/track/gapStart", 5000));
    }

    /** Play a live pause stream of the sample's, with its timeline received. */
    private void playLivePause(String master) throws Exception
    {
        mDriver = SessionDriver.create(SessionLivePause::create,
                new Session.SessionProperties("http://csm.stream.example/csm/live/" + master + "?yo.ac=true"));
        // The live-pause session fetches its VMAP once it is playing, and the vmap event shows the
        // VMAP was received.
        mDriver.send(PlaybackState.PLAYING, 0);
        assertTrue(mDriver.await("vmap"));
    }

    @Test
    public void impressionIsPingedOnceWhenAnAdvertIsEnteredAgain() throws Exception
    {
        playLivePause("525841198.m3u8");
        // 8.5 s enters the sample's first advert and 16.5 s its second, as the events and
        // impressions below show, and 9 s goes back into the first.
        mDriver.playhead(8500);
        mDriver.playhead(16500);
        // Back into the first advert
        mDriver.playhead(9000);
        assertEquals(2, Collections.frequency(mDriver.mEvents, "advertStart:AD2001_YO_2001"));
        // Waiting for the impression of 2002 lets the later count cover the pings made so far; the
        // returned request is not used.
        Streams.awaitRequest("GET http://csm.stream.example/track/impression?ad=2002", 5000);
        Streams.run(500);
        // Advert 2001 started twice, but its impression was sent only once.
        assertEquals(1, Streams.count("GET http://csm.stream.example/track/impression?ad=2001"));
    }

    @Test
    public void logAnalyticEventListenerLogsTheEventsWithTheRawVmap() throws Exception
    {
        // A start-over session over a sample event stream in the store.
        mDriver = SessionDriver.create(SessionNonLinearStartOver::create,
                new Session.SessionProperties("https://live.stream.example/access/event/latest/110611066?promo=130805986"));
        // Added beside the driver, so both listeners receive the events; this one logs the raw
        // VMAP and the advert details.
        mDriver.mSession.addAnalyticListener(new LogAnalyticEventListener().reportRawVmap(true).reportAdvertDetails(true));
        mDriver.send(PlaybackState.PLAYING, 0);
        assertTrue(mDriver.await("vmap"));
        mDriver.playhead(8500);
        assertTrue(mDriver.await("advertStart:AD4001_YO_4001"));

        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
        {
            // Log tags begin with the listener's source file name, so only that listener's lines
            // are kept.
            if (item.tag.startsWith("YoAdManagement:LogAnalyticEventListener.java"))
            {
                log.append(item.msg).append('\n');
            }
        }
        assertTrue(log.toString(), log.indexOf(" - <vmap:VMAP") >= 0);
        assertTrue(log.indexOf("<vmap:Tracking event=\"breakStart\">http://live.stream.example/track/breakStart?break=1</vmap:Tracking>") >= 0);
        assertTrue(log.indexOf("Adbreak start: 32000 duration: 8000") >= 0);
        assertTrue(log.indexOf("- Called, advert: AD4001_YO_4001") >= 0);
    }
}
