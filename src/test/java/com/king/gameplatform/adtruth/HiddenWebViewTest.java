/*
 * Exercises HiddenWebView and WebViewHelper inside a Robolectric-built EdenActivity. The load test
 * launches two URLs and idles the main looper so that each hidden view exists. It then reads each
 * handle's result back through pollStatus. The user-agent test loads the eden library and checks
 * the line logged under the "eden" tag.
 */
package com.king.gameplatform.adtruth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.king.farmheroessupersaga.EdenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The hidden web view and the user agent, called as the engine calls them. Robolectric's WebView loads nothing, so the test
 * plays the page's part: it calls the hidden view's client as a finished or failed load would.
 */
@RunWith(RobolectricTestRunner.class)
public class HiddenWebViewTest {
    private EdenActivity activity;

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(EdenActivity.class).setup().get();
    }

    /**
     * Assumes each launch leaves its view as the last child of the activity's content frame, so
     * call it right after the idle that follows that launch.
     */
    private WebView lastWebView() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void loadReportsSuccessOrErrorOnceAndIsThenForgotten() {
        HiddenWebView hiddenWebView = new HiddenWebView();
        int ok = hiddenWebView.launch("http://127.0.0.1:8/ok.html");
        // Before the main looper has run, a new handle polls as 0.
        assertEquals(0, hiddenWebView.pollStatus(ok));
        shadowOf(Looper.getMainLooper()).idle();
        WebView okView = lastWebView();
        assertEquals(View.GONE, okView.getVisibility());
        assertEquals("http://127.0.0.1:8/ok.html", shadowOf(okView).getLastLoadedUrl());
        WebViewClient okClient = shadowOf(okView).getWebViewClient();

        int failed = hiddenWebView.launch("http://127.0.0.1:8/missing.html");
        shadowOf(Looper.getMainLooper()).idle();
        WebView failedView = lastWebView();
        WebViewClient failedClient = shadowOf(failedView).getWebViewClient();

        // Callbacks fire only after both views exist, so each result must land on its own handle.
        // The failed view also gets onPageFinished after its error, as WebView does, and must
        // still poll as failed.
        okClient.onPageFinished(okView, "http://127.0.0.1:8/ok.html");
        failedClient.onReceivedError(failedView, WebViewClient.ERROR_CONNECT, "refused", "http://127.0.0.1:8/missing.html");
        failedClient.onPageFinished(failedView, "http://127.0.0.1:8/missing.html");

        assertEquals(1, ok);
        assertEquals(2, failed);
        // Worked statuses: handle 1 polls 2 after onPageFinished, and handle 2 polls 3 after
        // onReceivedError. Each is given once and then reads 0, like 42, which was never issued.
        assertEquals(2, hiddenWebView.pollStatus(ok));
        assertEquals(0, hiddenWebView.pollStatus(ok));
        assertEquals(3, hiddenWebView.pollStatus(failed));
        assertEquals(0, hiddenWebView.pollStatus(failed));
        assertEquals(0, hiddenWebView.pollStatus(42));
    }

    @Test
    public void userAgentReachesEngineWithUserdata() {
        System.loadLibrary("eden");
        ShadowLog.clear();
        // The expected log line carries the userdata 77 and the default user agent of a WebView in
        // the same activity.
        WebViewHelper.getUserAgent(77L);
        String userAgent = new WebView(activity).getSettings().getUserAgentString();
        assertEquals("WebViewHelper.nativeUserAgentRetrievedCb [77, " + userAgent + "]",
                ShadowLog.getLogsForTag("eden").get(0).msg);
    }
}
