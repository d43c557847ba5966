/*
 * Walks an HLS master playlist line by line and builds a PlaylistPayload from it. URI lines and
 * the URI attribute of media tags are resolved against a base prefix, and other tags are gathered
 * into a metadata map that supplies the analytics and pause URLs. The first variant URI supplies
 * the jsessionid and host, and the location is then rebuilt from the playback URL's scheme, port,
 * path and query with that host. Input without #EXT-X-STREAM-INF, or without a parsable playback
 * URL or variant host, gives null.
 */
package com.velnodex.android.xml;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.velnodex.android.hls.analytic.Constant;
import com.velnodex.util.YoLog;
import com.velnodex.util.net.HttpConnection;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites an HLS master playlist so every URI is absolute and extracts the session and Velnodex
 * URLs from it.
 */
public class HlsManifestParser
{
    // Constants
    private static final int INTER_SEGMENT_TIMEOUT_HLS = 2600;
    /**
     * Captures the session id after ;jsessionid= up to any query, so v.m3u8;jsessionid=ab12?x=1
     * gives ab12.
     */
    private static final Pattern JSESSION_PATTERN = Pattern.compile( ";jsessionid=([^?]+)" );
    /**
     * Matches the first line that does not start with '#'.
     */
    private static final Pattern URL_PATTERN = Pattern.compile( "(?ms)^([^#].+?)$" );
    /**
     * Takes everything up to the last slash that comes before any ';' or '?', so
     * /a/b/m.m3u8;jsessionid=x gives /a/b/.
     */
    private static final Pattern NEG_M3U8_PATTERN = Pattern.compile( "^([^;?]*/)" );

