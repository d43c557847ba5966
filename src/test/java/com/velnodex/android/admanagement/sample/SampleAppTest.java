/*
 * Runs each sample activity through Host under Robolectric, shaping every scenario by rewriting
 * the stream files through Streams before or during the test. setUp rewrites the VOD VMAP and
 * empties the recorded requests, each test then waits on visible UI state or on an expected
 * request, and tearDown stops the activity still held in mController. Private activity fields are
 * read by reflection, and the helpers at the end record status texts, count timeline break marks
 * and feed taps and swipes to views.
 */
package com.velnodex.android.admanagement.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.velnodex.android.admanagement.sample.common.Constant;
import com.velnodex.android.hls.analytic.SessionNonLinearStartOver;
import com.velnodex.testing.Streams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The four launcher activities, run as the launcher runs them, against the ad-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SampleAppTest
{
    private static final String VOD_VMAP = "csm.cdn.example/csm/access/100000000/c2FtcGxlL21hc3Rlci5tM3U4";
    private static final String LIVE = "csm.example/csm/extlive/sample02/";
    private static final String LIVE_VAST = "csm.example/csm/analytics/sample02/vast.xml";

    /** The activity under test, stopped after each test so the next one starts in the foreground */
    private ActivityController<? extends Activity> mController;

    @Before
    public void setUp() throws Exception
    {
        // The VOD stream's break starts after 2 s rather than 8 s, to keep the tests short
        Streams.write(VOD_VMAP, Streams.read(VOD_VMAP).replace("timeOffset=\"00:00:08.000\"", "timeOffset=\"00:00:02.000\""));
        // Empties the server's recorded requests so the request checks below start from this
        // test's traffic.
        Streams.server().getRequests().clear();
    }

    @After
    public void tearDown() throws Exception
    {
        // Null when the test has already stopped its activity itself, so it is not stopped twice.
        if (mController != null)
        {
            Host.stop(mController);
        }
    }

    /**
     * Records the controller in mController so that tearDown stops this activity after the test.
     */
    private <T extends Activity> T start(Class<T> activityClass)
    {
        ActivityController<T> controller = Host.start(activityClass);
        mController = controller;
        return controller.get();
    }

    @Test
    public void playerLiveStartsTheAdvertOfTheStreamsMetadata() throws Exception
    {
        // Advert 1001's metadata arrives before the VAST, which the first poll does not find, so
        // the advert starts on the poller's thread once the next poll brings the VAST
        Streams.write(LIVE + "media.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:2\n" + segments("content.ts", 2)
                + segments("ad1001-1.ts", 1) + segments("ad1001-2.ts", 1) + segments("ad1001-3.ts", 5));
        // With the VAST gone, the first poll finds nothing.
        Streams.delete(LIVE_VAST);
        Activity activity = start(PlayerLive.class);
        // The VAST is only rewritten once its first poll has been seen, so the rewritten document
        // arrives with the next poll.
        assertNotNull(Streams.awaitRequest("GET http://" + LIVE_VAST, 10000));
        // Its banner's creative id is not a number
        Streams.write(LIVE_VAST, Streams.read(LIVE_VAST).replace("id=\"10011\"", "id=\"B10011\""));

        // Only texts set from here on are recorded; anything the status view showed earlier is
        // missed.
        List<String> status = statusTexts(activity);
        Button linear = activity.findViewById(R.id.linearClickButton);
        assertTrue(waitForVisible(linear, 15000));
        assertEquals("More info", linear.getText().toString());
        // The advert's status text shows that its start was reported from the stream's metadata.
        assertTrue(status.contains("AD1001_YO_1001:0"));
        assertNotNull(Streams.awaitRequest("GET http://csm.example/track/impression?ad=1001", 5000));

        // A tap on the video releases the session; the banner still opens its page
        View banner = field(activity, "mNonLinearClickButton");
        assertTrue(waitForVisible(banner, 5000));
        activity.findViewById(R.id.surface_view).performClick();
        banner.performClick();
        assertEquals("http://csm.example/advertiser/1001-banner.html", shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void playerLivePauseShowsTheBreaksAndPausesOnATap() throws Exception
    {
        PlayerLivePause activity = start(PlayerLivePause.class);
        // The duration label is end minus start of the timeline, so 0:00:50 means a 50000 ms span
        // has been set.
        assertTrue(waitForDuration(activity, "0:00:50"));
        assertEquals(1, breakMarks(activity));

        View surface = activity.findViewById(R.id.surface_view);
        // The private player is read by reflection so its play-when-ready flag can be checked
        // after each tap.
        SimpleExoPlayer player = field(activity, "mPlayer");
        // A single ACTION_DOWN is enough to toggle playback; the second tap below turns it back
        // on.
        tap(surface);
        assertFalse(player.getPlayWhenReady());
        assertNotNull(Streams.awaitRequest("GET http://csm.stream.example/csm/pause/525841198/pause.xml", 5000));
        tap(surface);
        assertTrue(player.getPlayWhenReady());
    }

    @Test
    public void playerNonLinearStartsTheFirstAdvertAsThePlayheadEntersTheBreak() throws Exception
    {
        // Its banner's creative id is not a number
        Streams.write(VOD_VMAP, Streams.read(VOD_VMAP).replace("timeOffset=\"00:00:08.000\"", "timeOffset=\"00:00:02.000\"")
                .replace("id=\"30011\"", "id=\"B30011\""));
        PlayerNonLinear activity = start(PlayerNonLinear.class);
        List<String> status = statusTexts(activity);
        assertTrue(waitForDuration(activity, "0:00:50"));
        assertEquals(1, breakMarks(activity));
        assertTrue(waitForText(status, "AD3001_YO_3001:0"));
        // The entry just before the advert's text must be the break start, so the break is
        // reported before its first advert.
        assertEquals("Adbreak start", status.get(status.indexOf("AD3001_YO_3001:0") - 1));
        assertTrue(waitForVisible(field(activity, "mNonLinearClickButton"), 5000));
    }

    @Test
    public void aDestroyedActivityStopsFollowingTheAppsForegroundAndReleasesItsPlayer() throws Exception
    {
        // Cast to LifecycleRegistry to read how many observers follow the app's foreground.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        boolean first = true;
        // These controllers are not stored in mController, so each is destroyed within the loop
        // and tearDown has nothing to stop.
        for (Class<? extends Activity> activityClass : Arrays.asList(PlayerLive.class, PlayerLivePause.class,
                PlayerNonLinear.class, PlayerNonLinearStartOver.class))
        {
            // The process lifecycle is attached once per test
            ActivityController<? extends Activity> controller = first ? Host.start(activityClass)
                    : Robolectric.buildActivity(activityClass).setup();
            first = false;
            // Taken after setup, so destroying the activity must remove exactly one observer.
            int observers = process.getObserverCount();
            controller.pause().stop().destroy();
            assertEquals(activityClass.getSimpleName(), observers - 1, process.getObserverCount());
            assertNull(field(controller.get(), "mPlayer"));
        }
        // Moves the clock past ProcessLifecycleOwner's stop delay so its pending ON_STOP runs
        // before the test ends.
        Streams.run(Host.STOP_DELAY_MILLIS);
    }

    @Test
    public void playerNonLinearStartOverPlaysTheManifestsSessionAndFollowsVmapUpdates() throws Exception
    {
        final PlayerNonLinearStartOver activity = start(PlayerNonLinearStartOver.class);
        assertTrue(Streams.waitFor(() -> field(activity, "mSession") != null, 10000));
        SessionNonLinearStartOver session = field(activity, "mSession");
        assertTrue(session.isInitialised());
        // The player URL carries the session taken from the manifest.
        assertEquals("https://live.stream.example/csm/live/110611066.m3u8;jsessionid=SO0001", session.getPlayerUrl());
        // The polled VMAP adds a second break
        assertTrue(Streams.waitFor(() -> breakMarks(activity) == 2, 10000));
    }

    @Test
    public void clickThroughsOpenTheirPageAndPingTheirTracking() throws Exception
    {
        Activity activity = start(PlayerNonLinear.class);
        Button linear = activity.findViewById(R.id.linearClickButton);
        WebView web = activity.findViewById(R.id.webView);
        assertTrue(waitForVisible(linear, 15000));

        // A linear click must both open the advertiser page in the web view and ping the click
        // tracking.
        linear.performClick();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("http://csm.cdn.example/advertiser/3001.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(Streams.awaitRequest("GET http://csm.cdn.example/track/click?ad=3001", 5000));

        // The banner's view id is its creative's id
        View banner = activity.findViewById(30011);
        assertTrue(waitForVisible(banner, 5000));
        banner.performClick();
        assertEquals("http://csm.cdn.example/advertiser/3001-banner.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(Streams.awaitRequest("GET http://csm.cdn.example/track/nonlinearclick?ad=3001", 5000));

        // A 350 px swipe keeps the page open and a 500 px one hides it, so the closing distance
        // lies between the two.
        swipe(web, 100, 450);
        assertEquals(View.VISIBLE, web.getVisibility());
        swipe(web, 100, 600);
        assertEquals(View.INVISIBLE, web.getVisibility());
    }

    @Test
    public void movingToTheBackgroundReleasesThePlayerAndShutsTheSessionDown() throws Exception
    {
        PlayerNonLinear activity = start(PlayerNonLinear.class);
        assertTrue(waitForVisible(activity.findViewById(R.id.linearClickButton), 15000));
        SimpleExoPlayer player = field(activity, "mPlayer");

        // Host.stop waits out the stop delay, so the release has run by the checks below; clearing
        // mController keeps tearDown from stopping it again.
        Host.stop(mController);
        mController = null;
        assertNull(field(activity, "mPlayer"));
        assertNull(field(activity, "mSession"));
        // The player reference was taken before the stop, so its state after release can still be
        // checked.
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertNotNull(Streams.awaitRequest("GET http://csm.cdn.example/track/closeLinear?ad=3001", 5000));
    }

    @Test
    public void durationTextKeepsWholeDaysInTheHours()
    {
        // 90061000 ms is 90061 s, that is 25 h 1 min 1 s, and the hours do not wrap at 24; 65000
        // ms gives 0:01:05, with the hour not zero-padded.
        assertEquals("25:01:01", Constant.getDurationText(90061000L));
        assertEquals("0:01:05", Constant.getDurationText(65000L));
    }

    private static String segments(String name, int count)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++)
        {
            // Each entry is a 2 s segment, so a count of 5 adds 10 s of playlist and a count of 0
            // adds nothing.
            sb.append("#EXTINF:2.000,\n").append(name).append('\n');
        }
        return sb.toString();
    }

    /** The texts the status view shows from now on. */
    private static List<String> statusTexts(Activity activity)
    {
        // Copy-on-write so the waiting checks can read the list while texts are still being added.
        final List<String> texts = new CopyOnWriteArrayList<String>();
        ((TextView) activity.findViewById(R.id.text)).addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Each change records the whole new text, not just the changed part.
                texts.add(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
        return texts;
    }

    private static boolean waitForText(final List<String> texts, final String text) throws Exception
    {
        return Streams.waitFor(() -> texts.contains(text), 15000);
    }

    private static boolean waitForVisible(final View view, long timeoutMillis) throws Exception
    {
        // A null view counts as not visible, so the wait runs until it times out.
        return Streams.waitFor(() -> view != null && view.getVisibility() == View.VISIBLE, timeoutMillis);
    }

    private static boolean waitForDuration(Activity activity, final String duration) throws Exception
    {
        final TextView label = activity.findViewById(R.id.duration);
        // contentEquals compares the label's CharSequence directly, with no conversion to String.
        return Streams.waitFor(() -> duration.contentEquals(label.getText()), 15000);
    }

    /** How many ad break marks the timeline draws. */
    private static int breakMarks(Activity activity)
    {
        // A one-element array lets the anonymous Canvas below add to the count.
        final int[] marks = new int[1];
        // The timeline draws into a canvas that only counts rectangles drawn with yellow, the
        // break paint; the bar and the playhead use other colours, and nothing is drawn while the
        // timeline's end is not after its start.
        activity.findViewById(R.id.scrubber).draw(new Canvas()
        {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint)
            {
                marks[0] += (paint.getColor() == Color.YELLOW) ? 1 : 0;
            }
        });
        return marks[0];
    }

    private static void tap(View view)
    {
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, with no matching ACTION_UP.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    private static void swipe(View view, float fromX, float toX)
    {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        // The up event comes 100 ms after the down, at the target x and the same y.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception
    {
        // getDeclaredField searches only the runtime class, so a field declared in a superclass is
        // not found.
        Field field = owner.getClass().getDeclaredField(name);
        // Needed to read private fields of the activities and sessions.
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
