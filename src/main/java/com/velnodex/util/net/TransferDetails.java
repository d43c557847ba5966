package com.velnodex.util.net;

import com.velnodex.util.Constant;

/**
 * This class holds the details of a HTTP URL transmission into and out of the Velnodex SDK Proxy.
 * <br><br>
 * For HLS this is a HTTP interception of transmissions between an application specific media player
 * and a HTTP content origin server.
 * <br><br>
 * For DASH this are the HTTP transmissions from an application specific media player and a MPD origin
 * server.
 * 
 */
public class TransferDetails {

	/**
	 * Mimetype for ts media.
	 */
	protected  static final String contentTypeSegmentTS   = "video/mp2t";
	
	/**
	 * Mimetype for m3u media playlist.
	 */
	protected  static final String contentTypeMediaPl     = "application/x-mpegurl";
	
	/**
	 * Alternate mimetype for m3u media playlist.
	 */
	protected  static final String contentTypeMediaPlAlt  = "application/vnd.apple.mpegurl";
	
	
	
	/** 
	 * Indicates the result of validation 
	 */
	public enum ContentValidation { 
		/** OK status.*/
		NO_ERROR,
		
		/** Errornous status.*/
		NON_NUMERIC_MSN,
		
		/** Errornous status.*/
		NON_NUMERIC_DSN,
		
		/** Errornous status.*/
		EXT_INF_MISSING,// Failed to find EXT-IFN tag in the media playlist
		
		/** Errornous status.*/
		KEY_REGEX,      // Parsing HLS key tag problem
		
		/** Errornous status.*/
		KEY_URL_REGEX,  // Parsing HLS key tag problem
		
		/** Errornous status.*/
		URL_REGEX,      // Parsing URL problem
		;  
		}

	/** 
	 * The type of content in a transmission.
	 */
	public enum Type {
		/** A master playlist.*/
		MASTER_PLAYLIST,
		
		/** A media playlist.*/
		MEDIA_PLAYLIST,
		
		/** A media segment.*/
		SEGMENT,
		
		/** An unknown type.*/
		UNKNOWN
		}

	/** The length of the content in bytes. 
	 */
    private final int mSize;
    
    /** The status of the response. 
     */
    private final int mStatus;
    
    /** The HLS level.
     */
    private final int mLevel;
    
    /** The HLS target duration.
     */
    private final int mTargetDuration;
    
    /** The HLS media sequence number.
     */
    private final int mMediaSequenceNumber;
    
    /** The HLS number of segments.
     */
    private final int mSegmentCount;
    
    /** The elapsed time in millis.
     */
    private final long mElapsed;
    
    /** The URL of the transmission. 
     */
    private final String mUrl;
    
    /** The type of content in this transmission. 
     */
    private final Type mType;

    /** The content validation result of this transmission. 
     */
    private final ContentValidation mValidationError;

    /** The type of error in this transmission. 
     */
    private Constant.ResponseErrorCode mError;

    /**
	 * The constructor.
	 *
	 * @param url specifies the URL of the transmission.
	 * @param type specifies {@link TransferDetails.Type} details.
	 * @param status specifies the status of the transmission.
	 * @param error specifies the error of the transmission, NONE if no error was encountered.
     * @param length specifies the length of the transmission.
     * @param elapsed specifies the number of millis.
     * @param level specifies the level.
     * @param targetDuration specifies the targetDuration.
     * @param mediaSequenceNumber specifies the mediaSequenceNumber.
     * @param segmentCount specifies the segmentCount.
     * @param err specifies the TransferDetails.ContentValidation error.
	 */
    public TransferDetails (String url, Type type, int status, Constant.ResponseErrorCode error, int length, long elapsed, int level, 
    		                int mediaSequenceNumber, int segmentCount, int targetDuration, ContentValidation err) {
    	mElapsed     = elapsed;
    	mLevel       = level;
    	mMediaSequenceNumber = mediaSequenceNumber;
    	mSegmentCount = segmentCount;
    	mSize        = length;
    	mStatus      = status;
    	mError       = error;
    	mTargetDuration = targetDuration;
    	mType        = type;
    	mUrl         = url;
    	mValidationError = err;
    }

