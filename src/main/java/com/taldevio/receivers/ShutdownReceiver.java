package com.taldevio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taldevio.lib.DRApp;

import p0.a_2;

import app.util.AppUtils;

public class ShutdownReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context c, Intent intent) {
		AppUtils.logDebug("ShutdownReceiver: " + intent.getAction());
		if (DRApp.debugMode)
			DRApp.returnToMain("com.taldevio.intent.action.STOP_APP");
		else
			a_2.b(c).d(new Intent("localbroadcast.stop_app_main"));
	}
}
