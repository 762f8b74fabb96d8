// Stand-in for Google Mobile Ads' AdListener (play-services-ads is not served here): the
// callbacks of a banner; both do nothing unless the app overrides them.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
