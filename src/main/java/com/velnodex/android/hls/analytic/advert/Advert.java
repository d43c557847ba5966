package com.velnodex.android.hls.analytic.advert;

import android.text.TextUtils;
import android.util.Log;

import com.velnodex.android.xml.XmlNode;
import com.velnodex.util.Constant;
import com.velnodex.util.ConversionUtils;
import com.velnodex.util.YoLog;
import com.velnodex.util.event.Event;
import com.velnodex.util.event.EventListener;
import com.velnodex.util.net.HttpConnection;
import com.velnodex.util.net.HttpRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Provides data objects containing information relating to an individual advert contained within a HLS ad-break.
 */
public class Advert
{
    /**
     * Where adverts exist within a break in relation to an interactive unit
     * 
     */
    public enum PositionInBreak
    {
        END, MID, SOLE, START;
    }
    
    /**
     * TreeMap keeps the schedule ordered by millisecond offset within the advert, and each offset
     * holds exactly one event.
     */
    private final Map<Integer, String> mSchedule = new TreeMap<Integer, String>();
    
    /**
     * Advertising module creative adSystem information
     */
    private final AdSystem mAdSystem;
    
    /**
     * Ad title
     */
    private final String mAdTitle;
    
    /**
     * Identifies if the advert should be considered active or not.
     */
    private boolean mActive;
    
    /**
     * Creative name of advertiser/client purchasing for for advert
     */
    private final String mAdvertiser;
    
    /**
     * Object representing VAST <AdPricing> data
     */
    private final Pricing mPricing;
    
    private final LinearCreative mLinearCreative;
    
    private final NonLinearAds mNonLinearAds;
    
    /**
     * A value of -1 means not paused; ResumedAt only shifts the start time while a pause is
     * recorded.
     */
    private long mPausedMillis = -1;
    
    /**
     * Impression tracking report, null once handed over to a linear interactive unit.
     */
    private TrackingReport mImpressions;
    
    /**
     * Creative description of the asset
     */
    private final String mDescription;
    
    /**
     * Advert duration in milliseconds
     */
    private final int mDuration;
    
    /**
     * Identifies if the advert is a non-velnodex filler
     */
    private final boolean mFiller;
    
    /**
     * Error url, pinged with [ERRORCODE] replaced when a non-linear resource fails to prefetch.
     */
    private final String mErrorUrl;
    
    /**
     * Advert Identifier assigned by the advertising management system
     */
    private final String mId;
    
    /**
     * Velnodex internal Advert Identifier
     */
    private final String mVelnodexId;
    
    /**
     * Non-velnodex Advert Identifier
     */
    private final String mNonVelnodexId;
    
    /**
     * User-Agent used when pinging the error url.
     */
    private final String mUserAgent;
    
    /**
     * Null unless the advert is embedded within a VAST Wrapper, otherwise details on the parent wrapper(s)
     */
    private AdvertWrapper mWrapper;
    
    /**
     * Null unless advertising supply declares non-standard additional data within a VAST <Extensions> node. Extension data is returned as a valid xml data.
     */
    private XmlNode mExtensionBlock;
    
    /**
     * Creative position within an ordered ad-break.
     */
    private final int mSequence;
    
    /**
     * Target duration of the advert
     */
    private final int mTargetDuration;
    private final String mSurveyUrl;
    
    private long mStartMillis;
    
    /**
     * Factory method creating an advert; returns null if the id does not hold exactly two parts separated by "_YO_"
     */
    public static Advert create(final String id, final String duration, final int sequence, final Pricing pricing, final String description, final String advertTitle,
            final String advertiser, final String surveyUrl, final String originErrorUrl, final AdSystem adSystem, final LinearCreative linearCreative,
            final NonLinearAds nonLinearAds, final TrackingReport impressions, final boolean filler, final String userAgent, final AdvertWrapper wrapper, final XmlNode extensionBlock,
            final int target)
    {
        // The id must hold exactly one "_YO_" separator. The part after it becomes the Velnodex id
        // and the part before it the non-Velnodex identifier. A null id throws NullPointerException
        // here.
        final String[] advertIDs = id.split("_YO_");
        if (advertIDs.length == 2)
        {
            return new Advert(id, advertIDs[1], advertIDs[0], ConversionUtils.timeStringtoMillis(duration), linearCreative, nonLinearAds, impressions, sequence, pricing, description,
                    advertTitle, advertiser, surveyUrl, originErrorUrl, adSystem, filler, userAgent, wrapper, extensionBlock, target);
        }
        else
        {
            YoLog.w(Constant.getLogTag(), "Unable to parse id: " + id + ", no analytics for this advert.");
            return null;
        }
    }
    
