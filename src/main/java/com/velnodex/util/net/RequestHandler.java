package com.velnodex.util.net;

/** Sees each request that reaches a {@link ProxyServer} before it is proxied. */
public interface RequestHandler
{
    /**
     * @param request the incoming request, null when it could not be parsed.
     */
    void handleRequest(HttpRequest request);
}
