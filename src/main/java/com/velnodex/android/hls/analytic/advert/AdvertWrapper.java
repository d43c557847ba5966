/*
 * Holds the identifier, creative identifier and ad system of one VAST wrapper, linked to an
 * optional child wrapper so that nested wrappers form a chain. Advert keeps the head of this chain
 * as its lineage, and toString walks down the chain, one line per wrapper.
 */
package com.velnodex.android.hls.analytic.advert;

public class AdvertWrapper
{
    /**
     * Null marks the last wrapper in the chain; it can only be set through setChild after
     * construction.
     */
    private AdvertWrapper mChild;
    private String mCreativeIdentifier;
    private String mIdentifier;
    private String mAdSystem;
    
    public AdvertWrapper( final String identifier, final String creativeid, final String adSystem )
    {
        this.mIdentifier = identifier;
        this.mCreativeIdentifier = creativeid;
        this.mAdSystem = adSystem;
    }
    
    public String getAdSystem()
    {
        return this.mAdSystem;
    }
    
    public AdvertWrapper getChild()
    {
        return this.mChild;
    }
    
    public String getCreativeIdentifier()
    {
        return this.mCreativeIdentifier;
    }
    
    public String getIdentifier()
    {
        return this.mIdentifier;
    }
    
    public void setChild( final AdvertWrapper child )
    {
        this.mChild = child;
    }
    
    @Override
    public String toString()
    {

        final StringBuilder descString = new StringBuilder( " - Id: " );
        descString.append( this.mIdentifier );
        descString.append( " CreativeId: " );
        descString.append( this.mCreativeIdentifier );
        descString.append( " AdSystem: " );
        descString.append( this.mAdSystem );
        
        // Recursion prints each child on its own line, so a wrapper A with child B yields A's
        // line, a newline, then B's line.
        if ( this.mChild != null )
        {
            descString.append("\n");
            descString.append( this.mChild.toString() );
        }
        
        return descString.toString();
    }

}
