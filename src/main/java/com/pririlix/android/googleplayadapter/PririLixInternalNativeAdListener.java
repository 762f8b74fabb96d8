/*
 * Handles AdMarvel native ad events for the adapter's native path. A received ad is wrapped in a
 * GADAdMarvelNativeAdView and handed as the ad view to the same listener the adapter got with
 * requestBannerAd. A failure first tries the adapter's next suffixed site id, as the banner
 * listener does, and only then maps the AdMarvel code to a mediation code.
 */
package com.pririlix.android.googleplayadapter;

import android.content.Context;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.nativeads.AdMarvelNativeAd;
import com.google.android.gms.ads.mediation.customevent.c;

import java.lang.ref.WeakReference;

public class PririLixInternalNativeAdListener
		implements AdMarvelNativeAd.AdMarvelNativeAdListener {

    private final c listener;
    private PririLixGooglePlayAdapter adapter = null;

    /**
     * Weak, so this listener does not keep the context alive; if the context is collected before
     * the ad arrives, the ad is dropped with no callback.
     */
    private WeakReference<Context> contextReference = null;

	public PririLixInternalNativeAdListener(c listener,
                                                   PririLixGooglePlayAdapter adapter, Context context) {
		this.listener = listener;
        this.adapter = adapter;
        this.contextReference = new WeakReference<Context>(context);
	}


    @Override
    public void onRequestNativeAd(AdMarvelNativeAd nativeAd) {

    }

    @Override
    public void onReceiveNativeAd(AdMarvelNativeAd nativeAd) {
        if(contextReference != null && contextReference.get() != null && this.listener != null){
            GADAdMarvelNativeAdView customNativeAdView = new GADAdMarvelNativeAdView(contextReference.get());
            customNativeAdView.setAdMarvelNativeAd(nativeAd);

            this.listener.a(customNativeAdView);

        }

    }

    @Override
    public void onClickNativeAd(AdMarvelNativeAd nativeAd, String clickURL) {

    }

    @Override
    public void onFailedToReceiveNativeAd(int errorCode, AdMarvelUtils.AdMArvelErrorReason errorReason, AdMarvelNativeAd nativeAd) {
        // Raises the shared bannerAdCount before requesting again; requestPendingForInternalAd
        // then reads the keys for that count, so the next attempt becomes a banner if its type is
        // not native or saas.
        if((adapter!=null) && (adapter.canRetryForAd(adapter.bannerAdCount +1))){
            adapter.bannerAdCount = adapter.bannerAdCount + 1;
            adapter.requestPendingForInternalAd();
        }else if (this.listener != null) {
            // Map the AdMarvel error code to a mediation error code
            switch (errorCode)
            {
                case 201:
                case 202:
                case 203:
                {
                    this.listener.a(1);
                    break;
                }
                case 204:
                case 205:
                {
                    this.listener.a(3);
                    break;
                }
                case 206:
                case 207:
                case 208:
                {
                    this.listener.a(1);
                    break;
                }
                case 301:
                case 302:
                {
                    this.listener.a(2);
                    break;
                }
                case 303:
                case 304:
                case 305:
                case 306:
                case 307:
                case 308:
                {
                    this.listener.a(0);
                    break;
                }
                // Codes that are not listed report nothing to the listener.
                default:
                {
                    break;
                }
            }
        }
    }

}
