package com.velnodex.android.hls.analytic.advert;

import android.text.TextUtils;

import com.velnodex.util.ConversionUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Immutable description of an industry icon attached to a creative. Text fields are never null:
 * missing values become empty strings, and missing collections become empty ones.
 */
public class IndustryIcon
{
        //----------------------------------------------------------------------------------------------------------------
        // Instance variables
        //----------------------------------------------------------------------------------------------------------------
        
        private final String mProgram;
        private final int mWidth;
        private final int mHeight;
        private final String mXPosition;
        private final String mYPosition;
        private final int mOffset;
        private final int mDuration;
        private final String mApiFramework;
        private Map<Resource.ResourceType, Resource> mIconResources;
        private final VideoClicks mVideoClicks;
        private final List<String> mViewTrackings;

        //----------------------------------------------------------------------------------------------------------------
        // Methods
        //----------------------------------------------------------------------------------------------------------------
        
        public IndustryIcon(String program, int width, int height, String xPosition, String yPosition, String offset,
                String duration, String apiFramework, Map<Resource.ResourceType, Resource> icons, VideoClicks videoClicks,
                List<String> viewTrackings)
        {
            mProgram = TextUtils.isEmpty(program) ? "" : program;
            mWidth = width;
            mHeight = height;
            mXPosition = TextUtils.isEmpty(xPosition) ? "" : xPosition;
            mYPosition = TextUtils.isEmpty(yPosition) ? "" : yPosition;
            // Offset and duration are held in milliseconds, as converted by ConversionUtils from
            // the time strings given.
            mOffset = ConversionUtils.timeStringtoMillis(offset);
            mDuration = ConversionUtils.timeStringtoMillis(duration);
            mApiFramework = TextUtils.isEmpty(apiFramework) ? "" : apiFramework;
            // The caller's map is stored without copying, so later changes made by the caller show
            // through getResources and getResource.
            mIconResources = (icons == null) ? Collections.<Resource.ResourceType, Resource> emptyMap() : icons;
            
            // A default VideoClicks with an empty click-through and null lists, which VideoClicks
            // turns into empty lists, lets toString and callers use getVideoClicks without null
            // checks.
            mVideoClicks = (videoClicks == null) ?  new VideoClicks("", null, null) : videoClicks;
            
            // The list is wrapped read-only but not copied, so changes the caller makes to the
            // original list remain visible.
            mViewTrackings = viewTrackings == null ? Collections.<String> emptyList() : Collections
                    .unmodifiableList(viewTrackings);
            
        }
        
        /**
         * Returns the name of the program this icon is related to
         * 
         * @return the program name
         */
        public String getProgram()
        {
            return mProgram;
        }

        /**
         * Returns the width of this icon on screen in pixels
         * 
         * @return the icon width
         */
        public int getWidth()
        {
            return mWidth;
        }
        
        /**
         * Returns the height the icon is rendered in pixels
         * @return the icon height
         */
        public int getHeight()
        {
            return mHeight;
        }

        /**
         * Returns the x position of the icon on screen
         * 
         * @return the x position
         */
        public String getXPosition()
        {
            return mXPosition;
        }

        /**
         * Returns the y position of the icon on screen
         * 
         * @return the y position
         */
        public String getYPosition()
        {
            return mYPosition;
        }

        /**
         * Returns the earliest time the icon may be displayed relative to the start of the program
         * 
         * @return the icon offset
         */
        public int getOffset()
        {
            return mOffset;
        }

        /**
         * Returns the length of time the icon should be displayed for
         * 
         * @return the duration
         */
        public int getDuration()
        {
            return mDuration;
        }

        /**
         * When present, the API framework identifier indicates the method of access by which the declared resource can be
         * referenced.
         * 
         * @return The API framework, if specified - otherwise an empty string
         */
        public String getApiFramework()
        {
            return mApiFramework;
        }