    public static PlaylistPayload parse( String playbackUrl, String hlsManifest, String urlPrefix )
    {
        String master_prefix = urlPrefix;
        // With no prefix given, one is derived from the playback URL; if nothing matches it stays
        // empty and URI lines are left unresolved.
        if (TextUtils.isEmpty(master_prefix))
        {   // Try to extract location based url from playback url
            master_prefix = "";
            Matcher pm = URL_PATTERN.matcher(playbackUrl);
            if (pm.find())
            {
                pm = NEG_M3U8_PATTERN.matcher(pm.group(1));
                if (pm.find())
                {
                    master_prefix = pm.group(1);
                }
            }
        }

        // Intermediate Results
        Map<String, String> metadata = new HashMap<>();
        // Only master playlists are handled; a media playlist returns null.
        boolean is_master = hlsManifest.contains("#EXT-X-STREAM-INF:");
        if (is_master)
        {
            StringBuilder string_builder = new StringBuilder();
            String jsessionid = null;
            String domain = null;
            // Splitting on one or more line breaks drops blank lines, and every kept line is
            // joined back with a single newline.
            for (String line : hlsManifest.split("\\r?\\n+"))
            {
                if (line.startsWith("#"))
                {
                    int colon_idx = line.indexOf(':');
                    if (colon_idx != -1)
                    {

                        // Get the part following the colon
                        String value_str = line.substring(colon_idx + 1);
                        // Tags whose name contains MEDIA or STREAM may carry a URI attribute. All
                        // other tags with a colon go into metadata keyed by their name, and tags
                        // without a colon are copied unchanged.
                        if (line.substring(0, colon_idx).contains("MEDIA") || line.substring(0, colon_idx).contains("STREAM"))
                        {
                            // X-STREAM tags are passed through unchanged
                            if (!line.substring(0, colon_idx).contains("X-STREAM"))
                            {
                                // Splits the attribute list into NAME=value pairs, where a value
                                // is either quoted or runs to the next comma. For example,
                                // TYPE=AUDIO,URI="a.m3u8" gives TYPE=AUDIO and URI="a.m3u8", with
                                // the quotes kept.
                                String regEx = "(?:,?)([A-Z0-9-]+?)[=](\".*?\"|[^\",]+)(?=,|\\s*$)";
                                Pattern pattern = Pattern.compile(regEx, Pattern.MULTILINE);
                                Matcher matcher = pattern.matcher(value_str);
                                Map<String, String> attributes = new HashMap<>();
                                while (matcher.find())
                                {
                                    if (matcher.groupCount() == 2)
                                    {
                                        attributes.put(matcher.group(1), matcher.group(2));
                                    }
                                }

                                boolean matched = false;
                                if (attributes.size() > 0)
                                {
                                    for (Map.Entry<String, String> attribute : attributes.entrySet())
                                    {
                                        String name = attribute.getKey();
                                        if (name.equals("URI"))
                                        {
                                            // Strip the surrounding quotes
                                            String uri_str = attribute.getValue().substring(1, attribute.getValue().length() - 1);
                                            // If resolving returns null, matched stays false and
                                            // the tag is written out untouched.
                                            uri_str = HttpConnection.getAbsolute(uri_str, master_prefix);
                                            if (uri_str != null)
                                            {
                                                uri_str = '"' + uri_str + '"';
                                                attribute.setValue(uri_str);
                                                matched = true;
                                            }
                                            // Only the first URI attribute is considered.
                                            break;
                                        }
                                    }
                                }
                                if (matched)
                                {
                                    // The line is rebuilt from the map, so its attributes come out
                                    // in the HashMap's iteration order rather than in their input
                                    // order.
                                    StringBuilder sb = new StringBuilder();
                                    for (Map.Entry<String, String> attribute : attributes.entrySet())
                                    {
                                        if (sb.length() > 0)
                                        {
                                            sb.append(",");
                                        }
                                        sb.append(attribute.getKey());
                                        sb.append("=");
                                        sb.append(attribute.getValue());
                                    }
                                    line = line.substring(0, colon_idx) + ':' + sb.toString();
                                }
                            }
                        }
                        else
                        {
                            // Add the (name:value) pair to our metadata map
                            metadata.put(line.substring(0, colon_idx), value_str);
                        }
                    }
                }
                else
                {
                    // URI lines are made absolute only when a prefix is known.
                    if (!TextUtils.isEmpty(master_prefix))
                    {
                        line = HttpConnection.getAbsolute(line, master_prefix);
                    }

                    // The jsessionid and domain each come from the first URI line that yields them
                    // and are then kept for the rest of the walk.
                    if (jsessionid == null)
                    {
                        Matcher m = JSESSION_PATTERN.matcher(line);
                        if (m.find())
                        {
                            jsessionid = m.group(1);
                        }
                    }

                    if (domain == null)
                    {
                        domain = HttpConnection.getHost(line);
                    }
                }

                string_builder.append(line).append('\n');
            }

            // Keys are full tag names, including the leading '#'.
            String analyticUrl = metadata.get("#EXT-X-VELNODEX-ANALYTICS-URL");
            String pauseUrl = metadata.get("#EXT-X-VELNODEX-PAUSE");

            if (analyticUrl == null)
            {
                YoLog.e(Constant.getLogTag(), "Analytic Url not present in Velnodex HLS manifest");
            }
            else
            {
                // Quotes are removed from both values; the pause URL is left as found when there
                // is no analytics URL.
                analyticUrl = analyticUrl.replaceAll("\"", "");
                if (pauseUrl != null)
                {
                    pauseUrl = pauseUrl.replaceAll("\"", "");
                }
            }

            String hostNode;
            String port = "";
            String streamId = null;
            String location;
            String queryString;
            String scheme;

            // Both a parsable playback URL and a variant host are needed to build the payload;
            // otherwise the method falls through to null.
            URL u = HttpConnection.getUrl(playbackUrl);
            if (u != null && domain != null)
            {
                scheme = u.getProtocol();
                hostNode = domain;

                // Extract the port number (if present)
                int thePort = u.getPort();
                // The port keeps its colon, so 8443 gives :8443 and can be appended straight after
                // the host.
                port = (thePort == -1 ? "" : ":" + Integer.toString(thePort));

                // The stream id is the last path segment without any .m3u8, so /live/abc.m3u8
                // gives abc.
                streamId = u.getPath().substring(u.getPath().lastIndexOf('/') + 1);
                if (streamId.endsWith(".m3u8"))
                {
                    streamId = streamId.substring(0, streamId.length() - 5);
                }

                queryString = u.getQuery();
                // Signed queries get the original host appended in Base64 as yo.oh, since the
                // location points at the variant host instead. Its padding is escaped for the
                // query.
                if (!TextUtils.isEmpty(queryString) && queryString.contains("ss.sig="))
                {
                    String oh = Uri.encode(Base64.encodeToString(u.getHost().getBytes(), Base64.NO_WRAP));
                    queryString += "&yo.oh=" + oh;
                }
                StringBuilder sb = new StringBuilder(scheme)
                                .append("://").append(domain).append(port)
                                .append(u.getPath());
                // Variant URIs without a jsessionid give a location without one.
                if (jsessionid != null)
                {
                    sb.append(";jsessionid=").append(jsessionid);
                }
                if (!TextUtils.isEmpty(queryString))
                {
                    sb.append("?").append(queryString);
                }
                location = sb.toString();

                // The payload's raw text is the rewritten playlist, which the proxy sends in place
                // of the original.
                return new PlaylistPayload(jsessionid, location, scheme, hostNode, port, streamId, queryString,
                        analyticUrl, pauseUrl, INTER_SEGMENT_TIMEOUT_HLS, string_builder.toString());
            }
        }

        return null;
    }

}
