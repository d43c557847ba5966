/*
 * Runs an ad-aware analytics session for one VMAP timeline. create builds the session on EXECUTOR,
 * and initialiseSession fetches and parses the VMAP, derives the player URL and stream duration,
 * and keeps the non-empty ad breaks in mAdBreaks. Player heartbeats then arrive through
 * onPlayerStateChange. handleHeartbeat compares each new playhead with the previous one and with
 * the current break and advert, then fires the break and advert start and end callbacks, listener
 * notifications and tracking reports. The position helpers convert between absolute playhead,
 * which includes break time, and content position, which excludes it, walking mAdBreaks in list
 * order. pingUrl fills the macros in each tracking URL and sends it without waiting for a
 * response.
 */
package com.velnodex.android.hls.analytic;

import android.text.TextUtils;

import com.velnodex.android.hls.analytic.advert.AdBreak;
import com.velnodex.android.hls.analytic.advert.Advert;
import com.velnodex.android.xml.AnalyticParser;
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SessionNonLinear extends Session
{
    static final Pattern PATTERN_SCHEME = Pattern.compile("(.+?://)");
    /**
     * Stream duration from the VMAP; while it is zero getContentPositionForPlayhead returns 0, and
     * it is passed as-is to the skip policy.
     */
    private int mDuration;

    /**
     * Construction and initialisation run on EXECUTOR, so this returns at once; callback receives
     * the session after initialiseSession has settled its state, on success or failure.
     */
    public static void create(final EventListener<Session> callback, final SessionProperties properties)
    {
        EXECUTOR.submit(new Runnable()
        {
            @Override
            public void run()
            {
                SessionNonLinear session = new SessionNonLinear(properties);
                session.initialiseSession(callback);
            }
        });
    }

    protected SessionNonLinear(SessionProperties properties)
    {
        super(properties);
    }

    @Override
    public int canSkip()
    {
        // With no policy handler the skip state is unknown and 0 is returned; otherwise the
        // handler decides from the playhead, the kept breaks and the stream duration.
        if (mPolicyHandler != null)
        {
            return mPolicyHandler.canSkip(getPlayhead(), mAdBreaks, mDuration);
        }
        else
        {
            // unknown
            return 0;
        }
    }

    /**
     * Returns the first break whose half-open span from start to start plus duration holds the
     * playhead, or null. A zero-length break never matches, which is why missedOpportunityBreak
     * exists. Example: a break at 10000 lasting 5000 matches 10000 to 14999 but not 15000.
     */
    private synchronized AdBreak currentBreak(long playhead)
    {
        for (AdBreak ab : mAdBreaks)
        {
            if (ab.getStartMillis() <= playhead
                && playhead < ab.getStartMillis() + ab.getDuration())
            {
                return ab;
            }
        }
        return null;
    }

    /**
     * Deactivates each advert that ended before the playhead, in list order, and returns from the
     * whole method at the first advert not yet ended, so later breaks are left untouched; this
     * depends on breaks and adverts being sorted by start.
     */
    public void setAdBreaksInactivePriorTo(long playhead)
    {
        for (AdBreak ab : mAdBreaks)
        {
            for (Advert ad : ab.getAdverts())
            {
                if (ad.getStartMillis() + ad.getDuration() < playhead)
                {
                    ad.setActive(false);
                }
                else
                {
                    return;
                }
            }
        }
    }

    public List<AdBreak> getAdBreaks()
    {
        // A read-only view over the live list, so later additions to mAdBreaks show through it.
        return Collections.unmodifiableList(mAdBreaks);
    }

    public int getDuration()
    {
        return mDuration;
    }

    /**
     * Inside a break the playhead first moves to the break's end, so the whole break counts as
     * played; then the durations of breaks starting before it are subtracted until the first that
     * does not. Example: breaks at 10000 and 30000, each 5000 long; playhead 12000 becomes 15000,
     * minus 5000 gives 10000; playhead 40000 gives 40000 minus 10000, which is 30000.
     */
    public long getContentPositionForPlayhead(long playhead)
    {
        // Zero duration means no VMAP was applied; both it and playhead 0 map to content position
        // 0.
        if (mDuration == 0 || playhead == 0)
        {
            return 0;
        }
        else if (mAdBreaks.size() == 0)
        {
            return playhead;
        }

        // Adjust playhead such that now matches position of end of current break
        for (AdBreak ab : mAdBreaks)
        {
            if (ab.getStartMillis() <= playhead
                && playhead < ab.getStartMillis() + ab.getDuration())
            {
                playhead = ab.getStartMillis() + ab.getDuration();
                break;
            }
        }

        // Determine content position based on current playhead
        long contentPlayhead = playhead;
        for (int index = 0; index < mAdBreaks.size(); index++)
        {
            if (mAdBreaks.get(index).getStartMillis() < playhead)
            {
                contentPlayhead -= mAdBreaks.get(index).getDuration();
            }
            else
            {
                break;
            }
        }
        return contentPlayhead;
    }

    /**
     * Inverse of getContentPositionForPlayhead: adds the duration of each break that starts before
     * the running result, in list order, stopping at the first that does not.
     */
    public long getPlayheadForContentPosition(long position)
    {
        if (mAdBreaks.size() == 0)
        {
            return position;
        }

        // Handle case where there is an advert break at position 0
        int index = 0;
        // The strict comparison below would skip a break at 0 for content position 0, so it is
        // added first and content 0 lands after the pre-roll. Example: a 5000 pre-roll and a 5000
        // break at 20000; content 18000 becomes 23000, then 28000 because 20000 < 23000.
        if (mAdBreaks.get(index).getStartMillis() == 0)
        {
            position += mAdBreaks.get(index).getDuration();
            index++;
        }

        // Determine playhead based on current content position
        long absolutePlayhead = position;
        for (; index < mAdBreaks.size(); index++)
        {
            if (mAdBreaks.get(index).getStartMillis() < absolutePlayhead)
            {
                absolutePlayhead += mAdBreaks.get(index).getDuration();
            }
            else
            {
                break;
            }
        }
        return absolutePlayhead;
    }

    @Override
    PlaybackMode getPlaybackMode()
    {
        return Session.PlaybackMode.NONLINEAR;
    }

    /**
     *  Start of handling Player Heart beats.
     *
     * @param playhead
     *        Absolute playhead position in milliseconds.
     */
    private synchronized void handleHeartbeat(long playhead)
    {
        // A zero-length break passed since the previous playhead, found before that is updated
        AdBreak missed = missedOpportunityBreak(playhead);

        // Update current stream position
        setPlayhead(playhead);

        // Determine if playhead is in or out of MediaBreak
        AdBreak ab = currentBreak(playhead);

        // Well is it
        if (getCurrentAdBreak() == null)
        {
            // Has a Break start been missed?
            if (ab != null)
            {
                // No break was current but the playhead is inside one, so the break is started,
                // then its first advert.
                YoLog.d(YoLog.DEBUG_HEARTBEAT_STATE,
                        Constant.getLogTag(),
                        "CONTENT -> BREAK (playhead:" + playhead + ")");

                // A kept break holding only tracking entries has no advert to start.
                onAdvertBreakStart(ab);
                if (!ab.getAdverts().isEmpty())
                {
                    onAdvertStart(ab.getAdverts().get(0));
                }
            }
            else
            {
                // A zero-length break can never contain the playhead. Its start and end reports
                // are sent together when the playhead jumps past it, judged by the previous
                // playhead.
                if ((missed != null))
                {
                    scheduleAdBreakTrackingReport(missed.getTimeBasedTrackingReport("breakStart"));
                    scheduleAdBreakTrackingReport(missed.getTimeBasedTrackingReport("breakEnd"));
                }
            }
        }
        else if (ab == null)
        {
            // Has a Break end been missed?
            YoLog.d(YoLog.DEBUG_HEARTBEAT_STATE, Constant.getLogTag(), "BREAK -> CONTENT");
            // On leaving a break, the advert that was playing is ended, if the break has one.
            // onAdvertEnd deactivates it, so the break is judged before.
            boolean active = getCurrentAdBreak().isActive();
            // The current advert can be null here, as a break holding only tracking entries never
            // starts one.
            if (getCurrentAdvert() != null)
            {
                onAdvertEnd(getCurrentAdvert());
            }
            onAdvertBreakEnd(getCurrentAdBreak(), active);
        }
        else
        {
            // Still in break, has the creative changed?
            Advert ad = getCurrentAdBreak().getAdvert(playhead);
            // A null advert leaves the current one in place, so a playhead outside every advert of
            // the break fires nothing.
            if (ad != null)
            {
                if (ad != getCurrentAdvert())
                {
                    YoLog.d(YoLog.DEBUG_HEARTBEAT_STATE,
                            Constant.getLogTag(),
                            "ADVERT -> ADVERT");
                    // The old advert is ended first because onAdvertStart ignores a start while an
                    // advert is current.
                    onAdvertEnd(getCurrentAdvert());
                    onAdvertStart(ad);
                }
                else
                {
                    // no, check to see if any tracking are required.
                    long delta = Math.max(playhead - getCurrentAdvert().getStartMillis() , 0);
                    // The offset is measured from the current advert's start and never negative.
                    fireAllDueTrackingReports(delta);
                }
            }
        }
    }

    /**
     * End of handling Player Heart beats.
     */

    void initialiseSession(final EventListener<Session> callback)
    {
        // Every outcome of this request ends by handing this session to callback.
        HttpRequest request = new HttpRequest(getSessionProperties().getPrimaryUrl(), "",
                getSessionProperties().getConnectTimeout(),
                getSessionProperties().getReadTimeout(),
                getSessionProperties().getRequestTimeout());
        // Needed for the Event given to callback, since this inside the listener is the anonymous
        // class.
        final SessionNonLinear linear = this;

        HttpConnection.get(request, new EventListener<HttpResponse>()
        {
            @Override
            public void handle(Event<HttpResponse> event)
            {
                final HttpResponse response = event.getPayload();
                if (response.isSuccess())
                {
                    VmapPayload vmapResponse = (VmapPayload) AnalyticParser.parse(response.getContent(), SessionNonLinear.this,
                            0);

                    // A usable VMAP needs a result, a nonzero stream duration and a host suffix;
                    // otherwise the primary URL is played without analytics.
                    if (vmapResponse == null || vmapResponse.getStreamDuration() == 0 || vmapResponse.getHostSuffix() == null)
                    {
                        YoLog.d(YoLog.DEBUG_SERVER_INIT, Constant.getLogTag(), "unable to parse VMAP data");

                        setPlayerUrl(getSessionProperties().getPrimaryUrl());
                        completeWithStatus(State.NO_ANALYTICS, Constant.NON_VELNODEX_URL);
                    }
                    else
                    {
                        Matcher matcher = PATTERN_SCHEME.matcher(getSessionProperties().getPrimaryUrl());
                        String schemePrefix = "http://";

                        if (matcher.find())
                        {
                            schemePrefix = matcher.group(1);
                        }
                        else
                        {
                            YoLog.w(Constant.getLogTag(), "Unable to match scheme in primary Url, assuming: " + schemePrefix);
                        }

                        String playerUrl = schemePrefix + vmapResponse.getHostNode() + vmapResponse.getHostSuffix();
                        setPlayerUrl(playerUrl);
                        setDuration(vmapResponse.getStreamDuration());
                        // A break with neither adverts nor time-based tracking is dropped; one
                        // with only tracking is kept so its break reports still fire.
                        for (AdBreak adbreak : vmapResponse.getAdBreaks())
                        {
                            // Discard empty ad-breaks
                            if ((adbreak.getAdverts().size() == 0) && adbreak.getTimeBasedTrackingMap().isEmpty())
                            {
                                YoLog.w(Constant.getLogTag(), "Discarding empty ad break");
                                continue;
                            }
                            mAdBreaks.add(adbreak);
                        }

                        YoLog.d(YoLog.DEBUG_PARSING, Constant.getLogTag(), "\n--------------- AD BREAK PARSING SUMMARY ---------------");
                        for (AdBreak ab : mAdBreaks)
                        {
                            YoLog.d(YoLog.DEBUG_PARSING, Constant.getLogTag(), ab.toString());
                        }
                        YoLog.d(YoLog.DEBUG_PARSING, Constant.getLogTag(), "--------------- END PARSING SUMMARY ----------------\n");

                        completeWithStatus(State.INITIALISED, 0);
                    }
                }
                else
                {
                    YoLog.e(Constant.getLogTag(),
                            "VMAP request failed, url: " + getSessionProperties().getPrimaryUrl()
                                    + ", status: " + response.getStatus()
                                    + ", error: " + response.getErrorCode());

                    // The library error code is reported when nonzero, otherwise the HTTP status.
                    int code = response.getErrorCode().getValue();
                    completeWithStatus(
                            State.NOT_INITIALISED,
                            code != 0 ? code : response.getStatus());
                }
                // Runs after completeWithStatus in every branch, so callback sees the final state.
                callback.handle(new Event<Session>(linear));
            }
        });
    }

    /**
     * Finds a zero-length break between the previous playhead, getPlayhead(), and the new one, so
     * handleHeartbeat calls it before it sets the new playhead.
     */
    private AdBreak missedOpportunityBreak(long playhead)
    {
        for (AdBreak ab : mAdBreaks)
        {
            // The previous playhead must be at or before the break and the new one strictly past
            // it. Example: a zero-length break at 10000 is found for a move from 9000 or 10000 to
            // 11000, not for a move from 11000 back to 9000.
            if (ab.getDuration() == 0 && getPlayhead() <= ab.getStartMillis()
                    && playhead > ab.getStartMillis())
            {
                return ab;
            }
        }

        return null;
    }

    /**
     * The listeners are notified even for an inactive break. Only the tracking report depends on
     * active, whether the break was active before its last advert ended.
     */
    private synchronized void onAdvertBreakEnd(AdBreak adbreak, boolean active)
    {
        if (adbreak != null && active)
        {
            scheduleAdBreakTrackingReport(adbreak.getTimeBasedTrackingReport("breakEnd"));
        }

        for (AnalyticEventListener listener : getListeners("breakend"))
        {
            listener.onAdvertBreakEnd(adbreak);
        }
        // Clearing the break lets a later heartbeat inside a break start it through the content
        // branch of handleHeartbeat.
        setCurrentAdBreak(null);
    }

    private void onAdvertBreakStart(AdBreak adbreak)
    {
        // A start while a break is current is ignored entirely: no report and no listeners.
        if (getCurrentAdBreak() != null)
        {
            // Only one break at a time supported.
            return;
        }
        // Set before the listeners run, so getCurrentAdBreak already returns this break to them.
        setCurrentAdBreak(adbreak);

        // An inactive break still becomes current and notifies listeners; only its breakStart
        // report is held back.
        if (adbreak != null && adbreak.isActive())
        {
            scheduleAdBreakTrackingReport(adbreak.getTimeBasedTrackingReport("breakStart"));
        }

        for (AnalyticEventListener listener : getListeners("breakstart"))
        {
            listener.onAdvertBreakStart(adbreak);
        }
    }

    private synchronized void onAdvertEnd(Advert advert)
    {
        // For an active advert, tracking reports due by the offset built from the current advert's
        // start and its duration times 1000 are fired before listeners hear of the end.
        if (advert != null && advert.isActive())
        {
            fireAllDueTrackingReports(getCurrentAdvert().getStartMillis() + (getCurrentAdvert().getDuration() * 1000));
        }

        for (AnalyticEventListener listener : getListeners("advertend"))
        {
            listener.onAdvertEnd(advert);
        }

        // Deactivating after the listeners means a later start or end of the same advert still
        // notifies listeners but sends no impression or tracking reports.
        if (advert != null)
        {
            advert.setActive(false);
        }

        setCurrentAdvert(null);
    }

    @Override
    public void onInteractiveUnitStopped()
    {

    }

    private void onAdvertStart(Advert advert)
    {
        // A start while another advert is current is ignored; handleHeartbeat ends the old advert
        // before starting a new one.
        if (getCurrentAdvert() != null)
        {
            // Only one advert at a time supported.
            return;
        }
        setCurrentAdvert(advert);

        for (AnalyticEventListener listener : getListeners("advertstart"))
        {
            listener.onAdvertStart(advert);
        }

        // Only an active advert sends the impression and the reports due at offset 0; listeners
        // are told either way.
        if (advert != null && advert.isActive())
        {
            fireImpressionReport();
            fireAllDueTrackingReports(0);
        }
    }

    /**
     *  Start of overridden methods from Session parent class.
     */
    @Override
    protected synchronized void onPlayerStateChange(PlayerState state)
    {
        // Only playhead updates drive break and advert state, and they are handled before the base
        // class processes the same state.
        if (state.getPlaybackState() == PlaybackState.PLAYHEAD_UPDATE)
        {
            handleHeartbeat(state.getPlaybackPosition());
        }

        super.onPlayerStateChange(state);
    }

    @Override
    void pingUrl(Advert advert, String eventName, String url, SessionProperties properties, int actualDuration)
    {
        if (advert != null && !TextUtils.isEmpty(eventName) && !TextUtils.isEmpty(url))
        {
            // eventName appears only in logs; the macros are filled from the advert's asset URI
            // and the session's playhead.
            String ASSETURI = advert.getLinearCreative().getAssetUri();
            String HHhMMmSSs = ConversionUtils.millisToTimeString(getPlayhead());

            try
            {
                // If encoding fails, the raw values stay in place and the URL is still sent.
                ASSETURI = URLEncoder.encode(ASSETURI, "UTF-8");
                HHhMMmSSs = URLEncoder.encode(HHhMMmSSs, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }

            // nextInt(100000000) gives 0 to 99999999, so the cache-busting value lies between
            // 10000000 and 109999999.
            String strRnd = Integer.toString(new Random().nextInt(100000000) + 10000000);
            // Inserted without URL encoding, unlike the asset URI and playhead.
            String strActualDuration = ConversionUtils.millisToTimeString(actualDuration);

            String finalUrl = url.replace("[ASSETURI]", ASSETURI)
                    .replace("[CACHEBUSTING]", strRnd)
                    .replace("[CONTENTPLAYHEAD]",
                             HHhMMmSSs)
                    .replace("[YO:ACTUAL_DURATION]",
                            strActualDuration);
            YoLog.d(YoLog.DEBUG_REPORTS, Constant.getLogTag(), "PingUrl: " + finalUrl);

            SecureConnection secureConnection = getSessionProperties().getProtectedConnection();
            // A protected connection from the session properties is used when present, otherwise a
            // plain fire-and-forget request; both take the user agent and redirect limit from the
            // properties argument.
            if (secureConnection != null)
            {
                long start;
                start = System.currentTimeMillis();

                YoLog.d(YoLog.DEBUG_HTTP, Constant.getLogTag(), "START Protected Connection request for " +  eventName);

                // A false result is logged as a failure with the elapsed time; the end log below
                // is written either way.
                if (secureConnection.secureGetForget(
                        new HttpRequest(
                                finalUrl,
                                properties.getUserAgent(),
                                properties.getMaxNumberOfHttpRedirects())) == false)
                {
                    long duration = System.currentTimeMillis() - start;
                    YoLog.e(Constant.getLogTag(), "Protected Connection request FAILED for " +
                            eventName + "(" + duration + "millis)");
                }

                long end = System.currentTimeMillis();
                long duration = end - start;
                YoLog.d(YoLog.DEBUG_HTTP, Constant.getLogTag(), "END Protected Connection request for " +
                        eventName + "(" + duration + "millis)");
            }
            else
            {
                HttpConnection.getForget(new HttpRequest(finalUrl,
                        properties.getUserAgent(),
                        properties.getMaxNumberOfHttpRedirects()));
            }
        }
    }

    /**
     *  End of overridden methods from Session parent class.
     */

    public void setDuration(int duration)
    {
        // The start-over subclass calls this again on each timeline update, replacing the earlier
        // value.
        mDuration = duration;
    }
}
