package com.velnodex.android.hls.analytic;

import android.text.TextUtils;

import com.velnodex.android.hls.analytic.advert.AdBreak;
import com.velnodex.android.hls.analytic.advert.Advert;
import com.velnodex.android.xml.AnalyticPayload;
import com.velnodex.android.xml.AnalyticPoller;
import com.velnodex.android.xml.DashManifestParser;
import com.velnodex.android.xml.HlsManifestParser;
import com.velnodex.android.xml.PausePoller;
import com.velnodex.android.xml.PlaylistPayload;
import com.velnodex.android.xml.VmapPayload;
import com.velnodex.hls.player.PlaybackState;
import com.velnodex.hls.player.PlayerState;
import com.velnodex.util.ConversionUtils;
import com.velnodex.util.YoLog;
import com.velnodex.util.event.Event;
import com.velnodex.util.event.EventListener;
import com.velnodex.util.net.HttpConnection;
import com.velnodex.util.net.HttpRequest;
import com.velnodex.util.net.HttpResponse;
import com.velnodex.util.net.SecureConnection;
import com.velnodex.util.net.TransferDetails;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Live session with pause support, driven by a VMAP timeline and a pause poller
 */
public class SessionLivePause extends Session
{
    // the source of playback timeline information
    private AnalyticPoller mAnalyticPoller;
    
    // the source of pause ad information
    private PausePoller mPausePoller;
    private String mPauseUrl;
    
    private Date mPdtStart;
    private Date mPdtEnd;
    
    private Date mPdtInitial;

    /**
     * Constructor for ProgramDateTime streaming sessions
     */
    private SessionLivePause(EventListener<Session> callback, SessionProperties properties)
    {
        super(properties);
    }

    /**
     * Return the current skip (dis)location.
     * @return valid Skip mode
     */
    @Override
    public int canSkip()
    {
        // Without a policy handler, skipping is reported as 0.
        return mPolicyHandler != null ? mPolicyHandler.canSkip(getPlayhead(), mAdBreaks, getDuration()) : 0;
    }

    /**
     * Determine if the provided position lies within an advert marker.
     * @param position
     * @return current AdBreak
     */
    private synchronized AdBreak currentBreak(long position)
    {
        // Returns the first matching break in list order, so with overlapping breaks the
        // earlier-added one wins.
        for (AdBreak adbreak : mAdBreaks)
        {
            // Half-open range: a break at 60000 lasting 30000 contains 60000 to 89999. Position
            // 90000 already counts as content.
            if (adbreak.getStartMillis() <= position && position < adbreak.getStartMillis() + adbreak.getDuration())
            {
                return adbreak;
            }
        }
        return null;
    }
    
    /**
     * Gets the list of AdBreaks within this SessionLivePause
     * @return an immutable list of AdBreaks in this session
     */
    public List<AdBreak> getAdBreaks()
    {
        return Collections.unmodifiableList(mAdBreaks);
    }
    
    
    /**
     * Gets the SessionLivePause's total duration. 
     * This is equal to @see #{getWindowEnd()} since the window always starts at zero.
     * @return the duration, measured in milliseconds
     */
    public long getDuration()
    {
        return getWindowEnd();
    }    
    
    /**
     * Gets the stream start time.
     * This value represents the wall clock time of when the stream started and is independent
     * of the sliding window
     * @return millis since 1970
     */
    public long getStreamStart()
    {
    	// Returns 0 until the first timeline update sets the initial start, so every window getter
    	// returns 0 before then.
    	return mPdtInitial != null ? mPdtInitial.getTime() : 0L;
    }
    
    /**
     * Gets the SessionLivePause's timeline end point. 
     * Includes initial wall clock start point and therefore offset from zero playback
     * @return the timeline end point, measured in milliseconds
     */
    public long getWindowEnd()
    {
    	// Measured from the first window start, not the current one. With the initial start at
    	// 10:00:00 and the window end at 10:35:00 this returns 2100000.
    	return (mPdtEnd != null ? mPdtEnd.getTime() : 0L) - getStreamStart();
    }
    
