// Stand-in for Play Billing's BillingClient (com.android.billingclient:billing is not served
// here). There is no store to connect to: the client is never ready, so the app takes its
// "billing unavailable" paths.
package com.android.billingclient.api;

public class BillingClient {
    public boolean isReady() {
        return false;
    }
}
