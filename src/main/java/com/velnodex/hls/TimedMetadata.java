/*
 * Models one timed metadata marker, which is either a programme marker holding only a programme id
 * or an advert marker placing a point within a numbered segment of a media item. Static factories
 * check and clean the raw string values, parse the segment numbers and duration, and return null
 * when a value is missing or malformed. Each instance records its creation time, and
 * createWithUpdatedTimestamp copies every other field with a fresh time. isInSequence, isDuplicate
 * and the enum's isInSequence let callers check that advert markers arrive as START, MID, END
 * through segments 1 to the count.
 */
package com.velnodex.hls;

import com.velnodex.util.Constant;
import com.velnodex.util.ConversionUtils;
import com.velnodex.util.YoLog;

import java.util.HashMap;
import java.util.Map;

public class TimedMetadata implements Comparable< TimedMetadata>
{
  /**
   * Marks a position within a segment; the order value ranks START 0, MID 1 and END 2 for sequence
   * checks, and the key is the code carried in the ytyp value.
   */
  public enum TypeWithinSegment
  {
    END  ("E", 2),
    MID  ("M", 1),
    START("S", 0);
    
    private static final Map< String, TypeWithinSegment> KEY_MAP;
    
    static
    {
      // Built once when the enum loads, so getForKey is a plain map lookup, and an unknown or null
      // key gives null.
      KEY_MAP = new HashMap< String, TypeWithinSegment>();
      
      for(final TypeWithinSegment pos : TypeWithinSegment.values())
      {
        KEY_MAP.put( pos.mKey, pos);
      }
    }
    
    public static TypeWithinSegment getForKey( final String key)
    {
      return KEY_MAP.get( key);
    }
    
    private final String mKey;
    private final int mOrder;
    
    private TypeWithinSegment( final String key, final int order)
    {
      mKey   = key;
      mOrder = order;
    }
    
    public boolean isInSequence( final TypeWithinSegment other)
    {
      // A null value is used to denote the start of a sequence
      // and so is deemed to be in sequence
      if(other == null)
      {
        return true;
      }
      
      // Example: MID after START gives 1 - 0 = 1, in sequence; START after END gives 0 - 2 = -2,
      // out of sequence; END after END gives 0, and only MID may repeat, so it is false.
      final int orderChange = this.mOrder - other.mOrder;
      // in sequence when moving forward, or when a MID repeats
      return ( orderChange > 0) || ( (this == MID) && (orderChange == 0) );
    }
  }
  
    /**
     * Uses a start position of 0, so the stored start position equals the parsed duration.
     */
    public static TimedMetadata createFromMetadata(final String ymid, final String yseq, final String ytyp,
                                                   final String ydur)
    {
      return TimedMetadata.createFromMetadata(ymid, yseq, ytyp, ydur, 0);
    }
    
    /**
     * Only a null id is refused; the constructor cleans the id.
     */
    public static TimedMetadata createFromMetadata(final String yprg, final float startPosition)
    {
      if(yprg == null)
      {
        YoLog.e(Constant.getLogTag(), "yprg is null");
        return null;
      }
      
      return new TimedMetadata(yprg, startPosition);
    }
    
