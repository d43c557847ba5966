package com.velnodex.android.hls.analytic;

public class Constant
{
    private static final boolean VERBOSE_TAG = true;

    /*!< Pre-parsing network error codes (all negative) */
    /**
     * < This code is returned when the connection is refused and should be considered a signal that either:
     * <ol>
     * <li>The stream has stopped</li>
     * <li>A network connection is NOT available</li>
     * </ol>
     * */
    public static final int CONNECTION_ERROR    = -1; 
    public static final int CONNECTION_TIMEOUT  = -2; /*!< This code is returned when a connect attempt is not answered in a timely manner */
    public static final int MALFORMED_URL       = -3; /*!< This code is returned when the url does not conform the format required by HTTP */
    public static final int USING_SECONDARY_URL     = -12; /*!< This code is returned when a secondary url retrieved the information */
    public static final int NO_LIVEPAUSE        = -11; /*!< This code is returned when the properties in the VMAP do not contain live-pause data */
    
    static final int MIN_INTRASEGMENT_TIMEOUT   = 2500; /*!< Minimum wait size */
    static final int HEARTBEAT_RANGE            = 1000; /**< Heartbeat range constant */
    static final int EVENT_CUEPOINT_TOL         = 10; /*!< Event cuepoint tolerance */

    public static final String ERROR_UNDEFINED      = "900";
    public static final String ERROR_XMLPARSING     = "100";
    public static final String ERROR_VERSIONNOTSUPPORTED = "102";
    public static final String ERROR_LINEAR         = "400";
    public static final String ERROR_NONLINEAR      = "500";
    public static final String ERROR_NONLINEARRESOURCE  = "502";
    public static final String ERROR_VPAID          = "901";
    /**
     * This value is negative like the network error codes above, but it lies below MALFORMED_URL,
     * so isNetworkResultCode is false for it.
     */
    public static final int NON_VELNODEX_URL = -10;

    private Constant() {}

    /**********************************************************************************************//**
     * Build a log tag identifying the caller
     * 
     * @return Log tag with filename, method name and line number of the caller
     **************************************************************************************************/
    public static String getLogTag()
    {
        Throwable tb = new Throwable().fillInStackTrace();
        StackTraceElement[] ste = tb.getStackTrace();
        
        // Index 1 of the stack trace is the method that called getLogTag; the fields are
        // colon-separated, unlike the sample tag, which puts a dot between file and method.
        return "YoAdManagement:" + ste[1].getFileName() + ":" + ste[1].getMethodName() + ":" + ste[1].getLineNumber();
    }

    /**********************************************************************************************//**
     * @brief   See if a response code is a network error or server generated
     * @param   code : Android HTTP response code
     * @return  true if the status code is HTTP classified (6xx, 5xx, 4xx, 3xx, 2xx, 1xx)
     **************************************************************************************************/
    public static boolean isHTTPResultCode(int code) { return code > 0; }

    /**********************************************************************************************//**
     * @brief   See if a negative response code is due to network and unable to analyse HTTP/HLS data
     * @param   code : Android HTTP response code
     * @return  true if we got a status code while doing network but cannot decode HTTP response
     **************************************************************************************************/
    public static boolean isNetworkResultCode(int code) { return code >= MALFORMED_URL && code < 0; }
}
