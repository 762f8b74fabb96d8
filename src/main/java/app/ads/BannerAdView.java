/*
 * Banner view that passes a fixed 0 to AdView and exposes the VideoController obtained from its
 * delegate.
 */
package app.ads;

import android.content.Context;

public final class BannerAdView extends AdView {
    public BannerAdView(Context context) {
        super(context, 0);
        r5.o_2.k(context, "Context cannot be null");
    }

    public final VideoController getVideoController() {
        return delegate.i();
    }
}
