/* Stand-in for the Youbora lib6 analytics library, which is not served: only what the sample app and VelnodexAdapter call. */
package com.npaw.youbora.lib6;

public final class YouboraLog
{
    public enum Level
    {
        VERBOSE
    }

    private static Level sDebugLevel;

    private YouboraLog() {}

    public static void setDebugLevel(Level level)
    {
        sDebugLevel = level;
    }
}
