/* Stand-in for ExoPlayer 2 (2.7/2.8-era API), which is not served at that version: only what the sample app calls. */
package com.google.android.exoplayer2.source;

/** A source of media a player can prepare. */
public interface MediaSource
{
}
