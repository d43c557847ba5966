/*
 * Checks the SDK's HTTP client, its local proxy and its fetched advert resources against two
 * servers: a loopback HttpServer rebuilt for each test in setUp and stopped in tearDown, whose
 * address every request test builds on through mBase, and the Streams ad server, which becomes
 * this JVM's proxy so that hosts such as proxy.test.example or iframe.test.example are answered
 * from its data folder. Requests go through HttpConnection.get via the get helper, or through
 * ProxyServer, which takes the target URL as the path after its own port and is shut down in
 * finally so its socket is freed when an assertion fails.
 */
package com.velnodex.util.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import com.velnodex.android.hls.analytic.advert.IframeResource;
import com.velnodex.android.hls.analytic.advert.Resource;
import com.velnodex.android.hls.analytic.advert.StaticResource;
import com.velnodex.android.hls.analytic.impl.ProxyResponseHandler;
import com.velnodex.testing.Streams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** HTTP requests with their redirects, the proxy, and resources fetched from a url. */
@RunWith(RobolectricTestRunner.class)
public class NetTest
{
    private HttpServer mServer;
    private String mBase;

    /**
     * Answers /dir/file with a relative redirect to /dir/next, /hop/N with one to /hop/N+1 up to 5,
     * /loop with one to itself and /none with a 302 without Location; /chunked sends its body in
     * chunks and /cookies sets two cookies.
     */
    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system choose a free port, read back into mBase after start; backlog 0
        // takes the system default.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            // Only some paths redirect: /dir/file gets the relative "next", /hop/2 gets /hop/3,
            // and /hop/5 gets null, so it answers 200 and ends the chain.
            String location = path.equals("/dir/file") ? "next" : path.equals("/loop") ? "/loop"
                    : path.startsWith("/hop/") && !path.equals("/hop/5") ? "/hop/" + (Integer.parseInt(path.substring(5)) + 1) : null;
            // Echoing the path in the body shows which URL a chain of redirects finally reached.
            byte[] body = ("reached " + path).getBytes(StandardCharsets.UTF_8);
            if (location != null)
            {
                exchange.getResponseHeaders().add("Location", location);
            }
            // Two separate Set-Cookie headers, so the proxy test can check that each one is
            // relayed rather than merged or dropped.
            if (path.equals("/cookies"))
            {
                exchange.getResponseHeaders().add("Set-Cookie", "a=1; Expires=Wed, 01 Jan 2031 00:00:00 GMT");
                exchange.getResponseHeaders().add("Set-Cookie", "b=2; Expires=Thu, 02 Jan 2031 00:00:00 GMT");
            }
            // A length of 0 makes HttpServer send a chunked body; /none gets 302 with no Location
            // header at all.
            exchange.sendResponseHeaders(location != null || path.equals("/none") ? 302 : 200, path.equals("/chunked") ? 0 : body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        mServer.start();
        mBase = "http://localhost:" + mServer.getAddress().getPort();
    }

    @After
    public void tearDown()
    {
        mServer.stop(0);
    }

