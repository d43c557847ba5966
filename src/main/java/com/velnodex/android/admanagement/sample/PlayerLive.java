package com.velnodex.android.admanagement.sample;

import android.annotation.SuppressLint;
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
import com.npaw.youbora.lib6.YouboraLog;
import com.npaw.youbora.lib6.exoplayer2.Exoplayer2Adapter;
import com.npaw.youbora.lib6.plugin.Options;
import com.npaw.youbora.lib6.plugin.Plugin;
import com.npaw.youbora.lib6.velnodex.VelnodexAdapter;
import com.velnodex.PlayerPolicy.PlayerPolicyImpl;
import com.velnodex.android.admanagement.sample.common.Constant;
import com.velnodex.android.admanagement.sample.common.PlayerAdapterLive;
import com.velnodex.android.hls.analytic.AnalyticEventListener;
import com.velnodex.android.hls.analytic.Session;
import com.velnodex.android.hls.analytic.SessionFactory;
import com.velnodex.android.hls.analytic.SessionLive;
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

public class PlayerLive extends Activity implements AnalyticEventListener, LifecycleObserver
{

  private Handler mMainHandler;
  private DataSource.Factory mMediaDataSourceFactory;
  private SimpleExoPlayer mPlayer;
  private SessionLive mSession;
  private DefaultTrackSelector mTrackSelector;
  private ImageButton mNonLinearClickButton;
  private Advert mCurrentAdvert;
  private String mCurrentNonLinearId;
  private Button mLinearClickButton;
  private SurfaceView mSurfaceView;
  private TextView mTextView;
  private WebView mWebView;
  private boolean mPlaying = true;
  private Plugin plugin;

  // The X axis coordinate where a touch on the web view begins
  private float mXDown;

  // The X axis coordinate where a touch on the web view ends
  private float mXUp;

