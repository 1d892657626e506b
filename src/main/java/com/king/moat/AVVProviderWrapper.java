package com.king.moat;

/** Video ad viewability tracking: the tracker is set up first, then gets each playback event. */
public interface AVVProviderWrapper {
    void setUpMoatTracker(String strAdInfo);

    void onVideoStarted();

    void onVideoFirstQuartile(String adInfo);

    void onVideoMidPoint(String adInfo);

    void onVideoThirdQuartile(String adInfo);

    void onVideoCompleted(String adInfo);

    void onVideoPaused(String adInfo);

    void onVideoResumed(String adInfo);

    void onVideoPlayFailed(String adInfo);

    void onVolumeChanged(String adInfo);
}
