/*
 * Reports the Vungle SDK version through the Google mobile ads mediation adapter as
 * major.minor.micro, or an empty string if the lookup throws.
 */
package com.king.vungleadapter;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.Keep;

import com.google.ads.mediation.vungle.VungleMediationAdapter;
import com.google.android.gms.ads.VersionInfo;

@Keep
public class VungleAdapterImpl {
    private static final String TAG = "VungleAdapterImpl";
    private final Activity mActivity;
    VungleMediationAdapter adapter;

    public VungleAdapterImpl(final Activity activity) {
        mActivity = activity;
        adapter = new VungleMediationAdapter();
    }

    public String getVersion() {

        try {
            VersionInfo versInfo = adapter.getSDKVersionInfo();
            // For example, version info 6, 12, 1 yields "6.12.1".
            return Integer.toString(versInfo.getMajorVersion()) + "." + Integer.toString(versInfo.getMinorVersion()) + "." + Integer.toString(versInfo.getMicroVersion());
        } catch (Exception ex) {
            Log.e(TAG, "exception in getVersion ", ex);
        }
        // Reached only after an exception, so callers get "" instead of a thrown error.
        return "";
    }
}
