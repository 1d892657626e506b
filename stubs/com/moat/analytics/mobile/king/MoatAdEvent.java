/* Stand-in for Moat (not served here): one video event and its playhead in milliseconds. */
package com.moat.analytics.mobile.king;

public class MoatAdEvent {
    public static final Integer TIME_UNAVAILABLE = Integer.MIN_VALUE;

    public final MoatAdEventType type;
    public final Integer playhead;

    public MoatAdEvent(MoatAdEventType type, Integer playhead) {
        this.type = type;
        this.playhead = playhead;
    }
}
