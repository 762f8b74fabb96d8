// Stand-in for the old Android Market in-app billing constants (the billing v2 service is long
// gone): the response codes and purchase states the billing screen reads.
package com.taldevio.lib.billing;

public class Consts {
    public enum ResponseCode {
        RESULT_OK, RESULT_USER_CANCELED
    }

    public enum PurchaseState {
        PURCHASED
    }
}
