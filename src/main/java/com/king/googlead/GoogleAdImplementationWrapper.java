package com.king.googlead;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.king.core.GameLib;

/** The Google ad views shared with the viewability tracker, and the ads' log. */
public class GoogleAdImplementationWrapper {
    private static final String TAG = "GoogleAdImplementationWrapper";

    /** The activity and the video view of the ad being shown; null while there is none. */
    public static VideoAdViews mVideoAdViews;

    public static void log(String message) {
        GameLib.logInfo(TAG, message);
    }

    public static class VideoAdViews {
        private final Activity mActivity;
        private final View mVideoView;

        public VideoAdViews(Activity activity, View videoView) {
            mActivity = activity;
            mVideoView = videoView;
        }

        public Context getContext() {
            return mActivity;
        }

        public Activity getActivity() {
            return mActivity;
        }

        public View getVideoView() {
            return mVideoView;
        }
    }
}
