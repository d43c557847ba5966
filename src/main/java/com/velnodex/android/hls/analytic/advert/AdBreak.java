package com.velnodex.android.hls.analytic.advert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Provides data objects containing information relating to an advert break in a HLS stream including a list of contained adverts.
 */
public class AdBreak
{
    
    /**
     * Adverts are kept in break order; setAdverts assigns consecutive start times in this order,
     * and getAdvert returns the first match.
     */
    private final ArrayList<Advert> mAdverts = new ArrayList<Advert>();
    
    /**
     * Millisecond epoch start time of ad-break
     */
    private final long mStartMillis;
    
    /**
     * Ad-break duration in milliseconds
     */
    private int mDuration;
    
    /**
     * Map of time-based tracking events keyed by tracking event type
     */
    private Map<String, TrackingReport> mTimeBasedTrackingMap;
    
    /**
     * Creates a new ad-break object
     * 
     * @param start
     *            Epoch start time of ad-break in milliseconds
     * @param duration
     *            Ad-break duration in milliseconds
     */
    public AdBreak(final long start, final int duration)
    {
        this.mStartMillis = start;
        this.mDuration = duration;
        // Starts as an empty map so that hasTrackingEvents and getTimeBasedTrackingReport never
        // meet a null field.
        this.mTimeBasedTrackingMap = Collections.emptyMap();
    }
    
    /**
     * Creates a new ad-break object
     * 
     * @param start
     *            Epoch start time of ad-break in milliseconds
     * @param duration
     *            Ad-break duration in milliseconds
     * @param trackingMap
     *            Map of time-based tracking events keyed by tracking event type
     */
    public AdBreak(final long start, final int duration, final Map<String, TrackingReport> trackingMap)
    {
        this(start, duration);
        // A null map is replaced with an empty one; a non-null map is stored by reference, so
        // later changes by the caller show through here.
        this.mTimeBasedTrackingMap = trackingMap == null ? Collections.<String, TrackingReport> emptyMap() : trackingMap;
    }
    
    /**
     * Fetches the list of {@link Advert} objects contained within the ad-break object
     * 
     * @return Unmodifiable list of {@link Advert} objects within the ad-break object
     */
    public List<Advert> getAdverts()
    {
        return Collections.unmodifiableList(this.mAdverts);
    }
    
    /**
     * Fetches the List of time-based tracking events where the key is the tracking event type and the value is the {@link TrackingReport} object
     * 
     * @return Time based tracking map
     */
    public Map<String, TrackingReport> getTimeBasedTrackingMap()
    {
        return this.mTimeBasedTrackingMap;
    }
    
    /**
     * Returns null when no report is held for the event type, including for every key when the
     * break was built without a tracking map.
     */
    public TrackingReport getTimeBasedTrackingReport(final String trackingEvent)
    {
        return this.mTimeBasedTrackingMap.get(trackingEvent);
    }
    
    /**
     * Fetches the {@link com.velnodex.android.hls.analytic.advert.Advert} assigned to the supplied millisecond playhead. If no
     * {@link com.velnodex.android.hls.analytic.advert.Advert} exists for the requested playhead then null is returned.
     * 
     * @param playhead
     *            Requested playhead time in milliseconds.
     * @return Returns the found advert otherwise null.
     */
    public Advert getAdvert(final long playhead)
    {
        for (final Advert ad : this.mAdverts)
        {
            // The interval is half-open: a playhead equal to start plus duration belongs to the
            // next advert. For example, adverts at 1000 and 16000 with a 15000 duration place
            // playhead 16000 in the second. The playhead is a long, so epoch start times compare
            // too.
            if (ad.getStartMillis() <= playhead && playhead < (ad.getStartMillis() + ad.getDuration()))
            {
                return ad;
            }
        }
        
        return null;
    }
    
    /**
     * Fetches the duration of the ad-break in milliseconds
     * 
     * @return Duration of the ad-break in milliseconds
     */
    public int getDuration()
    {
        return mDuration;
    }
    
    /**
     * Fetches the start time of the ad-break in milliseconds past (Unix convention) 1st January 1970
     * 
     * @return Start time of the ad-break in milliseconds
     */
    public long getStartMillis()
    {
        return mStartMillis;
    }
    
    /**
     * Tests whether the ad-break has adverts
     * 
     * @return If the ad-break has adverts
     */
    public boolean hasAdverts()
    {
        return this.mAdverts.size() > 0 ? true : false;
    }
    
    /**
     * Tests whether the ad-break has tracking events associated with it
     * 
     * @return If the ad-break has tracking events associated with it
     */
    public boolean hasTrackingEvents()
    {
        return this.mTimeBasedTrackingMap.size() > 0 ? true : false;
    }
    
    /**
     * True if any contained advert is active; a break with no adverts is never active.
     */
    public boolean isActive()
    {
        for (final Advert advert : this.mAdverts)
        {
            if (advert.isActive())
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Removes the supplied advert from the ad-break
     * 
     * @param advert
     *            {@link Advert} object to remove from the list of adverts
     * @return True if advert was removed, false if advert was not found
     */
    public boolean removeAdvert(final Advert advert)
    {
        return this.mAdverts.remove(advert);
    }
    
    /**
     * Removes adverts prior to the supplied index
     * 
     * @param index
     *            First position not to remove
     */
    public void removeAdvertsBefore(final int index)
    {
        // Each pass removes the head of the list, so index passes drop the first index adverts. An
        // index larger than the list size throws IndexOutOfBoundsException part way through, after
        // some adverts are already gone.
        for (int j = 0; j < index; j++)
        {
            this.mAdverts.remove(0);
        }
    }
    
    /**
     * Util method used to mark all child adverts as active or inactive.
     * 
     * @param active
     *            Whether the adverts should be marked as active.
     */
    public void setActive(final boolean active)
    {
        for (final Advert advert : this.mAdverts)
        {
            advert.setActive(active);
        }
    }
    
    /**
     * Util method used to associate an ordered list of adverts with the ad-break and
     * calculate their start times.
     * 
     * @param advertList
     *            List of adverts to be attributed to the ad-break
     */
    public void setAdverts(final List<Advert> advertList)
    {
        // The list is appended, not replaced, and then every held advert's start is recomputed.
        // Calling this twice therefore lays the new adverts after the old ones.
        this.mAdverts.addAll(advertList);
        long start = mStartMillis;
        
        for (final Advert advert : this.mAdverts)
        {
            // Start times run back to back from the break start. For example, a break at 10000
            // with durations 5000 and 8000 gives starts of 10000 and 15000.
            advert.setStartMillis(start);
            start += advert.getDuration();
        }
    }
    
    /**
     * Util method used to set the duration of the ad-break
     * 
     * @param duration
     *            Duration to set the ad-break to
     */
    public void setDuration(final Integer duration)
    {
        // Auto-unboxing throws NullPointerException on a null duration.
        this.mDuration = duration;
    }
    
    /**
     * Description of the ad-break including its number of adverts
     */
    public String toString()
    {
        return "\n-----\n" + "Adbreak\n" + "-----\n" + "- start:" + mStartMillis + " milliseconds, duration:" + mDuration + "\n- Number of adverts:"
                + Integer.toString(mAdverts.size());
    }
    
}
