package com.velnodex.android.xml;

import com.velnodex.android.hls.analytic.Constant;
import com.velnodex.android.hls.analytic.Session;
import com.velnodex.util.ConversionUtils;
import com.velnodex.util.YoLog;
import com.velnodex.util.event.Event;
import com.velnodex.util.event.EventListener;
import com.velnodex.util.event.EventSource;
import com.velnodex.util.event.EventSourceImpl;
import com.velnodex.util.net.HttpResponse;
import com.velnodex.util.poller.UrlPoller;

import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Polls the Analytic manifest
 * 
 */

public class AnalyticPoller implements EventSource<AnalyticPayload>
{
    // Event delegate
    private final EventSourceImpl<AnalyticPayload> mEventSourceDelegate = new EventSourceImpl<AnalyticPayload>();

    /**
     * Supplies the poll interval and connection settings; read on every response.
     */
    private final Session mSession;

    /**
     * Last payload passed to listeners; used to suppress repeat notifications of identical
     * content.
     */
    private AnalyticPayload mLastResponse;

    // Is the poller running?
    private boolean mRunning;
    // Analytics UrlPoller
    private UrlPoller mUrlPoller;

    /**
     * Construct the AnalyticPoller pointed at the provided url (can be VAST or
     * VMAP)
     * 
     * @param analyticsUrl
     *            Analytics URL taken from the manifest
     * @param session
     *            Velnodex session
     */
    public AnalyticPoller( String analyticsUrl, Session session )
    {
        mSession = session;
        initialiseUrlPoller( analyticsUrl );
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.velnodex.util.event.EventSource#addAllListeners(java.util.Collection)
     */
    @Override
    public void addAllListeners( Collection<EventListener<AnalyticPayload>> listeners )
    {
        mEventSourceDelegate.addAllListeners( listeners );
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnodex.util.event.EventSource#addListener(EventListener)
     */
    @Override
    public void addListener( EventListener<AnalyticPayload> listener )
    {
        mEventSourceDelegate.addListener( listener );
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnodex.util.event.EventSource#hasListeners()
     */
    @Override
    public boolean hasListeners()
    {
        return mEventSourceDelegate.hasListeners();
    }

    // Initialise the Analytics URL poller with the provided URL
    private void initialiseUrlPoller( String url )
    {
        YoLog.d( YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(), "Analytic Poller initialising with url: " + url );
        // A protected connection from the session properties, when set, is handed to the URL
        // poller.
        if ( mSession.getSessionProperties().getProtectedConnection() == null )
        {
            mUrlPoller = new UrlPoller( url );
        }
        else
        {
            mUrlPoller = new UrlPoller( url, mSession.getSessionProperties().getProtectedConnection() );
        }

        // Register to receive payloads from the URL poller
        // Add a listener to listen to the response from UrlPoller
        EventListener<HttpResponse> listener = new EventListener<HttpResponse>()
        {
            @Override
            public void handle( Event<HttpResponse> event )
            {
                onSessionStateChange( event.getPayload() );
            }
        };

        mUrlPoller.addListener( listener );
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

    private void onSessionStateChange( HttpResponse response )
    {
        // Default delay passed to the parser when the poller is stopped and no reschedule happens.
        int delay = mSession.getTargetDuration();
        Long ts = System.currentTimeMillis() / 1000;
        YoLog.d( YoLog.DEBUG_POLLING, Constant.getLogTag(), "XML content returned at: " + ts.toString() );

        String pPollMsg = "";

        // Only a running poller reschedules itself; a response arriving after stop is still parsed
        // and may notify listeners.
        if ( mRunning )
        {
            // Check for an non-200 response (e.g. 402, 404, 409, 502...)
            if ( response.getStatus() != HttpURLConnection.HTTP_OK )
            {
                YoLog.d( YoLog.DEBUG_POLLING, Constant.getLogTag(), "Analytic Poll failed, poll again in: "
                                + mSession.getTargetDuration() + " millis" );
                // Errors retry at the session's target duration and skip parsing entirely, so
                // mLastResponse is kept.
                mUrlPoller.pollDelayed( mSession.getTargetDuration() );
                return;
            }

            // See if we have received a 'Retry-After' header.

            // Check if we have HTTP headers
            Map<String, List<String>> headers = response.getHeaders();

            // If so get any 'Retry-After' field
            List<String> delayString = ( headers == null ? null : headers.get( "Retry-After" ) );

            // If it is present convert it to millis else leave as poll interval
            Integer retryDelay = ( delayString == null ? null : ConversionUtils.toInteger( delayString.get( 0 ) ) );

            // Retry-After is taken in seconds, e.g. "5" gives 5000 ms; a missing or unconvertible
            // value falls back to the target duration. Only the first header value is read.
            delay = ( retryDelay == null ? mSession.getTargetDuration() : retryDelay.intValue() * 1000 );

            // Wait for the required time interval before polling again
            mUrlPoller.pollDelayed( delay );
            pPollMsg = ", Analytic Poller scheduled in: " + delay + " millis";
        }
        // The body is only converted to a string when the raw XML debug flag is set, sparing the copy
        // otherwise.
        if ( ( YoLog.DEBUG_FLAGS & YoLog.DEBUG_RAW_XML ) > 0 )
        {
            YoLog.d( YoLog.DEBUG_RAW_XML, Constant.getLogTag(), "XML data: " + new String(response.getContent()) );
        }
        AnalyticPayload xmlResponse = AnalyticParser.parse( response.getContent(), mSession, delay );

        if ( null == xmlResponse ) // no data returned; not treated as an
                                   // error.
        {
            YoLog.d( YoLog.DEBUG_POLLING, Constant.getLogTag(), "Analytic Poll complete, no data" + pPollMsg );
            // Clearing the last response means the next non-empty payload is always delivered,
            // even if it matches the earlier one.
            mLastResponse = null;
            return;
        }

        String xmlType = ( xmlResponse.isVastPayload() ? "(VAST) " : "(VMAP) " );

        // Equality is whatever AnalyticPayload.equals defines; unchanged content is not re-sent to
        // listeners.
        if ( xmlResponse.equals( mLastResponse ) ) // response identical to
                                                   // previous
        {
            YoLog.d( YoLog.DEBUG_POLLING, Constant.getLogTag(), "Analytic Poll complete, content unchanged"
                            + pPollMsg );
            return;
        }

        YoLog.d( YoLog.DEBUG_POLLING, Constant.getLogTag(), xmlType + "Analytic Poll complete, new data" + pPollMsg );
        mLastResponse = xmlResponse;
        // Notify all observers of the new payload
        mEventSourceDelegate.notify( xmlResponse );
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnodex.util.event.EventSource#removeAllListeners()
     */
    @Override
    public void removeAllListeners()
    {
        mEventSourceDelegate.removeAllListeners();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.velnodex.util.event.EventSource#removeListener(EventListener)
     */
    @Override
    public void removeListener( EventListener<AnalyticPayload> listener )
    {
        mEventSourceDelegate.removeListener( listener );
    }

    /**
     * Shut down the poller, stop it if running and release any hanging
     * resources
     */
    public void shutdown()
    {
        stop();
        // stop() runs first so pending polls are cancelled before the underlying poller is
        // released.
        mUrlPoller.shutdown();
        YoLog.d( YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(), "Analytic Poller shutdown" );
    }

    /**
     * Start the poller
     */
    public synchronized void start()
    {
        // Repeated start calls are ignored while running, so only one poll chain exists.
        if ( mRunning == false )
        {
            mRunning = true;

            mUrlPoller.poll(); // Start polling immediately

            YoLog.d( YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(), "Analytic Poller started" );
        }
    }

    /**
     * Start the poller in delayed mode. Wait this many milliseconds before
     * polling for the first time.
     * 
     * @param delay
     *            Delay in milliseconds
     */
    public synchronized void startDelayed( int delay )
    {
        if ( mRunning == false )
        {
            mRunning = true;

            mUrlPoller.pollDelayed( delay ); // Start after a delay

            YoLog.d( YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(), "Analytic Poller delayed start (" + delay
                            + " milliseconds)" );
        }
    }

    /**
     * Stop the poller
     */
    public synchronized void stop()
    {
        if ( mRunning == true )
        {
            mUrlPoller.cancelAllPolls();
            mRunning = false;
            YoLog.d( YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(), "Analytic Poller stopped" );
        }
    }
    
}
