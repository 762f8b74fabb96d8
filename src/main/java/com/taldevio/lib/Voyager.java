/*
 * Runs a landscape camera recorder screen: it fills in stored preferences, sizes the preview and
 * buttons, and sends button, intent, broadcast, accelerometer and service events to the
 * CameraRecorder kept in DRApp. onCreate and onResume prepare state, and whichever of onResume and
 * surfaceCreated runs second calls reinitialize, which acts on the current intent action.
 * surfaceDestroyed either pauses capture or hands recording to OverlayService for background
 * operation. recordHandler runs all timed work on the main thread: periodic photos, forced video
 * restarts, one-second GPS sampling, warning countdowns, upload counters, cleanup and error
 * dialogs. Power and battery broadcasts start warning countdowns that end by pausing video or
 * finishing the app.
 */
package com.taldevio.lib;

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
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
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
import android.widget.ToggleButton;

import com.taldevio.lib.billing.BillingActivity;
import com.taldevio.lib.billing.BillingService;
import com.flurry.android.FlurryAgent;
import com.nullwire.trace.ExceptionHandler;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * SurfaceHolder.Callback lets the preview surface's lifecycle drive camera setup and background
 * hand-off, and SensorEventListener feeds accelerometer readings that rescue the current video.
 */
public class Voyager extends Activity implements SurfaceHolder.Callback, SensorEventListener {
    /** App constants **/
    public static final String DEBUG = "no";
    /**
     * Shown in the expiry dialog message and sent with the expiry and buy-menu analytics events.
     */
    public static final String APP_VERSION = "v.1.7.2";
    /**
     * Passed to Helper.dateExpired in onCreate; when it reports expiry, the expiry dialog is shown
     * and its OK button calls safeFinish.
     */
    public static final String APP_EXP_DATE = "2022-05-19";
    public static final String EXP_DOWNLOAD = "http://app-vendor.example/download";
    /**
     * Key passed to FlurryAgent.onStartSession on every onStart; the session is ended in onStop.
     */
    public static final String FLURRY_KEY = "FLURRY_API_KEY";
    /**
     * Crash reports are sent here through ExceptionHandler.register, which is called on every
     * onStart.
     */
    public static final String TRACE_PATH = "http://app-vendor.example/crashtrace.php";

    /** Dialogs */
    static final int DIALOG_EXPIRED_APP = 0;
    /**
     * Ids passed to showDialog: onCreateDialog builds each dialog once and onPrepareDialog sets
     * its message every time it is shown. Every id from DIALOG_NO_SDCARD to DIALOG_DB_PROBLEMS
     * shares an Error title with a plain OK button that only dismisses.
     */
    static final int DIALOG_NO_SDCARD = 1;
    static final int DIALOG_FOLDER_NOCREATE = 2;
    static final int DIALOG_PHOTO_UPLOAD_CONFLICT = 3;
    static final int DIALOG_VIDEO_UPLOAD_CONFLICT = 4;
    static final int DIALOG_FOLDER_PROBLEMS = 5;
    static final int DIALOG_VIDEO_ERR = 6;
    static final int DIALOG_PHOTO_ERR = 7;
    static final int DIALOG_PHOTO_RES_ERR = 8;
    static final int DIALOG_PREVIEW_ERR = 9;
    static final int DIALOG_RESCUE_PROBLEMS = 10;
    static final int DIALOG_DB_PROBLEMS = 11;
    static final int DIALOG_APP_RUNNING = 12;
    static final int DIALOG_CLEANUP_LOW_SPACE = 13;
    
    /** Main menu **/
    private static final int MENU_SETTINGS   = 1;
    /**
     * Item ids for the options menu; MENU_BUY is added only for the Chinese locales checked in
     * onCreateOptionsMenu.
     */
    private static final int MENU_ABOUT      = 2;
    private static final int MENU_ISSUES     = 3;
    private static final int MENU_BUY        = 4;
    private static final int MENU_DONATE     = 5;
    private static final int MENU_EXIT       = 6;

    /** Message handler **/
    static final int HANDLER_PHOTO_FREQ = 0;
    /**
     * Message codes for recordHandler.what. recordHandler is also given to CameraRecorder and
     * CleanupThread, so those can post these codes too. Codes 101 to 107 each show the dialog with
     * the matching name unless the activity is finishing.
     */
    static final int HANDLER_PHOTO_FOCUS = 1;
    static final int HANDLER_VIDEO_LENGTH = 2;
    static final int HANDLER_VIDEO_GPS = 3;
    static final int HANDLER_WARNING_SOUND = 4;
    static final int HANDLER_NOTIFICATION = 5;
    static final int HANDLER_NOTIF_VIDEO_ERR = 6;
    static final int HANDLER_UPLOAD_BEGIN = 7;
    static final int HANDLER_UPLOAD_END_OK = 8;
    static final int HANDLER_UPLOAD_END_ERR = 9;
    static final int HANDLER_CLEANUP = 10;
    static final int HANDLER_KILL_APP = 11;
    static final int HANDLER_D_VIDEO_ERR = 101;
    static final int HANDLER_D_PHOTO_ERR = 102;
    static final int HANDLER_D_PHOTO_RES_ERR = 103;
    static final int HANDLER_D_PREVIEW_ERR = 104;
    static final int HANDLER_D_RESCUE_PROBLEMS = 105;
    static final int HANDLER_D_FOLDER_PROBLEMS = 106;
    static final int HANDLER_D_CLEANUP_LOW_SPACE = 107;
    
    /** Upload status constants **/
    static final int UPLOAD_GENERIC_FAILURE = -1;
    static final int UPLOAD_OUT_OF_MEMORY = -2;
    static final int UPLOAD_OK = 0;
    static final int UPLOAD_NOT_NEEDED = 1;
    static final int UPLOAD_IN_PROGRESS = 2;
    static final int UPLOAD_INTERRUPTED = 3;
    static final int UPLOAD_SERVER_BLOCK = 4;
    static final int UPLOAD_UNAUTHORIZED = 401;
    static final int UPLOAD_NO_GPS = 5;
    static final int UPLOAD_ROAMING = 6;
    static final int UPLOAD_SIZE_LIMIT = 7;
    
    /** Default values for local preferences */
    static boolean readyFolders = false;
    /**
     * Fallbacks passed as the second argument of every settings read, so they apply whenever a key
     * is missing. They are static and some are reassigned at runtime (photoResPrefDef and
     * videoQualityPrefDef in onCreate, the four video defaults for one device model in
     * surfaceCreated), which changes the fallback for every later read in the process.
     */
    public static boolean gpsPrefDef = true;
    /**
     * -1 makes onResume leave the system stream volume alone and keeps onStop and surfaceDestroyed
     * from restoring initialVol; 0 also mutes the stream.
     */
    public static int captureSoundPrefDef = -1;
    public static int brightnessPrefDef = -1; // -1 means system default value
    public static boolean locationPrefDef = false;
    public static String videoQualityPrefDef = "1";
    public static String videoResPrefDef = "";
    public static String videoCodecPrefDef = "";
    public static String videoFormatPrefDef = "";
    public static String videoLengthPrefDef = "60";
    public static String videoSoundPrefDef = "no";
    /**
     * G-force threshold compared in onSensorChanged; -1 turns off accelerometer registration in
     * onResume and the rescue check.
     */
    public static int videoAccelPrefDef = 3;
    public static String videoFileRescuePrefDef = "last_file_2";
    public static String videoFileUploadPrefDef = "nothing";
    public static String videoFileSizePrefDef = "10";
    public static boolean videoUploadRoamingPrefDef = false;
    public static boolean videoUploadGpsPrefDef = true;
    public static boolean videoUploadDeletePrefDef = false;
    public static String photoResPrefDef = "";
    /**
     * Seconds between HANDLER_PHOTO_FREQ runs: "60" becomes 60 * 1000 = 60000 ms.
     */
    public static String photoFreqPrefDef = "60";
    public static String photoFocusPrefDef = "";
    public static boolean photoThumbsPrefDef = false;
    public static String photoFileUploadPrefDef = "nothing";
    public static boolean photoUploadRoamingPrefDef = false;
    public static boolean photoUploadGpsPrefDef = true;
    public static boolean photoUploadDeletePrefDef = false;
    public static boolean backgroundOpPrefDef = false;
    public static boolean bckgrVideoPrefDef = false;
    public static boolean bckgrRescuePrefDef = false;
    public static boolean bckgrPhotoPrefDef = false;
    public static String bckgrGroupPrefDef = "horiz";
    public static String bckgrSizePrefDef = "small";
    public static String bckgrHorizPrefDef = "right";
    public static String bckgrHorizDistPrefDef = "50";
    public static String bckgrVertPrefDef = "bottom";
    public static String bckgrVertDistPrefDef = "50";
    public static boolean autoDockPrefDef = true;
    public static boolean autoStartBckgrPrefDef = false;
    public static boolean autoStartVideoPrefDef = false;
    public static boolean autoStartPhotoPrefDef = false;
    /**
     * Countdown lengths in seconds for the power and battery warnings; "no" disables a rule and
     * "0" becomes a 3-second countdown in playWarningNotif.
     */
    public static String autoStopPowerPrefDef = "120";
    public static String autoStopBatteryPrefDef = "30";
    public static String autoPausePowerPrefDef = "60";
    public static String autoPauseBatteryPrefDef = "10";
    public static boolean autoResumeVideoPrefDef = true;
    public static String warningSoundPrefDef = "no";
    public static String dateFormatPrefDef = "MMM dd, yyyy";
    public static String unitPrefDef = "ft";
    public static String screenSpeedPrefDef = "wb";
    public static String screenElevPrefDef = "no";
    public static String screenGpsPrefDef = "no";
    public static String videoSpeedPrefDef = "wb";
    public static String videoTimePrefDef = "small_b";
    public static String videoElevPrefDef = "no";
    public static String videoGpsPrefDef = "no";
    public static String photoTimePrefDef = "no";
    public static String photoElevPrefDef = "no";
    public static String photoGpsPrefDef = "no";
    public static String ovrlCreditsPrefDef = "10";
    public static boolean ovrlSubtitlesPrefDef = false;
    public static String cardPathPrefDef = "";
    public static boolean createSubfolderPrefDef = false;
    public static String cardSpacePrefDef = "800";

    /**
     * Default upload switches; onResume shows a conflict dialog when a file upload mode is set but
     * the matching switch is off.
     */
    public static boolean taldevioPhotosPrefDef = true;
    public static boolean taldevioVideosPrefDef = true;
    public static String taldevioVisibPrefDef = "m";
    /**
     * Prepended to the generated number to form the default username in onCreate; for example
     * number 1234 gives "temp1234".
     */
    public static String taldevioUsernamePrefix = "temp";
    
