package com.velnodex.android.hls.analytic.advert;

import com.velnodex.util.event.EventListener;

/**
 * A resource of a non-linear creative or an industry icon.
 */
public abstract class Resource
{
    /** The kinds of resource a creative may hold. */
    public enum ResourceType
    {
        STATIC, HTML, IFRAME
    }

    /** Whether the resource is fetched ahead of its use. */
    protected final boolean mPrefetch;

    /**
     * The prefetch flag is fixed at construction and exposed to subclasses as mPrefetch.
     */
    protected Resource(boolean prefetch)
    {
        mPrefetch = prefetch;
    }

    /**
     * Fetch the resource's data, then notify the listener.
     * @param listener notified with this resource once fetched.
     */
    public abstract void fetchResource(EventListener<Resource> listener);

    /** @return the url of the resource, null if held inline */
    public abstract String getUrl();

    /** @return the resource's data as bytes, null if none */
    public abstract byte[] getByteData();

    /** @return the resource's data as text, null if none */
    public abstract String getStringData();
}
