package com.velnodex.android.hls.analytic;

import com.velnodex.android.hls.analytic.advert.AdBreak;
import com.velnodex.android.hls.analytic.advert.Advert;
import com.velnodex.android.xml.VastPayload;
import com.velnodex.android.xml.VmapPayload;

/**
 * Receives the analytic events of a {@link Session}.
 */
public interface AnalyticEventListener
{
    void onAdvertBreakStart(AdBreak adBreak);

    void onAdvertBreakEnd(AdBreak adBreak);

    void onAdvertStart(Advert advert);

    void onAdvertEnd(Advert advert);

    /**
     * VAST documents arrive here; VMAP timeline updates arrive through onTimelineUpdateReceived.
     */
    void onVastReceived(VastPayload payload);

    void onTimelineUpdateReceived(VmapPayload payload);

    /**
     * @param advert the advert the tracking url belongs to.
     * @param trackingEvent the tracking event type.
     * @param url the tracking url called.
     */
    void onTrackingUrlCalled(Advert advert, String trackingEvent, String url);
}
