/*
 * Runs VungleSDKImpl.init twice against the stub Vungle SDK, whose static consent state carries
 * over between calls. It checks the consent and CCPA values each call leaves and the OnInitialized
 * lines logged under the "eden" tag.
 */
package com.king.vungle;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.vungle.warren.Vungle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Init sets consent and CCPA by ad eligibility and reports OnInitialized to the engine. */
@RunWith(RobolectricTestRunner.class)
public class VungleSDKImplTest {
    @Test
    public void initSetsConsentByEligibilityAndReportsInitialized() {
        System.loadLibrary("eden");
        // Presetting OPTED_OUT with "consent-v3" shows that init sets the status by eligibility
        // but keeps the existing message version.
        Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "consent-v3");
        VungleSDKImpl vungle = new VungleSDKImpl(Robolectric.buildActivity(Activity.class).get());

        vungle.init(true, 1234L);
        assertEquals(Vungle.Consent.OPTED_IN, Vungle.getCCPAStatus());
        assertEquals(Vungle.Consent.OPTED_IN, Vungle.getConsentStatus());
        assertEquals("consent-v3", Vungle.getConsentMessageVersion());

        vungle.init(false, 99L);
        assertEquals(Vungle.Consent.OPTED_OUT, Vungle.getCCPAStatus());
        assertEquals(Vungle.Consent.OPTED_OUT, Vungle.getConsentStatus());
        assertEquals("consent-v3", Vungle.getConsentMessageVersion());

        // Each line carries the userdata given to that init, and the flag reads true for both
        // calls, eligible or not.
        assertEquals("VungleSDKImpl.OnInitialized [1234, true]", ShadowLog.getLogsForTag("eden").get(0).msg);
        assertEquals("VungleSDKImpl.OnInitialized [99, true]", ShadowLog.getLogsForTag("eden").get(1).msg);
        assertEquals("6.12.1", vungle.getVersion());
    }
}
