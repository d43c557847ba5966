package com.velnodex.android.hls.analytic.advert;

import com.velnodex.util.event.EventListener;

/**
 * Provides HTML creative data objects available within a non-linear creative in a VAST schema.
 */
public class HtmlResource extends Resource
{
    /** Boolean field indicating whether or not the {@link HtmlResource} field is encoded */
    private boolean mEncoded;
    /** HTML creative field extracted from the VAST file */
    private String mStringData;

    public HtmlResource( String html, boolean encoded )
    {
        // Passes false for prefetch, because the markup is already held inline and there is
        // nothing to download.
        super( false );
        this.mStringData = html;
        this.mEncoded = encoded;
    }

    /**
     * Never calls the listener, so code waiting on this callback gets no event for HTML resources.
     */
    @Override
    public void fetchResource( EventListener<Resource> event )
    {
        // Always already in data format at this point
    }

    /**
     * Returns a boolean indicating whether or not the {@link HtmlResource} field is encoded
     * 
     * @return true if encoded, otherwise false
     */
    public boolean isEncoded()
    {
        return mEncoded;
    }

    /** Overridden method that will always return null since the {@link HtmlResource} field is already a string */
    @Override
    public byte[] getByteData()
    {
        // Advert's prefetch step treats null bytes as a failure, but HTML resources are never
        // fetched, so that check is not reached for them.
        return null;
    }

    /** Overridden method that will always return null since the {@link HtmlResource} field is held inline */
    @Override
    public String getUrl()
    {
        return null;
    }
    
    /** 
     * Returns the HTML creative field 
     * 
     * @return The {@link HtmlResource} field as a string
     */
    @Override
    public String getStringData()
    {
        return this.mStringData;
    }

}
