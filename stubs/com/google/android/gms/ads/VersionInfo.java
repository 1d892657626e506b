/* Stand-in for Google Mobile Ads' VersionInfo (not served here): the called members only. */
package com.google.android.gms.ads;

public class VersionInfo {
    private final int mMajor;
    private final int mMinor;
    private final int mMicro;

    public VersionInfo(int major, int minor, int micro) {
        mMajor = major;
        mMinor = minor;
        mMicro = micro;
    }

    public int getMajorVersion() {
        return mMajor;
    }

    public int getMinorVersion() {
        return mMinor;
    }

    public int getMicroVersion() {
        return mMicro;
    }
}
