/* Stand-in for ExoPlayer 2 (2.7/2.8-era API), which is not served at that version: only what the sample app calls. */
package com.google.android.exoplayer2.source;

/** A listener given to a media source; the stand-in reports nothing to it. */
public interface MediaSourceEventListener
{
}
