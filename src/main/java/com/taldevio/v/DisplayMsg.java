/*
 * Shows a text screen chosen by the "id" extra: the about text, the issues text, a formatted
 * overlay answer, or, for any other id, the raw "DisplayMsg" extra, with links in the main text
 * made clickable. While the screen is in front it hides the overlay service's buttons through the
 * shared DRApp flags. On stop it shows them again only when no other screen of the app has hidden
 * them since.
 */
package com.taldevio.v;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nullwire.trace.ExceptionHandler;

import java.text.MessageFormat;

public class DisplayMsg extends Activity {
	DRApp app;

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        Bundle b = getIntent().getExtras();
    	if (b != null) {
    		app = (DRApp)getApplication();
    		
            setContentView(R.layout.display_msg);
            TextView msgText = (TextView)findViewById(R.id.msg_text);
            TextView msgTextEnd = (TextView)findViewById(R.id.msg_text_end);

            // When extras exist, the "id" extra must be present, since equals is called on it.
            String msgId = b.getString("id");
            if (msgId.equals("about")) {
            	setTitle(getText(R.string.About) + " (v.2.1.2)");
            	msgText.setText(R.string.about_text);
            	msgTextEnd.setText(R.string.about_text_end);
            } else if (msgId.equals("issues")) {
            	setTitle(getText(R.string.Issues));
            	msgText.setText(R.string.issues_text);
            	msgTextEnd.setText(R.string.issues_text_end);
            } else if (msgId.equals("ovrl_answer")) {
            	setTitle(getText(R.string.ovrl_question));
            	// MessageFormat puts the overlay menu label into the answer text's placeholder.
            	msgText.setText(MessageFormat.format(getString(R.string.ovrl_answer), 
            		getString(R.string.ff_file_cm_overlay)));
            } else {
            	setTitle(getText(R.string.Special_msg));
            	msgText.setText(b.getString("DisplayMsg"));
        	}

        	// Only the main text gets links; the end text stays plain.
        	Linkify.addLinks(msgText, Linkify.ALL);
        }
	}
	
    public void onStart() {
        super.onStart();

        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		ExceptionHandler.register(this, "http://crashreports.example/trace/crashtrace.php");

	  	// Marks that a screen of the app is in front, and onStop reads this mark before showing
	  	// the buttons again.
	  	if (app.mOverlayService != null) app.mOverlayService.hideButtons();
	  	app.hideBckgrBtns = true;
    }

    protected void onPause() {
        super.onPause();
        app.hideBckgrBtns = false;
    }

    protected void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);

        // The buttons come back only if hideBckgrBtns was cleared in the meantime: onPause clears
        // it, and a screen of the app that comes in front sets it again, so they stay hidden.
        if (!app.hideBckgrBtns && app.mOverlayService != null) {app.mOverlayService.showButtons();}
        // Cleared after the check, and stays false until the next onStart sets it.
        app.hideBckgrBtns = false;
    }
}
