package com.velnodex.util.net;

import android.text.TextUtils;

import com.velnodex.util.Constant;
import com.velnodex.util.YoLog;
import com.velnodex.util.event.EventListener;
import com.velnodex.util.event.EventSourceImpl;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Basic HTTP Connection class
 * provides an API to execute HTTP GET request
 * 
 */
public class HttpConnection {
	private final EventSourceImpl<HttpResponse> mHttpResultSource = new EventSourceImpl<HttpResponse>();
	/**
	 * Shared by every request, so cookies set on one request are sent on later requests to
	 * matching URLs.
	 */
	public static CookieManager COOKIE_MANAGER = new CookieManager();
	private ArrayList<String> mRedirects = new ArrayList<String>();
	private final HttpRequest mRequest;
	
	private class InterruptThread implements Runnable {
		final HttpURLConnection mConnection; 
		
		private final Integer mTimeout;
		
		InterruptThread(HttpURLConnection con, Integer timeout) { 
			this.mConnection = con; 
			mTimeout = timeout;
		}
		public void run() {
	        try {
				Thread.sleep(mTimeout);
			} catch (InterruptedException e) {
				// Interruption comes from shutdownNow once the request has finished, so the
				// connection is left open for the normal cleanup path.
				return;
			}
	        mConnection.disconnect();
			YoLog.e(Constant.getLogTag(), "Timer thread closed HTTP connection, exiting");
		}	
	}
	
	
	
	/**
	 * 
	 * @param resp listener to notify with the HttpResponse after execution of the request 
	 */
	private HttpConnection(final HttpRequest request, final EventListener<HttpResponse> resp) {
		mRequest = request;
		if (resp != null)
			mHttpResultSource.addListener(resp);
	}

	/**
	 * Method to invoke for executing an HTTP GET message
	 * 
	 * @param request the request object to send to the server
	 * @param responseHandler handler to which the http response will be send to, if responseHandler is null
	 * then do not wait for response and close immediately
	 * 
	 */
	public static void get(final HttpRequest request,
			final EventListener<HttpResponse> responseHandler) {

		if (request == null) {
			YoLog.e(Constant.getLogTag(), "HTTP Request is null");
			return;
		}

		final HttpConnection connection = new HttpConnection(request,
				responseHandler);

		// Runs on the caller's thread and blocks until the response or error has been delivered.
		connection.executeGet(0);
	}

	public static void getForget(final HttpRequest request) {
		HttpConnection.get(request, null);
	}



