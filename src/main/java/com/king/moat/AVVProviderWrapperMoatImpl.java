/*
 * Forwards video ad playback callbacks to a Moat reactive video tracker. setUpMoatTracker must run
 * first. It creates the tracker from the ad views' activity, splits a comma-separated ad-info
 * string into the level/slicer id map and a duration in milliseconds, and keeps the video view.
 * onVideoStarted later hands these to trackVideoAd on the UI thread and sends a start event. The
 * other callbacks parse a playhead string into a typed event and dispatch it through
 * sendEventToMoatTracker, which posts to the UI thread when called from any other thread.
 */
package com.king.moat;

import android.os.Looper;
import android.view.View;

import com.king.googlead.GoogleAdImplementationWrapper;
import com.moat.analytics.mobile.king.MoatAdEvent;
import com.moat.analytics.mobile.king.MoatAdEventType;
import com.moat.analytics.mobile.king.MoatFactory;
import com.moat.analytics.mobile.king.ReactiveVideoTracker;
import com.moat.analytics.mobile.king.ReactiveVideoTrackerPlugin;

import java.util.HashMap;

public class AVVProviderWrapperMoatImpl implements AVVProviderWrapper {

    /**
     * Indexes into the array produced by splitting the ad-info string in setUpMoatTracker.
     */
    private static final int AD_ID = 0;
    private static final int AD_TITLE = 1;
    private static final int AD_DURATION = 2;
    private static final String PARTNER_CODE = "kingnativevideo350633704562";
    /**
     * Filled by setUpMoatTracker and passed to trackVideoAd when the video starts.
     */
    private HashMap<String, String> mAdIds;
    private ReactiveVideoTracker mMoatVideoTracker;
    private MoatFactory mMoatFactory;
    /**
     * Fractional seconds are truncated before scaling, so a duration field of "12.7" gives 12 *
     * 1000 = 12000.
     */
    private Integer mAdDurationInMillis;
    private View mVideoView;

    public AVVProviderWrapperMoatImpl() {
        GoogleAdImplementationWrapper.log("AVVProviderWrapperMoatImpl: ctor");
    }

    /**
     * Needs at least two elements. It also reads the package name from the shared ad views'
     * context, so that holder must be non-null here.
     */
    private HashMap<String, String> createAdIdMap(String [] adIdInfo) {
        String adInfo = adIdInfo[AD_ID];
        String adTitle = adIdInfo[AD_TITLE];
        String packageName = GoogleAdImplementationWrapper.mVideoAdViews.getContext().getPackageName();

        // level 1 - level 4 = Campaign, Site, Placement, Creative.
        HashMap<String, String> adIds = new HashMap<>();

        // Level 1 is campaign name
        adIds.put("level1", "");

        // Level 2 is site name.
        adIds.put("level2", "");

        // Level 3 is the placement ID.
        adIds.put("level3", adInfo);

        // Level 4 is the creative name.
        adIds.put("level4", adTitle);

        // Slicer1: the app package name
        // Slicer2: "USER_INITIATED"
        adIds.put("slicer1", packageName);
        adIds.put("slicer2", "USER_INITIATED");
        return adIds;
    }

    /**
     * Integer.parseInt throws NumberFormatException for text that is not a plain integer, such as
     * "1.5" or "". Zero and negative values become TIME_UNAVAILABLE, so "0" reports no time while
     * "4200" reports 4200 ms.
     */
    private Integer getPlayhead(String adInfo) {
        // The amount of time the video content has been played, in
        // milliseconds. Return a value of TIME_UNAVAILABLE if video
        // content time is not accurate.
        Integer playhead = Integer.parseInt(adInfo);
        if (playhead <= 0) {
            playhead = MoatAdEvent.TIME_UNAVAILABLE;
        }
        return playhead;
    }

