package com.velnodex.android.hls.analytic.advert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A TrackingReport represents one or more fired tracking events from an advert.
 */
public class TrackingReport
{
        //----------------------------------------------------------------------------------------------------------------
        // Instance variables
        //----------------------------------------------------------------------------------------------------------------
        
        private final String mAdvertIdentifier;
        private boolean mActive;
        private final String mTrackingEvent;
        /**
         * Never null; it grows only through the constructor and addTrackingUrl.
         */
        private final List<String> mTrackingUrls = new ArrayList<String>();
        
        //----------------------------------------------------------------------------------------------------------------
        // Methods
        //----------------------------------------------------------------------------------------------------------------
        
        public TrackingReport(String trackingEvent, String identifier)
        {
            // A report built without URLs stays inactive until a URL is added or setActive is
            // called.
            mTrackingEvent = trackingEvent;
            mAdvertIdentifier = identifier;
        }

        public TrackingReport(String trackingEvent, String identifier, List<String> trackingUrls)
        {
            mTrackingEvent = trackingEvent;
            mAdvertIdentifier = identifier;
            // trackingUrls must not be null. The URLs are copied, so later changes to the caller's
            // list are not seen. Like addTrackingUrl, holding URLs makes the report active.
            mTrackingUrls.addAll(trackingUrls);
            mActive = !mTrackingUrls.isEmpty();
        }
        
        /**
         * Adds a tracking url to the tracking report's url collection and marks the report active.
         * 
         * @param url
         *            Tracking reporting url
         */
        public void addTrackingUrl(String url)
        {
            mTrackingUrls.add(url);
            mActive = true;
        }
        
        /**
         * Returns the identifier of the advert of which this report is related
         * 
         * @return advert identifier
         */
        public String getAdvertIdentifier()
        {
            return mAdvertIdentifier;
        }
        
        /**
         * Returns the type of tracking event this report represents
         * 
         * @return tracking event type
         */
        public String getEventType()
        {
            return mTrackingEvent;
        }

        /**
         * Returns the collection of tracking urls associated with this Tracking report.
         * 
         * @return an immutable list of tracking urls
         */
        public List<String> getTrackingUrls()
        {
            // Read-only view of the live list, so URLs added later still appear in it.
            return Collections.unmodifiableList(mTrackingUrls);
        }
        
        /**
         * Returns true if the tracking event is a time-based event. Used to check if a tracking report is an
         * InteractiveUnit time-based report.
         * 
         * @param event
         *            string of the event to test
         * @return true if the event is time-based
         */
        public static boolean isTimeBased(String event)
        {
            // event must not be null. Any name containing "progress" counts, not only an exact
            // match.
            return (event.equals("impression")
                    || event.equals("creativeView")
                    || event.equals("start")
                    || event.equals("firstQuartile")
                    || event.equals("midpoint")
                    || event.equals("thirdQuartile")
                    || event.equals("complete")
                    || event.contains("progress"));
        }
        
        /**
         * Returns true if the event is valid for a non-linear creative
         * 
         * @param event
         *            the event string to test
         * @return true if the event is valid
         */
        public static boolean isValidNonLinearEvent(String event)
        {
            // creativeView is allowed even though it is time-based. Every other time-based event
            // and the player-control events listed are rejected. Any other name, such as "close",
            // is accepted.
            return event.equals("creativeView")
                    || !(isTimeBased(event)
                            || event.equals("mute")
                            || event.equals("unmute")
                            || event.equals("pause")
                            || event.equals("resume")
                            || event.equals("rewind")
                            || event.equals("skip"));
        }

        /**
         * Returns whether this tracking report is marked active.
         * @return true if active
         */
        public boolean isActive()
        {
            return mActive;
        }
        
        /**
         * Marks this tracking report active or inactive.
         * @param active
         */
        public void setActive(boolean active)
        {
            mActive = active;
        }

}
