// Stand-in for Play Billing's BillingClient (com.android.billingclient:billing is not served
// here). There is no store to connect to: the client is never ready, so the app takes its
// "billing unavailable" paths.
package com.android.billingclient.api;

import android.content.Context;

public class BillingClient {
    private BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return false;
    }

    public static final class Builder {
        private Builder() {
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }
}