    /**
     * The tracker stays null until setUpMoatTracker has run with non-null ad views. Until then
     * every event is logged and dropped.
     */
    private void sendEventToMoatTracker(MoatAdEvent moatAdEvent) {
        if (mMoatVideoTracker == null) {
            GoogleAdImplementationWrapper.log("There was a problem setting up moat. The tracker is null.");
            return;
        }
        // This function can be called from different threads, the GL thread and the main (UI)
        // Thread.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            // Call it from the current thread
            mMoatVideoTracker.dispatchEvent(moatAdEvent);
        }
        else {
            // Call it from the UI thread.
            Runnable runnable = new Runnable() {
                public void run () {
                    mMoatVideoTracker.dispatchEvent(moatAdEvent);
                }
            };
            // runOnUiThread only queues the runnable here, so dispatch happens after this method
            // has returned.
            GoogleAdImplementationWrapper.mVideoAdViews.getActivity().runOnUiThread(runnable);
        }
    }

    /**
     * The playhead is parsed before the event is built, so a malformed string throws before
     * anything is sent.
     */
    @Override
    public void onVideoCompleted(String adInfo) {
        Integer playhead = getPlayhead(adInfo);
        MoatAdEvent moatAdEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_COMPLETE, playhead);
        sendEventToMoatTracker(moatAdEvent);
        GoogleAdImplementationWrapper.log("AVVProviderWrapperMoatImpl: onVideoCompleted(): " + playhead);
    }

    @Override
    public void onVideoFirstQuartile(String adInfo) {
        Integer playhead = getPlayhead(adInfo);
        MoatAdEvent moatAdEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_FIRST_QUARTILE, playhead);
        sendEventToMoatTracker(moatAdEvent);
        GoogleAdImplementationWrapper.log("AVVProviderWrapperMoatImpl: onVideoFirstQuartile(): " + playhead);
    }

    @Override
    public void onVideoMidPoint(String adInfo) {
        Integer playhead = getPlayhead(adInfo);
        MoatAdEvent moatAdEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_MID_POINT, playhead);
        sendEventToMoatTracker(moatAdEvent);
        GoogleAdImplementationWrapper.log("AVVProviderWrapperMoatImpl: onVideoMidPoint(): " + playhead);
    }

    @Override
    public void onVideoPaused(String adInfo) {
        Integer playhead = getPlayhead(adInfo);
        MoatAdEvent moatAdEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_PAUSED, playhead);
        sendEventToMoatTracker(moatAdEvent);
        GoogleAdImplementationWrapper.log("AVVProviderWrapperMoatImpl: onVideoPaused(): " + playhead);
    }

    /**
     * A failed playback is reported to Moat as a stopped event.
     */
    @Override
    public void onVideoPlayFailed(String adInfo) {
        Integer playhead = getPlayhead(adInfo);
        MoatAdEvent moatAdEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_STOPPED, playhead);
        sendEventToMoatTracker(moatAdEvent);
        GoogleAdImplementationWrapper.log("AVVProviderWrapperMoatImpl: onVideoPlayFailed(): " + playhead);

    }

    /**
     * A resume is reported as a playing event.
     */
    @Override
    public void onVideoResumed(String adInfo) {
        Integer playhead = getPlayhead(adInfo);
        MoatAdEvent moatAdEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_PLAYING, playhead);
        sendEventToMoatTracker(moatAdEvent);
        GoogleAdImplementationWrapper.log("AVVProviderWrapperMoatImpl: onVideoResumed(): " + playhead);
    }

    /**
     * Order matters: trackVideoAd must reach the tracker before the start event. On the UI thread,
     * runOnUiThread runs the registration at once, before the dispatch. From another thread, both
     * runnables go onto the same UI queue in that order. The start event carries TIME_UNAVAILABLE
     * because no playhead is passed in.
     */
    @Override
    public void onVideoStarted() {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Do this on the UI thread.
                    GoogleAdImplementationWrapper.log("AVVProviderWrapperMoatImpl: initialize tracker");
                        // Uses the ids, duration and view stored by setUpMoatTracker.
                        mMoatVideoTracker.trackVideoAd(mAdIds,
                            mAdDurationInMillis, mVideoView);
                }
            };

        GoogleAdImplementationWrapper.mVideoAdViews.getActivity().runOnUiThread(runnable);

        MoatAdEvent moatAdEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_START, MoatAdEvent.TIME_UNAVAILABLE);
        sendEventToMoatTracker(moatAdEvent);
        GoogleAdImplementationWrapper.log("AVVProviderWrapperMoatImpl: onVideoStarted()");
    }

    @Override
    public void onVideoThirdQuartile(String adInfo) {
        Integer playhead = getPlayhead(adInfo);
        MoatAdEvent moatAdEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_THIRD_QUARTILE, playhead);
        sendEventToMoatTracker(moatAdEvent);
        GoogleAdImplementationWrapper.log("AVVProviderWrapperMoatImpl: onVideoThirdQuartile(): " + playhead);

    }

    /**
     * Volume changes are stamped with the current playhead, not a volume level.
     */
    @Override
    public void onVolumeChanged(String adInfo) {
        Integer playhead = getPlayhead(adInfo);
        MoatAdEvent moatAdEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_VOLUME_CHANGE, playhead);
        sendEventToMoatTracker(moatAdEvent);
        GoogleAdImplementationWrapper.log("AVVProviderWrapperMoatImpl: onVolumeChanged(): " + playhead);
    }

    /**
     * When the ad views holder is null, nothing is built and the fields keep their earlier values.
     */
    @Override
    public void setUpMoatTracker(String strAdInfo) {
        GoogleAdImplementationWrapper.log("AVVProviderWrapperMoatImpl: setUpMoatTracker");
        if (GoogleAdImplementationWrapper.mVideoAdViews != null) {
            mMoatFactory = MoatFactory.create(
                GoogleAdImplementationWrapper.mVideoAdViews.getActivity());

            // Build and run the plugin
            ReactiveVideoTrackerPlugin plugin = new ReactiveVideoTrackerPlugin(
                PARTNER_CODE);
            // Each call replaces the factory and tracker, so events go to the tracker created most
            // recently.
            mMoatVideoTracker = mMoatFactory.createCustomTracker(plugin);

            // Expected format: "<ad id>,<ad title>,<duration in seconds>"
            String [] values = strAdInfo.split(",");
            // The string needs at least three comma-separated fields, or indexing throws. A comma
            // inside the id or title would shift every later field.
            mAdIds = createAdIdMap(values);

            // NOTE: Moat wants this value in millis
            mAdDurationInMillis = Double.valueOf(values[AD_DURATION]).intValue() * 1000;
            // Captured now so trackVideoAd can measure this view once the video starts.
            mVideoView = GoogleAdImplementationWrapper.mVideoAdViews.getVideoView();
        }
    }
}
