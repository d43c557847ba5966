package com.velnodex.PlayerPolicy;

import com.velnodex.android.hls.analytic.Session;
import com.velnodex.android.hls.analytic.advert.AdBreak;
import com.velnodex.android.hls.analytic.advert.Advert;
import com.velnodex.android.hls.analytic.policy.PolicyHandler;

import java.util.Iterator;
import java.util.List;

public class PlayerPolicyImpl implements PolicyHandler
{

  private Session.PlaybackMode mPlaybackMode;

  @Override
  public boolean canStart(long pos, List<AdBreak> timeline)
  {
    return true;
  }

  @Override
  public boolean canStop(long pos, List<AdBreak> timeline)
  {
    return true;
  }

  @Override
  public boolean canPause(long pos, List<AdBreak> timeline)
  {
    return mPlaybackMode != Session.PlaybackMode.LIVE;
  }

  @Override
  public boolean canRewind(long pos, List<AdBreak> timeline)
  {
    return mPlaybackMode != Session.PlaybackMode.LIVE;
  }

  @Override
  public int canSkip(long pos, List<AdBreak> timeline, long liveWindowMillis)
  {
    if(mPlaybackMode == Session.PlaybackMode.LIVE)
    {
      return -1;
    }

    Advert ad = isInAdvert(pos, timeline);
    if(ad == null)
    {
      // If the playhead is not in an advert, then we can not skip.
      return -1;
    }

    long skipOffset = ad.getLinearCreative().getSkipOffset();
    if(skipOffset == -1)
    {
      // Not skippable.
      return -1;
    }

    if(!ad.isActive())
    {
      // The ad is not active (already played & completed), therefore we can skip immediately.
      skipOffset = 0;
    }
    else if(skipOffset >= 0)
    {
      // Checks the time skippable has elapsed
      skipOffset = Math.max(0, ad.getStartMillis() + skipOffset - pos);
    }

    if(mPlaybackMode == Session.PlaybackMode.NONLINEARSTARTOVER || mPlaybackMode == Session.PlaybackMode.LIVEPAUSE)
    {
      if((ad.getStartMillis() + ad.getDuration()) - pos > liveWindowMillis)
      {
        // Ad break is outside the live goback window
        skipOffset = -1;
      }
    }

    return(int)skipOffset;
  }

  @Override
  public boolean canSeek(long pos, List<AdBreak> timeline)
  {
    return isInActiveBreak(pos, timeline) == null;
  }

  @Override
  public long willSeekTo(long pos, List<AdBreak> timeline)
  {
    // Advised scrubbed to the start of the break rather than skipping over it.
    AdBreak br = isInActiveBreak(pos, timeline);
    long actual = pos;
    if(br != null)
    {
      // Playhead is in a non-skippable active ad break, so seek to its start
      actual = br.getStartMillis();
    }
    else
    {
      br = closestActiveBreakPriorTo(pos, timeline);
      if(br != null)
      {
        // Next action to take here is to advise the ad break's starting point
        // such that watching the ad is forced.
        actual = br.getStartMillis();
      }
    }
    return actual;
  }

  @Override
  public boolean canMute(long pos, List<AdBreak> timeline)
  {
    return true;
  }

  @Override
  public boolean canGoFullScreen(long pos, List<AdBreak> timeline)
  {
    return true;
  }

  @Override
  public boolean canExitFullScreen(long pos, List<AdBreak> timeline)
  {
    return true;
  }

  @Override
  public boolean canExpandCreative(long pos, List<AdBreak> timeline)
  {
    return true;
  }

  @Override
  public boolean canCollapseCreative(long pos, List<AdBreak> timeline)
  {
    return true;
  }

  @Override
  public boolean canClickThrough(String creativeId, long pos, List<AdBreak> timeline)
  {
    return true;
  }

  @Override
  public void setPlaybackMode(Session.PlaybackMode playbackMode)
  {
    mPlaybackMode = playbackMode;
  }

  private Advert isInAdvert(long pos, List<AdBreak> allBreaks)
  {
    // Is the playhead position within an advert?
    for(AdBreak br : allBreaks)
    {
      if(br.getStartMillis() <= pos && pos < br.getStartMillis() + br.getDuration())
      {
        // Playhead is within this ad break.
        for(Advert ad : br.getAdverts())
        {
          if(ad.getStartMillis() <= pos && pos < ad.getStartMillis() + ad.getDuration())
          {
            // Playhead is within this advert.
            return ad;
          }
        }
      }
    }
    return null;
  }

  private AdBreak isInActiveBreak(long pos, List<AdBreak> allBreaks)
  {
    for(AdBreak br : allBreaks)
    {
      if(br.getStartMillis() <= pos && pos < br.getStartMillis() + br.getDuration())
      {
        // Playhead is within this ad break.
        return br.isActive() ? br : null;
      }
    }
    return null;
  }

  private AdBreak closestActiveBreakPriorTo(long seekTarget, List<AdBreak> allBreaks)
  {
    AdBreak closestBreak = null;

    for(AdBreak current : allBreaks)
    {
      if(current.getStartMillis() + current.getDuration() < seekTarget)
      {
        // This break comes before the target of the seek operation.
        if(current.isActive())
        {
          // The ad break is active (not already played), hence this should be the next
          // one to play if closer than any prior candidates.
          closestBreak = current;
        }
      }
    }

    return closestBreak;
  }
}
