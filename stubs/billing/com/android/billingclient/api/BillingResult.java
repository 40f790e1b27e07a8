// Stand-in for the Play billing library, whose service cannot run here (see README): only what
// SubscriptionManager calls. It answers unpaid; a purchase exists only where a test hands one in.
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
