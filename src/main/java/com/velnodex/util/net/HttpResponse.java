package com.velnodex.util.net;

import android.text.TextUtils;

import com.velnodex.util.Constant;
import com.velnodex.util.ConversionUtils;
import com.velnodex.util.YoLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

/**
 * Provides an abstraction for HTTP response messages
 */
public class HttpResponse
{
    /**
     * List.contains compares exactly, so a key stored as "transfer-encoding" is still written out.
     */
    private static final List REMOVE_RESPONSE_HEADERS = Collections.singletonList("transfer-encoding");

    private byte[] mContent;

    private Constant.ResponseErrorCode mError = Constant.ResponseErrorCode.NONE;

    private Map<String, List<String>> mHeaderMap;

    private String mRedirectUrl;

    private InputStream mResponseStream;

    /**
     * Until set, 0 makes isSuccess false.
     */
    private int mStatus = 0;

    private String mStatusMessage;

    /**
     * Constructor
     *
     * @param err code informing of a network issue
     * @param status of an incoming/outgoing message
     * @param msg to accompany the status
     */
    HttpResponse(Constant.ResponseErrorCode err, int status, String msg)
    {
        this(status, msg);
        setErrorCode(err);
    }

    /**
     * Constructor
     *
     * @param status of an outgoing message
     * @param msg associated status message
     */
    public HttpResponse(int status, String msg)
    {
        this.mStatus = status;
        this.mStatusMessage = msg;
    }

    /**
     * Constructor
     *
     * @param responseHeaders headers of the response
     * @param is stream connected to the response body
     * @param status of the response
     * @param msg associated status message
     */
    HttpResponse(Map<String, List<String>> responseHeaders, InputStream is, int status, String msg)
    {
        this(responseHeaders, status, msg);
        List<String> ce = getHeader("Content-Encoding");
        // Only the first Content-Encoding value is checked. The GZIPInputStream constructor reads
        // the gzip header, so it can fail; the raw stream is then used and the header stays.
        if ((ce != null) && ce.get(0).toLowerCase().contains("gzip"))
        {
            try
            {
                mResponseStream = new GZIPInputStream(is);
            }
            catch (IOException e)
            {
                mResponseStream = is;
            }
        }
        else
        {
            mResponseStream = is;
        }
    }

    /**
     * Constructor
     *
     * @param responseHeaders headers of the response
     * @param status of the response
     * @param msg associated status message
     */
    HttpResponse(Map<String, List<String>> responseHeaders, int status, String msg)
    {
        this(status, msg);
        // Case-insensitive, so later lookups match whatever casing the server sent. Null keys are
        // skipped because this comparator cannot order them.
        mHeaderMap = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);

