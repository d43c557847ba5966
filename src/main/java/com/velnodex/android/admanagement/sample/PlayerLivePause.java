package com.velnodex.android.admanagement.sample;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.velnodex.PlayerPolicy.PlayerPolicyImpl;
import com.velnodex.android.admanagement.sample.common.Constant;
import com.velnodex.android.admanagement.sample.common.PlayerAdapter;
import com.velnodex.android.admanagement.sample.common.TimelineView;
import com.velnodex.android.hls.analytic.AnalyticEventListener;
import com.velnodex.android.hls.analytic.Session;
import com.velnodex.android.hls.analytic.SessionFactory;
import com.velnodex.android.hls.analytic.SessionLivePause;
import com.velnodex.android.hls.analytic.advert.AdBreak;
import com.velnodex.android.hls.analytic.advert.Advert;
import com.velnodex.android.hls.analytic.advert.NonLinearCreative;
import com.velnodex.android.hls.analytic.advert.Resource;
import com.velnodex.android.hls.analytic.advert.StaticResource;
import com.velnodex.android.xml.VastPayload;
import com.velnodex.android.xml.VmapPayload;
import com.velnodex.util.event.Event;
import com.velnodex.util.event.EventListener;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Activity that displays a LivePause stream with live pause functionality facilitated by an ExoPlayer instance and a SessionLivePause instance and allows the 
 * user to toggle the playback state of the video or click on a clickable and navigate accordingly.
 */
public class PlayerLivePause extends Activity implements AnalyticEventListener, LifecycleObserver {


	// -----------------------------------
	// Private members
	// -----------------------------------
	private SimpleExoPlayer mPlayer;			// ExoPlayer instance
	private DefaultTrackSelector mTrackSelector; // Track selector for adaptive playback
	private DataSource.Factory mMediaDataSourceFactory;
	private boolean mPlaying;					// Flag to track playback state
	private TextView mTextView;
	private WebView mWebView;
	private ImageButton mNonLinearClickButton;
	private Button mLinearClickButton;
    private float mXDown;
    private float mXUp;
    private Handler mMainHandler;
    private TimelineView mTimeline;
    
    private SessionLivePause mSession;
	private SurfaceView mSurfaceView;

	private Advert mCurrentAdvert;
	private String mCurrentNonLinearId;
	
  
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Playback is assumed to be running from the start, matching setPlayWhenReady(true) in
		// initialiseVideoPlayer.
		mPlaying = true;
	    
	    // The orientation is fixed to reverse landscape, and the window is full screen without a
	    // title bar.
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
	    // Window features must be requested before setContentView.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_player);
		
