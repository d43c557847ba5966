package com.velnodex.android.hls.analytic;

import android.text.TextUtils;
import android.util.Log;

import com.velnodex.android.hls.analytic.advert.AdBreak;
import com.velnodex.android.hls.analytic.advert.Advert;
import com.velnodex.android.hls.analytic.advert.Creative;
import com.velnodex.android.hls.analytic.advert.IndustryIcon;
import com.velnodex.android.hls.analytic.advert.TrackingReport;
import com.velnodex.android.hls.analytic.policy.PolicyHandler;
import com.velnodex.hls.player.PlaybackState;
import com.velnodex.hls.player.PlayerState;
import com.velnodex.util.YoLog;
import com.velnodex.util.event.Event;
import com.velnodex.util.event.EventListener;
import com.velnodex.util.event.EventSource;
import com.velnodex.util.net.HttpConnection;
import com.velnodex.util.net.HttpRequest;
import com.velnodex.util.net.SecureConnection;

import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Session manages Velnodex analytics for a playback item.
 * 
 * 
 * Add a listener with addAnalyticListener(AnalyticEventListener) to receive analytic
 * events, and dispose of the session for the playback item with shutdown.
 * 
 * @see AnalyticEventListener
 * 
 */
public abstract class Session implements PlaybackEvents, PlaybackPolicy
{
    public enum PlaybackMode
    {
        LIVE, LIVEPAUSE, NONLINEAR, NONLINEARSTARTOVER
    }

    public static class SessionProperties
    {
        /**
         * The primary playback Url
         */
        private String mPrimaryUrl;

        /** Fallback player Url used when the session does not initialise */
        private String mSecondaryUrl;

        /**
         * The connection timeout for an http connection. Default is 5000ms
         */
        private int mConnectTimeout = com.velnodex.util.Constant.CONNECTION_TIMEOUT;
        /**
         * The default socket timeout for an http connection. Default is 5000ms
         */
        private int mReadTimeout = com.velnodex.util.Constant.READ_TIMEOUT;

        /**
         * The maximum time for an http connection request to complete. Default is 15000ms
         */
        private int mRequestTimeout = com.velnodex.util.Constant.REQUEST_TIMEOUT;

        /**
         * Set to true to prefetch non-linear advert assets prior to the creative becoming
         * due. Default is true.
         */
        private boolean mPrefetchNonlinearResources = true;

        /**
         * Maximum number of http redirects to follow. Default is 3.
         */
        private int mRedirects = com.velnodex.util.Constant.MAX_NUM_REDIRECTS;

        /**
         * Set to true if https connections to the analytics server should preserve the connection
         * between http requests.
         */
        private boolean mKeepProxyAlive;

        /**
         * Set to true if https connections for polling the analytics server is required
         */
        private boolean mForceHttpsPolling;

        /**
         * User agent string to set on http connections.
         */
        private String mUserAgent;

        private SecureConnection mProtectedConnection;

        /**
         * Copy constructor
         * 
         * @param copySource the source to copy
         */
        protected SessionProperties(SessionProperties copySource)
        {
            this.mPrimaryUrl = copySource.mPrimaryUrl;
            this.mSecondaryUrl = copySource.mSecondaryUrl;
            this.mConnectTimeout = copySource.mConnectTimeout;
            this.mReadTimeout = copySource.mReadTimeout;
            this.mRequestTimeout = copySource.mRequestTimeout;
            this.mUserAgent = copySource.mUserAgent;
            this.mKeepProxyAlive = copySource.mKeepProxyAlive;
            this.mForceHttpsPolling = copySource.mForceHttpsPolling;
            this.mPrefetchNonlinearResources = copySource.mPrefetchNonlinearResources;
            // The copy shares the same SecureConnection instance as the source; it is not
            // duplicated.
            this.mProtectedConnection = copySource.mProtectedConnection;
            this.mRedirects = copySource.mRedirects;
        }

        /**
         * Create {@link Session.SessionProperties}
         * 
         * @param primaryUrl the primary content Url
         */
        public SessionProperties(String primaryUrl)
        {
            mPrimaryUrl = primaryUrl;
        }

        /**
         * Set the primary Url, constructor also sets this
         * 
         * @param newPrimaryUrl
         * @return this object
         */
        public SessionProperties primaryUrl(String newPrimaryUrl)
        {
            mPrimaryUrl = newPrimaryUrl;
            return this;
        }

        /**
         * @param newValue the prefetch flag
         * @return this object
         */
        public SessionProperties prefetchNonlinearResources(boolean newValue)
        {
            mPrefetchNonlinearResources = newValue;
            return this;
        }

        /**
         * @param newValue the prefetch flag
         * @return this object
         */
        public SessionProperties prefetchStaticResources(boolean newValue)
        {
            // The static, iframe and non-linear prefetch setters all write the same flag, so the
            // last call wins for all three.
            mPrefetchNonlinearResources = newValue;
            return this;
        }

        /**
         * @param newValue the prefetch flag
         * @return this object
         */
        public SessionProperties prefetchIFrameResources(boolean newValue)
        {
            mPrefetchNonlinearResources = newValue;
            return this;
        }

        /**
         * Sets the maximum number of redirects following a single http request
         * before the requests fails. The default is 3.
         * 
         * @param newValue the new maximum
         * @return this object
         */
        public SessionProperties MaxNumberOfHttpRedirects(int newValue)
        {
            mRedirects = newValue;
            return this;
        }

