// Stand-in for nullwire's crash reporter (android-remote-stacktrace, not served anywhere): it
// registers nothing and sends no stack trace to the URL it is given.
package com.nullwire.trace;

import android.content.Context;

public class ExceptionHandler {
    private ExceptionHandler() {
    }

    public static void register(Context context, String url) {
    }
}
