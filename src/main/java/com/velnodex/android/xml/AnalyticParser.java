/*
 * Turns a VMAP or VAST document, given as bytes, into a payload of ad breaks and adverts. parse
 * drives an XmlPullParser and forwards each start tag with its attributes, each text run and each
 * end tag to an AnalyticHandler. The handler fills holders for the stream, the current ad break,
 * advert, non-linear group, creative and icon. Start tags only record attributes; end tags read
 * the latest text, build the finished model object, hand it to its parent holder and reset the
 * holder. When the document ends, a seen vmap:VMAP element yields a VmapPayload of all breaks;
 * otherwise any adverts are wrapped in one AdBreak inside a VastPayload.
 */
package com.velnodex.android.xml;

import android.text.TextUtils;

import com.velnodex.android.hls.analytic.Constant;
import com.velnodex.android.hls.analytic.Session;
import com.velnodex.android.hls.analytic.advert.AdBreak;
import com.velnodex.android.hls.analytic.advert.AdSystem;
import com.velnodex.android.hls.analytic.advert.Advert;
import com.velnodex.android.hls.analytic.advert.AdvertWrapper;
import com.velnodex.android.hls.analytic.advert.HtmlResource;
import com.velnodex.android.hls.analytic.advert.IframeResource;
import com.velnodex.android.hls.analytic.advert.IndustryIcon;
import com.velnodex.android.hls.analytic.advert.InteractiveUnit;
import com.velnodex.android.hls.analytic.advert.LinearCreative;
import com.velnodex.android.hls.analytic.advert.NonLinearAds;
import com.velnodex.android.hls.analytic.advert.NonLinearCreative;
import com.velnodex.android.hls.analytic.advert.Pricing;
import com.velnodex.android.hls.analytic.advert.Resource;
import com.velnodex.android.hls.analytic.advert.Resource.ResourceType;
import com.velnodex.android.hls.analytic.advert.StaticResource;
import com.velnodex.android.hls.analytic.advert.TrackingReport;
import com.velnodex.android.hls.analytic.advert.VideoClicks;
import com.velnodex.util.ConversionUtils;
import com.velnodex.util.YoLog;
import com.velnodex.util.net.HttpConnection;
import com.velnodex.util.net.HttpRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 *          <pre>
 *          Pull parser for VMAP and VAST payloads.
 *          </pre>
 */
public class AnalyticParser {

    /**
     * Indicates the type of creative that is currently being parsed.
     * Used during the parsing of VAST/VMAP payloads.
     */
    private enum CreativeType { COMPANION, LINEAR, NONLINEAR }

    /** Handler used during publication of parsing events */

    private static class AnalyticHandler {

        /**
         * Supplies the user agent, redirect limit and nonlinear prefetch setting used while
         * building adverts and resources, and is attached to each linear interactive unit.
         */
        private Session mSession;

        /** True if an vmap:VMAP element has been parsed */
        private boolean mIsVmap;

        /**
         * Set while an advert Extension is being processed.
         */
        private boolean mProcessingAdvertExtensions;

        /**
         * Set while a CreativeExtension is being processed.
         */
        private boolean mProcessingCreativeExtensions;

        /**
         * Finished breaks, one per closed vmap:AdBreak, in document order; only read for a VMAP
         * result.
         */
        private final List<AdBreak> mAdBreaks = new ArrayList<AdBreak>();
        
        /** Character data from within an element */
        private String mCharacters = null;

        /**
         * Never reset, so a later Stream element overwrites host, suffix and id, and overwrites
         * duration and PDT bounds only when it carries them.
         */
        private StreamData mStreamData = new StreamData();

        /**
         * The break in progress: its start, duration, break-level tracking and adverts. In a VAST
         * document no vmap:AdBreak closes, so the adverts and their summed duration stay here for
         * parse to read.
         */
        AdbreakData mAdbreakData = new AdbreakData();

        /**
         * Collects one Ad until its end tag builds the Advert, then is reset.
         */
        AdvertData mAdvertData = new AdvertData();

        /**
         * Collects the NonLinear creatives and the tracking they share for the current
         * NonLinearAds element.
         */
        NonLinearAdsData mNonLinearAdsData = new NonLinearAdsData();

        /**
         * Collects one creative; reset when a Linear or NonLinear element closes.
         */
        CreativeData mCreativeData = new CreativeData();

        /**
         * Collects one Icon. Its mProgram being non-null marks an open Icon, which routes resource
         * elements to the icon instead of the creative.
         */
        IconData mIconData = new IconData();

        /**
         * Keeps the session for the whole parse; all other state starts empty.
         */
        AnalyticHandler(Session session) {
            
            mSession = session;
        }

        /**
         * Keeps only the latest text event; onEndElement reads it for the closing element and then
         * resets it to null, so text never carries over past an end tag. Whitespace between child
         * elements can also arrive here and becomes an empty string after trimming.
         */
        void onTextData(String characters) {

            mCharacters = characters;
        }

