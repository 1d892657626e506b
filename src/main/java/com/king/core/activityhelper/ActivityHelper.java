package com.king.core.activityhelper;

import android.app.Activity;

/** Holds the game's current activity for classes that the engine builds without one. */
public class ActivityHelper {
    private static final ActivityHelper sInstance = new ActivityHelper();
    private volatile Activity mActivity;

    public static ActivityHelper getInstance() {
        return sInstance;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }
}
