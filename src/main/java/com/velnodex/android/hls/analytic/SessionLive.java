package com.velnodex.android.hls.analytic;

import android.text.TextUtils;

import com.velnodex.android.hls.analytic.advert.AdBreak;
import com.velnodex.android.hls.analytic.advert.Advert;
import com.velnodex.android.xml.AnalyticPayload;
import com.velnodex.android.xml.AnalyticPoller;
import com.velnodex.android.xml.DashManifestParser;
import com.velnodex.android.xml.HlsManifestParser;
import com.velnodex.android.xml.PlaylistPayload;
import com.velnodex.android.xml.VastPayload;
import com.velnodex.android.xml.VmapPayload;
import com.velnodex.hls.TimedMetadata;
import com.velnodex.hls.player.PlaybackState;
import com.velnodex.util.ConversionUtils;
import com.velnodex.util.YoLog;
import com.velnodex.util.event.Event;
import com.velnodex.util.event.EventListener;
import com.velnodex.util.event.EventSource;
import com.velnodex.util.net.HttpConnection;
import com.velnodex.util.net.HttpRequest;
import com.velnodex.util.net.HttpResponse;
import com.velnodex.util.net.SecureConnection;
import com.velnodex.util.net.TransferDetails;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Random;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Analytics session for live streams, driven by timed metadata.
 */
public class SessionLive extends Session
{
   private TimedMetadata mLastTimedMetadata;
   private TimedMetadata mPendingTimedMetadata;
   private Future<?> mAdvertEndWatchdog;
   private EventSource<TimedMetadata> mTimedMetadataEventSource;
   private EventListener<TimedMetadata> mTimedMetadataEventListener;
   private AnalyticPoller mAnalyticPoller;
   private int mInterSegmentTimeout;

//Types
   public class MetadataWatchdog implements Runnable
   {
      private final Boolean mEndBreak;

     /**
      * Creates a watchdog.
      *
      * @param fEndBreak <code>true</code> if this is to end an advert break.
      */
      MetadataWatchdog(boolean fEndBreak)
      {
         mEndBreak = fEndBreak;
      }

      /** Called when watchdog times out */
      @Override
      public void run()
      {
         YoLog.w(Constant.getLogTag(), "Watchdog timer expired before metadata was received");
         // An advert whose metadata is still pending cannot be ended on its own, so the whole
         // break ends instead.
         if (mEndBreak || mPendingTimedMetadata != null)
            onAdvertBreakEnd();
         else
            onAdvertEnd();
      }
   }

//Methods
  /**
   * Cancels the current watchdog timer if it is running.
   */
   private synchronized void cancelScheduleWatchdog()
   {
      if (mAdvertEndWatchdog != null)
      {
         mAdvertEndWatchdog.cancel(false);

         mAdvertEndWatchdog = null;
         YoLog.d(YoLog.DEBUG_WATCHDOG, Constant.getLogTag(), "Cancelled watchdog timer");
      }
   }

  /**
   * Creates a new analytics session. Initialisation is performed on a background thread
   * using the primary URL of the supplied properties.
   *
   * @param callback to be notified with the result.
   * @param properties the session properties
   */
   public static void create(
      final EventListener<Session> callback, final Session.SessionProperties properties)
   {
      Session.EXECUTOR.submit(new Runnable()
      {
        /** Asynchronously process session initialisation on background thread. */
         @Override
         public void run()
         {
            SessionLive session = new SessionLive(properties);

            session.initialiseFromSession(callback);
         }
      });
   }

   /**
    * Creates a new analytics session from a playlist payload obtained by a proxy.
    *
    * @param callback to be notified with the result.
    * @param properties the session properties
    * @param payload the playlist payload, may be null
    * @param td details of the transfer that obtained the payload
    */
   static void createFromProxy(
      final EventListener<Session> callback,
      final Session.SessionProperties properties,
      final PlaylistPayload payload,
      final TransferDetails td)
   {
      Session.EXECUTOR.submit(new Runnable()
      {
         @Override
         public void run()
         {
            SessionLive session = new SessionLive(properties);

            if ((!td.isError()) && (payload != null))
            {
               session.initialiseFromProxy(payload);

               if (session.getState() == Session.State.INITIALISED)
                  session.initialisePoller();
            }
            else
            {
              int code;

               code = td.getResponseErrorCode().getValue();

               // A transfer error code takes precedence; the status is used only when the error
               // code is zero.
               code = (code != 0) ? code : td.getStatus();

               session.setResultCode(code);
               YoLog.e(Constant.getLogTag(), "Live proxy initialisation failed (" + session.getResultCode() + ")");
            }

            callback.handle(new Event<Session>(session));
         }
      });
   }