    private Advert(final String id, final String velnodexId, final String nonVelnodexId, final int duration, final LinearCreative linearCreative, final NonLinearAds nonLinearAds,
            final TrackingReport impressions, final int sequence, final Pricing pricing, final String description, final String advertTitle, final String advertiser,
            final String surveyUrl, final String originErrorUrl, final AdSystem adSystem, final boolean filler, final String userAgent, final AdvertWrapper wrapper,
            final XmlNode extensionBlock, final int target)
    {
        this.mLinearCreative = linearCreative;
        this.mNonLinearAds = (nonLinearAds != null) ? nonLinearAds : new NonLinearAds();
        this.mDuration = duration;
        // The linear creative must be non-null, since its duration is pushed to it here. The same
        // creative instance is shared with any copies.
        this.mLinearCreative.setDuration(this.mDuration);
        this.mId = (TextUtils.isEmpty(id)) ? "" : id;
        this.mImpressions = impressions;
        this.mNonVelnodexId = (TextUtils.isEmpty(nonVelnodexId)) ? "" : nonVelnodexId;
        this.mVelnodexId = velnodexId;
        this.mSequence = sequence;
        this.mPricing = pricing;
        this.mDescription = (TextUtils.isEmpty(description)) ? "" : description;
        this.mAdTitle = (TextUtils.isEmpty(advertTitle)) ? "" : advertTitle;
        this.mAdvertiser = (TextUtils.isEmpty(advertiser)) ? "" : advertiser;
        this.mSurveyUrl = (TextUtils.isEmpty(surveyUrl)) ? "" : surveyUrl;
        this.mErrorUrl = (!TextUtils.isEmpty(originErrorUrl)) ? originErrorUrl : "";
        this.mAdSystem = adSystem;
        this.mFiller = filler;
        this.mUserAgent = userAgent;
        this.mWrapper = wrapper;
        this.mExtensionBlock = extensionBlock;
        this.mTargetDuration = target;
        this.mActive = true;
        
    }
    
    /**
     * Copy constructor
     */
    public Advert(final Advert advert)
    {
        // Creative, wrapper, pricing and extension objects are shared with the source advert, not
        // duplicated. The start time, pause state, active flag and schedule are not copied: the
        // copy starts active with an empty schedule.
        this(advert.getId(), advert.getVelnodexId(), advert.getIdentifier(), advert.getDuration(), advert.getLinearCreative(), advert.mNonLinearAds, advert.getImpressions(),
                advert.getSequence(), advert.getPricing(), advert.getDescription(), advert.getAdTitle(), advert.getAdvertiser(), advert.getSurveyUrl(), advert.getErrorUrl(),
                advert.getAdSystem(), advert.isFiller(), advert.getUserAgent(), advert.getAdvertLineage(), advert.mExtensionBlock, advert.mTargetDuration);
        
    }
    
    /**
     * Events that share an offset are bumped forward one millisecond each, so none overwrite
     * another. For example, creativeView and start both at 0 land on 0 and 1.
     */
    private void addTrackingScheduleEntry(final String trackingEvent, final double proportion)
    {
        // Truncates toward zero. For example, a 30000 ms advert at a proportion of .25 gives 7500.
        int index = (int) (this.mDuration * proportion);
        
        while (this.mSchedule.containsKey(index))
        {
            ++index;
        }
        
        this.mSchedule.put(index, trackingEvent);
    }
    
    private static void fireErrorUrl(final String errorUrl, final String errorCode, final String userAgent)
    {
        if (!errorUrl.isEmpty())
        {
            YoLog.d(YoLog.DEBUG_REPORTS, Constant.getLogTag(), "Url: " + errorUrl.replace("[ERRORCODE]", errorCode));
            // A fire-and-forget request with [ERRORCODE] substituted; no result is checked here.
            HttpConnection.getForget(new HttpRequest(errorUrl.replace("[ERRORCODE]", errorCode), userAgent, 3));
        }
    }
    
