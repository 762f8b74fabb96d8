/*
 * Plays one recorded video full screen in landscape and overlays, once per second, the recording
 * time, speed, elevation and coordinates stored for that file in the app database. onCreate looks
 * the file up by name and calls displayVideo, which loads the semicolon-separated per-second
 * sequences, parses the start time from the file name and starts the one-second HANDLER_EACH_SEC
 * tick on viewHandler. The corner arrow buttons and onCompletion call fetchNextFile relative to
 * the shared fileTimestamp, then reuse displayVideo for the file found. viewHandler also resets
 * the colour of a flashed button and, three seconds after each load, shows only the arrows that
 * have a neighbouring file.
 */
package com.taldevio.v;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.flurry.android.FlurryAgent;
import com.nullwire.trace.ExceptionHandler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Registered as both completion and error listener of the VideoView in displayVideo, so finishing
 * a clip drives automatic advance.
 */
public class VideoPlay extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	VideoView mVideo;
	SharedPreferences settings;
	DRApp app;
	Toast mToast;

	Resources mResources;
	TextView leftTitle;
	TextView rightTitle;
	ImageView speedImg;
	TextView speedValue;
	TextView speedUnit;
	TextView timeText;
	TextView elevText;
	TextView latText;
	TextView lonText;

	SimpleDateFormat sdf;
	Calendar timeCal;
	int yearCal;
	int monthCal;
	int dayCal;
	int hourCal;
	int minCal;
	int secCal;

	String speedPref;
	String[] speedSeq;
	String timePref;
	String elevPref;
	String[] elevSeq;
	String gpsPref;
	String[] latSeq;
	String[] lonSeq;
	String unitPref;

	/**
	 * Timestamp of the file now playing; every neighbour query is relative to it, so it must be
	 * updated before each new file loads.
	 */
	Long fileTimestamp;
	/**
	 * Filter used by the bottom arrows; "files_all" and "files_video" leave those arrows without
	 * click listeners.
	 */
	String viewMode;
	/**
	 * Last arrow pressed, which decides whether onCompletion follows the timeline or the current
	 * filter; it starts as HANDLER_RIGHT_TOP.
	 */
	int previousButtonHandler;
	/**
	 * File name whose first 14 characters are parsed by displayVideo as year, month, day, hour,
	 * minute and second.
	 */
	String rawFileName;

	/**
	 * The four button codes double as message codes: after a button is flashed yellow, the message
	 * with the same code turns it back to black.
	 */
	static final int HANDLER_LEFT_TOP = 1;
	static final int HANDLER_LEFT_BOTTOM = 2;
	static final int HANDLER_RIGHT_TOP = 3;
	static final int HANDLER_RIGHT_BOTTOM = 4;
	static final int HANDLER_BUTTONS = 5;
	static final int HANDLER_EACH_SEC = 6;
	static final int HANDLER_BCKGR = 7;

	private final Handler viewHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case HANDLER_LEFT_TOP:
					ImageButton arrowLeftTop = (ImageButton)findViewById(R.id.arrow_left_top);
					arrowLeftTop.setBackgroundColor(Color.BLACK);
					break;
				case HANDLER_LEFT_BOTTOM:
					ImageButton arrowLeftBottom = (ImageButton)findViewById(R.id.arrow_left_bottom);
					arrowLeftBottom.setBackgroundColor(Color.BLACK);
					break;
				case HANDLER_RIGHT_TOP:
					ImageButton arrowRightTop = (ImageButton)findViewById(R.id.arrow_right_top);
					arrowRightTop.setBackgroundColor(Color.BLACK);
					break;
				case HANDLER_RIGHT_BOTTOM:
					ImageButton arrowRightBottom = (ImageButton)findViewById(R.id.arrow_right_bottom);
					arrowRightBottom.setBackgroundColor(Color.BLACK);
					break;
				case HANDLER_BUTTONS:
					hideShowButtons();
					break;
				case HANDLER_EACH_SEC:
					// Both values are truncated to whole seconds, so a 95400 ms clip shows a
					// length of 95.
					int videoLengthSec = mVideo.getDuration() / 1000;
					int currentVideoPositionSec = mVideo.getCurrentPosition() / 1000;
					if (currentVideoPositionSec < 0){
						currentVideoPositionSec = 0;
					}
					rightTitle.setText(Helper.getFormattedVideoLength(currentVideoPositionSec) + " / " + Helper.getFormattedVideoLength(videoLengthSec));
					// The calendar is reset to the start time on every tick before adding the
					// offset, so the offset never accumulates; 75 seconds into a clip adds exactly
					// 75 to the parsed start.
					if (!timePref.equals("no")){
						timeCal.set(yearCal,monthCal,dayCal,hourCal,minCal,secCal);
						timeCal.add(Calendar.SECOND, currentVideoPositionSec);
						timeText.setText(sdf.format(timeCal.getTime()));
					}
					
					// Only speedSeq's length is checked, so the other three sequences are read at
					// the same index and are expected to hold one entry per second too.
					if (speedSeq != null && speedSeq.length > currentVideoPositionSec){
						showSpeed(speedSeq[currentVideoPositionSec]);
						showElev(elevSeq[currentVideoPositionSec]);
						showLatLon(latSeq[currentVideoPositionSec], lonSeq[currentVideoPositionSec]);
					}else{
						showSpeed("-");
						showElev("-");
						showLatLon("-","-");
					}
					// Each tick schedules the next, keeping a single one-second chain alive until
					// onStop removes it.
					viewHandler.sendMessageDelayed(viewHandler.obtainMessage(HANDLER_EACH_SEC), 1000L);
					break;
				default:
					super.handleMessage(msg);
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Helper.writeDebug("VideoPlay onCreate", null);
		// Orientation is requested before the content view is set so the overlay is laid out for
		// landscape.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.video_play);
		
		Bundle b = getIntent().getExtras();
		// Without a file name there is nothing to play, so the activity closes; the rest of
		// onCreate is skipped and app stays unset.
		if (b == null || b.getString("rawFileName") == null){
		    finish();
		}else{
	        app = ((DRApp)getApplication());
			rawFileName = b.getString("rawFileName");
		    Cursor dbCursor = null;
		    try {
		        // A lookup failure is logged and treated the same as an empty result below.
		        dbCursor = app.mDbAdapter.fetchByName(rawFileName);
		    } catch (NullPointerException e){
		        Helper.writeDebug("null pointer: " + e.getMessage(), app);
		    }
	
		    if (dbCursor == null || dbCursor.getCount() == 0){
		        Helper.writeDebug("file not found for video play: " + rawFileName, app);
		        finish();
		    }else{
				viewMode = b.getString("viewMode");
				if (viewMode == null)
					viewMode = "files_all";
		        // The cursor is read at its current position, so fetchByName is expected to return
		        // it already on the matching row.
		        long fileId = dbCursor.getLong(dbCursor.getColumnIndex("fileId"));
		        String filePath = dbCursor.getString(dbCursor.getColumnIndex("filePath"));
		        fileTimestamp = dbCursor.getLong(dbCursor.getColumnIndex("timestamp"));

			settings = PreferenceManager.getDefaultSharedPreferences(this);
			mResources = getResources();
			// Starting on the top-right value makes automatic advance follow the full timeline
			// until a bottom arrow is used.
			previousButtonHandler = HANDLER_RIGHT_TOP;

			leftTitle = (TextView)findViewById(R.id.left_title);
			rightTitle = (TextView)findViewById(R.id.right_title);
			speedImg = (ImageView)findViewById(R.id.speed_img);
			speedValue = (TextView)findViewById(R.id.speed_value);
			speedUnit = (TextView)findViewById(R.id.speed_unit);
			timeText = (TextView)findViewById(R.id.time_text);
			elevText = (TextView)findViewById(R.id.elev_text);
			latText = (TextView)findViewById(R.id.lat_text);
			lonText = (TextView)findViewById(R.id.lon_text);
			
			timeCal = Calendar.getInstance();
			String dateFormatPref = settings.getString("date_format", Voyager.dateFormatPrefDef);
			// The user's date pattern is combined with a fixed 24-hour clock, so only the date
			// part is configurable.
			sdf = new SimpleDateFormat (dateFormatPref+" HH:mm:ss");
			
			leftTitle.setText(Helper.getFormattedTimestamp(rawFileName, "file", settings));

			displayVideo(fileId, filePath+"/"+rawFileName);

				// Arrows start hidden and hideShowButtons reveals the usable ones after three
				// seconds.
				hideButtons();
				viewHandler.sendMessageDelayed(viewHandler.obtainMessage(HANDLER_BUTTONS), 3000L);

				ImageButton arrowLeftTop = (ImageButton)findViewById(R.id.arrow_left_top);
				arrowLeftTop.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showNextFile(HANDLER_LEFT_TOP, "files_all");
					}
				});
	
				ImageButton arrowRightTop = (ImageButton)findViewById(R.id.arrow_right_top);
				arrowRightTop.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showNextFile(HANDLER_RIGHT_TOP, "files_all");
					}
				});

				// The filtered arrows are wired only for views narrower than all files or all
				// videos; otherwise they keep no listener and stay hidden by hideShowButtons.
				if (!viewMode.equals("files_all") && !viewMode.equals("files_video")){
					ImageButton arrowLeftBottom = (ImageButton)findViewById(R.id.arrow_left_bottom);
					arrowLeftBottom.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showNextFile(HANDLER_LEFT_BOTTOM, viewMode);
						}
					});
	
					ImageButton arrowRightBottom = (ImageButton)findViewById(R.id.arrow_right_bottom);
					arrowRightBottom.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showNextFile(HANDLER_RIGHT_BOTTOM, viewMode);
						}
					});
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		ExceptionHandler.register(this, "http://crashtrace.example/crashtrace.php");

        // Recording is stopped before playback; the notice is shown only when video was actually
        // recording.
        if (app.mCamRec.mVideoOn){
			showToast(R.string.notif_video_stop, Toast.LENGTH_LONG);
        }
        
	    app.mCamRec.stopVideoPhoto();

		if (app.mOverlayService != null){
            app.mOverlayService.hideButtons();
        }
	    // Set here and cleared in onPause; onStop re-shows the overlay buttons only while it is
	    // still false, so a screen that sets it in its own onStart before this onStop keeps them
	    // hidden.
	    app.hideBckgrBtns = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		Helper.writeDebug("VideoPlay onResume", app);
		// Removing pending ticks first stops displayVideo's chain and this one from running side
		// by side.
		viewHandler.removeMessages(HANDLER_EACH_SEC);
		viewHandler.sendMessageDelayed(viewHandler.obtainMessage(HANDLER_EACH_SEC), 1*1000L);
		
		// Preferences are re-read on every resume so changes made elsewhere apply when the user
		// returns; the tick handler reads these fields.
		unitPref = settings.getString("unit", Voyager.unitPrefDef);
		  speedPref = settings.getString("video_speed", Voyager.videoSpeedPrefDef);
		// "wb" shows a speed image behind the value, "wtb" a rounded translucent box on the value,
		// and anything else a bare value.
		if (speedPref.equals("wb")){
			speedImg.setImageResource(R.drawable.speed_bckgr);
			speedValue.setBackgroundColor(android.R.color.transparent);
		}else if (speedPref.equals("wtb")){
			speedImg.setImageResource(R.drawable.empty);
			speedValue.setBackgroundDrawable(Helper.getRoundedBckgr("tl", 0x99FFFFFF));
		}else{
			speedImg.setImageResource(R.drawable.empty);
			speedValue.setBackgroundColor(android.R.color.transparent);
		}
		timePref = settings.getString("video_time", Voyager.videoTimePrefDef);
		Helper.formatDisplayText(timeText, timePref,"tc", 0x99FFFFFF);

		elevPref = settings.getString("video_elev", Voyager.videoElevPrefDef);
		Helper.formatDisplayText(elevText, elevPref,"tr", 0x99FFFFFF);

		gpsPref = settings.getString("video_gps", Voyager.videoGpsPrefDef);
		Helper.formatDisplayText(latText, gpsPref,"bl", 0x66000000);
		Helper.formatDisplayText(lonText, gpsPref,"br", 0x66000000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Helper.writeDebug("VideoPlay onPause", app);
		// Clearing the flag lets onStop bring the overlay buttons back unless another screen sets
		// it first.
		app.hideBckgrBtns = false;
	}

	@Override
	protected void onStop(){
		super.onStop();
		Helper.writeDebug("VideoPlay onStop", app);
		// Stops the per-second chain so no overlay updates run while the activity is not visible.
		viewHandler.removeMessages(HANDLER_EACH_SEC);

		FlurryAgent.onEndSession(this);

		if (!app.hideBckgrBtns && app.mOverlayService != null){
            app.mOverlayService.showButtons();
        }
		app.hideBckgrBtns = false;
	}

	/**
	 * Display video
	 */
	public void displayVideo(long fileId, String fileNamePath){
		// Called on first load and again for each neighbour file; it reuses the same VideoView
		// each time.
		Helper.writeDebug("displayVideo: " + fileNamePath, app);
		mVideo = (VideoView) findViewById(R.id.video_surface);

		// Sequences are cleared first and only filled when the new row has them. A file without GPS
		// data shows dashes.
		speedSeq = null;
		elevSeq = null;
		latSeq = null;
		lonSeq = null;
		// Sequences come from a second query by id, separate from the lookup used to find the
		// file.
		Cursor dbCursor = app.mDbAdapter.fetch(fileId);
		if (dbCursor != null && dbCursor.getCount() > 0) {
		      String speedSeqS = dbCursor.getString(dbCursor.getColumnIndex("speedSeq"));
		      if (speedSeqS != null && speedSeqS.length() > 0){
		          // Each string holds one semicolon-separated value per second of video;
		          // "50;52;55" gives three entries for seconds 0 to 2.
		          speedSeq = speedSeqS.split(";");
		      }

		      String elevSeqS = dbCursor.getString(dbCursor.getColumnIndex("elevSeq"));
		      if (elevSeqS != null && elevSeqS.length() > 0){
		          elevSeq = elevSeqS.split(";");
		      }

		      String latSeqS = dbCursor.getString(dbCursor.getColumnIndex("latSeq"));
		      if (latSeqS != null && latSeqS.length() > 0){
		          latSeq = latSeqS.split(";");
		      }

		      String lonSeqS = dbCursor.getString(dbCursor.getColumnIndex("lonSeq"));
		      if (lonSeqS != null && lonSeqS.length() > 0){
		          lonSeq = lonSeqS.split(";");
		      }
        }
		// The start time comes from the name, not the database timestamp; a name that is shorter
		// or not numeric throws here.
		yearCal = Integer.valueOf(rawFileName.substring (0,4));
		// Calendar months are zero-based, so "07" in characters five and six becomes 6.
		monthCal = (Integer.valueOf(rawFileName.substring(4,6))-1);
		dayCal = Integer.valueOf(rawFileName.substring(6,8));
		hourCal = Integer.valueOf(rawFileName.substring(8,10));
		minCal = Integer.valueOf(rawFileName.substring(10,12));
		secCal = Integer.valueOf(rawFileName.substring(12,14));

		Helper.writeDebug("sec handler removed in displayVideo", app);
		// Restarts the tick so the overlay begins one second after the new file loads instead of
		// following the previous file's schedule.
		viewHandler.removeMessages(HANDLER_EACH_SEC);
		viewHandler.sendMessageDelayed(viewHandler.obtainMessage(HANDLER_EACH_SEC), 1*1000L);
		
		mVideo.setVideoPath(fileNamePath);
		
        MediaController mVideoController = new MediaController(this);
        mVideo.setMediaController(mVideoController);
		
		mVideo.requestFocus();

		// Listeners are attached right after start; completion is reported only when playback
		// ends, so this order still catches it.
		mVideo.start();
		mVideo.setOnCompletionListener(this);
		mVideo.setOnErrorListener(this);
	}

	/**
	 * Open next video (file)
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// The filter, messages and flashed arrow default to the bottom row and switch to the
		// timeline when the last arrow pressed was a top one.
		String viewModeNext = viewMode;
		int toastMsg = R.string.view_next;
		int toastMsgNo = R.string.view_novideo_next;

		if (previousButtonHandler == HANDLER_LEFT_TOP || previousButtonHandler == HANDLER_RIGHT_TOP){
			viewModeNext = "files_all";
			toastMsg = R.string.view_next_timeline;
			toastMsgNo = R.string.view_novideo_next_timeline;
			ImageButton imgBut = (ImageButton)findViewById(R.id.arrow_right_top);
			imgBut.setBackgroundColor(Color.YELLOW);
			viewHandler.sendMessageDelayed(viewHandler.obtainMessage(HANDLER_RIGHT_TOP), 1*500L);
		} else {
			ImageButton imgBut = (ImageButton)findViewById(R.id.arrow_right_bottom);
			imgBut.setBackgroundColor(Color.YELLOW);
			viewHandler.sendMessageDelayed(viewHandler.obtainMessage(HANDLER_RIGHT_BOTTOM), 1*500L);
		}

		Cursor dbCursor = null;
		// Loops until a file that exists on storage is displayed or no further file is found; a
		// displayed file leaves a non-empty cursor, which ends the loop.
		while (dbCursor == null || dbCursor.getCount() == 0){
			dbCursor = app.mDbAdapter.fetchNextFile("video", "right", viewModeNext, fileTimestamp);
			if (dbCursor == null || dbCursor.getCount() == 0){
				showToast(toastMsgNo, Toast.LENGTH_LONG);
				break;
			}

			long fileId = dbCursor.getLong(dbCursor.getColumnIndex("fileId"));
			// The timestamp is advanced before the existence check, so the next query after
			// skipping a missing file starts beyond it instead of returning it again.
			fileTimestamp = dbCursor.getLong(dbCursor.getColumnIndex("timestamp"));
			rawFileName = dbCursor.getString(dbCursor.getColumnIndex("fileName"));
			String fileNamePath = dbCursor.getString(dbCursor.getColumnIndex("filePath"))+"/"+rawFileName;

		    File fOnCard = new File(fileNamePath);
			// A row whose file is gone from the card is skipped; clearing the cursor keeps the
			// loop running.
			if (!fOnCard.exists()){
				// file is missing on the card, skip to the next one
				dbCursor.close();
				dbCursor = null;
				continue;
			}

			leftTitle.setText(Helper.getFormattedTimestamp(rawFileName, "file", settings));
			displayVideo(fileId, fileNamePath);

			hideButtons();
			viewHandler.sendMessageDelayed(viewHandler.obtainMessage(HANDLER_BUTTONS), 3000L);

			showToast(toastMsg, Toast.LENGTH_SHORT);
		}

		// Closes either the cursor of the file now playing or the empty result that ended the
		// search.
		if (dbCursor != null)
			dbCursor.close();
		}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Helper.writeDebug("MediaPlayer onError: " + what + ", " + extra, app);
		// Returning false reports the error as not handled, leaving the VideoView's own error
		// handling in place after it is logged.
		return false;
	}

	/**
	 * Show speed
	 */
	private void showSpeed(String st){
		    // With the "no" preference the speed fields are left untouched.
		    if (!speedPref.equals("no")){
		    	if (st.equals("-")){
		    		st = "---";
		    	}else if (!unitPref.equals("m")){
		    		try {
		    			// Stored speed is converted for non-metric units; 100 becomes
		    			// round(62.137...) = 62 mph, and a non-numeric value shows "---".
		    			st = "" + (Math.round(0.621371192*Integer.parseInt(st)));
		    		}catch (NumberFormatException  e) {
		    			st = "---";
		    		}
		    	}
				speedValue.setText(st);
				if (unitPref.equals("m")){
					speedUnit.setText("km/h");
				}else{
					speedUnit.setText("mph");
				}
	    }
	}

	/**
	 * Show speed
	 */
	private void showSpeedBen(String st){
		    // Variant of showSpeed that, besides km/h and mph, shows knots for the "yd" unit.
		    if (!speedPref.equals("no")){
		    	if (st.equals("-")){
		    		st = "---";
		    	}else{
				    if (unitPref.equals("ft")){
			    		try {
			    			st = "" + (Math.round(0.621371192*Integer.parseInt(st)));
			    		}catch (NumberFormatException  e) {
			    			st = "---";
			    		}
				    }
				    if (unitPref.equals("yd")){
			    		try {
			    			// Truncates to one decimal via scaling; 36 gives 19.455..., 194 after
			    			// scaling and truncation, then 19.4.
			    			double knotSpeed = (Integer.parseInt(st)/1.8504);
			    			int temp = (int)(knotSpeed * Math.pow(10,1));
                double roundedKnotSpeed = temp / Math.pow(10,1);
			    			st = "" + roundedKnotSpeed;
			    		}catch (NumberFormatException  e) {
			    			st = "---";
			    		}
				    }
		    	}
				speedValue.setText(st);
				if (unitPref.equals("m")){
					speedUnit.setText("km/h");
				}else if (unitPref.equals("ft")){
					speedUnit.setText("mph");
				}else{
					speedUnit.setText("kn");
				}
	    }
	}

	/**
	 * Show elevation
	 */
	private void showElev(String st){
	    // Stored elevation is taken as whole metres and converted per unit preference; the unit
	    // code itself is printed as the suffix.
	    if (!elevPref.equals("no")){
	    	if (st.equals("-")){
	    		st = "---";
	    	}else{
	    		try {
					// 100 becomes 328 for "ft" and round(109.36) = 109 for "yd"; any other unit
					// keeps the stored number.
					if (unitPref.equals("ft")){ //Feet
						st = ""+(Math.round(3.28*Integer.parseInt(st)));
					}else if (unitPref.equals("yd")){ //Yard
						st = ""+(Math.round(1.0936*Integer.parseInt(st)));
					}
	    		}catch (NumberFormatException  e) {
	    			st = "---";
				}
	    	}
	    	elevText.setText(st+" "+unitPref);
	    }
	}
	
	/**
	 * Show lat and lon
	 */
	private void showLatLon(String lat, String lon){
	    if (!gpsPref.equals("no")){
	    	// A coordinate stored as "0" is shown as a dash.
	    	if (lat.equals("0")){
	    		lat = "-";
	    	}
	    	if (lon.equals("0")){
	    		lon = "-";
	    	}

	    	latText.setText(getText(R.string.lat)+": "+lat);
	    	lonText.setText(getText(R.string.lon)+": "+lon);
	    }
	}

	/**
	 * Handles all four arrows: the code picks the button to flash, the direction and the messages,
	 * while viewModeNext selects the timeline or the filtered list.
	 */
	private void showNextFile(int handler, String viewModeNext){
		int toastMsg = R.string.view_next;
		int toastMsgNo = R.string.view_novideo_next;
		String dir = "";
		ImageButton imgBut = null;

		switch (handler){
			case HANDLER_LEFT_TOP:
				imgBut = (ImageButton)findViewById(R.id.arrow_left_top);
				toastMsg = R.string.view_previous_timeline;
				toastMsgNo = R.string.view_novideo_previous_timeline;
				dir = "left";
				break;
			case HANDLER_LEFT_BOTTOM:
				imgBut = (ImageButton)findViewById(R.id.arrow_left_bottom);
				toastMsg = R.string.view_previous;
				toastMsgNo = R.string.view_novideo_previous;
				dir = "left";
				break;
			case HANDLER_RIGHT_TOP:
				imgBut = (ImageButton)findViewById(R.id.arrow_right_top);
				toastMsg = R.string.view_next_timeline;
				toastMsgNo = R.string.view_novideo_next_timeline;
				dir = "right";
				break;
			case HANDLER_RIGHT_BOTTOM:
				imgBut = (ImageButton)findViewById(R.id.arrow_right_bottom);
				toastMsg = R.string.view_next;
				toastMsgNo = R.string.view_novideo_next;
				dir = "right";
				break;
			default:
				return;
		}

		// The button flashes yellow and viewHandler resets it after half a second using the same
		// code.
		imgBut.setBackgroundColor(Color.YELLOW);
		viewHandler.sendMessageDelayed(viewHandler.obtainMessage(handler), 1*500L);
		// Remembered so a clip that finishes afterwards keeps advancing along the row last used.
		previousButtonHandler = handler;

		// Unlike onCompletion, this plays whatever row is found without checking that the file is
		// still on storage.
		Cursor dbCursor = app.mDbAdapter.fetchNextFile("video", dir, viewModeNext, fileTimestamp);
		if (dbCursor == null || dbCursor.getCount() == 0){
			showToast(toastMsgNo, Toast.LENGTH_LONG);
		}else{
			long fileId = dbCursor.getLong(dbCursor.getColumnIndex("fileId"));
			fileTimestamp = dbCursor.getLong(dbCursor.getColumnIndex("timestamp"));
			String filePath = dbCursor.getString(dbCursor.getColumnIndex("filePath"));
			rawFileName = dbCursor.getString(dbCursor.getColumnIndex("fileName"));

			leftTitle.setText(Helper.getFormattedTimestamp(rawFileName, "file", settings));

			displayVideo(fileId, filePath+"/"+rawFileName);

			hideButtons();
			viewHandler.sendMessageDelayed(viewHandler.obtainMessage(HANDLER_BUTTONS), 3000L);

			showToast(toastMsg, Toast.LENGTH_SHORT);
		}

		if (dbCursor != null)
			dbCursor.close();
	}

	/**
	 * Only the images are cleared; the buttons stay clickable while empty.
	 */
	private void hideButtons(){
		ImageButton imgBut = (ImageButton)findViewById(R.id.arrow_left_top);
		imgBut.setImageResource(R.drawable.empty);

		imgBut = (ImageButton)findViewById(R.id.arrow_right_top);
		imgBut.setImageResource(R.drawable.empty);

		imgBut = (ImageButton)findViewById(R.id.arrow_left_bottom);
		imgBut.setImageResource(R.drawable.empty);

		imgBut = (ImageButton)findViewById(R.id.arrow_right_bottom);
		imgBut.setImageResource(R.drawable.empty);
	}

	/**
	 * Runs three seconds after each load and shows an arrow only where a neighbouring video exists
	 * in that direction, so each arrow costs one database query.
	 */
	private void hideShowButtons(){
		ImageButton imgBut = (ImageButton)findViewById(R.id.arrow_left_top);
		Cursor dbCursor = app.mDbAdapter.fetchNextFile("video", "left", "files_all", fileTimestamp);
		if (dbCursor == null || dbCursor.getCount() == 0){
			imgBut.setImageResource(R.drawable.empty);
		}else{
			imgBut.setImageResource(R.drawable.arrow_left_top);
		}
		if (dbCursor != null)
			dbCursor.close();

		imgBut = (ImageButton)findViewById(R.id.arrow_right_top);
		dbCursor = app.mDbAdapter.fetchNextFile("video", "right", "files_all", fileTimestamp);
		if (dbCursor == null || dbCursor.getCount() == 0){
			imgBut.setImageResource(R.drawable.empty);
		}else{
			imgBut.setImageResource(R.drawable.arrow_right_top);
		}
		if (dbCursor != null)
			dbCursor.close();

		// Same filter test as onCreate, so the bottom arrows are shown only in views that wired
		// their listeners.
		if (!viewMode.equals("files_all") && !viewMode.equals("files_video")){
			imgBut = (ImageButton)findViewById(R.id.arrow_left_bottom);
			dbCursor = app.mDbAdapter.fetchNextFile("video", "left", viewMode, fileTimestamp);
			if (dbCursor == null || dbCursor.getCount() == 0){
				imgBut.setImageResource(R.drawable.empty);
			}else{
				imgBut.setImageResource(R.drawable.arrow_left_bottom);
			}
			if (dbCursor != null)
				dbCursor.close();

			imgBut = (ImageButton)findViewById(R.id.arrow_right_bottom);
			dbCursor = app.mDbAdapter.fetchNextFile("video", "right", viewMode, fileTimestamp);
			if (dbCursor == null || dbCursor.getCount() == 0){
				imgBut.setImageResource(R.drawable.empty);
			}else{
				imgBut.setImageResource(R.drawable.arrow_right_bottom);
			}
			if (dbCursor != null)
				dbCursor.close();
		}
	}

	/**
	 * Show toast message
	 * 
	 * @param msgId The message id of the toast message
	 * @param length Length of the toast message
	 */
	private void showToast(int msgId, int length){
		// The field is replaced on each call, so it refers only to the latest toast; toasts appear
		// near the top centre, 50 pixels down.
		mToast = Toast.makeText(this, msgId, length);
		mToast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 50);
		mToast.show();
	}

}