  /**
   * Private Constructor
   *
   * @param sessionProperties the session properties
   */
   private SessionLive(final Session.SessionProperties sessionProperties)
   {
      super(sessionProperties);
   }

  /**
   * Test harness constructor
   * @param sessionProperties the session properties
   * @param analyticUrl Test Analytic Base Url
   * @param playerUrl Test Play Url
   */
   SessionLive(final Session.SessionProperties sessionProperties,
               final String             analyticUrl,
               final String             playerUrl)
   {
      super(sessionProperties);
      setAnalyticsUrl(analyticUrl);
      setPlayerUrl(playerUrl);
   }

   /**
    * Finds the advert with the given Velnodex id, discarding any adverts and breaks before it.
    *
    * @param velnodexID the Velnodex Id of interstitial
    * @return 0 if the advert was found (it is then the first advert of the first break), -1 otherwise.
    */
   private synchronized int getFirstAdvertIndex(String velnodexID)
   {
      int nAdvIndex, nBreakIndex;

      if (mAdBreaks.size() == 0)
         return -1;

      // The first break that contains the id is trimmed so the advert becomes its first entry, and
      // every earlier break is dropped; breaks after it are kept.
      for (nBreakIndex=0; nBreakIndex < mAdBreaks.size(); ++nBreakIndex)
      {
         AdBreak br = mAdBreaks.get(nBreakIndex);

         nAdvIndex = 0;
         for(Advert advert : br.getAdverts())
         {
            if (advert.getVelnodexId().equals(velnodexID))
               break;
            nAdvIndex++;
         }

         if (nAdvIndex < br.getAdverts().size())
         {
            //remove all advs before then this
            br.removeAdvertsBefore(nAdvIndex);

            //remove all breaks before
            if (nBreakIndex > 0)
            {
               for (int i=0; i<nBreakIndex; i++)
                  mAdBreaks.remove(0);
            }

            return 0;
         }
      }

      return -1;
   }

  /**
   * Returns the playback mode.
   * @return Streaming mode.
   */
   @Override
   PlaybackMode getPlaybackMode()
   {
      return PlaybackMode.LIVE;
   }

  /**
   * Determines an appropriate watchdog timeout, based upon the playlist target duration.
   * @return A value in milliseconds.
   */
   private int getMetadataTimeout(TimedMetadata tmd)
   {
     int nTimeout;

      // Allow a minimum of 2500ms.
      nTimeout = Math.max((mTargetDuration + 1) >> 1, Constant.MIN_INTRASEGMENT_TIMEOUT);
      if (tmd != null)
      {
         // Metadata marking the end of a segment uses the inter-segment timeout instead, since the
         // next metadata is only expected after the following segment begins.
         if (tmd.getTypeWithinSegment() == TimedMetadata.TypeWithinSegment.END)
            return mInterSegmentTimeout;
      }
      return nTimeout;
   }

  /**
   * Determines whether the current filler advert has run for its full duration.
   * @return <code>true</code> if there is no current advert or the filler has expired.
   */
   private boolean hasFillerExpired()
   {
      YoLog.d(YoLog.DEBUG_FILLER, Constant.getLogTag(), "(FILLER CHECK) Ad duration:" + getCurrentAdvert().getDuration() + ", current: " + (System.currentTimeMillis() - getCurrentAdvert().getStartMillis() + mInterSegmentTimeout));
      // A null current advert short-circuits to true; the filler counts as expired once elapsed
      // time plus one inter-segment timeout reaches its duration, so it ends at the last segment
      // boundary rather than one segment late. For example, a 30000 ms filler started 26000 ms ago
      // with a 4000 ms timeout has expired.
      return getCurrentAdvert() == null || ((System.currentTimeMillis() - getCurrentAdvert().getStartMillis() + mInterSegmentTimeout) >= getCurrentAdvert().getDuration());
   }

  /**
   * Completes session initialisation from proxy
   */
   private void initialiseFromProxy(PlaylistPayload payload)
   {
     String strAnalyticUrl;


      if (payload != null)
      {
         setPlayerUrl(payload.getLocation());
         strAnalyticUrl = payload.getAnalyticUrl();
         if (TextUtils.isEmpty(strAnalyticUrl))
         {
            YoLog.e(Constant.getLogTag(), "Analytics URL not found in manifest payload");
            YoLog.w(Constant.getLogTag(), "Playlist/manifest processing unsuccessful");

            completeWithStatus(State.NO_ANALYTICS, Constant.NON_VELNODEX_URL);
         }
         else
         {
            mInterSegmentTimeout = payload.getIntersegmentTimeout();
            setAnalyticsUrl(strAnalyticUrl);

            completeWithStatus(State.INITIALISED, 0);
         }
      }
   }