	private  void executeGet(final int redirCount) {
	    final String redirectLog = "Redirect: ";
	    final String redirectWarn = "Redirect request likely to fail:" ;
		HttpResponse httpResponse = null;
		HttpURLConnection connection = null;
		URL currentUrl = null;
		int flag = 0;
		int responseCode = 0;
		String message = "";
	    ExecutorService responseExecutor = Executors.newSingleThreadExecutor();

		try {
			currentUrl = new URL(mRequest.getUrl());
			connection = (HttpURLConnection) currentUrl.openConnection();

			final InterruptThread timerThread = new InterruptThread(connection, mRequest.getRequestTimeout());

			connection.setReadTimeout(mRequest.getReadTimeout());
			connection.setConnectTimeout(mRequest.getConnectTimeout());
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			// Redirects are handled by hand in executeGet so that each hop's cookies reach the
			// shared store and URL loops can be detected.
			connection.setInstanceFollowRedirects(false);
			connection.setAllowUserInteraction(true);

			// cookies are taken from the shared cookie store instead of the request headers
			for (Map.Entry<String, String> header : mRequest.getHeaderMap()
					.entrySet()) {
				if (!header.getKey().equalsIgnoreCase("Cookie")) {
					connection.setRequestProperty(header.getKey(),
							header.getValue());
				}
			}

			final InputStream responseStream;

			final List<HttpCookie> cookies = COOKIE_MANAGER.getCookieStore()
					.get(currentUrl.toURI());

			if (cookies != null && !cookies.isEmpty()) {
				connection.setRequestProperty("Cookie",TextUtils.join(";", cookies));
			}

			// The timer thread disconnects after the request timeout, which covers stalls that the
			// separate connect and read timeouts do not.
			responseExecutor.execute(timerThread);
			
			YoLog.d(YoLog.DEBUG_HTTP,Constant.getLogTag(), "Executing HTTP request:" + mRequest.getUrl());
			
			connection.connect();
			// flag records progress. It stays 0 until connect() returns, so a
			// SocketTimeoutException is reported as a connection failure rather than a read
			// timeout.
			flag = 1;
			responseCode = connection.getResponseCode();
			// For 4xx and 5xx codes getInputStream throws, so the body is read from the error
			// stream instead.
			if (responseCode >= 400) {
				responseStream = connection.getErrorStream();
			} else {
				responseStream = connection.getInputStream();
			}
			flag = 2;
			message  = connection.getResponseMessage();
			final Map<String, List<String>> responseHeaders = connection.getHeaderFields();
			flag = 3;
			
			YoLog.d(YoLog.DEBUG_HTTP,Constant.getLogTag(), "The response is: "+ responseCode);
			
			if(responseCode == 302) {
				YoLog.d(YoLog.DEBUG_HTTP,Constant.getLogTag(), "it's a 302");
			}

			
			httpResponse = new HttpResponse(responseHeaders,
					responseStream, responseCode, message);

			httpResponse.updateCookieStore(COOKIE_MANAGER.getCookieStore(), currentUrl.getHost());

		} catch (final URISyntaxException | MalformedURLException e) {

			YoLog.e(Constant.getLogTag(),"******* Malformed URL exception:"+ e.getMessage());

			httpResponse = new HttpResponse(Constant.ResponseErrorCode.ERR_MALFORMED_URL,
					responseCode, message);

		} catch (final SocketTimeoutException e) {

			YoLog.e(Constant.getLogTag(),"******* Socket Timeout exception:"+ e.getMessage() + ", FLAG:"+ flag);
			
			httpResponse = new HttpResponse(flag==0?
					Constant.ResponseErrorCode.ERR_CONNECTION_FAILED:
					Constant.ResponseErrorCode.ERR_READ_TIMEOUT,
					responseCode, message);

		} catch (final UnknownHostException e) {

			YoLog.e(Constant.getLogTag(),"******* Unknown host exception:"+ e.getMessage() + ", FLAG:"+ flag);

			httpResponse = new HttpResponse(
					Constant.ResponseErrorCode.ERR_UNRESOLVABLE_HOST,
					responseCode, message);

		} catch (final IOException e) {

			YoLog.e(Constant.getLogTag(),"******* Server connection exception:"+ e.getMessage() + ", FLAG:"+ flag);

			httpResponse = new HttpResponse(
					Constant.ResponseErrorCode.ERR_CONNECTION_FAILED,
					responseCode, "");

		} finally {

			responseExecutor.shutdownNow();
           // Redirects are followed here rather than by HttpURLConnection, at most the request's
           // number of redirects after the first request, so each hop can be checked against
           // earlier URLs. A 3xx response is never passed to the listener unless the limit is
           // reached.
           if ((300 <= responseCode) && (responseCode <= 399)  && (redirCount < mRequest.getNumberOfRedirects()) && (httpResponse != null)) {

               // The current URL is recorded before the Location value replaces it, so a later hop
               // back to it is detected.
               mRedirects.add(mRequest.getUrl());
               final List<String> locationHeaderValue = httpResponse.getHeader("Location");
                // With no Location header, or more than one, the URL is not changed, so the loop
                // check below stops the chain.
                if (locationHeaderValue != null && locationHeaderValue.size() == 1) {

		                    YoLog.w(Constant.getLogTag(),"Location header:"+ locationHeaderValue.get(0));	                       
		                       try {
						           URI uri = new URI(locationHeaderValue.get(0));
								   if (uri.isAbsolute()) {
								    	mRequest.seturl(locationHeaderValue.get(0));
								   } else {
								        	if(currentUrl!=null){
								        		// resolve the location against the current request URL, as a browser would
							    		mRequest.seturl(getAbsolute(locationHeaderValue.get(0), currentUrl.toString()));
								        	}else{
									    		mRequest.seturl(locationHeaderValue.get(0));
								        		
								                YoLog.w(Constant.getLogTag(),redirectWarn + mRequest.getUrl());
								        	}
								   }
							} catch (Exception e) {
						    		// A Location that does not parse as a URI is used exactly as
						    		// sent.
						    		mRequest.seturl(locationHeaderValue.get(0));
							}
                } 

                // The intermediate response and connection are released before recursing, so only
                // one connection stays open at a time.
                httpResponse.close();
                if (connection != null) {
                	connection.disconnect();
        		}
	            if (hasAlreadyRequested(mRequest.getUrl())) {
	                YoLog.w(Constant.getLogTag(),"Stopping redirect to avoid infinite loop");
	                	
	            	mRedirects.clear();
	            	// The listener gets the redirect response, as when the redirect limit is reached.
	            	mHttpResultSource.notify(httpResponse);
	            } else {
	            	// The same request object, now holding the new URL, is sent again.
	            	executeGet(redirCount + 1);
	            }
			} else {

	           if (mHttpResultSource.hasListeners()) {
	        	   if ((redirCount > 0) && (httpResponse != null)) {
			            YoLog.d(YoLog.DEBUG_HTTP,Constant.getLogTag(),redirectLog + mRequest.getUrl());
			            
			            // The redirect URL is set only when at least one redirect was followed.
			            httpResponse.setRedirectUrl(mRequest.getUrl());
	               } 
		            
					mHttpResultSource.notify(httpResponse);
	           } else {
					
					// With no listener nothing consumes the body, so it is closed here.
					if (httpResponse != null)
						httpResponse.close(); 
	           }
	            mRedirects.clear();
	            
	             if (connection != null) {
	            	connection.disconnect();
	    		}
			}
			
		}

	}

	/**
	 * 
	 * @param url String URL to be tested
	 * @return true if the URL has already been requested therefore we activate the loop avoidance algorithm
	 */
	private boolean hasAlreadyRequested(String url) {

		for (String val : mRedirects) {
			if (val.equals(url)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Simple utility method to convert relative to absolute URL
	 * @param relativeUrl String containing a relative URL path
	 * @param absoluteBaseUrl String containing the base URL
	 * @return String containing the fully specified URL
	 */
	public static String getAbsolute(String relativeUrl,
			String absoluteBaseUrl) {
		try {
			final URL bUrl = new URL(absoluteBaseUrl);
			final URL aUrl = new URL(bUrl, relativeUrl);
			return aUrl.toString();
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Simple utility method to convert a String containing a URL into a URL object
	 * @param url the String containing a URL path
	 * @return URL the resulting URL object, null if String is not a valid URL
	 */
	public static URL getUrl(String url){
		// Any parse failure becomes null rather than an exception.
		try {
			return new URL(url);
		} catch (Throwable e) {
			 return null;
		}
	}
	
	/**
	 * Simple utility method to extract the host string from the URL passed
	 * @param url url
	 * @return the Host portion of the input URL or null if the URL is invalid
	 */
	public static String getHost(String url){
		URL u = getUrl(url);
		return u==null?null:u.getHost();
	}

}
