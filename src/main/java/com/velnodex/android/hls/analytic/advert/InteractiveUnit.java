package com.velnodex.android.hls.analytic.advert;

import com.velnodex.android.hls.analytic.Session;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The InteractiveUnit class represents an interactive (VPAID) creative, its source, MIME type,
 * API framework and tracking reports.
 */
public class InteractiveUnit
{
    //----------------------------------------------------------------------------------------------------------------
    // Instance variables
    //----------------------------------------------------------------------------------------------------------------
    
    private String mAdParameters;
    private final String mAPIFramework;
    private long mDuration;
    private TrackingReport mImpressions;
    private final String mMIMEType;
    private long mOffset;
    
    private final String mSource;
    
    private Session mSession;
    
    private Map<String, TrackingReport> mTimeBasedTrackingMap;
    private Map<String, TrackingReport> mTrackingMap;
    
    //----------------------------------------------------------------------------------------------------------------
    // Methods
    //----------------------------------------------------------------------------------------------------------------
    
    public InteractiveUnit(String source, String mime, String apiFramework)
    {
        mSource = source;
        mAPIFramework = apiFramework;
        mMIMEType = mime;
    }
    
    /**
     * Add tracking reports for this interactive unit.
     * 
     * @param impressions
     *            the impression TrackingReport for the interactive unit
     * @param tracking
     *            map of non-time-based TrackingReports for the interactive unit
     * @param timeBasedTracking
     *            map of time-based TrackingReports for the interactive unit
     */
    public void addTrackingEvents(TrackingReport impressions, Map<String, TrackingReport> tracking,
            Map<String, TrackingReport> timeBasedTracking)
    {
        // impressions must not be null. A new report is built from its event type, identifier and
        // URLs and marked active, so the caller's report keeps its own active state.
        TrackingReport rpt = new TrackingReport(impressions.getEventType(), impressions.getAdvertIdentifier(),
                impressions.getTrackingUrls());
        
        rpt.setActive(true);
        mImpressions = rpt;

        // These are shallow copies. Later changes to the caller's maps are not seen, but the
        // TrackingReport objects are shared. Null maps become empty.
        mTrackingMap = (tracking == null) ? Collections.<String, TrackingReport> emptyMap()
                : new HashMap<String, TrackingReport>(tracking);
        mTimeBasedTrackingMap = (timeBasedTracking == null) ? Collections.<String, TrackingReport> emptyMap()
                : new HashMap<String, TrackingReport>(timeBasedTracking);
    }
    
    /**
     * Returns adParameters data which may be used by a VPAID creative.
     * @return adParameters data or null
     */
    public String getAdParameters()
    {
        return mAdParameters;
    }
    
    /**
     * Returns the API Framework required to load this interactive unit
     * @return the API Framework
     */
    public String getAPIFramework()
    {
        return mAPIFramework;
    }
    
    /**
     * Returns the duration of the InteractiveUnit, excluding the offset at each end.
     * @return Duration
     */
    public long getDuration()
    {
        // The offset is removed from both ends. For example, a duration of 30000 with an offset of
        // 1000 gives 28000. Until setDuration and setOffset are called, both are 0.
        return mDuration - (mOffset * 2);
    }

    /**
     * Returns the impression tracking report of the interactive unit
     * @return Impressions
     */
    public TrackingReport getImpressions()
    {
        return mImpressions;
    }
    
    /**
     * Returns the MIME type of the interactive unit
     * @return MIME type
     */
    public String getMIMEType()
    {
        return mMIMEType;
    }
    
    /**
     * Returns the source Url of the interactive unit
     * @return source url
     */
    public String getSource()
    {
        return mSource;
    }
    
    /**
     * Returns the non-timebased tracking map of the interactive unit
     * @return Tracking Events of the interactive unit
     */
    public Map<String, TrackingReport> getTrackingMap()
    {
        // addTrackingEvents must run first. Before it the map is null, and unmodifiableMap throws
        // NullPointerException.
        return Collections.unmodifiableMap(mTrackingMap);
    }
    
    /**
     * Returns the time based tracking map of the interactive unit
     * @return Tracking Events of the interactive unit
     */
    public Map<String, TrackingReport> getTimeBasedTrackingMap()
    {
        return Collections.unmodifiableMap(mTimeBasedTrackingMap);
    }
    
    /**
     * Called when the interactive unit creative initiates a tracking report event.
     *
     * @param event the tracking event name
     */
    public void onTrackingEvent(String event)
    {
        TrackingReport rpt = null;
        
        // "impression" is time-based but is held apart from the map, so it is tested before the
        // map lookup.
        if (TrackingReport.isTimeBased(event))
        {
            if (event.equals("impression"))
            {
                rpt = this.mImpressions;
            }
            else
            {
                rpt = this.mTimeBasedTrackingMap.get(event);
            }
        }
        else
        {
            // Stopping is passed to the session and fires no report. With no session set, the
            // event falls through to the ordinary map lookup.
            if (event.equals("vpaidstopped") && mSession != null)
            {
                mSession.onInteractiveUnitStopped();
                return;
            }

            rpt = this.mTrackingMap.get(event);
        }

        // Unknown events find no report and are ignored, as are reports raised before setSession
        // gives the session that fires them.
        if (rpt != null && this.mSession != null)
        {
            rpt.setActive(true);
            this.mSession.fireTrackingReport(rpt);
        }
    }
    
    /**
     * Sets the AdParameters data
     * @param params Ad parameter data
     */
    void setAdParameters(String params)
    {
        mAdParameters = params;
    }

    /**
     * Sets the duration of the interactive unit
     * 
     * @param duration
     */
    void setDuration(long duration)
    {
        mDuration = duration;
    }

    /**
     * Sets the session through which tracking reports are fired.
     *
     * @param session
     */
    public void setSession(Session session)
    {
        mSession = session;
    }
    
    /**
     * Sets the offset
     * @param offset
     */
    public void setOffset(long offset)
    {
        mOffset = offset;
    }
    
}
