/*
 * Intercepts a master manifest response passing through the proxy and parses the body as an HLS
 * master playlist or a DASH MPD. It replaces the body with the parsed payload's raw text and
 * writes it to the client. The last parsed payload is kept, so callers can read its session and
 * URL details through getPlaylistDetails once a response has been handled.
 */
package com.velnodex.android.hls.analytic.impl;

import com.velnodex.android.hls.analytic.Constant;
import com.velnodex.android.xml.DashManifestParser;
import com.velnodex.android.xml.HlsManifestParser;
import com.velnodex.android.xml.PlaylistPayload;
import com.velnodex.util.YoLog;
import com.velnodex.util.net.HttpRequest;
import com.velnodex.util.net.HttpResponse;
import com.velnodex.util.net.ProxyServer;
import com.velnodex.util.net.ResponseHandler;
import com.velnodex.util.net.TransferDetails;

import java.io.OutputStream;

public class ProxyResponseHandler implements ResponseHandler
{

    private PlaylistPayload mPayload;

    /**
     * Every URL is reported as a master playlist, whatever its value.
     */
    @Override
    public TransferDetails.Type getUrlType( String url )
    {
        return TransferDetails.Type.MASTER_PLAYLIST;
    }

    @Override
    public ProxyServer.Result handleResponse( HttpRequest request, HttpResponse response, OutputStream out )
    {
        // Prefix for resolving relative URIs: the request URL up to and including its last slash,
        // so /a/b/master.m3u8 gives /a/b/.
        final String manifest_prefix = request.getUrl().substring(0, request.getUrl().lastIndexOf("/")) + "/";
        // An empty body still counts as a handled master playlist, with zero bytes written and the
        // stored payload left as it was.
        if ( null == response.getContent() ) // No message body
        {
            return new ProxyServer.Result( TransferDetails.Type.MASTER_PLAYLIST, 0 );
        }

        String master_manifest = new String( response.getContent() );
        // A body starting with #EXTM3U, in any letter case, is HLS; anything else goes to the DASH
        // parser.
        if (master_manifest.length() >= "#EXTM3U".length() && "#EXTM3U".equalsIgnoreCase(master_manifest.substring(0,7)))
        {
            YoLog.d(YoLog.DEBUG_PROXY_INIT, Constant.getLogTag(), "Processing HLS master playlist: " + request.getUrl());
            mPayload = HlsManifestParser.parse(request.getUrl(), master_manifest, manifest_prefix);
        }
        else // Otherwise treat it as a DASH manifest
        {
            YoLog.d(YoLog.DEBUG_PROXY_INIT, Constant.getLogTag(), "Processing DASH manifest: " + request.getUrl());
            mPayload = DashManifestParser.parse(master_manifest.getBytes());
        }

        // Either parser returns null on failure, which also clears mPayload; the handler then
        // writes nothing and returns null instead of a Result.
        if ( null != mPayload )
        {
            response.setContent( mPayload.getRaw().getBytes() );
            int numWritten = response.writeTo( out );
            return new ProxyServer.Result( TransferDetails.Type.MASTER_PLAYLIST, numWritten );
        }

        YoLog.e(Constant.getLogTag(), "Unable to process master manifest");
        return null;
    }

    public PlaylistPayload getPlaylistDetails()
    {
        return mPayload;
    }

}
