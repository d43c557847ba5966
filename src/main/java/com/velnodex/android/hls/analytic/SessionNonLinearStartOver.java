/*
 * Extends the non-linear session for start-over playback, whose timeline is refreshed by polling
 * while the session runs. Initialisation chains two requests: first the VMAP from the primary URL,
 * handled as in the parent, then the manifest at the resulting player URL, parsed as HLS or DASH
 * to get the analytics URL, host node and session identifier. Only when both succeed is the player
 * URL rebuilt, the session completed as INITIALISED and an AnalyticPoller created on the analytics
 * URL. onPlaybackStart starts the poller, each payload it delivers updates retry interval,
 * duration and ad breaks through onSessionStateChanged, and shutdown stops it.
 */
package com.velnodex.android.hls.analytic;

import android.text.TextUtils;

import com.velnodex.android.hls.analytic.advert.AdBreak;
import com.velnodex.android.xml.AnalyticParser;
import com.velnodex.android.xml.AnalyticPayload;
import com.velnodex.android.xml.AnalyticPoller;
import com.velnodex.android.xml.DashManifestParser;
import com.velnodex.android.xml.HlsManifestParser;
import com.velnodex.android.xml.PlaylistPayload;
import com.velnodex.android.xml.VmapPayload;
import com.velnodex.hls.player.PlaybackState;
import com.velnodex.util.YoLog;
import com.velnodex.util.event.Event;
import com.velnodex.util.event.EventListener;
import com.velnodex.util.net.HttpConnection;
import com.velnodex.util.net.HttpRequest;
import com.velnodex.util.net.HttpResponse;

import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;

public class SessionNonLinearStartOver extends SessionNonLinear
{
    /**
     * Null until initialisation succeeds with an analytics URL, and again after shutdown;
     * onPlaybackStart starts it only when set.
     */
    private AnalyticPoller mAnalyticPoller;

    /**
     * Same pattern as the parent's create; with the constructor private, this is how the subclass
     * is made.
     */
    public static void create(final EventListener<Session> callback, final SessionProperties properties)
    {
        EXECUTOR.submit(new Runnable()
        {
            @Override
            public void run()
            {
                SessionNonLinearStartOver session = new SessionNonLinearStartOver(properties);
                session.initialiseSession(callback);
            }
        });
    }

    private SessionNonLinearStartOver(SessionProperties properties)
    {
        super(properties);
    }

    @Override
    PlaybackMode getPlaybackMode()
    {
        return Session.PlaybackMode.NONLINEARSTARTOVER;
    }

    private void initialisePoller()
    {
        // No poller is made without an analytics URL or before the state is INITIALISED, so
        // callers must complete the session first.
        if (getAnalyticsUrl() == null || getState() != State.INITIALISED)
        {
            return;
        }

        mAnalyticPoller = new AnalyticPoller(getAnalyticsUrl(), this);
        // Every poll result is merged into the session through onSessionStateChanged.
        mAnalyticPoller.addListener(new EventListener<AnalyticPayload>()
        {
            @Override
            public void handle(Event<AnalyticPayload> event)
            {
                onSessionStateChanged(event.getPayload());
            }
        });
    }

