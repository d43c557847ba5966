package com.velnodex.android.hls.analytic;

import com.velnodex.android.hls.analytic.impl.ProxyResponseHandler;
import com.velnodex.util.YoLog;
import com.velnodex.util.event.Event;
import com.velnodex.util.event.EventListener;
import com.velnodex.util.net.ProxyServer;
import com.velnodex.util.net.TransferDetails;

/**
 * This class creates analytic sessions for LIVE and LIVE-PAUSE streams.
 * <p>
 * Each factory starts a local proxy server. The player should play the url returned by {@link #getPlayerUrl()};
 * when the proxy completes a transfer, the resultant {@link Session} is delivered to the supplied {@link EventListener}.
 */

public class SessionFactory
{
    private final ProxyServer mProxyServer;
    private final String mPlayerUrl;

    /**********************************************************************************************//**
     * Starts a proxy server from which a LIVE session is created
     * 
     * @param listener Listener to which the created session is delivered
     * @param props Details of configuration to be used
     * @return Session Factory on which you can call {@link #getPlayerUrl()}, null if the listener is null
     *         or the proxy server could not be created
     *  
     * @see #getPlayerUrl()
     **************************************************************************************************/
    public static SessionFactory createForLiveWithThread(EventListener<Session> listener,
                                                         final Session.SessionProperties props)
    {
        if (listener == null)
        {
            return null;
        }

        final ProxyResponseHandler handler = new ProxyResponseHandler();
        // The session is built from the proxied request, so the secondary url is cleared here;
        // this assumes secondaryUrl(null) returns the properties to use.
        final Session.SessionProperties fprops = props.secondaryUrl(null);

        // Passing null is assumed to let the proxy pick its own port, which is why getPort is read
        // back after creation.
        final ProxyServer proxyServer = ProxyServer.create(
                null, 
                handler, 
                props.getConnectTimeout(), 
                props.getReadTimeout(),
                props.getRequestTimeout()
            );

        // A proxy that fails to start gives no factory at all, so callers must check for null
        // before calling getPlayerUrl.
        if (proxyServer == null)
        {
            return null;
        }
        else
        {
            proxyServer.addListener(new EventListener<TransferDetails>()
            {
                @Override
                public void handle(Event<TransferDetails> event)
                {
                    // The proxy is shut down before the session is built, unless keep-alive is
                    // set; the player url stops working after the first completed transfer.
                    if (!fprops.getKeepProxyAlive())
                    {
                        proxyServer.shutdown();
                    }
                    
                    // The playlist details come from the handler shared with the proxy, so they
                    // are only filled once a transfer has completed.
                    SessionLive.createFromProxy(listener, fprops, handler.getPlaylistDetails(), event.getPayload());
                }
            });
        }

        // Here the original props are passed, not fprops, because only the primary url is read in
        // the constructor.
        return new SessionFactory(proxyServer, props);
    }

    /**********************************************************************************************//**
     * Starts a proxy server from which a LIVE-PAUSE session is created
     * 
     * @param listener Listener to which the created session is delivered
     * @param props Details of configuration to be used
     * 
     * @return Session Factory on which you can call {@link #getPlayerUrl()}, null if the listener is null
     *         or the proxy server could not be created
     * 
     * @see #getPlayerUrl()
     **************************************************************************************************/
    public static SessionFactory createForLivePauseWithThread(EventListener<Session> listener,
                                                              final Session.SessionProperties props)
    {
        if (listener == null)
        {
            return null;
        }

        final ProxyResponseHandler handler = new ProxyResponseHandler();
        // This follows the same steps as the LIVE factory; only the session type created in the
        // listener differs.
        final Session.SessionProperties fprops = props.secondaryUrl(null);

        final ProxyServer proxyServer = ProxyServer.create(
                null, 
                handler, 
                props.getConnectTimeout(), 
                props.getReadTimeout(),
                props.getRequestTimeout()
            );
        
        if (proxyServer == null)
        {
            return null;
        }
        else
        {
            proxyServer.addListener(new EventListener<TransferDetails>()
            {
                @Override
                public void handle(Event<TransferDetails> event)
                {
                    // Without keep-alive the proxy stops after the first transfer, so later
                    // playlist refreshes through this url are no longer proxied.
                    if (!fprops.getKeepProxyAlive())
                    {
                        proxyServer.shutdown();
                    }
                    
                    SessionLivePause.createFromProxy(listener, fprops, handler.getPlaylistDetails(), event.getPayload());
                }
            });
        }
        
        return new SessionFactory(proxyServer, props);
    }

    /**********************************************************************************************//**
     * Internal constructor, never called directly
     * 
     * @param proxyServer The proxy server reference
     * @param props The sessions properties reference
     **************************************************************************************************/
    private SessionFactory(ProxyServer proxyServer, Session.SessionProperties props)
    {
        this.mProxyServer = proxyServer;
        // The url is stored unencoded and appended as the path of the local proxy url in
        // getPlayerUrl.
        this.mPlayerUrl = props.getPrimaryUrl();

        YoLog.d(
                YoLog.DEBUG_LIFECYCLE, 
                Constant.getLogTag(), 
                "SessionFactory constructed (proxy is listening on port " + this.mProxyServer.getPort() + ")"
            );
    }

    /**********************************************************************************************//**
     * Retrieves the port on which the local proxy server is listening
     * 
     * @return The port number, 0 if there is no proxy server
     **************************************************************************************************/
    public int getPort()
    {
        if (this.mProxyServer != null)
        {
            return this.mProxyServer.getPort();
        }

        return 0;
    }

    /**********************************************************************************************//**
     * Retrieves the url the player should use for playback. It routes the primary playlist url
     * through the local proxy server.
     * 
     * @return The local proxy url with the primary playlist url appended, empty if there is no proxy server
     * 
     * @note The returned Url MUST NOT be modified since the proxy server processes the requests
     * and the player implementer MUST use this URL in order for the Analytics SDK to work.
     **************************************************************************************************/
    public String getPlayerUrl()
    {
        if (this.mProxyServer != null)
        {
            // The port is read again on every call, not cached, so the url always follows the live
            // proxy.
            return "http://localhost:" + this.mProxyServer.getPort() + "/" + this.mPlayerUrl;
        }

        // An empty string, not null, is returned when there is no proxy; with the shown factories
        // the proxy is never null.
        return "";
    }

    /**********************************************************************************************//**
     * Shut down the proxy server
     **************************************************************************************************/
    public void shutdown()
    {
        YoLog.d(YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(), "Shutting down SessionFactory");

        if (this.mProxyServer != null)
        {
            // Calling this after the transfer listener has already shut the proxy down repeats the
            // shutdown; whether that is harmless depends on ProxyServer.
            this.mProxyServer.shutdown();
        }
    }
}
