/*
 * Writes each analytic callback to the Android log, one short line per event. Three flags, all
 * false at first and set through chainable setters, decide whether raw VAST and VMAP XML and
 * per-advert details are also logged. Raw XML is broken at tag boundaries so that each element
 * gets its own log line. Advert details come from the VAST ad break or from every VMAP ad break in
 * turn.
 */
package com.velnodex.android.hls.analytic;

import android.util.Log;

import com.velnodex.android.hls.analytic.advert.AdBreak;
import com.velnodex.android.hls.analytic.advert.Advert;
import com.velnodex.android.xml.VastPayload;
import com.velnodex.android.xml.VmapPayload;

import java.util.List;

public class LogAnalyticEventListener implements AnalyticEventListener
{
    /**
     * Gates per-advert logging in both onVastReceived and onTimelineUpdateReceived. Until a setter
     * enables it, or one of the raw flags, only the short "Called" lines are written.
     */
    private boolean mReportAdvertDetails = false;
    private boolean mReportRawVmap = false;
    private boolean mReportRawVast = false;
    
    public boolean isReportAdvertDetails()
    {
        return mReportAdvertDetails;
    }
    
    public boolean isReportRawVmap()
    {
        return mReportRawVmap;
    }
    
    public boolean isReportRawVast()
    {
        return mReportRawVast;
    }
                
    /**
     * Logs each advert's toString at debug level, in list order.
     */
    private void logAdvertData(List<Advert> adverts)
    {
        for (Advert ad : adverts)
        {
            Log.d(Constant.getLogTag(), ad.toString());
        }
    }
    
    @Override
    public void onAdvertBreakEnd(AdBreak adbreak)
    {
        Log.i(Constant.getLogTag(), "- Called");
    }

    @Override
    public void onAdvertBreakStart(AdBreak adbreak)
    {
        // A null break is logged as pending, so no duration is read from it.
        if (adbreak != null)
        {
            Log.d(Constant.getLogTag(), "- Called, duration: " + adbreak.getDuration());
        }
        else
        {
            Log.d(Constant.getLogTag(), "- Called, pending break");
        }
    }

    @Override
    public void onAdvertEnd(Advert ad)
    {
        Log.i(Constant.getLogTag(), "- Called, advert: " + ad.getId());
    }

    @Override
    public void onAdvertStart(Advert ad)
    {
        Log.i(Constant.getLogTag(), "- Called, advert: " + ad.getId());
    }
    
    @Override
    public void onVastReceived(VastPayload vast)
    {
        Log.i(Constant.getLogTag(), "- Called");
        
        if (this.mReportRawVast)
        {
            // A newline is put between adjacent tags before splitting. For example, "<A><B/></A>"
            // becomes the three lines "<A>", "<B/>" and "</A>".
            String[] lines = vast.getRaw().replaceAll("><", ">\n<").split("\n");

            for (String line : lines)
            {
                Log.i(Constant.getLogTag(), "- " + line);
            }
        }
        
        if (this.mReportAdvertDetails)
        {
            List<Advert> adverts = vast.getAdbreak().getAdverts();
            logAdvertData(adverts);
        }

    }

    @Override
    public void onTimelineUpdateReceived(VmapPayload vmap)
    {        
        // Unlike onVastReceived, this writes no "Called" line, and the raw lines go out at debug
        // level rather than info.
        if (this.mReportRawVmap)
        {
            String[] lines = vmap.getRaw().replaceAll("><", ">\n<").split("\n");

            for (String line : lines)
            {
                Log.d(Constant.getLogTag(), " - " + line);
            }
        }
        
        if (this.mReportAdvertDetails)
        {
            List<AdBreak> adbreaks = vmap.getAdBreaks();
            
            // Each break's start and duration are logged ahead of its own adverts, so the output
            // groups the adverts under their break.
            for (AdBreak adbreak : adbreaks)
            {
                Log.i(Constant.getLogTag(), "Adbreak start: " + adbreak.getStartMillis() + " duration: " + adbreak.getDuration());
                logAdvertData(adbreak.getAdverts());
            }
        }
    }

    @Override
    public void onTrackingUrlCalled(Advert ad, String event, String url)
    {
        Log.i(Constant.getLogTag(), "- Called, advert: " + ad.getId() + ", type: " + event + ", url: " + url);
    }

    /**
     * Returns this so the setters chain, e.g. new
     * LogAnalyticEventListener().reportAdvertDetails(true).reportRawVast(true).
     */
    public LogAnalyticEventListener reportAdvertDetails(boolean flag)
    {
        this.mReportAdvertDetails = flag;
        
        return this;
    }

    public LogAnalyticEventListener reportRawVast(boolean flag)
    {
        this.mReportRawVast = flag; 
        
        return this;
    }

    public LogAnalyticEventListener reportRawVmap(boolean flag)
    {
        this.mReportRawVmap = flag; 
        
        return this;
    }
}
