package com.velnodex.util.net;

import android.util.Log;

import com.velnodex.util.Constant;
import com.velnodex.util.YoLog;
import com.velnodex.util.event.Event;
import com.velnodex.util.event.EventListener;
import com.velnodex.util.event.EventSourceImpl;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** An internal class to Velnodex enabled sessions that provides a monitored proxy for content download. */
public class ProxyServer extends EventSourceImpl<TransferDetails> implements Runnable {

	/** A {@link ResponseHandler} implementation will provide this object on successful response handling. */
	public static class Result {
		/** The HLS level. */
		public int mLevel = -1;
		/** The HLS media sequence number. */
		public int mMediaSequence = -1;
		/** The HLS number of segments. */
		public int mNumberOfSegments = -1;
		/** The HLS target duration. */
		public int mTargetDuration = -1;
		/** The length of the responded content. */
		public int mLength;
		
		/** The content validation result of the responded content. */
		public TransferDetails.ContentValidation mValidation = TransferDetails.ContentValidation.NO_ERROR;
		
		/** The content type of the responded content. */
		public final TransferDetails.Type mType;

		/**
		 * The constructor.
		 * @param length length of the response.
		 */
		public Result(TransferDetails.Type type, int length) {
			mLength = length;
			mType   = type;
		}

		/**
		 * The constructor for HLS segment details.
		 * @param length length of the response.
		 */
		public Result(int length) {
			// Used for HLS segment results, so the type is always SEGMENT and the HLS fields keep
			// their -1 default until a handler fills them in.
			this(TransferDetails.Type.SEGMENT, length);
		}
	}

	/** The {@link ExecutorService}
	 */
	private final ExecutorService  mExecutor;
	
	/** The response handler where exists.
	 */
	private final ResponseHandler  mResponseHandler;
	
	/** The request handler where exists.
	 */
	private final RequestHandler   mRequestHandler;

	/** The connection timeout in millis.
	 */
	private int mConnectTimeout;

	/** The read timeout in millis.
	 */
	private int mReadTimeout;

	/** The request timeout in millis,
	 * this represent an overall timeout.
	 */
    private int mRequestTimeout;

	/** A flag indicating whether or not the server should be running.
	 */
	private boolean mRunning;

	/** The server socket.
	 */
	private final ServerSocket mServerSocket;

	/** The assigned port number.
	 */
	private final int mPort;

	/** A Flag to indicate if proxy should stop notifying transfer details - once a failover has occurred.
	 */
	private boolean mFailedOver;

	/** A Flag to indicate if shutdown of proxy was initiated by client (Velnodex SDK). */
	private boolean mClientInitiatedShutdown;


    /** Create a ProxyServer.
	 * 
	 * @param requestHandler the request handler.
	 * @param responseHandler the response handler.
	 * @param connectTimeout the connect timeout in millis.
     * @param requestTimeout the request timeout in millis.
	 * @param readTimeout the read timeout in millis.
	 * @return a ProxyServer.
	 */
	public static ProxyServer create(RequestHandler  requestHandler, ResponseHandler  responseHandler, 
			                         int connectTimeout, int readTimeout, int requestTimeout)
	{
		// A null response handler is only logged, not rejected. Requests are then still proxied,
		// and each response type is guessed from its content type.
		if (responseHandler == null) YoLog.e(Constant.getLogTag(), "responseHandler cannot be NULL");
		
		// Stays null if the socket cannot be opened, so callers of create must be ready for a null
		// return.
		ProxyServer svr = null;

		try {
			// If the socket address (port) is zero, the system will pick up an ephemeral port number.
			ServerSocket socket = new ServerSocket(0);
			// Lets the port be bound again quickly after a shutdown, without waiting for the old
			// connection state to time out.
			socket.setReuseAddress(true);

			svr = new ProxyServer(socket, requestHandler, responseHandler, connectTimeout, readTimeout, requestTimeout);
		}
		catch (Exception x) {
			YoLog.e(Constant.getLogTag(), "Failed to open ServerSocket");
		}

		if (svr != null) {
			// The accept loop blocks, so it runs on its own thread. Without this, create would
			// never return.
			Thread t = new Thread(svr);
			t.start();
		}
		
		return svr;
	}


	/** Create a ProxyServer with the default timeouts.
	 * 
	 * @param requestHandler the request handler.
	 * @param responseHandler the response handler.
	 * @return a ProxyServer.
	 */
	public static ProxyServer create(RequestHandler  requestHandler, ResponseHandler  responseHandler)
	{
		// The defaults are a 5000 ms connect timeout, a 5000 ms read timeout and a 15000 ms
		// overall request timeout.
		return create(requestHandler, responseHandler, Constant.CONNECTION_TIMEOUT, Constant.READ_TIMEOUT, Constant.REQUEST_TIMEOUT);
	}


