/*
 * Checks that AVVProviderWrapperMoatImpl builds a Moat video tracker from the static
 * GoogleAdImplementationWrapper.mVideoAdViews and a comma-separated ad description. Each video
 * callback must then become one MoatAdEvent dispatched on the main looper's thread. The tracker is
 * read back by reflection, and the stub ReactiveVideoTracker records each event with the thread
 * that dispatched it.
 */
package com.king.moat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.king.googlead.GoogleAdImplementationWrapper;
import com.moat.analytics.mobile.king.MoatAdEvent;
import com.moat.analytics.mobile.king.MoatAdEventType;
import com.moat.analytics.mobile.king.ReactiveVideoTracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

/** The Moat video tracker gets each video event. */
@RunWith(RobolectricTestRunner.class)
public class AVVProviderWrapperMoatImplTest {
    @After
    public void clearAdViews() {
        // mVideoAdViews is static, so a value left by one test would give the next test a tracker
        // it must not have.
        GoogleAdImplementationWrapper.mVideoAdViews = null;
    }

    /**
     * Reads the private mMoatVideoTracker field, so renaming that field breaks these tests only at
     * run time.
     */
    private static ReactiveVideoTracker tracker(AVVProviderWrapperMoatImpl moat) throws Exception {
        Field field = AVVProviderWrapperMoatImpl.class.getDeclaredField("mMoatVideoTracker");
        field.setAccessible(true);
        return (ReactiveVideoTracker) field.get(moat);
    }

    @Test
    public void videoEventsReachTrackerOnUiThread() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View videoView = new View(activity);
        GoogleAdImplementationWrapper.mVideoAdViews = new GoogleAdImplementationWrapper.VideoAdViews(activity, videoView);
        AVVProviderWrapperMoatImpl moat = new AVVProviderWrapperMoatImpl();

        // Parsed as placement, name and seconds: placement-7 goes to level3, Trailer to level4,
        // and 30.9 seconds gives 30000 ms, so the fraction is dropped before scaling.
        moat.setUpMoatTracker("placement-7,Trailer,30.9");
        moat.onVideoStarted();
        ReactiveVideoTracker tracker = tracker(moat);
        assertSame(activity, tracker.activity);
        assertSame(videoView, tracker.view);
        assertEquals(Integer.valueOf(30000), tracker.duration);
        assertEquals("placement-7", tracker.adIds.get("level3"));
        assertEquals("Trailer", tracker.adIds.get("level4"));
        assertEquals(activity.getPackageName(), tracker.adIds.get("slicer1"));

        moat.onVideoFirstQuartile("7500");
        moat.onVideoMidPoint("15000");
        moat.onVideoThirdQuartile("22500");
        moat.onVideoCompleted("30000");
        // Paused sends TIME_UNAVAILABLE instead of its "0". Resumed becomes PLAYING and a play
        // failure becomes STOPPED, each with its own playhead.
        moat.onVideoPaused("0");
        moat.onVideoResumed("1200");
        moat.onVideoPlayFailed("1300");
        Thread gameThread = new Thread(() -> moat.onVolumeChanged("1400"));
        gameThread.start();
        gameThread.join();
        // The test runs on the main looper's thread, so its eight calls are dispatched at once.
        // The volume change from the other thread is posted and only arrives, as the ninth event,
        // when the looper idles.
        assertEquals(8, tracker.events.size());
        shadowOf(Looper.getMainLooper()).idle();

        MoatAdEventType[] types = {MoatAdEventType.AD_EVT_START, MoatAdEventType.AD_EVT_FIRST_QUARTILE,
                MoatAdEventType.AD_EVT_MID_POINT, MoatAdEventType.AD_EVT_THIRD_QUARTILE, MoatAdEventType.AD_EVT_COMPLETE,
                MoatAdEventType.AD_EVT_PAUSED, MoatAdEventType.AD_EVT_PLAYING, MoatAdEventType.AD_EVT_STOPPED,
                MoatAdEventType.AD_EVT_VOLUME_CHANGE};
        Integer[] playheads = {MoatAdEvent.TIME_UNAVAILABLE, 7500, 15000, 22500, 30000, MoatAdEvent.TIME_UNAVAILABLE, 1200, 1300, 1400};
        assertEquals(types.length, tracker.events.size());
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], tracker.events.get(i).type);
            assertEquals(playheads[i], tracker.events.get(i).playhead);
            // Whichever thread called in, every event must be dispatched on the main looper's
            // thread.
            assertSame(Looper.getMainLooper().getThread(), tracker.threads.get(i));
        }
    }

    @Test
    public void withoutAdViewsNoTrackerIsBuiltAndEventsAreDropped() throws Exception {
        AVVProviderWrapperMoatImpl moat = new AVVProviderWrapperMoatImpl();
        moat.setUpMoatTracker("placement-7,Trailer,30");
        assertNull(tracker(moat));

        // With no tracker the event is dropped and logged. The check reads the third line under
        // that tag, so two earlier lines are expected there.
        moat.onVideoCompleted("30000");
        assertEquals("There was a problem setting up moat. The tracker is null.",
                ShadowLog.getLogsForTag("GoogleAdImplementationWrapper").get(2).msg);
    }
}