        /**
         * Sets the secure connection used to ping ad break tracking Urls.
         * 
         * @param newConnection the connection to set
         * @return this object
         */
        public SessionProperties protectedConnection(SecureConnection newConnection)
        {
            mProtectedConnection = newConnection;
            return this;
        }

        /**
         * Sets the secondary Url, see {@link Session} for more information
         * 
         * @param newSecondaryUrl
         * @return this object
         */
        public SessionProperties secondaryUrl(String newSecondaryUrl)
        {
            mSecondaryUrl = newSecondaryUrl;
            return this;
        }

        /**
         * Sets the connection timeout for an http connection.
         * 
         * @param newTimeOut the maximum connect timeout, in milliseconds.
         * @return this object
         */
        public SessionProperties connectTimeout(int newTimeOut)
        {
            mConnectTimeout = newTimeOut;
            return this;
        }

        /**
         * Sets the socket timeout for an http connection.
         * 
         * @param newTimeOut the maximum read timeout, in milliseconds.
         * @return this object
         */
        public SessionProperties readTimeout(int newTimeOut)
        {
            mReadTimeout = newTimeOut;
            return this;
        }

        /**
         * Sets the time to wait for an http request to complete.
         * 
         * @param newTimeOut the maximum request timeout, in milliseconds.
         * @return this object
         */
        public SessionProperties requestTimeout(int newTimeOut)
        {
            mRequestTimeout = newTimeOut;
            return this;
        }

        /**
         * Forces the analytics polling Url to use https if set to true.
         * 
         * @param newValue whether to force https polling.
         * @return this object
         */
        public SessionProperties forceHttpsPolling(boolean newValue)
        {
            mForceHttpsPolling = newValue;
            return this;
        }

        /**
         * Optional user agent used to fetch resources
         * 
         * @param newUserAgent a user agent string
         * @return this object
         */
        public SessionProperties userAgent(String newUserAgent)
        {
            mUserAgent = newUserAgent;
            return this;
        }

        /**
         * @param newValue whether to preserve a proxy connection between http
         * requests.
         * @return this object
         */
        public SessionProperties keepProxyAlive(boolean newValue)
        {
            mKeepProxyAlive = newValue;
            return this;
        }

        /**
         * Adds log output as described by {@link YoLog.DEBUG_FLAGS}
         * 
         * @param debugFlags the log filter flags to add
         * @return this object
         */
        public SessionProperties addDebugFlags(int debugFlags)
        {
            // DEBUG_FLAGS is static, so this changes logging for every session in the process, not
            // just this one.
            YoLog.DEBUG_FLAGS |= debugFlags;
            return this;
        }

        /**
         * Sets the log output level as described by
         * {@link YoLog.DEBUG_FLAGS}, OVERWRITES
         * 
         * @param debugFlags the log filter flags
         * @return this object
         */
        public SessionProperties debugFlags(int debugFlags)
        {
            // This overwrites all flags for every session, unlike addDebugFlags, which ORs new
            // flags into the existing ones.
            YoLog.DEBUG_FLAGS = debugFlags;
            return this;
        }

        /**
         * @return the primary playback Url set in the constructor
         */
        public String getPrimaryUrl()
        {
            return mPrimaryUrl;
        }

        /**
         * @return the prefetch non-linear resources flag set
         */
        public boolean getPrefetchNonlinearResources()
        {
            return mPrefetchNonlinearResources;
        }

        /**
         * @return the maximum number of http redirects to be followed by http
         * connections
         */
        public int getMaxNumberOfHttpRedirects()
        {
            return mRedirects;
        }

        /**
         * @return the prefetch static resources flag
         */
        public boolean getPrefetchStaticResources()
        {
            return mPrefetchNonlinearResources;
        }

        /**
         * @return the prefetch I-Frames resources flag
         */
        public boolean getPrefetchIFrames()
        {
            return mPrefetchNonlinearResources;
        }

        /**
         * @return the secure connection to be used by Session, null if
         * deactivated.
         */
        public SecureConnection getProtectedConnection()
        {
            return mProtectedConnection;
        }

        /**
         * @return the secondary Url, null unless explicitly set
         */
        String getSecondaryUrl()
        {
            return mSecondaryUrl;
        }

        int getConnectTimeout()
        {
            return mConnectTimeout;
        }

        boolean getKeepProxyAlive()
        {
            return mKeepProxyAlive;
        }

        boolean getForceHttpsPolling()
        {
            return mForceHttpsPolling;
        }

        Integer getReadTimeout()
        {
            return mReadTimeout;
        }

        Integer getRequestTimeout()
        {
            return mRequestTimeout;
        }

        public String getUserAgent()
        {
            return mUserAgent;
        }
    }

    public static enum State
    {
        /** Indicates a correctly initialised session */
        INITIALISED,
        /** Session completed without analytics */
        NO_ANALYTICS,
        /** Session initialisation has not completed. */
        NOT_INITIALISED
    }

    /**
     * Convenience executor for reuse by any Session implementation.
     */
    static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /** Scheduled tracking reports on a Session */
    ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();

    /** @see setAnalyticsUrl */
    private String mAnalyticsUrl;

    /** @see getCurrentAdBreak */
    private AdBreak mCurrentAdBreak;

    /** @see getCurrentAdvert */
    private Advert mCurrentAdvert;

    /*
     * The mSuppressedReports class field holds the reports we store while reports are suppressed.
     * The reports can be retrieved by calling Session.suppressAnalytics(false)
     */
    final private ArrayList<TrackingReport> mSuppressedReports = new ArrayList<TrackingReport>();

