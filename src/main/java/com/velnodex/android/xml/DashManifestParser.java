/*
 * Parses a DASH MPD with SAX, taking the analytics and live pause URLs from the root element and
 * the session, stream and host details from the Location element. parse plugs a
 * DashManifestHandler into the parser, and the handler collects values through its callbacks and
 * raises an error flag. parse then turns the result into a PlaylistPayload that carries the
 * unchanged manifest text, or returns null on any failure.
 */
package com.velnodex.android.xml;

import com.velnodex.android.hls.analytic.Constant;
import com.velnodex.util.YoLog;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DashManifestParser
{
    public static PlaylistPayload parse( byte[] xmlStream )
    {
        ByteArrayInputStream is = new ByteArrayInputStream( xmlStream );
        SAXParserFactory factory = SAXParserFactory.newInstance();

        try
        {
            // External general and parameter entities are switched off before parsing; a parser
            // that rejects these features is used as it is.
            SAXParser saxParser = factory.newSAXParser();
            // Do not resolve external entities in the manifest
            try
            {
                saxParser.getXMLReader().setFeature( "http://xml.org/sax/features/external-general-entities", false );
                saxParser.getXMLReader().setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            }
            catch ( SAXException e )
            {
                // Parser does not support these features
            }
            DashManifestHandler dashHandler = new DashManifestHandler();

            saxParser.parse( is, dashHandler );

            // The handler's error flag is set when the Location URL is malformed or lacks the
            // /csm/live path and jsessionid.
            if ( dashHandler.isError() )
            {
                YoLog.e( Constant.getLogTag(), "Velnodex MPD could not be parsed" );
                return null;
            }
            else
            {
                // The raw text is the input unchanged, so the proxied DASH body is the manifest as
                // received.
                return dashHandler.createPayload(new String(xmlStream));
            }
        }
        catch (Throwable t)
        {
            // Any exception or error from the factory, parser or handler ends up here and yields
            // null.
            YoLog.e( com.velnodex.util.Constant.getLogTag(), "Failed to parse DASH manifest", t );
            return null;
        }
    }

    private static class DashManifestHandler extends DefaultHandler
    {
        // Constants
        private static final int INTER_SEGMENT_TIMEOUT_DASH = 2000;
        /**
         * Captures the numeric stream id and the session id after ;jsessionid=. For example,
         * /csm/live/42/v.mpd;jsessionid=ab12 gives 42 and ab12, and the optional ext also matches
         * /csm/extlive/.
         */
        private static final Pattern mPattern = Pattern.compile( "/csm/(?:ext)?live/(\\d+)/.+?;jsessionid=([^\\?\\s]+)" );
        private static final Pattern mBaseUrl = Pattern.compile("\\d+?/(.+?.mpd);");
        // Intermediate Results
        private final StringBuilder mBuilder = new StringBuilder();
        // Fields
        private String mAnalyticUrl;
        private String mHostNode;
        private String mLocation;
        private String mPauseUrl;
        /**
         * Port without a leading colon, or empty when the URL has none; the HLS parser, by
         * contrast, stores it with a colon.
         */
        private String mPort;
        private String mQueryString;
        private boolean mError;
        private String mScheme;
        private String mSessionIdentifier;
        private String mStreamId;

        /**
         * Without a Location element no field is set and the error flag stays false, so a payload
         * with null session, location and host is still returned.
         */
        PlaylistPayload createPayload(String raw)
        {
            if ( mError )
            {
                return null;
            }

            return new PlaylistPayload(
                    mSessionIdentifier,
                    mLocation,
                    mScheme,
                    mHostNode,
                    mPort,
                    mStreamId,
                    mQueryString,
                    mAnalyticUrl,
                    mPauseUrl,
                    INTER_SEGMENT_TIMEOUT_DASH,
                    raw);
        }

        boolean isError()
        {
            return mError;
        }

        @Override
        public void startElement( String uri, String localName, String qName, Attributes attributes )
                        throws SAXException
        {
            super.startElement( uri, localName, qName, attributes );
            // The buffer is cleared at each start tag, so at a leaf element's end tag it holds
            // just that element's text.
            mBuilder.setLength( 0 );

            // The analytics and livePause values come from attributes on the MPD root and are null
            // when absent.
            if ( qName.equalsIgnoreCase( "MPD" ) )
            {
                mAnalyticUrl = attributes.getValue( "analytics" );
                mPauseUrl = attributes.getValue( "livePause" );
            }
        }

        @Override
        public void endElement( String uri, String localName, String qName ) throws SAXException
        {
            super.endElement( uri, localName, qName );

            if ( qName.equalsIgnoreCase( "Location" ) )
            {
                // Location text may arrive over several characters callbacks, so it is read only
                // once the element closes, and then trimmed.
                mLocation = mBuilder.toString().trim();

                // Keep only the part of the URL before any query string
                String[] split = mLocation.split( "\\?" );

                try
                {
                    // Only the part before the first '?' is parsed and matched.
                    URL url = new URL( split[ 0 ] );

                    mScheme = url.getProtocol();
                    mHostNode = url.getHost();

                    // Extract the port number (if present)
                    int thePort = url.getPort();
                    mPort = ( thePort == -1 ? "" : Integer.toString( thePort ) );

                    mQueryString = url.getQuery();

                    Matcher m = mPattern.matcher( split[ 0 ] );
                    if ( m.find() )
                    {
                        mStreamId = m.group( 1 );
                        mSessionIdentifier = m.group( 2 );
                    }
                    else
                    {
                        mError = true;
                    }

                }
                catch ( MalformedURLException mue )
                {
                    YoLog.e( com.velnodex.util.Constant.getLogTag(), "Failed to parse Location element", mue );
                    mError = true;
                }

            }
        }

        @Override
        public void characters( char[] chars, int start, int length ) throws SAXException
        {
            super.characters( chars, start, length );
            mBuilder.append( chars, start, length );
        }
    }
}
