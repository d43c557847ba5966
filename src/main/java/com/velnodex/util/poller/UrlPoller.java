package com.velnodex.util.poller;

import com.velnodex.util.Constant;
import com.velnodex.util.YoLog;
import com.velnodex.util.event.Event;
import com.velnodex.util.event.EventListener;
import com.velnodex.util.event.EventSource;
import com.velnodex.util.event.EventSourceImpl;
import com.velnodex.util.net.HttpConnection;
import com.velnodex.util.net.HttpRequest;
import com.velnodex.util.net.HttpResponse;
import com.velnodex.util.net.SecureConnection;

import java.util.Collection;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** UrlPoller.
 */
public class UrlPoller implements EventSource<HttpResponse> {

	/**  The event source delegate. */
	private final EventSourceImpl<HttpResponse> mEventSourceDelegate = new EventSourceImpl<HttpResponse>();

	/** The SecureConnection */
	private final SecureConnection              mSecureConnection;

	/** The Url polled */
	private final String                        mPollUrl;

	/** The executor */
	private ScheduledExecutorService mExecutor;

	/** The regular future */
	private Future<?> mRegularFuture;

	/** The irregular future */
	private Future<?> mIrregularFuture;


	/** Create a UrlPoller
	 */
	public UrlPoller(String url) {
		// A single thread runs all poll tasks one after another, so regular and irregular polls
		// never overlap.
		mExecutor         = Executors.newSingleThreadScheduledExecutor();
		mPollUrl          = url;
		mSecureConnection = null;
	}


	/** Create a SecureUrlPoller
	 */
	public UrlPoller(String url, SecureConnection connection) {
		mExecutor         = Executors.newSingleThreadScheduledExecutor();
		mPollUrl          = url;
		mSecureConnection = connection;
	}


	/* (non-Javadoc)
	 * @see com.velnodex.util.event.EventSource#addAllListeners(java.util.Collection)
	 */
	@Override
	public void addAllListeners(Collection<EventListener<HttpResponse>> listeners) {
		mEventSourceDelegate.addAllListeners(listeners);
	}


	/* (non-Javadoc)
	 * @see com.velnodex.util.event.EventSource#addListener(com.velnodex.util.event.EventListener)
	 */
	@Override
	public void addListener(EventListener<HttpResponse> listener) {
		mEventSourceDelegate.addListener(listener);
	}


	/* (non-Javadoc)
	 * @see com.velnodex.util.event.EventSource#hasListeners()
	 */
	@Override
	public boolean hasListeners() {
		return mEventSourceDelegate.hasListeners();
	}


	/** Cancel the subsequent poll tasks.
	 */
	public synchronized void cancelAllPolls() {
		if (mRegularFuture != null) {
			// cancel(false) lets a poll that is already running finish, so one last notification
			// may still arrive after this call.
			mRegularFuture.cancel(false);
			mRegularFuture = null;
		}

		if (mIrregularFuture != null) {
			mIrregularFuture.cancel(false);
			mIrregularFuture = null;
		}
	}


	/** Cancel a repeated poll.
	 */
	public synchronized void cancelPollRepeat() {
		if (mRegularFuture == null) {
			// nothing to do
			YoLog.w(Constant.getLogTag(), "No repeated poll, request ignored");
			return;
		}

		mRegularFuture.cancel(false);
		mRegularFuture = null;
	}


	/** Get the URL that this UrlPoller polls.
	 *
	 * @return the URL that this UrlPoller polls.
	 */
	public String getPollUrl() {
		return mPollUrl;
	}


	/** Commence a URL poll.
	 */
	public synchronized void poll() {
		// Immediate polls are not tracked, so cancelAllPolls() cannot stop one that is already
		// queued.
		mExecutor.execute(new PollTask());
	}


	/** Poll the URL after a number of millis.
	 * @param millis the number of millis after which the URL will be polled.
	 */
	public synchronized void pollDelayed(int millis) {

		// Only one delayed poll can be pending at a time. Any further request is dropped until
		// that poll has started to run.
		if (mIrregularFuture != null) {
			// already scheduled
			YoLog.w(Constant.getLogTag(), "Poll already scheduled, request ignored");
			return;
		} 

		// After shutdown() sets mExecutor to null, calling this or the other poll methods throws
		// NullPointerException.
		mIrregularFuture = mExecutor.schedule(new PollTask(), millis, TimeUnit.MILLISECONDS);
	}