    /**
     * A copy-on-write set ignores a listener added twice. It also lets listeners be added or
     * removed while callbacks are iterating on another thread.
     */
    private final Collection<AnalyticEventListener> mListeners = new CopyOnWriteArraySet<AnalyticEventListener>();

    /** Keep a List of all the Ad Breaks we've seen */
    List<AdBreak> mAdBreaks = Collections.synchronizedList(new ArrayList<AdBreak>());

    /** @see getPlaybackState */
    private PlaybackState mPlaybackState = PlaybackState.INITIALISING;

    /** @see isInAdBreak */
    private boolean mInAdBreak;

    /** @see isPlaybackBuffering */
    private boolean mPlaybackBuffering = false;

    /** Current playhead position in milliseconds */
    private long mPlayhead = 0;

    /** @see getPlayerUrl */
    private String mPlayerUrl;

    /** @see getSessionProperties */
    private final SessionProperties mSessionProperties;

    /** @see getState */
    private State mState = State.NOT_INITIALISED;

    /** @see getTargetDuration */
    protected int mTargetDuration = 6000;

    /** @see getResultCode */
    private int mResultCode = 0;

    /** @see onPlayerStateChange */
    private EventSource<PlayerState> mPlayerEventSource;

    private EventListener<PlayerState> mPlayerEventListener;

    /**
     * Policy handler property, set to an implementation of {@link PolicyHandler} if you wish to apply
     * client policy decisions which may prevent assets from completing playout
     */
    PolicyHandler mPolicyHandler = null;

    /** @see suppressAnalytics */
    private boolean mSuppressReports = false;

    /**
     * Create a new session using the supplied properties.
     * 
     * @param sessionProperties class encapsulating the construction properties for a session
     */
    Session(SessionProperties sessionProperties)
    {
        Log.d(Constant.getLogTag(), "Velnodex SDK version: 2.13.0");
        mSessionProperties = sessionProperties;
    }

    /**
     * Adds a listener to the Session which receives callbacks when analytic events occur.
     * 
     * @param listener the listener to add.
     */
    public void addAnalyticListener(AnalyticEventListener listener)
    {
        mListeners.add(listener);
    }

    /**
     * Will change the Session State as specified in the method call.
     * 
     * @param newState
     * @param resultCode
     */
    void completeWithStatus(State newState, int resultCode)
    {
        // State is set before the check below, which reads mState rather than the argument.
        setState(newState);
        setResultCode(resultCode);

        // If state is Initialised, then secondary url not required
        if (mState != State.INITIALISED && !TextUtils.isEmpty(mSessionProperties.getSecondaryUrl()))
        {
            setPlayerUrl(mSessionProperties.getSecondaryUrl());
            YoLog.w(Constant.getLogTag(), "Setting Player Url to Secondary: " + getPlayerUrl());
            // -12 replaces the supplied result code only when falling back from NO_ANALYTICS. A
            // NOT_INITIALISED fallback keeps the code passed in.
            if (mState == State.NO_ANALYTICS) setResultCode(-12);
        }
    }

    /**
     * Manually fire all due reports for the current advert. Due reports are those scheduled
     * at or before the playhead.
     * 
     * @param playhead the position to fire reports up to in milliseconds
     */
    void fireAllDueTrackingReports(long playhead)
    {
        Advert advert = mCurrentAdvert;
        if (advert != null && advert.isActive())
        {
            YoLog.d(YoLog.DEBUG_REPORTS, Constant.getLogTag(), "Scheduling due tracking events for advert: "
                    + advert.getId() + " at: " + playhead);

            // Entries are keyed by offset in milliseconds. Every entry at or before the playhead
            // is rescheduled, but reports already fired are inactive and get dropped in
            // scheduleTrackingReport.
            for (Map.Entry<Integer, String> trackingEntry : advert.getTrackingSchedule().entrySet())
            {
                /*
                 * Allow a small tolerance for player events that are reported late
                 */
                if (playhead + Constant.EVENT_CUEPOINT_TOL >= trackingEntry.getKey())
                {
                    List<TrackingReport> reports = advert.getTrackingReports(trackingEntry.getValue());
                    YoLog.d(YoLog.DEBUG_REPORTS, Constant.getLogTag(), "Tracking reports retrieved ("
                            + trackingEntry.getValue() + "): " + reports.size());
                    for (TrackingReport report : reports)
                    {
                        scheduleTrackingReport(mCurrentAdvert, report, true);
                    }
                }
            }
        }
    }

    /**
     * Manually fires the impression report for the current advert.
     */
    void fireImpressionReport()
    {
        Advert advert = mCurrentAdvert;
        if (advert != null)
        {
            scheduleTrackingReport(advert, advert.getImpressions(), true);
        }
    }

    /**
     * Handles linear events passed in by client
     * 
     * @param eventType the event type to be reported
     */
    private void fireLinearReport(String eventType)
    {
        Advert advert = mCurrentAdvert;
        if (advert == null || TextUtils.isEmpty(eventType)) return;
        TrackingReport trackingEvent = null;
        if (eventType.equals("ClickTracking"))
        {
            List<String> clickUrls = advert.getLinearCreative().getVideoClicks().getClicktrackings();
            // A click report is built only when click tracking Urls exist. Without them, the click
            // is not reported.
            if (!clickUrls.isEmpty())
                trackingEvent = new TrackingReport(eventType, advert.getIdentifier(), clickUrls);
        }
        else
        {
            trackingEvent = advert.getLinearTrackingReport(eventType);
        }
        if (trackingEvent != null) scheduleTrackingReport(advert, trackingEvent, true);
    }

