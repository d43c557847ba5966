package com.velnodex.android.hls.analytic.advert;

import android.text.TextUtils;

import java.util.Collections;
import java.util.List;

/**
 * A representation of creative clicks/click-through Urls.
 *
 */
public class VideoClicks
{
        //----------------------------------------------------------------------------------------------------------------
        // Instance variables
        //----------------------------------------------------------------------------------------------------------------
        
        private final String mClickThroughUrl;
        private final List<String> mClickTrackings;
        private final List<String> mCustomClicks;

        //----------------------------------------------------------------------------------------------------------------
        // Methods
        //----------------------------------------------------------------------------------------------------------------
        
        /**
         * Creates a new VideoClicks object
         * @param clickThroughUrl Click through Url
         * @param clickTrackings List of click tracking urls
         * @param customClicks Creative custom click reporting
         */
        public VideoClicks(String clickThroughUrl, List<String> clickTrackings, List<String> customClicks)
        {
            // Empty string rather than null when absent, so callers can test it with
            // TextUtils.isEmpty or print it directly.
            mClickThroughUrl = TextUtils.isEmpty(clickThroughUrl) ? "" : clickThroughUrl;
            
            // Null lists become empty ones. Given lists are wrapped read-only but not copied, so
            // later changes by the caller show through.
            mClickTrackings = (clickTrackings == null) ? Collections.<String> emptyList() : Collections
                    .unmodifiableList(clickTrackings);
            
            mCustomClicks = (customClicks == null) ? Collections.<String> emptyList() : Collections
                    .unmodifiableList(customClicks);
        }
        
        /**
         * Returns the Click through Url
         * 
         * @return Click through Url
         */
        public String getClickThroughUrl()
        {
            return mClickThroughUrl;
        }
        
        /**
         * Returns the click tracking urls
         * 
         * @return Click tracking urls
         */
        public List<String> getClicktrackings()
        {
            // Never null.
            return mClickTrackings;
        }
        
        /**
         * Returns custom click reporting from the creative if present
         * 
         * @return Custom click urls
         */
        public List<String> getCustomclicks()
        {
            return mCustomClicks;
        }
}
