package com.taldevio.ads;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import fr.nghs.android.abd.AdBlockersDetector;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AdBlockerDetectorThread extends Thread {
    private final Context mContext;

    public AdBlockerDetectorThread(Context context) {
		mContext = context;
        start();
	}

    @Override
    public void run() {
        AdBlockersDetector abd = new AdBlockersDetector(mContext);
        AdBlockersDetector.Info info = new AdBlockersDetector.Info();
        if (abd.detectAdBlockers(info)) {
            FlurryAgent.onStartSession(mContext, "YOUR_FLURRY_API_KEY");
            Map<String, String> flurryParams = new HashMap<String, String>();
            flurryParams.put("country", Locale.getDefault().getDisplayCountry());
            flurryParams.put("method","" + info.method);
            flurryParams.put("details1",info.details1);
            flurryParams.put("details2",info.details2);
            FlurryAgent.onEvent("adBlocker", flurryParams);
            FlurryAgent.onEndSession(mContext);
        }
    }
}