    /**
     * Fetches advertising module creative adSystem information
     * 
     * @return AdSystem object representing advertising module creative information
     */
    public AdSystem getAdSystem()
    {
        return this.mAdSystem;
    }
    
    /**
     * Fetches advertising module advert title of the advert
     * 
     * @return Advertising module advert title of the advert
     */
    public String getAdTitle()
    {
        return this.mAdTitle;
    }
    
    /**
     * Fetches advertising module creative advertising for the advert
     * 
     * @return Advertising module creative advertising for the advert
     */
    public String getAdvertiser()
    {
        return this.mAdvertiser;
    }
    
    /**
     * Null unless the advert is an embedded Advert within a VAST Wrapper.
     * @return AdvertWrapper containing details on the parent wrapper(s)
     */
    public AdvertWrapper getAdvertLineage()
    {
        return this.mWrapper;
    }
    
    /**
     * @return Advertising module creative description for the advert
     */
    public String getDescription()
    {
        return this.mDescription;
    }
    
    /**
     * Fetches the advert duration in milliseconds
     * 
     * @return The advert duration in milliseconds
     */
    public int getDuration()
    {
        return this.mDuration;
    }
    
    /** @return error Url of the advert */
    public String getErrorUrl()
    {
        return this.mErrorUrl;
    }
    
    /** @return the list of extensions as Xml nodes */
    public List<XmlNode> getExtensions() 
    {
    	// An advert without an extension block has no extensions.
    	return (this.mExtensionBlock != null) ? this.mExtensionBlock.getChildren() : Collections.<XmlNode> emptyList();
    }
    
    /**
     * Fetches creative extensions associated with the advert, if any.
     * 
     * @return Creative extensions associated with the advert in XML format
     */
    public String getExtensionBlock()
    {
        return (this.mExtensionBlock != null) ? this.mExtensionBlock.toString() : null;
    }
    
    /**
     * Fetches the advert identifier
     * 
     * @return Advert identifier
     */
    public String getId()
    {
        return this.mId;
    }
    
    /**
     * Fetches advertising module pricing information represented as a Pricing object.
     * @return Pricing object represents the value, currency and pricing model of the advert
     */
    public Pricing getPricing()
    {
        return this.mPricing;
    }
    
    /**
     * Fetches the advert's creative position within an ad-break
     * 
     * @return The creative position within an ad-break
     */
    public int getSequence()
    {
        return this.mSequence;
    }
    
    public String getSurveyUrl()
    {
    	return mSurveyUrl;
    }
    
    /**
     * Fetches the impression tracking report
     * 
     * @return Impression tracking report, or null if none
     */
    public TrackingReport getImpressions()
    {
        return this.mImpressions;
    }
    
    public LinearCreative getLinearCreative()
    {
        return this.mLinearCreative;
    }
    
    public Creative getNonLinearCreative(final String identifier)
    {
    	return mNonLinearAds.getNonLinearCreative(identifier);
    }
    
    public List<NonLinearCreative> getNonLinearCreatives()
    {
        return mNonLinearAds.getNonLinearCreatives();
    }
    
    /**
     * Fetches the dedicated advert identifier. Used where the advertising supplier needs to match/identify an
     * individual advert.
     * 
     * @return Advert identifier
     */
    public String getIdentifier()
    {
        return this.mNonVelnodexId;
    }
    
    public long getStartMillis()
    {
        return this.mStartMillis;
    }
    
    public TrackingReport getLinearTrackingReport(final String trackingEvent)
    {
        return this.mLinearCreative.getTrackingReport(trackingEvent);
    }
    
    public TrackingReport getNonLinearTrackingReport(final String trackingEvent)
    {
        return this.mNonLinearAds.getTrackingReport(trackingEvent);
    }
    