    public static TimedMetadata createFromMetadata(final String ymid, final String yseq, final String ytyp,
                                                       final String ydur, final float startPosition)
      {
        if(ymid == null)
        {
          YoLog.e(Constant.getLogTag(), "ymid is null");
          return null;
        }
        
        if(yseq == null)
        {
          YoLog.e(Constant.getLogTag(), "yseq is null");
          return null;
        }
        
        if(ytyp == null)
        {
          YoLog.e(Constant.getLogTag(), "ytyp is null");
          return null;
        }
        
        if(ydur == null)
        {
          YoLog.e(Constant.getLogTag(), "ydur is null");
          return null;
        }
        
        // The type is cleaned before lookup, so a key with the leading character stripped still
        // matches, and anything other than the three keys is refused.
        final String ytypClean = decodeString(ytyp);
        final TypeWithinSegment typeWithinSegment = TypeWithinSegment.getForKey( ytypClean);
        
        if(typeWithinSegment == null)
        {
          YoLog.e(Constant.getLogTag(), "Failed to interpret ytyp");
          return null;
        }
        
        final String yseqClean = decodeString(yseq);
        // yseq must split into exactly two colon-separated parts, number then count, so "2:4"
        // gives segment 2 of 4, while "2" or "2:4:1" is refused; a part that is not an integer
        // becomes Integer.MAX_VALUE rather than failing.
        final String[] yseqElems = yseqClean.split(":");
        
        if(yseqElems.length != 2)
        {
          YoLog.e(Constant.getLogTag(), "Failed to interpret yseq");
          return null;
        }
        
        final int segmentNumber = getIntegerFromString( yseqElems[0], Integer.MAX_VALUE);
        final int segmentCount  = getIntegerFromString( yseqElems[1], Integer.MAX_VALUE);
        
        final String ydurClean = decodeString(ydur);
        final Float ydurFloat = ConversionUtils.toFloat( ydurClean);
        // An unparsable duration becomes Float.MAX_VALUE and the start position is set to
        // MAX_VALUE too; otherwise, for example, startPosition 10 and ydur "5.0" give a stored
        // start position of 15.
        final float duration    = ( ydurFloat == null) ? Float.MAX_VALUE : ydurFloat;
        final float adjStartPos = ( duration == Float.MAX_VALUE) ? duration : startPosition + duration;
        
        // The duration is passed as the offset, and the media id is cleaned by the constructor.
        return new TimedMetadata( ymid, segmentNumber, segmentCount, typeWithinSegment, duration, adjStartPos);
      }
  
  public static TimedMetadata createFromId3Tags( final String yprg, final float startPosition)
  {
    return TimedMetadata.createFromMetadata(yprg, startPosition);
  }
  
  public static TimedMetadata createFromId3Tags(final String ymid, final String yseq, final String ytyp,
                                                final String ydur)
  {
    return TimedMetadata.createFromMetadata(ymid, yseq, ytyp, ydur);
  }
  
  public static TimedMetadata createFromId3Tags(final String ymid, final String yseq, final String ytyp,
                                                final String ydur, final float startPosition)
  {
    return TimedMetadata.createFromMetadata(ymid, yseq, ytyp, ydur, startPosition);
  }
  
  public static TimedMetadata createWithUpdatedTimestamp( final TimedMetadata prevMeta)
  {
    return new TimedMetadata( prevMeta);
  }
  
  /**
   * Uses the segment count as the segment number with type END, so the result's isLastInSequence
   * is true; media id, offset and start position are carried over.
   */
  public static TimedMetadata createFinalMetaFromMeta( final TimedMetadata meta)
  {
    return new TimedMetadata( meta.getMediaId(), meta.getSegmentCount(), meta.getSegmentCount(),
                              TypeWithinSegment.END, meta.getOffset(), meta.getStartPosition());
  }
  
  /**
   * Drops one leading character whose code is 3 when present; null and empty strings are returned
   * unchanged.
   */
  private static String decodeString(final String data)
  {
    String returnData = data;

    if ((data != null) && (data.length() > 0))
    {
      if (data.charAt(0) == 3)
      {
        returnData = data.substring(1);
      }
    }

    return returnData;
  }
  
  /**
   * Any parse failure, including null or out-of-range text, returns the fallback value instead of
   * throwing.
   */
  private static Integer getIntegerFromString(final String string, final Integer atThisIfUnparsable)
  {
    try
    {
      return Integer.valueOf(string);
    }
    catch (final Throwable throwable)
    {
      return atThisIfUnparsable;
    }
  }
    
    private final boolean mIsAdvert;
    private final String mMediaId;
    /**
     * For adverts this holds the duration given by the factory, while programme markers use 0.0.
     */
    private final double mOffset;
    private final String mProgrammeId;
    private final int mSegmentCount;
    private final int mSegmentNumber;
    private final double mStartPosition;
    /**
     * Creation time in milliseconds; it is left out of equals and hashCode, so a re-timestamped
     * copy still equals its source.
     */
    private final long mTimestamp;
    private final TypeWithinSegment mTypeWithinSegment;
    
