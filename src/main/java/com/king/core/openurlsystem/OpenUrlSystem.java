package com.king.core.openurlsystem;

/** Hands a URL that the app was opened with to the engine. */
public class OpenUrlSystem {
    public static native void onURLOpen(String url);
}