    /**
     * Handles non-linear events passed in by client
     * 
     * @param eventType - the event type to be reported
     */
    private void fireNonLinearReport(String eventType, String id)
    {
        Advert advert = mCurrentAdvert;
        if (advert == null || TextUtils.isEmpty(eventType)) return;

        TrackingReport trackingEvent = null;
        if (eventType.equals("NonLinearClickTracking"))
        {
            Creative creative = advert.getNonLinearCreative(id);

            // A non-linear click is reported only for an active creative found by id.
            if (creative == null || !creative.isActive()) return;
            List<String> clickUrls = creative.getVideoClicks().getClicktrackings();
            if (!clickUrls.isEmpty())
                trackingEvent = new TrackingReport(eventType, advert.getIdentifier(), clickUrls);
        }
        else
        {
            trackingEvent = advert.getNonLinearTrackingReport(eventType);
        }
        if (trackingEvent != null) scheduleTrackingReport(advert, trackingEvent, true);
    }

    private void fireIconReport(String eventType, int iconIndex)
    {
        Advert advert = mCurrentAdvert;
        if (advert == null || TextUtils.isEmpty(eventType)) return;

        List<IndustryIcon> icons = advert.getLinearCreative().getIndustryIcons();
        // An index at or past the icon count is ignored without any report.
        if (iconIndex >= icons.size())
        {
            return;
        }

        List<String> trackingUrls = null;
        if (eventType.equals("IconClickTracking"))
        {
            trackingUrls = icons.get(iconIndex).getVideoClicks().getClicktrackings();
        }
        else if (eventType.equals("IconViewTracking"))
        {
            trackingUrls = icons.get(iconIndex).getViewTrackings();
        }

        // report now
        if (trackingUrls != null && !trackingUrls.isEmpty())
        {
            TrackingReport rpt = new TrackingReport(eventType, advert.getIdentifier(), trackingUrls);
            scheduleTrackingReport(advert, rpt, true);
        }
    }

    public void fireTrackingReport(TrackingReport report)
    {
        scheduleTrackingReport(mCurrentAdvert, report, false);
    }

    String getAnalyticsUrl()
    {
        return mAnalyticsUrl;
    }

    /**
     * @return cookie manager for adding cookies to the playback request
     */
    public CookieManager getCookieHandler()
    {
        return HttpConnection.COOKIE_MANAGER;
    }

    /**
     * Gets the current break if the session is in an ad break, otherwise null.
     * 
     * @return the current ad break, or null.
     */
    public synchronized AdBreak getCurrentAdBreak()
    {
        return mCurrentAdBreak;
    }

    /**
     * Gets the current advert if the session is in an advert, otherwise
     * null.
     * 
     * @return the current advert, or null.
     */
    public synchronized Advert getCurrentAdvert()
    {
        return mCurrentAdvert;
    }

    /**
     * Describes the result for a Session initialization.
     * 
     * @return the result code, 0 until set.
     */
    public int getResultCode()
    {
        return mResultCode;
    }

    /**
     * Returns the target duration of the session, 6000 by default.
     * 
     * @return the target duration.
     */
    public int getTargetDuration()
    {
        return mTargetDuration;
    }

    /**
     * @param eventType the type of event
     * @return the full set of supported listeners, unless reports are suppressed then an empty set
     * Note that, when unsuppressed, all future reports will be forwarded to these listeners as well
     * as the suppressed reports
     */
    Collection<AnalyticEventListener> getListeners(String eventType)
    {
        // A null or empty event type reaches no listener, whether or not reports are suppressed.
        if (TextUtils.isEmpty(eventType)) return Collections.emptyList();

        if (mSuppressReports)
        {
            // An advert start empties the held reports, so suppressAnalytics(false) only returns
            // reports held since the latest advert start.
            if (eventType.equalsIgnoreCase("advertstart"))
            {
                // If there's an advert starting, clear the current list of suppressed reports
                mSuppressedReports.clear();
                YoLog.d(YoLog.DEBUG_REPORTS, Constant.getLogTag(), "Cleared suppressed list (" + eventType + ")");
            }
            // While suppressing, only advert start and end reach the listeners
            if (!eventType.equalsIgnoreCase("advertstart")
                    && !eventType.equalsIgnoreCase("advertend"))
            {
                YoLog.d(YoLog.DEBUG_REPORTS, Constant.getLogTag(), "Reports suppressed, return empty list ("
                        + eventType + ")");
                return Collections.emptyList();
            }
        }
        // This is the live set, not a copy. Because it is copy-on-write, iterating it stays
        // consistent while listeners are added or removed.
        return mListeners;
    }

    PlaybackState getPlaybackState()
    {
        return mPlaybackState;
    }

    /**
     * Gets resolved Url for a playback item
     * 
     * @return the Url the player should play
     */
    public String getPlayerUrl()
    {
        return mPlayerUrl;
    }

    /**
     * Gets the current offset into the playable content as reported by the playback client
     * 
     * @return offset in milliseconds
     */
    long getPlayhead()
    {
        return mPlayhead;
    }

    /**
     * Gets the session properties
     * 
     * @see SessionProperties
     * @return the session properties
     */
    public SessionProperties getSessionProperties()
    {
        return mSessionProperties;
    }

