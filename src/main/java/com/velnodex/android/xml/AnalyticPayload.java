package com.velnodex.android.xml;

import java.nio.charset.StandardCharsets;

/**
 * A parsed analytics document, VAST or VMAP, with the raw bytes it was parsed from.
 */
public abstract class AnalyticPayload
{
    /** The raw document. */
    protected final byte[] mRaw;

    /**
     * False means VMAP; there is no third kind.
     */
    private final boolean mIsVast;

    /** The delay in milliseconds before the document is polled again. */
    private final int mRetry;

    protected AnalyticPayload(byte[] raw, boolean isVast, int retry)
    {
        // Kept by reference, not copied.
        mRaw = raw;
        mIsVast = isVast;
        mRetry = retry;
    }

    /** @return true for a VAST payload, false for a VMAP payload */
    public boolean isVastPayload()
    {
        return mIsVast;
    }

    /** @return the delay in milliseconds before the document is polled again */
    public int getRetry()
    {
        return mRetry;
    }

    /** @return the raw document as UTF-8 text */
    public String getRaw()
    {
        // A null document reads as empty text rather than null. The text is decoded anew on every
        // call.
        return (mRaw == null) ? "" : new String(mRaw, StandardCharsets.UTF_8);
    }
}
