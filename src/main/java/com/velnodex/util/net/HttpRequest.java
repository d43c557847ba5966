package com.velnodex.util.net;

import android.text.TextUtils;

import com.velnodex.util.Constant;

import java.io.BufferedReader;
import java.net.CookieStore;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Provides an abstraction for HTTP request messages
 */
public class HttpRequest
{
    /**
     * The User-Agent lives here, so getUserAgent reads this map. The private header constructor
     * replaces this instance with the caller's map.
     */
    private Map<String, String> mHeaderMap = new HashMap<String, String>();
    
    private String mUrl;
    
    private Certificate[] mServerCaCerts;
    
    private int mConnectTimeout = Constant.CONNECTION_TIMEOUT;
    
    private int mReadTimeout = Constant.READ_TIMEOUT;
    
    private int mRequestTimeout = Constant.REQUEST_TIMEOUT;
    
    private int mRedirects = Constant.MAX_NUM_REDIRECTS;

    private CookieStore mCookieStore;

    private HttpRequest()
    {
    }
    
    /**
     * Constructor
     * @param url destination (required)
     */
    public HttpRequest(String url)
    {
        this.mUrl = url;
    }
    
    /**
     * Factory method which constructs an instance from a client request.
     * 
     * @param in read stream connected to incoming data
     * @param connectTimeout timeout value for connection
     * @param readTimeout timeout value for reading response
     * @param requestTimeout timeout value for the entire transaction (including redirects)
     * @return The initialised request or null on error
     */
    public static HttpRequest create(BufferedReader in, int connectTimeout, int readTimeout, int requestTimeout)
    {
        Map<String, String> headers = new HashMap<String, String>();
        // The request target comes from the first line with its leading slash removed. An empty
        // target yields null.
        String request = decodeRequest(in, headers);
        
        // here might want to check headermap url matches provided url
        if (TextUtils.isEmpty(request))
        {
            return null;
        }

        // The key match is exact and case-sensitive. Parsed header values keep the space that
        // followed the colon.
        if (!headers.containsKey("User-Agent"))
        {
            headers.put("User-Agent", Constant.USER_AGENT);
        }
        // TODO check other fields as necessary
        return new HttpRequest(request, headers, connectTimeout, readTimeout, requestTimeout);
    }

    /**
     * Constructor
     * @param url destination (required)
     * @param userAgent user-agent (useful for carrier tracking)
     * @param redirects number of permitted redirects
     */
    public HttpRequest(String url, String userAgent, int redirects)
    {
        this(url);
        this.mRedirects = redirects;
        // A null or empty agent leaves the header unset, so getUserAgent returns null.
        if (!TextUtils.isEmpty(userAgent))
        {
            setUserAgent(userAgent);
        }
    }
    
    /**
     * Constructor
     * @param url destination (required)
     * @param userAgent user-agent (useful for carrier tracking)
     * @param connectTimeout timeout value for connection
     * @param readTimeout timeout value for reading response
     * @param requestTimeout timeout value for the entire transaction (including redirects)
     */
    public HttpRequest(String url, String userAgent, int connectTimeout, int readTimeout, int requestTimeout)
    {
        this(url, userAgent, Constant.MAX_NUM_REDIRECTS);
        this.mConnectTimeout = connectTimeout;
        this.mReadTimeout = readTimeout;
        this.mRequestTimeout = requestTimeout;
    }

    /**
     * Constructor
     * 
     * @param url destination (required)
     * @param headers from the initiating request
     * @param connectTimeout timeout value for connection
     * @param readTimeout timeout value for reading response
     * @param requestTimeout timeout value for the entire transaction (including redirects)
     */
    private HttpRequest(String url, Map<String, String> headers, int connectTimeout, int readTimeout, int requestTimeout)
    {
        // Passing "" sets no User-Agent. The headers map then becomes this request's map as the
        // same instance, not a copy.
        this(url, "", connectTimeout, readTimeout, requestTimeout);
        mHeaderMap = headers;
    }

