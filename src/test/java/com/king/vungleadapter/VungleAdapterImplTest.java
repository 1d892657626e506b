/*
 * One test covers both paths of VungleAdapterImpl.getVersion: first with the adapter it builds,
 * then with the adapter field swapped for one that throws.
 */
package com.king.vungleadapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.ads.mediation.vungle.VungleMediationAdapter;
import com.google.android.gms.ads.VersionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The adapter's SDK version as major.minor.micro, or "" when reading it throws. */
@RunWith(RobolectricTestRunner.class)
public class VungleAdapterImplTest {
    @Test
    public void versionComesFromAdapterOrIsEmptyOnException() {
        VungleAdapterImpl vungleAdapter = new VungleAdapterImpl(Robolectric.buildActivity(Activity.class).get());
        assertEquals("6.12.1", vungleAdapter.getVersion());

        // The field is assignable from the test's package, so an overriding adapter reaches the
        // catch path without a malformed SDK version string.
        vungleAdapter.adapter = new VungleMediationAdapter() {
            @Override
            public VersionInfo getSDKVersionInfo() {
                throw new IllegalStateException("adapter not initialized");
            }
        };
        assertEquals("", vungleAdapter.getVersion());
    }
}