  /**
   * @param callback called with result of initialisation.
   */
   private void initialiseFromSession(final EventListener<Session> callback)
   {
      // Construct for readability of code
      HttpRequest request =
         new HttpRequest(
            getSessionProperties().getPrimaryUrl(),
            getSessionProperties().getUserAgent(),
            getSessionProperties().getConnectTimeout(),
            getSessionProperties().getReadTimeout(),
            getSessionProperties().getRequestTimeout());
      final SessionLive session = this;

      // Make HTTP(S) GET request
      HttpConnection.get(request, new EventListener<HttpResponse>()
      {
        /** Process HTTP response */
         @Override
         public void handle(final Event<HttpResponse> event)
         {
           HttpResponse response;


            response = event.getPayload();

            if (response.isSuccess())
            {
              String strRedirUrl, strLocation;

               // Get location of manifest
               strRedirUrl = response.getRedirectUrl();
               // If there was a redirect, the manifest location is the redirect target, so
               // relative URLs resolve against it.
               strLocation = (strRedirUrl == null) ? getSessionProperties().getPrimaryUrl() : strRedirUrl;

               // Process manifest
               parseManifestResponse(response, strLocation);
               if (getState() == Session.State.INITIALISED)
                 initialisePoller();
            }
            else
            {
               YoLog.e(Constant.getLogTag(), "Primary Url request failed: " +
                  getSessionProperties().getPrimaryUrl() +
                  ", status: " + response.getStatus() +
                  ", error: " + response.getErrorCode());

              // Propagate error code where result code not set
               int code = response.getErrorCode().getValue();
               // The response error code takes precedence; the HTTP status is used only when the
               // error code is zero.
               code = (code != 0) ? code : response.getStatus();
               completeWithStatus(State.NOT_INITIALISED, code);
            }

            // Report analytics playlist result
            callback.handle(new Event<Session>(session));
         }
      });
   }

  /**
   * Creates the analytics poller once the session has been initialised.
   */
   private void initialisePoller()
   {
      // The poller is only created for an initialised session with an analytics URL; polling
      // begins on the first playback start.
      if (getAnalyticsUrl() == null || getState() != State.INITIALISED)
         return;

      mAnalyticPoller = new AnalyticPoller(getAnalyticsUrl(), this);
      mAnalyticPoller.addListener(new EventListener<AnalyticPayload>()
      {
         @Override
         public void handle(Event<AnalyticPayload> event)
         {
            onSessionStateChanged(event.getPayload());
         }
      });
   }

   /**
    * Checks whether metadata follows on from the previously received metadata.
    *
    * @param current the last metadata received
    * @param pending the newly received metadata
    * @return <code>false</code> if metadata is pending or the metadata is out of sequence.
    */
   private boolean isMetadataInSequence(TimedMetadata current, TimedMetadata pending)
   {
      // Any pending metadata makes every new item count as out of sequence until the poller
      // supplies the pending advert.
      if (mPendingTimedMetadata != null)
      {
         YoLog.d(YoLog.DEBUG_ID3TAG, Constant.getLogTag(), "Pending metatdata");
         return false;
      }
      return pending.isInSequence(current);
   }

  /**
   * Creates an advert break event for the analytics session consumer.
   */
   private synchronized void onAdvertBreakStart()
   {
      // A break already in progress is not restarted, so breakStart tracking and listeners fire
      // once per break.
      if (isInAdBreak())
         return;

      setInAdBreak(true);
      setCurrentAdBreak((mAdBreaks.size() > 0) ? mAdBreaks.get(0) : null);
      YoLog.d(YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(), "AdBreak count: " + mAdBreaks.size());

      // fire breakStart event
      if (getCurrentAdBreak() != null)
         scheduleAdBreakTrackingReport(getCurrentAdBreak().getTimeBasedTrackingReport("breakStart"));
      for (AnalyticEventListener listener : getListeners("breakstart"))
         listener.onAdvertBreakStart(getCurrentAdBreak());
   }

  /**
   * Creates an advert break event for the analytics session consumer.
   */
   private synchronized void onAdvertBreakEnd()
   {
      // Guards against a second end when both the watchdog and metadata try to end the break.
      if(!isInAdBreak())
         return;

      // fire time-based breakEnd events
      if (getCurrentAdBreak() != null)
         scheduleAdBreakTrackingReport(getCurrentAdBreak().getTimeBasedTrackingReport("breakEnd"));

      setInAdBreak(false);

      for (AnalyticEventListener listener : getListeners("breakend"))
         listener.onAdvertBreakEnd(getCurrentAdBreak());

      if (mAdBreaks.size() > 0)
      {
         mAdBreaks.remove(0);
         YoLog.d(YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(), "Removed AdBreak, remaining: " + mAdBreaks.size());
      }

      // Both metadata references are cleared so the next break starts with no sequence or pending
      // state.
      mLastTimedMetadata = null;
      mPendingTimedMetadata = null;

      setCurrentAdvert(null);
      setCurrentAdBreak(null);
   }