	/** Poll the URL after a number of millis repeatedly.
	 * @param delayMillis the number of millis after which the URL will be first polled.
	 * @param periodMillis the period, in millis, between polls.
	 */
	public synchronized void pollRepeated(int delayMillis, int periodMillis) {
		if (mRegularFuture != null) {
			// already polling repeatedly.
			YoLog.w(Constant.getLogTag(), "Already polling repeatedly, request ignored");
			return;
		}

		// A fixed rate keeps the polls on the schedule. If a poll runs longer than the period, the
		// next one starts as soon as it ends.
		mRegularFuture = mExecutor.scheduleAtFixedRate(new PollTask(), delayMillis, periodMillis, TimeUnit.MILLISECONDS);
	}


	/* (non-Javadoc)
	 * @see com.velnodex.util.event.EventSource#removeAllListeners()
	 */
	@Override
	public void removeAllListeners() {
		mEventSourceDelegate.removeAllListeners();
	}


	/* (non-Javadoc)
	 * @see com.velnodex.util.event.EventSource#removeListener(com.velnodex.util.event.EventListener)
	 */
	@Override
	public void removeListener(EventListener<HttpResponse> listener) {
		mEventSourceDelegate.removeListener(listener);
	}


	/** Shutdown this poller.
	 */
	public synchronized void shutdown() {
		// Listeners are removed first, so any poll still finishing after this call notifies
		// nobody.
		removeAllListeners();
		cancelAllPolls();
		mExecutor.shutdown();
		mExecutor = null;

		YoLog.d(YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(), "Poller shutdown");
	}



	// Inner class for the poll task.
	private class PollTask implements Runnable {

		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			try {
				YoLog.d(YoLog.DEBUG_POLLING, Constant.getLogTag(), "Poll commencing for URL: " + mPollUrl);

				// Cleared when any poll runs, not just the delayed one, so a new pollDelayed() is
				// allowed once polling starts. This write is not synchronized, unlike the methods
				// that schedule polls.
				mIrregularFuture = null;

				if (mSecureConnection == null)
				{
					HttpRequest request = new HttpRequest(mPollUrl, Constant.USER_AGENT, 3);

					HttpConnection.get(request, 
							new EventListener<HttpResponse>()
					{
						@Override
						public void handle(Event<HttpResponse> event) {
							// Responses other than 200 are still passed on to listeners, who must
							// check the status themselves.
							if (event.getPayload().getStatus() != 200) {
								YoLog.w(Constant.getLogTag(), "Failed to read location [" + mPollUrl + "]");
							}

							mEventSourceDelegate.notify(event.getPayload());
						}
					});
				}
				else {
					long start = System.currentTimeMillis();
					YoLog.d(YoLog.DEBUG_HTTP, Constant.getLogTag(), "START Protected Connection request for " + mPollUrl);

					HttpRequest request = new HttpRequest(mPollUrl, Constant.USER_AGENT, 3);

					/// SecureConnection has been setup.
					if (mSecureConnection.secureGet(request, new EventListener<HttpResponse>() {
						public void handle(Event<HttpResponse> event) {
							if (event.getPayload().getStatus() != 200) {
								YoLog.w(Constant.getLogTag(), "Failed to read location [" + mPollUrl + "]");
							}

							mEventSourceDelegate.notify(event.getPayload());
						}
					}) == false) {
						long failedElapsed = System.currentTimeMillis() - start;
						YoLog.e(Constant.getLogTag(), "Protected Connection request FAILED for " + mPollUrl + "(" + failedElapsed + "millis)");
					}

					YoLog.d(YoLog.DEBUG_HTTP, Constant.getLogTag(), "END Protected Connection request for " + mPollUrl + "(" + (System.currentTimeMillis()-start) + "millis)");
				}
			}
			catch (Throwable t) {
				// Catches everything so that a failure does not stop a fixed-rate schedule. An
				// exception thrown out of run() would cancel every later repeat.
				YoLog.e(Constant.getLogTag(), "Poll failed", t);
			}
		} // PollTask run()
	}
}

// EOF