    @Override
    void initialiseSession(final EventListener<Session> callback)
    {
        // On success the VMAP step leads to a second request for the manifest; callback is invoked
        // at the end of whichever branch finishes the chain.
        HttpRequest request = new HttpRequest(
                getSessionProperties().getPrimaryUrl(),
                getSessionProperties().getUserAgent(),
                getSessionProperties().getConnectTimeout(),
                getSessionProperties().getReadTimeout(),
                getSessionProperties().getRequestTimeout());
        final SessionNonLinearStartOver nonLinearStartOver = this;
        HttpConnection.get(request, new EventListener<HttpResponse>() {
            @Override public void handle(Event<HttpResponse> event) {
                final HttpResponse response = event.getPayload();
                if (response.isSuccess()) {
                    VmapPayload vmapResponse =  (VmapPayload)
                        AnalyticParser.parse(
                                response.getContent(),
                                SessionNonLinearStartOver.this,
                                0);
                    if (vmapResponse == null ||
                            vmapResponse.getStreamDuration() == 0 ||
                            vmapResponse.getHostSuffix() == null) {
                        YoLog.d(YoLog.DEBUG_SERVER_INIT, Constant.getLogTag(), "unable to parse VMAP data");

                        completeWithStatus(State.NO_ANALYTICS, Constant.NON_VELNODEX_URL);
                        callback.handle(new Event<Session>(nonLinearStartOver));
                    } else {
                        Matcher matcher = SessionNonLinear.PATTERN_SCHEME.matcher(getSessionProperties().getPrimaryUrl());
                        boolean bPrimaryUrlHasScheme= matcher.find();
                        String schemePrefix = bPrimaryUrlHasScheme ? matcher.group(1) : "http://";

                        if (bPrimaryUrlHasScheme == false) {
                            YoLog.w(Constant.getLogTag(), "Unable to match scheme in primary Url, assuming: " + schemePrefix);
                        }

                        // The player URL set here is provisional: it is used to fetch the manifest
                        // and then rebuilt from the manifest's host node and session identifier.
                        setDuration(vmapResponse.getStreamDuration());
                        setPlayerUrl(schemePrefix + vmapResponse.getHostNode() + vmapResponse.getHostSuffix());

                        for (AdBreak adbreak : vmapResponse.getAdBreaks()) {
                            // Discard empty ad-breaks
                            if ((adbreak.getAdverts().size() == 0) &&
                                    adbreak.getTimeBasedTrackingMap().isEmpty()) {
                                YoLog.w(Constant.getLogTag(), "Discarding empty ad break");
                                continue;
                            }
                            mAdBreaks.add(adbreak);
                        }

                        YoLog.d(YoLog.DEBUG_PARSING, Constant.getLogTag(), "\n--------------- AD BREAK PARSING SUMMARY ---------------");
                        for (AdBreak ab : mAdBreaks) {
                            YoLog.d(YoLog.DEBUG_PARSING, Constant.getLogTag(), ab.toString());
                        }
                        YoLog.d(YoLog.DEBUG_PARSING, Constant.getLogTag(), "--------------- END PARSING SUMMARY ----------------\n");

                        HttpRequest request = new HttpRequest(getPlayerUrl(),
                                getSessionProperties().getUserAgent(),
                                getSessionProperties().getConnectTimeout(),
                                getSessionProperties().getReadTimeout(),
                                getSessionProperties().getRequestTimeout());
                        // Nested so the manifest is fetched only after the VMAP is applied; this
                        // inner listener, not the outer one, calls callback.
                        HttpConnection.get(request, new EventListener<HttpResponse>() {
                            @Override
                            public void handle(Event<HttpResponse> event) {
                                final HttpResponse response = event.getPayload();
                                if (response.isSuccess()) {
                                    PlaylistPayload manifestResponse = null;
                                    String stringContent = new String(response.getContent());

                                    // A body whose first seven characters are #EXTM3U in any case
                                    // is treated as an HLS master playlist, anything else as DASH;
                                    // the length check keeps substring in range.
                                    if ((stringContent.length() >= 7) &&
                                            ("#EXTM3U".equalsIgnoreCase(stringContent.substring(0, 7)))) {
                                        YoLog.d(YoLog.DEBUG_PROXY_INIT, Constant.getLogTag(), "Processing HLS master playlist: " + getPlayerUrl());

                                        String path = getPlayerUrl().substring(0, getPlayerUrl().lastIndexOf("/")) + "/";
                                        manifestResponse = HlsManifestParser.parse(getPlayerUrl(), stringContent, path);
                                    } else {
                                        YoLog.d(YoLog.DEBUG_PROXY_INIT, Constant.getLogTag(), "Processing DASH manifest: " + getPlayerUrl());

                                        manifestResponse = DashManifestParser.parse(stringContent.getBytes());
                                    }
                                    // Without an analytics URL there is nothing to poll, so the
                                    // session completes without analytics.
                                    if (manifestResponse == null || TextUtils.isEmpty(manifestResponse.getAnalyticUrl())) {
                                        YoLog.e(Constant.getLogTag(), "Unable to process master manifest");

                                        completeWithStatus(State.NO_ANALYTICS, Constant.NON_VELNODEX_URL);
                                    } else {
                                        setAnalyticsUrl(manifestResponse.getAnalyticUrl());
                                        YoLog.i(YoLog.DEBUG_SERVER_INIT, Constant.getLogTag(), "analytics Url: " + getAnalyticsUrl());

                                        URL url = HttpConnection.getUrl(getPlayerUrl());
                                        if (url != null) {
                                            String query = url.getQuery();
                                            String path = url.getPath();
                                            // Rebuilds the URL with the manifest's host node and
                                            // jsessionid, and the query where there is one.
                                            setPlayerUrl(schemePrefix + manifestResponse.getHostNode()
                                                    + path + ";jsessionid=" + manifestResponse.getSessionIdentifier() + (query != null ? "?" + query : ""));
                                            YoLog.i(YoLog.DEBUG_SERVER_INIT, Constant.getLogTag(), "Player Url: " + getPlayerUrl());

                                            // Must come before initialisePoller, which returns
                                            // early unless the state is INITIALISED.
                                            completeWithStatus(State.INITIALISED, 0);
                                            initialisePoller();
                                        } else {
                                            YoLog.e(Constant.getLogTag(), "Player Url is invalid: " + getPlayerUrl());

                                            completeWithStatus(State.NO_ANALYTICS, Constant.NON_VELNODEX_URL);
                                        }
                                    }
                                } else {
                                    // The logged URL is the VMAP host node and suffix, without the
                                    // scheme.
                                    YoLog.e(Constant.getLogTag(),
                                            "Manifest request failed, url: " + vmapResponse.getHostNode()
                                                    + vmapResponse.getHostSuffix()
                                                    + ", status: " + response.getStatus()
                                                    + ", error: " + response.getErrorCode());

                                    int status = response.getErrorCode().getValue();
                                    // On manifest failure the provisional player URL is cleared
                                    // before NOT_INITIALISED is reported with the error code, or
                                    // the HTTP status when that is zero.
                                    setPlayerUrl(null);
                                    completeWithStatus(State.NOT_INITIALISED, status != 0 ? status : response.getStatus());
                                }
                                callback.handle(new Event<Session>(nonLinearStartOver));
                            }
                        });
                    }
                } else {
                    YoLog.e(Constant.getLogTag(),
                            "VMAP request failed, url: " + getSessionProperties().getPrimaryUrl()
                                    + ", status: " + response.getStatus()
                                    + ", error: " + response.getErrorCode());

                    int status = response.getErrorCode().getValue();
                    completeWithStatus(State.NOT_INITIALISED, status != 0 ? status : response.getStatus());
                    callback.handle(new Event<Session>(nonLinearStartOver));
                }
            }
        });
    }

