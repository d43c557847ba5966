package com.velnodex.android.hls.analytic.advert;

import android.text.TextUtils;

import com.velnodex.android.xml.XmlNode;

import java.util.Collections;
import java.util.Map;

/**
 * Non-linear creative representations. 
 * 
 */
public class NonLinearCreative extends Creative
{
        //----------------------------------------------------------------------------------------------------------------
        // Instance variables
        //----------------------------------------------------------------------------------------------------------------
        
        private boolean mActive;
        private final String mApiFramework;
        private final int mExpandedHeight;
        private final int mExpandedWidth;
        private final int mHeight;
        private Map<Resource.ResourceType, Resource> mNonlinearResources;
        private final boolean mMaintainAspectRatio;
        private final int mMinimumDuration;
        private final boolean mScalable;
        private final int mWidth;

        //----------------------------------------------------------------------------------------------------------------
        // Methods
        //----------------------------------------------------------------------------------------------------------------
        
        public NonLinearCreative(String id, String advertId, int sequence, String adParameters, VideoClicks videoClicks,
                Map<Resource.ResourceType, Resource> resources, int width, int height, int expandedWidth, int expandedHeight,
                boolean scalable, boolean aspect, String apiFramework, int duration, XmlNode extensions)
        {
            super(id, advertId, sequence, adParameters, videoClicks, extensions);
            
            // Starts inactive; only setActive changes this.
            mActive = false;
            // Null resources become an empty map. A given map is stored without copying.
            mNonlinearResources = (resources == null) ? Collections.<Resource.ResourceType, Resource> emptyMap() : resources;
            mWidth = width;
            mHeight = height;
            mExpandedWidth = expandedWidth;
            mExpandedHeight = expandedHeight;
            mScalable = scalable;
            mMaintainAspectRatio = aspect;
            // Empty string when absent, so setActive and toString can call string methods without
            // a null check.
            mApiFramework = TextUtils.isEmpty(apiFramework) ? "" : apiFramework;
            mMinimumDuration = duration;
        }

        /**
         * Returns minimumDuration attribute associated with this creative. This indicates the minimum length of time
         * the creative must be displayed.
         * 
         * @return the minimumDuration attribute
         */
        public int getMinimumDuration()
        {
            return mMinimumDuration;
        }

        /**
         * Returns the width of the creative.
         * 
         * @return the width attribute
         */
        public int getWidth()
        {
            return mWidth;
        }

        /**
         * Returns the height of the creative.
         * 
         * @return the height attribute
         */
        public int getHeight()
        {
            return mHeight;
        }

        /**
         * Returns the base width of an expanding creative.
         * 
         * @return the expandedWidth attribute
         */
        public int getExpandedWidth()
        {
            return mExpandedWidth;
        }

        /**
         * Returns the base height of an expanding creative.
         * 
         * @return the expandedHeight attribute
         */
        public int getExpandedHeight()
        {
            return mExpandedHeight;
        }

        /**
         * Returns the scalable attribute associated with this creative. Indicates whether the creative can be scaled
         * above its width and height attributes.
         * 
         * @return the scalable attribute
         */
        public boolean isScalable()
        {
            return mScalable;
        }

        /**
         * Returns the maintainAspectRatio attribute associated with this creative. Indicates whether the creative's
         * aspect ratio must be maintained when it is scaled.
         * 
         * @return the maintainAspectRatio attribute
         */
        public boolean isMaintainAspectRatio()
        {
            return mMaintainAspectRatio;
        }
        
        /**
         * When present, the API framework identifier indicates the API method and version required to render the
         * creative.
         * 
         * @return the API framework, if specified - otherwise an empty string
         */
        public String getApiFramework()
        {
            return mApiFramework;
        }

        /**
         * Returns the resources associated with this creative, index by type. 
         * 
         * @return an immutable map of the resources
         */
        public Map<Resource.ResourceType, Resource> getResources()
        {
            // Read-only view. The underlying map can still change if the caller alters the map it
            // passed in.
            return Collections.unmodifiableMap(mNonlinearResources);
        }

        /**
         * Returns the resource of required type.
         * 
         * @param type
         *            the resource type to retrieve.
         * @return the requested resource, or null if not found.
         */
        public Resource getResource(Resource.ResourceType type)
        {
            // Returns null when the type is absent.
            return mNonlinearResources.get(type);
        }
        
        /*
         * (non-Javadoc)
         * 
         * @see com.velnodex.android.hls.analytic.advert.Creative#isActive()
         */

        @Override
        public boolean isActive()
        {
            return mActive;
        }
        
        /*
         * (non-Javadoc)
         * 
         * @see com.velnodex.android.hls.analytic.advert.Creative#isLinear()
         */
        
        @Override
        public boolean isLinear()
        {
            return false;
        }
        
        /*
         * (non-Javadoc)
         * 
         * @see com.velnodex.android.hls.analytic.advert.Creative#setActive(boolean)
         */

        @Override
        public void setActive(boolean active)
        {
            // VPAID creatives are not changed here

            if (TextUtils.isEmpty(mApiFramework) || !mApiFramework.equalsIgnoreCase("VPAID"))
            {
                // Only non-VPAID creatives change state. The match ignores case, so "vpaid" and
                // "VPAID" both block it. Because mActive starts false, a VPAID creative always
                // reports inactive.
                mActive = active;
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#toString()
         */

        @Override
        public String toString()
        {
            StringBuilder nlcString = new StringBuilder("\n*Nonlinear creative - (w:");
            nlcString.append(mWidth);
            nlcString.append(",h:");
            nlcString.append(mHeight);
            nlcString.append(",xw:");
            nlcString.append(mExpandedWidth);
            nlcString.append(",xh:");
            nlcString.append(mExpandedHeight);
            nlcString.append(mScalable ? ",scalable" : ",not scalable");
            nlcString.append(mMaintainAspectRatio ? ",maintain aspect" : ",do not maintain aspect");
            nlcString.append(") minimumDuration:");
            nlcString.append(mMinimumDuration);
            nlcString.append(TextUtils.isEmpty(mApiFramework) ? " " : "\n - APIFramework:" + mApiFramework);

            // Values are cast according to their key, so each key must be paired with the matching
            // Resource subclass or a ClassCastException follows. Other types are not printed.
            for (Map.Entry<Resource.ResourceType, Resource> entry : mNonlinearResources.entrySet())
            {
                if (entry.getKey() == Resource.ResourceType.STATIC)
                {
                    StaticResource sr = (StaticResource) entry.getValue();
                    nlcString.append("\n - Static Resource, MIME type:");
                    nlcString.append(sr.getCreativeType());
                    nlcString.append(", Url:");
                    nlcString.append(entry.getValue().getUrl());
                }
                else
                {
                    if (entry.getKey() == Resource.ResourceType.HTML)
                    {
                        HtmlResource hr = (HtmlResource) entry.getValue();
                        nlcString.append("\n - HTML Resource ");
                        nlcString.append(hr.isEncoded() ? "(encoded data)" : "(unencoded)");
                    }
                    else
                    {
                        if (entry.getKey() == Resource.ResourceType.IFRAME)
                        {
                            IframeResource value = (IframeResource) entry.getValue();
                            nlcString.append("\n - IFrame Resource, Url: ");
                            nlcString.append(entry.getValue().getUrl());
                        }
                    }
                }
            }

            // Base creative details go last.
            nlcString.append(super.toString());
            
            return nlcString.toString();
        }
        
}
