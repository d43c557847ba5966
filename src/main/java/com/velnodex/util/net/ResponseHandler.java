package com.velnodex.util.net;

import java.io.OutputStream;

/** Handles the responses that pass through a {@link ProxyServer}. */
public interface ResponseHandler
{
    /**
     * @param url the requested url.
     * @return the type of content the url refers to.
     */
    TransferDetails.Type getUrlType(String url);

    /**
     * Handle a successful response, writing it to the client where the handler takes it on.
     *
     * @param request the proxied request.
     * @param response the upstream response.
     * @param out the stream to the client.
     * @return the result of a response written to the client, or null to have the proxy pass the
     *         response through unchanged.
     */
    ProxyServer.Result handleResponse(HttpRequest request, HttpResponse response, OutputStream out);
}
