/*
 * Holds shared network settings (redirect limit, timeouts in milliseconds, the system http.agent
 * user agent), request failure codes with numeric values, and a log tag builder that reads the
 * caller's stack frame.
 */
package com.velnodex.util;

/**
 * Utility class containing constants.
 * 
 */
public class Constant
{
     // error codes
    public enum ResponseErrorCode
    {
        NONE,
        ERR_MALFORMED_URL, 
        ERR_CONNECTION_FAILED, 
        ERR_UNRESOLVABLE_HOST,  
        ERR_READ_TIMEOUT, 
        ERR_READ_STREAM;

        /**
         * Failures share numbers: connection failure and unresolvable host both give -1, read
         * timeout and stream failure both give -2, so the number cannot tell them apart; NONE
         * gives 0.
         */
        public int getValue()
        {
            switch(this)
            {
                case ERR_MALFORMED_URL:
                    return -3; 
                case ERR_CONNECTION_FAILED:
                    return -1; 
                case ERR_UNRESOLVABLE_HOST: 
                    return -1;
                case ERR_READ_TIMEOUT:
                    return -2;
                case ERR_READ_STREAM:
                    return -2;
                case NONE: 
                default:
                    return 0;
            }
        }
    }
    
    // max number of http redirects
    public static final int MAX_NUM_REDIRECTS = 3;
    
    // timeouts
    public static final int CONNECTION_TIMEOUT = 5000;
    public static final int READ_TIMEOUT = 5000;
    public static final int REQUEST_TIMEOUT = 15000;
    
    // user agent property string
    public static final String USER_AGENT = System.getProperty("http.agent");

    private static final boolean VERBOSE_TAG = true;
    
    private Constant()
    {
        // dummy to prevent instances
    }
    
    /**
     * Get caller info for Log
     * @return An approximately suitable string for logging.
     */
    public static String getLogTag()
    {
        Throwable stack = new Throwable().fillInStackTrace();
        StackTraceElement[] trace = stack.getStackTrace();

        return "YoUtil:" +  
                trace[1].getFileName() + '.'
                + trace[1].getMethodName() + ':'
                + trace[1].getLineNumber();
    }
}
