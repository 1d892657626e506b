/*
 * Loads a URL in an invisible WebView attached to the activity's content view and tracks each
 * attempt's outcome by request id. launch records an UNKNOWN status and posts WebView creation to
 * the UI thread. HiddenWebViewClient then marks the status as success when the page finishes or as
 * error on a load or SSL error. Callers poll with the returned id. Once a terminal state has been
 * read, its entry is dropped.
 */
package com.king.gameplatform.adtruth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.http.SslError;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Keep;

import com.king.core.activityhelper.ActivityHelper;
import com.king.logging.Logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@Keep
public class HiddenWebView {
    private static final String TAG = HiddenWebView.class.getCanonicalName();
    private final Activity activity;
    /**
     * incrementAndGet makes the first request id 1.
     */
    private AtomicInteger requestIdCounter = new AtomicInteger();
    private Map<Integer, LoadStatus> loadStatusMap = new ConcurrentHashMap<>();

    /**
     * Get current status of load attempt for a specific requestId.
     *
     * @param requestId
     *         requestId itself
     * @return State as an int
     */
    public int pollStatus(int requestId) {
        // Ids that were never issued, or were already removed, report UNKNOWN (0).
        int statusInt = LoadStatus.State.UNKNOWN.stateInt;
        LoadStatus loadStatus = loadStatusMap.get(requestId);
        if (loadStatus != null) {
            statusInt = loadStatus.state.stateInt;
            if (loadStatus.isDone()) {
                // Terminal states are reported once. Example: a successful load polls as 2, and
                // the next poll for the same id returns 0.
                loadStatusMap.remove(requestId);
            }
        }
        return statusInt;
    }

    /**
     * Try to load a URL in a hidden WebView.
     * <p>
     * Note that since it uses the UI thread and has to be run on that thread,
     * it is asynchronous and can only be checked via pollStatus.
     *
     * @param url
     *         url to load
     * @return requestId
     */
    public int launch(final String url) {
        Logging.logInfo(TAG, "launch " + url);

        final LoadStatus loadStatus = new LoadStatus(requestIdCounter.incrementAndGet());
        // Registered before the UI-thread work is posted, so a poll that runs right away sees
        // UNKNOWN rather than a missing entry.
        loadStatusMap.put(loadStatus.requestId, loadStatus);
        if (!isWebViewCorrupt()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        WebView hiddenWebView = new WebView(activity);
                        hiddenWebView.getSettings().setJavaScriptEnabled(true);
                        hiddenWebView.setVisibility(View.GONE);
                        // The client carries the request id, so its callbacks update this
                        // request's status only.
                        hiddenWebView.setWebViewClient(new HiddenWebViewClient(loadStatus.requestId));
                        // Add the webview
                        ViewGroup contentViewGroup = activity.findViewById(android.R.id.content);
                        // If the content view is missing, the status stays UNKNOWN and pollStatus
                        // keeps returning 0; if WebView creation throws, the load is an error.
                        if (contentViewGroup != null) {
                            contentViewGroup.addView(hiddenWebView);
                            hiddenWebView.loadUrl(url);
                            Logging.logInfo(TAG, "started loading URL for request " + loadStatus.requestId);
                        } else {
                            Logging.logInfo(TAG, "Failed to load hidden web view - no ViewGroup from Activity");
                        }
                    } catch (Exception e) {
                        Logging.logInfo(TAG, "Failed to instantiate WebView: " + e.getMessage());
                        loadStatus.onLoadError();
                    }
                }
            });
        } else {
            Logging.logInfo(TAG, "Failed to load hidden web view - Corrupt webView detected");
            // Here the error is recorded synchronously, so the first poll already returns 3.
            loadStatus.onLoadError();
        }
        return loadStatus.requestId;
    }

    /**
     * Does nothing for ids whose entry is no longer in the map.
     */
    private void onLoadSuccess(int requestId) {
        Logging.logInfo(TAG, "onLoadSuccess " + requestId);
        LoadStatus loadStatus = loadStatusMap.get(requestId);
        if (loadStatus != null) {
            loadStatus.onLoadSuccess();
        }
    }

    private void onLoadError(int requestId) {
        Logging.logInfo(TAG, "onLoadError " + requestId);
        LoadStatus loadStatus = loadStatusMap.get(requestId);
        if (loadStatus != null) {
            loadStatus.onLoadError();
        }
    }

    /**
     * Detection of corrupted WebView.
     *
     * @return true if corruption is detected
     */
    private final boolean isWebViewCorrupt() {
        // TODO figure out detection methods
        return false;
    }

    public HiddenWebView() {
        // The activity is captured once, at construction, and used for every later launch.
        this.activity = ActivityHelper.getInstance().getActivity();
    }

    private static class LoadStatus {
        private final int requestId;
        private volatile State state;

        public LoadStatus(int requestId) {
            this(requestId, State.UNKNOWN);
        }

        public LoadStatus(int requestId, State state) {
            this.requestId = requestId;
            this.state = state;
        }

        public boolean isDone() {
            return state == State.LOAD_SUCCESS || state == State.LOAD_ERROR;
        }

        public void onLoadSuccess() {
            state = State.LOAD_SUCCESS;
        }

        public void onLoadError() {
            state = State.LOAD_ERROR;
        }

        /**
         * stateInt is the number pollStatus returns to callers.
         */
        public enum State {
            UNKNOWN(0),
            BUSY(1),
            LOAD_SUCCESS(2),
            LOAD_ERROR(3);

            private int stateInt;

            State(int stateInt) {
                this.stateInt = stateInt;
            }
        }
    }

    private class HiddenWebViewClient extends WebViewClient {
        private final int requestId;
        /**
         * Latches the first error, so a later onPageFinished cannot overwrite it with success.
         * Example: onReceivedError followed by onPageFinished leaves the status at LOAD_ERROR (3).
         */
        private boolean mHiddenWebViewLaunchError = false;

        public HiddenWebViewClient(int requestId) {
            this.requestId = requestId;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(final WebView v, final String url) {
            if (!mHiddenWebViewLaunchError) {
                onLoadSuccess(requestId);
            }
        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (!mHiddenWebViewLaunchError) {
                handleWebViewError(String.format("Error in hidden WebView. Error code: %d, description: %s, failingUrl: %s",
                        errorCode,
                        description,
                        failingUrl));
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (!mHiddenWebViewLaunchError) {
                handleWebViewError("SSL error in hidden WebView: " + error.toString());
            }
        }

        private void handleWebViewError(String error) {
            Logging.logError(TAG, error);
            // Set before reporting, so any later error or finish callbacks for this view are
            // ignored.
            mHiddenWebViewLaunchError = true;
            onLoadError(requestId);
        }
    }
}
