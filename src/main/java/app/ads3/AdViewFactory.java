package app.ads3;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Builds the banner views and ad requests of the file browser, the player and the photo viewer.
 */
public class AdViewFactory {

    public static AdView createBannerAd(Context context, String adUnitId) {
        return createAd(context, adUnitId, AdSize.BANNER);
    }

    public static AdView createLargeBannerAd(Context context, String adUnitId) {
        return createAd(context, adUnitId, AdSize.LARGE_BANNER);
    }

    /**
     * The callers hand over a position for the request, but the ads SDK's request builder has no
     * location setter, so the position is not passed on.
     */
    public static AdRequest createAdRequest(double latitude, double longitude) {
        return new AdRequest.Builder().build();
    }

    private static AdView createAd(Context context, String adUnitId, AdSize size) {
        AdView adView = new AdView(context);
        adView.setAdSize(size);
        adView.setAdUnitId(adUnitId);
        return adView;
    }
}
