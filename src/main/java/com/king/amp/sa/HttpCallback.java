package com.king.amp.sa;

/** Receives the outcome of an HttpRunnable: the status and body, or -1 and the error message. */
interface HttpCallback {
    void onRequestCompleted(String id, int status, String body);
}
