package com.velnodex.android.hls.analytic.advert;

import com.velnodex.android.hls.analytic.Constant;
import com.velnodex.util.YoLog;
import com.velnodex.util.event.Event;
import com.velnodex.util.event.EventListener;
import com.velnodex.util.net.HttpConnection;
import com.velnodex.util.net.HttpRequest;
import com.velnodex.util.net.HttpResponse;

/**
 * Provides Iframe resource data objects available within a non-linear creative in a VAST schema. The Iframe resource
 * object contains a URL that can be used to retrieve the Iframe resource as a string.
 */
public class IframeResource extends Resource
{
    /** String containing the URL of the Iframe resource */
    private final String mUrl;
    /** String field containing the string data retrieved from the URL of the Iframe */
    private String mStringData;

    public IframeResource( String url, boolean prefetch )
    {
        super( prefetch );
        this.mUrl = url;
        this.mStringData = null;
    }

    @Override
    public void fetchResource( final EventListener<Resource> event )
    {
        // Nothing is fetched unless prefetch was requested, and then the listener is not called.
        // String data already held is not refetched but handed to the listener at once.
        if ( this.mPrefetch )
        {
            if ( this.mStringData == null )
            {
                HttpRequest request = new HttpRequest( this.mUrl );
                final Resource resource = this;
                HttpConnection.get( request, new EventListener<HttpResponse>()
                {
                    @Override
                    public void handle( Event<HttpResponse> response )
                    {
                        HttpResponse self = response.getPayload();

                        // On failure the string data stays null, but the listener is still told,
                        // so callers must check getStringData.
                        if ( self.isFailed() )
                        {
                            YoLog.e( Constant.getLogTag(), "Request failed" + ", url: " + mUrl +
                                ", status: " + self.getStatus() + ", error: " + self.getErrorCode() );
                        }
                        else
                        {
                            // The response content is decoded as text and stored as the string
                            // data.
                            mStringData = new String( self.getContent() );
                        }

                        // The listener fires on the HTTP callback, whatever thread HttpConnection
                        // uses for it.
                        event.handle( new Event<Resource>( resource ) );
                    }
                } );
            }
            else
            {
                event.handle( new Event<Resource>( this ) );
            }
        }
    }

    /** Simply returns a string containing the URL for the Iframe resource. */
    @Override
    public String getUrl()
    {
        return this.mUrl;
    }

    /** Returns the string data from the URL associated with the Iframe */
    @Override
    public String getStringData()
    {
        return this.mStringData;
    }

    /** Returns null since string data is stored in a string object */
    @Override
    public byte[] getByteData()
    {
        // Always null, so Advert's byte check reports an iframe fetch as failed even when string
        // data arrived.
        return null;
    }
}
