/* Stand-in for ExoPlayer 2 (2.7/2.8-era API), which is not served at that version: only what the sample app calls. */
package com.google.android.exoplayer2.upstream;

import android.content.Context;

/** Fetches through the factory it wraps. */
public final class DefaultDataSourceFactory implements DataSource.Factory
{
    private final Context mContext;
    private final Object mListener;
    private final DataSource.Factory mBaseDataSourceFactory;

    public DefaultDataSourceFactory(Context context, Object listener, DataSource.Factory baseDataSourceFactory)
    {
        mContext = context;
        mListener = listener;
        mBaseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public String getUserAgent()
    {
        // Context and listener go unused, unlike ExoPlayer.
        return mBaseDataSourceFactory.getUserAgent();
    }
}
