package com.velnodex.android.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velnodex.android.hls.analytic.Session;
import com.velnodex.android.hls.analytic.SessionNonLinear;
import com.velnodex.android.hls.analytic.advert.AdBreak;
import com.velnodex.android.hls.analytic.advert.Advert;
import com.velnodex.android.hls.analytic.advert.HtmlResource;
import com.velnodex.android.hls.analytic.advert.IndustryIcon;
import com.velnodex.android.hls.analytic.advert.NonLinearCreative;
import com.velnodex.android.hls.analytic.advert.Resource;
import com.velnodex.android.hls.analytic.advert.StaticResource;
import com.velnodex.android.hls.analytic.advert.TrackingReport;
import com.velnodex.hls.TimedMetadata;
import com.velnodex.testing.Streams;
import com.velnodex.util.ConversionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/** The parsers of VAST, VMAP, HLS and DASH manifests, ID3 timed metadata and time strings. */
@RunWith(RobolectricTestRunner.class)
public class ParserTest
{
    private static final Session SESSION = new SessionNonLinear(
            new Session.SessionProperties("http://parse.test.example/").prefetchNonlinearResources(false)) {};

    private static final String LINEAR = "<Creative id=\"L1\"><Linear><Duration>00:00:10.000</Duration><TrackingEvents>"
            + "<Tracking event=\"firstQuartile\">http://t/q1</Tracking>"
            + "<Tracking event=\"progress\" offset=\"30%\">http://t/p30</Tracking>"
            + "<Tracking event=\"progress\" offset=\"00:00:04.000\">http://t/p4s</Tracking>"
            + "<Tracking event=\"pause\">http://t/pause</Tracking></TrackingEvents>"
            + "<VideoClicks><ClickThrough>http://click/through</ClickThrough><ClickTracking>http://t/click</ClickTracking></VideoClicks>"
            + "<Icons><Icon program=\"AdChoices\" width=\"20\" height=\"10\" offset=\"00:00:01.000\">"
            + "<HTMLResource creativeType=\"text/html\" xmlEncoded=\"true\">&lt;b&gt;i&lt;/b&gt;</HTMLResource>"
            + "<IconClicks><IconClickThrough>http://why</IconClickThrough><IconClickTracking>http://t/icon</IconClickTracking></IconClicks>"
            + "</Icon></Icons><MediaFiles><MediaFile>http://media/1.mp4</MediaFile></MediaFiles></Linear></Creative>";

    private static final String NON_LINEAR = "<Creative id=\"77\"><NonLinearAds><NonLinear width=\"300\" height=\"50\">"
            + "<StaticResource creativeType=\"image/png\">http://banner.png</StaticResource>"
            + "<NonLinearClickThrough>http://banner/through</NonLinearClickThrough>"
            + "<NonLinearClickTracking>http://t/banner</NonLinearClickTracking></NonLinear></NonLinearAds></Creative>";

    private static String ad(String id, String title)
    {
        return "<Ad id=\"" + id + "\"><InLine><AdTitle>" + title + "</AdTitle>"
                + "<Pricing model=\"cpm\" currency=\"USD\">12.5</Pricing><Error>http://parse.test.example/error?code=[ERRORCODE]</Error>"
                + "<Impression>http://t/impression</Impression><Creatives>" + LINEAR + NON_LINEAR + "</Creatives></InLine></Ad>";
    }

    private static AnalyticPayload parse(String xml, int delay)
    {
        return AnalyticParser.parse(xml.getBytes(StandardCharsets.UTF_8), SESSION, delay);
    }