  /**
   * This is a helper method that simulates the advert break start and end tags.
   * Called internally when an advert tag is found
   */
   private synchronized void onAdvertStart(final Advert advert, long ts)
   {
      // Any running advert is ended first so its tracking and end events precede the new start.
      // This may end the break, which onAdvertBreakStart then reopens.
      onAdvertEnd();
      onAdvertBreakStart();

      // Re-read after the calls above, because ending the previous advert may have removed the
      // first break.
      setCurrentAdBreak((mAdBreaks.size() > 0) ? mAdBreaks.get(0) : null);

      if (getCurrentAdBreak() == null)
      {  // NPE Sanity checking
         YoLog.e(Constant.getLogTag(), "*** AdBreak is NULL ***");
         return;
      }
      else
        setCurrentAdvert(advert);

      advert.setStartMillis(ts);
      if (advert.isFiller())
         YoLog.d(YoLog.DEBUG_FILLER, Constant.getLogTag(), "Filler duration countdown: " + advert.getDuration());

      YoLog.d(YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(), "Advert count: " + getCurrentAdBreak().getAdverts().size());

      // Alert the user the advert is starting
      for (AnalyticEventListener listener : getListeners("advertstart"))
      {
         listener.onAdvertStart(advert);
      }

      fireImpressionReport();
      // 1 ms rather than 0 so tracking events positioned at the very start are counted as due.
      fireAllDueTrackingReports(1L);  // pass 1 ms to ensure we fire any tracking events at the beginning
   }

   /**
    * Fires the remaining tracking reports for the current advert then removes it from the current advert break.
    * It will notify listeners if there are no more adverts in the advert break.
    */
   private synchronized void onAdvertEnd()
   {
     boolean fLIUPending;

      if (getCurrentAdvert() == null)
         return;

      cancelScheduleWatchdog();

      // Fire time-based tracking events at ending position
      fireAllDueTrackingReports(getCurrentAdvert().getDuration());

      // Report ad end
      for(AnalyticEventListener listener : getListeners("advertend"))
         listener.onAdvertEnd(getCurrentAdvert());

      // Read before removal, because the current advert is cleared below.
      fLIUPending = getCurrentAdvert().hasLinearInteractiveUnit();

      getCurrentAdBreak().removeAdvert(getCurrentAdvert());
      YoLog.d(YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(), "Removed advert, remaining: " + getCurrentAdBreak().getAdverts().size());

      setCurrentAdvert(null);

      if (getCurrentAdBreak().getAdverts().isEmpty())
      {  //! There are no more adverts, so this reset the state.
         onAdvertBreakEnd();
      }
      else
      {  //! Wait to re-sync with the source. This could be a long time for VOD.
         // With adverts left, the next one must be re-synced from metadata. An interactive unit
         // waits a full target duration, otherwise the break ends after one inter-segment timeout.
         scheduleAdvertBreakEnd((fLIUPending) ? mTargetDuration : mInterSegmentTimeout);
      }
   }

   /**
   * Processes a final metadata item derived from the last metadata when the interactive unit stops.
   */
   @Override
   public void onInteractiveUnitStopped()
   {
      // A final item is derived from the last received metadata so the usual last-in-sequence
      // handling ends the advert.
      onTimedMetadata(TimedMetadata.createFinalMetaFromMeta(mLastTimedMetadata));
   }

  /**
   * Overridden to handle correcting the playback time and resuming the advert, if applicable.
   */
   @Override
   public synchronized void onPlaybackBufferingEnd()
   {
      super.onPlaybackBufferingEnd();

      if (getPlaybackState() == PlaybackState.PLAYING)
      {
         if (getCurrentAdvert() != null)
         {
            getCurrentAdvert().ResumedAt(System.currentTimeMillis());
            scheduleAdvertEnd(null);
         }
         else
         {
            // With no current advert, the break is given half a target duration to resume before
            // it ends.
            scheduleAdvertBreakEnd(mTargetDuration >> 1);
         }
      }
   }

