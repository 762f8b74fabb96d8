package com.taldevio.v;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.SQLException;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldevio.lib.billing.BillingActivity;
import com.taldevio.lib.billing.BillingService;
import com.taldevio.lib.media.Gallery;
import com.flurry.android.FlurryAgent;
import com.nullwire.trace.ExceptionHandler;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Main landscape screen: owns the camera preview surface, the accelerometer listener, the
 * broadcast receiver for power, battery and media events, and one Handler that runs every timed
 * job. Most lifecycle work runs only when the configuration is landscape, so a portrait pass
 * through onCreate leaves fields such as app and settings null.
 */
public class Voyager extends Activity
                     implements SurfaceHolder.Callback,
                                SensorEventListener {
	
	/* -------------------------------------------------------------------------------------------- */	
	/* Global vars */
	
	// debug mode
	public final static String DEBUG = "no";
	 
	// expiry date (yyyy-MM-dd)
	public final static String APP_EXP_DATE = "2013-08-27";
	
	// link to download an extended trial version
	public final static String EXP_DOWNLOAD = "http://app-vendor.example/app/download";
	
	// app version
	public final static String APP_VERSION = "v.2.1.2";

	// flurry analytics key
	public final static String FLURRY_KEY = "YOUR_FLURRY_API_KEY";
	
	// stack traces path
	public final static String TRACE_PATH = "http://www.app-vendor.example/app/crashtrace.php";
	
	// camera related features
	static {
        // Looks the optional recorder and camera methods up by reflection so the class still loads
        // on platforms that lack them; a null field in DRApp means the call is not available.
        try {
            DRApp.mSetParameters =
                    MediaRecorder.class.getMethod("setParameters", new Class[] { String.class });
        } catch (NoSuchMethodException nsme) {
            // The field is still null here, so this only logs that the method is absent.
            if (DRApp.mSetParameters == null) { Helper.writeDebug("setParameters not available", null); }
        }
       
        // All five lookups share one try, so if any one is missing every lookup after it stays
        // null, even those that exist.
        try {
        	DRApp.mSetDisplayOrientation =
                    Camera.class.getMethod("setDisplayOrientation", new Class[] { Integer.TYPE });
        	DRApp.mSetVideoEncodingBitRate =
                    MediaRecorder.class.getMethod("setVideoEncodingBitRate", new Class[] { Integer.TYPE });
        	DRApp.mSetAudioEncodingBitRate =
                    MediaRecorder.class.getMethod("setAudioEncodingBitRate", new Class[] { Integer.TYPE });
        	DRApp.mSetAudioChannels =
                    MediaRecorder.class.getMethod("setAudioChannels", new Class[] { Integer.TYPE });
        	DRApp.mSetAudioSamplingRate =
                    MediaRecorder.class.getMethod("setAudioSamplingRate", new Class[] { Integer.TYPE });
        } catch (NoSuchMethodException nsme) {
        	Helper.writeDebug("no API 8 support", null);
        }
        
        // A Throwable is caught, not just an exception, so a class-loading error from the wrapper
        // also just turns the profile feature off.
        try {
        	WrapCamcorderProfile.checkAvailable();
        	DRApp.mCamProfileAvailable = true;
        } catch (Throwable e) {
        	Helper.writeDebug("CamcorderProfile not available", null);
        	DRApp.mCamProfileAvailable = false;
        }
    }
	
	public static Context mContext;
	SharedPreferences settings;
	public static DbAdapter mDbAdapter;
	
	/**
	 * Also updated from code outside this file; nothing in this file reads or writes it.
	 */
	static boolean readyFolders = false;
	
	// handler codes
	static final int HANDLER_PHOTO_FREQ = 0;
	static final int HANDLER_PHOTO_FOCUS = 1;
	static final int HANDLER_VIDEO_LENGTH = 2;
	static final int HANDLER_VIDEO_SEC = 3;
	static final int HANDLER_WARNING_SOUND = 4;
	static final int HANDLER_NOTIFICATION = 5;
	static final int HANDLER_NOTIF_VIDEO_ERR = 6;
	static final int HANDLER_UPLOAD_BEGIN = 7;
	static final int HANDLER_UPLOAD_END_OK = 8;
	static final int HANDLER_UPLOAD_END_ERR = 9;
	static final int HANDLER_CLEANUP = 10;
	static final int HANDLER_KILL_APP = 11;
	/**
	 * Codes from 101 up ask the handler to show a dialog; the codes below 100 drive capture,
	 * notification and upload work.
	 */
	static final int HANDLER_D_VIDEO_ERR = 101;
	static final int HANDLER_D_PHOTO_ERR = 102;
	static final int HANDLER_D_PHOTO_RES_ERR = 103;
	static final int HANDLER_D_PREVIEW_ERR = 104;
	static final int HANDLER_D_RESCUE_PROBLEMS = 105;
	static final int HANDLER_D_FOLDER_PROBLEMS = 106;
	static final int HANDLER_D_CLEANUP_LOW_SPACE = 107;
	
	Ringtone warningTone;
	
	// dialog codes
	static final int DIALOG_EXPIRED_APP = 0;
	static final int DIALOG_NO_SDCARD = 1;
	static final int DIALOG_FOLDER_NOCREATE = 2;
	static final int DIALOG_FOLDER_PROBLEMS = 3;
	static final int DIALOG_VIDEO_ERR = 4;
	static final int DIALOG_PHOTO_ERR = 5;
	static final int DIALOG_PHOTO_RES_ERR = 6;
	static final int DIALOG_PREVIEW_ERR = 7;
	static final int DIALOG_RESCUE_PROBLEMS = 8;
	static final int DIALOG_DB_PROBLEMS = 9;
	static final int DIALOG_APP_RUNNING = 10;
	static final int DIALOG_CLEANUP_LOW_SPACE = 11;
	
	// menu codes
	private static final int MENU_SETTINGS = Menu.FIRST;
	private static final int MENU_ABOUT = Menu.FIRST + 1;
	private static final int MENU_ISSUES = Menu.FIRST + 2;
	private static final int MENU_BUY =  Menu.FIRST + 3;
	private static final int MENU_DONATE =  Menu.FIRST + 4;
	private static final int MENU_EXIT =  Menu.FIRST + 5;
	
	DRApp app;
	
	private SurfaceView mPreview;
	private int mPreviewWidth;
	private int mPreviewHeight;
	
	Random generator;
	
	private SensorManager mSensorManager;
	ActivityManager mActivityManager;
	ActivityManager.MemoryInfo mMemoryInfo;
	AudioManager audioManager;
	/**
	 * Restored to the system stream on exit; the 2 is only used when no AudioManager can be read
	 * in onCreate.
	 */
	private int initialVol = 2;

    private String intentAction = "android.intent.action.MAIN";
    /**
     * Set in onResume and cleared in surfaceDestroyed. The surface callback and onResume can come
     * in either order, so reinitialize runs from whichever of the two arrives last.
     */
    private boolean onResumePassed = false;
    private boolean exitRequested = false;
    
    /**
     * Set when the screen turns off. surfaceDestroyed then moves the task to the back when it
     * starts the overlay service.
     */
    private boolean mScreenEvent = false;
    private boolean isGpsBound = false;
    
    int screenOrientation;
    
    private boolean mSurfaceCreated = false;
    
    // positioning and sizing
    public static int mToastOffset;
    /**
     * Zero means the one-time layout pass in surfaceCreated has not run yet. It is later set to
     * the width of the dpi test view divided by 100, so 150 px gives 1.5.
     */
    double dpiScale = 0;
    
    // needed because both SurfaceCreated and SurfaceChanged are called
    private boolean surfaceChangedPassed = false;
    
    // stats for uploads
    TextView uploadsText;
    ImageView uploadsImg;
    private int totalUploadsNr = 0;
    private int failedUploadsNr = 0;
    
    public static Thread mainThread;
	
	// gps related elements
	public static ImageView speedImg;
	public static TextView speedValue;
	public static TextView speedUnit;
	public static TextView elevText;
	public static TextView latText;
	public static TextView lonText;
	public static TextView gpsText;
	public static ImageView gpsImg;
	
	// buttons
	public static Button videoButton;
	public static Button photoButton;
	Button filesButton;
	Button galleryButton;
	public static ImageView micImg;
	
	private boolean accelAvailable = true;
	/**
	 * Timestamps in ms. The -1 start makes the first sensor event pass both throttle checks.
	 */
	private long lastUpdateAccel = -1;
    private long lastRescueAccel = -1;
    private long currentTime = -1;
    
    private int accelForce = 0;
    
    private boolean stopAppPower = false;
    private boolean stopAppBattery = false;
    private boolean pauseVideoPower = false;
    private boolean pauseVideoBattery = false;
    private boolean pauseVideoNotif = false;
    private boolean mVideoPaused = false;
    private boolean mPhotoPaused = false;
    
    // notification codes
    static final int UPLOAD_OK = 0;
    static final int UPLOAD_NOT_NEEDED = 1;
    static final int UPLOAD_IN_PROGRESS = 2;
    static final int UPLOAD_INTERRUPTED = 3;
    static final int UPLOAD_NO_GPS = 4;
    static final int UPLOAD_ROAMING = 5;
    static final int UPLOAD_SIZE_LIMIT = 6;
    /**
     * Negative codes and 401 are failures; the small positive codes are outcome states.
     */
    static final int UPLOAD_GENERIC_FAILURE = -1;
    static final int UPLOAD_UNAUTHORIZED = 401;
    static final int UPLOAD_OUT_OF_MEMORY = -2;
	
    // default values for preferences
    
    // video section
    
    public static boolean gpsPrefDef = true;
    /**
     * -1 means the capture sound volume is left alone. Preferences read with -100 as the default
     * treat -100 as missing.
     */
    public static int captureSoundPrefDef = -1;
    /**
     * -1 means the window brightness is left alone; any other value is a percentage from 0 to 100.
     */
    public static int brightnessPrefDef = -1;
    public static boolean locationPrefDef = false;

    public static String videoQualityPrefDef = "1";
    public static String videoResPrefDef = ""; 
    public static String videoCodecPrefDef = "";
    public static String videoFormatPrefDef = "";
    public static String videoFocusPrefDef = "";
    public static String videoBitratePrefDef = "medium";
    public static String videoFrameratePrefDef = "low";
    public static String videoStabilityPrefDef = "max";
    public static String videoLengthPrefDef = "120";
    public static String videoSoundPrefDef = "no";
    /**
     * Default g-force level that triggers a video rescue; -1 turns the accelerometer off.
     */
    public static int videoAccelPrefDef = 3;
    public static String videoFileRescuePrefDef = "last_file_2";
    public static String videoFileUploadPrefDef = "nothing";
    public static String videoFileSizePrefDef = "10";
    public static boolean videoUploadRoamingPrefDef = false;
    public static boolean videoUploadGpsPrefDef = true;
    public static boolean videoUploadDeletePrefDef = false; 
    
    public static String photoResPrefDef = "";
    public static String photoFreqPrefDef = "60";
    public static String photoFocusPrefDef = "";
    public static boolean photoThumbsPrefDef = false;
    public static String photoFileUploadPrefDef = "nothing";
    public static boolean photoUploadRoamingPrefDef = false;
    public static boolean photoUploadGpsPrefDef = true;
    public static boolean photoUploadDeletePrefDef = false; 
    
    // background operation section
    public static boolean backgroundOpPrefDef = false;
    
    public static boolean bckgrVideoPrefDef = false;
    public static boolean bckgrMicPrefDef = false;
    public static boolean bckgrRescuePrefDef = false;
    public static boolean bckgrPhotoPrefDef = false;
    public static boolean bckgrExitPrefDef = false;
    public static String bckgrGroupPrefDef = "horiz";
    public static String bckgrSizePrefDef = "small";
    public static String bckgrHorizPrefDef = "right";
    public static String bckgrHorizDistPrefDef = "50";
    public static String bckgrVertPrefDef = "bottom";
    public static String bckgrVertDistPrefDef = "50";
    
    // automation section
    public static boolean autoDockPrefDef = true;
    public static boolean autoStartBckgrPrefDef = false;
    public static boolean autoStartVideoPrefDef = false;
    public static boolean autoStartPhotoPrefDef = false;
    /**
     * Stop and pause delays are in seconds as strings, or "no" to disable. They are parsed with
     * Integer.valueOf, so any other non-numeric value throws.
     */
    public static String autoStopPowerPrefDef = "120";
    public static String autoStopBatteryPrefDef = "30";
    public static String autoPausePowerPrefDef = "60";
    public static String autoPauseBatteryPrefDef = "10";
    public static boolean autoResumeVideoPrefDef = true;
    
    // notifications section
    public static String warningSoundPrefDef = "no";
    
    // screen data section
    public static String dateFormatPrefDef = "MMM dd, yyyy";
    public static String unitPrefDef = "m";
    public static String screenSpeedPrefDef = "wb";
    public static String screenElevPrefDef = "no";
    public static String screenGpsPrefDef = "no";
    
    // photo section
    public static String videoSpeedPrefDef = "wb";
    public static String videoTimePrefDef = "small_b";
    public static String videoElevPrefDef = "no";
    public static String videoGpsPrefDef = "no";
    public static String photoTimePrefDef = "no";
    public static String photoElevPrefDef = "no";
    public static String photoGpsPrefDef = "no";
    public static String ovrlCreditsPrefDef = "10";
    
    public static boolean ovrlSubtitlesPrefDef = false;
    
    // storage section
    public static String cardPathPrefDef = "";
    public static boolean createSubfolderPrefDef = false;
    public static String cardSpacePrefDef = "1500";
    
    // network section
    public static String taldevioVisibPrefDef = "m";
    public static String taldevioUsernamePrefix = "temp";
    
    // temporary storage for the path so it can be reverted later
    static String previousMainPath;
    
    /* -------------------------------------------------------------------------------------------- */
    
    /* Activity lifecycle */
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        Helper.writeDebug("===========================================================================", null);
        Helper.writeDebug("onCreate", null);
        
        // Landscape is requested, but the current orientation may still be portrait during this
        // pass, so all setup below depends on the check that follows.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        screenOrientation = this.getResources().getConfiguration().orientation;
        
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
	        app = (DRApp)getApplication();
	        app.newAppStart = true;
	        DockReceiver.mDocked = true;
	        
	        // An expired build shows a dialog, but setup still goes on; the app is closed only
	        // when the user presses OK.
	        if (Helper.dateExpired(APP_EXP_DATE)) {
	        	Helper.writeDebug("app expired", app);
				showDialog(DIALOG_EXPIRED_APP);
				
		        // Flurry analytics
		        Map<String, String> flurryParams = new HashMap<String, String>();
		        flurryParams.put("version", APP_VERSION);
		        FlurryAgent.onEvent("expiredApp", flurryParams);
			}
	        
	        // If the database fails to open, the dialog is shown and the rest of setup is skipped,
	        // so views, settings and the camera recorder stay null.
	        try {
	        	app.mDbAdapter = new DbAdapter(this);
	        	app.mDbAdapter.open();
	        } catch (SQLException sqle) {
	        	showDialog(DIALOG_DB_PROBLEMS);
	        	return;
	        }

	        mDbAdapter = app.mDbAdapter;
	        
	        intentAction = getIntent().getAction();
	        
	        mainThread = Thread.currentThread();
	        
	        // gps related elements
	        speedImg = (ImageView)findViewById(R.id.speed_img);
	        speedValue = (TextView)findViewById(R.id.speed_value);
	        speedUnit = (TextView)findViewById(R.id.speed_unit);
	        elevText = (TextView)findViewById(R.id.elev_text);
	        latText = (TextView)findViewById(R.id.lat_text);
	        lonText = (TextView)findViewById(R.id.lon_text);
	        gpsText = (TextView)findViewById(R.id.gps_text);
	        gpsImg = (ImageView)findViewById(R.id.gps_img);
			
	        uploadsText = (TextView)findViewById(R.id.uploads_text);
	        uploadsImg = (ImageView)findViewById(R.id.uploads_img);
	
	        // Sent once at start so the uploads counter shows "0 / 0" right away.
	        recordHandler.sendMessage(recordHandler.obtainMessage(HANDLER_UPLOAD_END_OK));
	        
	        // schedule the cleanup task
	        recordHandler.sendMessageDelayed(recordHandler.obtainMessage(HANDLER_CLEANUP), 1*60*1000);
	        
	        /* Initialize preferences */
	        mContext = getBaseContext();
	        settings = PreferenceManager.getDefaultSharedPreferences(mContext);
	        
	        // notify manager object
	        app.mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	        
	        // instantiate camera
	        app.mCamRec = new CameraRecorder(app, mContext, recordHandler);
	        
	        generator = new Random();
	        
	        SharedPreferences.Editor editor = settings.edit();
	        
	        mMemoryInfo = new ActivityManager.MemoryInfo();
	        mActivityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
	        
	        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	        
	        if (audioManager != null) {
		        // retrieve initial audio volume (for capture beep)
		        initialVol = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
		        Helper.writeDebug("capture sound initial volume: " + initialVol, app);
	        }
	        
	        // set up the surface for the camera, add all necessary listeners
			mPreview = (SurfaceView)findViewById(R.id.preview);
			app.surfHolder = mPreview.getHolder();
			app.surfHolder.addCallback(this);
			// Push buffers are what the camera preview needs on older platforms.
			app.surfHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	    	
			// register BroadcastReceiver
	        IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction("com.taldevio.intent.action.STOP_APP");
	        intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
	        intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
	        intentFilter.addAction(Intent.ACTION_BATTERY_LOW);
	        intentFilter.addAction(Intent.ACTION_BATTERY_OKAY);
	        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
	        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
	        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
	        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
	        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
	        // Unregistered only in onStop when finishing; the catch there covers the case where it
	        // is already gone.
	        registerReceiver(mReceiver, intentFilter);
			
			// create username if it's not already created
			if (settings.getString("taldevio_username", "").equals("")) {
				int defTaldevioUnInt = Helper.generateUsernamePrefDef();
				editor.putString("taldevio_username", taldevioUsernamePrefix + defTaldevioUnInt);
				editor.putString("taldevio_password", Helper.generatePasswordPrefDef(defTaldevioUnInt));
	        }
			
			// if new capture sound volume doesn't exist, save it
			if (settings.getInt("capture_sound", -100) == -100) {
				editor.putInt("capture_sound", captureSoundPrefDef);
	        }
			
			// if new brightness value doesn't exist, save it
			if (settings.getInt("brightness", -100) == -100) {
				editor.putInt("brightness", brightnessPrefDef);
	        }
			
			// if new video accel value doesn't exist, save it
			if (settings.getInt("video_accel", -100) == -100) {
				editor.putInt("video_accel", videoAccelPrefDef);
	        }
			
			// One commit for all the defaults filled in above.
			editor.commit();
			
			/* Set the application layout */
			videoButton = (Button)findViewById(R.id.video_button);
	        videoButton.setOnClickListener(new Button.OnClickListener() {
	            public void onClick(View v) {
	                // if video is not started ...
	                if (app.mCamRec.mVideoOn == false) {
	                	// button turns green
	                	app.videoTurnOn(true);
	                	
	                	// start capture
	                	app.mCamRec.startVideoCapture(1);
	                } else { // video started
	                	app.videoTurnOn(false); // button turns red
	                	app.mCamRec.stopVideoCapture(); // stop video capture
	                }
	            }
	        });
	        
	        photoButton = (Button)findViewById(R.id.photo_button);
	        photoButton.setOnClickListener(new Button.OnClickListener() {
	            public void onClick(View v) {
	                // if photo is not started ...
	                if (app.mCamRec.mPhotoOn == false) {
	                	// begin photo capture
	                	if (app.mCamRec.startPhotoCapture() == false) {
	                		app.photoTurnOn(false);
	                	} else {
	                		app.photoTurnOn(true);
	                	}
	                } else { // photo started
	                	app.mCamRec.stopPhotoCapture();
	                	app.photoTurnOn(false);
	                }
	            }
	        });
	        
	        filesButton = (Button)findViewById(R.id.files_button);
	        filesButton.setOnClickListener(new Button.OnClickListener() {
	            public void onClick(View v) {
	            	startActivity(new Intent(Voyager.this, FilesList.class));
	            }
	        });

	        galleryButton = (Button)findViewById(R.id.gallery_button);
	        galleryButton.setOnClickListener(new Button.OnClickListener() {
	            public void onClick(View v) {
	            	startActivity(new Intent(Voyager.this, Gallery.class));
	            }
	        });
	        
	        View previewView = findViewById(R.id.preview);
	        previewView.setOnTouchListener(new View.OnTouchListener() {
			    public boolean onTouch(View v, MotionEvent event) {
			        // Any touch on the preview rescues the current video with reason code 4.
			        // Returning false lets other touch handling still run.
			        app.mCamRec.rescueVideo(4);
			        return false;
			    }
			});
	        
	        micImg = (ImageView)findViewById(R.id.mic_img);
		        
	        if (settings.getString("video_sound2", videoSoundPrefDef).equals("no")) {
	        	app.micOn = false;
	        } else {
	        	app.micOn = true;
	        }
	        
	        // create the listener
	        findViewById(R.id.mic_layout).setOnClickListener(
	    		new View.OnClickListener() {
				    public void onClick(View v) {
				        // user clicked the picture
				    	if (app.micUsed == false) {
				    		Helper.showCenterToast(mContext, R.string.notif_mic_manual, false);
				    		app.micUsed = true;
				    	}
				    	
				        // toggle the microphone
				        if (app.micOn == true) {
				        	app.micOn = false;
				        	micImg.setImageResource(R.drawable.mic_off);
				        } else {
				        	app.micOn = true;
				        	micImg.setImageResource(R.drawable.mic_on);
				        }
				        
						// A recording in progress must be stopped and restarted for the mic change
						// to take effect.
						if (app.mCamRec.mInVideo) {
							app.mCamRec.stopVideoRecording(6);
							app.mCamRec.restartVideoCapture(true);
						}
				    }
				}
			);
	        
	        // Captured once at creation so a bad path change can be undone.
	        previousMainPath = settings.getString("card_path", cardPathPrefDef);
        }
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	
    	// start analytics session
        FlurryAgent.onStartSession(this, FLURRY_KEY);
        
        // catch uncaught exceptions
        ExceptionHandler.register(this, TRACE_PATH);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	Helper.writeDebug("onResume " + screenOrientation, app);
    	
    	if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	mScreenEvent = false;
	    	
	    	if (app.micOn) {
	    		micImg.setImageResource(R.drawable.mic_on);
	    	} else {
	    		micImg.setImageResource(R.drawable.mic_off);
	    	}
	    	
	    	// get current capture sound volume
	        if (audioManager != null) {
	        	int volumePref = settings.getInt("capture_sound", captureSoundPrefDef);
	            Helper.writeDebug("capture sound volume: " + volumePref, app);
	            
	        	// The volume is only forced when the user picked one. 0 also mutes the stream,
	        	// because setting the volume to 0 alone may leave it audible.
	        	if (volumePref != -1) {
		        	audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, volumePref,
		        			AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		        	
		        	if (volumePref == 0) {
		        		audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
		        	}
	        	}
	        }
	        
	        // if SD card is not available anymore during use, stop video and photo capture
	        if (!Helper.foldersOK(this)) {
	        	showDialog(DIALOG_NO_SDCARD); 
	        	app.mCamRec.stopVideoPhoto();
	        }
	        
	        // With GPS off, the coordinates are reset to 0,0 so stale positions are not stamped on
	        // new files.
	        if (!settings.getBoolean("gps", gpsPrefDef)) {
	        	app.lon = 0;
	        	app.lat = 0;
	        }
	        
	        onResumePassed = true;
	        
	        // The surface is already there, so surfaceCreated will not call reinitialize again; it
	        // must run here.
	        if (mSurfaceCreated) {
	        	reinitialize();
	        }
	        
	        // activate accelerometer
	        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
	        
	        // -1 disables g-force rescue, and then the listener is never registered.
	        if (settings.getInt("video_accel", videoAccelPrefDef) != -1) {
	        	sensor = null;
		        
		        List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		        
		        if (sensors.size() > 0) {
		        	sensor = sensors.get(0);
		        }
		        
		        if (sensor != null) {
		        	try {
				        mSensorManager.registerListener(this, 
				        		sensor,
				        		SensorManager.SENSOR_DELAY_NORMAL);
	        		} catch (java.lang.Exception e) {
	        			accelAvailable = false;
	        		}
		        } else {
		        	accelAvailable = false;
		        }
	        }
	        
	        // purge ending "/" from card path
	        String cardPathPref = settings.getString("card_path", cardPathPrefDef);
	        
	        // Only one trailing separator is removed per resume.
	        if (cardPathPref.endsWith("/") || cardPathPref.endsWith("\\")) {
	        	cardPathPref = cardPathPref.substring(0, cardPathPref.length()-1);
	        	
	            SharedPreferences.Editor editor = settings.edit();
	        	editor.putString("card_path", cardPathPref);
	            editor.commit();
	        }
	        
	        // remove warning notification if auto_stop_power or auto_stop_battery changed
	        if (stopAppPower && settings.getString("auto_stop_power", autoStopPowerPrefDef).equals("no")) {
	        	stopAppPower = false;
	        	stopWarningNotif();
	        }
	        
	        if (stopAppBattery && settings.getString("auto_stop_battery", autoStopBatteryPrefDef).equals("no")) {
	        	stopAppBattery = false;
	        	stopWarningNotif();
	        }
	        
	        int brightnessPref = settings.getInt("brightness", brightnessPrefDef);
	        
	        // The percentage is mapped to a 0..1 window brightness; 50 gives 0.5.
	        if (brightnessPref != -1) {
	        	Window w = getWindow();
	        	WindowManager.LayoutParams lp = w.getAttributes();
	        	lp.screenBrightness = brightnessPref / (float)100;
	        	w.setAttributes(lp);
	        }
    	}
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	Helper.writeDebug("onPause " + screenOrientation, app);
    	
    	if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	mSurfaceCreated = false;
	    	
			// stop accelerometer if video is not on
		    if (!app.mCamRec.mVideoOn) {
		    	Helper.writeDebug("accelerometer paused", app);
		    	
		    	if (mSensorManager != null) {
		    		mSensorManager.unregisterListener(this);
		    	}
		    }
    	}
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	FlurryAgent.onEndSession(this);
    	
    	Helper.writeDebug("onStop " + screenOrientation, app);
    	
    	if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	// if app is being stopped, stop video and photo capture
	    	if (isFinishing()) {
	    		Helper.writeDebug("finishing...", app);
	    		
	    		DockReceiver.mDocked = false;
	    		
	    		stopWarningNotif();
	    		
	    		app.mCamRec.stopVideoPhoto();
	    		
				// clear all notifications
				if (app.mNotificationManager != null) {
					app.mNotificationManager.cancelAll();
					app.mNotificationManager = null;
				}
	    			
		        // The system volume is only put back if this app changed it, meaning the
		        // preference is not -1.
		        if (audioManager != null) {
		        	if (settings.getInt("capture_sound", captureSoundPrefDef) != -1) {
			        	Helper.writeDebug("reset capture sound to: " + initialVol, app);
			    		audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
			        	audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, initialVol,
			        			AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		        	}
		        }
		        
		        // ignore the case where the receiver is no longer registered
		        try {
		        	if (mReceiver != null) {
		        		unregisterReceiver(mReceiver);
		        	}
		        } catch (IllegalArgumentException iae) {}
	    	}
    	}
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	Helper.writeDebug("onDestroy " + screenOrientation, app);
    	
    	if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	// unbind overlay service
	    	if (isFinishing()) {
	    		Helper.writeDebug("onDestroy finishing", app);
	    		
		    	// Stops the repeating cleanup so it does not run after exit.
		    	recordHandler.removeMessages(HANDLER_CLEANUP);
	    		
		    	tryUnbindGpsService();
		    	
		    	try {
		    		stopService(new Intent(this, GpsService.class));
		    	} catch (SecurityException se) {
		    		Helper.writeDebug("GPS: security exception when trying to stop gps service: " + se.getMessage(), app);
		    	}
		    	
		    	// catch it for the case overlayservice was already unbound
		    	try {
			    	Helper.writeDebug("unbinding service...", app);
			    	
			        unbindService(mOverlayServConn);
		    	} catch (IllegalArgumentException iae) {};
		
		    	stopService(new Intent(this, OverlayService.class));
	    	}
			
			// Waits 5 s so services and recorders can shut down before the process is killed.
			if (exitRequested) {
				recordHandler.sendMessageDelayed(recordHandler.obtainMessage(HANDLER_KILL_APP), 5000);
			}
    	}
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onNewIntent(Intent intent){
    	super.onNewIntent(intent);
    	
    	intentAction = intent.getAction();
    	
    	Helper.writeDebug("onNewIntent: " + intentAction, app);
    }
    
    /**
     * Runs when the preview surface is ready and the activity is resumed. It leaves background
     * mode, then either starts capture on first launch, resumes paused capture, or carries out an
     * action intent.
     */
    private void reinitialize() {
    	Helper.writeDebug("reinitialize: " + intentAction + ", " + DockReceiver.mDocked, app);
    	
    	// Coming back to the screen ends overlay mode; the unbind error is ignored because the
    	// service may already be unbound.
    	if (app.bckgrMode) {
    		// unbind overlay service
	    	try {
		        unbindService(mOverlayServConn);
	    	} catch (IllegalArgumentException iae) {};
	    	stopService(new Intent(this, OverlayService.class));
	    	
	    	app.bckgrMode = false;
    	}
    	
    	if (app.mNotificationManager != null) {
    		// Id 1 is the notification this class cancels when it returns to the screen.
    		app.mNotificationManager.cancel(1);
    	}
    	
    	// show gps info
    	if (app.mGpsService != null) {
    		app.mGpsService.showOverlaidInfo();
    	}
    	
        if (intentAction == null || intentAction.equals("android.intent.action.MAIN")) {    	
        	// newAppStart is set in onCreate. This block only reads it; it is reset outside this
        	// file.
        	if (app.newAppStart) {
	        	// check for automatic start
				boolean autoStartBckgrPref;
				
				// should we automatically start background operation
				if ((settings.getBoolean("auto_start_bckgr", autoStartBckgrPrefDef) == true)
						&& (settings.getBoolean("background_op", backgroundOpPrefDef) == true)) {
					autoStartBckgrPref = true;
				} else {
					autoStartBckgrPref = false;
				}
				
				// should we automatically start video capture
				boolean autoStartVideoPref = settings.getBoolean("auto_start_video", autoStartVideoPrefDef);
				
				// should we automatically start photo capture
				boolean autoStartPhotoPref = settings.getBoolean("auto_start_photo", autoStartPhotoPrefDef);
				
				Helper.writeDebug("automatic start: " + autoStartBckgrPref + ", " + autoStartVideoPref + ", "
						+ autoStartPhotoPref, app);
				
				// if we need to start photo capture
				if (autoStartPhotoPref == true) {
					// if we need to start video capture as well
					if (autoStartVideoPref == true) {
						app.videoTurnOn(true);
					}
					
					// if background mode is used
					if (autoStartBckgrPref == true) {
						app.photoTurnOn(true);
					} else { // on-screen (background mode is not used)
						if (app.mCamRec.startPhotoCapture() == false) {
							app.photoTurnOn(false);
						} else {
							app.photoTurnOn(true);
						}		
					}
				}
				
				// if we need to start video capture
				if (autoStartVideoPref == true) {
					// if background mode is used
					if (autoStartBckgrPref == true) { 
						app.videoTurnOn(true); // button turns on
					} else { // on-screen (background mode is not used)
						// don't start twice (if photo started already, it started video too)
						if (autoStartPhotoPref == false) {
							// initiate normal video capture
							app.mCamRec.startVideoCapture(1);
						}
					}
				}
				
				// automatic start in the background needs the overlay service
				if (autoStartBckgrPref == true) {
					startOverlayService(true);
				}
				 
				// if nothing starts automatically, still initialize the preview
				if ((autoStartBckgrPref == false) && (autoStartVideoPref == false)
						&& (autoStartPhotoPref == false)) {
					// With no auto start, the camera is still opened so the preview appears.
					app.mCamRec.initializeCamera(false);
				}
			} else {
				// Video was kept running across the surface change, so only the recorder is
				// restarted on the new surface.
				if (app.mCamRec.mVideoOn) {
					app.mCamRec.restartVideoCapture(true);
				} else {
					if (mPhotoPaused) {
						// resume photo operations
						Helper.writeDebug("resuming photos...", app);
						
						// if video is paused temporarily
						if (mVideoPaused) {
							app.videoTurnOn(true);
						}
							
						if (app.mCamRec.startPhotoCapture() == false) {
							app.photoTurnOn(false);
						} else {
							app.photoTurnOn(true);
						}
					}
					
					if (mVideoPaused) {
						// resume video operations
						Helper.writeDebug("resuming videos...", app);
						
						// if photo hasn't been started recently
						if (!mPhotoPaused) {
							app.mCamRec.startVideoCapture(1);
						}
					}
					// if video and photo operations were not paused
					if ((!mPhotoPaused) && (!mVideoPaused)) {
						app.mCamRec.initializeCamera(false);
					}
					
					// Pause flags are single-use; a later resume must not start capture again.
					mPhotoPaused = false;
					mVideoPaused = false;
				}
			}
        } else {
        	if (intentAction.equals("com.taldevio.intent.action.START_PHOTO")) {
        		if (app.mCamRec.startPhotoCapture() == false) {
            		app.photoTurnOn(false);
        		} else {
            		app.photoTurnOn(true);
        		}
    			
        		app.mCamRec.showVideoNotif(app.mCamRec.mVideoOn, false);
    		} else if (intentAction.equals("com.taldevio.intent.action.STOP_PHOTO")) {
    			app.mCamRec.stopPhotoCapture();
    			app.photoTurnOn(false);
	        	
    			app.mCamRec.showVideoNotif(app.mCamRec.mVideoOn, false);
    		} else if (intentAction.equals("com.taldevio.intent.action.START_VIDEO")) {
    			app.mCamRec.startVideoCapture(1);
    		} else if (intentAction.equals("com.taldevio.intent.action.STOP_VIDEO")) {
    			app.mCamRec.stopVideoCapture();
	        	app.mCamRec.showVideoNotif(false, false);
	        } else if (intentAction.equals("com.taldevio.intent.action.RETAIN_VIDEO")) {
	        	app.mCamRec.rescueVideo(4);
	        } else if (intentAction.equals("com.taldevio.intent.action.RESCUE_VIDEO")) {
	        	app.mCamRec.rescueVideo(4);
	        } else if (intentAction.equals("com.taldevio.intent.action.STOP_APP")) {
	        	exitRequested = true;
				finish();
			}
        }
    }
    
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    	Helper.writeDebug("surfaceCreated " + screenOrientation, app);
    	
    	// don't set the preview if video is on, but definitely if video is paused
    	if (app.mCamRec.mVideoOn && app.mCamRec.mInVideo == false) {
    		Helper.writeDebug("false surfaceCreated", app);
    		return;
    	} else {
        	if (app.mCamRec.mVideoOn) {
        		app.mCamRec.stopVideoRecording(0);
        	}
    	}
    	
    	app.surfHolder = holder;
    	mSurfaceCreated = true;
    	
    	// make sure no previous camera leftover is kept into memory 
        app.mCamRec.releaseCamera();
    	
        if (settings.getBoolean("gps", gpsPrefDef)) {
	    	// instantiate and start GPS service
			Intent gpsServiceIntent = new Intent(this, GpsService.class);
			startService(gpsServiceIntent);
			tryBindGpsService();
        } else {
        	gpsText.setText(R.string.notif_gps_disabled_app);
        	gpsImg.setImageResource(R.drawable.gps_off);
    		
    		speedImg.setImageResource(R.drawable.empty);
    		
    		speedValue.setBackgroundColor(android.R.color.transparent);
    		speedValue.setText("");
    		
    		speedUnit.setText("");
    		
    		elevText.setBackgroundColor(android.R.color.transparent);
    		elevText.setText("");
    		
    		latText.setBackgroundColor(android.R.color.transparent);
    		lonText.setBackgroundColor(android.R.color.transparent);
    		latText.setText("");
    		lonText.setText("");
    		
			tryUnbindGpsService();
            
			try {
				stopService(new Intent(this, GpsService.class));
			} catch (SecurityException e) {
				Helper.writeDebug("GPS: security exception when trying to stop service: " + e.getMessage(), app);
			}
        }
        
        // compute the layout once
        if (dpiScale == 0) {
        	// check camera profile features
        	if (DRApp.mCamProfileAvailable) {
				try {
					app.mCamProfileHQ = WrapCamcorderProfile.getInfo(CamcorderProfile.QUALITY_HIGH);
					app.mCamProfileLQ = WrapCamcorderProfile.getInfo(CamcorderProfile.QUALITY_LOW);
				} catch (Exception e) {
					DRApp.mCamProfileAvailable = false;
					
					Helper.writeDebug("camera profile error: " + e.getMessage(), app);
				}
        	}
			
			// An empty string means the user never picked a value, so a device default is chosen.
			// This must happen after the profile query above.
			if (settings.getString("video_res", videoResPrefDef).equals("")) {
				app.mCamRec.getDefVideoRes();
			}
			
			if (settings.getString("video_codec", videoCodecPrefDef).equals("")) {
				app.mCamRec.getDefVideoCodec();
			}
			
			if (settings.getString("video_format", videoFormatPrefDef).equals("")) {
				app.mCamRec.getDefVideoFormat();
			}
			
        	// measure screen width and height from the test views
        	View widthView = findViewById(R.id.width_test);
        	View heightView = findViewById(R.id.height_test);
        	int width = widthView.getWidth();
        	int height = heightView.getHeight();

        	View dpiView = findViewById(R.id.dpi_test);
        	dpiScale = (double)dpiView.getWidth()/(double)100;
        	
        	Helper.writeDebug("dpiScale: " + dpiScale, app);
        	
        	View preview = findViewById(R.id.preview);
        	
        	RelativeLayout.LayoutParams previewParams = (RelativeLayout.LayoutParams)preview.getLayoutParams();
         	
         	// The preview gets the screen minus 150 dp for the button column and 25 dp for the
         	// status bar. For example, 800 px wide at scale 1.5 gives 800 - 225 = 575 px.
         	mPreviewWidth = width-(int)(150*dpiScale);
         	mPreviewHeight = height-(int)(25*dpiScale);
         	
         	previewParams.width = mPreviewWidth;
         	previewParams.height = mPreviewHeight;
         	
         	// Centers a 200 dp toast over the preview: (575 - 300) / 2 = 137 at scale 1.5.
         	mToastOffset = (mPreviewWidth-(int)(200*dpiScale))/2;
         	
         	RelativeLayout.LayoutParams videoButtonParams = (RelativeLayout.LayoutParams)videoButton.getLayoutParams();
         	// The video and photo buttons each take a third of the preview height, and the files
         	// and gallery buttons a sixth each: 1/3 + 1/3 + 1/6 + 1/6 fills the column.
         	videoButtonParams.height = mPreviewHeight/3;

         	RelativeLayout.LayoutParams photoButtonParams = (RelativeLayout.LayoutParams)photoButton.getLayoutParams();
         	photoButtonParams.height = mPreviewHeight/3;
         	
         	RelativeLayout.LayoutParams filesButtonParams = (RelativeLayout.LayoutParams)filesButton.getLayoutParams();
         	filesButtonParams.height = mPreviewHeight/6;
         	
         	RelativeLayout.LayoutParams galleryButtonParams = (RelativeLayout.LayoutParams)galleryButton.getLayoutParams();
         	galleryButtonParams.height = mPreviewHeight/6;
         	
         	// narrow screens at full density: wider preview, fixed button width
         	if ((dpiScale >= 1) && (width <= 320)) {
         		mPreviewWidth += 50;
         		previewParams.width = mPreviewWidth;
         		
         		galleryButtonParams.width = 100;
         		filesButtonParams.width = 100;
         		photoButtonParams.width = 100;
         		videoButtonParams.width = 100;
         	}
         	
         	// Low density or a short screen switches on the compact mode.
         	if ((dpiScale < 1) || (height <= 240)) {
         		app.smallScreen = true;
         	}
         	
         	preview.setLayoutParams(previewParams);
         	
         	videoButton.setLayoutParams(videoButtonParams);
         	photoButton.setLayoutParams(photoButtonParams);
         	filesButton.setLayoutParams(filesButtonParams);
         	galleryButton.setLayoutParams(galleryButtonParams);
         	
         	// reposition and resize preview_layout
         	View preview_layout = findViewById(R.id.preview_layout);
         	
         	RelativeLayout.LayoutParams previewLayoutParams = (RelativeLayout.LayoutParams)preview_layout.getLayoutParams();
         	
         	previewLayoutParams.width = previewParams.width;
         	previewLayoutParams.height = previewParams.height;
         	
         	preview_layout.setLayoutParams(previewLayoutParams);
        	
         	// gps_text width
         	View statusView = findViewById(R.id.gps_text);
          	
          	LinearLayout.LayoutParams statusParams = (LinearLayout.LayoutParams)statusView.getLayoutParams();
            
          	// The status text spans the screen minus 155 dp, 5 dp more than the preview margin.
          	statusParams.width = width-(int)(155*dpiScale);
            
          	statusView.setLayoutParams(statusParams);
        }
       
        // don't start video and photo capture prematurely (starting twice)
        if (onResumePassed) {
        	reinitialize();
        }
    }

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Helper.writeDebug("surfaceChanged " + screenOrientation + " (" + w + "x" + h + ")", app);
		
		if (surfaceChangedPassed == false) {
			surfaceChangedPassed = true;
		} else {
			// The size handed to the second surfaceChanged is stored as the supported preview
			// size, until the recorder marks one as computed.
			if (!app.mCamRec.mPreviewSizeComputed) {
				Helper.writeDebug("setting initial preview size ", app);

				app.mCamRec.mSuppPreviewWidth = w;
				app.mCamRec.mSuppPreviewHeight = h;
				
				if ((!app.bckgrMode) && (!app.mCamRec.mVideoOn)) {
					reinitialize();
				}
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Helper.writeDebug("surfaceDestroyed " + screenOrientation, app);
		
		// release all media resources
		if (settings.getBoolean("background_op", backgroundOpPrefDef) == false) {
			
			if (app.mCamRec.mVideoOn) {
				mVideoPaused = true;
			}
			
			if (app.mCamRec.mPhotoOn) {
				mPhotoPaused = true;
			}
			
			Helper.writeDebug("background operation not allowed: " + mVideoPaused + ", " + mPhotoPaused, app);
    		
        	// stop video and photo recording
			app.mCamRec.stopVideoPhoto();
        	
        	app.notifyUser(6);
		} else if (!isFinishing()) { 
			// clear msgs
			recordHandler.removeMessages(HANDLER_PHOTO_FOCUS);
			
			// When the overlay is not yet bound, any live recording is stopped because its surface
			// is going away.
			if (app.mOverlayService == null ||
					(app.mOverlayService != null && app.mOverlayService.isBound == false)) {
				if (app.mCamRec.mVideoOn) {
		       		app.mCamRec.stopVideoRecording(0);
		       		app.mCamRec.releaseMediaRecorder();
				}
	        	
		        if (mScreenEvent) {
		        	startOverlayService(true);
		        } else {
		        	startOverlayService(false);
		        }
			}
		}
		
		// GPS and the system volume are only released when no overlay keeps working in the
		// background.
		if (!app.bckgrMode) {
			tryUnbindGpsService();
			
			try {
				stopService(new Intent(this, GpsService.class));
			} catch (SecurityException e) {
				Helper.writeDebug("GPS: security exception when trying to stop service: " + e.getMessage(), app);
			}
			
	        if (audioManager != null) {
	        	if (settings.getInt("capture_sound", captureSoundPrefDef) != -1) {
		        	Helper.writeDebug("reset capture sound to: " + initialVol, app);
					audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
		        	audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, initialVol,
		        			AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	        	}
	        }
		}
		
        // reset intent action to MAIN
        intentAction = "android.intent.action.MAIN";
        onResumePassed = false;
        mSurfaceCreated = false;
	}
	
	/**
	 * Starts and binds the overlay that keeps capture going off-screen. It passes dpiScale so the
	 * overlay lays out the same way. Flag 0 binds without creating the service; startService
	 * creates it.
	 */
	private void startOverlayService(boolean moveToBckgr) {
    	Helper.writeDebug("startOverlayService " + moveToBckgr, app);
    	
    	if (moveToBckgr) {
    		moveTaskToBack(true);
    	}
    	
    	Intent serviceIntent = new Intent(this, OverlayService.class);
    	
    	// used for overlay service
    	Bundle b = new Bundle();
    	b.putDouble("dpiScale", dpiScale);
    	
    	serviceIntent.putExtras(b);
    	startService(serviceIntent);
    	bindService(serviceIntent, mOverlayServConn, 0);
    	
    	app.bckgrMode = true;
    }
	
	/* Menu */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
		menu.add(0, MENU_SETTINGS, 0, R.string.Settings)
				.setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, MENU_ABOUT, 0, R.string.About)
				.setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(0, MENU_ISSUES, 0, R.string.Issues)
				.setIcon(android.R.drawable.ic_menu_help);
		
		Locale defLocale = Locale.getDefault();
		
		// The Buy entry is only shown for Chinese locales.
		if (defLocale.equals(Locale.CHINA) || 
				defLocale.equals(Locale.CHINESE) || 
				defLocale.equals(Locale.SIMPLIFIED_CHINESE) || 
				defLocale.equals(Locale.TAIWAN) ||
				defLocale.equals(Locale.TRADITIONAL_CHINESE)) {
			menu.add(0, MENU_BUY, 0, R.string.Buy_stuff)
					.setIcon(R.drawable.menu_buy);
		}
		
		menu.add(0, MENU_DONATE, 0, R.string.Donate)
				.setIcon(R.drawable.menu_donate);

		menu.add(0, MENU_EXIT, 0, R.string.Exit)
				.setIcon(R.drawable.ic_menu_close);
        
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        boolean result = false;
       
        switch (item.getItemId()) {
        case MENU_SETTINGS:
        	Bundle settingsBundle = new Bundle();
        	
        	if (accelAvailable) {
        		settingsBundle.putBoolean("accelAvailable", true);
        	} else {
        		settingsBundle.putBoolean("accelAvailable", false);
        	}
										
            Intent settingsIntent = new Intent(this,
                    Preferences.class);
            settingsIntent.putExtras(settingsBundle);
            startActivity(settingsIntent);
            result = true;
            break;
        case MENU_ABOUT:
        	Bundle aboutBundle = new Bundle();
        	aboutBundle.putString("id", "about");
        	
            Intent aboutIntent = new Intent(this, DisplayMsg.class);
            aboutIntent.putExtras(aboutBundle);
            startActivity(aboutIntent);
            result = true;
            break;
        case MENU_ISSUES:
        	Bundle issuesBundle = new Bundle();
        	issuesBundle.putString("id", "issues");
        	
            Intent issuesIntent = new Intent(this, DisplayMsg.class);
            issuesIntent.putExtras(issuesBundle);
            startActivity(issuesIntent);
            result = true;
            break;
        case MENU_BUY:
        	Locale defLocale = Locale.getDefault();
        	
        	// Flurry analytics
	        Map<String, String> flurryParams = new HashMap<String, String>();
	        flurryParams.put("version", APP_VERSION);
	        flurryParams.put("locale", defLocale.getDisplayName(Locale.ENGLISH));
	        FlurryAgent.onEvent("buyMenu", flurryParams);

            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://store.example")));
            result = true;
            break;
        case MENU_DONATE:
        	BillingService billingService = new BillingService();
        	billingService.setContext(this);
        	
    	    // Check whether in-app purchases are supported
    	    if (billingService.checkBillingSupported()) {
    		    // This null check always passes because billingService was just created; the
    		    // temporary instance is unbound before the billing activity starts.
    		    if (billingService != null) {
    		    	billingService.unbind();
    		    }
		    
    	    	Bundle b = new Bundle();
    			b.putBoolean("donate", true);
    	    	
    	        Intent donateIntent = new Intent(this, BillingActivity.class);
    	        donateIntent.putExtras(b);
    	        // A request code of -1 means no result is delivered back.
    	        startActivityForResult(donateIntent, -1);
    	    } else { // in-app purchases not supported
            	startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://www.app-vendor.example/app/m/donate")));
        	}
            result = true;
            break;
        case MENU_EXIT:
			// close app completely, killing all services
        	Helper.writeDebug("exit button pressed", app);
			safeFinish();
			result = true;
            break;
        }
        
        return result;
	}
	
    @Override
    public Dialog onCreateDialog(int id) {
    	AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
    	
    	aDialog.setIcon(android.R.drawable.ic_dialog_alert);
    	
    	// set dummy message text, will be modified in onPrepareDialog
    	aDialog.setMessage("");
    	
        Dialog dialog = null;

        switch(id) {
        case DIALOG_EXPIRED_APP:
        	aDialog.setTitle(R.string.Error);
        	
        	aDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	                safeFinish();
	            }
            });
        	
        	dialog = aDialog.create();
            break;
        case DIALOG_NO_SDCARD:
        case DIALOG_FOLDER_NOCREATE:
        case DIALOG_FOLDER_PROBLEMS:
        case DIALOG_VIDEO_ERR:
        case DIALOG_PHOTO_ERR:
        case DIALOG_PHOTO_RES_ERR:
        case DIALOG_PREVIEW_ERR:
        case DIALOG_RESCUE_PROBLEMS:
        case DIALOG_DB_PROBLEMS:
        	aDialog.setTitle(R.string.Error);
        	
        	aDialog.setPositiveButton(R.string.OK, null);
        	
        	dialog = aDialog.create();
            break;
        case DIALOG_CLEANUP_LOW_SPACE:
        	aDialog.setTitle(R.string.Warning);
        	
        	aDialog.setPositiveButton(R.string.OK, null);
        	
        	dialog = aDialog.create();
        	break;
        }
			
        return dialog;
    }
    
    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
    	AlertDialog d = (AlertDialog)dialog;
    	
        switch(id) {
        case DIALOG_EXPIRED_APP:
    		d.setMessage(MessageFormat.format(getString(R.string.app_expired),
						       							  APP_VERSION, EXP_DOWNLOAD));
            break;
        case DIALOG_NO_SDCARD:
        	d.setMessage(getText(R.string.no_sdcard));
            break;
        case DIALOG_FOLDER_NOCREATE:
        	d.setMessage(getText(R.string.folder_nocreate));
            break;
        case DIALOG_FOLDER_PROBLEMS:
        	d.setMessage(getText(R.string.folder_problems));
            break;
        case DIALOG_VIDEO_ERR:
        	d.setMessage(getText(R.string.video_err));
            break;
        case DIALOG_PHOTO_ERR:
        	d.setMessage(getText(R.string.photo_err));
            break;
        case DIALOG_PHOTO_RES_ERR:
        	d.setMessage(getText(R.string.photo_res_err));
            break;
        case DIALOG_PREVIEW_ERR:
        	d.setMessage(getText(R.string.preview_err));
            break;
        case DIALOG_RESCUE_PROBLEMS:
        	d.setMessage(getText(R.string.rescue_problems));
            break;
        case DIALOG_DB_PROBLEMS:
        	d.setMessage(getText(R.string.db_problems));
        	break;
        case DIALOG_CLEANUP_LOW_SPACE:
        	d.setMessage(getText(R.string.cleanup_low_space));
        	break;
        }
    }
    
    /* -------------------------------------------------------------------------------------------- */
	
	/* Receivers */
	
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
	    @Override
	    public void onReceive(Context context, Intent intent) {
	      String action = intent.getAction();
	      
	      Helper.writeDebug("mReceiver action: " + action, app);
	      
	      if (action.equals("com.taldevio.intent.action.STOP_APP")) {
		      safeFinish();
		  } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
			  Helper.writeDebug("power disconnected", app);
			  
			  String autoStopPowerPref = settings.getString("auto_stop_power", autoStopPowerPrefDef);
			  String autoPausePowerPref = settings.getString("auto_pause_power", autoPausePowerPrefDef);
				
			  // everything is taken care of by the warning notification
			  if (!autoStopPowerPref.equals("no")) {
				  stopAppPower = true;
			  }
			  
			  if (!autoPausePowerPref.equals("no") && app.mCamRec.mVideoOn) {
				  pauseVideoPower = true;
				  pauseVideoNotif = true;
			  }
			  
			  if (stopAppPower && !pauseVideoPower) {
				  app.mCurrentWarningNotif = 1;
				  playWarningNotif(autoStopPowerPref);
			  }
			  
			  if (!stopAppPower && pauseVideoPower) {
				  app.mCurrentWarningNotif = 3;
				  playWarningNotif(autoPausePowerPref);
			  }
			  
			  // When both are armed, the one that fires sooner wins. If stop is sooner or equal
			  // (for example stop 60 and pause 60), the pause is dropped. Otherwise the pause
			  // warning runs first and stop is rescheduled later with the remaining time.
			  if (stopAppPower && pauseVideoPower) {
				  if (Integer.valueOf(autoStopPowerPref) <= Integer.valueOf(autoPausePowerPref)) {
					  pauseVideoPower = false; 
					  pauseVideoNotif = false;
					  
					  app.mCurrentWarningNotif = 1;
					  playWarningNotif(autoStopPowerPref);
				  } else {
					  app.mCurrentWarningNotif = 3;
					  playWarningNotif(autoPausePowerPref);
				  }
			  }
		  } else if (action.equals(Intent.ACTION_POWER_CONNECTED) &&
				  !isFinishing()) {				 
			  Helper.writeDebug("power connected", app);
			  
			  boolean autoResumeVideoPref = settings.getBoolean("auto_resume_video", autoResumeVideoPrefDef);
			  
			  // if video needs to be resumed and is not yet running
			  if ((pauseVideoPower || pauseVideoBattery) && autoResumeVideoPref && !app.mCamRec.mVideoOn) {
				  // re-started video capture
				  app.mCamRec.startVideoCapture(2);
			  } 
			  
			  pauseVideoPower = pauseVideoBattery = pauseVideoNotif = false;
			  stopAppPower = stopAppBattery = false; 
			  
			  // remove notification
			  stopWarningNotif();
		  } else if (action.equals(Intent.ACTION_BATTERY_LOW)) {
			  Helper.writeDebug("battery low", app);
			  
			  String autoStopBatteryPref = settings.getString("auto_stop_battery", autoStopBatteryPrefDef);
			  String autoPauseBatteryPref = settings.getString("auto_pause_battery", autoPauseBatteryPrefDef);
			  
			  if (!autoStopBatteryPref.equals("no")) {
				  stopAppBattery = true;
			  }
			  
			  if (!autoPauseBatteryPref.equals("no") && app.mCamRec.mVideoOn) {
				  pauseVideoBattery = true;
				  pauseVideoNotif = true;
			  }
			  
			  // A power countdown already running takes priority, so the battery warning is only
			  // flagged.
			  if (!stopAppPower && !pauseVideoPower) {
				  if (stopAppBattery && !pauseVideoBattery) {
					  app.mCurrentWarningNotif = 2;
					  playWarningNotif(autoStopBatteryPref);
				  }
				  
				  if (!stopAppBattery && pauseVideoBattery) {
					  app.mCurrentWarningNotif = 4;
					  playWarningNotif(autoPauseBatteryPref);
				  }
				  
				  if (stopAppBattery && pauseVideoBattery) {
					  if (Integer.valueOf(autoStopBatteryPref) <= Integer.valueOf(autoPauseBatteryPref)) {
						  pauseVideoBattery = false;
						  pauseVideoNotif = false;
						  
						  app.mCurrentWarningNotif = 2;
						  playWarningNotif(autoStopBatteryPref);
					  } else {
						  app.mCurrentWarningNotif = 4;
						  playWarningNotif(autoPauseBatteryPref);
					  }
				  }
			  }
		  } else if (action.equals(Intent.ACTION_BATTERY_OKAY)) {
			  Helper.writeDebug("battery OK now", app);
		  } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			  Helper.writeDebug("screen OFF", app);
			  
			  mScreenEvent = true;
		  }
	    }
	};
	
	/**
	 * Starts a countdown notification for the given seconds. "no" does nothing, and "0" becomes a
	 * 3 s warning. For example "30" gives 30000 ms and 30 s remaining. The caller must set
	 * app.mCurrentWarningNotif first.
	 */
	private void playWarningNotif(String durationSec) {
		if (!isFinishing()) {
		    app.mNotifStartTime = System.currentTimeMillis();
		    
		    if (!durationSec.equals("no")) {
		    	if (durationSec.equals("0")) {
				    app.mNotifDuration = 3*1000;
		    	} else {
		    		app.mNotifDuration = Integer.valueOf(durationSec)*1000;
		    	}
		    	
		    	Helper.writeDebug("playWarningNotif: " + app.mCurrentWarningNotif + ", " + durationSec, app);
			    app.mNotifRemainingSec = app.mNotifDuration/(long)1000;
		
			    app.notifyUser(app.mCurrentWarningNotif);
				
			    // Starts the per-second countdown for the notification.
			    recordHandler.sendMessage(recordHandler.obtainMessage(HANDLER_NOTIFICATION));
			    
			    // play warning sound
			    String rtPref = settings.getString("warning_sound", warningSoundPrefDef);
			    
				// if the user didn't choose no warning sound
				if (rtPref.equals("no")) {
		    		Helper.writeDebug("no warning sound defined", app);
				} else {
			    	warningTone = RingtoneManager.getRingtone(mContext, Uri.parse(rtPref));
					
			    	if (warningTone == null) {
			    		Helper.writeDebug("warning sound null", app);
			    	} else if (warningTone.isPlaying()) {
			    		Helper.writeDebug("warning sound already playing", app);
			    	} else {
						warningTone.play();
						
						// keep checking the warning sound until the notification duration is over
					    recordHandler.sendMessageDelayed(recordHandler.obtainMessage(HANDLER_WARNING_SOUND), 500);
					    
			    		Helper.writeDebug("warning sound started", app);
			    	}
				}
		    }
		}
	}
	
	/**
	 * Ends the countdown. If it was a pause countdown, video is paused. If a stop is also pending,
	 * a new warning is started for the stop delay minus the time already used by the pause (for
	 * example 120 - 60 = 60 s). Otherwise a pending stop closes the app.
	 */
	private void stopWarningNotif() {
		Helper.writeDebug("stopWarningNotif", app);

		// remove notification
		if (app.mNotificationManager != null) {
			// Id 2 is the warning notification.
			app.mNotificationManager.cancel(2);
		}
		
		recordHandler.removeMessages(HANDLER_NOTIFICATION);
		
		if (warningTone != null && warningTone.isPlaying()) {
			Helper.writeDebug("warning sound stopped", app);
			warningTone.stop();
		}
		
		recordHandler.removeMessages(HANDLER_WARNING_SOUND);
		
		// handling for pauses
		if (pauseVideoNotif && (pauseVideoPower || pauseVideoBattery)) {
			app.mCamRec.stopVideoRecording(0);
			app.mCamRec.releaseMediaRecorder();
			
			// reinitialize the camera
			app.mCamRec.initializeCamera(true);
			
			app.videoTurnOn(false);
			
			// if background operation is used
			if (app.bckgrMode) {
				app.notifyUser(6);
				
				// show video pause in the overlay service
				if (app.mOverlayService != null) {
					app.mOverlayService.videoLightOn(false);
				}
			}
			
			pauseVideoNotif = false;
			
			String autoPausePref;
			int autoPause = 0;
			
			if (app.mCurrentWarningNotif == 3) {
				autoPausePref = settings.getString("auto_pause_power", autoPausePowerPrefDef);
			} else {
				autoPausePref = settings.getString("auto_pause_battery", autoPauseBatteryPrefDef);
			}
			
			if (!autoPausePref.equals("no")) {
				autoPause = Integer.valueOf(autoPausePref);
			}
			
			// if stopAppPower needs handling as well
			if (stopAppPower) {
				String autoStopPowerPref = settings.getString("auto_stop_power", autoStopPowerPrefDef);
				
				if (autoStopPowerPref.equals("no")) {
					// This return leaves the battery stop flag unhandled until the next call.
					return;
				}
				
				int stopAppPowerDuration = Integer.valueOf(autoStopPowerPref)-autoPause;
				
				// play warning sound
				app.mCurrentWarningNotif = 1;
				playWarningNotif("" + stopAppPowerDuration);
				
				return;
			}
			
			// if stopAppBattery needs handling as well
			if (stopAppBattery) {
				String autoStopBatteryPref = settings.getString("auto_stop_battery", autoStopBatteryPrefDef);
				
				if (!autoStopBatteryPref.equals("no")) {
					int stopAppBatteryDuration = Integer.valueOf(autoStopBatteryPref)-autoPause;
					
					// play warning sound
					app.mCurrentWarningNotif = 2;
					playWarningNotif("" + stopAppBatteryDuration);
				}
				
				return;
			}
		}
		
		// stop the app if an automatic stop is pending
		if (stopAppPower || stopAppBattery) {
			safeFinish();
		}
	}
	
	/* Handler */
	
	private final Handler recordHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	String[] latLon;
        	String mLatSeq, mLonSeq, mSpeedSeq, mElevSeq;
        	long newUpdateVideoGps, diffUpdateVideoGps;
        	
	        switch (msg.what) {
                case HANDLER_PHOTO_FREQ:
                	// if normal photo capture
                	if(!app.mCamRec.mVideoOn)
                		app.mCamRec.snapFocusedPicture();
                	else // video started
                		app.mCamRec.mCapturePhoto = true;
                    	
                	// handler that will loop photo capture at the right interval
                	String photoFreq = settings.getString("photo_freq", photoFreqPrefDef);
                	// Reschedules itself, so the loop runs until the message is removed. The
                	// preference is in seconds: "60" gives 60000 ms.
                	recordHandler.sendMessageDelayed(recordHandler.obtainMessage(HANDLER_PHOTO_FREQ), Integer.valueOf(photoFreq) * 1000);
                    break; 
                case HANDLER_PHOTO_FOCUS:

                	if(app.mCamRec.mPhotoFocusStarted)
                	{
	                	Helper.writeDebug("delayed photo",app);
	                	app.mCamRec.initializeCamera(true);
	                	app.mCamRec.snapPicture();
                	}
                    break; 
                    
                case HANDLER_VIDEO_LENGTH:
                	Helper.writeDebug("forced video stop", app);
	                	
                	app.mCamRec.stopVideoRecording(3);
                	app.mCamRec.restartVideoCapture(true); 
                	
                	// Flurry analytics
	                Map<String, String> flurryParams = new HashMap<String, String>();
	                Build phoneBuild = app.phoneBuild;
	                flurryParams.put("phone", Build.MODEL);
	                flurryParams.put("quality", settings.getString("video_quality", videoQualityPrefDef));
	                flurryParams.put("res", settings.getString("video_res", videoResPrefDef));
	                flurryParams.put("codec", settings.getString("video_codec", videoCodecPrefDef));
	                flurryParams.put("length", settings.getString("video_length", videoLengthPrefDef));
	                flurryParams.put("backgr", (app.bckgrMode?"backgr":"no_backgr"));
                    FlurryAgent.onEvent("forcedVideoLength", flurryParams);
                    break;
                case HANDLER_VIDEO_SEC:
                	// Recording is cut once per call using reason code 7. The
                	// previousRecordingStop check keeps it from restarting every second.
                	if (app.bckgrMode && DRApp.onCall) {
                		if (app.mCamRec.previousRecordingStop != 7) {
	                		app.mCamRec.stopVideoRecording(7);
	                		app.mCamRec.restartVideoCapture(true);
                		}
                	}

                	// One GPS sample is added to each per-second track string per tick.
                	if (settings.getBoolean("gps", gpsPrefDef)) {
	                	latLon = Helper.formatLatLon(app.lat, app.lon);
	                	
	                    mLatSeq=app.mCamRec.mLatSeq;
	                    mLonSeq=app.mCamRec.mLonSeq;
	                    mSpeedSeq=app.mCamRec.mSpeedSeq;
	                    mElevSeq=app.mCamRec.mElevSeq;
	                    
	                    app.mCamRec.mLatSeq=mLatSeq+latLon[0]+";";
	                    app.mCamRec.mLonSeq=mLonSeq+latLon[1]+";";
	                    app.mCamRec.mSpeedSeq=mSpeedSeq+app.speed+";";
	                    app.mCamRec.mElevSeq=mElevSeq+app.elev+";";
	                    
	                    // difference between 1000ms and time elapsed since last update
	                    newUpdateVideoGps = System.currentTimeMillis();
	                    // Drift is how much longer than 1000 ms the last tick took; a 1200 ms gap
	                    // adds 200. The first tick counts as 0.
	                    diffUpdateVideoGps = newUpdateVideoGps-app.mCamRec.mLastUpdateVideoGps-1000;
	                    
	                    if (app.mCamRec.mLastUpdateVideoGps == 0)
	                    	diffUpdateVideoGps = (long)0;
	                    
	                    app.mCamRec.mTotalDiffUpdateVideoGps += diffUpdateVideoGps;
	                    
	                    // Once the drift adds up to a full second, the sample is repeated so the
	                    // track stays aligned with video time.
	                    if (app.mCamRec.mTotalDiffUpdateVideoGps >= 1000) {
	                    	// a second was lost, add an extra item to compensate
	                    	app.mCamRec.mLatSeq+=latLon[0]+";";
		                    app.mCamRec.mLonSeq+=latLon[1]+";";
		                    app.mCamRec.mSpeedSeq+=app.speed+";";
		                    app.mCamRec.mElevSeq+=app.elev+";";
		                    
		                    app.mCamRec.mTotalDiffUpdateVideoGps = 0;
	                    }
	                        	
	                    app.mCamRec.mLastUpdateVideoGps = newUpdateVideoGps;
                	}
                	
                	// repeat every second
                	recordHandler.sendMessageDelayed(recordHandler.obtainMessage(HANDLER_VIDEO_SEC), 1000);
                	break;
                case HANDLER_WARNING_SOUND:
                	if (warningTone == null) {
                		Helper.writeDebug("warning sound null (handler)", app);
                		break;
                	}
                		
                	if (!warningTone.isPlaying()) {
                		// The tone is replayed while the countdown is still inside its duration.
                		// After the duration the handler stops rescheduling, and the notification
                		// countdown ends things instead.
                		if ((app.mNotifStartTime+app.mNotifDuration) > System.currentTimeMillis()) {
	                		Helper.writeDebug("warning sound restarted", app);
	                		warningTone.play(); 
		                    recordHandler.sendMessageDelayed(recordHandler.obtainMessage(HANDLER_WARNING_SOUND), 500);
                		}
                	} else {
                		if ((app.mNotifStartTime+app.mNotifDuration) <= System.currentTimeMillis()) {
			                stopWarningNotif();
                		} else {
		                	recordHandler.sendMessageDelayed(recordHandler.obtainMessage(HANDLER_WARNING_SOUND), 500);
                		}
                	}
                	break;
                case HANDLER_NOTIFICATION:
                    app.mNotifRemainingSec = ( app.mNotifDuration - (System.currentTimeMillis() - app.mNotifStartTime) ) / 1000;
                		
                    // Ticks every second and refreshes the notification every 5 s. In the last
                    // seconds it ticks every 500 ms so it ends close to zero.
                    if (app.mNotifRemainingSec >= 5)
                    {
                    	recordHandler.sendMessageDelayed(recordHandler.obtainMessage(HANDLER_NOTIFICATION), 1000);
                    	
                		if ((app.mNotifRemainingSec % 5) == 0) {
                			app.notifyUser(app.mCurrentWarningNotif);
                		}
                    } else if (app.mNotifRemainingSec > 0) {
                    	recordHandler.sendMessageDelayed(recordHandler.obtainMessage(HANDLER_NOTIFICATION), 500);
                    } else {
                    	stopWarningNotif();
                    }
                	break;
                case HANDLER_NOTIF_VIDEO_ERR:
	    			Helper.writeDebug("handler: notif_video_err", app);
	    			
	    			app.mCurrentWarningNotif = 7;
        			
        			// A video error gives a fixed 15 s warning.
        			playWarningNotif("15");
                	break;
                case HANDLER_UPLOAD_BEGIN:
                	Helper.writeDebug("handler: upload_begin", app);
                	
	    			totalUploadsNr++;
	    			
	    			updateViewUploads(HANDLER_UPLOAD_BEGIN);
	    			break;
                case HANDLER_UPLOAD_END_OK:
                	Helper.writeDebug("handler: upload_end_ok", app);
                	
					updateViewUploads(HANDLER_UPLOAD_END_OK);
	                break;
                case HANDLER_UPLOAD_END_ERR:
                	Helper.writeDebug("handler: upload_end_err", app);
	    			
	    			failedUploadsNr++;
					
	    			updateViewUploads(HANDLER_UPLOAD_END_ERR);
	                break;
                case HANDLER_CLEANUP:
	    			// Each run builds a new CleanupThread; the handler is passed so the thread can
	    			// post back to it.
	    			new CleanupThread(mContext, recordHandler, app);
                	break;
                case HANDLER_KILL_APP:
                	Helper.writeDebug("app terminated", app);
                	android.os.Process.killProcess(android.os.Process.myPid());
                	break;
                case HANDLER_D_VIDEO_ERR:
                	Helper.writeDebug("handler_d: video_err", app);
                	
					// Showing a dialog on a finishing activity can throw, so it is skipped and any
					// error is swallowed.
					if (!isFinishing()) {
						try {
							showDialog(DIALOG_VIDEO_ERR);
						} catch (Exception e) {}
					}
                	break;
                case HANDLER_D_PHOTO_ERR:
	    			Helper.writeDebug("handler_d: photo_err", app);
	    			
					if (!isFinishing()) {
						try {
							showDialog(DIALOG_PHOTO_ERR);
						} catch (Exception e) {}
					}
	                break;
                case HANDLER_D_PHOTO_RES_ERR:
	    			Helper.writeDebug("handler_d: photo_res_err", app);
	    			
					if (!isFinishing()) {
						try {
							showDialog(DIALOG_PHOTO_RES_ERR);
						} catch (Exception e) {}
					}
	                break;
                case HANDLER_D_PREVIEW_ERR:
	    			Helper.writeDebug("handler_d: preview_err", app);
	    			
					if (!isFinishing()) {
						try {
							showDialog(DIALOG_PREVIEW_ERR);
						} catch (Exception e) {}
					}
	                break;
                case HANDLER_D_RESCUE_PROBLEMS:
	    			Helper.writeDebug("handler_d: rescue_problems", app);
	    			
					if (!isFinishing()) {
						try {
							showDialog(DIALOG_RESCUE_PROBLEMS);
						} catch (Exception e) {}
					}
	                break;
                case HANDLER_D_FOLDER_PROBLEMS:
	    			Helper.writeDebug("handler_d: folder_problems", app);
	    			
					if (!isFinishing()) {
						try {
							showDialog(DIALOG_FOLDER_PROBLEMS);
						} catch (Exception e) {}
					}
	                break;
                case HANDLER_D_CLEANUP_LOW_SPACE:
	    			Helper.writeDebug("handler_d: cleanup_low_space", app);
	    			
					if (!isFinishing()) {
						try {
							showDialog(DIALOG_CLEANUP_LOW_SPACE);
						} catch (Exception e) {}
					}
	                break;
		        default:
	                super.handleMessage(msg);
	                break;
            }
        }
	};
	
	/* -------------------------------------------------------------------------------------------- */
	
	/* Others */
	
	private void safeFinish() {
		Helper.writeDebug("safeFinish", app);
		
		// in background mode, stop the app through the main activity
		if ((app != null) && (app.bckgrMode)) {
			DRApp.returnToMain(mContext, "com.taldevio.intent.action.STOP_APP");
		} else {
			exitRequested = true;
			finish();
		}
	}
	
	/**
	 * Shows "ok / total". During an upload the running one is not counted as ok yet. Negative
	 * values show as 0: total 3 with 1 failed and one running gives "1 / 3".
	 */
	private void updateViewUploads(int code) {
		String okUploadsNrStr;
		int okUploadsNr = totalUploadsNr - failedUploadsNr;
		
		if (code == HANDLER_UPLOAD_BEGIN) {
			okUploadsNr--;
		}
		
		if (okUploadsNr <= 0) {
			okUploadsNrStr = "0";
		} else {
			okUploadsNrStr = Integer.toString(okUploadsNr);
		}
		
		uploadsText.setText(okUploadsNrStr + " / " + Integer.toString(totalUploadsNr));
		
		if (failedUploadsNr > 0) {
			uploadsImg.setImageResource(R.drawable.uploads_err);
		} else {
			uploadsImg.setImageResource(R.drawable.uploads_ok);
		}
	}
	
	/* -------------------------------------------------------------------------------------------- */
	
	
	/* accelerometer */
	
	private Sensor sensor;
	
	@Override
	public void onAccuracyChanged(Sensor s, int accuracy){
		
	}
	
	
	@Override
	public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && event.values.length >= 3) {
        	app.mCamRec.mDefaultVideoTitle = "";
        	
        	currentTime = System.currentTimeMillis();
        	
        	// Samples are throttled to at most one every 100 ms.
        	if ((currentTime - lastUpdateAccel) > 100) {
        		lastUpdateAccel = currentTime;
        		
        		// only the absolute values are taken into account
        		float current_x = Math.abs(event.values[0]);
        		float current_y = Math.abs(event.values[1]);
        		float current_z = Math.abs(event.values[2]);
        		
        		// of the 3 values, retrieve the highest and normalize by dividing by earth's gravity (g)
        		float current_any = current_x;
        		current_any = Math.max(current_any, current_y);
        		current_any = Math.max(current_any, current_z); 

        		// The largest axis is divided by 9.81 and rounded, so 30 m/s² gives 3 g.
        		accelForce = (int)Math.round(current_any/9.81);
        		
            	int videoFileAccelPref = settings.getInt("video_accel", videoAccelPrefDef);
            	
        		if (accelForce >= videoFileAccelPref) {
        			// Only one rescue every 3 s, so a single impact does not save many clips.
        			if ((currentTime - lastRescueAccel) > 3000) {
        				Helper.writeDebug("g-force: " + current_x + ", " + current_y + ", " + current_z + ", " + accelForce + ", " + videoFileAccelPref, app);
        				
        				lastRescueAccel = currentTime;
        				
        				if (app.mCamRec.mVideoOn) {
		    				app.mCamRec.mDefaultVideoTitle = getText(R.string.Accel_title) + " " + accelForce;
		    				app.mCamRec.rescueVideo(5);
		    			}
        			}
        		}
	        }
        }
	}
	
	/* -------------------------------------------------------------------------------------------- */
	
	/* Service connections */
	
	/** Defines callbacks for service binding, passed to bindService() */
    private final ServiceConnection mOverlayServConn = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
        	Helper.writeDebug("onServiceConnected", app);
        	
            // Got the local binder instance, can cast now
            app.mOverlayService = ((OverlayService.LocalBinder)service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
        	Helper.writeDebug("onServiceDisconnected", app);
        	
            app.mOverlayService = null;
        }
    };
    
    /** Defines callbacks for service binding, passed to bindService() */
    private final ServiceConnection mGpsServConn = new ServiceConnection() {
    	
        public void onServiceConnected(ComponentName className, IBinder service) {
        	Helper.writeDebug("GPS: service connected", app);
        	
            // Got the local binder instance, can cast now
            app.mGpsService = ((GpsService.LocalBinder)service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
        	Helper.writeDebug("GPS: service disconnected", app);
        	
            app.mGpsService = null;
        }
    };
    
    private void tryBindGpsService() {
    	// bind service immediately (0 in bindService means no automatic service creation)
    	Helper.writeDebug("GPS: trying to bind to service...", app);
    	// Flag 0 does not create the service, so startService must run first, as surfaceCreated
    	// does.
    	bindService(new Intent(this, GpsService.class), mGpsServConn, 0);
    	Helper.writeDebug("GPS: bind finished", app);
    	
		// Marked bound even if the bind fails. Unbinding then handles the error.
		isGpsBound = true;
    }
    
    private void tryUnbindGpsService() {
    	if (isGpsBound) {
    		Helper.writeDebug("GPS: trying to unbind from service...", app);
        	try {
        		unbindService(mGpsServConn);
        		Helper.writeDebug("GPS: unbind finished", app);
			} catch (IllegalArgumentException e) {
        		Helper.writeDebug("GPS: tried unbinding, but service was not registered", app);
			}
			
			isGpsBound = false;
    	}
    }
    
    /* -------------------------------------------------------------------------------------------- */
}