        /**
         * Dispatches on the raw, prefixed element name and stores attribute values in the holder
         * for that element; nothing is built here. Values must be read during this call, because
         * parse clears the attributes map right after it returns. Names handled by a dedicated
         * branch are never pushed onto an extension stack, even when they appear inside an
         * extension.
         */
        void onStartElement(String name, HashMap<String, String> attributes) {

            // Seeing this element anywhere makes parse return a VmapPayload, and once set it stops
            // advert durations from being summed into the break.
            if (name.equals("vmap:VMAP")) {
                mIsVmap = true;
            } else if (name.equals("velnodex:Stream")) {
                // Host, suffix and id are overwritten even when the attribute is absent, leaving
                // null.
                mStreamData.mHostNode = attributes.get("urlDomain");
                mStreamData.mHostSuffix = attributes.get("urlSuffix");
                mStreamData.mSessionIdentifier = attributes.get("id");
                String streamDuration = attributes.get("duration");
                if (!TextUtils.isEmpty(streamDuration)) {
                    mStreamData.mDuration = ConversionUtils.timeStringtoMillis(streamDuration);
                }
                String pdtStart = attributes.get("pdtstart");
                String pdtEnd = attributes.get("pdtend");
                // Both bounds must be present before either is parsed. The pattern has no zone
                // field, so the default time zone of the device applies.
                if (!TextUtils.isEmpty(pdtStart) && !TextUtils.isEmpty(pdtEnd)) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
                    try {
                        mStreamData.mPdtStart = sdf.parse(pdtStart);
                        mStreamData.mPdtEnd = sdf.parse(pdtEnd);
                    } catch (ParseException e) {
                       // Malformed PDT values are ignored, and a start parsed before them too
                       mStreamData.mPdtStart = null;
                    }

                }
            } else if (name.equals("vmap:AdBreak")) {
                // Start offset of the VMAP break in milliseconds; its duration comes from a
                // velnodex:AdBreak element.
                mAdbreakData.mStart = ConversionUtils.timeStringtoMillis(attributes.get("timeOffset"));
            } else if (name.equals("velnodex:AdBreak")) {
                // For VMAP this is the only source of the break duration, because advert durations
                // are summed only when no vmap:VMAP element was seen.
                mAdbreakData.mDuration = ConversionUtils.timeStringtoMillis(attributes.get("duration"));
            } else if (name.equals("vmap:Tracking")) {
                // Remembered until the matching vmap:Tracking end tag, where the URL text is filed
                // under this event name.
                mAdbreakData.mTrackingEvent = attributes.get("event");
            } else if (name.equals("Ad")) {
                mAdvertData.mId = attributes.get("id");
                // When the conversion yields null the sequence becomes 0.
                Integer sequence = ConversionUtils.toInteger(attributes.get("sequence"));
                mAdvertData.mSequence = sequence != null ? sequence.intValue() : 0;
            } else if (name.equals("AdWrapper")) {
                // Missing or empty attributes become empty strings.
                String wrapperId = attributes.get("id");
                String creativeId = attributes.get("creativeId");
                String adSystem = attributes.get("AdSystem");

                AdvertWrapper current = new AdvertWrapper(TextUtils.isEmpty(wrapperId) ? "" : wrapperId,
                        TextUtils.isEmpty(creativeId) ? "" : creativeId, TextUtils.isEmpty(adSystem) ? "" : adSystem);

                // Previous wrapper becomes child
                if (null != mAdvertData.mTopLevelWrapper) {

                    // Each new AdWrapper adopts the previous one, so the last wrapper in the
                    // document ends up on top and the first becomes the deepest child; with
                    // wrappers A then B, B is the top and A is its child.
                    current.setChild(mAdvertData.mTopLevelWrapper);
                }

                mAdvertData.mTopLevelWrapper = current;
            } else if (name.equals("Creative")) {
                // These identify the creative and are consumed when its Linear or NonLinear
                // element closes.
                mCreativeData.mAdvertId = attributes.get("AdID");
                mCreativeData.mId = attributes.get("id");
                Integer sequence = ConversionUtils.toInteger(attributes.get("sequence"));
                mCreativeData.mSequence = sequence != null ? sequence.intValue() : 0;
            } else if (name.equals("Linear")) {
                // Selects which tracking maps later Tracking end tags fill; skipoffset is kept as
                // the raw string.
                mAdvertData.mCurrentCreativeType = CreativeType.LINEAR;
                mCreativeData.mSkipOffset = attributes.get("skipoffset");
            } else if (name.equals("Icon")) {
                // Width and height become 0 when the conversion yields null; the other icon
                // attributes stay raw strings, and a non-null program marks the icon as open.
                Integer iconWidth = ConversionUtils.toInteger(attributes.get("width"));
                mIconData.mWidth = iconWidth != null ? iconWidth.intValue() : 0;
                Integer iconHeight = ConversionUtils.toInteger(attributes.get("height"));
                mIconData.mHeight = iconHeight != null ? iconHeight.intValue() : 0;
                mIconData.mProgram = attributes.get("program");
                mIconData.mXPosition = attributes.get("xPosition");
                mIconData.mYPosition = attributes.get("yPosition");
                mIconData.mOffset = attributes.get("offset");
                mIconData.mDuration = attributes.get("duration");
                mIconData.mApiFramework = attributes.get("apiFramework");
            } else if (name.equals("MediaFile")) {
                
                // Only VPAID media files provide interactive unit data for the creative
                String apiFramework = attributes.get("apiFramework");
                
                if (!TextUtils.isEmpty(apiFramework)) {
                    
                    // The type comes from the same first VPAID media file as the source.
                    if (apiFramework.equalsIgnoreCase("VPAID") && TextUtils.isEmpty(mCreativeData.mIUSource)) {
                        
                        mCreativeData.mIUMIMEType = attributes.get("type");
                        mCreativeData.mIUApiFramework = apiFramework;
                    }
                }
            } else if (name.equals("NonLinearAds")) {
                // Tracking closed after this is filed in the group-level maps, and only when the
                // event is a valid nonlinear event.
                mAdvertData.mCurrentCreativeType = CreativeType.NONLINEAR;
            } else if (name.equals("NonLinear")) {
                // Dimensions become 0 and flags false when their conversion yields null;
                // MaintainAspectRatio is read with that capitalisation and falls to false, not the
                // holder default of true, when absent.
                Integer width = ConversionUtils.toInteger(attributes.get("width"));
                mCreativeData.mNonLinearWidth = width != null ? width.intValue() : 0;
                Integer height = ConversionUtils.toInteger(attributes.get("height"));
                mCreativeData.mNonLinearHeight = height != null ? height.intValue() : 0;
                Integer expandedWidth = ConversionUtils.toInteger(attributes.get("expandedWidth"));
                mCreativeData.mNonLinearExpandedWidth = expandedWidth != null ? expandedWidth.intValue() : 0;
                Integer expandedHeight = ConversionUtils.toInteger(attributes.get("expandedHeight"));
                mCreativeData.mNonLinearExpandedHeight = expandedHeight != null ? expandedHeight.intValue() : 0;
                Boolean scalable = ConversionUtils.toBoolean(attributes.get("scalable"));
                mCreativeData.mNonLinearScalable = scalable != null ? scalable : false;
                Boolean maintainAspectRatio = ConversionUtils.toBoolean(attributes.get("MaintainAspectRatio"));
                mCreativeData.mNonLinearMaintainAspectRatio = maintainAspectRatio != null ? maintainAspectRatio : false;
            } else if (name.equals("CompanionAds")) {
                // Tracking inside companions is not filed anywhere, because onEndElement only
                // chooses maps for LINEAR and NONLINEAR.
                mAdvertData.mCurrentCreativeType = CreativeType.COMPANION;
            } else if (name.equals("StaticResource")) {
                // An Icon without a program attribute leaves mProgram null, so its resources are
                // treated as the creative's.
                if (mIconData.mProgram == null) {
                    mCreativeData.mStaticResourceCreativeType = attributes.get("creativeType");
                } else {
                    mIconData.mStaticResourceCreativeType = attributes.get("creativeType");
                }
            } else if (name.equals("HTMLResource")) {
                // This records only the xmlEncoded flag, for the icon while an Icon is open and
                // otherwise for the creative. "true" in any case, or "1", counts as encoded, and
                // any other present value counts as not encoded.
                String xmlEncoded = attributes.get("xmlEncoded");
                if (xmlEncoded != null) {
                    boolean encoded = xmlEncoded.equalsIgnoreCase("true") || xmlEncoded.equals("1");
                    if (mIconData.mProgram == null) {
                        mCreativeData.mHTMLResourceEncoded = encoded;
                    } else {
                        mIconData.mHTMLResourceEncoded = encoded;
                    }
                }
            } else if (name.equals("Tracking")) {
                mCreativeData.mTrackingEvent = attributes.get("event");

                // Only progress events carry an offset folded into the event name; other events
                // are used as given.
                if (mCreativeData.mTrackingEvent.equals("progress")) {
                    String offset = attributes.get("offset");
                    if (!TextUtils.isEmpty(offset)) {
                        float percentageOffset = 0.0f;
                        // Both forms become a fraction of the advert duration: a percentage
                        // offset drops its last character and is divided by 100, so "25%" gives
                        // 0.25, and a time offset is divided by the advert duration, so
                        // "00:00:15" against a Duration of "00:00:30" gives 0.5. The event name
                        // then becomes "progress-0.25" or "progress-0.5" and serves as the
                        // tracking key. The time form needs the advert's Duration element to have
                        // closed earlier in the document.
                        if (offset.contains("%")) {
                            Float floatVal = ConversionUtils.toFloat(offset.substring(0, offset.length() - 1));
                            percentageOffset = floatVal != null ? floatVal.floatValue() / 100.0f : 0.0f;
                        } else {
                            percentageOffset = (float) ConversionUtils.timeStringtoMillis(offset)
                                    / (float) ConversionUtils.timeStringtoMillis(mAdvertData.mDuration);
                        }
                        mCreativeData.mTrackingEvent += "-" + percentageOffset;
                    }
                }
            } else if (name.equals("AdSystem")) {
                // The version waits here until the AdSystem end tag pairs it with the name text.
                mAdvertData.mAdSystemVersion = attributes.get("version");
            } else if (name.equals("Pricing")) {
                // The model is upper-cased, so cpm and CPM give the same value; model and currency
                // are combined with the price text when Pricing closes.
                mAdvertData.mPricingModel = attributes.get("model").toUpperCase();
                mAdvertData.mPricingCurrency = attributes.get("currency");
            } else if (name.equals("Extensions")) {
                // The Extensions node is the root of the advert's extension tree and is popped as
                // the stored tree when Extensions closes.
                mAdvertData.mExtensionStack.add(new XmlNode(name, attributes));
            } else if (name.equals("Extension")) {
                String type = attributes.get("type");
                type = type != null ? type : "";
                // Extensions whose type contains "com.velnodex" are not collected, and none of
                // their child elements are pushed, because the processing flag stays unset.
                if (!type.contains("com.velnodex")) {
                    mProcessingAdvertExtensions = true;
                    mAdvertData.mExtensionStack.add(new XmlNode(name, attributes));
                }
            } else if (name.equals("CreativeExtensions")) {
                // Root of the creative's extension tree, mirroring the advert side.
                mCreativeData.mExtensionStack.add(new XmlNode(name, attributes));
            } else if (name.equals("CreativeExtension")) {
                String type = attributes.get("type");
                type = type != null ? type : "";
                // This type only supplies the advert's target duration, 0 when the conversion
                // yields null, and is neither pushed nor marked open, so its children are ignored.
                if (type.equals("com.velnodex.targetduration")) {
                    Integer targetDuration = ConversionUtils.toInteger(attributes.get("targetDuration"));
                    mAdvertData.mTargetDuration = targetDuration != null ? targetDuration.intValue() : 0;
                } else {
                    mProcessingCreativeExtensions = true;
                    mCreativeData.mExtensionStack.add(new XmlNode(name, attributes));
                }
            } else {

                // Any other element inside an open Extension or CreativeExtension becomes a node
                // on that stack; its end tag later sets its text and attaches it to its parent.
                if (mProcessingAdvertExtensions) {

                    mAdvertData.mExtensionStack.add(new XmlNode(name, attributes));

                } else if (mProcessingCreativeExtensions) {

                    mCreativeData.mExtensionStack.add(new XmlNode(name, attributes));
                }
            }
        }

