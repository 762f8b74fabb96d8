/*
 * Shows a full-screen WebView that opens a login page built from stored preferences plus the
 * device reference token, then reports the outcome to the calling activity. The page client keeps
 * all navigation inside the view and finishes with RESULT_OK or RESULT_CANCELED once a URL names
 * the success or cancel page. The lifecycle callbacks hide the background service's buttons while
 * the page is visible, and share the app-wide paused flag to decide whether onStop shows them
 * again.
 */
package com.taldevio.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.util.AppUtils;
import app.util.ServerSync;

import com.taldevio.lib.DRApp;
import com.flurry.android.FlurryAgent;
import com.nullwire.trace.ExceptionHandler;

public class PpWebView extends Activity {

	private WebView	ppWebView;
	DRApp app;
    SharedPreferences settings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DRApp) getApplication();
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		String pageUrl = ServerSync.buildLoginUrl(settings, "&drt="+Preferences.ppDeviceReferenceToken);
		
		ppWebView = new WebView(this);
		ppWebView.getSettings().setJavaScriptEnabled(true);
		setContentView(ppWebView);
		ppWebView.loadUrl(pageUrl);
		ppWebView.setWebViewClient(new InternalWebViewClient());
		ppWebView.requestFocus(View.FOCUS_DOWN);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		AppUtils.log("PpWebView onStart");
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
		ExceptionHandler.register(this, "http://www.vendor.example/voyager/crashtrace.php");
		if (app.bckgrService != null)
			app.bckgrService.hideButtons();
		app.paused = true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// onPause runs before onStop, so a normal leave reaches onStop with the flag false and the
		// buttons are shown again.
		app.paused = false;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		AppUtils.log("PpWebView onStop");
		FlurryAgent.onEndSession(this);
		if (!app.paused && app.bckgrService != null)
			app.bckgrService.showButtons();
		app.paused = false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		AppUtils.log("PpWebView onDestroy");
		if (ppWebView != null) {			
			ppWebView.destroy();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res;
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Back steps through page history first.
            if (ppWebView!= null && ppWebView.canGoBack()) {
            	ppWebView.goBack();
            	res = true;
            } else 
            if (ppWebView!= null) {
            	// With no history left, the first back press only drops the view reference and
            	// consumes the key; a second press finds it null and gets the default handling.
            	ppWebView = null;
            	res = true;
            } else {
            	res = super.onKeyDown(keyCode, event);
            }
		}
		else
			res = super.onKeyDown(keyCode, event);
		return res;
	}
	

    private class InternalWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
    		AppUtils.log("webview URL: "+url);
    		// Every URL loads into this same view; returning true stops the WebView from loading
    		// it a second time.
    		view.loadUrl(url);
        		
    		// This is a substring test, so the marker may appear anywhere in the URL, including
    		// the query string.
    		if (url.contains("pp_app_ok.php")) {
				setResult(Activity.RESULT_OK, new Intent());
				finish();
    		} else if (url.contains("pp_cancel.php")) {
				setResult(Activity.RESULT_CANCELED, new Intent());
				finish();
    		} else
        		return true;
    		return true;
        }
    }
}
