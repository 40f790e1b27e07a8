// Stand-in for the Play billing library, whose service cannot run here (see README): only what
// SubscriptionManager calls. It answers unpaid; a purchase exists only where a test hands one in.
package com.android.billingclient.api;

public class BillingFlowParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Drops the details, which the library keeps.
         */
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