	/** The consructor.
	 */
	private ProxyServer(ServerSocket socket, RequestHandler requestHandler, 
			       ResponseHandler responseHandler, int connectTimeout, int readTimeout, int requestTimeout)
	{
		mServerSocket    = socket;
		mConnectTimeout  = connectTimeout;
		mReadTimeout     = readTimeout;
		mRequestTimeout  = requestTimeout;
		// Read back from the socket because binding to port 0 lets the system choose the real
		// port.
		mPort            = socket.getLocalPort();
		mRequestHandler  = requestHandler;
		mResponseHandler = responseHandler;
		// A cached pool gives each accepted connection its own thread, so a slow download does not
		// hold up other requests.
		mExecutor        = Executors.newCachedThreadPool();
		
		// Remove all previous cookies (which includes sessions)
		HttpConnection.COOKIE_MANAGER.getCookieStore().removeAll(); 

        // Commencing listening messge
		Log.d(Constant.getLogTag(), "Velnodex SDK Proxy listening on port: " + mPort);
	}
	
	
	/** Get the obtained port.
	 * @return the obtained port.
	 */
	public int getPort() {
		return mPort;
	}


	/** Get the request timeout.
	 * @return the request timeout.
	 */
	public int getRequestTimeout() {
		return mRequestTimeout;
	}


	/** The behaviour of the ProxyServer.
	 */
	@Override
	public void run() {

		try {
			mRunning = true;
			while (mRunning) {
				
				Socket socket = mServerSocket.accept();

				// Only connections from this device are served. Any other peer is closed at once
				// and never gets a task.
				if (!socket.getInetAddress().isLoopbackAddress()) {
					YoLog.w(Constant.getLogTag(), "Rejected non-local connection on proxy socket");
					try {
						socket.close();
					}
					catch (IOException iox) { /* no-op */ }
					continue;
				}

				Task task = new Task(socket);
				
				YoLog.d(YoLog.DEBUG_PROXY_INIT, Constant.getLogTag(), "accept connection on socket");

				mExecutor.execute(task);
			}
			// Reached only if mRunning turns false between accepts. A shutdown normally ends
			// accept() with an exception instead, so this line is skipped.
			mExecutor.shutdown();
		}
		catch (Throwable t) {
			/**
			 * If the SDK has called for shutdown, don't report any errors as they
			 * are expected.
			 */
			if (mClientInitiatedShutdown == false) {
				// Closing the socket in shutdown() makes accept() throw. This proxy's flag keeps
				// that expected exception out of the log.
				Log.w(Constant.getLogTag(), t.getMessage());
			
				for(StackTraceElement ste : t.getStackTrace()) {
					Log.w(Constant.getLogTag(), ste.toString());
				}
			}
		}
	}
	
	
	/** Set the failed over flag, meaning that no more transfer details will be notified by the proxy.
	 */
	public void setFailedOver() {
		mFailedOver = true;
	}
	

	/** Shutdown the Proxy.
	 */
	public void shutdown() {
		mRunning = false;
		// Accept-loop errors of this proxy are no longer logged from now on.
		mClientInitiatedShutdown = true;
		
		try {
			// Closing the socket is what ends a blocked accept(). Setting mRunning alone would not
			// wake the loop.
			mServerSocket.close();
		}
		catch (IOException iox) { /* no-op */ }
		
		YoLog.d(YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(), "proxy socket closed");
	}
	

	/** Task.
	 */
	private class Task implements Runnable {

