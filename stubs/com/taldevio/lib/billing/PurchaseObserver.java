// Stand-in for the old Android Market in-app billing observer (billing v2 is long gone): the
// callbacks the billing screen overrides, run on the screen's handler.
package com.taldevio.lib.billing;

import android.app.Activity;
import android.os.Handler;

import com.taldevio.lib.billing.BillingService.RequestPurchase;
import com.taldevio.lib.billing.BillingService.RestoreTransactions;
import com.taldevio.lib.billing.Consts.PurchaseState;
import com.taldevio.lib.billing.Consts.ResponseCode;

public abstract class PurchaseObserver {
    private final Handler handler;

    public PurchaseObserver(Activity activity, Handler handler) {
        this.handler = handler;
    }

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload);

    public abstract void onRequestPurchaseResponse(RequestPurchase request,
            ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(RestoreTransactions request,
            ResponseCode responseCode);

    void postPurchaseStateChange(final PurchaseState purchaseState, final String itemId,
            final int quantity, final long purchaseTime, final String developerPayload) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime,
                        developerPayload);
            }
        });
    }
}
