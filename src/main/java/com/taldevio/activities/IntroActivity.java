/*
 * Decides the first screen after launch. It requests the runtime permissions it needs, then routes
 * to camera selection, the main Voyager screen, or an intro page that can be turned off. onCreate
 * builds the permission list by API level and app type. onResume checks that list and moves on
 * only when nothing is missing; otherwise it makes a request, and onRequestPermissionsResult moves
 * on whatever was granted. showNextScreen is reached from both paths and finishes this activity
 * whenever it starts another.
 */
package com.taldevio.activities;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.taldevio.lib.DRApp;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import app.ads3.ButtonLayouts;
import app.ads3.ResourceIds;
import app.ads3.StringIds;
import app.util.AppUtils;
import ui.CameraSelectActivity;

public class IntroActivity extends androidx.appcompat.app.AppCompatActivity {
	
	private DRApp app;
	/**
	 * Once the permission result arrives, this flag makes showNextScreen skip the intro page and
	 * go straight to Voyager.
	 */
	private boolean permissionsHandled = false;
	/**
	 * Filled in onCreate. Inside onRequestPermissionsResult, the parameter of the same name hides
	 * this field.
	 */
	private List<String> permissions = new ArrayList<String>();
	
	/**
	 * Collects every listed, non-empty permission not yet granted and requests them all at once
	 * with code 10, returning false so the caller waits for the result. It returns true only when
	 * nothing is missing.
	 */
	private boolean checkPermissions() {
		List<String> missing = new ArrayList<String>();
		for (String p: permissions) {
			if (!TextUtils.isEmpty(p) && ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
				missing.add(p);
			}
		}
		if (!missing.isEmpty()) {
			AppUtils.logDebug("requesting permissions");
			String[] array = new String[missing.size()];
			array = missing.toArray(array);
			ActivityCompat.requestPermissions(this, array, 10);
			return false;
		}
		
		return true;
	}
	
	private void showNextScreen() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// For appType 1, camera selection replaces this activity until a camera_back preference
		// exists.
		if (DRApp.appType == 1 && !prefs.contains("camera_back")) {
			Intent intent = new Intent(this, CameraSelectActivity.class);
			startActivity(intent);
			finish();
			return;
		}
		
		// camera_back counts as true when absent. Because a permission result always takes this
		// branch, the intro page appears only when onResume found every permission already
		// granted.
		if (permissionsHandled || prefs.getBoolean("hideintro", false) || !prefs.getBoolean("camera_back", true)) {	
			Intent intent = new Intent(this, Voyager.class);
			startActivity(intent);
			finish();
		}
		else {
			// appType 5 never shows the intro page.
			if (DRApp.appType == 5) {
				startActivity(new Intent(this, Voyager.class));
				finish();
				return;
			}
			
			setContentView(ButtonLayouts.layoutIntro);
			
			TextView l1 = (TextView)findViewById(StringIds.introText);
			l1.setText(MessageFormat.format(getString(ResourceIds.introFormat), "https://dashcam.example/stats"));		
			l1.setLinkTextColor(Color.WHITE);
			try {
				// Links stay plain text for appType 8. A NullPointerException from Linkify is
				// logged and ignored.
				if (DRApp.appType != 8) Linkify.addLinks(l1, Linkify.WEB_URLS);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			
			final TextView hiddenWarn = (TextView)findViewById(StringIds.introHiddenWarn);
			final CheckBox hideIntro = (CheckBox)findViewById(StringIds.hideIntroCheck);
			
			Button c = (Button)findViewById(StringIds.introContinue);
			c.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// An invisible view receives no touches, so hiding the button at once stops a
					// second tap from starting Voyager again.
					v.setVisibility(View.INVISIBLE);
					hiddenWarn.setVisibility(View.VISIBLE);
					if (hideIntro.isChecked()) hideIntro();
					startActivity(new Intent(IntroActivity.this, Voyager.class));
					finish();
				}
			});
		}
	}
	
	/**
	 * Static so it can be called without this activity. It stores hideintro through the
	 * application context, and commit writes it before returning.
	 */
	public static void hideIntro() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DRApp.appContext());
		Editor e = prefs.edit();
		e.putBoolean("hideintro", true);
		e.commit();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		permissions.add(Manifest.permission.CAMERA);
		permissions.add(Manifest.permission.RECORD_AUDIO);
		permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
		// The storage permission depends on API level: write below 29, read from 29 to 32, and
		// none from 33, where the notification permission is requested instead.
		if (Build.VERSION.SDK_INT < 29) permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		else if (Build.VERSION.SDK_INT < 33) permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		// Bluetooth connect is requested from API 31 for every appType except 0.
		if (DRApp.appType != 0 && Build.VERSION.SDK_INT >= 31) permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
		
		if (Build.VERSION.SDK_INT >= 33) permissions.add(Manifest.permission.POST_NOTIFICATIONS);
		
		app = (DRApp)getApplication();
		app.configurePackage();
    }
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// grantedS collects the names that were not granted, only for the log. The flag is set
		// whether or not every permission was granted.
		if (requestCode == 10) {
			String grantedS = "";
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					if (!grantedS.equals("")) grantedS += ", ";
					grantedS += permissions[i];
				}
			}
			if (grantedS.equals("")) AppUtils.logDebug("all permissions granted");
			else AppUtils.logDebug("not granted permissions: " + grantedS);
			permissionsHandled = true;
		}
		// Runs for any request code, so the flow continues after any permission result.
		showNextScreen();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Checked on every resume, so returning from settings with permissions granted moves on
		// without waiting for a callback; the resume after the permission callback has moved on already.
		if (!isFinishing() && checkPermissions()) showNextScreen();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (app.bckgrService != null) app.bckgrService.hideButtons();
		app.paused = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Buttons return only if the paused flag was cleared before this stop. This activity has
		// no onPause of its own to clear it.
		if (!app.paused) {
			if (app.bckgrService != null) app.bckgrService.showButtons();
		}
		app.paused = false;
	}

}
