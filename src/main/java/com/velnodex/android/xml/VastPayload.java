/*
 * Wraps the raw bytes of one advert document and a retry count for a single ad break, passing true
 * as the base class's second flag. Equality and hash codes depend only on the raw bytes.
 */
package com.velnodex.android.xml;

import com.velnodex.android.hls.analytic.advert.AdBreak;

import java.util.Arrays;

public class VastPayload extends AnalyticPayload
{
  private final AdBreak mAdbreak;

  public VastPayload(  final AdBreak adbreak, 
                       final byte[] raw, 
                       final int retry)
  {
    super(raw, true, retry);

    mAdbreak = adbreak;
  }  

  @Override
  public boolean equals(final Object obj)
  {
    boolean equal = false;
    if(this == obj)
    {
      equal = true;
    }
    else if(obj == null)
    {
      equal = false;
    }
    else if (getClass() != obj.getClass())
    {
      equal = false;
    }
    else
    {
      final VastPayload other = (VastPayload)obj;
      if ((mRaw == null) && (other.mRaw != null))
      {
        equal = false;
      }
      else
      {
        // Two payloads with equal raw bytes are equal even when their ad breaks differ, and two
        // null arrays count as equal.
        equal = Arrays.equals(mRaw, other.mRaw);
      }
    }
    
    return equal;
  }
  
  public AdBreak getAdbreak()
  {
    return mAdbreak;
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = (prime * result) + (( mRaw == null) ? 0 : Arrays.hashCode(mRaw));
    
    return result;
  }
}
