/*
 * Creates a throwaway WebView on the UI thread only to read its default user-agent string. That
 * string is passed, with the caller's userdata, to a native callback. getUserAgent returns at
 * once, and the result arrives later on the UI thread.
 */
package com.king.gameplatform.adtruth;

import android.app.Activity;
import android.webkit.WebView;

import androidx.annotation.Keep;

import com.king.core.activityhelper.ActivityHelper;
import com.king.logging.Logging;

@Keep
public class WebViewHelper {
    private static final String TAG = WebViewHelper.class.getSimpleName();

    public static void getUserAgent(final long userdata) {
        final Activity activity = ActivityHelper.getInstance().getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView hiddenWebView = new WebView(activity);
                String ua = hiddenWebView.getSettings().getUserAgentString();
                Logging.logInfo(TAG, "WebView user-agent: " + ua);
                // userdata is passed back unchanged, so the native side can match this reply to
                // its request.
                nativeUserAgentRetrievedCb(userdata, ua);
            }
        });
    }

    private static native void nativeUserAgentRetrievedCb(final long userdata, final String ua);
}