    /**
     * method that returns the data needed for an outgoing request from the incoming input stream
     */
    static String decodeRequest(BufferedReader in, Map<String, String> headers)
    {
        String request = "";
        String line;

        try
        {
            int cnt = 0;
            // Reads until end of stream or a blank line. If the stream stays open and sends no
            // blank line, this blocks.
            while (((line = in.readLine()) != null))
            {
                // if first line split string into three and put the second one in request
                StringTokenizer st = new StringTokenizer(line);
                // Called only for its side effect. On a blank or whitespace-only line it throws
                // NoSuchElementException, which ends header parsing.
                st.nextToken();
                if (cnt == 0)
                {
                    // "GET /a/b.m3u8 HTTP/1.1" gives "/a/b.m3u8". A one-token first line throws
                    // and is caught below.
                    String[] mVmapM3u8Tokens = line.split(" ");
                    request = mVmapM3u8Tokens[1];
                }
                else
                {
                    // Only lines with exactly one colon are kept, so values containing a colon,
                    // like "Host: h:8080", are dropped. Repeated names keep the last value.
                    String[] tokens = line.split(":");
                    if ((tokens.length == 2) && (headers != null))
                    {
                        headers.put(tokens[0], tokens[1]);
                    }
                }
                cnt++;
            }
        }
        catch (NoSuchElementException e)
        {
            // a blank line ends the request headers
        }
        catch (Exception e)
        {
            // read failure, return what has been decoded so far as is
            return request;
        }

        // remove leading slash if exist
        if (TextUtils.isEmpty(request))
        {
            // do nothing, pass empty string
        }
        else if (request.startsWith("/"))
        {
            // "/a/b.m3u8" becomes "a/b.m3u8". The read-failure path above returns before this
            // step.
            request = request.substring(1);
        }
        return request;
    }
    
    // internal getters

    Certificate[] getServerCertificates()
    {
        return mServerCaCerts;
    }

    Map<String, String> getHeaderMap()
    {
        return mHeaderMap;
    }
    
    // exported getters
    
    /**
     * @return the connect timeout value
     */
    public int getConnectTimeout()
    {
        return mConnectTimeout;
    }
    
    /**
     * @return the number of permitted redirects
     */
    public int getNumberOfRedirects()
    {
        return mRedirects;
    }

    /**
     * Set an external cookie store.  If supplied, this will be consulted for each underlying HTTP request.
     *  @param cookieStore for setting cookies
     */
    public void setCookieStore(CookieStore cookieStore)
    {
        mCookieStore = cookieStore;
    }

    /**
     * Returns the cookie store associated with this request.  By default there will not be one
     * @return the cookie store for the request
     */
    public CookieStore getCookieStore()
    {
        return mCookieStore;
    }


    /**
     * @return the read timeout value
     */
    public int getReadTimeout()
    {
        return mReadTimeout;
    }
    
    /**
     * @return the request timeout value
     */
    public int getRequestTimeout()
    {
        return mRequestTimeout;
    }

    /**
     * @return the destination
     */
    public String getUrl()
    {
        return mUrl;
    }
    
    /**
     * @return the User-Agent from the initial request
     */
    public String getUserAgent()
    {
        return mHeaderMap.get("User-Agent");
    }

    // setters

    /**
     * @param certs the list of: Certificate[] found during connection setup
     */
    void setServerCaCerts(Certificate[] certs)
    {
        this.mServerCaCerts = certs;
    }

    /**
     * @param name the name of new member of the headerMap: String
     * @param value the value of the new member
     */
    void setHeader(String name, String value)
    {
        // Replaces any existing value under the same, case-sensitive name.
        this.mHeaderMap.put(name, value);
    }
    
    /**
     * @param url new destination
     */
    public void seturl(String url)
    {
        this.mUrl = url;
    }

    /**
     * @param userAgent new agent for the outgoing request
     */
    public void setUserAgent(String userAgent)
    {
        setHeader("User-Agent", userAgent);
    }

}
