/*
 * Holds the values a manifest parser extracts from a master manifest, along with the manifest text
 * to serve, in final fields read through getters. Two payloads are equal when their raw text is
 * equal, whatever their other fields hold.
 */
package com.velnodex.android.xml;

public class PlaylistPayload
{
    private final String mSessionIdentifier;
    private final String mLocation;
    private final String mScheme;
    private final String mHostNode;
    private final String mPort;
    private final String mStreamId;
    private final String mQueryString;
    private final String mAnalyticUrl;
    private final String mPauseUrl;
    /**
     * The manifest text sent to the client: the rewritten playlist for HLS, or the input unchanged
     * for DASH.
     */
    private final String mRaw;
    private final int mIntersegmentTimeout;

    /**
     * The constructor is package-private, so only classes in this package, such as the HLS and
     * DASH parsers, can build payloads.
     */
    PlaylistPayload( String sessionIdentifier,
                     String location,
                     String scheme,
                     String hostNode,
                     String port,
                     String streamId,
                     String queryString,
                     String analyticUrl,
                     String pauseUrl,
                     int interSegmentTimeout,
                     String raw )
    {
        mSessionIdentifier = sessionIdentifier;
        mLocation = location;
        mScheme = scheme;
        mHostNode = hostNode;
        // A null port becomes an empty string, so concatenating it never produces the text null.
        mPort = (port == null ? "" : port);
        mStreamId = streamId;
        mQueryString = queryString;
        mAnalyticUrl = analyticUrl;
        mPauseUrl = pauseUrl;
        mRaw = raw;
        mIntersegmentTimeout = interSegmentTimeout;
    }

    /**
     * Equality compares only the raw text, and two null texts count as equal.
     */
    @Override
    public boolean equals( Object obj )
    {
        if ( this == obj )
        {
            return true;
        }

        if ( obj == null )
        {
            return false;
        }

        if ( getClass() != obj.getClass() )
        {
            return false;
        }

        PlaylistPayload other = (PlaylistPayload)obj;
        if ( mRaw == null )
        {
            if ( other.mRaw != null )
            {
                return false;
            }
        }
        else if ( !mRaw.equals( other.mRaw ) )
        {
            return false;
        }
        
        return true;
    }

    public String getAnalyticUrl()
    {
        return mAnalyticUrl;
    }

    public String getLocation()
    {
        return mLocation;
    }
    
    public String getPauseUrl()
    {
        return mPauseUrl;
    }

    public String getHostNode()
    {
        return mHostNode;
    }

    public String getScheme()
    {
        return mScheme;
    }

    public String getPort()
    {
        return mPort;
    }

    public String getQueryString()
    {
        return mQueryString;
    }

    public String getRaw()
    {
        return mRaw;
    }

    public String getSessionIdentifier()
    {
        return mSessionIdentifier;
    }

    public String getStreamId()
    {
        return mStreamId;
    }

    /**
     * Hashes only the raw text, matching equals; a null text hashes to 31 * 1 + 0 = 31.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mRaw == null) ? 0 : mRaw.hashCode());
        return result;
    }

	/**
	 * Set by the parser that built the payload: 2600 for HLS and 2000 for DASH.
	 */
	public int getIntersegmentTimeout()
    {
	    return mIntersegmentTimeout;
    }
}