    public State getState()
    {
        return mState;
    }

    /**
     * Evaluates whether the provided content seems to be a valid HLS playlist.
     * 
     * @param content - a String containing the top of a potential HLS manifest.
     * @return true if the first 7 characters contain the HLS manifest tag.
     */
    static boolean isHlsManifest(String content)
    {
        // The 7 character tag must fill the first 7 characters; shorter content is no manifest.
        return content.startsWith("#EXTM3U");
    }

    /** Are we currently in an ad break? */
    synchronized boolean isInAdBreak()
    {
        return mInAdBreak;
    }

    /** Returns true if this session is correctly initialised. */
    public boolean isInitialised()
    {
        return mState == State.INITIALISED;
    }

    /**
     * Indicates whether playback is buffering, to prevent calculation of
     * watched time and offset
     */
    boolean isPlaybackBuffering()
    {
        return mPlaybackBuffering;
    }

    /**
     * Notifies the Session that playback is no longer buffering.
     */
    synchronized void onPlaybackBufferingEnd()
    {
        mPlaybackBuffering = false;
    }

    /**
     * Notifies the Session that playback is buffering, which sets a flag to
     * prevent calculation of watched time and offset
     */
    synchronized void onPlaybackBufferingStart()
    {
        mPlaybackBuffering = true;
    }

    /**
     * Fires pause event if playback is not already paused
     */
    synchronized void onPlaybackPause()
    {
        /*
         * It is possible to pause multiple times, so check current pause state
         */
        if (mPlaybackState != PlaybackState.PAUSED) fireLinearReport("pause");
        // The state becomes PAUSED even when no pause report fires, for example when there is no
        // current advert.
        mPlaybackState = PlaybackState.PAUSED;
    }

    /**
     * Handle a player transition into playback, send resume event if previously
     * paused or stopped.
     */
    synchronized void onPlaybackStart()
    {
        // A resume report fires only when leaving PAUSED or STOPPED, not on the first start from
        // INITIALISING.
        if (mPlaybackState == PlaybackState.PAUSED || mPlaybackState == PlaybackState.STOPPED)
            fireLinearReport("resume");
        mPlaybackState = PlaybackState.PLAYING;
    }

    /**
     * Sets the state to stopped and fires a close linear event, if the state is
     * not already stopped or initialising
     */
    synchronized void onPlaybackStop()
    {
        /*
         * It is possible to stop multiple times, so check current stop value.
         * Additionally, if stop is called before start, do not fire
         * closeLinear
         */
        if (mPlaybackState != PlaybackState.STOPPED && mPlaybackState != PlaybackState.INITIALISING)
            fireLinearReport("closeLinear");
        // Calling stop again is harmless: the state is already STOPPED, so closeLinear is not
        // reported a second time.
        mPlaybackState = PlaybackState.STOPPED;
    }

    protected synchronized void onPlayerStateChange(PlayerState state)
    {
        // A touched state is ignored. A state equal to the current playback state is also ignored,
        // so repeated notifications cause no extra reports.
        if (state.isTouched()) return;
        PlaybackState newPlaybackState = state.getPlaybackState();
        if (newPlaybackState == mPlaybackState) return;

        YoLog.d(YoLog.DEBUG_PLAYBACK_STATE, Constant.getLogTag(), "New playback state: " + newPlaybackState.toString()
                + ((newPlaybackState == PlaybackState.PLAYHEAD_UPDATE) ? ": " + state.getPlaybackPosition() : ""));
        // Buffering and playhead updates never change mPlaybackState. Only pause, play and stop
        // do.
        switch (newPlaybackState)
        {
            case BUFFERING_END:
                onPlaybackBufferingEnd();
                break;
            case BUFFERING_START:
                onPlaybackBufferingStart();
                break;
            case PAUSED:
                onPlaybackPause();
                break;
            case PLAYING:
                onPlaybackStart();
                break;
            case STOPPED:
                onPlaybackStop();
                break;
            case INITIALISING:
            case PLAYHEAD_UPDATE:
            default:
                break;
        }
    }

    @Override
    public void onFullScreenModeChange(boolean isFullScreen)
    {
        if (isFullScreen)
        {
            fireLinearReport("fullscreen");
            // The id is only used for click tracking, so null is passed for these non-click
            // events.
            fireNonLinearReport("fullscreen", null);
        }
        else
        {
            fireLinearReport("exitFullscreen");
            fireNonLinearReport("exitFullscreen", null);
        }
    }

    @Override
    public void onLinearEvent(String eventType)
    {
        fireLinearReport(eventType);
    }

    @Override
    public void onNonLinearEvent(String eventType, String identifier)
    {
        fireNonLinearReport(eventType, identifier);
    }

    @Override
    public void onLinearClickThrough()
    {
        fireLinearReport("ClickTracking");
    }

    @Override
    public void onNonlinearClickThrough(String id)
    {
        fireNonLinearReport("NonLinearClickTracking", id);
    }

    @Override
    public void onIconClickThrough(int index)
    {
        fireIconReport("IconClickTracking", index);
    }

    @Override
    public void onIconView(int index)
    {
        fireIconReport("IconViewTracking", index);
    }

    @Override
    public void onVolumeChange(boolean mute)
    {
        if (mute) fireLinearReport("mute");
        else fireLinearReport("unmute");
    }

