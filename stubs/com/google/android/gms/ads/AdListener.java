// Stand-in for Google Mobile Ads' AdListener (play-services-ads is not served here): the
// callbacks of a banner; all do nothing unless the app overrides them.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdOpened() {
    }

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }
}
