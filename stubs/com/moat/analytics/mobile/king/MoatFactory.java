/*
 * Stand-in for the Moat viewability SDK (not served here): only the members that the project
 * calls. Its trackers keep what they are given so that it can be read back; no network call.
 */
package com.moat.analytics.mobile.king;

import android.app.Activity;

public class MoatFactory {
    private final Activity mActivity;

    private MoatFactory(Activity activity) {
        mActivity = activity;
    }

    public static MoatFactory create(Activity activity) {
        return new MoatFactory(activity);
    }

    public ReactiveVideoTracker createCustomTracker(ReactiveVideoTrackerPlugin plugin) {
        return new ReactiveVideoTracker(plugin.partnerCode, mActivity);
    }
}