    /**
     * Fetches the linear and non-linear tracking events of the supplied type
     * 
     * @param trackingEvent
     *            Tracking event type
     * @return List of {@link TrackingReport} of the supplied tracking event type
     */
    public List<TrackingReport> getTrackingReports(String trackingEvent)
    {
        final List<TrackingReport> list = new ArrayList<TrackingReport>();
        final boolean isTimeBased = TrackingReport.isTimeBased(trackingEvent);
        TrackingReport report = null;
        
        report = (isTimeBased) ? this.mLinearCreative.getTimeBasedTrackingReport(trackingEvent) : this.mLinearCreative.getTrackingReport(trackingEvent);
        if (report != null)
        {
            list.add(report);
        }
        
        report = (isTimeBased) ? this.mNonLinearAds.getTimeBasedTrackingReport(trackingEvent) : this.mNonLinearAds.getTrackingReport(trackingEvent);
        if (report != null)
        {
            list.add(report);
        }
        
        return Collections.unmodifiableList(list);
    }
    
    public Map<Integer, String> getTrackingSchedule()
    {
        return Collections.unmodifiableMap(this.mSchedule);
    }
    
    /**
     * @return the mUserAgent
     */
    private String getUserAgent()
    {
        return this.mUserAgent;
    }
    
    /**
     * @return the advert velnodex identifier
     */
    public String getVelnodexId()
    {
        return this.mVelnodexId;
    }
    
    /**
     * Reports whether the advert has an associated linear interactive unit tag within it's creatives
	 *
     * @return true if the advert has an associated interactive unit within it's creatives.
     */
    public boolean hasLinearInteractiveUnit()
    {
        return this.mLinearCreative.getInteractiveUnit() != null;
    }
    
    /**
     * Reports whether the advert is marked to be active or not.
     * 
     * @return @c true if active @c false otherwise
     */
    public boolean isActive()
    {
        return this.mActive;
    }
    
    /**
     * Whether the advert is a non-velnodex filler
     * 
     * @return Whether the advert is a non-velnodex filler
     */
    public boolean isFiller()
    {
        return this.mFiller;
    }
    
    /**
     * Records the pause moment; it is synchronized with ResumedAt, which reads and clears it.
     */
    public synchronized void PausedAt(final long pausedMillis)
    {
        mPausedMillis = pausedMillis;
    }
    
    /**
     * Util method that builds the tracking schedule, hands linear tracking over to any interactive unit
     * and prefetches static non-linear resources.
     */
    public void postParse()
    {
        addTrackingScheduleEntry("creativeView", 0);
        addTrackingScheduleEntry("start", 0);
        addTrackingScheduleEntry("firstQuartile", .25);
        addTrackingScheduleEntry("midpoint", .50);
        addTrackingScheduleEntry("thirdQuartile", .75);
        addTrackingScheduleEntry("complete", 1);
        
        for (final Map.Entry<String, TrackingReport> entry : this.mLinearCreative.getTimeBasedTrackingMap().entrySet())
        {
            if (entry.getKey().contains("progress"))
            {
                // Only keys that split into exactly two parts on "-" are scheduled. An unparsable
                // number falls back to a proportion of 0, which puts the event at the advert
                // start.
                final String[] split = entry.getKey().split("-");
                if (split.length == 2)
                {
                    final Double percentage = ConversionUtils.toDouble(split[1]);
                    addTrackingScheduleEntry(entry.getKey(), (percentage != null) ? percentage : 0);
                }
            }
        }
        
        if (this.hasLinearInteractiveUnit())
        {
            final InteractiveUnit iu = this.mLinearCreative.getInteractiveUnit();
            iu.setAdParameters(mLinearCreative.getAdParameters());
            iu.setDuration(this.mDuration);
            iu.addTrackingEvents(mImpressions, mLinearCreative.getTrackingMap(), mLinearCreative.getTimeBasedTrackingMap());
            
            // The linear tracking and the impressions now belong to the interactive unit. Clearing
            // them here stops the same events from also being reported by this advert.
            this.mLinearCreative.emptyTrackingMaps();
            mImpressions = null;
        }
        
        // A new single-thread executor is made per call. shutdown still lets the queued task run,
        // then releases the thread.
        final ScheduledExecutorService prefetch = Executors.newSingleThreadScheduledExecutor();
        prefetch.schedule(new Runnable()
        {
            
            @Override
            public void run()
            {
                for (final NonLinearCreative creative : mNonLinearAds.getNonLinearCreatives())
                {
                    final Resource resource = creative.getResource(Resource.ResourceType.STATIC);
                    if (resource != null)
                    {
                        resource.fetchResource(new EventListener<Resource>()
                        {
                            
                            @Override
                            public void handle(Event<Resource> event)
                            {
                                Log.d(com.velnodex.android.hls.analytic.Constant.getLogTag(), "prefetching nonlinear resource");
                                final Resource payloadResource = event.getPayload();
                                // A missing byte payload after a fetch is reported as error code
                                // 502 to the advert's error url.
                                if (payloadResource.getByteData() == null)
                                {
                                    fireErrorUrl(mErrorUrl, com.velnodex.android.hls.analytic.Constant.ERROR_NONLINEARRESOURCE, mUserAgent);
                                }
                            }
                        });
                    }
                }
            }
        }, 0, TimeUnit.MILLISECONDS);
        prefetch.shutdown();
    }
    
