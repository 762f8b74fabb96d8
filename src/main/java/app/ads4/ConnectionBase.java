/*
 * Abstract base that passes its context, looper, integer and both callbacks on to the r5.c_2
 * constructor.
 */
package app.ads4;

import android.content.Context;
import android.os.Looper;

public abstract class ConnectionBase extends r5.c_2 {

    protected ConnectionBase(Context context, Looper looper, int i, r5.c_2.a_2 connectionCallbacks, r5.c_2.b_2 connectionFailedListener, String str) {
        super(context, looper, i, connectionCallbacks, connectionFailedListener, null);
    }
}
