/* Stand-in for Moat (not served here): names the partner whose tracker MoatFactory creates. */
package com.moat.analytics.mobile.king;

public class ReactiveVideoTrackerPlugin {
    final String partnerCode;

    public ReactiveVideoTrackerPlugin(String partnerCode) {
        this.partnerCode = partnerCode;
    }
}