        /**
         * Reads the text collected for the closing element and builds or stores the matching model
         * object. Two chains run in turn: the VMAP break and break tracking first, then advert,
         * creative, icon and extension elements. Holders are reset by replacing their collections,
         * so objects already built keep the ones they were given.
         */
        void onEndElement(String name) {

            if (name.equals("vmap:AdBreak")) {

                // The break receives this break's tracking map and, only when any were parsed, its
                // adverts; clear then swaps in fresh collections for the next break.
                AdBreak adBreak = new AdBreak(mAdbreakData.mStart, mAdbreakData.mDuration,
                                              mAdbreakData.mTimeBasedTrackingMap);

                if (0 < mAdbreakData.mAdverts.size()) {
                    adBreak.setAdverts(mAdbreakData.mAdverts);
                }

                mAdBreaks.add(adBreak);
                mAdbreakData.clear();
            } else if (name.equals("vmap:Tracking")) {
                // Error-event URLs are dropped; other events collect every non-empty URL under one
                // TrackingReport per event name, created on first use with an empty advert id.
                if (mAdbreakData.mTrackingEvent.equals("error")) {
                    YoLog.d(YoLog.DEBUG_PARSING, com.velnodex.util.Constant.getLogTag(), "Discarding vmap event of type 'error'");
                } else if (!TextUtils.isEmpty(mCharacters)) {
                    TrackingReport tracking = mAdbreakData.mTimeBasedTrackingMap.get(mAdbreakData.mTrackingEvent);
                    if (tracking == null) {
                        tracking = new TrackingReport(mAdbreakData.mTrackingEvent, "");
                        mAdbreakData.mTimeBasedTrackingMap.put(mAdbreakData.mTrackingEvent, tracking);
                    }

                    tracking.addTrackingUrl(mCharacters.trim());
                } else {
                    YoLog.w(Constant.getLogTag(), "Discarding empty VMAP tracking URL");
                }
            }

            if (name.equals("Ad")) {

                // Receives everything the Ad gathered, including the linear creative or nonlinear
                // group built when those elements closed; a null result means no advert is added
                // and, when an Error URL was given, an error report is sent.
                Advert advert = Advert.create(
                                    mAdvertData.mId,
                                    mAdvertData.mDuration, 
                                    mAdvertData.mSequence,
                                    mAdvertData.mPricing, 
                                    mAdvertData.mDescription, 
                                    mAdvertData.mTitle,
                                    mAdvertData.mAdvertiser, 
                                    mAdvertData.mSurveyUrl, 
                                    mAdvertData.mErrorUrl, 
                                    mAdvertData.mAdSystem,
                                    mAdvertData.mLinearCreative,
                                    mAdvertData.mNonLinearAds,
                                    mAdvertData.mImpressions,
                                    mAdvertData.mFiller,
                                    mSession.getSessionProperties().getUserAgent(),
                                    mAdvertData.mTopLevelWrapper,
                                    mAdvertData.mExtensions,
                                    mAdvertData.mTargetDuration);

                if (advert != null) {
                    // The interactive unit gets the session only here, since it was built without
                    // one when Linear closed.
                    if (advert.hasLinearInteractiveUnit()) {
                        advert.getLinearCreative().getInteractiveUnit().setSession(mSession);

                    }
                    advert.postParse();
                    mAdbreakData.mAdverts.add(advert);
                    // For VAST the break duration is the sum of its adverts: two adverts whose
                    // getDuration values are 15000 and 30000 give 45000.
                    if (!mIsVmap) {
                        mAdbreakData.mDuration += advert.getDuration();
                    }
                } else if (mAdvertData.mErrorUrl != null) {
                    // Captured now, as the advert data is cleared before the task runs
                    final String vastErrorUrl = mAdvertData.mErrorUrl.replace("[ERRORCODE]", Constant.ERROR_XMLPARSING);
                    // A single-thread executor with zero delay sends the report off the parsing
                    // thread, and parse does not wait for it.
                    ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                    executor.schedule(new Runnable() {
                        @Override
                        public void run() {

                            HttpConnection.getForget(new HttpRequest(vastErrorUrl, mSession.getSessionProperties().getUserAgent(),
                                                                     mSession.getSessionProperties().getMaxNumberOfHttpRedirects()));
                        }
                    }, 0, TimeUnit.MILLISECONDS);
                    // The queued request still runs, then the thread is released.
                    executor.shutdown();
                }
                // Reset after every Ad, so the next Ad starts with LINEAR as its creative type and
                // no wrapper chain.
                mAdvertData.clear();
            } else if (name.equals("ClickThrough")) {
                // Linear and nonlinear click-throughs share one field; the last one read before
                // its creative closes is used.
                mCreativeData.mClickThroughUrl = getCharacters();
            } else if (name.equals("NonLinearClickThrough")) {
                mCreativeData.mClickThroughUrl = getCharacters();
            } else if (name.equals("IconClickThrough")) {
                mIconData.mClickThroughUrl = getCharacters();
            } else if (name.equals("ClickTracking")) {
                // Each non-empty URL is trimmed and appended; ClickTracking and
                // NonLinearClickTracking share one list.
                if (!TextUtils.isEmpty(mCharacters)) {
                    mCreativeData.mClickThroughTrackings.add(mCharacters.trim());
                } else {
                    YoLog.w(Constant.getLogTag(), "Discarding empty click tracking URL");
                }
            } else if (name.equals("NonLinearClickTracking")) {
                if (!TextUtils.isEmpty(mCharacters)) {
                    mCreativeData.mClickThroughTrackings.add(mCharacters.trim());
                } else {
                    YoLog.w(Constant.getLogTag(), "Discarding empty Nonlinear click tracking URL");
                }
            } else if (name.equals("IconClickTracking")) {
                if (!TextUtils.isEmpty(mCharacters)) {
                    // Icon click trackings are only passed on if the icon also has a click-through
                    // URL.
                    mIconData.mClickTrackings.add(mCharacters.trim());
                } else {
                    YoLog.w(Constant.getLogTag(), "Discarding empty Icon click tracking URL");
                }
            } else if (name.equals("CustomClick")) {
                if (!TextUtils.isEmpty(mCharacters)) {
                    mCreativeData.mClickThroughCustoms.add(mCharacters.trim());
                } else {
                    YoLog.w(Constant.getLogTag(), "Discarding empty custom click URL");
                }
            } else if (name.equals("IconViewTracking")) {
                if (!TextUtils.isEmpty(mCharacters)) {
                    mIconData.mViewTrackings.add(mCharacters.trim());
                } else {
                    YoLog.w(Constant.getLogTag(), "Discarding empty Icon view tracking URL");
                }
            } else if (name.equals("Linear")) {

                // All click data collected since the creative opened goes into one VideoClicks.
                VideoClicks videoClicks = new VideoClicks(mCreativeData.mClickThroughUrl, mCreativeData.mClickThroughTrackings, mCreativeData.mClickThroughCustoms);

                InteractiveUnit iUnit = null;
                // An interactive unit is built only when a VPAID media file set the framework;
                // otherwise the linear creative gets null.
                if (!TextUtils.isEmpty(mCreativeData.mIUApiFramework)) {

                    if (mCreativeData.mIUApiFramework.equalsIgnoreCase("VPAID")) {

                        iUnit = new InteractiveUnit(mCreativeData.mIUSource, mCreativeData.mIUMIMEType, mCreativeData.mIUApiFramework);
                    }
                }

                // mCurrentAssetUri holds the text of the last MediaFile, while the unit source
                // holds the first VPAID one: with a VPAID file followed by an MP4 file, the unit
                // uses the VPAID source and the asset URI is the MP4 one.
                mAdvertData.mLinearCreative =
                        new LinearCreative(mCreativeData.mId, mCreativeData.mAdvertId, mCreativeData.mSequence, mCreativeData.mSkipOffset, mCreativeData.mAdParameters, mCreativeData.mTimeBasedTrackingMap, mCreativeData.mTrackingMap,
                                           videoClicks, mCreativeData.mIcons, mCreativeData.mCurrentAssetUri, iUnit, mCreativeData.mExtensions);
                // Everything the creative collected is reset, including the ids set at the
                // Creative start tag.
                mCreativeData.clear();
            } else if (name.equals("NonLinearAds")) {
                // The group takes the shared tracking maps and every NonLinear closed since
                // NonLinearAds opened.
                mAdvertData.mNonLinearAds = new NonLinearAds(mNonLinearAdsData.mTrackingMap, mNonLinearAdsData.mTimeBasedTrackingMap, mNonLinearAdsData.mNonLinearCreatives);
                mNonLinearAdsData.clear();
            } else if (name.equals("NonLinear")) {

                VideoClicks videoClicks = new VideoClicks(mCreativeData.mClickThroughUrl, mCreativeData.mClickThroughTrackings, mCreativeData.mClickThroughCustoms);
                // The resource map keeps one resource per type, so a second StaticResource in the
                // same NonLinear replaces the first.
                NonLinearCreative nonLinearCreative = new NonLinearCreative(mCreativeData.mId, mCreativeData.mAdvertId, mCreativeData.mSequence, mCreativeData.mAdParameters, videoClicks, mCreativeData.mNonlinearResources, mCreativeData.mNonLinearWidth, mCreativeData.mNonLinearHeight,
                                                                            mCreativeData.mNonLinearExpandedWidth, mCreativeData.mNonLinearExpandedHeight, mCreativeData.mNonLinearScalable, mCreativeData.mNonLinearMaintainAspectRatio, mCreativeData.mNonLinearApiFramework,
                                                                            mCreativeData.mNonLinearMinimumDuration, mCreativeData.mExtensions);
                mNonLinearAdsData.mNonLinearCreatives.add(nonLinearCreative);
                mCreativeData.clear();
            } else if (name.equals("Icon")) {
                VideoClicks videoClicks = null;
                // Without a click-through URL the icon gets no VideoClicks, and any
                // IconClickTracking URLs gathered are not passed on.
                if (!TextUtils.isEmpty(mIconData.mClickThroughUrl)) {
                    videoClicks = new VideoClicks(mIconData.mClickThroughUrl, mIconData.mClickTrackings, new ArrayList<String>());
                }
                IndustryIcon icon = new IndustryIcon(mIconData.mProgram, mIconData.mWidth, mIconData.mHeight, mIconData.mXPosition, mIconData.mYPosition, mIconData.mOffset, mIconData.mDuration, mIconData.mApiFramework, mIconData.mResources, videoClicks,
                                                     mIconData.mViewTrackings);
                mCreativeData.mIcons.add(icon);
                // Clearing sets mProgram back to null, which closes the icon for resource routing.
                mIconData.clear();
            } else if (name.equals("MediaFile")) {
                // Takes the first VPAID file's URL as the unit source; later VPAID files leave it
                // unchanged.
                if (!TextUtils.isEmpty(mCreativeData.mIUApiFramework)) {
                    if (mCreativeData.mIUApiFramework.equalsIgnoreCase("VPAID") && TextUtils.isEmpty(mCreativeData.mIUSource)) {
                        mCreativeData.mIUSource = getCharacters();
                    }
                }
                mCreativeData.mCurrentAssetUri = getCharacters();
            } else if (name.equals("AdParameters")) {
                mCreativeData.mAdParameters = getCharacters();
            } else if (name.equals("Duration")) {
                // Kept as the raw time string; progress offsets in time form are divided by it.
                mAdvertData.mDuration = getCharacters();
            } else if (name.equals("AdTitle")) {
                mAdvertData.mTitle = getCharacters();
                // Only the exact title filler marks the advert as a filler.
                if (mAdvertData.mTitle != null && mAdvertData.mTitle.equals("filler")) {
                    mAdvertData.mFiller = true;
                }
            } else if (name.equals("Description")) {
                mAdvertData.mDescription = getCharacters();
            } else if (name.equals("Advertiser")) {
                mAdvertData.mAdvertiser = getCharacters();
            } else if (name.equals("Survey")) {
                mAdvertData.mSurveyUrl = getCharacters();
            } else if (name.equals("Error")) {
                // The URL may contain the [ERRORCODE] macro, filled in when the Ad fails to build.
                mAdvertData.mErrorUrl = getCharacters();
            } else if (name.equals("Pricing")) {
                mAdvertData.mPricing = new Pricing(getCharacters(), mAdvertData.mPricingCurrency, mAdvertData.mPricingModel);
            } else if (name.equals("AdSystem")) {
                mAdvertData.mAdSystem = new AdSystem(getCharacters(), mAdvertData.mAdSystemVersion);
            } else if (name.equals("Impression")) {
                if (!TextUtils.isEmpty(mCharacters)) {
                    // The impression report is created on the first non-empty URL, keyed by the
                    // advert id read at the Ad start tag, and later URLs are appended.
                    if (mAdvertData.mImpressions == null) {
                        mAdvertData.mImpressions = new TrackingReport("impression", mAdvertData.mId);
                    }
                    mAdvertData.mImpressions.addTrackingUrl(mCharacters.trim());
                } else {
                    YoLog.w(Constant.getLogTag(), "Discarding empty Impression");
                }
            } else if (name.equals("StaticResource")) {
                if (mIconData.mProgram == null) {
                    // Creative resources follow the session's prefetch setting; icon resources
                    // always pass false.
                    mCreativeData.mNonlinearResources.put(ResourceType.STATIC, new StaticResource(mCreativeData.mStaticResourceCreativeType, getCharacters(),
                                                                                                  mSession.getSessionProperties().getPrefetchNonlinearResources()));
                } else {
                    mIconData.mResources.put(ResourceType.STATIC, new StaticResource(mIconData.mStaticResourceCreativeType, getCharacters(), false));
                }
            } else if (name.equals("HTMLResource")) {
                if (mIconData.mProgram == null) {
                    mCreativeData.mNonlinearResources.put(ResourceType.HTML, new HtmlResource(getCharacters(), mCreativeData.mHTMLResourceEncoded));
                } else {
                    mIconData.mResources.put(ResourceType.HTML, new HtmlResource(getCharacters(), mIconData.mHTMLResourceEncoded));
                }
            } else if (name.equals("iFrameResource")) {
                if (mIconData.mProgram == null) {
                    mCreativeData.mNonlinearResources.put(ResourceType.IFRAME, new IframeResource(getCharacters(), mSession.getSessionProperties().getPrefetchNonlinearResources()));
                } else {
                    mIconData.mResources.put(ResourceType.IFRAME, new IframeResource(getCharacters(), false));
                }
            } else if (name.equals("Tracking")) {
                // The event name set at the Tracking start tag, including any progress suffix,
                // picks the report.
                if (!TextUtils.isEmpty(mCharacters)) {
                    Map<String, TrackingReport> trackingMap = null;
                    if (mAdvertData.mCurrentCreativeType == CreativeType.LINEAR) {
                        // Linear events are split by isTimeBased between the time-based and plain
                        // maps; nonlinear events must also pass isValidNonLinearEvent, and
                        // companion or unset types leave the map null so the URL is dropped
                        // without a log.
                        trackingMap = TrackingReport.isTimeBased(mCreativeData.mTrackingEvent) ? mCreativeData.mTimeBasedTrackingMap : mCreativeData.mTrackingMap;
                    } else if (mAdvertData.mCurrentCreativeType == CreativeType.NONLINEAR) {
                        if (TrackingReport.isValidNonLinearEvent(mCreativeData.mTrackingEvent)) {
                            trackingMap =
                                    TrackingReport.isTimeBased(mCreativeData.mTrackingEvent) ? mNonLinearAdsData.mTimeBasedTrackingMap : mNonLinearAdsData.mTrackingMap;
                        }
                    }

                    if (trackingMap != null) {
                        // One report per event name collects every URL for that event.
                        TrackingReport tracking = trackingMap.get(mCreativeData.mTrackingEvent);
                        if (tracking == null) {
                            tracking = new TrackingReport(mCreativeData.mTrackingEvent, mAdvertData.mId);
                            trackingMap.put(mCreativeData.mTrackingEvent, tracking);
                        }
                        tracking.addTrackingUrl(mCharacters.trim());
                    }
                } else {
                    YoLog.w(Constant.getLogTag(), "Discarding empty tracking URL");
                }
            } else if (name.equals("Extensions")) {
                // By now the Extensions root is the only node left, so it is popped as the
                // advert's stored tree.
                pop(true, false);
            } else if (name.equals("Extension") && mProcessingAdvertExtensions) {
                // The Extension node is attached under the Extensions root and the open flag is
                // cleared.
                pop(true, true);
                mProcessingAdvertExtensions = false;
            } else if (mProcessingAdvertExtensions) {

                // An end tag inside an open extension closes the top node only when the names
                // match; the text read now becomes its inner text before it is attached to its
                // parent.
                int size = mAdvertData.mExtensionStack.size();

                if (0 < size) {

                    XmlNode node = mAdvertData.mExtensionStack.get(size - 1);
                    if (name.equals(node.getName())) {
                        node.setInnerText(getCharacters());
                        pop(true, true);
                    }
                }
            } else if (name.equals("CreativeExtensions")) {
                // Same handling as for the advert's extension tree, on the creative's stack.
                pop(false, false);
            } else if (name.equals("CreativeExtension") && mProcessingCreativeExtensions) {
                pop(false, true);
                mProcessingCreativeExtensions = false;
            } else if (mProcessingCreativeExtensions) {

                int size = mCreativeData.mExtensionStack.size();

                if (0 < size) {

                    XmlNode node = mCreativeData.mExtensionStack.get(size - 1);
                    if (name.equals(node.getName())) {
                        node.setInnerText(getCharacters());
                        pop(false, true);
                    }
                }
            }

            // Reset so text read before this end tag cannot be taken as the next element's text.
            mCharacters = null;
        }

