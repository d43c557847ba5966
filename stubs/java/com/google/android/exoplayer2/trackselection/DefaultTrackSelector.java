/* Stand-in for ExoPlayer 2 (2.7/2.8-era API), which is not served at that version: only what the sample app calls. */
package com.google.android.exoplayer2.trackselection;

/** Holds the track selection factory it is given. */
public class DefaultTrackSelector extends TrackSelector
{
    private final TrackSelection.Factory mTrackSelectionFactory;

    public DefaultTrackSelector(TrackSelection.Factory trackSelectionFactory)
    {
        mTrackSelectionFactory = trackSelectionFactory;
    }
}
