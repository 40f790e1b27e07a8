// Stand-in for the Play billing library, whose service cannot run here (see README): only what
// SubscriptionManager calls. It answers unpaid; a purchase exists only where a test hands one in.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    final List<String> skus;

    private SkuDetailsParams(List<String> skus) {
        this.skus = skus;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<String> skus;

        public Builder setSkusList(List<String> skus) {
            this.skus = skus;
            return this;
        }

        /** The stand-in sells subscriptions only. */
        public Builder setType(String type) {
            // The type is dropped, though the library uses it to choose in-app or subscription
            // products.
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(skus);
        }
    }
}