    /**
     * Pings each tracking Url of an ad break tracking report, using the protected
     * connection when one is set
     * 
     * @param config requested tracking report
     */
    private void pingAdBreakTrackingReportUrls(TrackingReport config)
    {
        YoLog.d(YoLog.DEBUG_REPORTS, Constant.getLogTag(), "Firing URLs for report: " + config.getEventType());

        for (String url : config.getTrackingUrls())
        {
            // Fetch the protected connection for each Url
            SecureConnection soap = getSessionProperties().getProtectedConnection();
            if (null != soap)
            {
                long millis = System.currentTimeMillis();
                YoLog.d(YoLog.DEBUG_HTTP, Constant.getLogTag(), "START Protected Connection request for "
                        + config.getEventType());
                // A failed protected request is only logged. It is not retried, and the remaining
                // Urls are still pinged.
                if (!soap.secureGetForget(
                        new HttpRequest(url,
                                mSessionProperties.getUserAgent(),
                                mSessionProperties.getMaxNumberOfHttpRedirects())))
                {
                    YoLog.e(Constant.getLogTag(), "Protected Connection request FAILED for "
                            + config.getEventType() + "(" + (System.currentTimeMillis() - millis) + "millis)");
                }
                YoLog.d(YoLog.DEBUG_HTTP, Constant.getLogTag(), "END Protected Connection request for "
                        + config.getEventType() + "(" + (System.currentTimeMillis() - millis) + "millis)");
            }
            else
            {
                HttpConnection.getForget(new HttpRequest(url,
                        mSessionProperties.getUserAgent(),
                        mSessionProperties.getMaxNumberOfHttpRedirects()));
            }
        }
    }

    /**
     * Pings each tracking Url of a tracking report for an advert
     * 
     * @param advert the advert the report belongs to
     * @param duration the current ad break duration
     * @param config requested tracking report
     */
    private void pingTrackingReportUrls(Advert advert, int duration, TrackingReport config)
    {
        // A null advert or report sends no pings.
        if (advert == null || config == null) return;

        YoLog.d(YoLog.DEBUG_REPORTS, Constant.getLogTag(), "Firing URLs for report: " + config.getEventType());
        for (String url : config.getTrackingUrls())
        {
            // The executor-thread copy of the advert and the captured break duration are passed to
            // the subclass pingUrl.
            pingUrl(advert, config.getEventType(), url, mSessionProperties, duration);
        }
    }

    /**
     * Removes the analytic listener from the Session.
     * 
     * @param listener the listener to remove.
     */
    public void removeAnalyticListener(AnalyticEventListener listener)
    {
        mListeners.remove(listener);
    }

