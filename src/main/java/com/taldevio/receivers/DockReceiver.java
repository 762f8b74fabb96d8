/*
 * On leaving car or desk mode, broadcasts the app's stop action, but only when the auto_dock
 * preference, defaulting to Voyager's value, is on; other actions are only logged.
 */
package com.taldevio.receivers;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.taldevio.activities.Voyager;

import app.util.AppUtils;

public class DockReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context c, Intent intent) {
		String action = intent.getAction();
		AppUtils.logDebug("dockReceiver: " + action);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		boolean autoDock = prefs.getBoolean("auto_dock", Voyager.defaultAutoDock);
		// The preference is read on every call, so a change applies to the next mode exit.
		if (
				(UiModeManager.ACTION_EXIT_CAR_MODE.equals(action) ||
						UiModeManager.ACTION_EXIT_DESK_MODE.equals(action)) && autoDock) {
			// stop app
			c.sendBroadcast(new Intent("com.taldevio.intent.action.STOP_APP"));
		}
	}
}