    @Test
    public void vastGivesABreakOfItsAdvertsWithTheirCreativesAndTracking()
    {
        VastPayload vast = (VastPayload) parse("<VAST version=\"3.0\">" + ad("X1_YO_11", "First") + ad("X2_YO_12", "filler")
                + "</VAST>", 4000);
        assertTrue(vast.isVastPayload());
        assertEquals(4000, vast.getRetry());
        AdBreak adBreak = vast.getAdbreak();
        assertEquals(20000, adBreak.getDuration());
        Advert advert = adBreak.getAdverts().get(0);
        assertEquals("11", advert.getVelnodexId());
        assertEquals("X1", advert.getIdentifier());
        assertEquals(10000, advert.getDuration());
        assertEquals(10000, adBreak.getAdverts().get(1).getStartMillis());
        assertTrue(adBreak.getAdverts().get(1).isFiller());
        assertEquals("CPM", advert.getPricing().getPricingModel());
        assertEquals("12.5", advert.getPricing().getValue());

        // The impression is a time-based report, switched off once fired
        assertEquals("impression", advert.getImpressions().getEventType());
        assertTrue(advert.getImpressions().isActive());
        assertTrue(TrackingReport.isTimeBased(advert.getImpressions().getEventType()));
        assertEquals(Arrays.asList("http://t/pause"), advert.getLinearTrackingReport("pause").getTrackingUrls());

        assertEquals("http://click/through", advert.getLinearCreative().getVideoClicks().getClickThroughUrl());
        assertEquals(Arrays.asList("http://t/click"), advert.getLinearCreative().getVideoClicks().getClicktrackings());
        IndustryIcon icon = advert.getLinearCreative().getIndustryIcons().get(0);
        assertEquals("AdChoices", icon.getProgram());
        assertEquals(1000, icon.getOffset());
        assertTrue(((HtmlResource) icon.getResource(Resource.ResourceType.HTML)).isEncoded());
        assertEquals(Arrays.asList("http://t/icon"), icon.getVideoClicks().getClicktrackings());

        NonLinearCreative banner = (NonLinearCreative) advert.getNonLinearCreative("77");
        assertEquals(300, banner.getWidth());
        StaticResource image = (StaticResource) banner.getResource(Resource.ResourceType.STATIC);
        assertEquals("image/png", image.getCreativeType());
        assertEquals("http://banner.png", image.getUrl());
        assertEquals("http://banner/through", banner.getVideoClicks().getClickThroughUrl());
        assertNull(advert.getNonLinearCreative("78"));
    }

    @Test
    public void anAdvertsTrackingIsScheduledOverItsDuration()
    {
        Advert advert = ((VastPayload) parse("<VAST>" + ad("X1_YO_11", "First") + "</VAST>", 0)).getAdbreak().getAdverts().get(0);
        Map<Integer, String> expected = new TreeMap<Integer, String>();
        expected.put(0, "creativeView");
        expected.put(1, "start");
        expected.put(2500, "firstQuartile");
        expected.put(3000, "progress-0.3");
        expected.put(4000, "progress-0.4");
        expected.put(5000, "midpoint");
        expected.put(7500, "thirdQuartile");
        expected.put(10000, "complete");
        assertEquals(expected, advert.getTrackingSchedule());
        assertEquals(Arrays.asList("http://t/p30"), advert.getTrackingReports("progress-0.3").get(0).getTrackingUrls());
    }

    @Test
    public void anAdvertWhoseIdCannotBeReadIsDroppedAndReportsError100() throws Exception
    {
        Streams.server().getRequests().clear();
        assertNull(parse("<VAST>" + ad("no-separator", "Lost") + "</VAST>", 0));
        assertNotNull(Streams.awaitRequest("GET http://parse.test.example/error?code=100", 5000));
        assertNull(parse("not xml", 0));
    }

