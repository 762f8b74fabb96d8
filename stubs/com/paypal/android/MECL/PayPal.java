// Stand-in for PayPal's Mobile Express Checkout library (MECL, a discontinued jar that is not
// served anywhere): the library never initializes and hands out no device reference token, so
// no payment is ever made through it.
package com.paypal.android.MECL;

import android.content.Context;

public class PayPal {
    private static PayPal instance;

    private PayPal() {
    }

    public static synchronized PayPal fetchDeviceReferenceTokenWithAppID(Context context,
            String appId, int server, PpResultDelegate delegate) {
        return getInstance();
    }

    public static synchronized PayPal getInstance() {
        if (instance == null) {
            instance = new PayPal();
        }
        return instance;
    }

    public void setLanguage(String language) {
    }

    /** False: there is no PayPal service to set the library up with. */
    public boolean isLibraryInitialized() {
        return false;
    }
}