    /** General convenience method to try and determine the content type.
     */
    static Type contentTypeToType(final String contentType) {
    	// Throws if contentType is null, for example when a response has no Content-Type header.
    	final String s = contentType.toLowerCase();
    	
    	// contains() is used so that parameters like "; charset=..." after the mime type still
    	// match.
    	if (s.contains(contentTypeMediaPl)) {
    		return Type.MEDIA_PLAYLIST;
    	}
    	else if (s.contains(contentTypeMediaPlAlt)) {
    		return Type.MEDIA_PLAYLIST;
    	}
    	else if (s.contains(contentTypeSegmentTS)) {
    		// default for segment
    		return Type.SEGMENT;
    	}

    	// Any content type that is not a playlist, including the TS type matched above, is treated
    	// as a segment. This method never returns MASTER_PLAYLIST or UNKNOWN.
    	return Type.SEGMENT;
    }
    
    
    /**
     * Get the bits per second.
     *
     * @return the average size of the transmission per second. 
     */
    public long getBitsPerSecond() {
    	// Bytes are converted to bits and milliseconds to seconds. For example, 250000 bytes in
    	// 500 ms gives 250000 * 8000 / 500 = 4000000 bps. The long literal prevents int overflow,
    	// and an elapsed time of zero returns 0 instead of dividing by zero.
    	return mElapsed == 0 ? 0 : (mSize * 8000L) / mElapsed;
    }

    
    /**
     * Get the ContentValidation error type.
     *
     * @return the ContentValidation error type.
     */
    public TransferDetails.ContentValidation getValidationError() {
    	return mValidationError;
    }

    
    /**
     * Get the elapsed time in millis.
     *
     * @return the elapsed time in millis.
     */
    public long getElapsed() {
    	return mElapsed;
    }

    
    /**
     * Get the HLS level of the transmission.
     *
     * @return the HLS level, -1 indicates unspecified. 
     */
    public int getLevel() {
    	return mLevel;
    }

    
    /**
     * Get the media sequence number.
     * @return the media sequence number, -1 indicates unspecified. 
     */
    public int getMediaSequenceNumber() {
    	return mMediaSequenceNumber;
    }


    /**
     * Get the {@link com.velnodex.util.Constant.ResponseErrorCode}.
     * @return the {@link com.velnodex.util.Constant.ResponseErrorCode}.
     */
    public Constant.ResponseErrorCode getResponseErrorCode() {
    	return  mError;
    }

    
    /**
     * Get the number of segments.
     * @return the number of segments, -1 indicates unspecified. 
     */
    public int getSegmentCount() {
    	return mSegmentCount;
    }

    
    /**
     * Get the size, in bytes, of the transmission.
     *
     * @return the size, in bytes of the transmission.
     */
    public int getSize() {
    	return mSize;
    }
    
    
    /**
     * Get the status of the transmission.
     *
     * @return the status of the transmission. 
     */
    public int getStatus() {
    	return mStatus;
    }
    
    
    /**
     * Get the target duration of the transmission.
     *
     * @return the target duration of the transmission. 
     */
    public int getTargetDuration() {
    	return mTargetDuration;
    }

    
    /**
     * Get the {@link TransferDetails.Type}.
     *
     * @return the type of Type.
     * @see {@link TransferDetails.Type}
     */
    public Type getType() {
    	return mType;
    }

    
    /**
     * Get the transmission URL.
     *
     * @return the transmission URL.
     */
    public String getUrl() {
    	return mUrl;
    }    
    
    
    /**
     * Get whether or not the transmission failed. That is, following are failures, a) response is not 2xx or 3xx
     * or b) there is a specified {@link com.velnodex.util.Constant.ResponseErrorCode}.
     *
     * @return true if the send/response failed, otherwise false.
     */
    public boolean isError() {
    	// Status -1, used for transfers that never got a response, always counts as an error, as
    	// does any code in the 1xx or 4xx and above range.
    	return  mStatus < 200 
    	     || mStatus >= 400
    	     || mError != Constant.ResponseErrorCode.NONE;
    }
    
    
    /**
	 * Get the transmission as a human readable string.
     */
    @Override
    public String toString() {
        return "TransferDetails [url: " + mUrl + ", type: " + mType + ", status: " + mStatus + 
               ", size: " + mSize + ", elapsed: " + mElapsed + ", bps: " + getBitsPerSecond() + ", level: " + mLevel +
               ", mediaSequenceNumber: " + mMediaSequenceNumber + ", segmentCount:" + mSegmentCount + ", ErrorCode: " 
        	   + mError + ", targetDuration: " + mTargetDuration + ", contentValidation: " + mValidationError + "]";
    }
}
