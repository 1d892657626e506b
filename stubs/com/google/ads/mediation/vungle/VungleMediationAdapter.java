/*
 * Stand-in for Google's Vungle mediation adapter (not served here): the called members only. It
 * reads the version of the Vungle SDK beside it.
 */
package com.google.ads.mediation.vungle;

import com.google.android.gms.ads.VersionInfo;
import com.vungle.warren.Vungle;

public class VungleMediationAdapter {
    /** Throws NumberFormatException or ArrayIndexOutOfBoundsException for a malformed version. */
    public VersionInfo getSDKVersionInfo() {
        String[] parts = Vungle.VERSION_NAME.split("\\.");
        return new VersionInfo(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
    }
}
