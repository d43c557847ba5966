/* Stand-in for ExoPlayer 2 (2.7/2.8-era API), which is not served at that version: only what the sample app calls. */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.id3.BinaryFrame;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A plain HLS player that renders nothing: it loads the playlist and its segments, keeps a
 * playhead that advances with the clock while playing, and hands the ID3 frames found at the start
 * of a segment to the metadata outputs when the playhead reaches that segment. Listeners and
 * outputs are called on the thread of the media source's handler.
 */
public class SimpleExoPlayer implements Player
{
    private static final String TAG = "ExoPlayerStandIn";
    private static final long TICK_MILLIS = 100;

    /** A media segment: where it starts on the playhead, and the ID3 frames it starts with. */
    private static final class Segment
    {
        final long mStartMillis;
        final List<BinaryFrame> mFrames;

        Segment(long startMillis, List<BinaryFrame> frames)
        {
            mStartMillis = startMillis;
            mFrames = frames;
        }
    }

    private final List<Player.EventListener> mListeners = new CopyOnWriteArrayList<Player.EventListener>();
    private final List<MetadataOutput> mMetadataOutputs = new CopyOnWriteArrayList<MetadataOutput>();
    private final TrackSelector mTrackSelector;
    private Surface mSurface;
    private Handler mHandler;
    private int mState = STATE_IDLE;
    private boolean mPlayWhenReady;
    private List<Segment> mSegments = new ArrayList<Segment>();
    private long mEndMillis;
    private int mNextSegment;
    /** The playhead when the clock was last read, and the clock then. */
    private long mPositionMillis;
    private long mClockMillis;
    private volatile boolean mReleased;

    private final Runnable mTick = new Runnable()
    {
        @Override
        public void run()
        {
            onTick();
        }
    };

    SimpleExoPlayer(TrackSelector trackSelector)
    {
        mTrackSelector = trackSelector;
    }

    public void addListener(Player.EventListener listener)
    {
        mListeners.add(listener);
    }

    public void addMetadataOutput(MetadataOutput output)
    {
        mMetadataOutputs.add(output);
    }

    public void setVideoSurface(Surface surface)
    {
        // The surface is only stored and nothing is ever drawn on it, unlike ExoPlayer, which
        // renders the video onto the surface it is given.
        mSurface = surface;
    }

    public boolean getPlayWhenReady()
    {
        return mPlayWhenReady;
    }

    public int getPlaybackState()
    {
        return mState;
    }

    /** @return the playhead in milliseconds */
    public long getCurrentPosition()
    {
        return isAdvancing() ? mPositionMillis + SystemClock.elapsedRealtime() - mClockMillis : mPositionMillis;
    }

    public void setPlayWhenReady(boolean playWhenReady)
    {
        if (playWhenReady == mPlayWhenReady)
        {
            return;
        }
        freezePosition();
        mPlayWhenReady = playWhenReady;
        if (mHandler != null)
        {
            scheduleTick();
            notifyState();
        }
    }