    /**
     * Builds a programme marker, with the advert fields null or zero and no type within the
     * segment.
     */
    public TimedMetadata(final String programmeId, final double startPosition)
    {
      mIsAdvert = false;
      mMediaId  = null;
      mOffset   = 0.0;
      
      mProgrammeId = decodeString(programmeId);
      
      mSegmentCount    = 0;
      mSegmentNumber   = 0;
      mStartPosition   = startPosition;
      mTimestamp       = System.currentTimeMillis();
      mTypeWithinSegment = null;
      
      YoLog.d(YoLog.DEBUG_ID3TAG, Constant.getLogTag(), this.toString());
    }
    
    public TimedMetadata(final String mediaId, final int segmentNumber, final int segmentCount,
                              final TypeWithinSegment typeWithinSegment, final double offset,
                              final double startPosition)
    {
      mIsAdvert = true;
      
      mMediaId = decodeString( mediaId);
      mOffset = offset;
      
      mProgrammeId = null;
      
      mSegmentCount  = segmentCount;
      mSegmentNumber = segmentNumber;
      mStartPosition = startPosition;
      mTimestamp = System.currentTimeMillis();
      
      mTypeWithinSegment = typeWithinSegment;
      
      YoLog.d(YoLog.DEBUG_ID3TAG, Constant.getLogTag(), this.toString());
    }
    
    /**
     * Copies every field except the timestamp, which is taken fresh; ids are copied as already
     * cleaned and are not cleaned again.
     */
    private TimedMetadata( final TimedMetadata otherMeta)
    {
      mIsAdvert = otherMeta.mIsAdvert;
      
      mMediaId = otherMeta.mMediaId;
      mOffset = otherMeta.mOffset;
      
      mProgrammeId = otherMeta.mProgrammeId;
      
      mSegmentCount  = otherMeta.mSegmentCount;
      mSegmentNumber = otherMeta.mSegmentNumber;
      mStartPosition = otherMeta.mStartPosition;
      mTimestamp = System.currentTimeMillis();
      
      mTypeWithinSegment = otherMeta.mTypeWithinSegment;
      
      YoLog.d(YoLog.DEBUG_ID3TAG, Constant.getLogTag(), this.toString());
    }
    
    @Override
    public int compareTo( final TimedMetadata another)
    {
      // Orders by start position alone, so two different markers at the same position compare as
      // 0.
      return Double.compare(mStartPosition, another.mStartPosition);
    }
    
    @Override
    public boolean equals( final Object obj)
    {
      if(obj == null)
      {
        return false;
      }
      
      if(this == obj)
      {
        return true;
      }
      
      if(getClass() != obj.getClass())
      {
        return false;
      }
      
      final TimedMetadata other = (TimedMetadata) obj;
      
      if(mIsAdvert != other.mIsAdvert)
      {
        return false;
      }
      
      if(mMediaId == null)
      {
        if(other.mMediaId != null)
        {
          return false;
        }
      }
      else if(!mMediaId.equals( other.mMediaId))
      {
        return false;
      }
      
      // Doubles are compared by bit pattern, matching hashCode, so NaN equals NaN while 0.0 and
      // -0.0 differ.
      if(Double.doubleToLongBits( mOffset) != Double.doubleToLongBits( other.mOffset))
      {
        return false;
      }
      
      if(mProgrammeId == null)
      {
        if(other.mProgrammeId != null)
        {
          return false;
        }
      }
      else if(!mProgrammeId.equals( other.mProgrammeId))
      {
        return false;
      }
      
      if(mSegmentCount != other.mSegmentCount)
      {
        return false;
      }
      
      if(mSegmentNumber != other.mSegmentNumber)
      {
        return false;
      }
      
      if(Double.doubleToLongBits( mStartPosition) != Double.doubleToLongBits( other.mStartPosition))
      {
        return false;
      }
      
      if(mTypeWithinSegment != other.mTypeWithinSegment)
      {
        return false;
      }
      
      return true;
    }
    
