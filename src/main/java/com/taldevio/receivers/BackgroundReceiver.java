/*
 * Dispatches incoming action strings that control background video, photo capture, the microphone,
 * on-screen buttons, push-triggered socket joins and shutdown. Each branch works on the shared
 * application object: its recordingState, bckgrService and status setters. With no recordingState
 * yet, start requests for video and photo go to DRApp.returnToMain with the action, while stop and
 * retain requests do nothing. Start and stop branches check the current state first, so a repeated
 * start or a stop with nothing running has no effect.
 */
package com.taldevio.receivers;

import app.socket.SocketClient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.taldevio.lib.DRApp;
import com.taldevio.services.UploadService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.AppUtils;

public class BackgroundReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context c, Intent intent) {
		// The cast to DRApp gives access to the shared recording state and background service.
		DRApp application = (DRApp) c.getApplicationContext();
		if (application == null) {
			AppUtils.logDebug("no application context");
			return;
		}
		String action = intent.getAction();
		AppUtils.logDebug("backgroundReceiver: " + action);
		if (action.equals("com.taldevio.background.START_FROM_PUSH")) {
			// handle push message
			String type = intent.getStringExtra("INTENT_EXTRA");
			// The first push type received becomes the initial type; later ones change the current
			// type and send a join over the socket.
			if (TextUtils.isEmpty(SocketClient.getInstance().getInitialType())) {
				SocketClient.getInstance().setInitialType(type);
			}
			else {
				AppUtils.logDebug("socket client type: " + SocketClient.getInstance().getInitialType() + " => " + type);
				SocketClient.getInstance().setCurrentType(type);
				SocketClient.getInstance().sendJoin();
				
			}
			// In background mode with a live service the socket service is started there;
			// otherwise the main screen is opened with this action.
			if (DRApp.backgroundMode && application.bckgrService != null) {
				application.bckgrService.startWebSocketService();
			} else {
				DRApp.returnToMain("com.taldevio.background.START_FROM_PUSH");
			}

		} else if (action.equals("com.taldevio.background.START_VIDEO")) {
			// With no recording state the request goes to the main screen; with one, capture
			// starts only if rescue is not already enabled.
			if (application.recordingState == null) {
				DRApp.returnToMain("com.taldevio.background.START_VIDEO");
			} else if (!application.recordingState.rescueEnabled) {
				application.recordingState.startVideoCapture(1);
			}
		} else if (action.equals("com.taldevio.background.STOP_VIDEO")) {
			if ((application.recordingState != null) && application.recordingState.rescueEnabled) {
				application.recordingState.stopVideoCapture(false);
				application.recordingState.showVideoNotif(false, false);
			}
		} else if (action.equals("com.taldevio.background.RETAIN_VIDEO")) {
			if (application.recordingState != null) {
				application.recordingState.rescueVideo(4);
			}
		} else if (action.equals("com.taldevio.background.PROTECT_VIDEO")) {
			// Same call as the retain branch.
			if (application.recordingState != null) {
				application.recordingState.rescueVideo(4);
			}
		} else if (action.equals("com.taldevio.background.START_PHOTO")) {
			if (application.recordingState == null) {
				DRApp.returnToMain("com.taldevio.background.START_PHOTO");
			} else if (!application.recordingState.recordingMode) {
				// The capture result, not the request, decides the photo status and button shown;
				// the notification is refreshed either way.
				if (application.recordingState.startPhotoCapture()) {
					application.setPhotoStatus(true);
					if (application.bckgrService != null)
						application.bckgrService.updatePhotoButton(true);
				} else{
					application.setPhotoStatus(false);
					if (application.bckgrService != null) {
						application.bckgrService.updatePhotoButton(false);
					}
				}
				application.recordingState.showVideoNotif(application.recordingState.rescueEnabled, false);
			}
		} else if (action.equals("com.taldevio.background.STOP_PHOTO")) {
			// Stops only while recording mode is on, then clears status and button and refreshes
			// the notification.
			if ((application.recordingState != null) && application.recordingState.recordingMode) {
				application.recordingState.stopPhotoCapture(false);
				application.setPhotoStatus(false);
				if (application.bckgrService != null)
					application.bckgrService.updatePhotoButton(false);
				application.recordingState.showVideoNotif(application.recordingState.rescueEnabled, false);
			}
		} else if (action.equals("com.taldevio.background.MIC_ON")) {
			application.flashEnabled = true;
			application.setMicStatus(true);
			// An active video is stopped and restarted after the mic status changes.
			if (application.recordingState != null && application.recordingState.videoActive) {
				application.recordingState.stopVideoRecording(7);
				application.recordingState.restartVideoCapture(true);
			}
			if (application.bckgrService != null) {
				application.bckgrService.updateMicIcon(true);
			}
		} else if (action.equals("com.taldevio.background.MIC_OFF")) {
			application.flashEnabled = true;
			application.setMicStatus(false);
			// Same restart as the MIC_ON branch, with the mic off.
			if (application.recordingState != null && application.recordingState.videoActive) {
				application.recordingState.stopVideoRecording(7);
				application.recordingState.restartVideoCapture(true);
			}
			if (application.bckgrService != null) {
				application.bckgrService.updateMicIcon(false);
			}
		} else if (action.equals("com.taldevio.background.BUTTONS_ON")) {
			// The buttons change and the status broadcast goes out only when the background
			// service exists.
			if (application.bckgrService != null) {
				application.bckgrService.showButtons();
				AppUtils.logDebug("sending broadcast: com.taldevio.status.BUTTONS_ON");
				c.sendBroadcast(new Intent("com.taldevio.status.BUTTONS_ON"));
			}
		} else if (action.equals("com.taldevio.background.BUTTONS_OFF")) {
			if (application.bckgrService != null) {
				application.bckgrService.hideButtons();
				AppUtils.logDebug("sending broadcast: com.taldevio.status.BUTTONS_OFF");
				c.sendBroadcast(new Intent("com.taldevio.status.BUTTONS_OFF"));
			}
		} else if (action.equals("com.taldevio.background.STOP_APP")) {
			// Four outcomes: a running upload selects the default stop action, otherwise the plain
			// stop; background mode routes it through returnToMain, foreground mode through a
			// local broadcast.
			if (UploadService.isRunning()) {
				if (DRApp.backgroundMode)
					DRApp.returnToMain("com.taldevio.intent.action.STOP_APP_DEFAULT");
				else
					LocalBroadcastManager.getInstance(c).sendBroadcast(new Intent("localbroadcast.stop_app_default"));
			} else {
				if (DRApp.backgroundMode)
					DRApp.returnToMain("com.taldevio.intent.action.STOP_APP");
				else
					LocalBroadcastManager.getInstance(c).sendBroadcast(new Intent("localbroadcast.stop_app_main"));
			}
		}
	}
}