    /** Views */
    public static ToggleButton videoButton;
    /**
     * The checked state of this button is the "video is recording" flag read by the handler, the
     * receiver, surfaceDestroyed and onSensorChanged.
     */
    public static ToggleButton photoButton;
    Button filesButton;
    
    /** Card path read at creation time */
    static String previousMainPath;
    
    /** App data and components */
    DRApp app;
    SharedPreferences settings;
    Random generator;
    ActivityManager mActivityManager;
    ActivityManager.MemoryInfo mMemoryInfo;
    
    /** Context, main thread and capture sound volume */
    public static Context mContext;
    /**
     * Set in onCreate to the thread that created the activity, which is the main thread.
     */
    public static Thread mainThread;
    AudioManager audioManager;
    /**
     * System stream volume read in onCreate and restored in onStop (when finishing) or
     * surfaceDestroyed (outside background mode); the 2 is used only if no AudioManager was
     * obtained.
     */
    private int initialVol = 2;
    
    /** Database */
    public static DbAdapter mDbAdapter;

    /** Current intent action */
    private String intentAction = "android.intent.action.MAIN";
    
    /** Paused activity states */
    private boolean onResumePassed = false; 
    /**
     * Set just before finish by safeFinish or the STOP_APP intent; onDestroy then schedules
     * HANDLER_KILL_APP to end the process 5 seconds later.
     */
    private boolean exitRequested = false;
    /**
     * Set on ACTION_SCREEN_OFF and cleared in onResume; when true, surfaceDestroyed moves the task
     * to the back as it starts the overlay service.
     */
    private boolean mScreenEvent = false;
    
    /** GPS service */
    private boolean isGpsBound = false;
    
    /** Screen dimensions and related data */
    private SurfaceView mPreview;
    /**
     * Paired with onResumePassed: onResume calls reinitialize only if the surface already exists,
     * and surfaceCreated calls it only if onResume already ran, so reinitialize runs once both
     * have happened.
     */
    private boolean mSurfaceCreated = false;
    private SensorManager mSensorManager;
    /**
     * Set once in surfaceCreated for low density or short screens; it selects shorter button texts
     * and is passed to FilesList.
     */
    boolean smallScreen = false;
    /**
     * 0 means the layout has not been measured; surfaceCreated measures and sizes views only while
     * it is still 0, and the value is passed on to OverlayService.
     */
    double dpiScale = 0;
    /**
     * Lets surfaceChanged ignore its first call, which carries the initial size.
     */
    private boolean surfaceChangedPassed = false;
    private int mPreviewWidth;
    private int mPreviewHeight;
    /**
     * Horizontal offset that centres a 200-dp-scaled toast over the preview, computed in
     * surfaceCreated.
     */
    public static int mToastOffset;

    /** Upload status */
    private int totalUploadsNr = 0;
    /**
     * The success count shown is totalUploadsNr minus this; no success counter is kept.
     */
    private int failedUploadsNr = 0;

    TextView uploadsText;
    ImageView uploadsImg;

    /** Hardware accelerometer */
    private boolean accelAvailable = true;
    /**
     * First accelerometer the SensorManager reports, or null when there is none.
     */
    private Sensor sensor;
    /**
     * Time of the last processed sensor event; events less than 100 ms after it are skipped.
     */
    private long lastUpdateAccel = -1;
    /**
     * Time of the last g-force rescue; a new one needs more than 3000 ms to have passed.
     */
    private long lastRescueAccel = -1;
    private long currentTime = -1;
    private int accelForce = 0;
    
    /** GPS status views */
    public static ImageView gpsImg;
    public static TextView gpsText;
    public static TextView speedValue;
    public static TextView speedUnit;
    public static TextView latText;
    public static TextView lonText;
    public static TextView elevText;
    public static ImageView speedImg;
    
    /**
     * Only ORIENTATION_LANDSCAPE lets the lifecycle methods run; onCreate sets it to UNDEFINED
     * when the database fails to open, so every later callback returns early.
     */
    int screenOrientation;
    
    /** Automatic stop values */
    Ringtone warningTone;
    /**
     * Pending stop or pause rules from power and battery broadcasts; stopWarningNotif reads them
     * to pause video or finish when a countdown ends, and power-connected clears all of them.
     */
    private boolean stopAppPower = false;
    private boolean stopAppBattery = false;
    private boolean pauseVideoPower = false;
    private boolean pauseVideoBattery = false;
    /**
     * True while a pause countdown is pending; stopWarningNotif pauses the recording only when
     * this is set together with a battery or power pause flag.
     */
    private boolean pauseVideoNotif = false;
    
    /** Paused activities flags */
    private boolean mVideoPaused = false;
    /**
     * Set by surfaceDestroyed when background operation is off, so that the next plain resume in
     * reinitialize restarts photos or video; reinitialize clears both flags after use.
     */
    private boolean mPhotoPaused = false;

    /** Reflection-related stuff */
    static {
        // Looks up Camera.Parameters and MediaRecorder methods through reflection so the class
        // still loads on platform versions that lack them; each Method found is kept in a DRApp
        // static. A missing method throws and skips every later lookup in this block, leaving
        // those fields null.
        try {
            DRApp.mGetSupportedPictureSizes = Camera.Parameters.class.getMethod("getSupportedPictureSizes");
            DRApp.mGetSupportedPreviewSizes = Camera.Parameters.class.getMethod("getSupportedPreviewSizes");
            DRApp.mGetSupportedSceneModes = Camera.Parameters.class.getMethod("getSupportedSceneModes");
            DRApp.mSetSceneMode = Camera.Parameters.class.getMethod("setSceneMode", String.class);
            DRApp.mGetSupportedFocusModes = Camera.Parameters.class.getMethod("getSupportedFocusModes");
            DRApp.mGetFocusMode = Camera.Parameters.class.getMethod("getFocusMode");
            DRApp.mSetFocusMode = Camera.Parameters.class.getMethod("setFocusMode", String.class);
            DRApp.mSetFlashMode = Camera.Parameters.class.getMethod("setFlashMode", String.class);
            DRApp.mSetGpsAltitude = Camera.Parameters.class.getMethod("setGpsAltitude", double.class);
            DRApp.mSetGpsLatitude = Camera.Parameters.class.getMethod("setGpsLatitude", double.class);
            DRApp.mSetGpsLongitude = Camera.Parameters.class.getMethod("setGpsLongitude", double.class); 
            DRApp.mSetParameters = MediaRecorder.class.getMethod("setParameters", String.class);
        } catch (NoSuchMethodException ex) {
            // Scene modes are the third lookup, so a null here means the failure happened at or
            // before it.
            if (DRApp.mGetSupportedSceneModes == null)
                Helper.writeDebug("extra camera parameters not available", null);
            if (DRApp.mSetParameters == null)
                Helper.writeDebug("setParameters not available", null);
        }
        
        // The bitrate setters are looked up in their own try so that their absence does not affect
        // the camera parameter lookups above.
        try {
            DRApp.mSetVideoEncodingBitRate = MediaRecorder.class.getMethod("setVideoEncodingBitRate", int.class);
            DRApp.mSetAudioEncodingBitRate = MediaRecorder.class.getMethod("setAudioEncodingBitRate", int.class);
            DRApp.mSetAudioSamplingRate = MediaRecorder.class.getMethod("setAudioSamplingRate", int.class);
        } catch (NoSuchMethodException ex) {
            Helper.writeDebug("no API support for audio/video bitrate", null);
        }
        
        // Catching Throwable rather than Exception also covers linkage errors raised when the
        // wrapped profile class cannot be loaded, which leaves the flag false.
        try {
            WrapCamcorderProfile.checkAvailable();
            DRApp.mCamProfileAvailable = true;
        } catch (Throwable t) {
            Helper.writeDebug("CamcorderProfile not available", null);
            DRApp.mCamProfileAvailable = false;
        }
    }