    /**
     * Gets the SessionLivePause's sliding window duration. 
     * @return the duration, measured in milliseconds
     */
    public long getWindowSize()
    {
    	// Independent of the initial start. A window from 10:05:00 to 10:35:00 gives 1800000.
    	return (mPdtEnd != null ? mPdtEnd.getTime() : 0L) - (mPdtStart != null ? mPdtStart.getTime() : 0L);
    }
    
    /**
     * Gets the SessionLivePause's sliding window start position. 
     * @return the offset from session start, measured in milliseconds
     */
    public long getWindowStart()
    {
    	// With the initial start at 10:00:00 and the current start at 10:05:00 this returns
    	// 300000. It is 0 until the first timeline update arrives.
    	return (mPdtStart != null ? mPdtStart.getTime() : 0L) - getStreamStart();
    }
    
    @Override
    PlaybackMode getPlaybackMode()
    {
        return PlaybackMode.LIVEPAUSE;
    }
    
    /**
     * Monitor the playback state to allow accurate checkpointing of live playback
     * @param position
     */
    private synchronized void handleHeartbeat(long position)
    {
        YoLog.d(YoLog.DEBUG_HEARTBEAT_STATE, Constant.getLogTag(), "playhead: " + position);

        // Update our cached view of the playhead.
        setPlayhead(position);

        // State update.
        AdBreak curBreak = currentBreak(position);
        // The current break being null means the CONTENT state, so the break list and the current
        // break together drive the state machine.
        if (getCurrentAdBreak() == null)
        {
            // Existing state: CONTENT
            if (curBreak != null) 
            {
                // New state: BREAK
                YoLog.d(YoLog.DEBUG_HEARTBEAT_STATE, Constant.getLogTag(), "CONTENT -> BREAK (playhead:" + position + ")");
                onAdvertBreakStart(curBreak);
                // Entering a break starts its first advert. A break kept for its time-based
                // tracking alone has no advert to start.
                if (!curBreak.getAdverts().isEmpty())
                {
                    onAdvertStart(curBreak.getAdverts().get(0));
                }
            }
        }
        else
        {
            // Existing state: BREAK
            if (curBreak == null)
            {
                // New state: CONTENT
                YoLog.d(YoLog.DEBUG_HEARTBEAT_STATE, Constant.getLogTag(), "BREAK -> CONTENT (playhead:" + position + ")");
                // Leaving a break closes the advert that was playing before the break end, so
                // listeners see advertend before breakend. A break without adverts has none.
                if (getCurrentAdvert() != null)
                {
                    onAdvertEnd(getCurrentAdvert());
                }
                onAdvertBreakEnd(getCurrentAdBreak());
            }
            else
            {
                // New state: BREAK
                // Advert active?
                Advert adv = getCurrentAdBreak().getAdvert(position);
                if (adv != null)
                {
                    // Existing state: ADVERT
                    if (adv != getCurrentAdvert())
                    {
                        YoLog.d(YoLog.DEBUG_HEARTBEAT_STATE, Constant.getLogTag(), "ADVERT -> ADVERT (playhead:" + position + ")");
                        // The previous advert must end before the next starts, because
                        // onAdvertStart returns early while a current advert is still set.
                        onAdvertEnd(getCurrentAdvert());
                        onAdvertStart(adv);
                    }
                    else
                    {
                        // New state: ADVERT
                        long difference = Math.max(position - getCurrentAdvert().getStartMillis(), 0L);
                        fireAllDueTrackingReports(difference);
                    }
                }
            }
        }
    }

