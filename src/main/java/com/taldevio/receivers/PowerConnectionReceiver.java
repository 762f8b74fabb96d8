/*
 * On a power broadcast, opens the app's main screen unless Voyager's main thread is already alive
 * or the auto_start_power preference is "no".
 */
package com.taldevio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.taldevio.activities.Voyager;
import com.taldevio.lib.DRApp;

import app.util.AppUtils;

public class PowerConnectionReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Thread mainThread = Voyager.mainThread;
		// A live main thread means the app already runs, so nothing is started.
		if (mainThread != null && mainThread.isAlive() ) {
			AppUtils.log("PowerConnectionReceiver: app already running");
			return;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String autoStartPower = prefs.getString("auto_start_power", Voyager.defaultAutoStartPower);
		// Any value other than "no" leads to a start.
		if (!autoStartPower.equals("no"))
			DRApp.returnToMain("android.intent.action.ACTION_POWER_CONNECTED");
	}
}
