/*
 * Holds an advert's non-linear creatives together with two maps from a tracking event name to its
 * TrackingReport, one for plain events and one for time-based ones. The lists and maps are kept as
 * passed, not copied, so a caller's later changes to them show through. Lookups return null when
 * nothing matches.
 */
package com.velnodex.android.hls.analytic.advert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The non-linear creatives of an advert, with the tracking they share.
 */
public class NonLinearAds
{
    private final Map<String, TrackingReport> mTrackingMap;
    private final Map<String, TrackingReport> mTimeBasedTrackingMap;
    private final List<NonLinearCreative> mCreatives;

    /** An advert without non-linear creatives. */
    public NonLinearAds()
    {
        // Fresh empty maps and list, unlike the immutable empties the other constructor puts in
        // place of null.
        this(new HashMap<String, TrackingReport>(), new HashMap<String, TrackingReport>(), new ArrayList<NonLinearCreative>());
    }

    public NonLinearAds(Map<String, TrackingReport> tracking, Map<String, TrackingReport> timeBasedTracking,
            List<NonLinearCreative> creatives)
    {
        // A null argument becomes an immutable empty collection, so every lookup below can run
        // without a null check.
        mTrackingMap = (tracking == null) ? Collections.<String, TrackingReport> emptyMap() : tracking;
        mTimeBasedTrackingMap = (timeBasedTracking == null) ? Collections.<String, TrackingReport> emptyMap() : timeBasedTracking;
        mCreatives = (creatives == null) ? Collections.<NonLinearCreative> emptyList() : creatives;
    }

    /**
     * @param id the creative id.
     * @return the creative with that id, null if none.
     */
    public NonLinearCreative getNonLinearCreative(String id)
    {
        for (NonLinearCreative creative : mCreatives)
        {
            // Creatives with a null id are skipped and the first match in list order wins, so
            // asking for a null id always gives null.
            if (creative.getId() != null && creative.getId().equals(id))
            {
                return creative;
            }
        }
        return null;
    }

    public List<NonLinearCreative> getNonLinearCreatives()
    {
        // A read-only view of the same list rather than a copy.
        return Collections.unmodifiableList(mCreatives);
    }

    public TrackingReport getTrackingReport(String trackingEvent)
    {
        // Null when the event has no plain tracking report; time-based reports are only reached
        // through the method below.
        return mTrackingMap.get(trackingEvent);
    }

    public TrackingReport getTimeBasedTrackingReport(String trackingEvent)
    {
        return mTimeBasedTrackingMap.get(trackingEvent);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // Prints one line per tracking URL in the form "(event) Url:..." and leaves out the
        // time-based reports.
        for (Map.Entry<String, TrackingReport> entry : mTrackingMap.entrySet())
        {
            for (String url : entry.getValue().getTrackingUrls())
            {
                sb.append("\n  (").append(entry.getKey()).append(") Url:").append(url);
            }
        }
        for (NonLinearCreative creative : mCreatives)
        {
            sb.append(creative.toString());
        }
        return sb.toString();
    }
}
