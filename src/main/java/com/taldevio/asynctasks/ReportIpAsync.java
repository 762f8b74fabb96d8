package com.taldevio.asynctasks;

import android.os.AsyncTask;

import com.taldevio.lib.DRApp;
import com.taldevio.util.Helper;
import com.taldevio.util.NetworkHelper;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class ReportIpAsync extends AsyncTask<String, Void, String> {

	private String mReason;

	@Override
	protected String doInBackground(String... params) {
		mReason = (String) params[0];
		String responseIp = NetworkHelper.getIpAddress();
		return responseIp;
	}

	@Override
	protected void onPostExecute(String responseIp) {
		sendToFlurry(mReason, responseIp);
	}

	private void sendToFlurry(String reason, String ipAddress) {
		HashMap<String, String> eventMap = new HashMap<String, String>();
		eventMap.put("Reason", reason);
		eventMap
				.put("Id", Helper.getDeviceIdMd5(DRApp.getAppContext()));
		eventMap.put("IP", ipAddress);
		FlurryAgent.onEvent("PiratedCopy", eventMap);
	}
}
