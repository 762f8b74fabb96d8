// Stand-in for the old Android Market in-app billing response dispatcher (billing v2 is long
// gone): it holds the registered observer. Nothing in the program reports a purchase through
// it; only a test's own call to purchaseResponse does.
package com.taldevio.lib.billing;

import com.taldevio.lib.billing.Consts.PurchaseState;

public class ResponseHandler {
    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    public static synchronized void unregister(PurchaseObserver observer) {
        if (sPurchaseObserver == observer) {
            sPurchaseObserver = null;
        }
    }

    /** For tests only: reports a purchase state change to the registered observer. */
    public static synchronized void purchaseResponse(PurchaseState purchaseState, String itemId,
            long purchaseTime, String developerPayload) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.postPurchaseStateChange(purchaseState, itemId, 1, purchaseTime,
                    developerPayload);
        }
    }
}
