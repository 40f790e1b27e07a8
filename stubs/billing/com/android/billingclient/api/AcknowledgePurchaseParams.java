// Stand-in for the Play billing library, whose service cannot run here (see README): only what
// SubscriptionManager calls. It answers unpaid; a purchase exists only where a test hands one in.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * The token is dropped, unlike the library, which keeps it.
         */
        public Builder setPurchaseToken(String purchaseToken) {
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams();
        }
    }
}