    /**
     * Builds the whole screen once: it opens the database, binds views, starts the upload and
     * cleanup messages, creates CameraRecorder, registers the broadcast receiver, migrates old
     * preference keys in one editor commit and wires the buttons. Capture itself starts later,
     * from reinitialize.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        Helper.writeDebug("===========================================================================", null);
        Helper.writeDebug("onCreate", null);
        // Landscape is requested, but the configuration read next may still be portrait; in that
        // case this instance does nothing and every lifecycle method returns early on the same
        // check.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        screenOrientation = getResources().getConfiguration().orientation;
        // The portrait version just does nothing
        if (screenOrientation != Configuration.ORIENTATION_LANDSCAPE)
            return;

        // App-wide data
        app = (DRApp) getApplication();
        // newAppStart makes reinitialize apply the auto-start settings instead of resuming paused
        // work.
        app.newAppStart = true;
        DockReceiver.mDocked = true;
        
        // The expiry dialog does not stop creation; the app keeps initializing until the user
        // presses OK.
        if (Helper.dateExpired(APP_EXP_DATE)) {
            Helper.writeDebug("app expired", app);
            showDialog(DIALOG_EXPIRED_APP);
            Map<String, String> flurryParams = new HashMap<String, String>();
            flurryParams.put("version", APP_VERSION);
            FlurryAgent.onEvent("expiredApp", flurryParams);
        }

        // Everything below uses app.mDbAdapter. When opening fails, the error dialog is the only
        // thing set up, and the UNDEFINED orientation makes the other callbacks skip their work.
        try {
            app.mDbAdapter = new DbAdapter(this);
            app.mDbAdapter.open();
        } catch(SQLException e) {
            showDialog(DIALOG_DB_PROBLEMS);
            // Nothing was initialized: let the other lifecycle methods do nothing
            screenOrientation = Configuration.ORIENTATION_UNDEFINED;
            return;
        }
        // Static copy so other classes can reach the adapter without the application object.
        mDbAdapter = app.mDbAdapter;
        
        // The launching action decides what reinitialize does; a null action is handled like
        // ACTION_MAIN.
        intentAction = getIntent().getAction();
        mainThread = Thread.currentThread();

        // Gps data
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

        // The immediate UPLOAD_END_OK draws the initial counter: total 0 and failed 0 give "0 / 0"
        // with the OK icon. The first cleanup runs one minute (60000 ms) after creation.
        recordHandler.sendMessage(recordHandler.obtainMessage(HANDLER_UPLOAD_END_OK));
        recordHandler.sendMessageDelayed(recordHandler.obtainMessage(HANDLER_CLEANUP), 60000L);

        // Initialize settings as early as possible
        mContext = this.getBaseContext();
        settings = PreferenceManager.getDefaultSharedPreferences(mContext);

        app.mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // CameraRecorder gets recordHandler so it can post handler codes and dialog requests back
        // to this activity.
        app.mCamRec = new CameraRecorder(app, mContext, recordHandler);
        
        generator = new Random();
        // One editor collects every default and migration edit below; nothing is saved until the
        // single commit after the card path migration.
        SharedPreferences.Editor editor = settings.edit();

        mMemoryInfo = new ActivityManager.MemoryInfo();
        mActivityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);

        //set audio
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Remembered so the volume change in onResume can be undone later.
            initialVol = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
            Helper.writeDebug("capture sound initial volume: " + initialVol, app);
        }

        //set surfaceview
        mPreview = (SurfaceView) findViewById(R.id.preview);
        app.surfHolder = mPreview.getHolder();
        app.surfHolder.addCallback(this);
        // Push-buffer type is what older platform versions need for a surface that shows the
        // camera preview.
        app.surfHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        //set broadcastreceiver
        IntentFilter filter = new IntentFilter();

        // The receiver listens for the app's own STOP_APP action plus power, battery, screen-off
        // and media events; media events only reach the log line in onReceive. It is unregistered
        // in onStop only when the activity is finishing.
        filter.addAction("com.taldevio.intent.action.STOP_APP");
        // Power chargers disconnected or connected
        filter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
        filter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
        // Battery low and okay
        filter.addAction("android.intent.action.BATTERY_LOW");
        filter.addAction("android.intent.action.BATTERY_OKAY");
        // Screen turned off
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // SD card mounted / unmounted
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        registerReceiver(mReceiver, filter);

        // Initialize shared preferences
        if (settings.getString("taldevio_username", "").equals("")) {
            // With no stored username, one generated number gives both the username (prefix plus
            // number) and the password derived from it.
            int defTaldevioUnInt = Helper.generateUsernamePrefDef();
            editor.putString("taldevio_username", taldevioUsernamePrefix + defTaldevioUnInt);
            editor.putString("taldevio_password", Helper.generatePasswordPrefDef(defTaldevioUnInt));
        }

        // -100 stands for "key missing" in these integer reads, so a default is written only once;
        // on a fresh install capture_sound becomes -1.
        if (settings.getInt("capture_sound", -100) == -100) {
            editor.putInt("capture_sound", captureSoundPrefDef);
        }
        if (settings.getInt("brightness", -100) == -100) {
            editor.putInt("brightness", brightnessPrefDef);
        }
        if (settings.getInt("video_accel", -100) == -100) {
            editor.putInt("video_accel", videoAccelPrefDef);
        }
        
        String videoFileUploadPref = settings.getString("video_file_upload", videoFileUploadPrefDef);
        // The three older last_file values for uploads all map to "rescued".
        if (videoFileUploadPref.equals("last_file") || videoFileUploadPref.equals("last_file_2") || videoFileUploadPref.equals("last_file_3")) {
            editor.putString("video_file_upload", "rescued");
        }

        // Convert Photo-res for compatibility
        photoResPrefDef = settings.getString("photo_res", "");
        // The in-memory photo resolution default takes the stored value, but is cleared again
        // unless the stored list of values holds at least one ';'.
        String photoResValsPrefDef = settings.getString("photo_res_vals", "");
        if (!photoResValsPrefDef.contains(";"))
            photoResPrefDef = "";
        
        // Remove obsolete preferences
        if (settings.contains("video_sound")) {
            // Keys replaced by newer ones are dropped so they are never read again.
            Helper.writeDebug("compatibility: removing video_sound", app);
            editor.remove("video_sound");
        }
        if (settings.contains("sound")) {
            Helper.writeDebug("compatibility: capture_sound replaces sound", app);
            editor.remove("sound");
        }
        if (settings.contains("video_file_accel")) {
            Helper.writeDebug("compatibility: video_accel replaces video_file_accel", app);
            editor.remove("video_file_accel");
        }

        // Custom video quality
        String videoQualityCustom = settings.getString("video_quality", "");
        String videoResCustom = settings.getString("photo_res", "");
        if (videoQualityCustom.equals("") && !videoResCustom.equals("")) {
            Helper.writeDebug("compatibility: custom video quality", app);
            videoQualityPrefDef = "-1";
        }

        // Convert Video format for compatibility
        String videoFormatPref = settings.getString("video_format", videoFormatPrefDef);
        // Old text formats become numeric codes: "3gp" becomes "1" and "mp4" becomes "2".
        if (videoFormatPref.equals("3gp")) {
            Helper.writeDebug("compatibility: 3gp format", app);
            editor.putString("video_format", "1");
        }
        if (videoFormatPref.equals("mp4")) {
            Helper.writeDebug("compatibility: mp4 format", app);
            editor.putString("video_format", "2");
        }
        
        // Remove unnecessary preferences
        if (settings.contains("preview_width")) {
            Helper.writeDebug("compatibility: removing preview_width", app);
            editor.remove("preview_width");
        }
        if (settings.contains("preview_height")) {
            Helper.writeDebug("compatibility: removing preview_height", app);
            editor.remove("preview_height");
        }

        // When the old card_folder key exists, the oldest temp record's path is cut before
        // "/Tempvideos" to get the stored card path. For example "/mnt/x/Tempvideos/v1" gives
        // "/mnt/x", and if that differs from cardPathPrefDef every stored path is rewritten.
        if (settings.contains("card_folder")) {
            Helper.writeDebug("card_path replaces card_folder", app);
            editor.remove("card_folder");
            Cursor dbCursor = app.mDbAdapter.fetchOldestTemp(1);
            if (dbCursor != null) {
                if (dbCursor.moveToFirst()) {
                    String filePath = dbCursor.getString(dbCursor.getColumnIndex("filePath"));
                    int cutIndex = filePath.indexOf("/Tempvideos");
                    // cutIndex > 0 needs at least one character before "/Tempvideos"; a missing
                    // marker (-1) or one at position 0 skips the update.
                    if (cutIndex > 0) {
                        String pathInDb = filePath.substring(0, cutIndex);
                        if (!pathInDb.equals(cardPathPrefDef)) {
                            // pathInDb - old, cardPathPrefDef - current
                            Helper.writeDebug("card path changed: " + pathInDb + ", " + cardPathPrefDef, app);
                            app.mDbAdapter.updateCardPaths(pathInDb, cardPathPrefDef);
                        }
                    }
                }
                dbCursor.close();
            }
        }
        
        editor.commit();

        // Add listeners for rest of the keys (buttons)
        videoButton = (ToggleButton)findViewById(R.id.video_button);
        // The toggle has already flipped when onClick runs, so isChecked is the new state; it is
        // copied into app before starting or stopping the capture.
        videoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (videoButton.isChecked()) {
                    app.videoSetChecked(true);
                    app.mCamRec.startVideoCapture(1);
                } else {
                    app.videoSetChecked(false);
                    app.mCamRec.stopVideoCapture();                    
                }
            }
        });

        photoButton = (ToggleButton)findViewById(R.id.photo_button);
        // If startPhotoCapture fails, the button is set back to unchecked so it never shows photos
        // running when they are not.
        photoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (photoButton.isChecked()) {
                    if (!app.mCamRec.startPhotoCapture())
                        app.photoSetChecked(false);
                    else
                        app.photoSetChecked(true);
                } else {
                    app.photoSetChecked(false);
                    app.mCamRec.stopPhotoCapture();
                }
            }
        });
        
        filesButton = (Button)findViewById(R.id.files_button);
        // smallScreen is passed so the file list can adjust its layout; it is only set after the
        // first surfaceCreated.
        filesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putBoolean("small_screen", smallScreen);
                Intent i = new Intent(Voyager.this, FilesList.class);
                i.putExtras(b);
                startActivity(i);
            }
        });

        // Set color filters of buttons
        videoButton.getBackground().setColorFilter(0xFF9F9F9F, PorterDuff.Mode.MULTIPLY);
        // Multiplying by 0xFF9F9F9F scales each colour channel by 0x9F/0xFF, about 0.62, which
        // darkens the button backgrounds.
        photoButton.getBackground().setColorFilter(0xFF9F9F9F, PorterDuff.Mode.MULTIPLY);
        filesButton.getBackground().setColorFilter(0xFF9F9F9F, PorterDuff.Mode.MULTIPLY);
        
        View previewView = findViewById(R.id.preview);
        // Any touch on the preview rescues the current video with code 4; returning false leaves
        // the event unconsumed.
        previewView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                app.mCamRec.rescueVideo(4);
                return false;
            }
        });
        // Card path as it was when the activity was created, kept in a static for comparison
        // elsewhere.
        previousMainPath = settings.getString("card_path", cardPathPrefDef);
    }

    /**
     * Runs on every start, so each visible period is a separate analytics session, and the crash
     * handler is registered again each time.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Start Flurry session
        FlurryAgent.onStartSession(this, FLURRY_KEY);

        // Auto-trace crash
        ExceptionHandler.register(this, TRACE_PATH);
    }

    /**
     * Reapplies settings that may have changed in Preferences: capture volume, folder checks, GPS,
     * accelerometer, card path, upload conflicts, auto-stop rules and brightness. It also starts
     * reinitialize when the surface already exists.
     */
    @Override
    public void onResume() {
        super.onResume();

        Helper.writeDebug("onResume " + screenOrientation, this.app);
        if (screenOrientation != Configuration.ORIENTATION_LANDSCAPE)
            return;

        // A fresh resume means any earlier screen-off no longer applies to surfaceDestroyed.
        mScreenEvent = false;

        if (audioManager != null) {
            int volumePref = settings.getInt("capture_sound", captureSoundPrefDef);
            Helper.writeDebug("capture sound volume: " + volumePref, app);
            if (volumePref != -1) {
                // FLAG_REMOVE_SOUND_AND_VIBRATE keeps the volume change from making any feedback
                // sound; 0 also mutes, so capture sounds are silenced fully.
                audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, volumePref, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                if (volumePref == 0) {
                    audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
                }
            }
        }

        // When the storage folders are not usable, any running capture is stopped, since files
        // could not be written.
        if (!Helper.foldersOK(this)) {
            showDialog(DIALOG_NO_SDCARD);
            app.mCamRec.stopVideoPhoto();
        }

        if (!settings.getBoolean("gps", gpsPrefDef)) {
            // With GPS turned off in settings, cleared coordinates keep stale positions out of
            // recordings.
            app.lon = app.lat = 0.0;
        }

        // Must be set before the check below; if the surface arrives later, surfaceCreated sees
        // this flag and calls reinitialize itself.
        onResumePassed = true;
        if (mSurfaceCreated) {
            reinitialize();
        }

        // Register accelerometer listener
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        int videoFileAccel = settings.getInt("video_accel", videoAccelPrefDef);
        // The listener is registered only when the g-force rule is enabled; registration failure
        // or no accelerometer sets accelAvailable false, which is passed to the settings screen.
        if (!(videoFileAccel == -1)) {
            List<Sensor> sensors = mSensorManager.getSensorList(
                    Sensor.TYPE_ACCELEROMETER);            
            sensor = null;
            if (sensors.size() > 0) {
                sensor = sensors.get(0);
            }
            if (sensor != null) {
                try {
                    mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                } catch (Exception e) {
                    accelAvailable = false;
                }                
            } else {
                accelAvailable = false;
            }
        }
        
        String cardPathPref = settings.getString("card_path", cardPathPrefDef);
        // Only one trailing separator is removed and saved back: "/mnt/sdcard/" becomes
        // "/mnt/sdcard".
        if (cardPathPref.endsWith("/") || cardPathPref.endsWith("\\")) {
            cardPathPref = cardPathPref.substring(0, cardPathPref.length()-1);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("card_path", cardPathPref);
            editor.commit();
        }
        
        String photoUpload = settings.getString("photo_file_upload", photoFileUploadPrefDef);
        boolean uploadTaldevioPhotos = settings.getBoolean("taldevio_photos", taldevioPhotosPrefDef);

        // An upload mode other than "nothing" with the matching upload switch off shows a conflict
        // dialog; the photo and video checks are independent, so both can show.
        if (!photoUpload.equals("nothing") && !uploadTaldevioPhotos) {
            showDialog(DIALOG_PHOTO_UPLOAD_CONFLICT);
        }
        
        String videoUpload = settings.getString("video_file_upload", videoFileUploadPrefDef);
        boolean uploadTaldevioVideos = settings.getBoolean("taldevio_videos", taldevioVideosPrefDef);

        if (!videoUpload.equals("nothing") && !uploadTaldevioVideos) {
            showDialog(DIALOG_VIDEO_UPLOAD_CONFLICT);
        }
        
        // A stop countdown already running is cancelled when the user has since set its rule to
        // "no".
        if (stopAppPower && settings.getString("auto_stop_power", autoStopPowerPrefDef).equals("no")) {
            stopAppPower = false;
            stopWarningNotif();
        }
        if (stopAppBattery && settings.getString("auto_stop_battery", autoStopBatteryPrefDef).equals("no")) {
            stopAppBattery = false;
            stopWarningNotif();
        }
        
        int brightnessPref = settings.getInt("brightness", brightnessPrefDef);
        // Stored brightness 0 to 100 becomes a window brightness from 0.0 to 1.0: 40 gives 0.4. -1
        // leaves the window at its default.
        if (brightnessPref != -1) {
            Window w = getWindow();
            WindowManager.LayoutParams lp = w.getAttributes();
            // set to fixed value between 0 and 1
            lp.screenBrightness = (float)brightnessPref/100;
            w.setAttributes(lp);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The accelerometer stays registered while video is recording so g-force rescue keeps
        // working when the activity is not in front; it is always unregistered in onDestroy.
        Helper.writeDebug("onPause " + screenOrientation, app);

        if (screenOrientation != Configuration.ORIENTATION_LANDSCAPE)
            return;
        
        // Surface is no longer created but might still exist
        mSurfaceCreated = false;

        // Unregister accelerometer listener (if not on video)
        if (!videoButton.isChecked()) {
            Helper.writeDebug("accelerometer paused", app);
            if (mSensorManager != null)
                mSensorManager.unregisterListener(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The analytics session ends on every stop. The cleanup below runs only when the activity
        // is finishing, so a plain trip to the background keeps notifications, volume and the
        // receiver.
        FlurryAgent.onEndSession(this);
        Helper.writeDebug("onStop " + screenOrientation, app);
        if (screenOrientation != Configuration.ORIENTATION_LANDSCAPE)
            return;
        if (this.isFinishing()) {
            Helper.writeDebug("finishing...", app);
            
            DockReceiver.mDocked = false;
            stopWarningNotif();
            app.mCamRec.stopVideoPhoto();

            if (app.mNotificationManager != null) {
                // The notification manager is set to null after cancelling; later code checks it
                // for null before use.
                app.mNotificationManager.cancelAll();
                app.mNotificationManager = null;
            }

            // Reset capture sound
            if (audioManager != null && settings.getInt("capture_sound", captureSoundPrefDef) != -1) {
                // Volume is restored only if onResume may have changed it, meaning capture_sound
                // is not -1.
                Helper.writeDebug("reset capture sound to: " + initialVol, app);
                audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, initialVol, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);                
            }
    
            // IllegalArgumentException is thrown when the receiver is not registered; it is
            // ignored so that finishing continues.
            try {
                if (mReceiver != null) {
                    unregisterReceiver(mReceiver);
                }
            } catch(IllegalArgumentException e) {
                // do nothing
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Helper.writeDebug("onDestroy " + screenOrientation, app);
        if (screenOrientation != Configuration.ORIENTATION_LANDSCAPE)
            return;

        // Releases everything bound to this activity: the sensor listener, the pending cleanup
        // message and both services. Unbinding the overlay service throws when it was never bound,
        // which is ignored.
        if (mSensorManager != null)
            mSensorManager.unregisterListener(this);

        recordHandler.removeMessages(HANDLER_CLEANUP);

        // Release and close GPS service
        tryUnbindGpsService();
        try {
            stopService(new Intent(this, GpsService.class));
        } catch (SecurityException e) {
            Helper.writeDebug("GPS: security exception when trying to stop gps service: " + e.getMessage(), app);
        }

        // Release and close service
        try {
            Helper.writeDebug("unbinding service...", app);
            unbindService(mOverlayServConn);
        } catch (IllegalArgumentException e) {
            // Service not bound
        }
        // The process kill is delayed 5 seconds so the stopped services have time to shut down
        // before the process ends.
        stopService(new Intent(this, OverlayService.class));

        // This is to give some time for the service to stop
        if (exitRequested)
            recordHandler.sendMessageDelayed(recordHandler.obtainMessage(HANDLER_KILL_APP), 5000);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The manifest must route configuration changes here for this to run; it only passes them
        // on, so the activity is not rebuilt by this method.
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only stores the action; it takes effect at the next reinitialize, which runs once the
        // surface and resume are both in place.
        intentAction = intent.getAction();
        Helper.writeDebug("onNewIntent: " + intentAction, app);
    }

    /**
     * Brings the activity back to the foreground state and acts on intentAction. It first leaves
     * background mode by stopping the overlay service, cancels notification 1 and lets the GPS
     * service show its overlay info again. Then it auto-starts, resumes, or carries out a start,
     * stop, rescue or exit action from a notification.
     */
    private void reinitialize() {
        Helper.writeDebug("reinitialize: " + intentAction + ", " + DockReceiver.mDocked, app);

        if (app.bckgrMode) {
            try {
                // Release and close service
                unbindService(mOverlayServConn);
            } catch (IllegalArgumentException e) {
                // Service not bound
            }
            stopService(new Intent(this, OverlayService.class));
        
            app.bckgrMode = false;
        }
        
        // To remove notification
        if (app.mNotificationManager != null)
            app.mNotificationManager.cancel(1);

        if (app.mGpsService != null)
            app.mGpsService.showOverlaidInfo();

        // ACTION_MAIN or no action: on a new app start the auto-start preferences apply; otherwise
        // work paused by surfaceDestroyed or a running recording is restarted.
        if (intentAction == null || intentAction.equals(Intent.ACTION_MAIN)) {
            if (app.newAppStart) {
                // Auto start in background needs both auto_start_bckgr and background_op to be on.
                boolean autoStartBckgr = settings.getBoolean("auto_start_bckgr", autoStartBckgrPrefDef) && settings.getBoolean("background_op", backgroundOpPrefDef);
                boolean autoStartVideo = settings.getBoolean("auto_start_video", autoStartVideoPrefDef);
                boolean autoStartPhoto = settings.getBoolean("auto_start_photo", autoStartPhotoPrefDef);
                Helper.writeDebug("automatic start: " + autoStartBckgr + ", " + autoStartVideo + ", " + autoStartPhoto, app);

                // Photo first
                if (autoStartPhoto) {
                    // With both auto photo and auto video set, video is only marked as checked and
                    // startVideoCapture is skipped below, so the photo start handles both. For
                    // example, photo plus video without background marks video, starts photos, and
                    // never calls startVideoCapture.
                    if (autoStartVideo) {
                        // Set videoButton accordingly but manually start
                        app.videoSetChecked(true);
                    }
                    if (autoStartBckgr) {
                        app.photoSetChecked(true);
                    } else {
                        // Start auto stuff
                        if (!app.mCamRec.startPhotoCapture())
                            app.photoSetChecked(false);
                        else
                            app.photoSetChecked(true);
                    }
                }

                if (autoStartVideo) {
                    if (autoStartBckgr) {
                        app.videoSetChecked(true);
                    } else {
                        // Only start if photos are not started
                        if (!autoStartPhoto) {
                            app.mCamRec.startVideoCapture(1);
                        }
                    }
                }

                // In background auto start, capture is only marked as checked here;
                // startOverlayService(true) moves the task to the back and the service takes over.
                if (autoStartBckgr) {
                    startOverlayService(true);
                }
                
                // With nothing to auto-start, the camera is released and opened again so the
                // preview runs on the new surface.
                if (!autoStartBckgr && !autoStartVideo && !autoStartPhoto) {
                    // Reinitialize camera
                    app.mCamRec.releaseCamera();
                    app.mCamRec.initializeCamera();
                }
            }
            else {
                // App was already running: restart a running video recording
                if (videoButton.isChecked()) {
                    // A recording that survived the surface change is stopped with code 0 and
                    // restarted on the current surface.
                    app.mCamRec.stopVideoRecording(0);
                    app.mCamRec.restartVideoCapture(false);
                }
                else {
                    // Flags come from surfaceDestroyed. With both set, video is only marked and
                    // photos are started, as in auto start. Both flags are cleared after the
                    // resume so it happens only once.
                    if (mPhotoPaused) {
                        Helper.writeDebug("resuming photos...", app);
                        if (mVideoPaused)
                            app.videoSetChecked(true);
                        if (!app.mCamRec.startPhotoCapture()) {
                            app.photoSetChecked(false);
                        } else {
                            app.photoSetChecked(true);
                        }
                    }
                    
                    if (mVideoPaused) {
                        Helper.writeDebug("resuming videos...", app);
                        if (!mPhotoPaused)
                            app.mCamRec.startVideoCapture(1);
                    }
                    
                    if (!mPhotoPaused && !mVideoPaused) {
                        // Reinitialize camera
                        app.mCamRec.releaseCamera();
                        app.mCamRec.initializeCamera();
                    }
                    mPhotoPaused = false;
                    mVideoPaused = false;
                }
            }
        }
        else if (intentAction.equals("com.taldevio.intent.action.START_PHOTO")) {
            // Notification actions: the photo actions keep the video notification in step with the
            // video button so the notification still shows the video state.
            if (!app.mCamRec.startPhotoCapture())
                app.photoSetChecked(false);
            else
                app.photoSetChecked(true);
            // Ensure that service keeps its notification
            app.mCamRec.showVideoNotif(videoButton.isChecked());
        }
        else if (intentAction.equals("com.taldevio.intent.action.STOP_PHOTO")) {
            app.mCamRec.stopPhotoCapture();
            app.photoSetChecked(false);
            // Ensure that service keeps its notification
            app.mCamRec.showVideoNotif(videoButton.isChecked());
        }
        else if (intentAction.equals("com.taldevio.intent.action.START_VIDEO")) {
            app.mCamRec.startVideoCapture(1);
        }
        else if (intentAction.equals("com.taldevio.intent.action.STOP_VIDEO")) {
            app.mCamRec.stopVideoCapture();
            app.mCamRec.showVideoNotif(false);
        }
        else if (intentAction.equals("com.taldevio.intent.action.RETAIN_VIDEO")) {
            // Both retain and rescue actions rescue the current video with code 4.
            app.mCamRec.rescueVideo(4);
        }
        else if (intentAction.equals("com.taldevio.intent.action.RESCUE_VIDEO")) {
            app.mCamRec.rescueVideo(4);
        }
        else if (intentAction.equals("com.taldevio.intent.action.STOP_APP")) {
            // exitRequested makes onDestroy kill the process after the services stop.
            exitRequested = true;
            finish();
        }
    }

    /** Handler used to limit photo capture frequency and other tasks */
    private final Handler recordHandler = new Handler(){
        // Created with the no-argument constructor while the activity is built, so it runs on the
        // main thread and every case may touch views. Several cases reschedule themselves, which
        // makes them repeating timers until their messages are removed.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Reschedules itself every photo_freq seconds ("60" gives 60000 ms). While video
            // records, only mCapturePhoto is set so that CameraRecorder takes the photo without
            // auto-focus.
            case HANDLER_PHOTO_FREQ:
                if (!videoButton.isChecked()) { // don't auto-focus if videoing
                    app.mCamRec.snapFocusedPicture();
                }
                else {
                    app.mCamRec.mCapturePhoto = true;
                }
                String photoFreq = settings.getString("photo_freq", photoFreqPrefDef);
                recordHandler.sendMessageDelayed(recordHandler.obtainMessage(HANDLER_PHOTO_FREQ), Integer.valueOf(photoFreq).intValue()*1000);
                break;

            case HANDLER_PHOTO_FOCUS:
                // Auto-focus did not finish in time: take the picture anyway
                if (app.mCamRec.mPhotoFocusStarted) {
                    Helper.writeDebug("delayed photo", app);
                    app.mCamRec.snapPicture();
                }
                break;

            // Stops the recording with code 3, restarts it, then logs the device model and the
            // video settings in use to analytics.
            case HANDLER_VIDEO_LENGTH:
                // Force a stop and restart of the video recording
                Helper.writeDebug("forced video stop", app);
                app.mCamRec.stopVideoRecording(3);
                app.mCamRec.restartVideoCapture(true);
                
                // Log to Flurry
                Map<String, String> flurryParams = new HashMap<String, String>();
                flurryParams.put("phone", app.phoneBuild.MODEL);
                flurryParams.put("quality", settings.getString("video_quality", videoQualityPrefDef));
                flurryParams.put("res", settings.getString("video_res", videoResPrefDef));
                flurryParams.put("codec", settings.getString("video_codec", videoCodecPrefDef));
                flurryParams.put("length", settings.getString("video_length", videoLengthPrefDef));
                flurryParams.put("backgr", app.bckgrMode ? "backgr" : "no_backgr");
                FlurryAgent.onEvent("forcedVideoLength", flurryParams);
                break;

            // Adds one GPS sample to each sequence per tick and reschedules every 1000 ms whether
            // or not GPS is active.
            case HANDLER_VIDEO_GPS:
                // Append the current GPS values to the video sequences, once per second
                if (app.mainGpsEnabled && settings.getBoolean("gps", gpsPrefDef)) {
                    String[] latLon = Helper.formatLatLon(app.lat, app.lon);
                    app.mCamRec.mLatSeq += latLon[0] + ";";
                    app.mCamRec.mLonSeq += latLon[1] + ";";
                    app.mCamRec.mSpeedSeq += app.speed + ";";
                    app.mCamRec.mElevSeq += app.elev + ";";                
    
                    // Drift correction: each tick adds its lateness beyond 1000 ms to a running
                    // total, and once the total reaches one second the sample is added again. For
                    // example, ticks 1250 ms apart add 250 each, so the fourth tick adds a
                    // duplicate and resets the total. The very first tick (last update 0) counts
                    // no lateness.
                    long newUpdateVideoGps = System.currentTimeMillis();
                    long diffUpdateVideoGps = newUpdateVideoGps - app.mCamRec.mLastUpdateVideoGps - 1000L;
                    if (app.mCamRec.mLastUpdateVideoGps == 0)
                        diffUpdateVideoGps = 0;
                    app.mCamRec.mTotalDiffUpdateVideoGps += diffUpdateVideoGps;
                    if (app.mCamRec.mTotalDiffUpdateVideoGps >= 1000L) {
                        // A whole second was skipped: repeat the sample to keep the sequences in time
                        app.mCamRec.mLatSeq += latLon[0] + ";";
                        app.mCamRec.mLonSeq += latLon[1] + ";";
                        app.mCamRec.mSpeedSeq += app.speed + ";";
                        app.mCamRec.mElevSeq += app.elev + ";";
                        app.mCamRec.mTotalDiffUpdateVideoGps = 0;
                    }
                    app.mCamRec.mLastUpdateVideoGps = newUpdateVideoGps;
                }
    
                recordHandler.sendMessageDelayed(recordHandler.obtainMessage(HANDLER_VIDEO_GPS), 1000L);
                break;

            // Polls the ringtone every 500 ms while the warning window is open: a tone that
            // stopped is played again, and a tone still playing after the window has closed ends
            // the warning through stopWarningNotif.
            case HANDLER_WARNING_SOUND:
                if (warningTone == null) {
                    Helper.writeDebug("warning sound null (handler)", app);
                }
                else {
                    if (!warningTone.isPlaying()) {
                        if ((app.mNotifStartTime + app.mNotifDuration) > System.currentTimeMillis()) {
                            Helper.writeDebug("warning sound restarted", app);              
                            warningTone.play();
                            recordHandler.sendMessageDelayed(recordHandler.obtainMessage(HANDLER_WARNING_SOUND), 500);
                        }
                    }
                    else {
                        if ((app.mNotifStartTime + app.mNotifDuration) > System.currentTimeMillis()) {
                            recordHandler.sendMessageDelayed(recordHandler.obtainMessage(HANDLER_WARNING_SOUND), 500);
                        }
                        else {
                            stopWarningNotif();  
                        }
                    }
                }
                break;
                
            case HANDLER_NOTIFICATION:
                // update remaining time, notify again every 5 sec
                app.mNotifRemainingSec = (app.mNotifDuration - (System.currentTimeMillis() - app.mNotifStartTime))/1000;
                // Remaining seconds use integer division: a 60000 ms warning after 12000 ms gives
                // 48. From 5 seconds up it ticks every second and sends the notification again at
                // multiples of 5. Below 5 it checks every 500 ms until zero, then stopWarningNotif
                // pauses video or finishes.
                if (app.mNotifRemainingSec >= 5) {
                    recordHandler.sendMessageDelayed(recordHandler.obtainMessage(HANDLER_NOTIFICATION), 1000L);
                    if (app.mNotifRemainingSec % 5 == 0) {
                        app.notifyUser(app.mCurrentWarningNotif);
                    } 
                }
                else {
                    if (app.mNotifRemainingSec > 0) {
                        recordHandler.sendMessageDelayed(recordHandler.obtainMessage(HANDLER_NOTIFICATION), 500);
                    }
                    else {
                        stopWarningNotif();
                    }
                }
                break;
                
            // Video errors use warning 7 with a fixed 15-second countdown, which plays the
            // configured sound and repeats the notification like the power warnings.
            case HANDLER_NOTIF_VIDEO_ERR:
                // video error warning
                app.mCurrentWarningNotif = 7;
                playWarningNotif("15");
                break;
                
            case HANDLER_UPLOAD_BEGIN:
                // The upload counters only grow; BEGIN counts the upload as started and END_ERR
                // counts a failure, while END_OK only redraws.
                totalUploadsNr++;
                updateViewUploads(HANDLER_UPLOAD_BEGIN);
                break;

            case HANDLER_UPLOAD_END_OK:
                updateViewUploads(HANDLER_UPLOAD_END_OK);
                break;

            case HANDLER_UPLOAD_END_ERR:
                failedUploadsNr++;
                updateViewUploads(HANDLER_UPLOAD_END_ERR);
                break;
            
            case HANDLER_CLEANUP:
                // Posted first from onCreate one minute after start, with the context, this
                // handler and the app, so that cleanup can post HANDLER_D_CLEANUP_LOW_SPACE back.
                new CleanupThread(mContext, recordHandler, app);
                break;
                
            case HANDLER_KILL_APP:
                Helper.writeDebug("app terminated", app);
                // Ends the whole process, including any services still in it; it is only posted
                // from onDestroy after an exit request.
                android.os.Process.killProcess(android.os.Process.myPid());
                break;
                
            case HANDLER_D_VIDEO_ERR:
                // Dialog requests that arrive while the activity is finishing are dropped, since
                // the activity window is going away.
                if (!isFinishing()) {
                    showDialog(DIALOG_VIDEO_ERR);
                }
                break;
                
            case HANDLER_D_PHOTO_ERR:
                if (!isFinishing()) {
                    showDialog(DIALOG_PHOTO_ERR);
                }
                break;
                
            case HANDLER_D_PHOTO_RES_ERR:
                if (!isFinishing()) {
                    showDialog(DIALOG_PHOTO_RES_ERR);
                }
                break;
                
            case HANDLER_D_PREVIEW_ERR:
                if (!isFinishing()) {
                    showDialog(DIALOG_PREVIEW_ERR);
                }
                break;
                
            case HANDLER_D_RESCUE_PROBLEMS:
                if (!isFinishing()) {
                    showDialog(DIALOG_RESCUE_PROBLEMS);
                }
                break;
                
            case HANDLER_D_FOLDER_PROBLEMS:
                if (!isFinishing()) {
                    showDialog(DIALOG_FOLDER_PROBLEMS);
                }
                break;
                
            case HANDLER_D_CLEANUP_LOW_SPACE:
                if (!isFinishing()) {
                    showDialog(DIALOG_CLEANUP_LOW_SPACE);
                }
                break;
                
            default:
                super.handleMessage(msg);
            }
        }
    };

    /**
     * Registered in onCreate for the actions in its filter. Power and battery events set the
     * pending stop and pause flags and start warning countdowns, power-connected cancels them all,
     * and STOP_APP exits through safeFinish.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Helper.writeDebug("mReceiver action: " + action, app);

            if (action.equals("com.taldevio.intent.action.STOP_APP")) {
                safeFinish();
            }
            else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                // Stop applies whenever its rule is set, but pause only while video is recording.
                // With both active, the shorter countdown comes first. For example stop "120" and
                // pause "60" show the pause warning for 60 s, and when it ends stopWarningNotif
                // pauses video and starts the stop warning for 120 - 60 = 60 s. With stop "30" and
                // pause "60", the pause is dropped and only the 30 s stop warning runs.
                Helper.writeDebug("power disconnected", app);
                String autoStopPower = settings.getString("auto_stop_power", autoStopPowerPrefDef);
                String autoPausePower = settings.getString("auto_pause_power", autoPausePowerPrefDef);
                if (!autoStopPower.equals("no")) stopAppPower = true;
                if (!autoPausePower.equals("no")) {
                    // Do something only if video is recording
                    if (videoButton.isChecked()) {
                        pauseVideoPower = pauseVideoNotif = true;
                    }
                }
                if (stopAppPower && !pauseVideoPower) {
                    app.mCurrentWarningNotif = 1;
                    playWarningNotif(autoStopPower);
                }
                
                if (!stopAppPower && pauseVideoPower) {
                    app.mCurrentWarningNotif = 3;
                    playWarningNotif(autoPausePower);
                }
                
                if (stopAppPower && pauseVideoPower) {
                    if (Integer.valueOf(autoStopPower).intValue() > Integer.valueOf(autoPausePower).intValue()) {
                        app.mCurrentWarningNotif = 3;
                        playWarningNotif(autoPausePower);                    
                    }
                    else {
                        pauseVideoPower = pauseVideoNotif = false;
                        app.mCurrentWarningNotif = 1;
                        playWarningNotif(autoStopPower);                    
                    }
                }
            }
            else if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
                // ignored while finishing
                if (!isFinishing()) {
                    // Video is restarted with code 2 only if it was paused by a power or battery
                    // rule and auto-resume is on. All flags are cleared before stopWarningNotif,
                    // so that call neither pauses the video nor finishes the app.
                    Helper.writeDebug("power connected", app);
                    boolean autoResumeVideo = settings.getBoolean("auto_resume_video", autoResumeVideoPrefDef);
                    if ((pauseVideoPower || pauseVideoBattery) && autoResumeVideo) {
                        if (!videoButton.isChecked()) {
                            app.mCamRec.startVideoCapture(2);
                        }
                    }
                    pauseVideoNotif = pauseVideoBattery = pauseVideoPower = stopAppBattery = stopAppPower = false; 
                    stopWarningNotif();
                }
            }
            else if (action.equals(Intent.ACTION_BATTERY_LOW)) {
                // Same rules as for power disconnect using the battery preferences, except that no
                // battery warning starts while a power warning is pending; the battery flags are
                // still set and can take effect when stopWarningNotif runs.
                Helper.writeDebug("battery low", app);
                String autoStopBattery = settings.getString("auto_stop_battery", autoStopBatteryPrefDef);
                String autoPauseBattery = settings.getString("auto_pause_battery", autoPauseBatteryPrefDef);
                if (!autoStopBattery.equals("no")) stopAppBattery = true;
                if (!autoPauseBattery.equals("no")) {
                    // Do something only if video is recording
                    if (videoButton.isChecked()) {
                        pauseVideoBattery = pauseVideoNotif = true;
                    }
                }

                // No battery notification while a power notification is pending
                if (stopAppPower || pauseVideoPower) {
                    // Do nothing, no battery notification
                }
                else {
                    // Warnings 2 and 4 are the battery counterparts of power warnings 1 and 3, and
                    // stopWarningNotif tells power and battery pause apart by whether warning 3 is
                    // current.
                    if (stopAppBattery && !pauseVideoBattery) {
                        app.mCurrentWarningNotif = 2;
                        playWarningNotif(autoStopBattery);
                    }
                    
                    if (!stopAppBattery && pauseVideoBattery) {
                        app.mCurrentWarningNotif = 4;
                        playWarningNotif(autoPauseBattery);
                    }

                    if (stopAppBattery && pauseVideoBattery) {
                        if (Integer.valueOf(autoStopBattery).intValue() > Integer.valueOf(autoPauseBattery).intValue()) {
                            app.mCurrentWarningNotif = 4;
                            playWarningNotif(autoPauseBattery);
                        }
                        else {
                            pauseVideoNotif = pauseVideoBattery = false;
                            app.mCurrentWarningNotif = 2;
                            playWarningNotif(autoStopBattery);
                        }
                    }
                }
            }
            else if (action.equals(Intent.ACTION_BATTERY_OKAY)) {
                // Currently do nothing
                Helper.writeDebug("battery OK now", app);
            }
            else if(action.equals(Intent.ACTION_SCREEN_OFF)){
                Helper.writeDebug("screen OFF", app);
                mScreenEvent = true;
            }
        }
    };

    /**
     * Releases the camera so it can be opened again on the new holder, starts or stops the GPS
     * service to match the setting, and on the first call only measures the screen and sizes the
     * preview, buttons and status text. It ends by calling reinitialize if onResume has already
     * run.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Helper.writeDebug("surfaceCreated " + screenOrientation, app);
        
        app.surfHolder = holder;
        mSurfaceCreated = true;
        app.mCamRec.releaseCamera();

        if (settings.getBoolean("gps", gpsPrefDef)) {
            Intent gpsServiceIntent = new Intent(this, GpsService.class);
            startService(gpsServiceIntent);
            tryBindGpsService();
        }
        else {
            // With GPS off, every GPS status view is blanked and the service is unbound and
            // stopped, in case it was running from an earlier surface.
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
        
        // Set initial default values, only the first time
        if (dpiScale == 0) {
            // Camcorder profiles are read once; any failure turns profile support off for the rest
            // of the process.
            if (DRApp.mCamProfileAvailable) {
                try {
                     // 1 = high quality, 0 = low quality
                     app.mCamProfileHQ = WrapCamcorderProfile.getInfo(1);
                     app.mCamProfileLQ = WrapCamcorderProfile.getInfo(0);
                } catch (Exception e) {
                    DRApp.mCamProfileAvailable = false;
                    Helper.writeDebug("camera profile error: " + e.getMessage(), app);
                }
            }
            // Initialize video parameters
            if (settings.getString("video_res", videoResPrefDef).equals(""))
                app.mCamRec.getDefVideoRes();
            // Empty stored video settings are filled from CameraRecorder's device defaults.
            if (settings.getString("video_codec", videoCodecPrefDef).equals(""))
                app.mCamRec.getDefVideoCodec();
            if (settings.getString("video_format", videoFormatPrefDef).equals(""))
                app.mCamRec.getDefVideoFormat();
            // This device model gets fixed static video defaults. Because it runs after the
            // stored-value checks above, it only changes what later reads fall back to when a key
            // is missing.
            if (app.phoneBuild.MODEL.equals("GT-I9100")) {
                Helper.writeDebug("Special default values for Samsung Galaxy S 2", app);
                videoQualityPrefDef = "-1";
                videoResPrefDef = "800x480";
                videoCodecPrefDef = "2";
                videoFormatPrefDef = "2";    
            }
            
            // Measure window sizes
            View widthView = findViewById(R.id.width_test);
            // Screen size comes from test views in the layout, measured after layout has run.
            View heightView = findViewById(R.id.height_test);
            int width = widthView.getWidth();
            int height = heightView.getHeight();

            // Measure dpi
            View dpiView = findViewById(R.id.dpi_test);
            int dpi = dpiView.getWidth();
            // Scale is the test view's pixel width divided by 100: a 150 px wide view gives 1.5.
            dpiScale = dpi / 100.0;
            Helper.writeDebug("dpiScale: " + dpiScale, app);

            // Set SurfaceView size and buttons height
            View preview = findViewById(R.id.preview);
            RelativeLayout.LayoutParams previewParams = (RelativeLayout.LayoutParams)preview.getLayoutParams();
            // The preview gets the screen minus 150 scaled px of width and 25 of height. For
            // example 800 x 480 at scale 1.5 gives 800 - 225 = 575 by 480 - 37 = 443, a toast
            // offset of (575 - 300) / 2 = 137, and buttons 443 / 3 = 147 px tall.
            mPreviewWidth = width - (int)(150 * dpiScale);
            mPreviewHeight = height - (int)(25 * dpiScale);
            previewParams.width = mPreviewWidth;
            previewParams.height = mPreviewHeight;
            mToastOffset = (mPreviewWidth - (int)(200*dpiScale)) / 2;
            
            RelativeLayout.LayoutParams videoButtonParams = (RelativeLayout.LayoutParams)videoButton.getLayoutParams();
            videoButtonParams.height = mPreviewHeight/3;
            RelativeLayout.LayoutParams photoButtonParams = (RelativeLayout.LayoutParams)photoButton.getLayoutParams();
            photoButtonParams.height = mPreviewHeight/3;
            RelativeLayout.LayoutParams filesButtonParams = (RelativeLayout.LayoutParams)filesButton.getLayoutParams();
            filesButtonParams.height = mPreviewHeight/3;
            // On narrow screens (scale at least 1, width up to 320) the preview gets 50 px more
            // width and all three buttons a fixed width of 100 px.
            if (dpiScale >= 1 && width <= 320) {
                // Narrow screen: wider preview, fixed button width
                mPreviewWidth = mPreviewWidth + 50;
                previewParams.width = mPreviewWidth;
                videoButtonParams.width = photoButtonParams.width = filesButtonParams.width = 100;
            }
            // Low density or a height of 240 or less counts as a small screen.
            if (dpiScale < 1 || height <= 240) {
                smallScreen = true;
            }
            // If small screen then use shorter button texts
            if (smallScreen) {
                videoButton.setTextOn(getText(R.string.Video));
                photoButton.setTextOn(getText(R.string.Photo));
            }
            preview.setLayoutParams(previewParams);
            videoButton.setLayoutParams(videoButtonParams);
            photoButton.setLayoutParams(photoButtonParams);
            filesButton.setLayoutParams(filesButtonParams);

            // Fit preview layout to surface
            View preview_layout = findViewById(R.id.preview_layout);
            // The layout around the preview is given the same size so overlays line up with the
            // surface.
            RelativeLayout.LayoutParams previewLayoutParams = (RelativeLayout.LayoutParams)preview_layout.getLayoutParams();
            previewLayoutParams.width = previewParams.width;
            previewLayoutParams.height = previewParams.height;
            preview_layout.setLayoutParams(previewLayoutParams);
            
            // Set the width of the status text
            View statusView = findViewById(R.id.gps_text);
            // The status text gets the width left beside the buttons: screen width minus 155
            // scaled px.
            LinearLayout.LayoutParams statusParams = (LinearLayout.LayoutParams)statusView.getLayoutParams();
            statusParams.width = width - (int)(155 * dpiScale);
            statusView.setLayoutParams(statusParams);
        }
        
        // Restart activity
        if (onResumePassed) reinitialize();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // The first call is ignored. Later, until CameraRecorder has computed a preview size, the
        // surface size is taken as the supported preview size and the camera is set up again
        // through reinitialize, except in background mode.
        Helper.writeDebug("surfaceChanged " + screenOrientation + " (" + w + "x" + h + ")", app);
        
        // Ignore initial size
        if (!surfaceChangedPassed) { 
            surfaceChangedPassed = true;
            return;
        }
        if (!app.mCamRec.mPreviewSizeComputed) {
            Helper.writeDebug("setting initial preview size ", app);
            app.mCamRec.mSuppPreviewWidth = w;
            app.mCamRec.mSuppPreviewHeight = h;
            
            if (!app.bckgrMode)
               reinitialize();
        }    
    }

    /**
     * With background operation off, it records which captures were running, stops them and
     * notifies the user. With it on, it hands recording to OverlayService unless that service is
     * already bound. It resets intentAction and the creation flags so that the next resume is
     * handled as a plain ACTION_MAIN.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Helper.writeDebug("surfaceDestroyed " + screenOrientation, app);

        // mVideoPaused and mPhotoPaused let a later reinitialize restart exactly what was running.
        if (!settings.getBoolean("background_op", backgroundOpPrefDef)) {
            // Remember actual paused activities
            if (videoButton.isChecked())
                mVideoPaused = true;
            if (photoButton.isChecked())
                mPhotoPaused = true;

            Helper.writeDebug("background operation not allowed: " + mVideoPaused + ", " + mPhotoPaused, app);
            app.mCamRec.stopVideoPhoto();
            app.notifyUser(6);
        }
        else {
            // A finishing activity does not start background operation. Any pending focus timeout
            // is removed because the surface it would shoot on is gone.
            if (!isFinishing()) {
                recordHandler.removeMessages(HANDLER_PHOTO_FOCUS);
                // When the overlay is not already bound, the recording is stopped and the recorder
                // released before the service starts, so the service can open them on its own
                // surface.
                if (app.mOverlayService == null || !app.mOverlayService.isBound) {
                    if (videoButton.isChecked()) {
                        app.mCamRec.stopVideoRecording(0);
                        app.mCamRec.releaseMediaRecorder();
                    }
                    
                    // The task is moved to the back only after a screen-off; otherwise the user is
                    // already leaving the activity.
                    if (mScreenEvent)
                        startOverlayService(true);
                    else 
                        startOverlayService(false);
                }
            }
        }
        // The camera stays open while photos run so periodic capture can go on without a preview.
        if (!photoButton.isChecked())
            app.mCamRec.releaseCamera();
        
        // Outside background mode nothing needs GPS or the changed volume any more, so the GPS
        // service is stopped and the initial volume restored.
        if (!app.bckgrMode) {
            tryUnbindGpsService();
            try {
                stopService(new Intent(this, GpsService.class));
            } catch (SecurityException e) {
                Helper.writeDebug("GPS: security exception when trying to stop service: " + e.getMessage(), app);
            }
            if (audioManager != null && settings.getInt("capture_sound", captureSoundPrefDef) != -1) {
                Helper.writeDebug("reset capture sound to: " + initialVol, app);
                audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, initialVol, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }                
        }
        
        // Reset so the next reinitialize does not repeat a notification action such as START_VIDEO
        // or STOP_APP.
        intentAction = Intent.ACTION_MAIN;
        onResumePassed = false;
        mSurfaceCreated = false;
    }

    // Start of main menu functions

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Locale checks use equals, so only exact matches count: a Chinese locale with another
        // country, such as zh_HK, gets no Buy item.
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_SETTINGS,   0, R.string.Settings).setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(0, MENU_ABOUT,      0, R.string.About).setIcon(android.R.drawable.ic_menu_info_details);
        menu.add(0, MENU_ISSUES,     0, R.string.Issues).setIcon(android.R.drawable.ic_menu_help);
        Locale defLocale = Locale.getDefault();
        if (defLocale.equals(Locale.CHINA) || defLocale.equals(Locale.CHINESE) || defLocale.equals(Locale.SIMPLIFIED_CHINESE) || defLocale.equals(Locale.TAIWAN) || defLocale.equals(Locale.TRADITIONAL_CHINESE)) {
            menu.add(0, MENU_BUY,   0, R.string.Buy_stuff).setIcon(R.drawable.menu_buy);
        }
        menu.add(0, MENU_DONATE,     0, R.string.Donate).setIcon(R.drawable.menu_donate);
        menu.add(0, MENU_EXIT,       0, R.string.Exit).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        return true;
    }

    /**
     * Opens settings, info pages, the shop, donation or exit; unknown items return false so the
     * platform can handle them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        boolean result = true;

        switch (item.getItemId()) {
        case MENU_SETTINGS: {
            Bundle settingsBundle = new Bundle();
            // Settings receive whether an accelerometer could be registered, as found in onResume.
            if (accelAvailable) {
                settingsBundle.putBoolean("accelAvailable", true);
            } else {
                settingsBundle.putBoolean("accelAvailable", false);
            }
            Intent settingsIntent = new Intent(this, Preferences.class);
            settingsIntent.putExtras(settingsBundle);
            startActivity(settingsIntent);
        }
            break;
        case MENU_ABOUT: {
            Bundle aboutBundle = new Bundle();
            aboutBundle.putString("id", "about");
            Intent aboutIntent = new Intent(this, DisplayMsg.class);
            aboutIntent.putExtras(aboutBundle);
            startActivity(aboutIntent);
        }
            break;
        case MENU_ISSUES: {
            Bundle issuesBundle = new Bundle();
            issuesBundle.putString("id", "issues");
            Intent issuesIntent = new Intent(this, DisplayMsg.class);
            issuesIntent.putExtras(issuesBundle);
            startActivity(issuesIntent);
        }
            break;
        case MENU_BUY: {
            Locale defLocale = Locale.getDefault();
            Map<String, String> flurryParams = new HashMap<String, String>();
            flurryParams.put("version", APP_VERSION);
            flurryParams.put("locale", defLocale.getDisplayName(Locale.ENGLISH));
            FlurryAgent.onEvent("buyMenu", flurryParams);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://shop.example")));
        }
            break;
        case MENU_DONATE: {
            BillingService billingService = new BillingService();
            billingService.setContext(this);

            // In-app donation needs SDK version 4 or later and billing support; otherwise the
            // donation web page opens. The probe service is unbound before BillingActivity starts,
            // which creates its own.
            if ((app.sdkVersion >= 4) && billingService.checkBillingSupported()) {
                // Unbind on intent to donate
                if (billingService != null) billingService.unbind();
                    
                Bundle b = new Bundle();
                b.putBoolean("donate", true);
                Intent donateIntent = new Intent(this, BillingActivity.class);
                donateIntent.putExtras(b);
                // A negative request code makes startActivityForResult behave like startActivity,
                // so no result comes back.
                startActivityForResult(donateIntent, -1);
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-vendor.example/m/donate")));
            }
        }
            break;
        case MENU_EXIT:
            Helper.writeDebug("exit button pressed", app);
            safeFinish();
            break;
        default:
            result = false;
        }

        return result;
    }

    /**
     * Builds each dialog once per id; an id with no case returns null.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
        aDialog.setIcon(android.R.drawable.ic_dialog_alert);
        // An empty message at creation gives the dialog a message view, which onPrepareDialog
        // fills in each time the dialog is shown.
        aDialog.setMessage("");
        switch(id) {
        case DIALOG_EXPIRED_APP:
            aDialog.setTitle(R.string.Error);
            aDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Pressing OK on the expiry dialog is the only dialog action that ends the
                    // app; the other dialogs only dismiss.
                    safeFinish();
                }
            });
            dialog = aDialog.create();
            break;
        case DIALOG_NO_SDCARD:
        case DIALOG_FOLDER_NOCREATE:
        case DIALOG_PHOTO_UPLOAD_CONFLICT:
        case DIALOG_VIDEO_UPLOAD_CONFLICT:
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
            // The expiry text is formatted with the app version and download address as arguments
            // 0 and 1.
            d.setMessage(MessageFormat.format(getString(R.string.app_expired), APP_VERSION, EXP_DOWNLOAD));
            break;
        case DIALOG_NO_SDCARD:
            d.setMessage(getText(R.string.no_sdcard));
            break;
        case DIALOG_FOLDER_NOCREATE:
            d.setMessage(getText(R.string.folder_nocreate));
            break;
        case DIALOG_PHOTO_UPLOAD_CONFLICT:
            d.setMessage(getText(R.string.photo_upload_conflict));
            break;
        case DIALOG_VIDEO_UPLOAD_CONFLICT:
            d.setMessage(getText(R.string.video_upload_conflict));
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

    // End of menu functions
    // Start of upload button functions

    private void updateViewUploads(int code) {
        // Successes shown are total minus failed, minus one more on BEGIN because the upload just
        // counted has not finished. For example total 3, failed 1 on BEGIN gives "1 / 3";
        // negatives show as "0". Any failure switches the icon to the error image for good.
        String okUploadsNrStr;
        int okUploadsNr = totalUploadsNr - failedUploadsNr;
        if (code == HANDLER_UPLOAD_BEGIN)
            okUploadsNr -= 1;
        if (okUploadsNr <= 0)
            okUploadsNrStr = "0";
        else
            okUploadsNrStr = Integer.toString(okUploadsNr);

        uploadsText.setText(okUploadsNrStr + " / " + totalUploadsNr);

        if (failedUploadsNr > 0)
            uploadsImg.setImageResource(R.drawable.uploads_err);
        else
            uploadsImg.setImageResource(R.drawable.uploads_ok);
    }

    // End of upload button functions
    // Start of warning notification functions

    private void playWarningNotif(String durationSec) {
        // Starts a countdown of durationSec seconds: "no" does nothing and "0" means 3 seconds. It
        // notifies at once, starts the HANDLER_NOTIFICATION ticks, and plays the warning sound
        // with 500 ms checks. Nothing starts while the activity is finishing.
        if (!isFinishing()) {
            app.mNotifStartTime = System.currentTimeMillis();
            if (!durationSec.equals("no")) {
                if (durationSec.equals("0"))
                    app.mNotifDuration = 3000;
                else
                    app.mNotifDuration = Integer.valueOf(durationSec).intValue()*1000;
                // Used for reference in HANDLER_NOTIFICATION message
                Helper.writeDebug("playWarningNotif: " + app.mCurrentWarningNotif + ", " + durationSec, app);
                // The remaining seconds are set before the first notification so the notification
                // shows the full countdown.
                app.mNotifRemainingSec = app.mNotifDuration/1000;
                app.notifyUser(app.mCurrentWarningNotif);
                recordHandler.sendMessage(recordHandler.obtainMessage(HANDLER_NOTIFICATION));
                String rtPref = settings.getString("warning_sound", warningSoundPrefDef);
                if (rtPref.equals("no")) {
                    Helper.writeDebug("no warning sound defined", app);
                }
                else {
                    // The ringtone is looked up again on each warning from the stored URI; a
                    // missing ringtone only logs.
                    warningTone = RingtoneManager.getRingtone(mContext, Uri.parse(rtPref));
                    if (warningTone == null) {
                        Helper.writeDebug("warning sound null", app);
                    }
                    else {
                        if (warningTone.isPlaying()) {
                            Helper.writeDebug("warning sound already playing", app);
                        }
                        else {
                            warningTone.play();
                            // Send another handler message to reset ring
                            recordHandler.sendMessageDelayed(recordHandler.obtainMessage(HANDLER_WARNING_SOUND), 500);
                            Helper.writeDebug("warning sound started", app);
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends the current warning: it cancels notification 2 and both timer messages and stops the
     * tone. If a pause countdown was pending it pauses video and chains the stop countdown;
     * otherwise a pending stop rule finishes the app.
     */
    private void stopWarningNotif() {
        Helper.writeDebug("stopWarningNotif", app);
        if (app.mNotificationManager != null)
            app.mNotificationManager.cancel(2);
        recordHandler.removeMessages(HANDLER_NOTIFICATION);
        if (warningTone != null) {
            if (warningTone.isPlaying()) {
                Helper.writeDebug("warning sound stopped", app);
                warningTone.stop();
            }
        }
        recordHandler.removeMessages(HANDLER_WARNING_SOUND);
        
        // Pausing stops and releases the recorder but opens the camera again for the preview, and
        // updates the background overlay light when in background mode.
        if (pauseVideoNotif && (pauseVideoBattery || pauseVideoPower)) {
            // Pause the video recording now
            app.mCamRec.stopVideoRecording(0);
            app.mCamRec.releaseMediaRecorder();
            app.mCamRec.initializeCamera();
            app.videoSetChecked(false);
            if (app.bckgrMode) {
                app.notifyUser(6);
                if (app.mOverlayService != null)
                    app.mOverlayService.videoLightOn(false);
            }
            
            // Warning notification for the app stop comes after
            pauseVideoNotif = false;
            String autoPausePref; 
            // Warning 3 is the power pause, so its preference is used; any other warning falls
            // back to the battery pause preference.
            if (app.mCurrentWarningNotif == 3)
                autoPausePref = settings.getString("auto_pause_power", autoPausePowerPrefDef);
            else
                autoPausePref = settings.getString("auto_pause_battery", autoPauseBatteryPrefDef);
            int autoPause = 0;
            if (!autoPausePref.equals("no"))
                autoPause = Integer.valueOf(autoPausePref);
            
            // The stop countdown that follows only runs the time left: stop "120" minus pause "60"
            // gives 60 s. A pause preference of "no" counts as 0.
            if (stopAppPower) {
                String autoStopPower = settings.getString("auto_stop_power", autoStopPowerPrefDef);
                int stopAppPowerDuration = (Integer.valueOf(autoStopPower) - autoPause);
                app.mCurrentWarningNotif = 1;
                playWarningNotif("" + stopAppPowerDuration);
            }
            else if (stopAppBattery) {
                String autoStopBattery = settings.getString("auto_stop_battery", autoStopBatteryPrefDef);
                int stopAppBatteryDuration = (Integer.valueOf(autoStopBattery) - autoPause);
                app.mCurrentWarningNotif = 2;
                playWarningNotif("" + stopAppBatteryDuration);
            }
        }
        else {
            // A stop rule still pending when its countdown ends finishes the app; the
            // power-connected path clears these flags first to avoid this.
            if (stopAppPower || stopAppBattery)
                safeFinish();
        }
    }

    // End warning notification functions

    private void safeFinish() {
        Helper.writeDebug("safeFinish", app);
        // In background mode the activity is not in front, so DRApp.returnToMain is given the
        // STOP_APP action; reinitialize handles that action by setting exitRequested and
        // finishing.
        if(app != null && app.bckgrMode)
            DRApp.returnToMain(mContext, "com.taldevio.intent.action.STOP_APP");
        else {
            exitRequested = true;
            finish();
        }
    }

    // Start service
    private final ServiceConnection mOverlayServConn = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Helper.writeDebug("onServiceConnected", app);
            // The binder is cast to the service's LocalBinder, which requires the service to run
            // in this process; the reference is shared through app for the other classes.
            app.mOverlayService = ((OverlayService.LocalBinder)service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            Helper.writeDebug("onServiceDisconnected", app);
            app.mOverlayService = null;
        }
    };

    private final ServiceConnection mGpsServConn = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Helper.writeDebug("GPS: service connected", app);
            // Same pattern for the GPS service: app.mGpsService stays null until the binding
            // connects and after a disconnect.
            app.mGpsService = ((GpsService.LocalBinder)service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            Helper.writeDebug("GPS: service disconnected", app);
            app.mGpsService = null;
        }
    };

