/*
 * Holds the raw bytes of a document and a retry count, passing false as the base class's second
 * flag, together with a list of ad breaks, a session identifier, a stream duration, a host node
 * and suffix, and a start and end date. As in the single-break payload, equals and hashCode depend
 * only on the raw bytes, so payloads with the same bytes but different other fields are equal.
 */
package com.velnodex.android.xml;

import com.velnodex.android.hls.analytic.advert.AdBreak;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class VmapPayload extends AnalyticPayload
{
  private final List<AdBreak> mAdBreaks;
  private final String mHostNode;
  private final String mHostSuffix;
  private final Date mPdtStart;
  private final Date mPdtEnd;
  private final String mSessionIdentifier;
  private final int mStreamDuration;

  public VmapPayload(final List< AdBreak> adbreaks,
                     final String sessionIdentifier,
                     final int streamDuration,
                     final String hostNode,
                     final String hostSuffix,
                     final Date pdtStart,
                     final Date pdtEnd,
                     final byte[] raw, 
                     final int retry)
  {
    super(raw, false, retry);

    // A null list becomes an empty one, so getAdBreaks never returns null; otherwise callers get a
    // read-only view that still reflects later changes made through the list passed in.
    mAdBreaks = adbreaks == null ? Collections.< AdBreak>emptyList() : Collections.<AdBreak>unmodifiableList( adbreaks);
    mSessionIdentifier = sessionIdentifier;
    mStreamDuration = streamDuration;
    mHostNode = hostNode;
    mHostSuffix = hostSuffix;
    mPdtStart = pdtStart;
    mPdtEnd = pdtEnd;
  }

  @Override
  public boolean equals(final Object obj)
  {
    boolean equal = false;
    if (this == obj)
    {
      equal = true;
    }
    else if (obj == null)
    {
      equal = false;
    }
    else if (getClass() != obj.getClass())
    {
      equal = false;
    }
    else
    {
      final VmapPayload other = (VmapPayload)obj;
      if ((mRaw == null) && (other.mRaw != null))
      {
        equal = false;
      }
      else
      {
        equal = Arrays.equals(mRaw, other.mRaw);
      }
    }
    
    return equal;
  }
  
  public List<AdBreak> getAdBreaks()
  {
    return mAdBreaks;
  }

  public String getHostNode()
  {
    return mHostNode;
  }

  public String getHostSuffix()
  {
    return mHostSuffix;
  }

  /**
   * The dates are stored and returned as the same Date objects, and Date is mutable, so a caller
   * that changes one changes this payload.
   */
  public Date getPdtStart()
  {
    return mPdtStart;
  }

  public Date getPdtEnd()
  {
    return mPdtEnd;
  }

  public String getSessionIdentifier()
  {
    return mSessionIdentifier;
  }
  
  public int getStreamDuration()
  {
  	return mStreamDuration;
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
