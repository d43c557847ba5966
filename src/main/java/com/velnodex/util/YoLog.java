package com.velnodex.util;

import android.util.Log;

/**
 * Provides Logging with hooks to disable/enable various producer streams
 */
public final class YoLog
{
    /** Main server init */
    public static final int DEBUG_SERVER_INIT   = 0x01;

    /** Proxy init */
    public static final int DEBUG_PROXY_INIT    = 0x02;

    /** Long polling & caching */
    public static final int DEBUG_POLLING       = 0x04;

    /** Raw XML debug of served playlists */
    public static final int DEBUG_RAW_XML       = 0x08;

    /** VPAID, VAST, dispatch, etc. */
    public static final int DEBUG_REPORTS       = 0x10;

    /** ID3Tag parse/inject & conversions */
    public static final int DEBUG_ID3TAG        = 0x20;

    /** Parsing of internal structures */
    public static final int DEBUG_PARSING       = 0x40;

    /** Errors related to heartbeat state machine */
    public static final int DEBUG_HEARTBEAT_STATE = 0x80;

    /** Special filler component for testing*/
    public static final int DEBUG_FILLER        = 0x200;

    /** Lifecycle messages */
    public static final int DEBUG_LIFECYCLE     = 0x100;

    /** Errors related to the watchdog thread */
    public static final int DEBUG_WATCHDOG      = 0x400;

    /** Show all HTTP req/response */
    public static final int DEBUG_HTTP          = 0x800;

    /**
     * DEBUG_ALL (0x1FFF) covers every bit from 0x01 through this one.
     */
    public static final int DEBUG_PLAYBACK_STATE = 0x1000;

    /** All */
    public static final int DEBUG_ALL          = 0x1FFF;

    /**
     * Public and mutable bitmask. It gates only d and i. With the default 0, both are silent,
     * while e and w always log.
     */
    public static int DEBUG_FLAGS = 0;

    /**
     * Sends a debug message
     * @param cat message category
     * @param prepend method & line number (potentially)
     * @param msg actual message
     */
    static public void d(int cat, String prepend, String msg)
    {
        // Logs if any bit of cat is set in DEBUG_FLAGS. All categories are positive, so > 0 works
        // as a nonzero test.
        if ((DEBUG_FLAGS & cat) > 0)
        {
            Log.d(prepend, msg);
        }
    }

    /**
     * Sends an error message
     * @param prepend method & line number (potentially)
     * @param msg actual message
     */
    static public void e(String prepend, String msg)
    {
        Log.e(prepend, msg);
    }

    /**
     * Sends an error message
     * @param prepend method & line number (potentially)
     * @param msg actual message
     * @param error a throwable to associate with the event
     */
    static public void e(String prepend, String msg, Throwable error)
    {
        Log.e(prepend, msg, error);
    }

    /**
     * Sends an info message
     * @param cat message category
     * @param prepend method & line number (potentially)
     * @param msg actual message
     */
    static public void i(int cat, String prepend, String msg)
    {
        if ((DEBUG_FLAGS & cat) > 0)
        {
            Log.i(prepend, msg);
        }
    }

    /**
     * Sends a warning message
     * @param prepend method & line number (potentially)
     * @param msg actual message
     */
    static public void w(String prepend, String msg)
    {
        Log.w(prepend, msg);
    }

    /**
     * Sends a warning message
     * @param prepend method & line number (potentially)
     * @param msg actual message
     * @param error a throwable to associate with the event
     */
    static public void w(String prepend, String msg, Throwable error)
    {
        Log.w(prepend, msg, error);
    }
}
