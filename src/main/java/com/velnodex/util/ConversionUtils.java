package com.velnodex.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility for conversions
 *
 */
public class ConversionUtils
{
    private static final char[] HEX_CHAR = {'0', '1', '2', '3', '4',
                                    '5', '6', '7','8', '9', 'a',
                                    'b', 'c', 'd', 'e', 'f'};
    /**
     * Convert a Time String to milliseconds.
     *
     * @param time Input time string in the HH:MM:SS.mmm format
     * @return The equivalent time in milliseconds
     */
    static public int timeStringtoMillis(String time)
    {
        if (TextUtils.isEmpty(time))
        {
            return 0;
        }

        // Anything that is not exactly three colon-separated parts is read as plain seconds, so
        // "12.5" gives 12500. Unparsable input gives 0.
        String[] components = time.split(":");
        if (components.length != 3)
        {
            YoLog.w(Constant.getLogTag(), "Badly formed time string in VAST/VMAP:" + time);
            Double val = ConversionUtils.toDouble(time);
            return val != null ? (int)(val * 1000) : 0;
        }
        Integer hours = ConversionUtils.toInteger(components[0]);
        Integer minutes = ConversionUtils.toInteger(components[1]);
        Integer seconds = 0;
        Integer milliseconds = 0;
        // Without a fraction, the milliseconds are 0. The fraction is read to three digits, so
        // "01.500" and "01.5" both add 1500 ms.
        String[] smallestcomponents = components[2].split("\\.");
        if (smallestcomponents.length != 2)
        {
            YoLog.w(Constant.getLogTag(), "no milliseconds in time string in VAST/VMAP:" + time);
            seconds = ConversionUtils.toInteger(components[2]);
            milliseconds = 0;
        }
        else
        {
            seconds = ConversionUtils.toInteger(smallestcomponents[0]);
            milliseconds = ConversionUtils.toInteger((smallestcomponents[1] + "00").substring(0, 3));
        }

        // If any part is not an integer, the whole result is 0, not a partial sum.
        if (null == hours || null == minutes || null == seconds || null == milliseconds)
        {
            YoLog.w(Constant.getLogTag(), "Badly formed time string in VAST/VMAP:" + time);
            return 0;
        }

        // "01:02:03.004" gives 3600000 + 120000 + 3000 + 4 = 3723004. The int overflows beyond
        // about 596 hours.
        return (hours * 3600000) + (minutes * 60000) + (seconds * 1000) + milliseconds;
    }

    /**
     * Converts milliseconds back to a time String.
     * The time string is (ignoring any error) in the HH:MM:SS:mmm format
     * @param millis millisecond time
     * @return The time string in the required format
     */
    static public String millisToTimeString(long millis)
    {
        // Hours wrap modulo 24, and milliseconds follow a colon, not a dot. 3723004 gives
        // "01:02:03:004", which timeStringtoMillis does not read back the same way.
        long second = (millis / 1000) % 60;
        long minute = (millis / (1000 * 60)) % 60;
        long hour = (millis / (1000 * 60 * 60)) % 24;
        long millisecond = millis % 1000;

        return String.format("%02d:%02d:%02d:%03d", hour, minute, second, millisecond);
    }

    /**
     * Convert a string to a Double.
     * @param string The input string
     * @return The double object corresponding to the string,
     * or null if the conversion fails
     */

    static public Double toDouble(String string)
    {
        try
        {
            // Catching Exception covers both null and unparsable input, which give null.
            return Double.parseDouble(string);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Convert a string to a Float
     * @param string The input string
     * @return The float object corresponding to the string,
     * or null if the conversion fails
     */
    static public Float toFloat(String string)
    {
        try
        {
            return Float.parseFloat(string);
        }
        catch (Exception e)
        {
            return null;
        }
    }


    /**
     * Convert a byte array into a hex String
     * @param bytes byte array to convert
     * @return Hex representation of the byte array
     */
    static public String toHexString(byte[] bytes)
    {
        final int byteLength = 2;
        final int bitsInByte = 4;
        final int bitsInHalfByte = 0x000F;
        int i = 0;

        // Each byte yields two lowercase characters, high nibble first, so the output is twice the
        // input length.
        StringBuilder sb = new StringBuilder(bytes.length * byteLength);
        for (byte bite : bytes)
        {
            // A negative byte sign-extends when shifted, and the mask keeps only the low four
            // bits. (byte)0xAB gives "ab".
            i = bite >> bitsInByte & bitsInHalfByte;
            sb.append(HEX_CHAR[i]);
            i = bite & bitsInHalfByte;
            sb.append(HEX_CHAR[i]);
        }
        return sb.toString();
    }

    /**
     * Convert a string to an Integer
     * @param string The input string
     * @return The Integer object corresponding to the string,
     * or null if the conversion fails
     */
    static public Integer toInteger(String string)
    {
        try
        {
            return Integer.parseInt(string);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Convert a string to an Long
     * @param string The input string
     * @return The Long object corresponding to the string,
     * or null if the conversion fails
     */
    static public Long toLong(String string)
    {
        try
        {
            return Long.parseLong(string);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Convert a string to a Boolean
     * @param string The input string
     * @return The Boolean object corresponding to the string,
     * or null if the conversion fails
     */
    static public Boolean toBoolean(String string)
    {
        try
        {
            // parseBoolean gives true only for "true" in any case. Every other input, including
            // null, gives false.
            return Boolean.parseBoolean(string);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private ConversionUtils()
    {
        /* mute constructor */
    }

    /**
     * Extract a String from the XML being parsed.
     *
     * @param element the element to look for
     * @param data in which to look for the element
     * @return The parsed string
     */

    static public List<String> stringsBetweenElement(String element, String data)
    {
        Pattern pattern;
        Matcher matcher;
        List<String> matched = null;

        // The element name goes into the regex unquoted, so metacharacters in it take effect. Each
        // match is non-greedy and trimmed of surrounding whitespace, so "<A x='1'> hi </A>" gives
        // "hi". With no match, the list is empty.
        pattern = Pattern.compile("<" + element + "[^>]*>[\\s]*([\\s\\S]*?)[\\s]*<\\/" + element + ">");
        matcher = pattern.matcher(data);
        matched = new ArrayList<String>();
        while (matcher.find())
        {
            matched.add(matcher.group(1));
        }
        return matched;
    }
}
