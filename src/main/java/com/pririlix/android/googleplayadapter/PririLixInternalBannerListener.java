/*
 * Passes AdMarvel banner view events on to the mediation listener given by the adapter. On a
 * failure it first asks the adapter to try the next suffixed site id, and only then reports an
 * error.
 */
package com.pririlix.android.googleplayadapter;

import android.os.Handler;
import android.os.Looper;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.google.android.gms.ads.mediation.customevent.c;

public class PririLixInternalBannerListener
		implements AdMarvelView.AdMarvelViewListener {

    private final c listener;
    private PririLixGooglePlayAdapter adapter = null;

	public PririLixInternalBannerListener(c listener,
                                                 PririLixGooglePlayAdapter adapter) {
		this.listener = listener;
        this.adapter = adapter;
	}

	@Override
	public void onAdUnloaded(AdMarvelView view) {

	}

	@Override
	public void onClickAd(AdMarvelView adMarvelView, String url) {
		if (this.listener != null) {
			// Posted to the main looper, so the click callback reaches the listener on the main
			// thread whichever thread AdMarvel used.
			new Handler(Looper.getMainLooper()).post(new Runnable(){
				@Override
				public void run() {
					listener.a();

				}
			});

		}
	}

	@Override
	public void onClose(AdMarvelView view) {

	}

	@Override
	public void onExpand(AdMarvelView view) {


    }


	@Override
	public void onFailedToReceiveAd(AdMarvelView view, int errorCode,
			AdMarvelUtils.ErrorReason errorReason) {
        // The retry check and the increment share the adapter's counter with the native listener.
        // Example: a failure at count 0 checks sid2 and sets the count to 1, which
        // requestPendingForInternalAd then raises to 2.
        if((adapter!=null) && (adapter.canRetryForAd(adapter.bannerAdCount +1))){
            adapter.bannerAdCount ++;
            adapter.requestPendingForInternalAd();
        }else if (listener != null) {
			// Map the AdMarvel error code to a mediation error code
			switch (errorCode)
			{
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
			// Codes outside the listed groups send no callback.
			default:
			{
				break;
			}
			}
		}

	}

	@Override
	public void onReceiveAd(AdMarvelView adMarvelView) {
        if (listener != null) {
            listener.a(adMarvelView);
        }
    }


    @Override
    public void onRequestAd(AdMarvelView view) {

    }

}
