/*
 * Writes info and error messages to the Android log under the caller's tag.
 */
package com.king.logging;

import android.util.Log;

public class Logging {
    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }
}