    /**
     * Initialise the Session using the data returned by the proxy.
     * @param payload the payload marshalled from bytes returned when the proxy
     * hijacked the primary url request
     * @param listener  caller's callback to use when initialisation is complete
     */
    private void initialiseFromProxy(PlaylistPayload payload, EventListener<Session> listener)
    {
        initialiseFromMetadata(payload);
        // Result -11 comes from initialiseFromMetadata when no pause url is present. In that case
        // a playlist-only SessionLive is returned in place of this session.
        if (getResultCode() == Constant.NO_LIVEPAUSE)
        {
            // initialisation failed due to invalid session format; return a 'dumb' SessionLive
            SessionLive playlistOnlySession = new SessionLive(getSessionProperties(), getAnalyticsUrl(), getPlayerUrl());
            playlistOnlySession.completeWithStatus(State.INITIALISED, Constant.NO_LIVEPAUSE);
            listener.handle(new Event<Session>(playlistOnlySession));
        }
        else
        {
            // return the session as normal
            listener.handle(new Event<Session>(this));
        }
    }

    /**
     * Initialise session by querying the url and parsing results.
     * @param listener handler for the initialisation event
     *
     */
    private void initialiseFromSession(final EventListener<Session> listener)
    {
        HttpRequest request = new HttpRequest(getSessionProperties().getPrimaryUrl(),
                getSessionProperties().getUserAgent(),
                getSessionProperties().getConnectTimeout(),
                getSessionProperties().getReadTimeout(),
                getSessionProperties().getRequestTimeout());
        final SessionLivePause session = this;
        HttpConnection.get(request, new EventListener<HttpResponse>()
        {
            @Override
            public void handle(Event<HttpResponse> event)
            {
                HttpResponse response = event.getPayload();
                if (response.isSuccess())
                {
                	// Relative manifest paths resolve against the final url after redirects,
                	// falling back to the primary url when there was none.
                	String redirectUrl = response.getRedirectUrl() == null ? getSessionProperties().getPrimaryUrl() : response.getRedirectUrl();
                    PlaylistPayload payload = parseManifestResponse(response, redirectUrl);
                    initialiseFromMetadata(payload);
                    // Same fallback as for the proxy path, except that the player url is the
                    // redirect target that was fetched.
                    if (getResultCode() == Constant.NO_LIVEPAUSE)
                    {
                        // initialisation failed due to invalid session format; return a 'dumb' SessionLive
                        SessionLive playlistOnlySession = new SessionLive(getSessionProperties(), getAnalyticsUrl(), redirectUrl);
                        playlistOnlySession.completeWithStatus(State.INITIALISED, Constant.NO_LIVEPAUSE);
                        listener.handle(new Event<Session>(playlistOnlySession));
                    }
                    else
                    {
                        // return the session as normal
                        listener.handle(new Event<Session>(session));
                    }
                }
                else
                {
                    YoLog.e(Constant.getLogTag(), "Primary Url request failed: " + getSessionProperties().getPrimaryUrl() + ", status: " + response.getStatus() + ", error: " + response.getErrorCode());
                    int resultCode = response.getErrorCode().getValue();
                    // The same preference applies here: the error code is used unless it is 0, in
                    // which case the HTTP status is reported.
                    completeWithStatus(State.NOT_INITIALISED, resultCode != 0 ? resultCode : response.getStatus());
                    listener.handle(new Event<Session>(session));
                }
            }
        });
    }

    /**
     * Parse the manifest response as HLS or DASH.
     * @param response response to the primary url request
     * @param redirectUrl url the manifest was retrieved from
     * @return playlist payload object
     */
    private PlaylistPayload parseManifestResponse(HttpResponse response, String redirectUrl)
    {
        PlaylistPayload payload = null;
        // Anything not recognised as HLS is parsed as DASH, so there is no third outcome.
        String playlist = new String(response.getContent());
        if (isHlsManifest(playlist))
        {
            YoLog.d(YoLog.DEBUG_PROXY_INIT, Constant.getLogTag(), "Processing HLS master playlist: " + redirectUrl);
            // The base url keeps everything up to and including the last slash. For example, a
            // playlist at a/b/master.m3u8 gets a/b/ as its base.
            String baseUrl = redirectUrl.substring(0, redirectUrl.lastIndexOf("/")) + "/";
            payload = HlsManifestParser.parse(redirectUrl, playlist, baseUrl);
        }
        else
        {
            YoLog.d(YoLog.DEBUG_PROXY_INIT, Constant.getLogTag(), "Processing DASH manifest: " + redirectUrl);
            payload = DashManifestParser.parse(playlist.getBytes());
        }
        return payload;
    }

