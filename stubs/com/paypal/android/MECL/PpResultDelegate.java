// Stand-in for the delegate handed to the PayPal MECL stand-in (see PayPal): the stand-in never
// fetches a device reference token, so nothing is ever delivered to it.
package com.paypal.android.MECL;

public class PpResultDelegate {
}
