// Stand-in for Google Mobile Ads' MobileAds (play-services-ads is not served here).
// Only what the app calls; it starts nothing and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context) {
    }
}
