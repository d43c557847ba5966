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
import com.velnodex.android.hls.analytic.SessionNonLinearStartOver;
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

public class PlayerNonLinearStartOver extends Activity implements AnalyticEventListener, LifecycleObserver
{
	// Video player
	private Handler mMainHandler;
	private SimpleExoPlayer mPlayer;
	private DefaultTrackSelector mTrackSelector;
  
    /** MediaDataSourceFactory instance */
    private DataSource.Factory mMediaDataSourceFactory;
  
    /** Surface for video rendering */
    private SurfaceView mSurfaceView;
   
    private SessionNonLinearStartOver mSession; 
    private TextView mTextView;
    
    // Linear advert clickthrough and tracking support
    private Advert mCurrentAdvert;
    private Button mLinearClickButton;
    private WebView mWebView;
    private float mXDown;
    private float mXUp;

    // Nonlinear support
    private ImageButton mNonLinearClickButton;
    private String mCurrentNonLinearId;

    private TimelineView mTimeline;
  
	  @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set content view
		
		    // Fixed landscape orientation, no title bar, fullscreen
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		    requestWindowFeature(Window.FEATURE_NO_TITLE);
		    // The window feature and flags are set before setContentView, because the title
		    // feature can no longer be requested after content is added.
		    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                         WindowManager.LayoutParams.FLAG_FULLSCREEN);   

        setContentView(R.layout.activity_player);

        // Create simple objects for playback
        mMainHandler = new Handler();
  
        // Create a default MediaDataSourceFactory for the video player
		    mMediaDataSourceFactory = new DefaultDataSourceFactory(this.getApplicationContext(), 
		    										                                   null, 
		    										                                   new DefaultHttpDataSourceFactory("VelnodexSamplePlayer", null));
      
		    // Store the relevant UI elements
        mSurfaceView = findViewById(R.id.surface_view); 
		    mTextView = findViewById(R.id.text);
  
        // Clickthrough buttons
        mNonLinearClickButton = findViewById(R.id.nonlinearClickButton);
        mLinearClickButton = findViewById(R.id.linearClickButton);

        // Initialise webview to process creative clicks
        mWebView = findViewById(R.id.webView);
      
        // Find the timeline view and the playhead and duration text views it needs
        mTimeline = findViewById(R.id.scrubber); 	
      	TextView duration = findViewById(R.id.duration);
      	TextView playhead = findViewById(R.id.playhead);
      	mTimeline.setLabels(playhead, duration);
      		
    		// Delegate all of the HTML handling to WebView
    		mWebView.getSettings().setJavaScriptEnabled(true);
    		// A horizontal swipe of more than 400 pixels closes the webview
    		mWebView.setOnTouchListener(new View.OnTouchListener()
    		  {
    		    public boolean onTouch(View v, MotionEvent event) 
    		    {
                switch(event.getAction())
                {
                  case MotionEvent.ACTION_DOWN:
                    mXDown = event.getX();
                    break;
        	
                  case MotionEvent.ACTION_UP:
         	          mXUp = event.getX();
                	  float xDiff = mXUp - mXDown;
          	
                    // Only horizontal travel counts: the difference between the up and down x
                    // positions must exceed 400 pixels either way. A 500 px drag left gives xDiff
                    // -500 and closes the page.
                    if(Math.abs(xDiff) > 400)
                    {
                      mWebView.setVisibility(View.INVISIBLE);
                      // Loading a blank page stops the clickthrough page from running while
                      // hidden.
                      mWebView.loadUrl("about:blank");
                   }
                 break; 	
                }
          	
      				// Returning false leaves every touch to the WebView itself too, to scroll and
      				// follow links.
      				return false;
            }
          });

      // Setup button callbacks
      mLinearClickButton.setOnClickListener(new View.OnClickListener()
      	{
          public void onClick(View arg0) 
          {
          	// Only valid while an advert is playing: mCurrentAdvert is null between adverts, and
          	// the button is hidden then; a click before it is hidden is ignored.
          	if (mCurrentAdvert == null) return;
          	String url = mCurrentAdvert.getLinearCreative().getVideoClicks().getClickThroughUrl();
          	
            Log.i(Constant.getLogTag(), "PlayerNonLinearStartOver.onClick - Linear Clickthrough: " + url);
        		
            // Report the clickthrough to the session
            mSession.onLinearClickThrough();
            
            // Show the linear clickthrough page in a webview
            mWebView.loadUrl(url);
            mWebView.setVisibility(View.VISIBLE);
          }
      	});

      // Setup button callbacks
      mNonLinearClickButton.setOnClickListener(new View.OnClickListener()
      	{
          public void onClick(View arg0) 
          {
            // Relies on mCurrentNonLinearId being set in onAdvertStart; it is cleared in
            // onAdvertEnd, and a click before the button is hidden is ignored.
            if (mCurrentAdvert == null) return;
            String url = mCurrentAdvert.getNonLinearCreative(mCurrentNonLinearId).getVideoClicks().getClickThroughUrl();
            Log.i(Constant.getLogTag(), "PlayerNonLinearStartOver.onClick - NonLinear Clickthrough: " + url);
        		
            // Report the clickthrough to the session
            mSession.onNonlinearClickThrough(mCurrentNonLinearId);
            
            // Show the nonlinear clickthrough page in a webview
            mWebView.loadUrl(url);
            mWebView.setVisibility(View.VISIBLE);
          }
      	});
      
  		// Registers with the whole process lifecycle, so onMoveToForeground and onMoveToBackground
  		// follow the app entering and leaving the foreground, not this activity alone.
  		ProcessLifecycleOwner.get().getLifecycle().addObserver(this);  
    }

    /**
     * The process lifecycle outlives this activity: stop observing it, and release what the last
     * foreground built.
     */
    @Override
    protected void onDestroy()
    {
      ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
      releasePlayer();
      releaseVelnodex();
      super.onDestroy();
    }
    
	  /**
	   * Invoked when this activity starts.
	   */
	  @Override
	  public void onStart()
	  {
	  	super.onStart();
  	
	  	// The status text starts hidden on each start until a session event shows it.
	  	mTextView.setText(R.string.txt_unknown);
	  	mTextView.setVisibility(View.INVISIBLE);
  	}
  	
	/**
	 * Whenever the application moves to the foreground we configure a new player 
	 * and Velnodex Session. When the application moves to the background 
	 * we release the player and Session and discard any prior state.
      */
  @OnLifecycleEvent(Lifecycle.Event.ON_START)
  public void onMoveToForeground()
  {
    Log.d(Constant.getLogTag(), "App moved to foreground");
    
	  // Construct the player adapter, which also updates the timeline
    PlayerAdapter adapter = new PlayerAdapter(this, mTimeline);

    // Initialise the velnodex analytics 
    initialiseVelnodex(adapter);
  }

  /**
   * Going to the background releases both player and session; the next ON_START builds both again
   * from scratch.
   */
  @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
  public void onMoveToBackground()
  {
    Log.d(Constant.getLogTag(), "App moved to background");

    // The player is released before the session is shut down, so playback stops before its
    // analytics owner goes away.
    releasePlayer();

    releaseVelnodex();
  }

    /**
     * Create the video player and start playback of the given stream.
     */
    private void initialisePlayer(String streamUrl, PlayerAdapter adapter)
    {
        Log.i(Constant.getLogTag(), "PlayerNonLinearStartOver.initialisePlayer - Initialise Video Player, url: " + streamUrl);
    
        // Create a track selector for the video player
        TrackSelection.Factory adaptiveTrackSelectionFactory = new AdaptiveTrackSelection.Factory(Constant.BANDWIDTH_METER);
		    mTrackSelector = new DefaultTrackSelector(adaptiveTrackSelectionFactory);
        mPlayer = ExoPlayerFactory.newSimpleInstance(this.getApplicationContext(), mTrackSelector);
        mPlayer.addListener(adapter); 
        adapter.setVideoPlayer(mPlayer);

  		  // Construct a HLS media source
        MediaSource videoSource = new HlsMediaSource(Uri.parse(streamUrl),
                                                      mMediaDataSourceFactory, 
                                                      mMainHandler,
                                                      adapter);
                                                           		
  		  // Begin video playback
  		  mPlayer.setPlayWhenReady(true);
        // Play-when-ready is set before prepare, so playback starts as soon as the HLS source is
        // ready.
        mPlayer.prepare(videoSource);    	
    	      
  		  // Configure player surface view
        mPlayer.setVideoSurface(mSurfaceView.getHolder().getSurface());
    }
    
    /**
     * Create the Velnodex session; the player is started once it is initialised.
     */
  private void initialiseVelnodex(PlayerAdapter adapter)
  {		
    Log.i(Constant.getLogTag(), "PlayerNonLinearStartOver.initialiseVelnodex - Initialise Velnodex analytics");
    
    // Instantiate with configuration parameters.
    Session.SessionProperties sessionProperties = new Session.SessionProperties("https://live.stream.example/access/event/latest/110611066?promo=130805986")
                                .userAgent("VelnodexSamplePlayer");
    // The debug flag value is passed through to the session properties as given; its meaning is
    // defined by the Velnodex library.
    sessionProperties.addDebugFlags(196);
    
    SessionNonLinearStartOver.create(new EventListener<Session>()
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
          // The event carries the created session
          mSession = (SessionNonLinearStartOver) event.getPayload();
                
          switch (mSession.getState())
          {
            case INITIALISED:
            {
              Log.i(Constant.getLogTag(), "PlayerNonLinearStartOver.initYo - Velnodex analytics session initialised");
                    
              // Set the session on the player adapter
              adapter.setSession(mSession);
                    
              // Register for analytic change events
              mSession.addAnalyticListener(PlayerNonLinearStartOver.this);
                    
              // Start managing playback
              mSession.setPlayerPolicy(new PlayerPolicyImpl());

              // Initialise the player on the UI thread
              runOnUiThread(new Runnable()
                {
                  public void run()
                  {
                    // The player plays the URL supplied by the session, not the session URL
                    // configured above, so ad tracking follows what is played. A session released
                    // since gets no player.
                    if (mSession == null) return;
                    initialisePlayer(mSession.getPlayerUrl(), adapter); 
                            
                    // Add the adverts to the timeline
                    mTimeline.UpdateTimeline(mSession.getAdBreaks(),0, mSession.getDuration());
                  }
                });  
              break;
            }
          
            case NO_ANALYTICS:
            {
              Log.i(Constant.getLogTag(), "PlayerNonLinearStartOver.initYo - Video URL does not refer to a Velnodex stream,"
                + " no analytics session created");
              break;
            }
          
            // No break: after logging, control falls through into default, which only breaks, so
            // the session is left unused.
            case NOT_INITIALISED:
            {
              Log.e(Constant.getLogTag(), "PlayerNonLinearStartOver.initYo - Failed to initialise analytics session");
            }
          
            default:
              break;
          }
        }
      }, sessionProperties);
  }

  /**
   * Release the player from the memory.
   */
  private void releasePlayer()
  {
  	// The null checks make a second release harmless, as when the session never initialised and no
  	// player was created.
  	if(mPlayer != null)
    {
      mPlayer.release();
      mPlayer = null;
      mTrackSelector = null;
    }
  }
  
  /**
   * Shut down the velnodex session and release it.
   */
  private void releaseVelnodex()
  {
    if(mSession != null)
    {
    	mSession.shutdown();
      mSession = null;
    }
  }
  
  /**
   * Update the required text view with the supplied string
   * 
   * @param text
   * @param fade hide the text again after 3 seconds
   */
  private void setText(final String text, final boolean fade) 
  {
    runOnUiThread(new Runnable() 
    {
      @Override
      public void run() 
      {
        mTextView.setText(text);
        mTextView.setVisibility(View.VISIBLE);

        if (fade)
        {
          // Create a delayed post to hide them after 3 seconds
          mTextView.postDelayed(new Runnable()
          {
            @Override
            public void run() 
            {
              if(mTextView.getVisibility() == View.VISIBLE)
              {
                mTextView.setVisibility(View.INVISIBLE);
              }
            }
          }, 3000);
        }
      }
    });
  }

  @Override
  public void onVastReceived(VastPayload vast)
  {
    // Event from Velnodex session, not used
  }

  @Override
  public void onAdvertBreakEnd(AdBreak adbreak)
  {
    // Event from Velnodex session
    setText("Adbreak end", true);
  }

  @Override
  public void onAdvertBreakStart(AdBreak adbreak)
  {
    // Event from Velnodex session
    setText("Adbreak start", false);
  }

  @Override
  public void onAdvertEnd(Advert advert)
  {
    // Event from Velnodex session

    // Remove button no matter what
    runOnUiThread(new Runnable()
      {
        public void run()
        {
          mLinearClickButton.setVisibility(View.INVISIBLE);
          mNonLinearClickButton.setVisibility(View.INVISIBLE);
          mWebView.setVisibility(View.INVISIBLE);
          mWebView.loadUrl("about:blank");
        }
      });

    // Reset buttons, ads, etcs
    mCurrentAdvert = null;
    mCurrentNonLinearId = null;

    setText("Advert end", false);
  }

  @Override
  public void onAdvertStart(Advert advert)
  {
    // Show the advert id with quartile 0
    setText(advert.getId()+":0", false);
    
    mCurrentAdvert = advert;
    
    runOnUiThread(new Runnable()
      {
        public void run() 
        {
          // Filler content has no clickthrough, so the button is shown only as a disabled label.
          if (advert.isFiller())
          {
            mLinearClickButton.setText(R.string.txt_filler);
            mLinearClickButton.setEnabled(false);
          }
          else
          {
            String linearUrl = advert.getLinearCreative().getVideoClicks().getClickThroughUrl();
            
            // A null or empty clickthrough URL leaves the button visible but disabled.
            if(linearUrl != null && !linearUrl.isEmpty())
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

          // Draw the custom button 
          mLinearClickButton.setVisibility(View.VISIBLE);
                        
          // Draw the first supported nonlinear creative
          List<NonLinearCreative> nlcs = advert.getNonLinearCreatives();

          // We only display the first nonlinear creative, and only a static resource
          NonLinearCreative nlc;                     
          // Only the first nonlinear creative is used; it is marked active so the session tracks
          // it. With none, the image button stays hidden.
          if(nlcs.size() > 0)
          {
            nlc = nlcs.get(0);
            nlc.setActive(true);
            mCurrentNonLinearId = nlc.getId();
          }
          else
          {
            // No nonlinear creatives to display
          	return;
          }
 
          Map<Resource.ResourceType, Resource> resources = nlc.getResources();
                            
          // The first static resource that decodes to a bitmap is shown and the loop ends; other
          // resource types are skipped.
          for(Map.Entry<Resource.ResourceType, Resource> res : resources.entrySet())
          {
            if(res.getValue() instanceof StaticResource)
            {
              StaticResource sr = (StaticResource) res.getValue();
                                
              Bitmap bitmap = Constant.bytesToBitmap(sr.getByteData());
                                
              if(bitmap != null)
              {   
                // The creative size is in dp and is turned into pixels with rounding. A 300 dp
                // width at density 2.0 gives (int)(600.5) = 600 px.
                float scale = getResources().getDisplayMetrics().density;

                mNonLinearClickButton.getLayoutParams().width = (int) (nlc.getWidth() * scale + 0.5f);
                mNonLinearClickButton.getLayoutParams().height = (int) (nlc.getHeight() * scale + 0.5f);
                mNonLinearClickButton.setImageBitmap(Bitmap.createBitmap(bitmap));
                mNonLinearClickButton.setVisibility(View.VISIBLE);
                // The view id is set from the creative id, when that parses as an integer
                try
                {
                  mNonLinearClickButton.setId(Integer.parseInt(nlc.getId()));
                }
                catch (NumberFormatException e)
                {
                  Log.w(Constant.getLogTag(), "Creative id is not a number: " + nlc.getId());
                }
                        
                return;
              }
            }
          }                   
        }
      });
  }

  @Override
  public void onTimelineUpdateReceived(VmapPayload payload)
  {
    // Event from Velnodex session
        
    // The vmap may contain more than one Adbreak, all Adbreaks are contained
    // in the session object.
    Log.i(Constant.getLogTag(), "PlayerNonLinearStartOver.onTimelineUpdateReceived - new duration:" + mSession.getDuration()
      +", "+mSession.getAdBreaks().size()+" new break(s)");
    
    // Add the adverts to the timeline
    runOnUiThread(new Runnable()
      {
        public void run()
        {
          // A session released since has no timeline to show
          if (mSession == null) return;
          mTimeline.UpdateTimeline(mSession.getAdBreaks(), 0, mSession.getDuration());
        }
      });  
  }

  @Override
  public void onTrackingUrlCalled(Advert advert, String event, String url)
  {
    // Event from Velnodex session

    // Set the quartile label
    String quartile = null;
    // Quartile events map to labels :1, :2 and :3. Start is shown as :0 in onAdvertStart, and
    // other events leave the label unchanged.
    if (event.equals("firstQuartile")) quartile = ":1";
    if (event.equals("midpoint"))      quartile = ":2";
    if (event.equals("thirdQuartile")) quartile = ":3";

    if (quartile != null)
      setText(advert.getId()+quartile, false);
  }
}
