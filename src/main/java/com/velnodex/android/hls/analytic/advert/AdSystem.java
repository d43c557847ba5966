package com.velnodex.android.hls.analytic.advert;

import android.text.TextUtils;

/**
 * Provides data objects containing information relating to the creative adSystem declared in the Vast data. This is system information regarding the original supply
 * module.
 */
public class AdSystem
{
    private final String mAdSystemType;
    private final String mVersion;
    
    public AdSystem(final String adSystemType, final String version)
    {
        // Empty or null inputs become "", so both getters never return null.
        this.mAdSystemType = (TextUtils.isEmpty(adSystemType)) ? "" : adSystemType;
        this.mVersion = (!TextUtils.isEmpty(version)) ? version : "";
    }
    
    public String getAdSystemType()
    {
        return this.mAdSystemType;
    }
    
    public String getVersion()
    {
        return this.mVersion;
    }
}
