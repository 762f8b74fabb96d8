/*
 * Stops the app on any received broadcast: through DRApp.returnToMain with the stop action in
 * background mode, otherwise through a local stop broadcast.
 */
package com.taldevio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taldevio.lib.DRApp;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.AppUtils;

public class ShutdownReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context c, Intent intent) {
		AppUtils.logDebug("ShutdownReceiver: " + intent.getAction());
		if (DRApp.backgroundMode)
			DRApp.returnToMain("com.taldevio.intent.action.STOP_APP");
		else
			LocalBroadcastManager.getInstance(c).sendBroadcast(new Intent("localbroadcast.stop_app_main"));
	}
}
