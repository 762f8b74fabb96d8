/*
 * Runnable that captures a view and its request so that the load can happen whenever run is
 * called. It then passes the request's w2_2 to the delegate's p method. An IllegalStateException
 * is caught and handed to oa0 with the tag BaseAdView.loadAd, so the thread running the task does
 * not see it.
 */
package app.ads;

import com.google.android.gms.internal.ads.oa0;

public final class LoadAdTask implements Runnable {
    public final AdView ad;
    public final AdRequest request;

    public LoadAdTask(AdView ad, AdRequest request) {
        this.ad = ad;
        this.request = request;
    }

    @Override
    public final void run() {
        // Copies to locals; the fields are final, so this does not change the outcome.
        AdView adView = this.ad;
        AdRequest request = this.request;

        try {
            adView.delegate.p(request.getInternalRequest());
        } catch (IllegalStateException e) {
            oa0.c(adView.getContext()).a(e, "BaseAdView.loadAd");
        }
    }
}
