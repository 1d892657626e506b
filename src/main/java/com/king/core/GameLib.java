package com.king.core;

import android.app.Activity;
import android.util.Log;

/** The game's shared activity state, set by LifecycleActivity.onCreate, and the game's log. */
public class GameLib {
    public static Activity mActivity;
    public static ActivityCallbackMultiplexer mActivityCallbackMultiplexer;

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
    }
}
