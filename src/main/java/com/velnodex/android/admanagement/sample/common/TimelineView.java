package com.velnodex.android.admanagement.sample.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.velnodex.android.hls.analytic.advert.AdBreak;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the stream as a bar from its start to its end time, each ad break as a mark over its span,
 * and the playhead, and keeps the playhead and duration labels up to date.
 */
public class TimelineView extends View
{
    private static final int PLAYHEAD_WIDTH = 4;
    private static final int MIN_BREAK_WIDTH = 3;

    private final Paint mBarPaint = new Paint();
    private final Paint mBreakPaint = new Paint();
    private final Paint mPlayheadPaint = new Paint();
    private List<AdBreak> mAdBreaks = new ArrayList<AdBreak>();
    private long mStart;
    private long mEnd;
    private long mPlayhead;
    private TextView mPlayheadLabel;
    private TextView mDurationLabel;

    public TimelineView(Context context)
    {
        this(context, null);
    }

    public TimelineView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public TimelineView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        mBarPaint.setColor(Color.DKGRAY);
        mBreakPaint.setColor(Color.YELLOW);
        mPlayheadPaint.setColor(Color.RED);
    }

    /**
     * @param playhead the label showing the playhead.
     * @param duration the label showing the duration.
     */
    public void setLabels(TextView playhead, TextView duration)
    {
        mPlayheadLabel = playhead;
        mDurationLabel = duration;
    }

    /**
     * Show the ad breaks on a timeline from start to end, in milliseconds. Nothing is drawn while
     * end is not after start.
     *
     * @param adBreaks the ad breaks, copied since the session may still add to them.
     * @param start the start of the timeline.
     * @param end the end of the timeline.
     */
    public void UpdateTimeline(List<AdBreak> adBreaks, long start, long end)
    {
        mAdBreaks = new ArrayList<AdBreak>(adBreaks);
        mStart = start;
        mEnd = end;
        if (mDurationLabel != null)
        {
            // A negative span shows as a zero duration.
            mDurationLabel.setText(Constant.getDurationText(Math.max(end - start, 0)));
        }
        invalidate();
    }

    /**
     * @param playhead the playhead in milliseconds.
     */
    public void setPlayhead(long playhead)
    {
        // Only stored and labelled; the playhead is not clamped to the timeline.
        mPlayhead = playhead;
        if (mPlayheadLabel != null)
        {
            mPlayheadLabel.setText(Constant.getDurationText(playhead));
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // This also keeps toX from dividing by zero or by a negative span.
        if (mEnd <= mStart)
        {
            return;
        }
        float width = getWidth();
        float height = getHeight();
        canvas.drawRect(0, 0, width, height, mBarPaint);
        for (AdBreak adBreak : mAdBreaks)
        {
            float left = toX(adBreak.getStartMillis(), width);
            // Widened to MIN_BREAK_WIDTH so a zero-length break stays visible.
            float right = Math.max(toX(adBreak.getStartMillis() + adBreak.getDuration(), width), left + MIN_BREAK_WIDTH);
            canvas.drawRect(left, 0, right, height, mBreakPaint);
        }
        // Drawn last so it sits over the bar and the marks. A playhead outside start to end falls
        // outside the view.
        float x = toX(mPlayhead, width);
        // Centred on x: a width of 4 spans x-2 to x+2.
        canvas.drawRect(x - PLAYHEAD_WIDTH / 2f, 0, x + PLAYHEAD_WIDTH / 2f, height, mPlayheadPaint);
    }

    private float toX(long millis, float width)
    {
        // Linear scale: with start 0, end 50000 and width 500, 10000 ms lands at x = 100. The
        // arithmetic is float, so the long difference is not multiplied as a long.
        return width * (millis - mStart) / (mEnd - mStart);
    }
}