		mMainHandler = new Handler();
	    // This HTTP user agent matches the one given to the session properties.
	    mMediaDataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(), null, new DefaultHttpDataSourceFactory("VelnodexSamplePlayer", null));
	    
	    mSurfaceView = (SurfaceView)findViewById(R.id.surface_view);
		mTextView = (TextView)findViewById(R.id.text);
		mNonLinearClickButton = (ImageButton)findViewById(R.id.nonlinearClickButton);
		mLinearClickButton = (Button)findViewById(R.id.linearClickButton);
		mWebView = (WebView)findViewById(R.id.webView);
		
		mTimeline = (TimelineView)findViewById(R.id.scrubber);
		TextView duration = (TextView)findViewById(R.id.duration);
		TextView playhead = (TextView)findViewById(R.id.playhead);	
		mTimeline.setLabels(playhead, duration);

		mSurfaceView.setOnTouchListener(new View.OnTouchListener() 
		{
			/* (non-Javadoc)
			 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
			 */
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Each touch flips the play-when-ready state, and mPlaying mirrors the last value
				// sent to the player.
				if(mPlaying)
				{
					mPlayer.setPlayWhenReady(false);
					mPlaying = false;
				}
				else
				{
					mPlayer.setPlayWhenReady(true);
					mPlaying = true;
				}
				// Returning false leaves the touch unconsumed, so other handlers still see it
				// after playback is toggled.
				return false;
			}
			
		});

		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setOnTouchListener(new View.OnTouchListener() {
			/* (non-Javadoc)
			 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
			 */
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{				
				switch (event.getAction()) 
				{
					case MotionEvent.ACTION_DOWN:
	               		    mXDown = event.getX();
	                		break;
	                	case MotionEvent.ACTION_UP:

                		    mXUp = event.getX();
                		    // A horizontal swipe wider than 400 px dismisses the clickthrough
                		    // page. For example, down at x=100 and up at x=600 gives deltaX 500,
                		    // which hides it. Direction does not matter because the absolute value
                		    // is used.
                		    final float DELTA = 400;
                		    float deltaX = mXUp - mXDown;
							if(Math.abs(deltaX) > DELTA)
							{
								mWebView.setVisibility(View.INVISIBLE);
								mWebView.loadUrl("about:blank");
							}
                		    
	                		break;
				}
				// Returning false leaves every touch to the WebView itself too, to scroll and follow
				// links.
				return false;
			}
		});
		
		mLinearClickButton.setOnClickListener(new View.OnClickListener() {
			
			/* (non-Javadoc)
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			@Override
			public void onClick(View v) 
			{
				// This relies on mCurrentAdvert being set. The button is made visible in
				// onAdvertStart and hidden again in onAdvertEnd, after the field is cleared; a click
				// in between is ignored.
				if (mCurrentAdvert == null) return;
				String clickthrough = mCurrentAdvert.getLinearCreative().getVideoClicks().getClickThroughUrl();
				Log.i(Constant.getLogTag(), "PlayerLivePause.onClick - Linear Clickthrough: " + clickthrough);
				mSession.onLinearClickThrough();
				mWebView.loadUrl(clickthrough);
				mWebView.setVisibility(View.VISIBLE);
				
			}
		});
		
		mNonLinearClickButton.setOnClickListener(new View.OnClickListener() {
			
			/* (non-Javadoc)
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			@Override
			public void onClick(View v) {
				// This uses the id of the first non-linear creative, stored when the advert
				// started. A click after the advert ended is ignored.
				if (mCurrentAdvert == null) return;
				String clickthrough = mCurrentAdvert.getNonLinearCreative(mCurrentNonLinearId).getVideoClicks().getClickThroughUrl();
				Log.i(Constant.getLogTag(), "PlayerLivePause.onClick - NonLinear Clickthrough: " + clickthrough);
				mSession.onNonlinearClickThrough(mCurrentNonLinearId);
				mWebView.loadUrl(clickthrough);
				mWebView.setVisibility(View.VISIBLE);
				
			}
		});
		
		// The activity registers itself with the process lifecycle, not its own.
		// onMoveToForeground and onMoveToBackground therefore run when the whole app enters or
		// leaves the foreground, and that is where the player and session are created and
		// released.
		ProcessLifecycleOwner.get().getLifecycle().addObserver(this);	
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// The process lifecycle outlives this activity: stop observing it, and release what the
		// last foreground built.
		ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
		releasePlayer();
		releaseVelnodex();
		super.onDestroy();
	}

  	/* (non-Javadoc)
  	 * @see android.app.Activity#onStart()
  	 */
  	@Override
  	public void onStart() 
  	{
  		super.onStart();
  	  
		// Ensure UI elements are reset to a clean state
		mTextView.setText(R.string.txt_unknown);
		// The status text starts hidden each time the activity starts, until an analytic event
		// shows it.
		mTextView.setVisibility(View.INVISIBLE);
	}
  	  
   /**
     * Invokes the initialisation of the video player and Velnodex analytics session upon move to foreground
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        Log.d(Constant.getLogTag(), "App moved to foreground");

        // Initialise the adapter which will be used to control the video player
        PlayerAdapter playerControl = new PlayerAdapter(this, mTimeline);
        // Initialise the VELNODEX Analytics API
        SessionFactory res = initialiseVelnodex(playerControl);
        // Start playback
        initialiseVideoPlayer(res.getPlayerUrl(), playerControl);

    }

    /**
     * Invokes the release of the video player and Velnodex session upon move to background
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        Log.d(Constant.getLogTag(), "App moved to background");
        releasePlayer();
        releaseVelnodex();
    }
  	  
	/**
	 * Initialises the ExoPlayer instance with the supplied stream URL and the Velnodex Analytics session, to facilitate velnodex analytics
	 * @param pMediaUrl - the HLS url
	 */
    private void initialiseVideoPlayer(String pMediaUrl, PlayerAdapter pPlayerControl)
    {
    	
    	Log.i(Constant.getLogTag(), "PlayerLivePause.initialiseVideoPlayer - Initialise ExoPlayer, url: " + pMediaUrl);
    	TrackSelection.Factory adaptiveTrackSelectionFactory = new AdaptiveTrackSelection.Factory(Constant.BANDWIDTH_METER);
    	mTrackSelector = new DefaultTrackSelector(adaptiveTrackSelectionFactory);
    	mPlayer = ExoPlayerFactory.newSimpleInstance(getApplicationContext(), mTrackSelector);
   
    	mPlayer.addListener(pPlayerControl);
    	pPlayerControl.setVideoPlayer(mPlayer);

    	MediaSource videoSource = new HlsMediaSource(
    			Uri.parse(pMediaUrl), mMediaDataSourceFactory, mMainHandler, pPlayerControl);
    	// Play-when-ready is set before prepare so playback starts as soon as enough media is
    	// buffered, without a separate start call.
    	mPlayer.setPlayWhenReady(true);
    	mPlaying = true;
    	mPlayer.prepare(videoSource);
    	// The surface comes from the SurfaceView holder already laid out by setContentView in
    	// onCreate.
    	mPlayer.setVideoSurface(mSurfaceView.getHolder().getSurface());
    
    }
    
    /**
     * Initialises a VELNODEX Analytics session and associated event listener
     * <p>
     * After the analytics session is initialised, the SessionLivePause object is stored in {@link #mSession} and the current player is
     * notified that an analytics session is available (required for video player control). 
     * An analytics session does not guarantee advert playback; playback policy rules define if and when adverts can be played.
     * @param playerControl PlayerControl - controller for the video player 
     */
    private SessionFactory initialiseVelnodex(final PlayerAdapter playerControl)
    {
    	Log.i(Constant.getLogTag(), "PlayerLivePause.initialiseVelnodex - Initialise Velnodex analytics");
		Session.SessionProperties properties = new Session.SessionProperties("http://csm.stream.example/csm/live/525841198.m3u8?yo.ac=true")
		.userAgent("VelnodexSamplePlayer");
		properties.addDebugFlags(196);
		
		SessionFactory res = SessionFactory.createForLivePauseWithThread(new EventListener<Session>() 
		{
			@Override
			public void handle(Event<Session> pEvent) 
			{
				Session session = pEvent.getPayload();
				
				switch (session.getState()) 
				{
					case INITIALISED:
					
						// Result code -11: the stream is not a LivePause stream, so no analytics session is used
						if(session.getResultCode() == com.velnodex.android.hls.analytic.Constant.NO_LIVEPAUSE)
						{
							Log.i(Constant.getLogTag(), "PlayerLivePause.initialiseVelnodex - Video URL is not configured as a LivePause stream");
							Log.i(Constant.getLogTag(), "PlayerLivePause.initialiseVelnodex - Video URL does not refer to a Velnodex stream, no analytics session created");
							// For result code -11 no session is stored, so mSession stays null and
							// releaseVelnodex does nothing.
							break;
						}
						// A session that arrives once this activity is destroyed, or once the app has left
						// the foreground, is not released by onMoveToBackground, so it is shut down here.
						if (isDestroyed() || !ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
						{
							session.shutdown();
							break;
						}
						Log.i(Constant.getLogTag(), "PlayerLivePause.initialiseVelnodex - Velnodex analytics session initialised");
						// The session callback can arrive off the UI thread. The session reference
						// is stored here, but any view work is posted with runOnUiThread.
						mSession = (SessionLivePause)pEvent.getPayload();
						// The adapter receives the session before listeners and policy are
						// attached, so player control has a session once analytics is available.
						playerControl.setSession(mSession);
						mSession.addAnalyticListener(PlayerLivePause.this);
						// The player policy decides whether adverts may play. An initialised
						// session alone does not guarantee advert playback.
						mSession.setPlayerPolicy(new PlayerPolicyImpl());
						runOnUiThread(new Runnable() {

							/* (non-Javadoc)
							 * @see java.lang.Runnable#run()
							 */
							@Override
							public void run() {
									// The timeline is drawn over the LivePause window, from window
									// start to window end, using the breaks known at
									// initialisation, unless the session was released since.
									if (mSession == null) return;
									mTimeline.UpdateTimeline(mSession.getAdBreaks(), mSession.getWindowStart(), mSession.getWindowEnd());
									
							}
							
						});
							
						break;
					case NO_ANALYTICS:
						Log.i(Constant.getLogTag(), "PlayerLivePause.initialiseVelnodex - Video URL does not refer to a Velnodex stream, no analytics session created");
						break;
					case NOT_INITIALISED:
						Log.e(Constant.getLogTag(), "PlayerLivePause.initialiseVelnodex - Failed to initialise analytics session");
						break;
					}
				}

			}, properties);

		// The factory is returned so the caller can take the player URL from it for the HLS
		// source.
		return res;
				

    }

    /**
     * Releases ExoPlayer 
     */
    private void releasePlayer() 
    {
        // The null checks make release safe to call repeatedly, for example on a background event
        // with no player created.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            mTrackSelector = null;
        }
    }
    
    /**
     * Shuts down any active analytic session and releases relevant resources
     */
    private void releaseVelnodex()
    {
    	// The field is cleared after shutdown so a later release does not shut the same session
    	// down twice.
    	if (mSession != null)
    	{
    		mSession.shutdown();
    		mSession = null;
    	}
    }
    
	/**
	 * Updates the given view with the supplied string and ensures that it is visible.  Optionally will hide the text after 3000 milliseconds.
	 * @param pText - String to be set as text
	 * @param pHideAfter - boolean that defines whether to hide the text after 3s.
	 */
	private void setText(final String pText, final boolean pHideAfter)
	{
		runOnUiThread(new Runnable() {
			
			/* (non-Javadoc)
			 * @see java.lang.Runnable#run()
			 */
			@Override
			public void run() {
				mTextView.setText(pText);
				mTextView.setVisibility(View.VISIBLE);
				if(pHideAfter)
				{
					// The delayed hide is posted on the TextView, so it runs on the UI thread.
					mTextView.postDelayed(new Runnable() {
						
						/* (non-Javadoc)
						 * @see java.lang.Runnable#run()
						 */
						@Override
						public void run() {
							// Text that is already hidden is left alone. Only visible text is
							// hidden after the 3000 ms delay.
							if(mTextView.getVisibility() == View.VISIBLE)
								mTextView.setVisibility(View.INVISIBLE);
						}
					}, 3000);
				}
			}
		});
	}

	/* (non-Javadoc)
	 * @see com.velnodex.android.hls.analytic.AnalyticEventListener#onAdvertBreakEnd(com.velnodex.android.hls.analytic.advert.AdBreak)
	 */
	@Override
	public void onAdvertBreakEnd(AdBreak pAdBreak) {
		// Only the break-end message hides itself. Start messages stay until replaced.
		setText("Adbreak end", true);
		
	}

	/* (non-Javadoc)
	 * @see com.velnodex.android.hls.analytic.AnalyticEventListener#onAdvertBreakStart(com.velnodex.android.hls.analytic.advert.AdBreak)
	 */
	@Override
	public void onAdvertBreakStart(AdBreak pAdBreak) {
		setText("Adbreak start", false);
		
	}

	/* (non-Javadoc)
	 * @see com.velnodex.android.hls.analytic.AnalyticEventListener#onAdvertEnd(com.velnodex.android.hls.analytic.advert.Advert)
	 */
	@Override
	public void onAdvertEnd(final Advert pAdvert) {
		runOnUiThread(new Runnable() {

			/* (non-Javadoc)
			 * @see java.lang.Runnable#run()
			 */
			@Override
			public void run() {
				mLinearClickButton.setVisibility(View.INVISIBLE);
				mNonLinearClickButton.setVisibility(View.INVISIBLE);
				mWebView.setVisibility(View.INVISIBLE);
				// Loading about:blank clears any clickthrough page left from the ended advert.
				mWebView.loadUrl("about:blank");
				
			}
			
		});
		// The current advert and non-linear id are cleared so that clickthrough state does not
		// carry into the next advert.
		mCurrentAdvert = null;
		mCurrentNonLinearId = null;
		setText ("Advert end", false);
		
	}

	/* (non-Javadoc)
	 * @see com.velnodex.android.hls.analytic.AnalyticEventListener#onAdvertStart(com.velnodex.android.hls.analytic.advert.Advert)
	 */
	@Override
	public void onAdvertStart(final Advert pAdvert) {
		setText (pAdvert.getId() + ":0", false);
		// The runnable reads the advert it was given, as mCurrentAdvert may be cleared or replaced
		// before it runs.
		mCurrentAdvert = pAdvert;
		runOnUiThread(new Runnable() {

			/* (non-Javadoc)
			 * @see java.lang.Runnable#run()
			 */
			@Override
			public void run() {
				// Filler adverts show a disabled label. Real adverts enable the button only when a
				// non-empty clickthrough URL exists.
				if(pAdvert.isFiller())
				{
					mLinearClickButton.setText(R.string.txt_filler);
					mLinearClickButton.setEnabled(false);
				}
				else
				{
					String cl = pAdvert.getLinearCreative().getVideoClicks().getClickThroughUrl();
					if(cl != null && !cl.isEmpty())
					{
						mLinearClickButton.setText(R.string.txt_moreinfo);
						mLinearClickButton.setEnabled(true);
					}
					else
					{
						mLinearClickButton.setText(R.string.txt_advert);
						mLinearClickButton.setEnabled(false);
					}
				}
				mLinearClickButton.setVisibility(View.VISIBLE);
				
				List<NonLinearCreative> nlcs = pAdvert.getNonLinearCreatives();
				// Only the first non-linear creative is shown and marked active. Any further ones
				// are ignored.
				if(nlcs.size() > 0)
				{
					NonLinearCreative firstNlc = nlcs.get(0);
					firstNlc.setActive(true);
					mCurrentNonLinearId =  firstNlc.getId();
					Map<Resource.ResourceType, Resource> resources = firstNlc.getResources();
					Iterator<Map.Entry<Resource.ResourceType, Resource>> res = resources.entrySet().iterator();

					// The loop stops at the first StaticResource that decodes to a bitmap. Other
					// resource types and undecodable data are skipped, leaving the button hidden.
					while(res.hasNext())
					{
						Resource r = res.next().getValue();
						
						if(r instanceof StaticResource)
						{
							StaticResource sr = (StaticResource)r;
							Bitmap bitmap = Constant.bytesToBitmap(sr.getByteData());
							if(bitmap != null)
							{
								final float scale = getResources().getDisplayMetrics().density;
								// This converts the creative size from dp to pixels, with +0.5f
								// rounding to nearest. For example, 300 dp at density 2.0 gives
								// 600.5, which truncates to 600 px.
								mNonLinearClickButton.getLayoutParams().width = (int) (firstNlc.getWidth() * scale+ 0.5f);
								mNonLinearClickButton.getLayoutParams().height = (int) (firstNlc.getHeight() * scale+ 0.5f);
								mNonLinearClickButton.setImageBitmap(Bitmap.createBitmap(bitmap));
								mNonLinearClickButton.setVisibility(View.VISIBLE);
								// The button's view id becomes the creative id, when that is a
								// decimal integer; otherwise the id is left as it is.
								try {
									mNonLinearClickButton.setId(Integer.parseInt(firstNlc.getId()));
								} catch (NumberFormatException e) {
									Log.w(Constant.getLogTag(), "Creative id is not a number: " + firstNlc.getId());
								}
								break;
							}
						}
					}
				}
								
			}
			
		});
		
	}

	/* (non-Javadoc)
	 * @see com.velnodex.android.hls.analytic.AnalyticEventListener#onVastReceived(com.velnodex.android.xml.VastPayload)
	 */
	@Override
	public void onVastReceived(VastPayload pVast) {
	}

	/* (non-Javadoc)
	 * @see com.velnodex.android.hls.analytic.AnalyticEventListener#onTimelineUpdateReceived(com.velnodex.android.xml.VmapPayload)
	 */
	@Override
	public void onTimelineUpdateReceived(VmapPayload pVmap) 
	{
		Log.i(Constant.getLogTag(), "PlayerNonLinearStartOver.onTimelineUpdateReceived - new duration:" + mSession.getDuration() + ", " + mSession.getAdBreaks().size() + " new break(s)");
		 runOnUiThread(new Runnable() {

                public void run() {
                    // After a timeline update the scrubber spans from 0 to the session duration,
                    // not the window bounds used at initialisation. A session released since has
                    // no timeline to show.
                    if (mSession == null) return;
                    mTimeline.UpdateTimeline(mSession.getAdBreaks(), 0, mSession.getDuration());
                }
            });	
	}


	@Override
	public void onTrackingUrlCalled(Advert pAdvert, String pType, String pUrl) 
	{
		String tracker = null;
		
		// Quartile trackers extend the on-screen label. The advert id is shown with :0 at start,
		// then :1, :2 and :3 at the first quartile, midpoint and third quartile. Other tracking
		// types change nothing.
		if(pType.equals("firstQuartile"))
			tracker = ":1"; 
		if(pType.equals("midpoint"))
			tracker = ":2"; 
		if(pType.equals("thirdQuartile"))
			tracker = ":3"; 
		
		if(tracker != null)
			setText (pAdvert.getId() + tracker, false);

		
	}

}