        /**
         * Removes the top node of the advert or creative extension stack. As a child it is added
         * to the node now on top, so a parent must sit below it; otherwise it becomes the stored
         * extension tree. With stack Extensions, Extension, Foo, closing Foo attaches it to
         * Extension, closing Extension attaches that to Extensions, and closing Extensions stores
         * the root.
         */
        private void pop(boolean isAdExtension, boolean isChild) {
            List<XmlNode> stack = isAdExtension ? mAdvertData.mExtensionStack : mCreativeData.mExtensionStack;
            int index = stack.size() - 1;
            XmlNode node = stack.get(index);
            stack.remove(index);
            if (isChild) {
                stack.get(index - 1).addChild(node);
            } else if (isAdExtension) {
                mAdvertData.mExtensions = node;
            } else {
                mCreativeData.mExtensions = node;
            }
        }

        /**
         * Returns the trimmed text, or null when no text was seen; whitespace-only text gives an
         * empty string.
         */
        private String getCharacters() {
            return !TextUtils.isEmpty(mCharacters) ? mCharacters.trim() : null;
        }
    }

    /**
     * Holds one Icon until it closes and becomes an IndustryIcon; clear replaces the collections
     * rather than emptying them.
     */
    private static class IconData {

        private String mProgram;
        private int mWidth;
        private int mHeight;
        private String mClickThroughUrl;
        private String mXPosition;
        private String mYPosition;
        private String mOffset;
        private String mDuration;
        private String mStaticResourceCreativeType;
        private String mApiFramework;
        private Map<ResourceType, Resource> mResources = new HashMap<ResourceType, Resource>();
        private List<String> mClickTrackings = new ArrayList<String>();
        private List<String> mViewTrackings = new ArrayList<String>();
        private boolean mHTMLResourceEncoded;

        void clear() {
            mProgram = null;
            mWidth = 0;
            mHeight = 0;
            mXPosition = null;
            mYPosition = null;
            mOffset = null;
            mDuration = null;
            mApiFramework = null;
            mResources = new HashMap<ResourceType, Resource>();
            mClickThroughUrl = null;
            mStaticResourceCreativeType = null;
            mClickTrackings = new ArrayList<String>();
            mViewTrackings = new ArrayList<String>();
            mHTMLResourceEncoded = false;
        }
    }

    /**
     * Holds the creative being parsed, shared by Linear and NonLinear elements and read when
     * either closes.
     */
    private static class CreativeData {

        private List<String> mClickThroughTrackings = new ArrayList<String>();
        private List<XmlNode> mExtensionStack = new ArrayList<XmlNode>();
        private XmlNode mExtensions;
        private Map<String, TrackingReport> mTrackingMap = new HashMap<String, TrackingReport>();
        private Map<String, TrackingReport> mTimeBasedTrackingMap = new HashMap<String, TrackingReport>();
        private List<IndustryIcon> mIcons = new ArrayList<IndustryIcon>();
        private List<String> mClickThroughCustoms = new ArrayList<String>();
        private String mClickThroughUrl;
        private String mCurrentAssetUri;
        private String mSkipOffset;
        private String mAdvertId;
        private String mId;
        private int mSequence;
        private String mAdParameters;
        private String mStaticResourceCreativeType;
        private Map<ResourceType, Resource> mNonlinearResources = new HashMap<ResourceType, Resource>();
        private String mTrackingEvent;
        private boolean mHTMLResourceEncoded;
        private int mNonLinearWidth;
        private int mNonLinearHeight;
        private int mNonLinearExpandedWidth;
        private int mNonLinearExpandedHeight;
        private boolean mNonLinearScalable;
        /**
         * Default true, but each NonLinear start tag overwrites it.
         */
        private boolean mNonLinearMaintainAspectRatio = true;
        private String mNonLinearApiFramework;
        private int mNonLinearMinimumDuration;
        /**
         * Source, MIME type and framework of the first VPAID media file; set only while the source
         * is still empty.
         */
        private String mIUSource;
        private String mIUMIMEType;
        private String mIUApiFramework;


        /**
         * Restores every field default, including true for the aspect ratio flag.
         */
        void clear() {
            mClickThroughUrl = null;
            mClickThroughTrackings = new ArrayList<String>();
            mClickThroughCustoms = new ArrayList<String>();
            mNonlinearResources = new HashMap<ResourceType, Resource>();
            mExtensionStack = new ArrayList<XmlNode>();
            mExtensions = null;
            mTrackingMap = new HashMap<String, TrackingReport>();
            mTimeBasedTrackingMap = new HashMap<String, TrackingReport>();
            mIcons = new ArrayList<IndustryIcon>();
            mCurrentAssetUri = null;
            mSkipOffset = null;
            mAdvertId = null;
            mId = null;
            mSequence = 0;
            mAdParameters = null;
            mStaticResourceCreativeType = null;
            mTrackingEvent = null;
            mHTMLResourceEncoded = false;
            mNonLinearWidth = 0;
            mNonLinearHeight = 0;
            mNonLinearExpandedWidth = 0;
            mNonLinearExpandedHeight = 0;
            mNonLinearScalable = false;
            mNonLinearMaintainAspectRatio = true;
            mNonLinearApiFramework = null;
            mNonLinearMinimumDuration = 0;
            mIUApiFramework = null;
            mIUMIMEType = null;
            mIUSource = null;
        }
    }

    /**
     * Tracking and creatives shared by all NonLinear elements of one NonLinearAds group.
     */
    private static class NonLinearAdsData {

        private Map<String, TrackingReport> mTrackingMap = new HashMap<String, TrackingReport>();
        private Map<String, TrackingReport> mTimeBasedTrackingMap = new HashMap<String, TrackingReport>();
        private List<NonLinearCreative> mNonLinearCreatives = new ArrayList<NonLinearCreative>();

        void clear() {
            mNonLinearCreatives = new ArrayList<NonLinearCreative>();
            mTrackingMap = new HashMap<String, TrackingReport>();
            mTimeBasedTrackingMap = new HashMap<String, TrackingReport>();
        }
    }

    /**
     * Everything gathered for one Ad until Advert.create consumes it. mCurrentCreativeType stays
     * null until the first clear, which sets LINEAR.
     */
    private static class AdvertData {

        /**
         * Open extension nodes, root first; the top is the element whose end tag is expected next.
         */
        private List<XmlNode> mExtensionStack = new ArrayList<XmlNode>();
        private CreativeType mCurrentCreativeType;
        private LinearCreative mLinearCreative;
        private NonLinearAds mNonLinearAds;
        private XmlNode mExtensions;

        /**
         * Head of the wrapper chain: the most recently opened AdWrapper.
         */
        private AdvertWrapper mTopLevelWrapper;

        private String mDuration;
        private int mSequence;
        private Pricing mPricing;
        private String mDescription;
        private String mTitle;
        private String mAdvertiser;
        private String mSurveyUrl;
        private AdSystem mAdSystem;
        private String mAdSystemVersion;
        private String mPricingModel;
        private String mPricingCurrency;
        private TrackingReport mImpressions;
        private boolean mFiller;
        private String mErrorUrl;
        private String mId;
        private int mTargetDuration;

        /**
         * Called after each Ad end tag, whether or not an advert was built.
         */
        void clear() {

            mTopLevelWrapper = null;
            mCurrentCreativeType = CreativeType.LINEAR;
            mLinearCreative = null;
            mNonLinearAds = null;
            mExtensions = null;
            mExtensionStack = new ArrayList<XmlNode>();
            mDuration = null;
            mSequence = 0;
            mPricing = null;
            mDescription = null;
            mTitle = null;
            mAdvertiser = null;
            mSurveyUrl = null;
            mAdSystem = null;
            mAdSystemVersion = null;
            mPricingModel = null;
            mPricingCurrency = null;
            mImpressions = null;
            mId = null;
            mErrorUrl = null;
            mFiller = false;
            mTargetDuration = 0;
        }
    }

    /**
     * The break in progress; for VAST it also accumulates all adverts and their summed duration.
     */
    private static class AdbreakData {

        private List<Advert> mAdverts = new ArrayList<Advert>();
        private Map<String, TrackingReport> mTimeBasedTrackingMap = new HashMap<String, TrackingReport>();
        private String mTrackingEvent;
        private long mStart;
        private int mDuration;

        /**
         * Swaps in new collections rather than emptying them, so an AdBreak built from the
         * previous ones keeps them.
         */
        void clear() {
            mAdverts = new ArrayList<Advert>();
            mTimeBasedTrackingMap = new HashMap<String, TrackingReport>();
            mTrackingEvent = null;
            mStart = 0;
            mDuration = 0;
        }
    }

    /**
     * Stream attributes handed to VmapPayload; duration is in milliseconds and the PDT start stays
     * null unless both bounds parsed.
     */
    private static class StreamData {

        private String mHostNode;
        private String mHostSuffix;

        private int mDuration;

        private String mSessionIdentifier;

        private Date mPdtStart;
        private Date mPdtEnd;
    }

    /**
     * Parses the bytes as UTF-8 and returns a VmapPayload, a VastPayload, or null when the
     * document holds neither a VMAP element nor any advert, or when parsing fails. The bytes and
     * delay are handed to the payload unchanged.
     */
    public static AnalyticPayload parse(byte[] xmlBytes, Session session, int delay) {
        try {

            ByteArrayInputStream is = new ByteArrayInputStream(xmlBytes);

            // factory
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

            // The parser keeps namespace processing off, its default, so names keep prefixes such
            // as vmap:AdBreak, which is what the handler compares against.
            XmlPullParser parser = factory.newPullParser();

            // init the parser
            parser.setInput(is, "UTF-8");

            // initialising the handler
            AnalyticHandler handler = new AnalyticHandler(session);

            // attributes
            HashMap<String, String> attributes = new HashMap<String, String>(3);

            //  starts parsing
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {

                    case XmlPullParser.START_TAG:
                        // One map is reused for every start tag and cleared once the handler
                        // returns, so the handler must read the values during the call.
                        for (int i = 0; i < parser.getAttributeCount(); ++i) {

                            attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));

                        }

                        handler.onStartElement(parser.getName(), attributes);
                        attributes.clear();
                        break;

                    case XmlPullParser.TEXT:

                        // Each text event replaces the previous one in the handler.
                        handler.onTextData(parser.getText());
                        break;

                    case XmlPullParser.END_TAG:

                        handler.onEndElement(parser.getName());
                        break;
                }
                // Moves to the following event; event types other than start, text and end are
                // skipped.
                eventType = parser.next();
            }

            // The VMAP flag takes priority even when no break was parsed.
            if (handler.mIsVmap) {

                if ((YoLog.DEBUG_FLAGS & YoLog.DEBUG_PARSING) > 0) {
                    YoLog.d(YoLog.DEBUG_PARSING, Constant.getLogTag(), "\n--------------- VMAP PARSING SUMMARY ---------------");
                    YoLog.d(YoLog.DEBUG_PARSING, Constant.getLogTag(), " * Number of Ad Breaks: " + handler.mAdBreaks.size());
                    YoLog.d(YoLog.DEBUG_PARSING, Constant.getLogTag(), " * Stream duration: " + handler.mStreamData.mDuration + "ms\n");
                    YoLog.d(YoLog.DEBUG_PARSING, Constant.getLogTag(), "--------------- END PARSING SUMMARY ----------------\n");
                }

                return new VmapPayload(handler.mAdBreaks, handler.mStreamData.mSessionIdentifier, handler.mStreamData.mDuration, handler.mStreamData.mHostNode, handler.mStreamData.mHostSuffix, handler.mStreamData.mPdtStart, handler.mStreamData.mPdtEnd, xmlBytes, delay);

            } else if (handler.mAdbreakData.mAdverts.size() > 0) {

                if ((YoLog.DEBUG_FLAGS & YoLog.DEBUG_PARSING) > 0) {
                    YoLog.d(YoLog.DEBUG_PARSING, Constant.getLogTag(), "\n--------------- VAST PARSING SUMMARY ---------------");
                    for (Advert advert : handler.mAdbreakData.mAdverts) {
                        YoLog.d(YoLog.DEBUG_PARSING, Constant.getLogTag(), advert.toString());
                    }
                    YoLog.d(YoLog.DEBUG_PARSING, Constant.getLogTag(), "--------------- END PARSING SUMMARY ----------------\n");
                }

                // A VAST break starts where the first advert starts and lasts the summed advert
                // durations.
                long start = handler.mAdbreakData.mAdverts.get(0).getStartMillis();
                AdBreak adBreak = new AdBreak(start, handler.mAdbreakData.mDuration);
                adBreak.setAdverts(handler.mAdbreakData.mAdverts);
                return new VastPayload(adBreak, xmlBytes, delay);

            } else {
                // Neither a VMAP element nor any advert was found, so there is no payload.
                return null;
            }

        } catch (XmlPullParserException|IOException e) {
            // Parse and read errors are logged and end in a null result.
            YoLog.e(Constant.getLogTag(), "Failed to parse VMAP", e);
        }

        return null;
    }
}