  /**
   * Stops the watchdog and pauses the current advert when buffering starts.
   */
   @Override
   public synchronized void onPlaybackBufferingStart()
   {
      super.onPlaybackBufferingStart();

      // Skipped while paused, so a backward seek within an advert during pause does not stop the
      // advert from being ended later.
      if (getPlaybackState() != PlaybackState.PAUSED)
      {
         // This playback state condition prevents end advert firing when paused and user seeks backwards such that playhead is still within advert
         // Only after playhead reaches a position within the advert should it be possible to request scheduleAdvertEnd
         cancelScheduleWatchdog();
         if (getCurrentAdvert() != null)
            getCurrentAdvert().PausedAt(System.currentTimeMillis());
      }
   }

   /**
   * Stops the watchdog and pauses the current advert.
   */
   @Override
   public synchronized void onPlaybackPause()
   {
      if (getPlaybackState() != PlaybackState.PAUSED)
      {
         super.onPlaybackPause();
         cancelScheduleWatchdog();
         if (getCurrentAdvert() != null)
         {
            // While buffering, the advert already recorded its pause time when buffering began, so
            // it is not paused twice.
            if (!isPlaybackBuffering())
               getCurrentAdvert().PausedAt(System.currentTimeMillis());
         }
      }
   }

  /**
   * Notification that playback has started.
   */
   @Override
   public synchronized void onPlaybackStart()
   {
     PlaybackState previous;


      previous = getPlaybackState();

      // Resuming from pause re-arms a watchdog: for the advert if one is running, otherwise for
      // the break.
      if ((previous == PlaybackState.PAUSED) && (!isPlaybackBuffering()))
      {
         if (getCurrentAdvert() != null)
         {
            getCurrentAdvert().ResumedAt(System.currentTimeMillis());
            // ensure that this timer gets cancelled before buffering time
            // resets the current time
            scheduleAdvertEnd(null);
         }
         else
           scheduleAdvertBreakEnd(mInterSegmentTimeout);
      }

      // Repeated start notifications while playing do not restart the base session or the poller.
      if (previous != PlaybackState.PLAYING)
      {
         super.onPlaybackStart();
         if (mAnalyticPoller != null && !mAnalyticPoller.isRunning())
            mAnalyticPoller.start();
      }
   }

  /**
   * Notification that playback has stopped.
   */
   @Override
   synchronized void onPlaybackStop()
   {
      super.onPlaybackStop();
   }

   /**
    * Handles an analytic payload received by the poller.
    */
   private synchronized void onSessionStateChanged(AnalyticPayload payload)
   {
      // The poll retry interval also serves as the target duration used for watchdog timeouts.
      mTargetDuration = payload.getRetry();

      if (payload.isVastPayload())
      {
         AdBreak adbreak;

         VastPayload vastPayload = (VastPayload) payload;

         adbreak = vastPayload.getAdbreak();
         if (!adbreak.hasAdverts())
            return;

         // Add adbreak to the session
         mAdBreaks.add(adbreak);
         YoLog.d(YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(),
            "Received " + adbreak.getAdverts().size() + " adverts in 1 break, new break size:" + mAdBreaks.size());

         if (mPendingTimedMetadata != null)
         {
            YoLog.d(YoLog.DEBUG_ID3TAG, Constant.getLogTag(), "Process pending metadata: " + mPendingTimedMetadata);
            // Pending metadata is replayed after the break is added, so getFirstAdvertIndex can
            // find its advert. The pending field is cleared first, so a replay that still finds no
            // advert keeps the item pending for the next break.
            TimedMetadata pending = mPendingTimedMetadata;
            mPendingTimedMetadata = null;
            onTimedMetadataImpl(pending);
         }

         // alert consumer
         for (AnalyticEventListener listener : getListeners("vast"))
            listener.onVastReceived(vastPayload);
      }
      else
      {
        VmapPayload vmapPayload;

         // Process adbreak set
         vmapPayload = (VmapPayload)payload;
         for(AdBreak adbreak : vmapPayload.getAdBreaks())
         {
            if (!adbreak.hasAdverts() && !adbreak.hasTrackingEvents())
            {
               YoLog.w(Constant.getLogTag(), "Discarding empty ad break");
               continue;
            }
            else
            {
               // A break with tracking events but no adverts is never added to mAdBreaks; only its
               // break tracking is scheduled.
               if (!adbreak.hasAdverts())
               {
                  // Break without adverts: only schedule its breakStart and breakEnd tracking.
                  scheduleAdBreakTrackingReport(adbreak.getTimeBasedTrackingReport("breakStart"));
                  scheduleAdBreakTrackingReport(adbreak.getTimeBasedTrackingReport("breakEnd"));
               }
               else
                  mAdBreaks.add(adbreak);
            }
         }
      }
   }

