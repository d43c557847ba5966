/* Stand-in for ExoPlayer 2 (2.7/2.8-era API), which is not served at that version: only what the sample app calls. */
package com.google.android.exoplayer2.metadata;

/** Receives the timed metadata of the stream on the thread of the media source's handler. */
public interface MetadataOutput
{
    void onMetadata(Metadata metadata);
}