		private final Socket mSocket;

		
		/** Create a Task.
		 * @param socket the socket used to create the DataOutputStream and BufferedReader.
		 */
		Task(Socket socket) {
			mSocket = socket;
		}

		
		/** The behaviour of the Task.
		 */
		@Override
        public void run() 
        {
			try 
			{
     		    DataOutputStream out = new DataOutputStream(mSocket.getOutputStream());

                BufferedReader in = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
     			// A null request means the incoming request could not be parsed, and the else
     			// branch below handles that case.
     			final HttpRequest request = HttpRequest.create(in, mConnectTimeout, mReadTimeout, mRequestTimeout);
     	 
     			if (mRequestHandler != null) {
     			    YoLog.d(YoLog.DEBUG_PROXY_INIT, Constant.getLogTag(), "request handler is servicing HTTP request");
					// Runs before the null check, so a request handler must accept a null request.
					mRequestHandler.handleRequest(request);
     			}

     			// Elapsed time is measured from here, so it covers the upstream fetch and the
     			// write to the client, but not the parsing of the request.
     			final long start = System.currentTimeMillis();
     			     			
     			if (request != null)  {
    		    YoLog.d(YoLog.DEBUG_PROXY_INIT, Constant.getLogTag(), "proxy is servicing HTTP request");

    		    HttpConnection.get( request, 
     		         new EventListener<HttpResponse>()
		             {
     		    	     @Override
   		    	    	 public void handle(Event<HttpResponse> event) 
   		    	    	 {
     		    	    	 final HttpResponse response       = event.getPayload();
     		    	    	 // A missing Content-Length counts as 0. The value is replaced by the
     		    	    	 // bytes actually written wherever a write happens.
     		    	    	 final Integer      contentLength  = (response.getContentLength() != null) ? response.getContentLength().intValue() : 0; 
     		    	    	 final int          status         = response.getStatus();
     		    	    	 TransferDetails.Type type;

    	    	    	    if (mResponseHandler != null) {
    	    	    	       type = mResponseHandler.getUrlType(request.getUrl());
    	    	    	    } else {
    	    	    	       type = TransferDetails.Type.UNKNOWN;
    	    	    	    }
     		    	    	 
     		    	    	 Result result = new Result(type, contentLength);

     		    	    	 if (response.isSuccess()) {
     		    	    		 YoLog.d(YoLog.DEBUG_PROXY_INIT, Constant.getLogTag(), "proxy received successful response");

     		    	    		 if (mResponseHandler != null) {
     		    	    			 // A handler that returns a Result has written the body
     		    	    			 // itself. Returning null means it did not, and the response
     		    	    			 // is passed through unchanged.
     		    	    			 result = mResponseHandler.handleResponse(request, response, out);

     		    	    			 if (result == null) {
     		    	    			    // Passthrough option, no result from response hanlder.
     			    	    		    Integer length  = response.writeTo(out);
     		    	    			    result = new Result(type, length);
     		    	    			 }
     		    	    		 }
     		    	    		 else {
     		    	    			 // With no response handler, the type is guessed from the
     		    	    			 // Content-Type header. This replaces the UNKNOWN set above.
     		    	    			 type   = TransferDetails.contentTypeToType(response.getContentType());
     		    	    			 Integer length  = response.writeTo(out);
     		    	    			 result = new Result(type, length);
     		    	    		 }
     		    	    	 }
     		    	    	 else {
     		    	    		 // An unsuccessful status that still has a body, such as an HTTP
     		    	    		 // 404, is relayed to the player. Transport errors send nothing.
     		    	    		 if (response.getErrorCode() == Constant.ResponseErrorCode.NONE) {
     		    	    			 response.writeTo(out);
     				    	     }

     				    	     YoLog.e(Constant.getLogTag(), "proxy HTTP response was NOT successful, status: " + response.getStatus() +
     				    	    		                       ", error code: " + response.getErrorCode());
     		    	    	 }

     		    	    	 response.close();
     		    	    	 
	    	    	    	 try { in.close(); } catch(IOException iox) { /* no-op */ }

	    	    	    	 // After setFailedOver(), responses are still relayed, but listeners
	    	    	    	 // stop receiving transfer details.
	    	    	    	 if (mFailedOver == false) {
	    	    	             ProxyServer.this.notify(new TransferDetails(request.getUrl(), result.mType, status, response.getErrorCode(), 
	    	    		           	                        result.mLength, System.currentTimeMillis()-start, 
	    	    		           	                        result.mLevel, result.mMediaSequence, result.mNumberOfSegments, result.mTargetDuration, result.mValidation));
	    	    	 	}
    		         }
 	             }
    		    );
    		}
    		else {
   		   	   YoLog.e(Constant.getLogTag(), "proxy did not make HTTP request : " + Constant.ResponseErrorCode.ERR_MALFORMED_URL);
   		   	
   		   	   // This notification is sent even after failover, unlike the successful path.
   		   	   ProxyServer.this.notify(new TransferDetails(HttpRequest.decodeRequest(in, null), TransferDetails.Type.UNKNOWN, -1, Constant.ResponseErrorCode.ERR_MALFORMED_URL, 
   	    	   		   	                  0, System.currentTimeMillis()-start, 
   	    	   		   	                  0, -1, -1, -1, TransferDetails.ContentValidation.NO_ERROR));
   		   	   // Nothing is relayed, so the client's connection is closed.
   		   	   try { mSocket.close(); } catch(IOException iox) { /* no-op */ }
   		    }
            }
            catch (Exception e) {
            	String message = (e.getMessage() != null) ? e.getMessage() : e.toString(); 
                YoLog.e(Constant.getLogTag(), message);

        		for(StackTraceElement ste : e.getStackTrace()) {
        			YoLog.e(Constant.getLogTag(), ste.toString());
    		    }
                
                // A catch-all notification with an empty URL and status -1, so listeners always
                // see that a request was attempted.
                ProxyServer.this.notify(new TransferDetails("", TransferDetails.Type.UNKNOWN, -1, Constant.ResponseErrorCode.NONE, 0, 0, 0, -1, -1, -1, TransferDetails.ContentValidation.NO_ERROR));
                try { mSocket.close(); } catch(IOException iox) { /* no-op */ }
            }
        }
    }
}
