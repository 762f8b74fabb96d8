// Stand-in for the old Android Market in-app billing service (billing v2 is long gone and no
// market service is reachable here): billing is never supported and no purchase request is
// ever sent, so nothing is bought through it.
package com.taldevio.lib.billing;

import android.content.Context;

public class BillingService {
    public void setContext(Context context) {
    }

    /** False: there is no billing service to ask. */
    public boolean checkBillingSupported() {
        return false;
    }

    /** False: the request could not be sent. */
    public boolean requestPurchase(String productId, String developerPayload) {
        return false;
    }

    public void unbind() {
    }

    public static class RequestPurchase {
    }

    public static class RestoreTransactions {
    }
}
