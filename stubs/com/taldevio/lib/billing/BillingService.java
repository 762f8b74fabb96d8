// Stand-in for the old Android Market in-app billing service (billing v2 is long gone and no
// market service is reachable here): billing is never supported and no purchase request is
// ever sent, so nothing is bought through it.
package com.taldevio.lib.billing;

import android.content.Context;

public class BillingService {
    private Context context;

    public void setContext(Context context) {
        this.context = context;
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
        context = null;
    }

    public static class RequestPurchase {
    }

    public static class RestoreTransactions {
    }
}