        for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet())
        {
            if (entry.getKey() != null)
            {
                this.mHeaderMap.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Reduce resource footprint, by closing any streams/connections etc.  */
    public void close()
    {
        // The stream reference is cleared only if close succeeds. After close, the header map is
        // empty.
        if (mResponseStream != null)
        {
            try
            {
                mResponseStream.close();
                mResponseStream = null;
            }
            catch (Exception e)
            {
                // ignore close failures
            }
        }
        if (mHeaderMap != null)
        {
            mHeaderMap.clear();
        }
    }

    /**
     * @return the response content as byte array
     */
    public byte[] getContent()
    {
        // The first call drains the stream, so later calls and writeTo use the cached bytes.
        if (mContent != null)
        {
            // already have value
            return mContent;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
            //read to end of stream
            byte[] contentBytes = new byte[65536];
            // Buffers the whole body in memory. A null stream throws here and ends in the catch
            // below.
            int c = mResponseStream.read(contentBytes);
            while (c != -1)
            {
                baos.write(contentBytes, 0, c);
                c = mResponseStream.read(contentBytes);
            }
            baos.flush();
            mContent = baos.toByteArray();
            baos.close();
            // Need to update content length and remove unzipped content encoding header
            mHeaderMap.put("Content-Length", Collections.singletonList(Integer.toString(mContent.length)));
            mHeaderMap.remove("Content-Encoding");
        }
        catch (Exception e)
        {
            YoLog.e(Constant.getLogTag(), "getContent exception: " + e.getMessage());
            setErrorCode(Constant.ResponseErrorCode.ERR_READ_STREAM);
            // Set some content so we don't recall
            mContent = new byte[0];
            return mContent;
        }
        return mContent;
    }

    /**
     * @return the response content length from the header
     */
    public Integer getContentLength()
    {
        // Once content is loaded, its real length wins. Before that, the first header value is
        // parsed, and a missing or non-integer value gives null.
        if (mContent != null)
        {
            // already have value
            return mContent.length;
        }

        List<String> lv = getHeader("Content-Length");
        return lv == null ? null : ConversionUtils.toInteger(lv.get(0));
    }
    
    /**
     * @return the response content type from the header
     */
    public String getContentType()
    {
        List<String> lv = getHeader("Content-Type");
        // Returns "" rather than null when the header is absent.
        return lv == null ? "" : lv.get(0);
    }
    
    /**
     * @return the response error code
     */
    public Constant.ResponseErrorCode getErrorCode()
    {
        return mError;
    }
    
    /**
     * @param name required header
     * @return the header if available
     */
    public List<String> getHeader(String name)
    {
        return mHeaderMap == null ? null : mHeaderMap.get(name);
    }

    /**
     * @return the redirect if redirected
     */
    public String getRedirectUrl()
    {
        return mRedirectUrl;
    }
    
    /**
     * @return the map of headers
     */
    public Map<String, List<String>> getHeaders()
    {
        return mHeaderMap;
    }
    
    /**
     * @return the header status and headers as a byte array
     */
    private byte[] getHeaderString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("HTTP/1.1 ");
        sb.append(mStatus);
        sb.append(" ");
        sb.append(mStatusMessage);
        sb.append("\r\n");

        for (Map.Entry<String, List<String>> h : mHeaderMap.entrySet())
        {
            // Header names are matched whatever case the server sent them in.
            if (HttpResponse.REMOVE_RESPONSE_HEADERS.contains(h.getKey().toLowerCase()))
            {
                // Message is being transmitted one time, and in its entirety
                // so chuck Transfer-Encoding
                continue;
            }
            // Each value is written on a line of its own, as it was received, so values that hold
            // commas themselves, such as cookies with an expiry date, stay apart.
            for (String value : h.getValue())
            {
                sb.append(h.getKey());
                sb.append(": ");
                sb.append(value);
                sb.append("\r\n");
            }
        }
        sb.append("\r\n");
        // Encoded with the platform default charset.
        return sb.toString().getBytes();
    }

    /**
     * @return the status
     */
    public int getStatus()
    {
        return mStatus;
    }

    /**
     * @return true in instance of a failure
     */
    public boolean isFailed()
    {
        return !isSuccess();
    }

    /**
     * @return true in an instance of success
     */
    public boolean isSuccess()
    {
        // Only 2xx counts as success, so 3xx and the default 0 are failures.
        return (mStatus >= 200) && (mStatus < 300);
    }

    /**
     * @param content set new content
     */
    public void setContent(byte[] content)
    {
        // Needs a header map, so it throws on responses built from status alone. Null content also
        // throws.
        mContent = content;
        // Need to update content length and remove unzipped content encoding header
        mHeaderMap.put("Content-Length", Collections.singletonList(Integer.toString(mContent.length)));
        mHeaderMap.remove("Content-Encoding");
    }

    /**
     * @param err sets the errorcode
     */
    private void setErrorCode(Constant.ResponseErrorCode err)
    {
        mError = err;
    }

    /**
     * Sets the redirected url of the response
     *
     * @param redirect url new url from the redirect
     */
    void setRedirectUrl(String redirect)
    {
        mRedirectUrl = redirect;
    }

    /**
     * Keep our map of cookies up to date
     *
     * This should be called on each HttpResponse before it is closed
     * @param store the cookie store to update
     * @param domain forced hostname to apply
     */

    void updateCookieStore(CookieStore store, String domain)
    {
        if (mHeaderMap == null)
        {
            return;
        }
        // The map is case-insensitive, so a "set-cookie" header matches too.
        final List<String> cookieHeaders = mHeaderMap.get("Set-Cookie");
        if (cookieHeaders != null)
        {
            for (final String cookieHeader : cookieHeaders)
            {
                try
                {
                    final List<HttpCookie> cookies = HttpCookie.parse(cookieHeader);
                    if ((cookies != null) && !cookies.isEmpty())
                    {
                        // Only the first cookie parsed from each header is stored. A cookie
                        // without a domain gets the forced one.
                        final HttpCookie ck = cookies.get(0);
                        if (TextUtils.isEmpty(ck.getDomain()))
                        {
                            ck.setDomain(domain);
                        }
                        store.add(new URI(ck.getDomain()), ck);
                    }
                }
                catch (NullPointerException | URISyntaxException ex)
                {
                    // This is fine, one or more malformed cookies, ignore these
                }
            }
        }
    }

    /**
     * Writes the Response out the supplied OutputStream
     *
     * @param outputStream stream to write to
     * @return the size of the response written
     */
    public int writeTo(OutputStream outputStream)
    {
        int size = 0;
        try
        {
            List<String> ce = getHeader("Content-Encoding");
            // Decoding must come before getHeaderString so the Content-Length and Content-Encoding
            // that are written match the body. As in the constructor, the match ignores case.
            if ((ce != null) && ce.get(0).toLowerCase().contains("gzip"))
            {
                getContent();
            }
            outputStream.write(getHeaderString());
            // Buffered content takes priority; otherwise the stream is copied. The returned size
            // counts body bytes only.
            if (mContent != null)
            {
                outputStream.write(mContent);
                size = mContent.length;
            }
            else if (mResponseStream != null)
            {
                byte[] buffer = new byte[65536];

                int c = mResponseStream.read(buffer);
                while (c != -1)
                {
                    size += c;
                    outputStream.write(buffer, 0, c);
                    c = mResponseStream.read(buffer);
                }
            }
            outputStream.flush();
        }
        catch (Exception e)
        {
            // On failure, size holds the body bytes counted so far, and the error code is set.
            YoLog.e(Constant.getLogTag(), "******* writeTo exception: " + e.getMessage());
            setErrorCode(Constant.ResponseErrorCode.ERR_READ_STREAM);
        }
        return size;
    }
}
