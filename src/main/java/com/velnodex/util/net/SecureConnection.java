package com.velnodex.util.net;

import com.velnodex.util.event.EventListener;

/**
 * A protected connection supplied by the application, used in place of plain HTTP for polling
 * and tracking requests. Both methods block until the request is done.
 */
public interface SecureConnection
{
    /**
     * @param request the request to make.
     * @param listener notified with the response.
     * @return false on failure.
     */
    boolean secureGet(HttpRequest request, EventListener<HttpResponse> listener);

    /**
     * @param request the request to make, its response is discarded.
     * @return false on failure.
     */
    boolean secureGetForget(HttpRequest request);
}