    /**
     * Initialise session from previously marshalled metadata bytes.
     * @param payload the metadata as marshalled from the response bytes
     */
    private void initialiseFromMetadata(PlaylistPayload payload)
    {
        if (payload == null)
        {
            completeWithStatus(State.NO_ANALYTICS, 0);
        }
        else
        {
            setAnalyticsUrl(payload.getAnalyticUrl());
            if (TextUtils.isEmpty(getAnalyticsUrl()))
            {
                completeWithStatus(State.NO_ANALYTICS, 0);
            }
            else
            {
                if (getSessionProperties().getForceHttpsPolling())
                {
                    // Only the scheme text is rewritten. Urls that are already https are left
                    // unchanged.
                    setAnalyticsUrl(getAnalyticsUrl().replace("http:", "https:"));
                }
                YoLog.d(YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(), "Analytics URL:" + getAnalyticsUrl());
                setPlayerUrl(payload.getLocation());
                mAnalyticPoller = new AnalyticPoller(getAnalyticsUrl(), this);
                mAnalyticPoller.addListener(new EventListener<AnalyticPayload>()
                {
                    @Override
                    public void handle(Event<AnalyticPayload> event) 
                    {
                        // Every poll result is passed on as a timeline update, so the analytic
                        // poller must deliver VMAP payloads here.
                        onSessionStateChanged(event.getPayload());    
                    }
                });
                
                mPauseUrl = payload.getPauseUrl();
                if (TextUtils.isEmpty(mPauseUrl))
                {
                    // A missing pause url still marks the session initialised, but with result
                    // -11. The callers then hand back a plain SessionLive instead of this session.
                    completeWithStatus(State.INITIALISED, Constant.NO_LIVEPAUSE);
                }
                else
                {
                	completeWithStatus(State.INITIALISED, 0);
                	mPausePoller = new PausePoller(mPauseUrl);
                }
            }
        }
    }