   /**
    * Timed metadata event handler.
    *
    * @param metadata the received metadata
    */
   private synchronized void onTimedMetadata(TimedMetadata metadata)
   {
      YoLog.d(YoLog.DEBUG_ID3TAG, Constant.getLogTag(), 
         "(Session:" + Integer.toHexString(System.identityHashCode(this)) + ")" +
         " Received metadata: " + metadata + ", timestamp: " + metadata.getTimestamp());
      onTimedMetadataImpl(metadata);   // extract method that does not dup log messages
   }

   /**
    * Processes timed metadata, starting and ending adverts and breaks as required.
    *
    * @param metadata the metadata to process, may be null
    */
   private synchronized void onTimedMetadataImpl(TimedMetadata metadata)
   {
      if (isPlaybackBuffering())
      {  //! We should not be getting any timed metadata in a buffering state!
         YoLog.w(Constant.getLogTag(), "Playback buffering - should not be receiving timed metadata");
         return;
      }

      if ((metadata == null) || (!metadata.isAdvert()))
      {
         YoLog.d(YoLog.DEBUG_ID3TAG, Constant.getLogTag(), "Non-advert metadata: " + metadata);
         return;
      }

      // The watchdog is re-armed for every advert metadata item, duplicates included, so the
      // advert or break only times out once metadata stops arriving.
      scheduleAdvertEnd(metadata);

      // A duplicate still extends the watchdog above but must not restart or re-end the advert.
      if(metadata.isDuplicate(mLastTimedMetadata))
      {
        String strMessage = "Duplicate metadata: ";
         YoLog.d(YoLog.DEBUG_ID3TAG, Constant.getLogTag(), strMessage + metadata);
         return;
      }

      // Ensure we have received advert with this id, otherwise wait for next poll by awaiting advert start.
      String velnodexID = metadata.getMediaId();
      int index = getFirstAdvertIndex(velnodexID);
      if (index == -1)
      {
         // Only the first item of an advert is kept as pending; it is replayed when the poller
         // delivers a break containing its id. Later items of an unknown advert are dropped.
         if (metadata.isFirstInSequence())
         {
            YoLog.d(YoLog.DEBUG_ID3TAG, Constant.getLogTag(), "Pending metadata for advert: " + velnodexID);
            mPendingTimedMetadata = metadata;

            // Reset last metadata so that we can receive it again next cycle but process it.
            mLastTimedMetadata = null;
         }

         onAdvertBreakStart();
         return;
      }

      // A found advert has been moved to index 0 of the first break, so index is always 0 here.
      final Advert advert = mAdBreaks.get(0).getAdverts().get(index);
      Advert currentAdvert = getCurrentAdvert();

      // TimedMetadata Event: Check that this is not the same or before the time metadata we are expecting
      if (isMetadataInSequence(mLastTimedMetadata, metadata))
      {
         mLastTimedMetadata = metadata; // update

         if (metadata.isFirstInSequence())
         {
            onAdvertStart(advert, System.currentTimeMillis());

            // LIU
            if (advert.hasLinearInteractiveUnit())
            {
               advert.getLinearCreative().getInteractiveUnit().setSession(this);
               advert.getLinearCreative().getInteractiveUnit().setOffset((Math.round(metadata.getOffset() * 1000d)));
            }
         }
         else if(metadata.isLastInSequence())
         {  //! Only end if the correct session data is received
            // Fillers are not ended by their last metadata; they end when hasFillerExpired reports
            // so, or by the watchdog.
            if (currentAdvert != null && !currentAdvert.isFiller())
               onAdvertEnd();
         }
         else if(currentAdvert != null)
         {  //! Middle of an streaming asset of filler
            if (metadata.getTypeWithinSegment() == TimedMetadata.TypeWithinSegment.END && currentAdvert.isFiller())
            {
               if (hasFillerExpired())
               {
                  YoLog.d(YoLog.DEBUG_FILLER, Constant.getLogTag(), "Filler expired, ending advert and break");
                  onAdvertEnd();
                  return;
               }
            }

            // Fire any tracking events now due
            long ts = metadata.getTimestamp() - currentAdvert.getStartMillis();
            // Clamped at zero so metadata timestamped before the advert start cannot pass a
            // negative position.
            fireAllDueTrackingReports(Math.max(ts, 0));
         }
         else
         {  //! There is currently no advert this could ahppen when the meta data is not right
            // We need to start the advert break
            onAdvertBreakStart();
         }

         return;
      }

      // TimedMetadata Event: Out of sequence
      YoLog.d(YoLog.DEBUG_ID3TAG, Constant.getLogTag(), "Metadata out of sequence");
      // Out-of-sequence metadata, for example after a seek, becomes the new reference and discards
      // any pending item.
      mPendingTimedMetadata = null;
      mLastTimedMetadata = metadata;

      // The playhead has skipped past an advert, but the receipt of timed metadata for the following
      // asset indicates that it has entered a new advert.
      if (currentAdvert == null)
      {
         if (!metadata.isFirstInSequence())
            scheduleAdvertBreakEnd(mInterSegmentTimeout);
         else
            onAdvertStart(advert, System.currentTimeMillis());   //! Advert start after seek
      }
      else
      {
         // Ending the old advert is skipped when the id matches, so a seek within the same advert
         // keeps it running.
         if (!currentAdvert.getVelnodexId().equals(advert.getVelnodexId()))
         {
            // End the 'old' advert - effectingly ignoring any missed 'advert-end' tag - but interesting!
            onAdvertEnd();

            // The new advert is started only at its first item; otherwise the break continues
            // until metadata or the watchdog resolves it.
            if (metadata.isFirstInSequence())
            {
               // Start the 'new' advert
               onAdvertStart(advert, System.currentTimeMillis());
            }
         }
      }
   }