    public String getMediaId()
    {
      return mMediaId;
    }
    
    public double getOffset()
    {
      return mOffset;
    }
    
    public String getProgrammeId()
    {
      return mProgrammeId;
    }
    
    public int getSegmentCount()
    {
      return mSegmentCount;
    }
    
    public int getSegmentNumber()
    {
      return mSegmentNumber;
    }
    
    public double getStartPosition()
    {
      return mStartPosition;
    }
    
    public long getTimestamp()
    {
      return mTimestamp;
    }
    
    public TypeWithinSegment getTypeWithinSegment()
    {
      return mTypeWithinSegment;
    }
    
    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      
      result = (prime * result) + (mIsAdvert ? 1231 : 1237);
      result = (prime * result) + ((mMediaId == null) ? 0 : mMediaId.hashCode());
      long temp = Double.doubleToLongBits( mOffset);
      result = (prime * result) + (int) (temp ^ (temp >>> 32));
      result = (prime * result) + ((mProgrammeId == null) ? 0 : mProgrammeId.hashCode());
      result = (prime * result) + mSegmentCount;
      result = (prime * result) + mSegmentNumber;
      temp = Double.doubleToLongBits( mStartPosition);
      result = (prime * result) + (int) (temp ^ (temp >>> 32));
      result = (prime * result) + ((mTypeWithinSegment == null) ? 0 : mTypeWithinSegment.hashCode());
      
      return result;
    }
    
    public boolean isAdvert()
    {
      return mIsAdvert;
    }
    
    /**
     * A repeated START or END for the same media id and segment counts as a duplicate, but a
     * repeated MID never does, since several MID markers in one segment are in sequence; a null
     * previous marker gives false.
     */
    public boolean isDuplicate( final TimedMetadata prevMeta)
    {
      return (prevMeta != null) && mMediaId.equals( prevMeta.mMediaId)
             && (mSegmentNumber == prevMeta.mSegmentNumber) && (mTypeWithinSegment == prevMeta.mTypeWithinSegment)
             && (mTypeWithinSegment != TypeWithinSegment.MID);
    }
    
    public boolean isFirstInSequence()
    {
      return (mTypeWithinSegment == TypeWithinSegment.START) && (mSegmentNumber == 1);
    }
    
    public boolean isInSequence( final TimedMetadata prevMeta)
    {
      // A null value is used to denote the start of a sequence
      // and so is deemed to be in sequence
      if(prevMeta == null)
      {
        return true;
      }
      
      // When the media item changes, only START of segment 1 counts as in sequence.
      if(!mMediaId.equals( prevMeta.mMediaId))
      {
        return this.isFirstInSequence();
      }
      
      // Example: previous segment 2 END and this segment 3 START give a change of 1, in sequence;
      // within one segment the type order decides, and any move back to an earlier segment is out
      // of sequence.
      final int segmentChange = mSegmentNumber - prevMeta.mSegmentNumber;
      
      return (segmentChange == 0) ? mTypeWithinSegment.isInSequence( prevMeta.mTypeWithinSegment)
                                  : (segmentChange > 0);
    }
    
    public boolean isLastInSequence()
    {
      return (mTypeWithinSegment == TypeWithinSegment.END) && this.isLastSegment();
    }
    
    public boolean isLastSegment()
    {
      // True when the number reaches the count, for example 4 of 4; an unparsed number, stored as
      // MAX_VALUE, matches only an unparsed count.
      return mSegmentNumber == mSegmentCount;
    }
    
    @Override
    public String toString()
    {
      return this.isAdvert() ? ( "AdvertMetadata [ @" + String.format("%.1f", mStartPosition) + " / " + mMediaId
                                 + " / " + mSegmentNumber + ":" + mSegmentCount + " / " + mTypeWithinSegment
                                 + ":" + String.format("%.1f", mOffset) + " ]")
                             : ( "ProgrammeMetadata [ @" + String.format("%.1f", mStartPosition)
                                 + " / " + mProgrammeId + " ]");
    }
}