    private static HttpResponse get(HttpRequest request) throws Exception
    {
        // HttpConnection.get answers on another thread, so the listener hands the response over
        // through this queue; poll gives null after 10 seconds, leaving a hung request to fail at
        // the first use of the response.
        final BlockingQueue<HttpResponse> responses = new LinkedBlockingQueue<HttpResponse>();
        // The body is read while the connection is open, as the SDK's listeners do
        HttpConnection.get(request, event ->
        {
            event.getPayload().getContent();
            responses.add(event.getPayload());
        });
        return responses.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void aRelativeRedirectResolvesAgainstTheRequestsDirectory() throws Exception
    {
        // "next" resolves against the directory of /dir/file, giving /dir/next, which answers 200.
        HttpResponse response = get(new HttpRequest(mBase + "/dir/file"));
        assertEquals(200, response.getStatus());
        assertEquals(mBase + "/dir/next", response.getRedirectUrl());
        assertEquals("reached /dir/next", new String(response.getContent(), StandardCharsets.UTF_8));
    }

    @Test
    public void redirectsAreFollowedUpToTheRequestsNumber() throws Exception
    {
        // With a limit of 2, /hop/1 to /hop/2 to /hop/3 uses both redirects, so the 302 is
        // returned with /hop/3 unrequested; with 4, the chain reaches /hop/5 and its 200.
        HttpResponse limited = get(new HttpRequest(mBase + "/hop/1", "agent", 2));
        assertEquals(302, limited.getStatus());
        assertEquals(mBase + "/hop/3", limited.getRedirectUrl());

        HttpResponse followed = get(new HttpRequest(mBase + "/hop/1", "agent", 4));
        assertEquals(200, followed.getStatus());
        assertEquals("reached /hop/5", new String(followed.getContent(), StandardCharsets.UTF_8));

        // A redirect back to a URL already requested, or one without a Location, is passed on
        assertEquals(302, get(new HttpRequest(mBase + "/loop", "agent", 4)).getStatus());
        assertEquals(302, get(new HttpRequest(mBase + "/none", "agent", 4)).getStatus());
    }

    @Test
    public void theProxyRelaysAnErrorStatusToThePlayer() throws Exception
    {
        // Started first so that the proxy's own request to proxy.test.example is answered by the
        // ad server, which holds no such file and sends 404 with the body "Not found".
        Streams.server();
        ProxyResponseHandler handler = new ProxyResponseHandler();
        ProxyServer proxy = ProxyServer.create(null, handler);
        final BlockingQueue<TransferDetails> transfers = new LinkedBlockingQueue<TransferDetails>();
        // Each relayed transfer is reported to listeners, so the status and URL the proxy saw can
        // be checked after the player's response.
        proxy.addListener(event -> transfers.add(event.getPayload()));
        try
        {
            HttpURLConnection player = (HttpURLConnection) new URL("http://localhost:" + proxy.getPort()
                    + "/http://proxy.test.example/missing.m3u8").openConnection();
            assertEquals(404, player.getResponseCode());
            try (InputStream body = player.getErrorStream())
            {
                assertEquals("Not found", new String(body.readAllBytes(), StandardCharsets.UTF_8));
            }
            TransferDetails transfer = transfers.poll(10, TimeUnit.SECONDS);
            assertEquals(404, transfer.getStatus());
            assertEquals("http://proxy.test.example/missing.m3u8", transfer.getUrl());
            // A 404 body is not taken as a playlist, so the handler keeps no playlist details.
            assertNull(handler.getPlaylistDetails());
        }
        finally
        {
            proxy.shutdown();
        }
    }

    /** Request the URL through the proxy, as the player does. */
    private static HttpURLConnection throughProxy(ProxyServer proxy, String url) throws Exception
    {
        return (HttpURLConnection) new URL("http://localhost:" + proxy.getPort() + "/" + url).openConnection();
    }

    @Test
    public void theProxyRelaysChunkedBodiesAndEachCookieAndClosesRequestsItCannotRead() throws Exception
    {
        // Created without a handler, so responses are only relayed.
        ProxyServer proxy = ProxyServer.create(null, null);
        try
        {
            try (InputStream body = throughProxy(proxy, mBase + "/chunked").getInputStream())
            {
                assertEquals("reached /chunked", new String(body.readAllBytes(), StandardCharsets.UTF_8));
            }
            HttpURLConnection cookies = throughProxy(proxy, mBase + "/cookies");
            assertEquals(200, cookies.getResponseCode());
            List<String> set = new ArrayList<String>();
            for (Map.Entry<String, List<String>> header : cookies.getHeaderFields().entrySet())
            {
                if ("Set-Cookie".equalsIgnoreCase(header.getKey()))
                {
                    set.addAll(header.getValue());
                }
            }
            // Sorting makes the check independent of the order in which the two cookie headers
            // arrive.
            Collections.sort(set);
            assertEquals(Arrays.asList("a=1; Expires=Wed, 01 Jan 2031 00:00:00 GMT", "b=2; Expires=Thu, 02 Jan 2031 00:00:00 GMT"), set);

            try (Socket client = new Socket(InetAddress.getLoopbackAddress(), proxy.getPort()))
            {
                // The timeout turns a proxy that keeps the connection open into a
                // SocketTimeoutException instead of a hung test.
                client.setSoTimeout(5000);
                client.getOutputStream().write("GARBAGE\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                // -1 means the proxy closed the connection without writing any response to the
                // unreadable request.
                assertEquals(-1, client.getInputStream().read());
            }
        }
        finally
        {
            proxy.shutdown();
        }
    }

    @Test
    public void anIframeResourceFetchesItsPageAsText() throws Exception
    {
        // The file lands in the ad server's data folder under the host name, so the resource's
        // request through the JVM proxy is served with this text.
        Streams.write("iframe.test.example/page.html", "<p>advert</p>");
        IframeResource resource = new IframeResource("http://iframe.test.example/page.html", true);
        final BlockingQueue<Resource> fetched = new LinkedBlockingQueue<Resource>();
        resource.fetchResource(event -> fetched.add(event.getPayload()));
        assertNotNull(fetched.poll(10, TimeUnit.SECONDS));
        // The string data is read only after the callback has fired, once the fetch has completed.
        assertEquals("<p>advert</p>", resource.getStringData());

        // A static resource fetched already hands its data to a later caller too
        StaticResource image = new StaticResource("image/png", "http://iframe.test.example/page.html", true);
        image.fetchResource(event -> fetched.add(event.getPayload()));
        assertNotNull(fetched.poll(10, TimeUnit.SECONDS));
        // A second fetch on the same resource must call back again, or the poll below times out
        // and returns null.
        image.fetchResource(event -> fetched.add(event.getPayload()));
        assertNotNull(fetched.poll(10, TimeUnit.SECONDS));
    }
}