    /**
     * Schedules a set of tracking report urls to be pinged.
     * 
     * @param config the tracking to be fired
     */
    synchronized void scheduleAdBreakTrackingReport(final TrackingReport config)
    {
        if (null != config)
        {
            mExecutor.schedule(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        pingAdBreakTrackingReportUrls(config);
                    }
                    catch (Exception e)
                    {
                        YoLog.e(Constant.getLogTag(), "Unable to ping ad break tracking report Url:" + e.getMessage());
                        e.printStackTrace();
                        // An exception thrown from a scheduled task is captured in its Future and
                        // not rethrown to the caller. Later tasks on the executor still run.
                        throw new RuntimeException(e);
                    }
                }
            },
                    0, TimeUnit.MILLISECONDS);
            // An ad break report is always made inactive once queued. It is still queued if it was
            // already inactive, because no isActive check is made here.
            config.setActive(false);
        }
    }

    /**
     * Schedules a set of tracking report Urls to be pinged.
     * 
     * @param report the tracking report
     * @param suppressible tells if we should suppress this particular report if the reports
     * are suppressed or continue to report normally
     */
    private synchronized void scheduleTrackingReport(Advert advert,
            final TrackingReport report, boolean suppressible)
    {
        // After shutdown mExecutor is null, so every later report is dropped here without notice.
        if (mExecutor == null || advert == null || report == null) return;

        /* Protect Slate and Filler from tracking */
        if (advert.isFiller()) return;

        /* Precaution against repeating tracking reports */
        if (!report.isActive())
        {
            YoLog.d(YoLog.DEBUG_REPORTS, Constant.getLogTag(), "Report (" + report.getEventType()
                    + ") is inactive, returning");
            return;
        }

        // A suppressible report raised while suppressed is not pinged and reaches no listener. It
        // is made inactive so it cannot fire again, and is kept for suppressAnalytics(false) to
        // return. Non-suppressible reports from fireTrackingReport skip this branch and fire as
        // usual.
        if (mSuppressReports && suppressible)
        {
            // Suppress further notifications
            report.setActive(false);
            // Add the tracking report to the suppressed list
            mSuppressedReports.add(report);
            YoLog.d(YoLog.DEBUG_REPORTS, Constant.getLogTag(),
                    "Report is added to suppressed list: " + report.getEventType());
        }
        else
        {
            String eventType = report.getEventType();
            // Each listener gets one callback per tracking URL. For example, two listeners and a
            // report with three URLs give six onTrackingUrlCalled calls. If getListeners returns
            // an empty list, the ping is still scheduled.
            for (AnalyticEventListener listener : getListeners(eventType))
            {
                for (String trackingUrl : report.getTrackingUrls())
                {
                    YoLog.d(YoLog.DEBUG_REPORTS, Constant.getLogTag(), "raise tracking report: " + eventType + " url: "
                            + trackingUrl);
                    listener.onTrackingUrlCalled(advert, eventType, trackingUrl);
                }
            }
            YoLog.d(YoLog.DEBUG_REPORTS, Constant.getLogTag(), "Report is active, scheduling ping("
                    + report.getEventType() + "): " + report.getAdvertIdentifier()
                    + " with " + report.getTrackingUrls().size() + " URL(s)");
            // The ping runs later on the executor thread, so it gets its own Advert built from the
            // current one rather than the live object, which may change or be replaced before the
            // task runs.
            final Advert advertCopy = new Advert(advert);
            // The ad break duration is read now, while scheduling, so the ping reports the break
            // that was current when the report was raised, or 0 when there is none.
            final int adBreakDuration = (getCurrentAdBreak() != null) ? getCurrentAdBreak().getDuration() : 0;

            mExecutor.schedule(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        pingTrackingReportUrls(advertCopy, adBreakDuration, report);
                    }
                    catch (Exception e)
                    {
                        YoLog.e(Constant.getLogTag(), "Unable to ping tracking report Url:" + e.getMessage());
                        e.printStackTrace();
                        throw new RuntimeException(e);
                    }
                }
            }, 0, TimeUnit.MILLISECONDS);

            // Only time-based reports are switched off after firing, so each one is sent once per
            // advert. Event reports such as pause or mute stay active and can fire again.
            if (TrackingReport.isTimeBased(report.getEventType()))
            {
                report.setActive(false);
                YoLog.d(YoLog.DEBUG_REPORTS, Constant.getLogTag(), "Report is now disabled: " + report.getEventType());
            }
        }
    }

    void setAnalyticsUrl(String analyticsUrl)
    {
        if (mSessionProperties.getForceHttpsPolling())
        {
            analyticsUrl = analyticsUrl.replaceFirst("^http://", "https://");
        }
        mAnalyticsUrl = analyticsUrl;
    }

    /**
     * Sets the currentAdBreak, only set this to null if no break is currently being tracked.
     * 
     * @param currentAdBreak - the ad break being tracked.
     */
    synchronized void setCurrentAdBreak(AdBreak currentAdBreak)
    {
        mCurrentAdBreak = currentAdBreak;
    }

    /**
     * Sets the currentAdvert, only set this to null if no advert is currently being tracked.
     * 
     * @param currentAdvert - the advert being tracked.
     */
    synchronized void setCurrentAdvert(Advert currentAdvert)
    {
        mCurrentAdvert = currentAdvert;
    }

    void setResultCode(int resultCode)
    {
        mResultCode = resultCode;
    }

    /** Sets whether we are currently in an ad break */
    void setInAdBreak(boolean inBreak)
    {
        mInAdBreak = inBreak;
    }

    /**
     * Adds a synchronous player state source for consuming playback commands from
     * an HLS player.
     * 
     * @param source
     * @see com.velnodex.hls.player
     */
    public void setPlayerStateSource(EventSource<PlayerState> source)
    {
        if (mPlayerEventSource != null)
        {
            mPlayerEventSource.removeListener(mPlayerEventListener);
        }
        mPlayerEventSource = source;
        mPlayerEventListener = new EventListener<PlayerState>()
        {
            @Override
            public void handle(Event<PlayerState> event)
            {
                onPlayerStateChange(event.getPayload());
            }
        };
        // Each call replaces the listener of the previous source with one on the supplied source.
        mPlayerEventSource.addListener(mPlayerEventListener);
    }

    /**
     * Sets the player policy handler for this session
     * 
     * @param playerPolicy - class implementing {@link PlaybackPolicy#canStart
     * canStart}
     */
    public void setPlayerPolicy(PolicyHandler playerPolicy)
    {
        mPolicyHandler = playerPolicy;
        /**
         * Update the policy handler with the current PlaybackMode
         */
        playerPolicy.setPlaybackMode(getPlaybackMode());
    }

    void setPlayerUrl(String playerUrl)
    {
        mPlayerUrl = playerUrl;
    }

    void setPlayhead(long playhead)
    {
        this.mPlayhead = playhead;
    }

    void setState(State state)
    {
        this.mState = state;
    }

    public void setTargetDuration(int targetDuration)
    {}

    /**
     * Suppresses or restores analytics. While suppressed, suppressible reports are kept in the
     * suppressed list and listeners only receive advert start and advert end reports.
     * 
     * @param enabled set to true to suppress analytics, false to unsuppress.
     * @return the reports held while suppressed when unsuppressing, otherwise an empty list
     */
    public synchronized List<TrackingReport> suppressAnalytics(boolean enabled)
    {
        /* Return if already doing what is requested */
        if (enabled == mSuppressReports) return Collections.emptyList();
        mSuppressReports = enabled;
        if (enabled)
        {
            YoLog.d(YoLog.DEBUG_REPORTS, Constant.getLogTag(), "Suppressing reports");
            return Collections.emptyList();
        }
        else
        {
            YoLog.d(YoLog.DEBUG_REPORTS, Constant.getLogTag(), "Unsuppressing reports");
            List<TrackingReport> suppressedReports = new ArrayList<TrackingReport>(
                    mSuppressedReports);
            // The caller gets a copy, and the held list is emptied, so each held report is handed
            // back only once.
            mSuppressedReports.clear();
            return suppressedReports;
        }
    }

    /**
     * Shuts down a session, stopping playback and the tracking executor.
     * 
     * @see AnalyticEventListener
     */
    public synchronized void shutdown()
    {
        YoLog.d(YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(), "Session shutdown");
        /*
         * Stopping playback fires the close linear report, so force onPlaybackStop
         * before shutting down
         */
        onPlaybackStop();
        if (mPlayerEventSource != null)
        {
            mPlayerEventSource.removeListener(mPlayerEventListener);
        }
        /* Shutdown the executor for this session and free its resources */
        if (mExecutor != null)
        {
            // No new tasks are accepted after this, but pending pings are allowed to finish.
            mExecutor.shutdown();
            mExecutor = null;
        }
    }

    /**
     * Policy decision whether playback may commence.<br>
     * Note this public method is a simple wrapper for policy handling in the client
     * 
     * @return true if Session policy handler does not exist or allows the
     * associated PolicyDecision to complete.
     */
    public boolean canStart()
    {
        return (mPolicyHandler == null)
                || mPolicyHandler.canStart(mPlayhead, mAdBreaks);
    }

    /**
     * Policy decision whether playback may stop. Note this public method is a simple wrapper for policy handling in the client
     * 
     * @return true if Session policy handler does not exist or allows the
     * associated PolicyDecision to complete
     */
    public boolean canStop()
    {
        return (mPolicyHandler == null)
                || mPolicyHandler.canStop(mPlayhead, mAdBreaks);
    }

    /**
     * Policy decision whether playback may pause. Note this public method is a simple wrapper for policy handling in the client
     * 
     * @return true if Session policy handler does not exist or allows the
     * associated PolicyDecision to complete
     */
    public boolean canPause()
    {
        return (mPolicyHandler == null)
                || mPolicyHandler.canPause(mPlayhead, mAdBreaks);
    }

    /**
     * Policy decision whether playback may be rewound. Note this public method is a simple wrapper for policy handling in the client
     * 
     * @return true if Session policy handler does not exist or allows the
     * associated PolicyDecision to complete
     */
    public boolean canRewind()
    {
        return (mPolicyHandler == null)
                || mPolicyHandler.canRewind(mPlayhead, mAdBreaks);
    }

    /**
     * Policy decision whether playback may be skipped.
     * Note this public method is a simple wrapper for policy handling in the client
     * 
     * @return the policy handler's skip value, or 0 if there is no policy handler
     */
    public int canSkip()
    {
        // With no handler the skip value is 0. The handler is always asked with 0L as the third
        // argument.
        return (mPolicyHandler == null)
                ? 0
                : mPolicyHandler.canSkip(mPlayhead, mAdBreaks, 0L);
    }

    /**
     * Policy decision whether playback may be sought from the current offset.
     * Note this public method is a simple wrapper for policy handling
     * in the client
     * 
     * @return true if Session policy handler does not exist or allows the
     * associated PolicyDecision to complete
     */
    public boolean canSeek()
    {
        return (mPolicyHandler == null)
                || mPolicyHandler.canSeek(mPlayhead, mAdBreaks);
    }

    /**
     * Policy decision for the position playback should seek to, given a target offset in
     * milliseconds.
     * 
     * @param target the targeted offset within the playable content
     * @return the position to seek to, the target if there is no policy handler
     */
    public long willSeekTo(long target)
    {
        // With no handler, the seek target is returned unchanged.
        return (mPolicyHandler == null) ? target
                : mPolicyHandler.willSeekTo(target, mAdBreaks);
    }

    /**
     * Whether to mute or unmute assets based on content policy
     * 
     * @return whether to mute
     */
    public boolean canMute()
    {
        return (mPolicyHandler == null)
                || mPolicyHandler.canMute(mPlayhead, mAdBreaks);
    }

    /**
     * Policy decision whether playback may change full screen
     * 
     * @param enable indicates the fullscreen mode being requested <code>enable</code> the requested property
     * @return whether to allow full screen change
     */
    public boolean canChangeFullScreenMode(boolean enable)
    {
        boolean canModeChange = false;
        if (enable)
        {
            // Entering and leaving full screen are decided by separate handler checks. Either one
            // is allowed when there is no handler.
            canModeChange = mPolicyHandler == null
                    || mPolicyHandler.canGoFullScreen(mPlayhead, mAdBreaks);
        }
        else
        {
            canModeChange = mPolicyHandler == null
                    || mPolicyHandler.canExitFullScreen(mPlayhead, mAdBreaks);
        }
        return canModeChange;
    }

    /**
     * Policy decision whether the creative can be expanded
     * 
     * @return whether to expand the creative
     */
    public boolean canExpandCreative()
    {
        return (mPolicyHandler == null)
                || mPolicyHandler.canExpandCreative(mPlayhead, mAdBreaks);
    }

    /**
     * Policy decision whether the creative can be collapsed
     * 
     * @return whether to collapse the creative
     */
    public boolean canCollapseCreative()
    {
        return (mPolicyHandler == null)
                || mPolicyHandler.canCollapseCreative(mPlayhead, mAdBreaks);
    }

    /**
     * Policy decision whether navigation is allowed to the specified Url
     * 
     * @return whether to allow navigation
     */
    public boolean canClickThrough(String url)
    {
        return (mPolicyHandler == null)
                || mPolicyHandler.canClickThrough(url, mPlayhead,
                        mAdBreaks);
    }

    abstract void pingUrl(Advert advert, String eventType, String url, SessionProperties properties,
            int duration);

    abstract PlaybackMode getPlaybackMode();

    public abstract void onInteractiveUnitStopped();
}