    public synchronized void ResumedAt(final long resumedMillis)
    {
        if (mPausedMillis != -1)
        {
            // The start moves later by the paused span, so schedule offsets stay relative to
            // playback. A negative span is clamped to 0, and a resume with no recorded pause does
            // nothing.
            mStartMillis += Math.max((resumedMillis - mPausedMillis), 0);
            mPausedMillis = -1;
        }
    }
    
    public void setActive(final boolean active)
    {
        this.mActive = active;
    }
    
    public void setStartMillis(final long startMillis)
    {
        this.mStartMillis = startMillis;
    }
    
    @Override
    public String toString()
    {
        final StringBuilder impressions = new StringBuilder("\n*Impression(s):");
        if (this.mImpressions != null)
        {
            for (final String impression : this.mImpressions.getTrackingUrls())
            {
                impressions.append("\n - ").append(impression);
            }
        }
        else
        {
            impressions.append("NONE");
        }
        
        final StringBuilder pricing = new StringBuilder(" ");
        if (this.mPricing != null)
        {
            pricing.append("Pricing:").append(this.mPricing.getValue()).append("(").append(this.mPricing.getCurrency()).append(",").append(this.mPricing.getPricingModel())
                    .append(")");
        }
        
        final StringBuilder adSystem = new StringBuilder(" ");
        if (this.mAdSystem != null)
        {
            adSystem.append("AdSystem:").append(this.mAdSystem.getAdSystemType()).append("(").append(this.mAdSystem.getVersion()).append(")");
        }
        
        if (this.isFiller())
        {
            return "\n-----\n" + "Advert\n" + "-----\n" + " - Filler duration:" + this.getDuration() + "\n";
        }
        else
        {
            final StringBuilder advertString = new StringBuilder("\n-----\n");
            advertString.append("Advert\n");
            advertString.append("-----\n");
            advertString.append(" ID:").append(this.mId).append("(").append(this.mNonVelnodexId).append(")");
            advertString.append(" duration:").append(this.getDuration());
            advertString.append(" sequence:").append(this.mSequence);
            advertString.append((TextUtils.isEmpty(this.mAdTitle) ? " " : " AdTitle:" + this.mAdTitle));
            advertString.append((TextUtils.isEmpty(this.mDescription) ? " " : " Description:" + this.mDescription));
            advertString.append(adSystem.toString());
            advertString.append((TextUtils.isEmpty(this.mAdvertiser) ? " " : " Advertiser:" + this.mAdvertiser));
            advertString.append((TextUtils.isEmpty(this.mSurveyUrl) ? " " : " Survey:" + this.mSurveyUrl));
            if (this.mExtensionBlock != null)
            {
            	advertString.append("\n *Extensions:").append(getExtensionBlock());
            }
            if (this.mWrapper != null)
            {
                advertString.append("\n *Wrappers -\n").append(this.mWrapper.toString());
            }
            advertString.append(pricing);
            advertString.append(impressions.toString());
            advertString.append(this.mLinearCreative.toString());
            advertString.append(this.mNonLinearAds.toString());
            return advertString.toString();
        }
    }
    
}
