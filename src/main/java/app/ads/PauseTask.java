/*
 * Runnable that calls q() on an AdView's delegate. An IllegalStateException is caught and passed
 * with the tag BaseAdView.pause to oa0, rather than propagating.
 */
package app.ads;

import com.google.android.gms.internal.ads.oa0;

public final class PauseTask implements Runnable {
    public final AdView ad;

    public PauseTask(AdView ad) {
        this.ad = ad;
    }

    @Override
    public final void run() {
        try {
            this.ad.delegate.q();
        } catch (IllegalStateException e) {
            oa0.c(this.ad.getContext()).a(e, "BaseAdView.pause");
        }
    }
}