        /**
         * Returns the resources associated with this icon, indexed by type. If there are no resources the collection will
         * be empty but will not be null.
         * 
         * @return an immutable map of the resources
         */
        public Map<Resource.ResourceType, Resource> getResources()
        {
            // Read-only view of the stored map; entries cannot be changed through it.
            return Collections.unmodifiableMap(mIconResources);
        }

        /**
         * Convenience method for retrieving the resource of required type
         * 
         * @param type
         *            the type to retrieve. 
         *            
         * @return the required resource or null if not found.
         */
        public Resource getResource(Resource.ResourceType type)
        {
            // Returns null when no resource of that type was supplied.
            return mIconResources.get(type);
        }
        
        /**
         * Returns the list of view tracking events for this icon.
         * 
         * @return list of view tracking events
         */
        public List<String> getViewTrackings()
        {
            return mViewTrackings;
        }
        
        /**
         * Returns the VideoClicks associated with this icon
         * @return the video clicks
         */
        public VideoClicks getVideoClicks()
        {
            return mVideoClicks;
        }
        
        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#toString()
         */

        @Override
        public String toString()
        {
            StringBuilder iconsString;

            iconsString = new StringBuilder();
            
            iconsString.append("\n    (");
            iconsString.append(mWidth);
            iconsString.append(",");
            iconsString.append(mHeight);
            iconsString.append(",");
            iconsString.append(mXPosition);
            iconsString.append(",");
            iconsString.append(mYPosition);
            iconsString.append(") Program:");
            iconsString.append(mProgram);            
            iconsString.append(" Offset:");
            iconsString.append(mOffset);
            iconsString.append(" Duration:");
            iconsString.append(mDuration);
            
            // An absent API framework or click-through prints a single space, which keeps the
            // neighbouring fields separated.
            iconsString.append(TextUtils.isEmpty(mApiFramework) ? " " : "\n - APIFramework:" + mApiFramework);
            iconsString.append(!TextUtils.isEmpty(mVideoClicks.getClickThroughUrl()) ? "\n - ClickThroughUrl:"
                    + mVideoClicks.getClickThroughUrl() : " ");
            
            // Each value is cast to the class matching its key. A map entry must pair STATIC with
            // a StaticResource, HTML with an HtmlResource and IFRAME with an IframeResource, or a
            // ClassCastException follows. Types other than these three are left out of the text.
            for (Map.Entry<Resource.ResourceType, Resource> entry : mIconResources.entrySet())
            {
                if (entry.getKey() == Resource.ResourceType.STATIC)
                {
                    StaticResource sr = (StaticResource) entry.getValue();
                    iconsString.append("\n - Static Resource, MIME type:");
                    iconsString.append(sr.getCreativeType());
                    iconsString.append(", Url:");
                    iconsString.append(entry.getValue().getUrl());
                }
                else
                {
                    if (entry.getKey() == Resource.ResourceType.HTML)
                    {
                        HtmlResource hr = (HtmlResource) entry.getValue();
                        iconsString.append("\n - HTML Resource ");
                        iconsString.append(hr.isEncoded() ? "(encoded data)" : "(unencoded)");
                    }
                    else
                    {
                        if (entry.getKey() == Resource.ResourceType.IFRAME)
                        {
                            IframeResource value = (IframeResource) entry.getValue();
                            iconsString.append("\n - IFrame Resource, Url: ");
                            iconsString.append(entry.getValue().getUrl());
                        }
                    }
                }
            }
            
            // Click tracking is never null here, because the constructor replaces a null
            // VideoClicks and VideoClicks replaces null lists.
            if (mVideoClicks.getClicktrackings().size() > 0)
            {
                iconsString.append("\n    *Icon click tracking - ");

                for (String url : mVideoClicks.getClicktrackings())
                {
                    iconsString.append("\n     Url:");
                    iconsString.append(url);
                }
            }
            
            if (mViewTrackings.size() > 0)
            {
                iconsString.append("\n    *Icon view tracking - ");

                for (String url : mViewTrackings)
                {
                    iconsString.append("\n     Url:");
                    iconsString.append(url);
                }
            }
            
            return iconsString.toString();
        }
        
}
