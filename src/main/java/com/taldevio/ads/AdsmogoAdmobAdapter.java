/*
 * Bridges the AdsMogo SDK into AdMob mediation as a custom event that serves both banners and
 * interstitials. A banner request builds an AdsMogoLayout, hands it to AdMob at once, and then
 * forwards the layout's close, failure and real-click callbacks to the banner listener. An
 * interstitial request stores its listener in a field and sets the app key and activity on the
 * shared AdsMogo interstitial manager. It then registers a listener whose callbacks post numbered
 * messages to messageHandler, which calls the stored listener. showInterstitial relies on
 * requestInterstitialAd having already configured the manager and registered that listener.
 */
package com.taldevio.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.adsmogo.adapters.AdsMogoCustomEventPlatformEnum;
import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.controller.listener.AdsMogoListener;
import com.adsmogo.interstitial.AdsMogoInterstitialListener;
import com.adsmogo.interstitial.AdsMogoInterstitialManager;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;

public class AdsmogoAdmobAdapter implements CustomEventBanner,
		CustomEventInterstitial {

	// this's banner attribute
	private AdsMogoLayout bannerLayout = null;
	// this's interstitial attribute
	CustomEventInterstitialListener interstitialListener;
	// this's key
	private final String appKey = "YOUR_ADSMOGO_APP_KEY";

	@Override
	public void destroy() {
		// Only the banner reference is cleared; the stored interstitial listener and the shared
		// manager's registered listener are left in place.
		bannerLayout = null;
	}

	@Override
	public void requestBannerAd(final CustomEventBannerListener listener,
			Activity activity, String label, String serverParameter,
			AdSize adSize, MediationAdRequest mediationAdRequest, Object extra) {

		bannerLayout = new AdsMogoLayout(activity, appKey);
		// The layout is reported as received before any ad has loaded, so AdMob shows the
		// container while AdsMogo fills it; a later load failure still reaches AdMob through
		// onFailedReceiveAd.
		listener.onReceivedAd(bannerLayout);
		bannerLayout.setAdsMogoListener(new AdsMogoListener() {

			@Override
			public void onRequestAd(String adsType) {

			}

			@Override
			public boolean onCloseAd() {
				// This is where you will handle the Ad Close event.
				listener.onDismissScreen();
				return false;
			}

			@Override
			public void onFailedReceiveAd() {
				listener.onFailedToReceiveAd();
			}

			@Override
			public void onClickAd(String adName) {

			}

			@Override
			public void onCloseMogoDialog() {

			}

			@Override
			public void onInitFinish() {
			}

			@Override
			public void onRealClickAd() {
				// Only the real-click callback is forwarded as a click; onClickAd is left empty.
				listener.onClick();
			}

			@Override
			public void onReceiveAd(ViewGroup adView, String adName) {

			}

			@Override
			public Class getCustomEvemtPlatformAdapterClass(
					AdsMogoCustomEventPlatformEnum platform) {
				return null;
			}
		});
	}

	@Override
	public void requestInterstitialAd(
			CustomEventInterstitialListener listener, Activity activity,
			String label, String serverParameter,
			MediationAdRequest mediationAdRequest, Object extra) {

		interstitialListener = listener;
		// Key and activity are set on the static manager before shareInstance() is asked for the
		// default interstitial that receives the listener.
		AdsMogoInterstitialManager.setDefaultInitAppKey(appKey);
		AdsMogoInterstitialManager.setInitActivity(activity);
		AdsMogoInterstitialManager.shareInstance().defaultInterstitial()
				.setAdsMogoInterstitialListener(
						new AdsMogoInterstitialListener() {
							@Override
							public void onInitFinish() {
								// Callbacks do not call the mediation listener directly; each
								// posts a code (0 received, 1 left application, 2 dismissed, 3
								// presented) that messageHandler maps to a listener method.
								Message msg = new Message();
								msg.what = 0;
								messageHandler.sendMessage(msg);
							}

							@Override
							public void onInterstitialRealClickAd(
									String appKey) {
								Message msg = new Message();
								msg.what = 1;
								messageHandler.sendMessage(msg);
							}

							@Override
							public boolean onInterstitialStaleDated(
									String appkey) {
								return false;
							}

							@Override
							public void onVideoReward(String adNetWork,
									double amount) {
							}

							@Override
							public View onInterstitialGetView() {
								return null;
							}

							@Override
							public boolean onInterstitialClickCloseButton() {
								return false;
							}

							@Override
							public void onInterstitialClickAd(String adName) {
							}

							@Override
							public void onInterstitialCloseAd(boolean isSuccess) {
								Message msg = new Message();
								msg.what = 2;
								messageHandler.sendMessage(msg);
							}

							@Override
							public void onShowInterstitialScreen(String appkey) {
								Message msg = new Message();
								msg.what = 3;
								messageHandler.sendMessage(msg);
							}

							@Override
							public Class getCustomEvemtPlatformAdapterClass(
									AdsMogoCustomEventPlatformEnum aCEnum) {
								return null;
							}
						});
	}

	@Override
	public void showInterstitial() {
		// Shows the shared manager's default interstitial, whose events come back through the
		// listener registered in requestInterstitialAd.
		AdsMogoInterstitialManager.shareInstance()
				.defaultInterstitial().interstitialShow(true);
	}

	/**
	 * Created without a Looper, so it binds to the thread that constructs this adapter; SDK
	 * callbacks are posted here to reach the mediation listener on that thread. Codes 0 to 3
	 * are forwarded to the listener; other codes fall through to default.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// interstitialListener is read when the message is handled, not when it is posted, so
			// a newer requestInterstitialAd redirects messages that are still queued.
			switch (msg.what) {
			case 0:
				interstitialListener.onReceivedAd();
				break;
			case 1:
				interstitialListener.onLeaveApplication();
				break;
			case 2:
				interstitialListener.onDismissScreen();
				break;
			case 3:
				interstitialListener.onPresentScreen();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

}
