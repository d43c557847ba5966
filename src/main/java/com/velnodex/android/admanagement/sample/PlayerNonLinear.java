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
import android.webkit.WebSettings;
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
import com.velnodex.android.hls.analytic.SessionNonLinear;
import com.velnodex.android.hls.analytic.advert.AdBreak;
import com.velnodex.android.hls.analytic.advert.Advert;
import com.velnodex.android.hls.analytic.advert.NonLinearCreative;
import com.velnodex.android.hls.analytic.advert.Resource;
import com.velnodex.android.hls.analytic.advert.StaticResource;
import com.velnodex.android.xml.VastPayload;
import com.velnodex.android.xml.VmapPayload;
import com.velnodex.util.event.Event;
import com.velnodex.util.event.EventListener;

import java.util.List;
import java.util.Map;

/*
 * NonLinear Player Example
 */

public class PlayerNonLinear extends Activity implements AnalyticEventListener, LifecycleObserver {

    private SimpleExoPlayer         mPlayer;			// Exoplayer object
    private SessionNonLinear        mSession;           // Velnodex Session object
    private Handler                 mMainHandler;
    private DefaultTrackSelector 	mTrackSelector;
    private DataSource.Factory      mMediaDataSourceFactory;

    private SurfaceView             mSurfaceView;       // Surface View for the Exoplayer to render within
    private TextView                mTextView;          // Text view to display status information
    private ImageButton             mNonLinearClickButton;      // Non-Linear banner advertiser
	private Button                  mLinearClickButton; // Linear advertisement clickthrough button
	private WebView                 mWebView;
	private TimelineView            mTimeline;          // Timeline shows Adbreak data
	private float                   mXDown;
	private float					mXUp;
    private String                  mCurrentNonLinearId;
	private Advert					mCurrentAdvert;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        /* Create a Handler to post messages to the main thread */
        mMainHandler = new Handler();
        mMediaDataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(), null,
                new DefaultHttpDataSourceFactory("VelnodexSamplePlayer", null));

        /* Configure window for full-screen */
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_player);
        
        mSurfaceView = findViewById(R.id.surface_view);
        mTextView = findViewById(R.id.text);
        mNonLinearClickButton = findViewById(R.id.nonlinearClickButton);
		mLinearClickButton = findViewById(R.id.linearClickButton);
        mWebView = findViewById(R.id.webView);
		mTimeline = findViewById(R.id.scrubber);
		TextView txtDuration = findViewById(R.id.duration);
		TextView txtPlayhead = findViewById(R.id.playhead);
		mTimeline.setLabels(txtPlayhead, txtDuration);

		/* A WebView we can use to render the clickthrough page */
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		mWebView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						/* Record where the screen was first touched */
						mXDown = event.getX();
						break;
					case MotionEvent.ACTION_UP:
						mXUp = event.getX();
						/* Look for a horizontal page swipe */
						float deltaX = mXUp - mXDown;
						// A finger moving more than 400 pixels sideways counts as a swipe; shorter
						// moves are taken as ordinary touches.
						if (Math.abs(deltaX) > 400)
						{
							/* Hide the WebView and return to video playback */
							mWebView.setVisibility(View.INVISIBLE);
							// Loading a blank page stops the clickthrough page from carrying on in
							// the hidden view.
							mWebView.loadUrl("about:blank");
						}
						break;
				}
				// Returning false leaves every touch to the page itself too, to scroll and follow
				// links.
				return false;
			}
		});

		/* Configure a listener to handle when the Linear clickthrough button is clicked */
		mLinearClickButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// mCurrentAdvert is set in onAdvertStart and cleared in onAdvertEnd, before the
				// button is hidden; a click in between is ignored.
				if (mCurrentAdvert == null) return;
				String clickThroughUrl = mCurrentAdvert.getLinearCreative().getVideoClicks().getClickThroughUrl();
				Log.i(Constant.getLogTag(), "PlayerNonLinear.onClick - Linear Clickthrough: " + clickThroughUrl);
				mSession.onLinearClickThrough();
				mWebView.loadUrl(clickThroughUrl);
				mWebView.setVisibility(View.VISIBLE);
			}
		});

		/* Configure a listener to handle when the NonLinear (static) clickthrough creative is clicked */
        mNonLinearClickButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // mCurrentNonLinearId is only set when the advert has at least one non-linear
                // creative, which is also the only case where this button is made visible. A click
                // after the advert ended, before the button is hidden, is ignored.
                if (mCurrentAdvert == null) return;
                String clickThroughUrl = mCurrentAdvert.getNonLinearCreative(mCurrentNonLinearId).getVideoClicks().getClickThroughUrl();
                Log.i(Constant.getLogTag(), "PlayerNonLinear.onClick - NonLinear Clickthrough: " + clickThroughUrl);
                // The session is told about the click before the page loads, so the click is
                // tracked even if the page fails.
                mSession.onNonlinearClickThrough(mCurrentNonLinearId);
                mWebView.loadUrl(clickThroughUrl);
                mWebView.setVisibility(View.VISIBLE);
            }
        });

        // Registering here ties the player's life to the whole app being visible rather than to
        // this activity's onStart and onStop.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
	}

	@Override
	protected void onDestroy() {
		// The process lifecycle outlives this activity: stop observing it, and release what the
		// last foreground built.
		ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
		releasePlayer();
		releaseVelnodex();
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();

		/* Intialise components with default values */
		mTextView.setText(R.string.txt_unknown);
        mTextView.setVisibility(View.INVISIBLE);
	}

    /**
     * This fires from the process lifecycle, not the activity's own one, so a fresh session and
     * player are built each time the whole app returns to the foreground.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        Log.d(Constant.getLogTag(), "App moved to foreground");
        PlayerAdapter eventListener = new PlayerAdapter(this, mTimeline);
        initialiseVelnodex(eventListener);
    }

    /**
     * Both the player and the session are dropped whenever the app leaves the foreground; the next
     * ON_START builds them again from scratch.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        Log.d(Constant.getLogTag(), "App moved to background");
        releasePlayer();
        releaseVelnodex();
    }

    private void initialisePlayer(String url, PlayerAdapter eventListener)
    {
        Log.i(Constant.getLogTag(), "PlayerNonLinear.initialisePlayer - Initialise Video Player, url: " + url);
        TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(Constant.BANDWIDTH_METER);
        mTrackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        mPlayer = ExoPlayerFactory.newSimpleInstance(getApplicationContext(), mTrackSelector);
        mPlayer.addListener(eventListener);
        eventListener.setVideoPlayer(mPlayer);
        // The main-thread handler makes the media source deliver its events to the adapter on the
        // main thread.
        MediaSource mediaSource = new HlsMediaSource(Uri.parse(url), mMediaDataSourceFactory, mMainHandler, eventListener);
        mPlayer.setPlayWhenReady(true);    // Start play when loaded data is ready
        mPlayer.prepare(mediaSource);
        // The surface is attached after prepare; playback starts by itself once data is buffered,
        // because play-when-ready is already set.
        mPlayer.setVideoSurface(mSurfaceView.getHolder().getSurface());
    }
	
	/**
	 * Attempt to initialise the Velnodex VAST Analytics Library
	 * If content is NOT Velnodex Encoded, the session state
	 * will be NO_ANALYTICS
	 * @param eventListener player adapter to connect to the session
	 */
	private void initialiseVelnodex(PlayerAdapter eventListener) {
		Log.i(Constant.getLogTag(), "PlayerNonLinear.initialiseVelnodex - Initialise Velnodex analytics");
		// The session is created against this fixed access URL; the playable URL comes back later
		// from getPlayerUrl() once the session reports INITIALISED.
		Session.SessionProperties sessionProperties = new Session.SessionProperties("http://csm.cdn.example/csm/access/100000000/c2FtcGxlL21hc3Rlci5tM3U4")
				.userAgent("VelnodexSamplePlayer");
		// The debug flag value is passed through to the library as given.
		sessionProperties.addDebugFlags(196);

		// The handler runs on the library's event thread, not the main thread, so any work on
		// views or the player inside it must be posted with runOnUiThread.
		SessionNonLinear.create(new EventListener<Session>()
		{
			@Override
			public void handle(Event<Session> event)
			{
				// A session that arrives once this activity is destroyed, or once the app has left
				// the foreground, is not released by onMoveToBackground, so it is shut down here.
				if (isDestroyed() || !ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
				{
					event.getPayload().shutdown();
					return;
				}
				/* Get the session object and switch on its state */
				mSession = (SessionNonLinear) event.getPayload();

				switch (mSession.getState())
				{
					case INITIALISED:
						{
							Log.i(Constant.getLogTag(), "PlayerNonLinear.initialiseVelnodex - Velnodex analytics session initialised");

							// The adapter must hold the session before the player is created,
							// because initialisePlayer registers the same adapter as the player
							// and media source listener.
							eventListener.setSession(mSession);

							mSession.addAnalyticListener(PlayerNonLinear.this);
							mSession.setPlayerPolicy(new PlayerPolicyImpl());

							/* We are in the event handler thread, we want mPlayer methods to run in main thread */
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									/* Video has Velnodex analytics available, play the remote Playback URL */
									// A session released since gets no player.
									if (mSession == null) return;
									initialisePlayer(mSession.getPlayerUrl(), eventListener);

									/* Load Adbreaks into Timeline */
									mTimeline.UpdateTimeline(mSession.getAdBreaks(), 0, mSession.getDuration());
								}
							});
						}
						break;
					case NOT_INITIALISED:
						{
							/* Failed to initialise Velnodex analytics session */
							Log.e(Constant.getLogTag(), "PlayerNonLinear.initialiseVelnodex - Failed to initialise analytics session");
						}
						break;
					case NO_ANALYTICS:
						{
							/* No analytics for the current playback URL */
							Log.i(Constant.getLogTag(), "PlayerNonLinear.initialiseVelnodex - Video URL does not refer to a Velnodex stream, no analytics session created");
						}
						break;
				}
			}
		},
		sessionProperties);
    }

	private void releasePlayer() {
		if (mPlayer != null) {
			mPlayer.release();
			// The track selector is only released together with the player, so both are rebuilt by
			// the next initialisePlayer.
			mPlayer              = null;
			mTrackSelector     = null;
		}
	}

	private void releaseVelnodex() {
		if (mSession != null) {
			mSession.shutdown();
			mSession = null;
		}
	}

    /**
     * We want the text displayed on the mainUI thread, optionally timing out the message after 3 seconds
     *
     * @param text the text to display
     * @param singleMessage whether to hide the message after 3 seconds
     */
    private void setText(final String text, boolean singleMessage)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                mTextView.setText(text);
                mTextView.setVisibility(View.VISIBLE);

                /* Hide the message again after 3 seconds if requested */
                if (singleMessage) {
                    mTextView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The hide is delayed by 3 seconds and does not check which text is
                            // showing, so it can also hide a later message posted within that
                            // time.
                            if (mTextView.getVisibility() == View.VISIBLE) {
                                mTextView.setVisibility(View.INVISIBLE);
                            }
                        }
                    }, 3000l);
                }
            }
        });
    }

    @Override
    public void onAdvertBreakEnd(AdBreak adbreak)
    {
        setText("Adbreak end", true);
    }

	@Override
	public void onAdvertBreakStart(AdBreak adbreak)
	{
		setText("Adbreak start", false);
	}

    @Override
    public void onAdvertEnd(Advert advert)
    {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mLinearClickButton.setVisibility(View.INVISIBLE);
				mNonLinearClickButton.setVisibility(View.INVISIBLE);
				mWebView.setVisibility(View.INVISIBLE);
				mWebView.loadUrl("about:blank");
			}
		});
		// These fields are cleared at once on the calling thread, while the views are only hidden
		// later on the UI thread, so a click can still arrive in between.
		mCurrentAdvert = null;
        mCurrentNonLinearId = null;
        setText("Advert end", false);
    }

    @Override
    public void onAdvertStart(final Advert advert)
    {
        // The ":0" suffix marks the start position; onTrackingUrlCalled replaces it with ":1" to
        // ":3" at each quartile.
        setText(advert.getId()+":0", false);
        mCurrentAdvert = advert;

        runOnUiThread(new Runnable()
        {
            // index stays at 0, so only the first non-linear creative is ever shown.
            int				index = 0;

            public void run()
            {
                /* Load the latest content into clickthrough button */
                if (advert.isFiller())
                {
                    mLinearClickButton.setText(R.string.txt_filler);
                    mLinearClickButton.setEnabled(false);
                }
                else
                {
                    String clickThroughUrl = advert.getLinearCreative().getVideoClicks().getClickThroughUrl();

                    if (clickThroughUrl != null && !clickThroughUrl.isEmpty())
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

                /* For simplicity, show only the first NonLinear Static image */
                List<NonLinearCreative> nlc = advert.getNonLinearCreatives();
                if (nlc.size() > 0) {
                    NonLinearCreative creative = nlc.get(index);
                    // Marking the creative active before showing it lets the session know which
                    // non-linear creative is on screen.
                    creative.setActive(true);
                    mCurrentNonLinearId = creative.getId();
                    Map<Resource.ResourceType, Resource> resources = creative.getResources();

                    for (Map.Entry<Resource.ResourceType, Resource> res : resources.entrySet()) {
                        if (res.getValue() instanceof StaticResource) {

                            StaticResource imgResource = (StaticResource) res.getValue();
                            Bitmap nonLinearBitmap = Constant.bytesToBitmap(imgResource.getByteData());
                            if (nonLinearBitmap != null) {
                                // Creative sizes are in density-independent units; for example, a
                                // 300 by 50 creative at density 2.0 becomes 600 by 100 pixels, and
                                // adding 0.5 rounds to the nearest pixel.
                                float scale = getResources().getDisplayMetrics().density;
                                mNonLinearClickButton.getLayoutParams().width = (int)(creative.getWidth() * scale + 0.5f);
                                mNonLinearClickButton.getLayoutParams().height = (int)(creative.getHeight() * scale + 0.5f);

                                // Show a copy of the bitmap in the button
                                mNonLinearClickButton.setImageBitmap(Bitmap.createBitmap(nonLinearBitmap));
                                mNonLinearClickButton.setVisibility(View.VISIBLE);
                                // A creative id that is not a plain decimal number leaves the
                                // button's id as it is.
                                try {
                                    mNonLinearClickButton.setId(Integer.parseInt(creative.getId()));
                                } catch (NumberFormatException e) {
                                    Log.w(Constant.getLogTag(), "Creative id is not a number: " + creative.getId());
                                }
                                // Only the first static resource that decodes to a bitmap is used;
                                // resources that fail to decode are skipped.
                                break;
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onVastReceived(VastPayload vast) {}

    @Override
    public void onTimelineUpdateReceived(VmapPayload vmap) {}

	@Override
	public void onTrackingUrlCalled(Advert advert, String eventName, String eventUrl)
	{
		/* This is the position of the quartile now being displayed. 0,1,2,3 for start,Q1,midpoint,Q3*/
		String position = null;
		// Each test either sets the suffix or keeps the previous value, so any event other than
		// the three quartiles leaves position null and nothing is shown.
		position = eventName.equals("firstQuartile") ? ":1" : position;
		position = eventName.equals("midpoint") ? ":2" : position;
		position = eventName.equals("thirdQuartile") ? ":3" : position;

		if (position != null)
			setText(advert.getId() + position, false);
	}
}
