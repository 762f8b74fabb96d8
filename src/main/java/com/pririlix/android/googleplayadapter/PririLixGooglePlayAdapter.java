/*
 * Takes banner and interstitial requests from the Google Mobile Ads mediation layer and forwards
 * them to the AdMarvel SDK, initializing that SDK once per process from the first Activity context
 * it sees. Banner requests store their context, size, request data, extras and server JSON in
 * fields so that requestPendingForInternalAd can run again. When the banner or native listener
 * reports a failure, it checks whether the JSON has a site id for the next suffix, raises
 * bannerAdCount and requests again. The JSON type picks either a native ad or an AdMarvelView
 * banner. Interstitials are requested at once and shown later through showInterstitial, once the
 * interstitial listener has stored the received ad in this object's fields.
 */
package com.pririlix.android.googleplayadapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.admarvel.android.ads.AdSize;
import com.admarvel.android.ads.internal.util.Logging;
import com.admarvel.android.ads.nativeads.AdMarvelNativeAd;
import com.google.android.gms.ads.d_2;
import com.google.android.gms.ads.mediation.customevent.c;
import com.google.android.gms.ads.mediation.customevent.e;
import com.google.android.gms.ads.mediation.customevent.f;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PririLixGooglePlayAdapter
		implements com.google.android.gms.ads.mediation.customevent.b, e {

	private AdMarvelInterstitialAds adMarvelInterstitialAds;

	private AdMarvelView adMarvelView;

	/**
	 * Static, so the SDK is initialized at most once per process; it stays false while requests
	 * arrive with a non-Activity context, and each later request tries again.
	 */
	static boolean isAdMarvelInitalized = false;

	private d_2 adSize;
	private Context mContext;

	/**
	 * Set by the interstitial listener when an ad arrives, together with adMarvelInterstitialAd;
	 * showInterstitial needs both to be non-null.
	 */
	AdMarvelUtils.SDKAdNetwork adMarvelSdkAdNetwork = null;
	public AdMarvelAd adMarvelInterstitialAd;
	AdMarvelNativeAd adMarvelNativeAd;

    /**
     * Raw JSON from the last banner request, parsed again on each attempt; it holds pid, plus sid,
     * type and targetParams keys that carry no suffix for the first attempt and a numeric suffix
     * for later ones.
     */
    String serverParameters = null;

	private com.google.android.gms.ads.mediation.a_2 mediationAdRequest;

	private Bundle mediationExtras;

    /**
     * Held weakly, so once the listener is collected a retry through requestPendingForInternalAd
     * does nothing.
     */
    private WeakReference<c> customEventBannerListenerReference = null;

    /**
     * Reports whether the server JSON has a non-null sid for the given attempt index; index 1 is
     * treated as 2 to match the key numbering in requestPendingForInternalAd. Example: after the
     * first attempt fails, a listener passes bannerAdCount + 1 = 1, so this checks sid2. Null
     * JSON, unparsable JSON or a missing key all return false.
     */
    boolean canRetryForAd(int adCount){
        if(adCount == 1){
            adCount += 1;
        }

        boolean retry = false;
        if(serverParameters != null){
            JSONObject jObj;
            try {
                jObj = new JSONObject(serverParameters);
                if(!jObj.isNull("sid"+adCount)){
                    retry = true;
                }

            } catch (JSONException e1) {
                e1.printStackTrace();
            }catch (Exception e1){
                e1.printStackTrace();
            }
        }
        return retry;
    }

	/**
	 * Builds the AdMarvel targeting map in three passes, each one overwriting matching keys from
	 * the pass before: pipe-separated key:value pairs from the server, then values from the
	 * mediation request, then every String value in the extras bundle. A pair counts only if
	 * splitting on the colon gives exactly two non-empty parts, so "AGE:30|X:|A:b:c" yields just
	 * AGE=30. The method never returns null; empty input gives an empty map.
	 */
	public Map<String, Object> generateTargetParams(String targetParams, com.google.android.gms.ads.mediation.a_2 mediationRequest,
												   Bundle mediationBundle){
		Map<String, Object> targetParamsMap = new HashMap<String, Object>();

		if(targetParams != null && targetParams.length() > 0){
			String[] targetParamsArray = targetParams.split("\\|");
			if(targetParamsArray != null && targetParamsArray.length > 0){
				for(int i = 0; i < targetParamsArray.length; i++){
					String[] param = targetParamsArray[i].split("\\:");
					if(param != null && param.length == 2 && param[0].length() > 0 && param[1].length() > 0 ){
						targetParamsMap.put(param[0], param[1]);
					}
				}
			}
		}

		if(mediationRequest != null){
			// Only the values 1 and 2 add a GENDER key; any other value adds nothing.
			if(mediationRequest.b() == 1){
				targetParamsMap.put("GENDER", "m");
			}else if(mediationRequest.b() == 2){
				targetParamsMap.put("GENDER", "f");
			}

			if(mediationRequest.a() != null){
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String dob = sdf.format(mediationRequest.a());
				targetParamsMap.put("DOB", dob);
			}

			if(mediationRequest.c() != null && mediationRequest.c().size() > 0){
				StringBuilder builder = new StringBuilder();
				for (String keyword : mediationRequest.c()){
					if (builder.length() > 0) {
						builder.append(",");
					}
					builder.append(keyword);
				}
				// The StringBuilder itself is stored, not a String; the keywords a and b give
				// "a,b".
				targetParamsMap.put("KEYWORDS", builder);
			}

			if(mediationRequest.d() != null){
				double latitude = mediationRequest.d().getLatitude();
				double longitude = mediationRequest.d().getLongitude();
				targetParamsMap.put("GEOLOCATION", String.valueOf(latitude) + "," + String.valueOf(longitude));
			}
		}

		if(mediationBundle != null && mediationBundle.size() > 0){
			Set<String> keys = mediationBundle.keySet();
			for(String key : keys){
				// Bundle values that are not Strings are dropped.
				if(mediationBundle.get(key) instanceof  String){
					targetParamsMap.put(key, mediationBundle.get(key));
				}
			}
		}

		Logging.log("PririLixGooglePlayAdapter: Generated Target Params - " +
				targetParamsMap.toString());

		return targetParamsMap;

	}

	@Override
	public void onDestroy() {
		if (adMarvelView != null) {
			adMarvelView.destroy();
		}

        if(adMarvelNativeAd != null){
            adMarvelNativeAd.destroy();
        }
	}

	@Override
	public void onPause() {
        // The SDK pause call takes an Activity, so nothing is paused when the stored context is
        // some other kind of Context; onResume applies the same check.
        if((mContext != null) && (mContext instanceof Activity)){
            if (adMarvelView != null) {
                adMarvelView.pause((Activity) mContext);
            }

            if(adMarvelNativeAd != null){
                adMarvelNativeAd.pause((Activity)mContext);
            }
        }

	}

	@Override
	public void onResume() {
        if(mContext != null && (mContext instanceof Activity)) {
            if (adMarvelView != null) {
                adMarvelView.resume((Activity) mContext);
            }

            if (adMarvelNativeAd != null) {
                adMarvelNativeAd.resume((Activity) mContext);
            }
        }
	}


	@Override
	public void requestBannerAd(Context context,
			c customEventBannerListener, String serverParameter, d_2 adSize,
			com.google.android.gms.ads.mediation.a_2 mediationAdRequest,
			Bundle customEventExtra) {

        mContext = context;
		// Initialization needs an Activity; with any other context the flag stays false, but the
		// request still goes ahead.
		if (isAdMarvelInitalized == false) {
			if ((context != null) && (context instanceof Activity)) {
				Logging.log("PririLixGooglePlayAdapter: Initalizing AdMarvel SDK with Adapter Version - " + b.a);
				HashMap<AdMarvelUtils.SDKAdNetwork, String> networkPriority = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
				AdMarvelUtils.initialize((Activity) context, networkPriority);
				isAdMarvelInitalized = true;

			}

		}

		// Stored so that retries started by the listeners can rebuild the request without these
		// arguments.
		this.adSize = adSize;
		this.mediationAdRequest = mediationAdRequest;
		this.mediationExtras = customEventExtra;
        this.serverParameters = serverParameter;
        this.customEventBannerListenerReference = new WeakReference<c>(customEventBannerListener);
        // Set to -1 and then raised to 0, so each new banner request starts from the unsuffixed
        // keys no matter how many retries came before.
        this.bannerAdCount = -1;

        bannerAdCount++;
        requestPendingForInternalAd();
	}

    int bannerAdCount = -1;

	@Override
	public void requestInterstitialAd(Context context,
			f interstitialListener, String serverParameter,
			com.google.android.gms.ads.mediation.a_2 mediationAdRequest,
			Bundle customEventExtra) {
        mContext = context;

		if (isAdMarvelInitalized == false) {
			if ((context != null) && (context instanceof Activity)) {
				Logging.log("PririLixGooglePlayAdapter: Initalizing AdMarvel SDK with Adapter Version - " + b.a);
				HashMap<AdMarvelUtils.SDKAdNetwork, String> networkPriority = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
				AdMarvelUtils.initialize((Activity) context, networkPriority);
				isAdMarvelInitalized = true;
			}
		}
		try {
			PririLixInternalInterstitialListener internalInterstitialListener =
					new PririLixInternalInterstitialListener(interstitialListener, this);

			// A null or unparsable server parameter throws here and ends in the catch below, with
			// no callback to the listener.
			JSONObject jObj = new JSONObject(serverParameter);

            String sid = null;
            String pid = null;

            // Both keys must be present; if either one is null, neither is read and the request
            // fails with code 201.
            if((jObj.isNull("pid") == false) && (jObj.isNull("sid") == false)){
                pid = jObj.getString("pid");
                sid = jObj.getString("sid");
            }

            if ((pid == null || pid.length() == 0)
                    || (sid == null || sid.length() == 0)) {
                internalInterstitialListener.onFailedToReceiveInterstitialAd(
                    AdMarvelUtils.SDKAdNetwork.ADMARVEL,
                    adMarvelInterstitialAds,
                    201,
                    AdMarvelUtils.getErrorReason(201)
                );
            } else {
				String targetParamsString = null;
				if(jObj.isNull("targetParams") == false){
					targetParamsString = jObj.getString("targetParams");
				}

				Map<String, Object> targetParams = generateTargetParams(targetParamsString,
						mediationAdRequest, customEventExtra);

				adMarvelInterstitialAds = new AdMarvelInterstitialAds(context,0,0x726d6d,0xff00,0);
				adMarvelInterstitialAds.setListener(internalInterstitialListener);
				adMarvelInterstitialAds.setEnableClickRedirect(true);

				Logging.log("PririLixGooglePlayAdapter: Requesting Interstitial Ad");
				// send the ad request to the SDK
                adMarvelInterstitialAds.requestNewInterstitialAd(context, targetParams, pid, sid);
			}


		} catch (Exception e) {
			e.printStackTrace();
		}

	}


    /**
     * Reads pid from the top level of the JSON, and sid, type and targetParams for the current
     * bannerAdCount, then requests either a native ad or a banner view. It does nothing when the
     * listener is gone, the server JSON is null or no context has been stored. Example: with
     * bannerAdCount 0 it reads sid; with 1 it first moves the count to 2 and then reads sid2,
     * type2 and targetParams2.
     */
    void requestPendingForInternalAd(){
        try {
            c customEventBannerListener = null;
            if(customEventBannerListenerReference != null){
                customEventBannerListener = customEventBannerListenerReference.get();
            }

            if((customEventBannerListener != null) && (serverParameters != null) && (mContext != null)){
                JSONObject jObj = new JSONObject(serverParameters);

                String pid = null;
                String sid = null;
				String type = null;
                String targetParams = null;

                if(jObj.isNull("pid") == false){
                    pid = jObj.getString("pid");
                }

                if(bannerAdCount == 1){
                    bannerAdCount += 1;
                }

                if(bannerAdCount == 0){
					if(jObj.isNull("type") == false){
						type = jObj.getString("type");
					}

					if(jObj.isNull("sid") == false){
						sid = jObj.getString("sid");
					}

					if(jObj.isNull("targetParams") == false){
						targetParams = jObj.getString("targetParams");
					}
                }else {

					if(jObj.isNull("type"+ bannerAdCount) == false){
						type = jObj.getString("type" + bannerAdCount);
					}

					if(jObj.isNull("sid" + bannerAdCount) == false){
						sid = jObj.getString("sid" + bannerAdCount);
					}

					if(jObj.isNull("targetParams" + bannerAdCount) == false){
						targetParams = jObj.getString("targetParams" + bannerAdCount);
					}
                }

                // An empty pid or sid ends this attempt with code 1 to the listener; later
                // suffixes are not tried from here.
                if ((pid == null || pid.length() == 0)
                        || (sid == null || sid.length() == 0)) {
                    customEventBannerListener.a(1); // Invalid Partner or Site ID
                }else{
					Map<String, Object> targetParamsMap = generateTargetParams(targetParams,
							mediationAdRequest, mediationExtras);

					// A type of native or saas, in any case, takes the native path, and saas also
					// adds ADC_SAAS_REQ=1 to the targeting; any other type, or no type, gives a
					// banner.
					if((type != null) && (("native".equalsIgnoreCase(type) == true) ||  ("saas".equalsIgnoreCase(type) == true))){
						if("saas".equalsIgnoreCase(type)){
							if(targetParamsMap != null){
								targetParamsMap.put("ADC_SAAS_REQ", "1");
							}else{
								targetParamsMap = new HashMap<String, Object>();
								targetParamsMap.put("ADC_SAAS_REQ", "1");
							}

						}

						PririLixInternalNativeAdListener adMarvelNativeAdListener
							= new PririLixInternalNativeAdListener(customEventBannerListener, this, mContext);

						AdMarvelNativeAd adMarvelNativeAd = new AdMarvelNativeAd();
						adMarvelNativeAd.setListener(adMarvelNativeAdListener);


						AdMarvelNativeAd.RequestParameters.Builder requestParametersBuilder = new AdMarvelNativeAd.RequestParameters.Builder();

						requestParametersBuilder.context(this.mContext);
						requestParametersBuilder.partnerId(pid);
						requestParametersBuilder.siteId(sid);
						requestParametersBuilder.targetParams(targetParamsMap);
						Logging.log("PririLixGooglePlayAdapter: Requesting Native Ad");

						adMarvelNativeAd.requestNativeAd(requestParametersBuilder.build());

						// Kept in the field so that onPause, onResume and onDestroy reach the most
						// recent native ad.
						this.adMarvelNativeAd = adMarvelNativeAd;

					}else{
						PririLixInternalBannerListener internalBannerListener =
							new PririLixInternalBannerListener(customEventBannerListener, this);

						// Replaces any earlier banner view in the field; its size comes from the
						// adSize stored by requestBannerAd, whose two values become the layout
						// width and height.
						adMarvelView = new AdMarvelView(mContext, AdSize.HEIGHT_AUTO);
						adMarvelView.setListener(internalBannerListener);
						adMarvelView.setEnableClickRedirect(true);

						FrameLayout.LayoutParams adMarvelViewLayout = new FrameLayout.LayoutParams(adSize.b(mContext),
								adSize.a(mContext));
						adMarvelView.setLayoutParams(adMarvelViewLayout);
						Logging.log("PririLixGooglePlayAdapter: Requesting Banner Ad");
						adMarvelView.requestNewAd(targetParamsMap, pid, sid);
					}



                }

            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

	@Override
	public void showInterstitial() {

		// The ad is shown only after the interstitial listener has stored the received ad and its
		// network, and only when the stored context is an Activity.
		if (((mContext != null) && (mContext instanceof Activity))
				&& (adMarvelInterstitialAd != null) && (adMarvelSdkAdNetwork != null)) {
			Logging.log("PririLixGooglePlayAdapter: Display Interstitial Ad");
			adMarvelInterstitialAds.displayInterstitial((Activity) mContext,
					adMarvelSdkAdNetwork, adMarvelInterstitialAd);
		}
	}
}
