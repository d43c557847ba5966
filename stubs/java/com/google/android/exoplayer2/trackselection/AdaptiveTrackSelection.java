/* Stand-in for ExoPlayer 2 (2.7/2.8-era API), which is not served at that version: only what the sample app calls. */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

public final class AdaptiveTrackSelection
{
    private AdaptiveTrackSelection() {}

    /** Holds the bandwidth meter it is given. */
    public static final class Factory implements TrackSelection.Factory
    {
        /**
         * Never read, unlike ExoPlayer's bandwidth-based choice.
         */
        private final BandwidthMeter mBandwidthMeter;

        public Factory(BandwidthMeter bandwidthMeter)
        {
            mBandwidthMeter = bandwidthMeter;
        }
    }
}
