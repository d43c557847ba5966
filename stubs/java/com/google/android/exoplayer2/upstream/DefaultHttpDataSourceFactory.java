/* Stand-in for ExoPlayer 2 (2.7/2.8-era API), which is not served at that version: only what the sample app calls. */
package com.google.android.exoplayer2.upstream;

public final class DefaultHttpDataSourceFactory implements DataSource.Factory
{
    private final String mUserAgent;
    private final Object mListener;

    public DefaultHttpDataSourceFactory(String userAgent, Object listener)
    {
        mUserAgent = userAgent;
        mListener = listener;
    }

    @Override
    public String getUserAgent()
    {
        return mUserAgent;
    }
}
