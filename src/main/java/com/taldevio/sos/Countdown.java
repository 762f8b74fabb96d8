/*
 * Counts down before an SOS and then sends it. It starts from the "countdown_from" milliseconds
 * and the "lat" and "lon" extras; MyCount ticks every second, storing the remaining time and
 * blinking the display, and either its onFinish or the activate button calls activateSOS, while
 * the cancel button stops the timer and closes. activateSOS closes the screen and runs
 * doInBackground on a new thread, which asks a server for a code using the e-mail settings and
 * coordinates, builds an SMS link from that code or from the raw coordinates, texts every saved
 * SMS contact and may place a phone call. The remaining time is kept across recreation so the
 * countdown resumes.
 */
package com.taldevio.sos;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taldevio.activities.Voyager;
import com.taldevio.lib.DRApp;
import com.taldevio.lib.R;
import com.flurry.android.FlurryAgent;
import com.nullwire.trace.ExceptionHandler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Countdown extends Activity {
	private static final String TAG = "Countdown";
    MediaPlayer soundPlayer;
    TextView activeExpl;
    TextView timeDisplay;
    Button activateButton;
    Button cancelButton;
    
    MyCount counter;
    /**
     * Zero means no countdown is running: onCreate then shows no layout, and activateSOS sets it
     * to zero.
     */
    long remainingMillis;
    boolean redColor = false;
    
    /**
     * Formatted coordinates; exactly zero becomes "0", otherwise five decimals with a '.' point,
     * e.g. 12.3456789 gives "12.34568" and 0.5 gives ".50000".
     */
    String latS;
    String lonS;
    
    DRApp app;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        app = (DRApp)getApplication();
        if (DRApp.appType == -1) {
        	this.finish();
        } else {
	        Bundle b = getIntent().getExtras();
	        if (b != null) {
	            remainingMillis = b.getLong("countdown_from");
	            double lat = b.getDouble("lat");
	            double lon = b.getDouble("lon");
	            DecimalFormat df = new DecimalFormat("####.00000", new DecimalFormatSymbols(Locale.US));
	            latS = lat == 0 ? "0" : df.format(lat);
	            lonS = lon == 0 ? "0" : df.format(lon);
	        }
	        
	        // Replaces the intent value, so a recreated screen resumes from the last tick; the
	        // coordinates are still taken from the intent.
	        if (savedInstanceState != null) {
	            remainingMillis = savedInstanceState.getLong("countdown_from");
	        }
	
	        if (remainingMillis != 0) {
		        setContentView(R.layout.countdown);
		        
		        timeDisplay = (TextView) findViewById(R.id.timer);
		        activeExpl = (TextView) findViewById(R.id.sos_active_expl);
		        
		        if (soundPlayer != null) {
		        	soundPlayer.setLooping(true);
		        	soundPlayer.start();
		        }
		        
		        activateButton = (Button) findViewById(R.id.activate_button);
		        activateButton.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		                activateSOS();
		            }
		        });
		        cancelButton = (Button) findViewById(R.id.cancel_button);
		        cancelButton.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		                counter.cancel();
		                if (soundPlayer != null) {
		                	soundPlayer.stop();
		                }
		                finish();
		            }
		        });
				
				// Ticks every 1000 ms, so onTick fires about once a second until onFinish.
				counter = new MyCount(remainingMillis, 1000);
				counter.start();
	        }
        }
    }

    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("countdown_from", remainingMillis);
	}

	@Override
    public void onStart() {
       super.onStart();
       FlurryAgent.onStartSession(this, DRApp.sFlurryKey);
       FlurryAgent.setReportLocation(false);
       ExceptionHandler.register(this, "http://www.vendor.example/voyager/crashtrace.php");
       if (app.bckgrService != null) {
       	app.bckgrService.hideButtons();
       }
       app.paused = true;
    }

    @Override
	protected void onPause() {
		super.onPause();
		app.paused = false;
	}

    @Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		if ((!app.paused) && (app.bckgrService != null)) {
			app.bckgrService.showButtons();
		}
		app.paused = false;
		if ((isFinishing()) && (soundPlayer != null)) {
			soundPlayer.stop();
        }
	}

    @Override
	protected void onDestroy() {
		// Cancels the timer so its onFinish cannot call activateSOS after the activity is gone.
		super.onDestroy();
		if (counter != null) {
			counter.cancel();
		}
	}
	
    public void activateSOS() {
    	// Zeroing remainingMillis and cancelling the timer keep a manual activation from firing
    	// again through onFinish or from restarting a countdown on recreation.
    	remainingMillis = 0;
    	counter.cancel();
        timeDisplay.setText("00:00");
        timeDisplay.setTextColor(Color.RED);
        activeExpl.setText(R.string.sos_active_started);
        activateButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        if (soundPlayer != null) {
        	soundPlayer.stop();
        }
        // The server call must not run on the main thread.
        new Thread() {
            @Override
            public void run() {
                doInBackground();
            }
        }.start();
        // The screen closes right away; the sending thread keeps running after it.
        finish();
    }

	private void doInBackground() {
		// Parameters default to empty strings and stay empty if encoding fails, so the request is
		// still sent.
		String ea = "";
		String es = "";
		String em = "";
		String un = "";
		String smsUrl = "http://vendor.example/SOS/";
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Countdown.this);
		try {
			un = URLEncoder.encode(settings.getString("taldevio_username", ""), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
		}
		
		String emailContactInfos = settings.getString("sos_email_contact_infos", "");
		// E-mail address, subject and text are sent only when e-mail contacts are saved.
		if (!emailContactInfos.equals("")) {
			try {
				ea = URLEncoder.encode(emailContactInfos, "UTF-8");
				es = URLEncoder.encode(settings.getString("sos_email_subj", Voyager.sosEmailSubjPrefDef), "UTF-8");
			    em = URLEncoder.encode(settings.getString("sos_email", Voyager.sosEmailPrefDef), "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
		}
		
		// Hash of the same e-mail contacts and coordinates that are sent in the query.
		String sh = md5(emailContactInfos + latS + lonS);
		String taldevioUrl = "http://www.vendor.example/sos/getcode.php?sh=" + sh +
				"&ea=" + ea + "&es=" + es + "&em=" + em + "&un=" + un + "&la=" + latS + "&lo=" + lonS;
		
		// Sends a POST with an empty body, since every value is in the URL, and reads the first
		// line of the reply as the code. Any failure, or a code shorter than 13 characters, ends
		// in the catch block.
		try {
			HttpURLConnection conn = (HttpURLConnection)new URL(taldevioUrl).openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setChunkedStreamingMode(1024*1000);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			
			dos.flush();
			dos.close();
			
			DataInputStream inStream = new DataInputStream(conn.getInputStream());
			
			String smsCode = inStream.readLine();
			inStream.close();
			
			if (smsCode.length() < 13) {
				throw new Exception();
			}
			
			smsUrl += smsCode;
		} catch (Exception e1) {
			// fall back to a plain GPS link when no code could be fetched
			smsUrl += "GPS/" + latS + ";" + lonS;
		}
		
		String smsContactInfos = settings.getString("sos_sms_contact_infos", "");
		if (!smsContactInfos.equals("")) {
			String smsContent = smsUrl + " " + settings.getString("sos_sms", Voyager.sosSmsPrefDef);
			// Splits on the same separator that ContactsList uses when saving, so each saved
			// number gets the same text: the link, a space, then the configured message.
			String[] phoneNumbers = smsContactInfos.split("#-#-#");
			for (int i = 0; i < phoneNumbers.length; i++) {
				this.sendSMS(phoneNumbers[i], smsContent);
			}
		}
		
		String sosPhoneNumber = settings.getString("sos_phone_call_number",
		        Voyager.sosPhoneCallNumberPrefDef);
		// The call is made only when enabled in settings; an empty number falls back to a fixed
		// one.
		if (settings.getBoolean("sos_phone_call", Voyager.sosPhoneCallPrefDef)) {
			if (sosPhoneNumber.length() > 0) {
				startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + sosPhoneNumber)));
			} else {
				startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:112")));
			}
		}
	}

	/**
	 * Timer whose callbacks run on the main thread, so they may touch the views directly.
	 */
	public class MyCount extends CountDownTimer{    	
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		
		@Override    
		public void onFinish() {    
			activateSOS();
		}    
		
		@Override    
		public void onTick(long millisUntilFinished) {
			remainingMillis = millisUntilFinished;
			if (redColor) {
				timeDisplay.setTextColor(Color.RED);
				redColor = false;
			} else {
				timeDisplay.setTextColor(Color.WHITE);
				redColor = true;
			}
			
			timeDisplay.setText(formatTime(millisUntilFinished));
		}
	}

	public String md5(String s) {
		// Appends a fixed suffix before hashing, then writes each digest byte via
		// Integer.toHexString; returns "" when MD5 is unavailable.
		s += "SOS_HASH_SALT_PLACEHOLDER";
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();
			
			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
			}
			
			return hexString.toString();
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	private void sendSMS(String phoneNumber, String message) {
		String sendMessage = message;
		// Keeps only the first 160 characters and sends them as a single text with no sent or
		// delivery callbacks.
		if (message.length() > 160) {
			sendMessage = message.substring(0, 160);
		}
		SmsManager sms = SmsManager.getDefault();
		sms.sendTextMessage(phoneNumber, null, sendMessage, null, null);
	}

	public String formatTime(long millis) {
		String output, secondsD, minutesD;
		
		// Example: 125000 ms gives 125 s, that is 2 min 5 s, shown as "02:05"; minutes wrap at 60,
		// so 3725000 ms also shows "02:05".
		long seconds = millis / 1000;
		long minutes = seconds / 60;
		
		seconds     = seconds % 60;
		minutes     = minutes % 60;
		
		secondsD = String.valueOf(seconds);
		minutesD = String.valueOf(minutes);
		
		if(seconds < 10){
			secondsD = "0" + seconds;
		}
		if(minutes < 10){
			minutesD = "0" + minutes;
		}
		
		output = minutesD + ":" + secondsD;
		
		return output;
	}
}