    /**
     * Starts and binds the overlay service with the measured dpiScale and marks background mode at
     * once, so app.mOverlayService may still be null until onServiceConnected runs.
     */
    private void startOverlayService(boolean moveToBckgr) {
        Helper.writeDebug("startOverlayService " + moveToBckgr, app);
        if (moveToBckgr)
            moveTaskToBack(true);
        Intent serviceIntent = new Intent(this, OverlayService.class);
        
        Bundle b = new Bundle();
        b.putDouble("dpiScale", dpiScale);
        serviceIntent.putExtras(b);
        
        startService(serviceIntent);
        // Bind flags 0 do not create the service; startService just before is what creates it, and
        // the bind only connects.
        bindService(serviceIntent, mOverlayServConn, 0);
        app.bckgrMode = true;        
    }

    @Override
    public void onAccuracyChanged(Sensor s, int accuracy) {   
    }

    /**
     * Turns accelerometer readings into a whole-number g-force and rescues the running video when
     * it reaches video_accel, at most once every 3 seconds. Events are processed at most once per
     * 100 ms.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
            return;
        else if (event.values.length < 3)
            return; // X,Y,Z values unavailable

        // The default title is cleared on every event, before the 100 ms check, so it only holds
        // the g-force text set by the most recent rescue.
        app.mCamRec.mDefaultVideoTitle = "";
        currentTime = System.currentTimeMillis();
        if ((currentTime - lastUpdateAccel) > 100) {
            lastUpdateAccel = currentTime;

            float current_x = Math.abs(event.values[0]);
            float current_y = Math.abs(event.values[1]);
            float current_z = Math.abs(event.values[2]);
            float current_any = Math.max(current_x, Math.max(current_y, current_z));

            // The largest absolute axis is divided by 9.81 and rounded, and gravity is included:
            // readings (3, 12, 30) give 30 / 9.81 = 3.06, rounded to 3, which meets the default
            // threshold of 3.
            accelForce = (int)Math.round(current_any/9.81);
            int videoFileAccelPref = settings.getInt("video_accel", videoAccelPrefDef);
            if (videoFileAccelPref != -1 && accelForce >= videoFileAccelPref && (currentTime - lastRescueAccel) > 3000) {
                Helper.writeDebug("g-force: " + current_x + ", " + current_y + ", " + current_z + ", " + accelForce + ", " + videoFileAccelPref, app);
                lastRescueAccel = currentTime;
                // A strong shake only rescues while video is recording, but it still resets the
                // 3-second spacing when video is off.
                if (videoButton.isChecked()) {
                    app.mCamRec.mDefaultVideoTitle = getText(R.string.Accel_title) + " " + accelForce;
                    app.mCamRec.rescueVideo(5);
                }
            }
        }
    }

    /**
     * The bound flag is set after bindService whatever happened, so tryUnbindGpsService attempts
     * an unbind and tolerates the IllegalArgumentException from a binding that never registered.
     */
    private void tryBindGpsService() {
        Helper.writeDebug("GPS: trying to bind to service...", app);
        bindService(new Intent(this, GpsService.class), mGpsServConn, 0);
        Helper.writeDebug("GPS: bind finished", app);
        isGpsBound = true;
    }

    private void tryUnbindGpsService() {
        // The flag keeps repeated calls from onDestroy, surfaceCreated and surfaceDestroyed from
        // unbinding more than once; it is cleared even when the unbind throws.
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
}