    @Override
    public synchronized void onPlaybackStart()
    {
        // A start while already PLAYING is ignored, so the base class is not told twice and the
        // poller is left as it is.
        PlaybackState playbackState = getPlaybackState();
        if (playbackState == PlaybackState.PLAYING)
            return;

        super.onPlaybackStart();

        // The poller starts on the first playback start after initialisation, and on a later one
        // if it is no longer running; with no poller nothing happens.
        if (mAnalyticPoller != null && mAnalyticPoller.isRunning() == false)
        {
            mAnalyticPoller.start();
        }
    }

    /**
     * Each poll replaces the retry value and the duration, then appends its non-empty breaks to
     * mAdBreaks rather than replacing the list; vmap listeners then get the whole payload, empty
     * breaks included.
     */
    private synchronized void onSessionStateChanged(AnalyticPayload xml) {
        mTargetDuration = xml.getRetry();

        List<AdBreak> adbreaks = ((VmapPayload)xml).getAdBreaks();

        setDuration(((VmapPayload)xml).getStreamDuration());

        if (adbreaks.isEmpty() == true)
            YoLog.d(YoLog.DEBUG_PARSING, Constant.getLogTag(), "Received:0 ad breaks, new duration: " + getDuration());
        else
            YoLog.d(YoLog.DEBUG_PARSING, Constant.getLogTag(), "Received:" + adbreaks.size() + "ad breaks, new duration: " + getDuration());

        // Same empty-break filter as initialisation; breaks already held are not compared with the
        // new ones.
        if (adbreaks.isEmpty() == false)
            for (AdBreak adbreak: adbreaks) {
                // Discard empty ad-breaks
                if ((adbreak.getAdverts().size() == 0) &&
                        adbreak.getTimeBasedTrackingMap().isEmpty()) {
                    YoLog.w(Constant.getLogTag(), "Discarding empty ad break");
                    continue;
                }
                mAdBreaks.add(adbreak);
            }

        for (AnalyticEventListener listener : getListeners("vmap")) {
            listener.onTimelineUpdateReceived((VmapPayload)xml);
        }
    }

    @Override
    public synchronized void shutdown()
    {
        // The base class shuts down first; the poller is then stopped and dropped, so a later
        // onPlaybackStart finds nothing to start.
        super.shutdown();

        if ( mAnalyticPoller != null ) {
            mAnalyticPoller.shutdown();
            mAnalyticPoller = null;
        }
        YoLog.d(YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(), "resources released");
    }
}