  /**
   * Parses result of asset playlist request and uses it to populate follow on playlist request supplied by the proxy
   *
   * @param response the http response from the request for the master playlist.
   * @param playerUrl the playlist
   */
   private void parseManifestResponse(HttpResponse response, String playerUrl)
   {
    PlaylistPayload payload;
    String strManifest, strBaseUrl;


      // Extract manifest
      strManifest = new String(response.getContent());

      // Process manifest
      if (isHlsManifest(strManifest))
      {
         YoLog.d(YoLog.DEBUG_SERVER_INIT, Constant.getLogTag(), "Processing HLS master playlist: " + playerUrl);
         // Base URL is everything up to and including the last slash of the playlist location.
         strBaseUrl = playerUrl.substring(0, playerUrl.lastIndexOf("/")) + "/";
         payload = HlsManifestParser.parse(playerUrl, strManifest, strBaseUrl);
      }
      else
      {
         YoLog.d(YoLog.DEBUG_SERVER_INIT, Constant.getLogTag(), "Processing DASH manifest: " + playerUrl);
         payload = DashManifestParser.parse(strManifest.getBytes());
      }

      if ((payload != null) && (!TextUtils.isEmpty(payload.getAnalyticUrl())))
      {
         // Success :)
         setAnalyticsUrl(payload.getAnalyticUrl());
         setPlayerUrl(payload.getLocation());
         mInterSegmentTimeout = payload.getIntersegmentTimeout();
         setState(Session.State.INITIALISED);
         YoLog.d(YoLog.DEBUG_SERVER_INIT, Constant.getLogTag(), "Successful, url: " + getPlayerUrl());
      }
      else
      {  //! Failed, but the primary Url may be ok!
         // Without analytics the player falls back to the secondary URL when one is set (result
         // -12), otherwise it uses the primary location (result -10).
         if(TextUtils.isEmpty(getSessionProperties().getSecondaryUrl()))
         {
            setPlayerUrl(playerUrl);
            completeWithStatus(State.NO_ANALYTICS, Constant.NON_VELNODEX_URL);
         }
         else
         {
            setPlayerUrl(getSessionProperties().getSecondaryUrl());
            completeWithStatus(State.NO_ANALYTICS, Constant.USING_SECONDARY_URL);
         }
         YoLog.w(Constant.getLogTag(), "Playlist/manifest processing unsuccessful");
      }
   }

