/*
 * Stand-in for the Vungle ads SDK (not served here): only the members that the project calls. It
 * keeps the consent it is given so that it can be read back, and makes no network call.
 */
package com.vungle.warren;

public class Vungle {
    /** The SDK version that this stand-in stands for. */
    public static final String VERSION_NAME = "6.12.1";

    public enum Consent { OPTED_IN, OPTED_OUT }

    private static Consent sCCPAStatus;
    private static Consent sConsentStatus;
    private static String sConsentMessageVersion = "";

    public static synchronized void updateCCPAStatus(Consent status) {
        sCCPAStatus = status;
    }

    public static synchronized void updateConsentStatus(Consent status, String consentMessageVersion) {
        sConsentStatus = status;
        sConsentMessageVersion = consentMessageVersion;
    }

    public static synchronized String getConsentMessageVersion() {
        return sConsentMessageVersion;
    }

    public static synchronized Consent getCCPAStatus() {
        return sCCPAStatus;
    }

    public static synchronized Consent getConsentStatus() {
        return sConsentStatus;
    }
}
