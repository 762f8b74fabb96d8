/*
 * Runnable that calls n() on an AdView's delegate when run. An IllegalStateException is caught and
 * passed with the view's context and the tag BaseAdView.destroy to oa0, rather than escaping run.
 */
package app.ads;

import com.google.android.gms.internal.ads.oa0;

public final class DestroyTask implements Runnable {
    public final AdView ad;

    public DestroyTask(AdView ad) {
        this.ad = ad;
    }

    @Override
    public final void run() {
        try {
            this.ad.delegate.n();
        } catch (IllegalStateException e) {
            oa0.c(this.ad.getContext()).a(e, "BaseAdView.destroy");
        }
    }
}
