/* Stand-in for ExoPlayer 2 (2.7/2.8-era API), which is not served at that version: only what the sample app calls. */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.upstream.DataSource;

/** An HLS stream: its url, how to fetch it, and the handler player events are delivered on. */
public final class HlsMediaSource implements MediaSource
{
    private final Uri mUri;
    private final DataSource.Factory mDataSourceFactory;
    private final Handler mEventHandler;
    /**
     * The listener is only kept; ExoPlayer reports load events to it.
     */
    private final MediaSourceEventListener mEventListener;

    public HlsMediaSource(Uri uri, DataSource.Factory dataSourceFactory, Handler eventHandler,
            MediaSourceEventListener eventListener)
    {
        mUri = uri;
        mDataSourceFactory = dataSourceFactory;
        mEventHandler = eventHandler;
        mEventListener = eventListener;
    }

    public Uri getUri()
    {
        return mUri;
    }

    public DataSource.Factory getDataSourceFactory()
    {
        return mDataSourceFactory;
    }

    public Handler getEventHandler()
    {
        return mEventHandler;
    }
}
