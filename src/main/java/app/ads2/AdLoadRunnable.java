/*
 * Holds the arguments for one ad load so the load can run later as a Runnable, for example on
 * another thread. run copies the fields into locals, builds an xn from them and from
 * requestFactory.a(), and calls its a().
 */
package app.ads2;

import android.content.Context;

import com.google.android.gms.internal.ads.oa0;
import com.google.android.gms.internal.ads.xn;

import app.ads.f_2;

public final class AdLoadRunnable implements Runnable {
    public final Context context;
    public final String adUnitId;
    public final f_2 requestFactory;
    public final int variant;
    public final OpenAdLoader.LoadCallback loadCallback;

    public AdLoadRunnable(Context context, String adUnitId, f_2 adRequest, int variant, OpenAdLoader.LoadCallback loadCallback) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.requestFactory = adRequest;
        this.variant = variant;
        this.loadCallback = loadCallback;
    }

    @Override
    public final void run() {
        Context context = this.context;
        int variant = this.variant;
        String adUnitId = this.adUnitId;
        f_2 getInternalRequestFactory = this.requestFactory;
        OpenAdLoader.LoadCallback loadCallback = this.loadCallback;
        try {
            new xn(context, adUnitId, getInternalRequestFactory.a(), variant, loadCallback).a();
        } catch (IllegalStateException e) {
            // An IllegalStateException is passed to oa0.c(context) under the tag "AppOpenAd.load"
            // instead of being rethrown, so run itself returns normally.
            oa0.c(context).a(e, "AppOpenAd.load");
        }
    }
}
