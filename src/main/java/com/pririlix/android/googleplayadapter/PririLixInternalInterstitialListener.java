package com.pririlix.android.googleplayadapter;

import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelUtils;
import com.google.android.gms.ads.mediation.customevent.f;

/**
 * Forwards AdMarvel interstitial events to the mediation interstitial listener. Unlike the banner
 * and native listeners, it has no sid fallback retry.
 */
public class PririLixInternalInterstitialListener
		implements AdMarvelInterstitialAds.AdMarvelInterstitialAdListener {

    private final f listener;
    private AdMarvelActivity activity;
	private final PririLixGooglePlayAdapter adapter;
	// This constructor allows the custom event to pass its show/hide interstitial ad callbacks to the
	// calling mediation SDK.

	public PririLixInternalInterstitialListener(f listener,
        PririLixGooglePlayAdapter adapter) {
        this.listener = listener;
		this.adapter = adapter;
	}

	// AdMarvel interstitial ad callback invoked before the interstitial ad is about to be shown.
	@Override
	public void onAdmarvelActivityLaunched(AdMarvelActivity admarvelActivity, AdMarvelInterstitialAds ads) {
        // The SDK activity is kept so that closing the ad can finish it.
        this.activity = admarvelActivity;
    }

	@Override
	public void onClickInterstitialAd(String url, AdMarvelInterstitialAds ads) {

		if (listener != null) {
            listener.a();
			// This is the callback invoked by AdMarvel when ad is clicked.
		}

	}

	// AdMarvel interstitial ad callback invoked when the interstitial ad is dismissed by the user.
	@Override
	public void onCloseInterstitialAd(AdMarvelInterstitialAds ads) {
        // The stored activity is finished and cleared before dismissal is reported, so a second
        // close does not finish it again.
        if(activity != null){
            activity.finish();
            activity = null;
        }

		if (listener != null) {
            listener.c();
			// This is the callback invoked by AdMarvel when ad is dismissed.
		}

	}

	// AdMarvel interstitial ad callback invoked when ad fails to return with an ad.
	@Override
	public void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork,
     		AdMarvelInterstitialAds ads,int errorCode,AdMarvelUtils.ErrorReason errorReason) {

        if (listener != null) {
			// Map the AdMarvel error code to a mediation error code
			switch(errorCode){
				case 201:
				case 202:
				case 203:
				{
					listener.a(1);
					break;
				}
				case 204:
				case 205:
				{
					listener.a(3);
					break;
				}
				case 206:
				case 207:
				case 208:
				{
					listener.a(1);
					break;
				}
				case 301:
				case 302:
				{
					listener.a(2);
					break;
				}
				case 303:
				case 304:
				case 305:
				case 306:
				case 307:
				case 308:
				{
					listener.a(0);
					break;
				}
			}

			// This is the callback invoked by AdMarvel when ad failed to receive.
		}

	}

	@Override
	public void onInterstitialAdUnloaded(AdMarvelInterstitialAds ads) {

	}

	// AdMarvel interstitial ad callback invoked when the interstitial ad has appeared on the screen.
	@Override
	public void onInterstitialDisplayed(AdMarvelInterstitialAds ads) {
        if (listener != null) {
            listener.b();
			// This is the callback invoked by AdMarvel when interstitial ad is shown on the screen.
		}

	}

	// AdMarvel interstitial ad callback invoked when the interstitial ad has been received by
	// the SDK.
	@Override
	public void onReceiveInterstitialAd(
     		AdMarvelUtils.SDKAdNetwork sdkAdNetwork, AdMarvelInterstitialAds ads,
     		AdMarvelAd admarvelInterstitialAd) {

		if(adapter != null){
			// Stored first so that showInterstitial has what it needs as soon as the listener
			// hears the ad is loaded.
			adapter.adMarvelInterstitialAd = admarvelInterstitialAd;
			adapter.adMarvelSdkAdNetwork = sdkAdNetwork;
		}

		if (listener != null) {
            listener.d();
			// This is the callback invoked by AdMarvel when interstitial ad is received by the SDK.
		}

	}
	

	@Override
	public void onRequestInterstitialAd(AdMarvelInterstitialAds ads) {

	}

}