    /**
     * Loads the stream on a background thread: BUFFERING until loaded, then READY.
     */
    public void prepare(MediaSource mediaSource)
    {
        // Only an HlsMediaSource is accepted here, and any other MediaSource fails this cast,
        // whereas ExoPlayer prepares any kind of media source.
        final HlsMediaSource source = (HlsMediaSource) mediaSource;
        // Listeners and metadata outputs run on the media source's event handler, or on the main
        // looper when there is none, whereas ExoPlayer calls them on the thread that created the
        // player.
        mHandler = (source.getEventHandler() != null) ? source.getEventHandler() : new Handler(Looper.getMainLooper());
        setState(STATE_BUFFERING);
        final String url = source.getUri().toString();
        // Only the user agent is taken from the data source factory here, and requests go through
        // HttpURLConnection, whereas ExoPlayer fetches through data sources the factory creates.
        final String userAgent = source.getDataSourceFactory().getUserAgent();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    load(url, userAgent);
                }
                catch (IOException | RuntimeException e)
                {
                    Log.e(TAG, "Failed to load " + url + ": " + e);
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (!mReleased)
                            {
                                setState(STATE_IDLE);
                            }
                        }
                    });
                }
            }
        }, "ExoPlayerStandIn-loader").start();
    }

    public void stop()
    {
        freezePosition();
        setState(STATE_IDLE);
    }

    /** Ends everything; no listener is called. */
    public void release()
    {
        freezePosition();
        mReleased = true;
        mState = STATE_IDLE;
        if (mHandler != null)
        {
            mHandler.removeCallbacks(mTick);
        }
        mListeners.clear();
        mMetadataOutputs.clear();
        Log.i(TAG, "Released");
    }

    private boolean isAdvancing()
    {
        return mState == STATE_READY && mPlayWhenReady;
    }

    private void freezePosition()
    {
        mPositionMillis = getCurrentPosition();
        mClockMillis = SystemClock.elapsedRealtime();
    }

    private void setState(int state)
    {
        freezePosition();
        mState = state;
        scheduleTick();
        notifyState();
    }

    private void notifyState()
    {
        final boolean playWhenReady = mPlayWhenReady;
        final int state = mState;
        Log.i(TAG, "State " + state + ", playWhenReady " + playWhenReady + ", position " + getCurrentPosition());
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (Player.EventListener listener : mListeners)
                {
                    listener.onPlayerStateChanged(playWhenReady, state);
                }
            }
        });
    }

    private void scheduleTick()
    {
        mHandler.removeCallbacks(mTick);
        if (isAdvancing())
        {
            mHandler.postDelayed(mTick, TICK_MILLIS);
        }
    }

    /** Delivers the metadata of every segment the playhead has reached, and ends at the last. */
    private void onTick()
    {
        if (mReleased || !isAdvancing())
        {
            return;
        }
        long position = getCurrentPosition();
        while (mNextSegment < mSegments.size() && mSegments.get(mNextSegment).mStartMillis <= position)
        {
            Segment segment = mSegments.get(mNextSegment++);
            if (!segment.mFrames.isEmpty())
            {
                Log.i(TAG, "ID3 frames at " + segment.mStartMillis + " ms: " + describe(segment.mFrames));
                Metadata metadata = new Metadata(segment.mFrames);
                for (MetadataOutput output : mMetadataOutputs)
                {
                    output.onMetadata(metadata);
                }
            }
        }
        if (position >= mEndMillis)
        {
            mPositionMillis = mEndMillis;
            mClockMillis = SystemClock.elapsedRealtime();
            setState(STATE_ENDED);
            return;
        }
        mHandler.postDelayed(mTick, TICK_MILLIS);
    }

    private void load(String url, String userAgent) throws IOException
    {
        // The media playlist is read once, so a live playlist is never refreshed, unlike
        // ExoPlayer, which reloads live playlists as it plays.
        String playlist = fetchText(url, userAgent);
        if (playlist.contains("#EXT-X-STREAM-INF"))
        {
            // The first variant listed in a master playlist is always taken here, with no adaptive
            // choice between variants, unlike ExoPlayer's track selection.
            url = new URL(new URL(url), firstUri(playlist)).toString();
            playlist = fetchText(url, userAgent);
        }
        final List<Segment> segments = new ArrayList<Segment>();
        Map<String, List<BinaryFrame>> framesByUrl = new HashMap<String, List<BinaryFrame>>();
        long start = 0;
        long duration = 0;
        for (String line : playlist.split("\\r?\\n"))
        {
            line = line.trim();
            if (line.startsWith("#EXTINF:"))
            {
                String value = line.substring("#EXTINF:".length());
                int comma = value.indexOf(',');
                duration = Math.round(Double.parseDouble(comma < 0 ? value : value.substring(0, comma)) * 1000);
            }
            else if (!line.isEmpty() && !line.startsWith("#"))
            {
                String segmentUrl = new URL(new URL(url), line).toString();
                List<BinaryFrame> frames = framesByUrl.get(segmentUrl);
                if (frames == null)
                {
                    frames = readId3Frames(fetch(segmentUrl, userAgent));
                    framesByUrl.put(segmentUrl, frames);
                }
                segments.add(new Segment(start, frames));
                start += duration;
            }
        }
        final long end = start;
        Log.i(TAG, "Loaded " + url + ": " + segments.size() + " segments, duration "
                + (playlist.contains("#EXT-X-ENDLIST") ? end + " ms" : "unknown (live)"));
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (mReleased)
                {
                    return;
                }
                mSegments = segments;
                mEndMillis = end;
                setState(STATE_READY);
            }
        });
    }

    private static String firstUri(String playlist)
    {
        for (String line : playlist.split("\\r?\\n"))
        {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#"))
            {
                return line;
            }
        }
        throw new IllegalStateException("Master playlist without a variant");
    }

    private String fetchText(String url, String userAgent) throws IOException
    {
        return new String(fetch(url, userAgent), StandardCharsets.UTF_8);
    }

    private byte[] fetch(String url, String userAgent) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try
        {
            if (userAgent != null)
            {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
        finally
        {
            connection.disconnect();
        }
    }

    /** The frames of an ID3v2.3 or v2.4 tag at the start of the data, none if there is no tag. */
    private static List<BinaryFrame> readId3Frames(byte[] data)
    {
        List<BinaryFrame> frames = new ArrayList<BinaryFrame>();
        if (data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3')
        {
            return frames;
        }
        // The tag header flags are ignored here, so an extended header or unsynchronisation is not
        // handled as ExoPlayer's ID3 decoder handles them.
        int version = data[3];
        int end = Math.min(data.length, 10 + syncSafe(data, 6));
        int offset = 10;
        while (offset + 10 <= end && data[offset] != 0)
        {
            String id = new String(data, offset, 4, StandardCharsets.ISO_8859_1);
            int size = (version >= 4) ? syncSafe(data, offset + 4)
                    : ((data[offset + 4] & 0xff) << 24) | ((data[offset + 5] & 0xff) << 16)
                            | ((data[offset + 6] & 0xff) << 8) | (data[offset + 7] & 0xff);
            offset += 10;
            if (size < 0 || offset + size > end)
            {
                break;
            }
            byte[] payload = new byte[size];
            System.arraycopy(data, offset, payload, 0, size);
            // Every frame becomes a BinaryFrame here, whereas ExoPlayer's ID3 decoder gives typed
            // frames, such as a TextInformationFrame for text frames.
            frames.add(new BinaryFrame(id, payload));
            offset += size;
        }
        return frames;
    }

    private static int syncSafe(byte[] data, int offset)
    {
        return ((data[offset] & 0x7f) << 21) | ((data[offset + 1] & 0x7f) << 14) | ((data[offset + 2] & 0x7f) << 7)
                | (data[offset + 3] & 0x7f);
    }

    private static String describe(List<BinaryFrame> frames)
    {
        StringBuilder sb = new StringBuilder();
        for (BinaryFrame frame : frames)
        {
            // Skip the text encoding byte for display
            int skip = Math.min(1, frame.data.length);
            sb.append(frame.id).append('=').append(new String(frame.data, skip, frame.data.length - skip,
                    StandardCharsets.UTF_8)).append(' ');
        }
        return sb.toString().trim();
    }
}
