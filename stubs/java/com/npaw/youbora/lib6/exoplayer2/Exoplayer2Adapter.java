/* Stand-in for the Youbora lib6 analytics library, which is not served: only what the sample app and VelnodexAdapter call. */
package com.npaw.youbora.lib6.exoplayer2;

import com.google.android.exoplayer2.SimpleExoPlayer;

/** The content adapter: holds the player it reports on. */
public class Exoplayer2Adapter
{
    private final SimpleExoPlayer mPlayer;

    /**
     * Only stores the player and registers no player listeners, unlike the library adapter.
     */
    public Exoplayer2Adapter(SimpleExoPlayer player)
    {
        mPlayer = player;
    }
}