    /**
     * Determine if the provided live playhead position falls within 1 second of an active break.
     * @param position at which to perform the test
     */
    private synchronized boolean isPlayheadCloseToActiveBreak(long position)
    {
        boolean result = false;
        for (AdBreak adbreak : mAdBreaks)
        {
            // The test pads both sides by 1000 ms. A break starting at 60000 with duration 30000
            // matches positions 59000 through 90999, but only while the break is active.
            if (position >= adbreak.getStartMillis() - 1000L &&
                position < adbreak.getStartMillis() + adbreak.getDuration() + 1000L &&
                adbreak.isActive())
            {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Perform actions required on end of advert break, e.g. fire break end reports.
     */
    private synchronized void onAdvertBreakEnd(AdBreak adbreak)
    {
        if (adbreak != null)
        {
            scheduleAdBreakTrackingReport(adbreak.getTimeBasedTrackingReport("breakEnd"));
        }
        Collection<AnalyticEventListener> listeners = getListeners("breakend");
        for (AnalyticEventListener listener : listeners)
        {
            listener.onAdvertBreakEnd(adbreak);
        }
        // Clearing the current break last returns the state machine to CONTENT for the next
        // heartbeat.
        setCurrentAdBreak(null);
    }

    /**
     * Perform actions required on beginning of advert break, e.g. fire break start reports.
     */
    private void onAdvertBreakStart(AdBreak adbreak)
    {
        // Re-entry guard: a break start while another break is current is ignored, so listeners
        // never get nested breakstart events.
        if (getCurrentAdBreak() != null)
        {
            return;
        }

        
        setCurrentAdBreak(adbreak);
        if (adbreak != null)
        {
            scheduleAdBreakTrackingReport(adbreak.getTimeBasedTrackingReport("breakStart"));
        }
        Collection<AnalyticEventListener> listeners = getListeners("breakstart");
        for (AnalyticEventListener listener : listeners)
        {
            listener.onAdvertBreakStart(adbreak);
        }
    }

    /**
     * Perform actions required on end of advert, e.g. fire tracking reports.
     */
    private synchronized void onAdvertEnd(Advert advert)
    {
        // Reports due up to the advert end are flushed before the listeners hear advertend and
        // before the current advert is cleared.
        fireAllDueTrackingReports(getCurrentAdvert().getStartMillis() + getCurrentAdvert().getDuration() * 1000);

        Collection<AnalyticEventListener> listeners = getListeners("advertend");
        for (AnalyticEventListener listener : listeners)
        {
            listener.onAdvertEnd(advert);
        }
        advert.setActive(false);
        setCurrentAdvert(null);
    }

    /**
     * Perform actions required on beginning of advert, e.g. fire tracking reports.
     */
    private void onAdvertStart(Advert advert)
    {
        // Same guard for adverts: a second start without an end is ignored.
        if (getCurrentAdvert() != null)
        {
            return;
        }

        setCurrentAdvert(advert);

        Collection<AnalyticEventListener> listeners = getListeners("advertstart");
        for (AnalyticEventListener listener : listeners)
        {
            listener.onAdvertStart(advert);
        }
        fireImpressionReport();
        fireAllDueTrackingReports(0L);
    }
    
    /**
     * Interactive unit stop callback; nothing to do for this session type
     */
    @Override
    public void onInteractiveUnitStopped()
    {
    }
    
    @Override
    public synchronized void onPlaybackPause()
    {
        PlaybackState oldState = getPlaybackState();
        
        super.onPlaybackPause();
        
        // start polling for pause ads when paused
        if (mPausePoller != null)
        {
        	// Pause polling exists only when a pause url was supplied during initialisation.
        	mPausePoller.start();
        }
        
        PlaybackState newState = getPlaybackState();
        YoLog.d(YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(), "Current state: " + oldState + ", New state: " + newState);
    }
    
    @Override
    public synchronized void onPlaybackStart()
    {
        PlaybackState oldState = getPlaybackState();
        // A start while already playing is ignored, which keeps the pollers from being restarted
        // twice.
        if (oldState != PlaybackState.PLAYING)
        {
        	// Pause polling stops only when resuming from PAUSED.
        	if (oldState == PlaybackState.PAUSED && mPausePoller != null)
            {
            	mPausePoller.stop();
            }
        	super.onPlaybackStart();
        	
        	// The analytic poller is started lazily on the first real playback start and is never
        	// restarted while it is running.
        	if (mAnalyticPoller != null && !mAnalyticPoller.isRunning())
        	{
        		mAnalyticPoller.start();
        	}
        }
        PlaybackState newState = getPlaybackState();
        YoLog.d(YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(), "Current state: " + oldState + ", New state: " + newState);
    }
    
    @Override
    protected synchronized void onPlayerStateChange(PlayerState playerstate)
    {
        // Monitor heartbeat to allow checkpointing.
        if (playerstate.getPlaybackState() == PlaybackState.PLAYHEAD_UPDATE)
        {
            long position = playerstate.getPlaybackPosition();
            // Heartbeats are only processed within 1 second of an active break. That margin still
            // lets the BREAK -> CONTENT transition be seen just after a break ends.
            if (isPlayheadCloseToActiveBreak(position))
            {
                handleHeartbeat(position);
            }
        }
        super.onPlayerStateChange(playerstate);
    }

    /**
     * callback from session poller on state change
     * @param payload
     */
    private synchronized void onSessionStateChanged(AnalyticPayload payload)
    {      
        // The payload is cast to VmapPayload without a check.
        mPdtStart = ((VmapPayload) payload).getPdtStart();
        // Only the first timeline update sets the initial start, so window offsets stay measured
        // from the first window seen even as later updates slide it forward.
        mPdtEnd = ((VmapPayload) payload).getPdtEnd();
        if (mPdtInitial == null)
        {
            mPdtInitial = mPdtStart;
        }
        
        List<AdBreak> adbreaks = ((VmapPayload) payload).getAdBreaks();
        if (adbreaks.isEmpty())
        {
            YoLog.d(YoLog.DEBUG_PARSING, Constant.getLogTag(), "Received no new ad breaks, new window:" + ((VmapPayload) payload).getStreamDuration() + ", start:"
    			+ getWindowStart() + ", end:" + getWindowEnd() + " (total:" + getDuration() + ")");
        }
        else
        {
            YoLog.d(YoLog.DEBUG_PARSING, Constant.getLogTag(), "Received: " + adbreaks.size() + " new ad breaks, new window:" + ((VmapPayload) payload).getStreamDuration() + ", start:"
        			+ getWindowStart() + ", end:" + getWindowEnd() + " (total:" + getDuration() + ")");
        }
        
        // Add all ad breaks
        for (AdBreak adbreak : adbreaks)
        {
        	// A break with no adverts and no time-based tracking has nothing to report, so it is
        	// dropped. A break with only time-based tracking is kept.
        	if (adbreak.getAdverts().size() == 0 && adbreak.getTimeBasedTrackingMap().isEmpty())
        	{
        		// don't add empty time-based adbreak 
        		YoLog.w(Constant.getLogTag(), "Discarding empty ad break");
        	}
        	else
        	{
        		// New breaks are appended and none are removed as the window slides, so the list
        		// grows for the life of the session.
        		mAdBreaks.add(adbreak);
        	}
        }
        
        // Listeners hear about the update only after the window fields and break list are updated,
        // so their getters see the new timeline.
        Collection<AnalyticEventListener> listeners = getListeners("vmap");
        for (AnalyticEventListener listener : listeners)
        {
            listener.onTimelineUpdateReceived((VmapPayload) payload);
        }
    }
    
    /**
     * Actual implementation of the ping url operation.
     * @param advert the advert we are currently attempting to ping
     * @param eventName the name of the event to be pinged
     * @param urlString the url of the tracking report to be pinged
     * @param properties the session properties used for this request
     * @param breakDurationMillis the break duration in milliseconds, substituted in hours:minutes:seconds format
     */
    @Override
    void pingUrl(Advert advert, String eventName, String urlString, SessionProperties properties, int breakDurationMillis)
    {
        if (advert != null && !TextUtils.isEmpty(eventName) && !TextUtils.isEmpty(urlString))
        {
	        String assetUri = advert.getLinearCreative().getAssetUri();
	        // The content playhead macro uses the cached playhead, not the time the report was
	        // scheduled.
	        String position = ConversionUtils.millisToTimeString(getPlayhead());

	        try
	        {
	            // If encoding fails, the raw asset uri and position are substituted unchanged.
	            assetUri = URLEncoder.encode(assetUri, "UTF-8");
	            position = URLEncoder.encode(position, "UTF-8");
	        }
	        catch (UnsupportedEncodingException e)
	        {
	            e.printStackTrace();
	        }

	        // replace the macros.
	        Random random = new Random();
	        // nextInt(100000000) plus 10000000 gives a value from 10000000 to 109999999, which is
	        // 8 or 9 digits.
	        String cachebust = Integer.toString(random.nextInt(100000000) + 10000000);
	        String breakDuration = ConversionUtils.millisToTimeString(breakDurationMillis);
	        String url = urlString.replace("[ASSETURI]", assetUri);
	        url = url.replace("[CACHEBUSTING]", cachebust);
	        url = url.replace("[CONTENTPLAYHEAD]", position);
	        // The actual duration macro is rendered in the same time-string format as the
	        // playhead.
	        url = url.replace("[YO:ACTUAL_DURATION]", breakDuration);
	        YoLog.d(YoLog.DEBUG_REPORTS, Constant.getLogTag(), "PingUrl: " + url);
	        
	        SecureConnection protectedConnection = getSessionProperties().getProtectedConnection();
	        if (protectedConnection != null)
	        {
	            long time = System.currentTimeMillis();
	            YoLog.d(YoLog.DEBUG_HTTP, Constant.getLogTag(), "START Protected Connection request for " + eventName);
	            // The protected path blocks until the request returns so its duration can be
	            // logged. The plain path is fire and forget.
	            if (!protectedConnection.secureGetForget(new HttpRequest(url, properties.getUserAgent(), properties.getMaxNumberOfHttpRedirects())))
	            {
	                YoLog.e(Constant.getLogTag(), "Protected Connection request FAILED for " + eventName + "(" + (System.currentTimeMillis() - time) + "millis)");
	            }
	            time = System.currentTimeMillis() - time;
	            YoLog.d(YoLog.DEBUG_HTTP, Constant.getLogTag(), "END Protected Connection request for " + eventName + "(" + time + "millis)");
	        }
	        else
	        {
	            HttpConnection.getForget(new HttpRequest(url, properties.getUserAgent(), properties.getMaxNumberOfHttpRedirects()));
	        }
        }
    }

    /**
     * Release the resources held by this session.
     */
    @Override
    public synchronized void shutdown()
    {
    	// The superclass shuts down first. Afterwards both pollers are shut down and nulled, so
    	// later pause or start calls skip them.
    	super.shutdown();
    	
        if (mAnalyticPoller != null)
        {
            mAnalyticPoller.shutdown();
            mAnalyticPoller = null;
        }
        if (mPausePoller != null)
        {
        	mPausePoller.shutdown();
        	mPausePoller = null;
        }
        YoLog.d(YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(), "resources released");
    }
    
    /**
     * Factory method for creating a LivePause instance.
     * The session properties object contains a public url for the primary URL.
     * 
     * @param listener caller's callback to be used when initialisation complete
     * @param properties holder of all manifest configuration properties of the session
     */
    public static void create(final EventListener<Session> listener, final SessionProperties properties)
    {
        // Creation and the primary url request run on the executor, so the listener is called back
        // off the caller's thread.
        EXECUTOR.submit(new Runnable()
        {
            public void run()
            {
                // The callback argument is not stored by the constructor. Results reach it only
                // through the initialise methods.
                SessionLivePause streamInstance = new SessionLivePause(listener, properties);
                streamInstance.initialiseFromSession(listener);
            }
        });
    }
    
    /**
     * Allows LivePause to be initialised using a previously
     * hijacked response to the Primary url.
     * 
     * Upon completion, a Session will be returned on the listener
     * 
     * @param listener called back to return a type of Session
     * @param properties the properties for this session
     * @param payload marshalled metadata 
     * @param td transfer details of the hijacked request
     */
    static void createFromProxy(final EventListener<Session> listener, final SessionProperties properties,
    		final PlaylistPayload payload, final TransferDetails td)
    {
        EXECUTOR.submit(new Runnable()
        {
            public void run()
            {
				SessionLivePause streamInstance = new SessionLivePause(listener, properties);
                
                // ensure no error reported
                if (td.isError() || payload == null)
                {
                	int resultCode = td.getResponseErrorCode().getValue();
                	streamInstance.setResultCode(resultCode != 0 ? resultCode : td.getStatus());
                	YoLog.e(Constant.getLogTag(), "LivePause proxy initialisation failed (" + streamInstance.getResultCode() + ")"); 
                	listener.handle(new Event<Session>(streamInstance));
                }
                else
                {
                    streamInstance.initialiseFromProxy(payload, listener);
                }
            }
        });
    }
}
