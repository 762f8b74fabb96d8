/*
 * Maps camera setting actions to stored preferences: focus modes for video and photo, and camera
 * modes. A focus mode is stored only if it appears in the list saved as a semicolon-separated
 * string under video_focus_vals or photo_focus_vals; otherwise it is only logged. Camera mode
 * actions are stored without any check. The preferences are committed and a local camera_mode
 * broadcast is sent after every action.
 */
package com.taldevio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.taldevio.lib.DRApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.AppUtils;

public class SettingsReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context c, Intent intent) 
	{
		DRApp application = (DRApp)c.getApplicationContext();
		if (application == null) {
			AppUtils.logDebug("no application context");
			return;
		}
			
		String action = intent.getAction();
		AppUtils.logDebug("settingsReceiver: " + action);
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
    	SharedPreferences.Editor editor = prefs.edit();
    	
		String videoFocusVals = prefs.getString("video_focus_vals", "");
		String photoFocusVals = prefs.getString("photo_focus_vals", "");
		// Example: a stored "auto;fixed" splits into "auto" and "fixed", so the FIXED action is
		// stored and INFINITY is logged as unsupported.
		String[] videoFocusDefs = videoFocusVals.split(";");
		String[] photoFocusDefs = photoFocusVals.split(";");
		List<String> videoFocusModes = new ArrayList<String>(Arrays.asList(videoFocusDefs));
		List<String> photoFocusModes = new ArrayList<String>(Arrays.asList(photoFocusDefs));
		
		// Video has six focus branches; photo has four, none for cont or cont_auto.
		if (action.equals("com.taldevio.video.focus.CONT")) {
			if (videoFocusModes.contains("cont")) 
				editor.putString("video_focus", "cont");
			else
				AppUtils.logDebug("not supported video focus: cont");
		} else if (action.equals("com.taldevio.video.focus.CONT_AUTO")) {
			if (videoFocusModes.contains("cont_auto"))
				editor.putString("video_focus", "cont_auto");
			else
				AppUtils.logDebug("not supported video focus: cont_auto");
		} else if (action.equals("com.taldevio.video.focus.INFINITY")) {
			if (videoFocusModes.contains("infinity"))
				editor.putString("video_focus", "infinity");
			else
				AppUtils.logDebug("not supported video focus: infinity");
		} else if (action.equals("com.taldevio.video.focus.AUTO")) {
			if (videoFocusModes.contains("auto"))
				editor.putString("video_focus", "auto");
			else
				AppUtils.logDebug("not supported video focus: auto");
		} else if (action.equals("com.taldevio.video.focus.EDOF")) {
			if (videoFocusModes.contains("edof"))
				editor.putString("video_focus", "edof");
			else
				AppUtils.logDebug("not supported video focus: edof");
		} else if (action.equals("com.taldevio.video.focus.FIXED")) {
			if (videoFocusModes.contains("fixed"))
				editor.putString("video_focus", "fixed");
			else
				AppUtils.logDebug("not supported video focus: fixed");
			
			
		} else if (action.equals("com.taldevio.photo.focus.INFINITY")) {
			if (photoFocusModes.contains("infinity"))
				editor.putString("photo_focus", "infinity");
			else
				AppUtils.logDebug("not supported photo focus: infinity");
		} else if (action.equals("com.taldevio.photo.focus.AUTO")) {
			if (photoFocusModes.contains("auto"))
				editor.putString("photo_focus", "auto");
			else
				AppUtils.logDebug("not supported photo focus: auto");
		} else if (action.equals("com.taldevio.photo.focus.EDOF")) {
			if (photoFocusModes.contains("edof"))
				editor.putString("photo_focus", "edof");
			else
				AppUtils.logDebug("not supported photo focus: edof");
		} else if (action.equals("com.taldevio.photo.focus.FIXED")) {
			if (photoFocusModes.contains("fixed"))
				editor.putString("photo_focus", "fixed");
			else
				AppUtils.logDebug("not supported photo focus: fixed");
		} else if (action.equals("com.taldevio.camera.AUTO")) {
			editor.putString("camera_mode", "auto");
		} else if (action.equals("com.taldevio.camera.DAYLIGHT")) {
			editor.putString("camera_mode", "day");
		} else if (action.equals("com.taldevio.camera.SUNNY")) {
			editor.putString("camera_mode", "sunny");
		} else if (action.equals("com.taldevio.camera.CLOUDY")) {
			editor.putString("camera_mode", "cloudy");
		} else if (action.equals("com.taldevio.camera.MOONLIGHT")) {
			editor.putString("camera_mode", "moon");
		} else if (action.equals("com.taldevio.camera.DARKNIGHT")) {
			editor.putString("camera_mode", "dark");
		} else if (action.equals("com.taldevio.camera.CITYNIGHT")) {
			editor.putString("camera_mode", "city");
		} else if (action.equals("com.taldevio.camera.CUSTOM")) {
			editor.putString("camera_mode", "personal");
		}
		// Commit and broadcast run for every action, unsupported and unknown ones included, so
		// listeners get the broadcast even when no value was put.
		editor.commit();
		LocalBroadcastManager.getInstance(c).sendBroadcast(new Intent("localbroadcast.camera_mode"));
	}
}