  @SuppressLint("ClickableViewAccessibility")
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.activity_player);

    // Set-up variables.
    mMainHandler = new Handler();
    mMediaDataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(), null,
	new DefaultHttpDataSourceFactory("PlayerLive/1.0", null));

    // Get interface controls.
    mSurfaceView = (SurfaceView) findViewById(R.id.surface_view);
    mTextView = (TextView) findViewById(R.id.text);
    mNonLinearClickButton = (ImageButton) findViewById(R.id.nonlinearClickButton);
    mLinearClickButton = (Button) findViewById(R.id.linearClickButton);
    mWebView = (WebView) findViewById(R.id.webView);

    // Tapping the video stops playback and releases the player and the analytics session
    mSurfaceView.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v) {
        if(mPlaying) {
          if (mPlayer != null) {
            mPlayer.stop();
          }
          releasePlayer();
          releaseVelnodex();
        } else {
          mPlayer.setPlayWhenReady(true);
          mPlaying = true;
        }

      }
    });

    // The web view supports JavaScript for HTML5 creatives; a horizontal swipe across it closes it.
    mWebView.getSettings().setJavaScriptEnabled(true);
    mWebView.setOnTouchListener(new View.OnTouchListener() {
	@Override
	public boolean onTouch(View v, MotionEvent event) {
	  switch (event.getAction()) {
	    case MotionEvent.ACTION_DOWN: {
	      mXDown = event.getX();
	      break;
	    }
	    case MotionEvent.ACTION_UP: {
	      mXUp = event.getX();
         float mDeltaX = mXUp - mXDown;

	      if (Math.abs(mDeltaX) > 400) {
              mWebView.setVisibility(View.INVISIBLE);
              mWebView.loadUrl("about:blank");
		  }
	      break;
	    }
	    default: {
	    }
	  }
	  // The page still gets the touches, to scroll and follow links
	  return false;
	}
    });

    // Add a button listener so that if the button is clicked we send an event to the anaytics session object
    // and load the advert's linear clickthrough url in the web view.
    mLinearClickButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // A click after the advert ended, before the button is hidden, is ignored
        if (mCurrentAdvert == null)
        {
          return;
        }
        String link = mCurrentAdvert.getLinearCreative().getVideoClicks().getClickThroughUrl();
        Log.i(Constant.getLogTag(), "PlayerLive.onClick - Linear Clickthrough: " + link);
        if (mSession != null)
        {
          mSession.onLinearClickThrough();
        }
        mWebView.loadUrl(link);
        mWebView.setVisibility(View.VISIBLE);
      }
    });

    mNonLinearClickButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (mCurrentAdvert == null)
        {
          return;
        }
        String link =
            mCurrentAdvert.getNonLinearCreative(mCurrentNonLinearId).getVideoClicks().getClickThroughUrl();
        Log.i(Constant.getLogTag(), "PlayerLive.onClick - NonLinear Clickthrough: " + link);
        if (mSession != null)
        {
          mSession.onNonlinearClickThrough(mCurrentNonLinearId);
        }
        mWebView.loadUrl(link);
        mWebView.setVisibility(View.VISIBLE);
      }
    });

    // For live these always read zero so lets hide them.
    findViewById(R.id.scrubber).setVisibility(View.INVISIBLE);
    findViewById(R.id.duration).setVisibility(View.INVISIBLE);
    findViewById(R.id.playhead).setVisibility(View.INVISIBLE);

    // Observe the process lifecycle so the player and session follow the app moving to foreground and background
    ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
  }

  @Override
  protected void onDestroy()
  {
    // The process lifecycle outlives this activity: stop observing it, and release what the last
    // foreground built
    ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
    releasePlayer();
    releaseVelnodex();
    super.onDestroy();
  }

  @Override
  public void onStart()
  {
    super.onStart();

    // Hide controls.
    mTextView.setText(R.string.txt_unknown);
    mTextView.setVisibility(View.INVISIBLE);
    mNonLinearClickButton.setVisibility(View.INVISIBLE);
    mLinearClickButton.setVisibility(View.INVISIBLE);
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_START)
  public void onMoveToForeground() {
    // For the purpose the sample, we add some debugging/logging to see
    // when the app moves into the foreground
    Log.d(Constant.getLogTag(), "App moved to foreground");
    PlayerAdapterLive playerAdapter = new PlayerAdapterLive(this, null);
    SessionFactory sessionFactory = initialiseVelnodex(playerAdapter);
    String csm = sessionFactory.getPlayerUrl();
    initialisePlayer(csm, playerAdapter);
  }

  private void initializeYoubora(){
    YouboraLog.setDebugLevel(YouboraLog.Level.VERBOSE);

    plugin =  new Plugin(new Options(){{
                setAccountCode("YOUR_ACCOUNT_CODE");}},this);
    plugin.setAdapter( new Exoplayer2Adapter(mPlayer));
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
  public void onMoveToBackground() {
    // For the purpose the sample, we add some debugging/logging to see
    // when the app moves into the background
    Log.d(Constant.getLogTag(), "App moved to background");
    releasePlayer();
    releaseVelnodex();
  }

  private void initialisePlayer(String csm, PlayerAdapterLive playerAdapter)
  {
    Log.i(Constant.getLogTag(), "PlayerLive.initialisePlayer - Initialise Video Player, url: " + csm);

    // Create a default track selector & player.
    TrackSelection.Factory adaptiveTrackSelectionFactory =
	new AdaptiveTrackSelection.Factory(Constant.BANDWIDTH_METER);
    mTrackSelector = new DefaultTrackSelector(adaptiveTrackSelectionFactory);
    mPlayer = ExoPlayerFactory.newSimpleInstance(getApplicationContext(), mTrackSelector);

    mPlayer.addListener(playerAdapter);
    // Player adapter needs be able to query player state
    playerAdapter.setVideoPlayer(mPlayer);

    mPlayer.addMetadataOutput(playerAdapter);

    // Prepare the player with an HLS media source.
    MediaSource videoSource = new HlsMediaSource(Uri.parse(csm), mMediaDataSourceFactory, mMainHandler,
	playerAdapter);
    mPlayer.setPlayWhenReady(true);
    mPlayer.prepare(videoSource);
    mPlayer.setVideoSurface(mSurfaceView.getHolder().getSurface());

    //initialize YouboraLib
    initializeYoubora();
  }

  private SessionFactory initialiseVelnodex(PlayerAdapterLive playerAdapter)
  {
    Log.i(Constant.getLogTag(), "PlayerLive.initialiseVelnodex - Initialise Velnodex analytics");

    Session.SessionProperties sessionProperties =
        new Session.SessionProperties("http://csm.example/csm/extlive/sample02,hlssample.m3u8?yo.br=true&yo.ac=true")
        .userAgent("VelnodexSamplePlayer");

    sessionProperties.addDebugFlags(2172);

    SessionFactory sessionFactory =
        SessionFactory.createForLiveWithThread(new EventListener<Session>()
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
            mSession = (SessionLive) event.getPayload();
            //creates and registers youboraAdapter
            plugin.setAdsAdapter(new VelnodexAdapter(mSession));
            switch (mSession.getState())
            {
            case INITIALISED:
              Log.i(Constant.getLogTag(), "PlayerLive.initialiseVelnodex - Velnodex analytics session initialised");
              playerAdapter.setSession(mSession);
              mSession.addAnalyticListener(PlayerLive.this);
              mSession.setPlayerPolicy(new PlayerPolicyImpl());
              break;
            case NOT_INITIALISED:
              Log.e(Constant.getLogTag(), "PlayerLive.initialiseVelnodex - Failed to initialise analytics session, result code: " + Integer.toString(mSession.getResultCode()));
              break;
            case NO_ANALYTICS:
              Log.i(Constant.getLogTag(), "PlayerLive.initialiseVelnodex - No analytics session created, result code: " + Integer.toString(mSession.getResultCode()));
              break;
            }
          }
        }, sessionProperties);

    return sessionFactory;
  }

  private void releasePlayer()
  {
    if (mPlayer != null)
    {
      mPlayer.release();
      mPlayer = null;
      mTrackSelector = null;
    }
  }

  private void releaseVelnodex()
  {
    if (mSession != null)
    {
      mSession.shutdown();
      mSession = null;
    }

  }

  private void setText(final String text, final boolean hideDelayed)
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        mTextView.setText(text);
        mTextView.setVisibility(View.VISIBLE);
        if (hideDelayed)
        {
          mTextView.postDelayed(new Runnable()
          {
            @Override
            public void run()
            {
              if (mTextView.getVisibility() == View.VISIBLE)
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
  public void onAdvertBreakEnd(AdBreak br)
  {

    setText("Adbreak end", true);
  }

  @Override
  public void onAdvertBreakStart(AdBreak br)
  {
    setText("Adbreak start", false);
  }

  @Override
  public void onAdvertEnd(Advert ad)
  {
    // Called from the session's threads, so the views are changed on the UI thread
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        mLinearClickButton.setVisibility(View.INVISIBLE);
        mNonLinearClickButton.setVisibility(View.INVISIBLE);
        mWebView.setVisibility(View.INVISIBLE);
        mWebView.loadUrl("about:blank");
      }
    });
    mCurrentAdvert = null;
    mCurrentNonLinearId = null;
    setText("Advert end", false);
  }

  @Override
  public void onAdvertStart(final Advert ad)
  {
    setText(ad.getId() + ":0", false);
    mCurrentAdvert = ad;
    // Called from the session's threads, so the views are changed on the UI thread
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (ad.isFiller())
        {
          mLinearClickButton.setText(R.string.txt_filler);
          mLinearClickButton.setEnabled(false);
        }
        else
        {
          String clickThroughUrl = ad.getLinearCreative().getVideoClicks().getClickThroughUrl();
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

        List<NonLinearCreative> nonLinearCreatives = ad.getNonLinearCreatives();
        if(nonLinearCreatives.size() > 0)
        {
          NonLinearCreative nonlinearCreative = nonLinearCreatives.get(0);
          nonlinearCreative.setActive(true);
          mCurrentNonLinearId = nonlinearCreative.getId();
          Map<Resource.ResourceType, Resource> resourceMap = nonlinearCreative.getResources();
          for (Map.Entry<Resource.ResourceType, Resource> res : resourceMap.entrySet())
          {
            if (res.getValue() instanceof StaticResource)
            {
              StaticResource staticResource = (StaticResource) res.getValue();
              Bitmap img = Constant.bytesToBitmap(staticResource.getByteData());
              if (img != null)
              {

                float scale = getResources().getDisplayMetrics().density;
                mNonLinearClickButton.getLayoutParams().width = (int)((nonlinearCreative.getWidth() * scale) + 0.5f);
                mNonLinearClickButton.getLayoutParams().height = (int) ((nonlinearCreative.getHeight() * scale) + 0.5f);

                mNonLinearClickButton.setImageBitmap(Bitmap.createBitmap(img));
                mNonLinearClickButton.setVisibility(View.VISIBLE);
                // A creative id that is not a plain decimal number leaves the button's id as it is
                try
                {
                  mNonLinearClickButton.setId(Integer.parseInt(nonlinearCreative.getId()));
                }
                catch (NumberFormatException e)
                {
                  Log.w(Constant.getLogTag(), "Creative id is not a number: " + nonlinearCreative.getId());
                }
                break;
              }
            }
          }
        }
      }
    });
  }

  @Override
  public void onTimelineUpdateReceived(VmapPayload vmap)
  {
  }

  @Override
  public void onVastReceived(VastPayload payload)
  {
    setText("VAST received", true);
  }

  @Override
  public void onTrackingUrlCalled(Advert ad, String event, String url)
  {
    // Display the quartile events we receive from analytics in the UI so that our audience can see them.
    String qname = null;
    if (event.equals("firstQuartile"))
    {
      qname = ":1";
    }
    if (event.equals("midpoint"))
    {
      qname = ":2";
    }
    if (event.equals("thirdQuartile"))
    {
      qname = ":3";
    }
    if (qname != null)
    {
      setText(ad.getId() + qname, false);
    }
  }
}
