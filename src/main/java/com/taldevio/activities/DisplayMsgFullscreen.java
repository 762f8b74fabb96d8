/*
 * Shows one of several full-screen text pages picked by the "id" extra, filling a shared title,
 * message and support-info layout and, for some app types, a rate button. onCreate chooses the
 * page, formats its text with MessageFormat and records whether web URLs should become clickable;
 * that is done once, at the end. onStart, onPause and onStop share the application's paused flag
 * with FileInfo and IntroActivity, so the background service's buttons stay hidden while moving
 * between these screens and return when they are left.
 */
package com.taldevio.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taldevio.lib.DRApp;
import com.taldevio.v.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.MessageFormat;

import app.ads3.Analytics;
import app.ads3.ButtonLayouts;
import app.ads3.ResourceIds;
import app.ads3.StringIds;

/**
 * Full-screen text page chosen by the "id" extra: "about", "issues", "ovrl_answer", "why_ads", or anything
 * else, which shows the "special_msg" extra. The activity closes at once if no id is given or DRApp.appType is still
 * -1.
 */
public class DisplayMsgFullscreen extends Activity {
	
	/**
	 * Read for the background service and the paused flag in the lifecycle methods. It stays null
	 * when onCreate finishes early, but finishing inside onCreate makes Android skip onStart and
	 * onStop, so those methods never read it.
	 */
	private DRApp app;
	private SharedPreferences prefs;
	
	/**
	 * setupRateButton is the only code here that makes this button visible or gives it a click
	 * action.
	 */
	private Button rateButton;
	
