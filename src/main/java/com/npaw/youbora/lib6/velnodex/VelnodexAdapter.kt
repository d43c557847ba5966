/*
 * Translates a Velnodex live session's analytic callbacks into the ad adapter's lifecycle events,
 * and reports details of the advert the session is currently playing. The listener is attached
 * during construction and detached by unregisterListeners. Metadata getters read the session's
 * current advert or break on each call, so they yield null when no player or advert exists.
 */
package com.npaw.youbora.lib6.velnodex

import com.npaw.youbora.lib6.adapter.AdAdapter
import com.velnodex.android.hls.analytic.AnalyticEventListener
import com.velnodex.android.hls.analytic.SessionLive
import com.velnodex.android.hls.analytic.advert.AdBreak
import com.velnodex.android.hls.analytic.advert.Advert
import com.velnodex.android.xml.VastPayload
import com.velnodex.android.xml.VmapPayload

class VelnodexAdapter(player: SessionLive) : AdAdapter<SessionLive>(player) {
    val listener = object: AnalyticEventListener {
        override fun onAdvertBreakEnd(adBreak: AdBreak?) {
            fireAdBreakStop()
        }

        override fun onVastReceived(payload: VastPayload?) {
            fireManifest()
        }

        override fun onTimelineUpdateReceived(payload: VmapPayload?) {

        }

        override fun onAdvertEnd(advert: Advert?) {
            fireStop()
        }

        override fun onAdvertBreakStart(adBreak: AdBreak?) {
            fireAdBreakStart()
        }

        override fun onTrackingUrlCalled(advert: Advert?, trackingEvent: String?, url: String?) {
            // Only these three tracking event strings produce quartile reports; any other value,
            // including null, is ignored.
            when (trackingEvent) {
                "firstQuartile" -> fireQuartile(1)
                "midpoint" -> fireQuartile(2)
                "thirdQuartile" -> fireQuartile(3)
            }
        }

        override fun onAdvertStart(advert: Advert?) {
            // Start and join are both reported as soon as the advert starts.
            fireStart()
            fireJoin()
        }
    }

    init {
        // Registering at construction means callers do not need to call registerListeners
        // themselves.
        this.registerListeners()
    }

    override fun registerListeners() {
        super.registerListeners()
        player?.addAnalyticListener(listener)
    }

    override fun unregisterListeners() {
        // This reverses the registration order, removing the session listener before the base
        // class cleanup runs.
        player?.removeAnalyticListener(listener)
        super.unregisterListeners()
    }

    override fun getPlayerName(): String? {
        return "Velnodex"
    }

    override fun getTitle(): String? {
        return currentAd?.adTitle
    }

    override fun getAdProvider(): String? {
        return currentAd?.advertiser
    }

    override fun getGivenAds(): Int? {
        // For example, a break with three adverts reports 3.
        return currentBreak?.adverts?.size
    }

    /**
     * A 15000 ms advert reports 15.0, and a missing duration stays null.
     */
    override fun getDuration(): Double? {
        // Advert durations are in milliseconds, the adapter reports seconds.
        return currentAd?.duration?.div(1000.0)
    }

    override fun getPlayerVersion(): String? {
        return currentAd?.adSystem?.version
    }

    override fun getResource(): String? {
        return currentAd?.linearCreative?.assetUri
    }

    override fun getVersion(): String? {
        // Appending getPlayerName makes the result end in "-Velnodex".
        return "6.7.1" + "-" + playerName
    }

    private val currentAd: Advert?
        get() {
            return player?.currentAdvert
        }

    private val currentBreak: AdBreak?
        get() {
            return player?.currentAdBreak
        }

}
