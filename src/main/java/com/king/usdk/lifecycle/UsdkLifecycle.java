package com.king.usdk.lifecycle;

import android.content.Intent;

/** The activity's lifecycle events, handed to the engine. */
public class UsdkLifecycle {
    public static native void onCreate(Intent intent);

    public static native void onNewIntent(Intent intent);

    public static native void onResume();

    public static native void onStop();
}