  /**
   * Substitute macros in tracking event Url and make HTTP GET request
   */
   @Override
   void pingUrl(
      Advert           advert,
      String           type,
      String           urlTracking,
      final Session.SessionProperties sessionProperties,
      int              nBreakDuration)
   {
    String strEncodedAssetUri, strCachebusting, strContentPlayhead, strDuration, strFullTrackUrl;


      if (advert == null || TextUtils.isEmpty(type) || TextUtils.isEmpty(urlTracking))
         return;

      strEncodedAssetUri = advert.getLinearCreative().getAssetUri();
      // Always reported as zero playhead.
      strContentPlayhead = "00:00:00";
      try
      {
         strEncodedAssetUri = URLEncoder.encode(strEncodedAssetUri, "UTF-8");
         strContentPlayhead = URLEncoder.encode(strContentPlayhead, "UTF-8");
      }
      catch (UnsupportedEncodingException e)
      {
         e.printStackTrace();
      }

      // Generate cachebusting number
      strCachebusting = Integer.toString(new Random().nextInt(100000000) + 10000000);
      strDuration = ConversionUtils.millisToTimeString(nBreakDuration);

      // substitue macros
      strFullTrackUrl = urlTracking.replace("[ASSETURI]", strEncodedAssetUri);
      strFullTrackUrl = strFullTrackUrl.replace("[CACHEBUSTING]", strCachebusting);
      strFullTrackUrl = strFullTrackUrl.replace("[CONTENTPLAYHEAD]", strContentPlayhead);
      strFullTrackUrl = strFullTrackUrl.replace("[YO:ACTUAL_DURATION]", strDuration);

      YoLog.d(YoLog.DEBUG_REPORTS, Constant.getLogTag(), "Ping report url: " + strFullTrackUrl);
      // request Url
      SecureConnection secureConn = getSessionProperties().getProtectedConnection();
      if (secureConn != null)
      {
         long lStartTime = System.currentTimeMillis();
         boolean fSuccess;

         YoLog.d(YoLog.DEBUG_HTTP, Constant.getLogTag(), "START Protected Connection request for " + type);

         // The protected connection is checked first; plain fire-and-forget GET is used only when
         // it is absent.
         fSuccess = secureConn.secureGetForget(new HttpRequest(strFullTrackUrl,
                                                            sessionProperties.getUserAgent(),
                                                            sessionProperties.getMaxNumberOfHttpRedirects()));
         if (!fSuccess)
         {
            long lElapsed = System.currentTimeMillis() - lStartTime;
            YoLog.e(Constant.getLogTag(), "Protected Connection request FAILED for " + type  + "(" + lElapsed + "millis)");
         }

         YoLog.d(YoLog.DEBUG_HTTP, Constant.getLogTag(),
            "END Protected Connection request for " + type  + "(" + (System.currentTimeMillis() - lStartTime) + "millis)");
      }
      else
        HttpConnection.getForget(new HttpRequest(strFullTrackUrl, sessionProperties.getUserAgent(), sessionProperties.getMaxNumberOfHttpRedirects()));
   }

  /**
   * Schedules a watchdog timer to send an advert break end event. If the timer expires the
   * advert break is deemed to have finished.
   *
   * @param nTimeout timeout in milliseconds before the break is ended
   */
   private synchronized void scheduleAdvertBreakEnd(int nTimeout)
   {
      cancelScheduleWatchdog();

      // Without an executor no watchdog is scheduled, so breaks end only through metadata.
      if (mExecutor != null)
      {
         mAdvertEndWatchdog = mExecutor.schedule(new MetadataWatchdog(true), nTimeout, TimeUnit.MILLISECONDS);
         YoLog.d(YoLog.DEBUG_WATCHDOG, Constant.getLogTag(), "Scheduled adbreak end watchdog timer: " + nTimeout + "ms");
      }
   }

  /**
   * Schedules a watchdog timer to end an advert event. If the timer expires the advert is over.
   */
   private synchronized void scheduleAdvertEnd(TimedMetadata tmd)
   {
      cancelScheduleWatchdog();

      if (mExecutor != null)
      {
         int nTimeout = getMetadataTimeout(tmd);
         mAdvertEndWatchdog = mExecutor.schedule(new MetadataWatchdog(false), nTimeout, TimeUnit.MILLISECONDS);
         YoLog.d(YoLog.DEBUG_WATCHDOG, Constant.getLogTag(), "Scheduled advert end watchdog timer: " + nTimeout + "ms");
      }
   }

  /**
   * Sets the source of timed metadata events for this session.
   *
   * @param metadataSource source of timed metadata events
   */
   public void setTimedMetadataSource(EventSource<TimedMetadata> metadataSource)
   {
      mTimedMetadataEventSource = metadataSource;

      // Define listener to pass metadata to streaming session
      mTimedMetadataEventListener = new EventListener<TimedMetadata>() {
        /** Handle ing of TimedMetadata event */
         @Override
         public void handle(Event<TimedMetadata> event) {
            onTimedMetadata(event.getPayload());
         }
      };

      // Attach listener to metadata event source
      mTimedMetadataEventSource.addListener(mTimedMetadataEventListener);
   }

  /**
   * Dispose of session resources
   */
   @Override
   public synchronized void shutdown()
   {
      super.shutdown();

      // Remove timed metadata event listener
      if (mTimedMetadataEventSource != null)
         mTimedMetadataEventSource.removeListener(mTimedMetadataEventListener);
      mTimedMetadataEventListener = null;

      cancelScheduleWatchdog();

      if (mAnalyticPoller != null)
      {
         mAnalyticPoller.shutdown();

         mAnalyticPoller = null;
      }

      YoLog.d(YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(), "resources released");
   }
}