    @Test
    public void vmapGivesItsBreaksAndStream()
    {
        String xml = "<vmap:VMAP xmlns:vmap=\"v\" xmlns:velnodex=\"y\"><velnodex:Stream id=\"S1\" urlDomain=\"host.example\""
                + " urlSuffix=\"/x.m3u8\" duration=\"00:01:00.000\" pdtstart=\"2026-01-01T00:00:00.000\" pdtend=\"2026-01-01T00:01:00.000\"/>"
                + "<vmap:AdBreak timeOffset=\"00:00:20.000\"><velnodex:AdBreak duration=\"00:00:20.000\"/>"
                + "<vmap:AdSource><vmap:VASTAdData><VAST>" + ad("X1_YO_11", "First") + ad("X2_YO_12", "Second") + "</VAST>"
                + "</vmap:VASTAdData></vmap:AdSource><vmap:TrackingEvents>"
                + "<vmap:Tracking event=\"breakStart\">http://t/breakStart</vmap:Tracking>"
                + "<vmap:Tracking event=\"error\">http://t/error</vmap:Tracking></vmap:TrackingEvents></vmap:AdBreak>"
                + "<vmap:AdBreak timeOffset=\"00:00:50.000\"><velnodex:AdBreak duration=\"00:00:00.000\"/></vmap:AdBreak></vmap:VMAP>";
        VmapPayload vmap = (VmapPayload) parse(xml, 6000);
        assertFalse(vmap.isVastPayload());
        assertEquals(xml, vmap.getRaw());
        assertEquals("S1", vmap.getSessionIdentifier());
        assertEquals("host.example", vmap.getHostNode());
        assertEquals("/x.m3u8", vmap.getHostSuffix());
        assertEquals(60000, vmap.getStreamDuration());
        assertEquals(60000, vmap.getPdtEnd().getTime() - vmap.getPdtStart().getTime());

        assertEquals(2, vmap.getAdBreaks().size());
        AdBreak adBreak = vmap.getAdBreaks().get(0);
        assertEquals(20000, adBreak.getStartMillis());
        assertEquals(20000, adBreak.getDuration());
        assertEquals(30000, adBreak.getAdverts().get(1).getStartMillis());
        assertEquals(Arrays.asList("http://t/breakStart"), adBreak.getTimeBasedTrackingReport("breakStart").getTrackingUrls());
        // Error tracking is discarded
        assertEquals(1, adBreak.getTimeBasedTrackingMap().size());
        assertFalse(vmap.getAdBreaks().get(1).hasAdverts());
    }

    @Test
    public void hlsMasterIsRewrittenWithAbsoluteUrisAndGivesTheSessionLocation()
    {
        String master = "#EXTM3U\n#EXT-X-VELNODEX-ANALYTICS-URL:\"http://csm.example/analytics\"\n"
                + "#EXT-X-VELNODEX-PAUSE:\"http://csm.example/pause\"\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,URI=\"audio/en.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000\nlow/media.m3u8;jsessionid=ABC\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1600000\nhttp://other.example/high.m3u8\n";
        String url = "http://csm.example:8080/live/stream.m3u8?ss.sig=1";
        PlaylistPayload payload = HlsManifestParser.parse(url, master, "http://csm.example:8080/live/");
        assertEquals("http://csm.example/analytics", payload.getAnalyticUrl());
        assertEquals("http://csm.example/pause", payload.getPauseUrl());
        assertEquals("ABC", payload.getSessionIdentifier());
        assertEquals("stream", payload.getStreamId());
        assertEquals(":8080", payload.getPort());
        // A signed query carries the original host, Base64 encoded on one line, its padding escaped
        assertEquals("http://csm.example:8080/live/stream.m3u8;jsessionid=ABC?ss.sig=1&yo.oh=Y3NtLmV4YW1wbGU%3D", payload.getLocation());
        assertTrue(payload.getRaw().contains("\nhttp://csm.example:8080/live/low/media.m3u8;jsessionid=ABC\n"));
        assertTrue(payload.getRaw().contains("URI=\"http://csm.example:8080/live/audio/en.m3u8\""));
        assertTrue(payload.getRaw().contains("\nhttp://other.example/high.m3u8\n"));

        // Variants without a session id give a location without one
        assertEquals("http://csm.example/live/stream.m3u8", HlsManifestParser.parse("http://csm.example/live/stream.m3u8",
                "#EXTM3U\n#EXT-X-VELNODEX-ANALYTICS-URL:\"http://csm.example/analytics\"\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nlow/media.m3u8\n",
                "http://csm.example/live/").getLocation());

        // A media playlist is not a master
        assertNull(HlsManifestParser.parse(url, "#EXTM3U\n#EXTINF:2.0,\nsegment.ts\n", null));
    }