	/**
	 * Shows the rate button and wires it to log the given analytics event name, then open the
	 * store listing for this app's package name.
	 */
	private void setupRateButton(final String source) {
		rateButton.setVisibility(View.VISIBLE);
		rateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Analytics.logEvent(source, new Bundle());
				String appPackageName = getPackageName();
				try {
					// The market: link is tried first. If no installed app handles it,
					// startActivity throws ActivityNotFoundException and the web listing page is
					// opened instead.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
				} catch (android.content.ActivityNotFoundException e) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
				}
			}
		});
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		String displayId = getIntent().getStringExtra("id");
		// Without an id there is no page to build, so the activity closes before touching the
		// layout.
		if (displayId == null) {
			finish();
			return;
		}
		
		app = (DRApp)getApplication();
		// An appType of -1 closes the activity instead of building a page.
		if (DRApp.appType == -1) {
			finish();
			return;
		}
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		setContentView(ButtonLayouts.layoutDisplayMsg);
		boolean doLinkify = false;
		
		TextView title = (TextView)findViewById(StringIds.msgTitle);
		TextView msg = (TextView)findViewById(StringIds.msgText);
		// The white link colour applies to the URLs that Linkify adds at the end.
		msg.setLinkTextColor(Color.WHITE);
		
		TextView supportInfo = (TextView)findViewById(StringIds.msgSupportInfo);
		rateButton = (Button)findViewById(StringIds.rateButton);
		
		if (displayId.equals("about")) {
			
			title.setText(getText(ResourceIds.aboutTitle) + " (" + DRApp.appVersionName() + ")");
			supportInfo.setVisibility(View.INVISIBLE);
			FirebaseAnalytics.getInstance(this).setCurrentScreen(this, "About", null);
			
			// Every app type uses aboutFormat with one URL argument; the type picks that URL,
			// whether links become clickable and whether the rate button shows. Type 8 is the only
			// case that does neither. Types 4, 1, 6 and any unlisted value get the rate button.
			switch (DRApp.appType) {
			case 4:
				// MessageFormat puts the URL in place of {0}. A single quote in the resource
				// string starts a quoted section, so a literal apostrophe there must be doubled.
				msg.setText(MessageFormat.format(getString(ResourceIds.aboutFormat), "https://dashcam.example/voyager"));
				doLinkify = true;
				setupRateButton("rate_about");
				break;
			case 2:
				msg.setText(MessageFormat.format(getString(ResourceIds.aboutFormat), "https://dashcam.example/tracking"));
				doLinkify = true;
				break;
			case 1:
				msg.setText(MessageFormat.format(getString(ResourceIds.aboutFormat), "https://dashcam.example/voyager-pro"));
				doLinkify = true;
				setupRateButton("rate_about");
				break;
			case 8:
				msg.setText(MessageFormat.format(getString(ResourceIds.aboutFormat), "https://dashcam.example/voyager"));
				break;
			case 3:
				msg.setText(MessageFormat.format(getString(ResourceIds.aboutFormat), "http://www.navigation-partner.example"));
				doLinkify = true;
				break;
			case 5:
				msg.setText(MessageFormat.format(getString(ResourceIds.aboutFormat), "http://www.software-partner.example"));
				doLinkify = true;
				break;
			case 6:
				msg.setText(MessageFormat.format(getString(ResourceIds.aboutFormat), "http://fleet-partner.example"));
				doLinkify = true;
				setupRateButton("rate_about");
				break;
			case 7:
				msg.setText(MessageFormat.format(getString(ResourceIds.aboutFormat), "https://www.mobile-partner.example/device/?DVR"));
				doLinkify = true;
				break;
			default:
				msg.setText(MessageFormat.format(getString(ResourceIds.aboutFormat), "https://dashcam.example/voyager"));
				doLinkify = true;
				setupRateButton("rate_about");
				break;
			}
		}
		else {
			if (displayId.equals("issues")) {
				title.setText(getText(ResourceIds.issuesTitle));
				// issuesFormat takes four URL arguments, {0} to {3}, in this order.
				msg.setText(MessageFormat.format(getString(ResourceIds.issuesFormat), "https://dashcam.example/stats", "https://dashcam.example/voyager/faq", "https://dashcam.example/issues", "https://dashcam.example/voyager/special-versions"));
				supportInfo.setVisibility(View.VISIBLE);
				supportInfo.setText(ResourceIds.issuesButton);
				FirebaseAnalytics.getInstance(this).setCurrentScreen(this, "Issues", null);
			}
			else if (displayId.equals("ovrl_answer")) {
				// The answer names the file menu item that sends a clip to the overlay server.
				title.setText(getText(ResourceIds.ovrlQuestion));
				// The label comes from the syncLabel resource rather than being written into the
				// answer, so both show the same wording.
				msg.setText(MessageFormat.format(getString(ResourceIds.ovrlAnswer), getString(ResourceIds.syncLabel)));
				supportInfo.setVisibility(View.INVISIBLE);
			}
			else if (displayId.equals("why_ads")) {
				title.setText(getText(R.string.menu_why_ads));
				msg.setText(R.string.why_ads_text);
				supportInfo.setVisibility(View.INVISIBLE);
			}
			else {
				title.setText(getText(ResourceIds.specialMsgTitle));
				// Any id not matched above lands here, and the text comes from the caller's
				// special_msg extra.
				msg.setText(getIntent().getStringExtra("special_msg"));
				supportInfo.setVisibility(View.INVISIBLE);
			}
			// Every page other than about gets clickable links.
			doLinkify = true;
		}
		
		if (doLinkify) {
			try {
				// If link detection throws a NullPointerException, the page stays open with plain
				// text.
				Linkify.addLinks(msg, Linkify.WEB_URLS);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Setting paused here lets an activity that is stopping because this one came forward see
		// the flag as true.
		if (app.bckgrService != null) app.bckgrService.hideButtons();
		app.paused = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared on pause, so if no other screen starts before onStop, onStop sees false and
		// shows the buttons again.
		app.paused = false;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Android runs the old screen's onPause, then the new screen's onStart, then the old
		// screen's onStop. When another screen that sets paused in onStart comes forward, the flag
		// is true here and the buttons stay hidden.
		if (!app.paused) {
			if (app.bckgrService != null) app.bckgrService.showButtons();
		}
		app.paused = false;
	}

}
