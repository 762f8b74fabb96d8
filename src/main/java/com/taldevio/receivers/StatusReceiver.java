/*
 * Answers status queries by broadcasting an ON or OFF action for video, photo, microphone or
 * button visibility, read from the application state at the time of the query. Video reports ON
 * when rescue is enabled, photo when recording mode is on, the mic when micEnabled is set, and
 * buttons when the background service exists and reports them visible. A missing recording state
 * or service counts as OFF. Unknown actions get no reply.
 */
package com.taldevio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taldevio.lib.DRApp;

import app.util.AppUtils;

public class StatusReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context c, Intent intent) {
		// Holds the reply action, which is logged before it is broadcast.
		String logText;
		DRApp application = (DRApp) c.getApplicationContext();
		if (application == null) {
			AppUtils.logDebug("no application context");
			return;
		}
		String action = intent.getAction();
		AppUtils.logDebug("statusReceiver: " + action);
		if (action.equals("com.taldevio.status.VIDEO")) {
			if ((application.recordingState != null) && application.recordingState.rescueEnabled) {
				logText = "com.taldevio.status.VIDEO_ON";
			} else {
				logText = "com.taldevio.status.VIDEO_OFF";
			}
			AppUtils.logDebug("sending broadcast: " + logText);
			c.sendBroadcast(new Intent(logText));
		} else if (action.equals("com.taldevio.status.PHOTO")) {
			if ((application.recordingState != null) && application.recordingState.recordingMode) {
				logText = "com.taldevio.status.PHOTO_ON";
			} else {
				logText = "com.taldevio.status.PHOTO_OFF";
			}
			AppUtils.logDebug("sending broadcast: " + logText);
			c.sendBroadcast(new Intent(logText));
		} else if (action.equals("com.taldevio.status.MIC")) {
			if (application.micEnabled) {
				logText = "com.taldevio.status.MIC_ON";
			} else {
				logText = "com.taldevio.status.MIC_OFF";
			}
			AppUtils.logDebug("sending broadcast: " + logText);
			c.sendBroadcast(new Intent(logText));
		} else if (action.equals("com.taldevio.status.BUTTONS")) {
			if (application.bckgrService != null && application.bckgrService.areButtonsVisible()) {
				logText = "com.taldevio.status.BUTTONS_ON";
			} else {
				logText = "com.taldevio.status.BUTTONS_OFF";
			}
			AppUtils.logDebug("sending broadcast: " + logText);
			c.sendBroadcast(new Intent(logText));
		}
	}
}
