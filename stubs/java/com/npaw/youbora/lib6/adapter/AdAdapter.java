/* Stand-in for the Youbora lib6 analytics library, which is not served: only what the sample app and VelnodexAdapter call. */
package com.npaw.youbora.lib6.adapter;

import android.util.Log;

/**
 * Base of an ads adapter. Each fire method logs one line naming the event with the values the
 * adapter's getters give at that moment, in place of sending it to the analytics service.
 *
 * @param <PlayerT> the type of the object the adapter reports on
 */
public class AdAdapter<PlayerT>
{
    private static final String TAG = "YouboraStandIn";

    private final PlayerT mPlayer;

    /** Listeners are not registered here: subclasses call registerListeners themselves. */
    public AdAdapter(PlayerT player)
    {
        mPlayer = player;
    }

    public PlayerT getPlayer()
    {
        return mPlayer;
    }

    public void registerListeners()
    {
    }

    public void unregisterListeners()
    {
    }

    public String getPlayerName()
    {
        return null;
    }

    public String getTitle()
    {
        return null;
    }

    public String getAdProvider()
    {
        return null;
    }

    public Integer getGivenAds()
    {
        return null;
    }

    /** @return the advert duration in seconds */
    public Double getDuration()
    {
        return null;
    }

    public String getPlayerVersion()
    {
        return null;
    }

    public String getResource()
    {
        return null;
    }

    public String getVersion()
    {
        return null;
    }

    public void fireStart()
    {
        report("adStart");
    }

    public void fireJoin()
    {
        report("adJoin");
    }

    public void fireStop()
    {
        report("adStop");
    }

    public void fireQuartile(int quartile)
    {
        report("adQuartile " + quartile);
    }

    public void fireAdBreakStart()
    {
        report("adBreakStart");
    }

    public void fireAdBreakStop()
    {
        report("adBreakStop");
    }

    public void fireManifest()
    {
        report("adManifest");
    }

    private void report(String event)
    {
        // Every call logs, even a repeat or one out of order; the Youbora adapter tracks flags and
        // drops those.
        Log.i(TAG, event + ": title=" + getTitle() + ", provider=" + getAdProvider() + ", duration=" + getDuration()
                + ", resource=" + getResource() + ", givenAds=" + getGivenAds() + ", player=" + getPlayerName() + " "
                + getPlayerVersion() + ", version=" + getVersion());
    }
}
