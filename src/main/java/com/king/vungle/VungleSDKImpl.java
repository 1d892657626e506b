/*
 * Holds an Activity and drives the Vungle SDK's privacy settings: init sets both the CCPA and the
 * general consent status to opted in or opted out according to ad eligibility, and getVersion
 * reports a fixed version string.
 */
package com.king.vungle;

import android.app.Activity;

import androidx.annotation.Keep;

import com.vungle.warren.Vungle;

@Keep
public class VungleSDKImpl {
    private static final String TAG = "VungleSDKImpl";
    private final Activity mActivity;

    public VungleSDKImpl(Activity activity) {
        mActivity = activity;
    }

    public String getVersion() {
        return "6.12.1";
    }

    /**
     * Both branches pass the consent message version that Vungle reports at call time, so the
     * recorded consent is tied to that version.
     */
    public void init(final boolean isAdEligible, final long nativeInitResponse) {
        if (isAdEligible) {
            Vungle.updateCCPAStatus(Vungle.Consent.OPTED_IN);
            Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, Vungle.getConsentMessageVersion());
        } else {
            Vungle.updateCCPAStatus(Vungle.Consent.OPTED_OUT);
            Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, Vungle.getConsentMessageVersion());
        }
        OnInitialized(nativeInitResponse, true);
    }

    public static native void OnInitialized(final long native_pointer_ad_network_response, final boolean success);
}
