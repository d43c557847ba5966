package com.velnodex.android.xml;

import com.velnodex.android.hls.analytic.Constant;
import com.velnodex.util.ConversionUtils;
import com.velnodex.util.YoLog;
import com.velnodex.util.event.Event;
import com.velnodex.util.event.EventListener;
import com.velnodex.util.net.HttpResponse;
import com.velnodex.util.poller.UrlPoller;

import java.util.List;
import java.util.Map;

/**
 * Polls the pause URL every ten seconds or per Retry-After; responses are only used for
 * rescheduling.
 */
public class PausePoller
{
    
    // Poll frequency in seconds
    private static final double POLL_SECS = 10.0;
    
    // Is the poller running?
    private boolean mRunning;
    
    // Pause Url poller
    private UrlPoller mUrlPoller;
    
    /**
     * Construct the PausePoller poller pointed at the provided url
     * 
     * @param url Pause URL to poll
     */
    public PausePoller(String url)
    {
        initialiseUrlPoller(url );
    }
    
    // Initialise the Pause URL poller with the provided URL
    private void initialiseUrlPoller(String url)
    {
        mUrlPoller = new UrlPoller(url);
        YoLog.d(YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(), "(Pause) Poller initialising with url: " + url);
        // Register to receive payloads from the URL poller
        
        // Add a listener to listen to the response from UrlPoller
        EventListener<HttpResponse> listener = new EventListener<HttpResponse>()
        {
            @Override
            public void handle(Event<HttpResponse> event)
            {
                onSessionStateChange(event.getPayload());
            }
        };
        mUrlPoller.addListener(listener);
    }

    /**
     * Check if the poller is active
     * 
     * @return true if the poller is running, or false otherwise
     */
    public boolean isRunning()
    {
        return mRunning;
    }
    
    private void onSessionStateChange(HttpResponse response)
    {
        // Responses after stop are ignored, so no new poll is queued.
        if (mRunning)
        {           
            if( response.isFailed() )
            {
                YoLog.d( YoLog.DEBUG_POLLING, Constant.getLogTag(), "(Pause) Poll failed, poll again in: " + POLL_SECS + " secs" );
                mUrlPoller.pollDelayed( (int)(1000*POLL_SECS) );
            }
            else
            {
                // See if we have received a 'Retry-After' header.
                // Check if we have HTTP headers
                Map<String, List<String>> headers = response.getHeaders();
                
                // If so get any 'Retry-After' field
                List<String> delayString = (headers == null ? null : headers.get("Retry-After"));
    
                // If it is present convert it to millis else leave as poll interval
                // A value that is not a number of seconds, such as an HTTP date, keeps the interval
                Double retrySecs = ( delayString == null ? null : ConversionUtils.toDouble(delayString.get(0)) );
                double retryDelay = ( retrySecs == null ? POLL_SECS : retrySecs );
    
                // Wait for the required time interval before polling again
                mUrlPoller.pollDelayed( (int)(1000*retryDelay) );
                YoLog.d( YoLog.DEBUG_POLLING, Constant.getLogTag(), "(Pause) Poll again in: " + retryDelay + " secs");
            }
        }
    }

    /**
     * Shut down the poller, stop it if running and release any hanging resources
     */
    public void shutdown()
    {
        // Cancels pending polls before releasing the underlying poller.
        stop();
        mUrlPoller.shutdown();
        YoLog.d(YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(), "(Pause) Poller shutdown");
    }
    
    /**
     * Start the poller
     */
    public synchronized void start()
    {       
        // Repeated start calls while running are ignored, keeping a single poll chain.
        if (mRunning == false)
        {   
            mRunning = true;
            
            mUrlPoller.poll(); // Start polling immediately
        
            YoLog.d(YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(), "(Pause) Poller started");
        }
    }
    
    /**
     * Stop the poller
     */
    public synchronized void stop()
    {
        if(mRunning == true)
        {
            mUrlPoller.cancelAllPolls();
            mRunning = false;
            YoLog.d( YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(), "(Pause) Poller stopped" );
        }
    }
    
}
