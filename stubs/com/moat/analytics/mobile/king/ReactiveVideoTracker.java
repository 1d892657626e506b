/* Stand-in for Moat (not served here): a video tracker that keeps what it is given. */
package com.moat.analytics.mobile.king;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReactiveVideoTracker {
    public final String partnerCode;
    public final Activity activity;
    public Map<String, String> adIds;
    public Integer duration;
    public View view;
    /** Each dispatched event, and the thread that dispatched it. */
    public final List<MoatAdEvent> events = new ArrayList<MoatAdEvent>();
    public final List<Thread> threads = new ArrayList<Thread>();

    ReactiveVideoTracker(String partnerCode, Activity activity) {
        this.partnerCode = partnerCode;
        this.activity = activity;
    }

    public void trackVideoAd(Map<String, String> adIds, Integer duration, View view) {
        this.adIds = adIds;
        this.duration = duration;
        this.view = view;
    }

    public synchronized void dispatchEvent(MoatAdEvent event) {
        events.add(event);
        threads.add(Thread.currentThread());
    }
}
