/*
 * Base data for a single creative of an advert: ids, sequence, ad parameters, click data and an
 * optional extension XML node. The constructor normalises missing values so getters and toString
 * can run without null checks on advertId, adParameters or videoClicks. Subclasses supply whether
 * the creative is linear and how its active flag is stored. toString assembles a multi-line
 * description, adding click sections only when those lists have entries.
 */
package com.velnodex.android.hls.analytic.advert;

import android.text.TextUtils;

import com.velnodex.android.xml.XmlNode;

/**
 * Provides data objects containing information relating to an individual creative of an {@link com.velnodex.android.hls.analytic.advert.Advert}
 */
public abstract class Creative
{
    /**
     * Never null: a null or empty advertId is stored as the empty string.
     */
    private final String mAdvertId;
    
    /**
     * May be null; getExtensions hands back the node itself, while getExtensionBlock turns it into
     * XML text or null.
     */
    private XmlNode mExtensionBlock;
    
    private final String mId;
    
    private final String mAdParameters;
    
    private final int mSequence;
    
    private final VideoClicks mVideoClicks;
    
    /* package */Creative( final String id, final String advertId, final int sequence, final String adParameters, final VideoClicks videoClicks, final XmlNode extensionBlock )
    {
        this.mAdvertId = (TextUtils.isEmpty(advertId)) ? "" : advertId;
        // Stored as given, so unlike advertId this may be null.
        this.mId = id;
        this.mSequence = sequence;
        // A null argument is replaced with an empty VideoClicks, so getVideoClicks and toString
        // always have an object to call.
        this.mVideoClicks = (videoClicks == null) ? new VideoClicks("", null, null) : videoClicks;
        // Never null: a null or empty value becomes the empty string.
        this.mAdParameters = (!TextUtils.isEmpty(adParameters)) ? adParameters : "";
        this.mExtensionBlock = extensionBlock;
    }
    
    public String getAdParameters()
    {
        return this.mAdParameters;
    }
    
    /* package */String getAdvertId()
    {
        return this.mAdvertId;
    }
    
    public XmlNode getExtensions()
    {
    	return this.mExtensionBlock;
    }
    
    /**
     * Fetches creative extensions associated with the creative, if any.
     * 
     * @return Creative extensions associated with the creative in XML format
     */
    public String getExtensionBlock()
    {
        return (this.mExtensionBlock != null) ? this.mExtensionBlock.toString() : null;
    }
    
    public String getId()
    {
        return this.mId;
    }
    
    /**
     * Subclasses define the active and linear state; the base class holds no field for either.
     */
    public abstract boolean isActive();
    
    public abstract boolean isLinear();
    
    public abstract void setActive( final boolean active );
    
    public int getSequence()
    {
        return this.mSequence;
    }
   
    public VideoClicks getVideoClicks()
    {
        return this.mVideoClicks;
    }
    
    @Override
    public String toString()
    {
        final StringBuilder customClicks = new StringBuilder();
        // Each click section is built only for a non-empty list; otherwise its builder stays empty
        // and appends nothing to the description.
        if ( this.mVideoClicks.getCustomclicks().size() > 0 )
        {
            customClicks.append("\n  **Creative Custom click(s) - ");
            for ( final String url : this.mVideoClicks.getCustomclicks() )
            {
                customClicks.append("\n    Url:");
                customClicks.append( url );
            }
        }
        
        final StringBuilder clickTracking = new StringBuilder();
        if ( this.mVideoClicks.getClicktrackings().size() > 0 )
        {
            clickTracking.append("\n  **Creative click tracking - "); 
            for ( final String url : this.mVideoClicks.getClicktrackings() )
            {
                clickTracking.append("\n    Url:");
                clickTracking.append( url );
            }
        }
        
        final StringBuilder descString = new StringBuilder( "\n*Creative - Id:" );
        descString.append( this.mId );
        descString.append(" AdId:");
        descString.append(this.mAdvertId);
        descString.append(" Sequence:");
        descString.append(this.mSequence);
        // Empty optional fields append a single space rather than a labelled line, so the header
        // stays on one line.
        descString.append((TextUtils.isEmpty(this.mAdParameters) ? " " : "\n - AdParameters:" + this.mAdParameters));
        descString.append((TextUtils.isEmpty(this.mVideoClicks.getClickThroughUrl()) ? " " : "\n - ClickThroughUrl:" + this.mVideoClicks.getClickThroughUrl()));
        // The extension XML text is included only when an extension block was supplied.
        descString.append((this.mExtensionBlock != null ? "\n - CreativeExtensions:" + this.getExtensionBlock() : " "));
        descString.append(customClicks);
        descString.append(clickTracking);
        
        return descString.toString();
    }
}
