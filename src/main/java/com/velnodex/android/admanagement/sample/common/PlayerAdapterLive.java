package com.velnodex.android.admanagement.sample.common;

import android.app.Activity;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.id3.BinaryFrame;
import com.velnodex.android.hls.analytic.SessionLive;
import com.velnodex.hls.TimedMetadata;
import com.velnodex.util.event.EventSourceImpl;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A {@link PlayerAdapter} for live sessions, which also hands the stream's ID3 timed metadata
 * (frames YMID, YSEQ, YTYP, YDUR or YPRG) to the session.
 */
public class PlayerAdapterLive extends PlayerAdapter implements MetadataOutput
{
    private final EventSourceImpl<TimedMetadata> mTimedMetadataSource = new EventSourceImpl<TimedMetadata>();

    public PlayerAdapterLive(Activity activity, TimelineView timeline)
    {
        super(activity, timeline);
    }

    /**
     * Hands the player states and the timed metadata to the session.
     *
     * @param session the live analytics session.
     */
    public void setSession(SessionLive session)
    {
        // The metadata source is handed over before super.setSession resends the play state.
        session.setTimedMetadataSource(mTimedMetadataSource);
        super.setSession(session);
    }

    @Override
    public void onMetadata(Metadata metadata)
    {
        // The frame payloads keep ID3's leading text encoding byte, which TimedMetadata strips
        Map<String, String> frames = new HashMap<String, String>();
        for (int i = 0; i < metadata.length(); i++)
        {
            if (metadata.get(i) instanceof BinaryFrame)
            {
                BinaryFrame frame = (BinaryFrame) metadata.get(i);
                // A later frame with the same id overwrites an earlier one.
                frames.put(frame.id, new String(frame.data, StandardCharsets.UTF_8));
            }
        }
        // In seconds, so 12500 ms becomes 12.5. It is 0 when called off the main thread.
        float position = currentPosition() / 1000f;
        TimedMetadata timedMetadata = null;
        // YMID wins over YPRG when both are present. An absent YSEQ, YTYP or YDUR is passed as
        // null.
        if (frames.containsKey("YMID"))
        {
            timedMetadata = TimedMetadata.createFromId3Tags(frames.get("YMID"), frames.get("YSEQ"), frames.get("YTYP"),
                    frames.get("YDUR"), position);
        }
        else if (frames.containsKey("YPRG"))
        {
            timedMetadata = TimedMetadata.createFromId3Tags(frames.get("YPRG"), position);
        }
        // Metadata with neither frame sends nothing.
        if (timedMetadata != null)
        {
            mTimedMetadataSource.notify(timedMetadata);
        }
    }
}
