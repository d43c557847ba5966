package com.velnodex.android.admanagement.sample.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

import java.io.ByteArrayInputStream;

public class Constant
{
    private static final boolean VERBOSE_TAG = true;
    public static final String USER_AGENT = "DemoSamplePlayer";

    /*********************************************************************************
     * TEST STREAMS
     */    
    // VOD Stream
    public static final String VIDEO_URL_VOD = "http://csm.media.example/csm/access/156611618/c2FtcGxlL21hc3Rlci5tM3U4";
    // LIVE Stream
    public static final String VIDEO_URL_LIVE = "http://csm.media.example/csm/extlive/demo02,hlssample.m3u8?yo.br=true&yo.ac=true";
    public static final String VIDEO_URL_LIVE_PAUSE = "http://csm-stg.media.example/csm/live/525841198.m3u8?yo.ac=true";
    public static final String VIDEO_URL_NLSO = "https://nlso.media.example/access/event/latest/110611066?promo=130805986";

    static final int POLLING_FREQUENCY = 250; /*!< Frequency of report updates */
    /**
     * One meter shared across the whole process, so bandwidth estimates carry over between
     * players.
     */
    public static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();

    private Constant() {}

    /**********************************************************************************************//**
     * Create a bitmap from raw bmp/jpg/png data
     * 
     * @param data The encoded bitmap data
     * 
     * @return The created bitmap, null if unsuccessfull
     **************************************************************************************************/
    public static Bitmap bytesToBitmap(byte[] data)
    {
        ByteArrayInputStream in = null;
        
        try
        {
            in = new ByteArrayInputStream(data);
            // decodeStream returns null rather than throwing for data it cannot decode, so a null
            // result here does not always mean the catch ran.
            return BitmapFactory.decodeStream(in);
        }
        catch (Exception ex)
        {
            Log.i(getLogTag(), "Unable to generate a bitmap: " + ex.getMessage());
            return null;
        }
        finally
        {
            // Closing a ByteArrayInputStream releases nothing, but the close stays guarded so that
            // a null data array, which throws in the constructor, never reaches it.
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (Exception e) {}
            }
        }
    }

    /**********************************************************************************************//**
     * Utility method for converting from milliseconds to a human readable string 
     * 
     * @param milliseconds Length in milliseconds
     * 
     * @return String representing length in format H:MM:SS
     **************************************************************************************************/
    public static String getDurationText(long milliseconds) 
    {
        // Seconds and minutes wrap at their unit boundary, hours do not: 90,061,000 ms gives
        // 25:01:01.
        long seconds = (int) (milliseconds / 1000) % 60 ;
        long minutes = (int) ((milliseconds / (1000*60)) % 60);
        long hours   = milliseconds / (1000*60*60);
    
        return String.format("%d:%02d:%02d", hours, minutes, seconds);
    }
    
    /**********************************************************************************************//**
     * Build a log tag identifying the caller
     * 
     * @return Log tag with filename, method name and line number of the caller
     **************************************************************************************************/
    public static String getLogTag()
    {
        Throwable tb = new Throwable().fillInStackTrace();
        StackTraceElement[] ste = tb.getStackTrace();

        // Index 1 is the caller, because index 0 is this method itself; calling this through
        // another helper would tag the helper instead of the real caller.
        return "YoUtil:" + ste[1].getFileName() + "." + ste[1].getMethodName() + ":" + ste[1].getLineNumber();
    }
}