    @Test
    public void dashManifestGivesItsUrlsAndSessionFromLocation()
    {
        PlaylistPayload payload = DashManifestParser.parse(("<MPD analytics=\"http://a/analytics\" livePause=\"http://a/pause\">"
                + "<Location>https://cdn.example:8443/csm/extlive/42/m.mpd;jsessionid=S9?x=1</Location></MPD>").getBytes());
        assertEquals("http://a/analytics", payload.getAnalyticUrl());
        assertEquals("http://a/pause", payload.getPauseUrl());
        assertEquals("cdn.example", payload.getHostNode());
        assertEquals("8443", payload.getPort());
        assertEquals("42", payload.getStreamId());
        assertEquals("S9", payload.getSessionIdentifier());
        assertEquals(2000, payload.getIntersegmentTimeout());

        assertNull(DashManifestParser.parse("<MPD><Location>https://cdn.example/vod/m.mpd</Location></MPD>".getBytes()));
        assertNull(DashManifestParser.parse("<MPD>".getBytes()));
    }

    @Test
    public void id3TimedMetadataIsReadAndOrdered()
    {
        // Frame payloads keep ID3's text encoding byte
        TimedMetadata first = TimedMetadata.createFromId3Tags("\u00031001", "\u00031:3", "\u0003S", "\u00036.0");
        assertEquals("1001", first.getMediaId());
        assertEquals(6.0, first.getOffset(), 0);
        assertTrue(first.isAdvert());
        assertTrue(first.isFirstInSequence());
        assertTrue(first.isInSequence(null));

        TimedMetadata middle = TimedMetadata.createFromId3Tags("1001", "1:3", "M", "6.0");
        TimedMetadata next = TimedMetadata.createFromId3Tags("1001", "3:3", "S", "6.0");
        TimedMetadata end = TimedMetadata.createFromId3Tags("1001", "3:3", "E", "6.0");
        assertTrue(middle.isInSequence(first));
        assertTrue(middle.isInSequence(middle));
        assertFalse(first.isInSequence(middle));
        assertTrue(next.isInSequence(middle));
        assertFalse(next.isInSequence(end));
        assertTrue(end.isLastInSequence());
        assertTrue(TimedMetadata.createFinalMetaFromMeta(middle).isLastInSequence());

        // Another advert follows only from its first item
        assertFalse(TimedMetadata.createFromId3Tags("1002", "2:3", "M", "6.0").isInSequence(end));
        assertTrue(TimedMetadata.createFromId3Tags("1002", "1:3", "S", "6.0").isInSequence(end));

        assertTrue(first.isDuplicate(TimedMetadata.createFromId3Tags("1001", "1:3", "S", "6.0")));
        assertFalse(middle.isDuplicate(middle));

        assertNull(TimedMetadata.createFromId3Tags("1001", "1:3", "X", "6.0"));
        assertNull(TimedMetadata.createFromId3Tags("1001", "1", "S", "6.0"));
        assertNull(TimedMetadata.createFromId3Tags("1001", null, "S", "6.0"));
        assertFalse(TimedMetadata.createFromId3Tags("\u0003programme", 12f).isAdvert());
    }

    @Test
    public void timeStringsConvertToMillisecondsAndBack()
    {
        assertEquals(3723004, ConversionUtils.timeStringtoMillis("01:02:03.004"));
        assertEquals(3723000, ConversionUtils.timeStringtoMillis("01:02:03"));
        assertEquals(12500, ConversionUtils.timeStringtoMillis("12.5"));
        assertEquals(0, ConversionUtils.timeStringtoMillis("aa:02:03"));
        assertEquals(0, ConversionUtils.timeStringtoMillis(null));
        assertEquals("01:02:03:004", ConversionUtils.millisToTimeString(3723004));
    }
}
