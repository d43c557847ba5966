package com.velnodex.android.hls.analytic.advert;

import android.text.TextUtils;

import com.velnodex.android.xml.XmlNode;
import com.velnodex.util.Constant;
import com.velnodex.util.ConversionUtils;
import com.velnodex.util.YoLog;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The LinearCreative is a digital representation of an advertisement, including the assetUri to play. 
 *
 */
public class LinearCreative extends Creative
{
        //----------------------------------------------------------------------------------------------------------------
        // Instance variables
        //----------------------------------------------------------------------------------------------------------------
        
        private final String mAssetUri;
        /**
         * Starts at 0 until setDuration is called, so until then percentage skip offsets resolve
         * to 0.
         */
        private long mDuration;
        private final List<IndustryIcon> mIcons;
        private final InteractiveUnit mInteractiveUnit;
        private Map<String, TrackingReport> mTimeBasedTrackingMap;
        private Map<String, TrackingReport> mTrackingMap;
        private String mSkipOffset;

        //----------------------------------------------------------------------------------------------------------------
        // Methods
        //----------------------------------------------------------------------------------------------------------------
        
        public LinearCreative(String id, String advertId, int sequence, String skipOffset, String adParameters,
                Map<String, TrackingReport> timeBasedTrackingMap, Map<String, TrackingReport> trackingMap,
                VideoClicks videoClicks, List<IndustryIcon> icons, String assetUri, InteractiveUnit iu,
                XmlNode extensions)
        {
            super(id, advertId, sequence, adParameters, videoClicks, extensions);
            
            // The caller's maps are kept without copying. Null maps become shared empty ones.
            mTrackingMap = (trackingMap == null) ? Collections.<String, TrackingReport> emptyMap() : trackingMap;

            mTimeBasedTrackingMap = (timeBasedTrackingMap == null) ? Collections.<String, TrackingReport> emptyMap()
                    : timeBasedTrackingMap;

            // Stored as given. toString calls size on it, so it must not be null when the creative
            // is printed.
            mIcons = icons;
            mAssetUri = assetUri;
            mInteractiveUnit = iu;
            mSkipOffset = skipOffset;
        }

        /**
         * Empties the tracking maps of this creative.
         */
        void emptyTrackingMaps()
        {
            // Clears the maps passed to the constructor, so the caller's own maps are emptied too.
            getTrackingMap().clear();
            getTimeBasedTrackingMap().clear();
        }
        
        /**
         * Returns industry icons related to this creative.
         * 
         * @return industry icons
         */
        public List<IndustryIcon> getIndustryIcons()
        {
            return mIcons;
        }

        public InteractiveUnit getInteractiveUnit()
        {
            return mInteractiveUnit;
        }
        
        /**
         * Returns the URI of the media asset for this ad
         * @return the URI of the media asset
         */
        public String getAssetUri()
        {
            return mAssetUri;
        }
        
        /**
         * Returns the skip offset for this ad in milliseconds, taking into account relative offsets (expressed as
         * percentages) if used. Relative offset is based on the duration set for the linear creative.
         * 
         * @return the skip offset, or -1 if no skipoffset attribute
         */
        public long getSkipOffset()
        {
            long result = -1;

            if (!TextUtils.isEmpty(mSkipOffset))
            {
                // A percentage is relative to the duration, and the last character is dropped as
                // the percent sign. For example, "25%" with a duration of 20000 gives round(25 *
                // 20000 / 100) = 5000.
                if (mSkipOffset.contains("%"))
                {
                    String numeric = mSkipOffset.substring(0, mSkipOffset.length() - 1);

                    Double val = ConversionUtils.toDouble(numeric);

                    if (val != null)
                    {
                        result = Math.round(val * mDuration / 100.0);
                    }

                    else
                    {
                        // An unparsable percentage is logged and the result stays -1, the same as
                        // having no skip offset.
                        YoLog.w(Constant.getLogTag(), "Invalid skipoffset string: " + mSkipOffset);
                    }
                }

                else
                {
                    // Any other value is treated as a time string and converted to milliseconds.
                    result = ConversionUtils.timeStringtoMillis(mSkipOffset);
                }
            }

            return result;
        }

        /**
         * Returns the time based tracking map of the linear creative
         * @return Tracking Events of the linear creative
         */
        Map<String, TrackingReport> getTimeBasedTrackingMap()
        {
            return mTimeBasedTrackingMap;
        }

        /**
         * Returns the tracking map of the linear creative
         * @return Tracking Events of the linear creative
         */
        Map<String, TrackingReport> getTrackingMap()
        {
            return mTrackingMap;
        }
        
        /**
         * Returns the time based tracking report associated with the tracking event string
         * @param event the event string to find
         * @return the tracking report
         */
        TrackingReport getTimeBasedTrackingReport(String event)
        {
            return mTimeBasedTrackingMap.get(event);
        }
        
        /**
         * Returns the tracking report associated with the tracking event string
         * @param event the event string to find
         * @return the tracking report
         */
        TrackingReport getTrackingReport(String event)
        {
            return mTrackingMap.get(event);
        }
        
        /*
         * (non-Javadoc)
         * 
         * @see com.velnodex.android.hls.analytic.advert.Creative#isActive()
         */

        @Override
        public boolean isActive()
        {
            // Linear creatives always report active, and setActive leaves that unchanged.
            return true;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.velnodex.android.hls.analytic.advert.Creative#isLinear()
         */

        @Override
        public boolean isLinear()
        {
            return true;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.velnodex.android.hls.analytic.advert.Creative#setActive(boolean)
         */

        @Override
        public void setActive(boolean active)
        {
            // don't need to do anything
        }
        
        void setDuration(long duration)
        {
            mDuration = duration;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#toString()
         */

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();

            if (mTimeBasedTrackingMap.size() > 0)
            {
                sb.append("\n  **Time-based tracking events - ");

                for (Map.Entry<String, TrackingReport> entry : mTimeBasedTrackingMap.entrySet())
                {
                    TrackingReport report = entry.getValue();

                    // One line is printed per URL, so a report with no URLs prints nothing for its
                    // event.
                    for (String url : report.getTrackingUrls())
                    {
                        sb.append("\n    (");
                        sb.append(entry.getKey());
                        sb.append(") Url:");
                        sb.append(url);
                    }
                }
            }

            if (mTrackingMap.size() > 0)
            {
                sb.append("\n  **Tracking events - ");

                for (Map.Entry<String, TrackingReport> entry : mTrackingMap.entrySet())
                {
                    TrackingReport report = entry.getValue();

                    for (String url : report.getTrackingUrls())
                    {
                        sb.append("\n    (");
                        sb.append(entry.getKey());
                        sb.append(") Url:");
                        sb.append(url);
                    }
                }
            }
            
            StringBuilder iconsString = new StringBuilder();

            if (mIcons.size() > 0)
            {
                iconsString.append("\n  **Industry Icon(s) - ");

                for (IndustryIcon icon : mIcons)
                {
                    iconsString.append(icon.toString());
                }
            }
            
            // The text runs in this order: asset, optional skip offset, time-based then other
            // tracking URLs, icons, and finally the base creative's text.
            StringBuilder linearString = new StringBuilder("\n*Linear Creative:\n - assetUri:");
            linearString.append(mAssetUri);
            if (!TextUtils.isEmpty(mSkipOffset))
            {
                linearString.append(" SkipOffset:");
                linearString.append(mSkipOffset);
            }
            linearString.append(sb);
            linearString.append(iconsString);
            linearString.append(super.toString());
            
            return linearString.toString();
        }
        
}
