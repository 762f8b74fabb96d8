/*
 * Runs the app's main landscape screen. It shows the camera preview with buttons that start and
 * stop video and photo capture, GPS and speed readouts, and an upload counter, and it reacts to
 * power, battery and screen broadcasts with timed warnings that pause video or close the app.
 * Capture itself happens in the CaptureController kept in the shared DRApp object; this activity
 * holds the settings, the views and one Handler, recordHandler, that serves as the message hub for
 * the controller, the cleanup threads and its own timers. Setup runs in onCreate. The camera is
 * started or restarted in reinitialize, which runs only once both onResume and surfaceCreated have
 * happened, whichever comes second. When the surface goes away, capture is either stopped and
 * marked for resumption, or handed over to the background overlay service.
 */
package com.taldevio.activities;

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
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.taldevio.lib.DRApp;
import com.taldevio.lib.billing.BillingService;
import com.taldevio.media.Gallery;
import com.taldevio.services.BckgrService;
import com.taldevio.services.GpsService;
import com.taldevio.services.WebsocketService;
import com.taldevio.v.R;
import com.flurry.android.FlurryAgent;
import com.nullwire.trace.ExceptionHandler;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import app.camera.CameraProfiles;
import app.camera.CaptureController;
import app.storage.PhotoCleanupThread;
import app.storage.VideoCleanupThread;
import app.util.AppUtils;
import app.util.GeoUtils;
import app.util.MediaFiles;
import app.util.StorageManager;
import app.util.UiHelper;
import app.util.VoyagerDatabase;
import scheduler.ForegroundKeeper;

/**
 * Implements SurfaceHolder.Callback so that the preview surface's lifecycle drives camera setup,
 * and SensorEventListener so that accelerometer readings can trigger rescueVideo during recording.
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
	
	/**
	 * Static base context set in onCreate. The warning ringtone lookup, the mic toast and both
	 * cleanup threads use it.
	 */
	public static Context mContext;
	/**
	 * Default shared preferences, assigned in onCreate. Nearly every later step reads the current
	 * value of a setting through this object instead of caching it.
	 */
	SharedPreferences settings;
	
	/**
	 * True once the storage folders exist (set by MediaFiles/StorageManager.ensureFolders); capture
	 * waits for it.
	 */
	public static boolean storageReady = false;
	
	// the storage root in use (card_path setting, or the default folder)
	public static String cardPath = "";
	
	// the logging setting in use: no, adb, file or both
	public static String defaultLogging = "no";
	
	// handler codes (the numbers CaptureController and the cleanup threads send)
	static final int HANDLER_PHOTO_FREQ = 0;
	static final int HANDLER_PHOTO_FOCUS = 1;
	static final int HANDLER_PHOTO_RES_LIST = 2;
	static final int HANDLER_VIDEO_LENGTH = 3;
	static final int HANDLER_WARNING_SOUND = 4;
	static final int HANDLER_VIDEO_SEC = 5;
	static final int HANDLER_NOTIFICATION = 6;
	static final int HANDLER_UPLOAD_BEGIN = 7;
	static final int HANDLER_NOTIF_VIDEO_ERR = 8;
	static final int HANDLER_UPLOAD_END_ERR = 9;
	static final int HANDLER_CLEANUP = 10;
	static final int HANDLER_CLEANUP_PHOTO = 11;
	static final int HANDLER_KILL_APP = 12;
	static final int HANDLER_UPLOAD_END_OK = 13;
	/**
	 * Codes from 101 upward ask the handler to show a dialog. They share one switch with codes
	 * 0–13, so every value must stay distinct.
	 */
	static final int HANDLER_D_PREVIEW_ERR = 101;
	static final int HANDLER_D_VIDEO_ERR = 102;
	static final int HANDLER_D_PHOTO_ERR = 103;
	static final int HANDLER_D_FOLDER_PROBLEMS = 104;
	static final int HANDLER_D_VIDEO_DELETE_OFF = 105;
	static final int HANDLER_D_PHOTO_DELETE_OFF = 106;
	static final int HANDLER_D_CLEANUP_LOW_SPACE = 107;
	
	/**
	 * Ringtone started by playWarningNotif and replaced on each call. The HANDLER_WARNING_SOUND
	 * loop and stopWarningNotif read it to restart or stop the same tone.
	 */
	Ringtone warningTone;
	
	// dialog codes
	static final int DIALOG_EXPIRED_APP = 0;
	static final int DIALOG_NO_SDCARD = 1;
	static final int DIALOG_FOLDER_NOCREATE = 2;
	static final int DIALOG_FOLDER_PROBLEMS = 3;
	static final int DIALOG_VIDEO_ERR = 4;
	static final int DIALOG_PHOTO_ERR = 5;
	static final int DIALOG_PREVIEW_ERR = 7;
	static final int DIALOG_DB_PROBLEMS = 9;
	static final int DIALOG_APP_RUNNING = 10;
	static final int DIALOG_CLEANUP_LOW_SPACE = 11;
	
	// menu codes
	private static final int MENU_SETTINGS = Menu.FIRST;
	private static final int MENU_ABOUT = Menu.FIRST + 1;
	private static final int MENU_ISSUES = Menu.FIRST + 2;
	/**
	 * Added to the menu only for Chinese locales (see onCreateOptionsMenu), so this id can reach
	 * onOptionsItemSelected only there.
	 */
	private static final int MENU_BUY =  Menu.FIRST + 3;
	private static final int MENU_DONATE =  Menu.FIRST + 4;
	private static final int MENU_EXIT =  Menu.FIRST + 5;
	
	/**
	 * Application object cast in onCreate. It carries the state shared with services and the
	 * controller: recordingState, surfaceHolder, GPS values, gravity, service references and
	 * notification timing.
	 */
	DRApp app;
	
	/**
	 * Preview size in pixels, computed once in surfaceCreated from the measured test views and
	 * dpiScale.
	 */
	private SurfaceView mPreview;
	private int mPreviewWidth;
	private int mPreviewHeight;
	
	Random generator;
	
	private SensorManager mSensorManager;
	ActivityManager mActivityManager;
	ActivityManager.MemoryInfo mMemoryInfo;
	/**
	 * Obtained in onCreate. Every use is guarded against null, so volume handling is simply
	 * skipped when the service is unavailable.
	 */
	AudioManager audioManager;
	/**
	 * System stream volume read in onCreate. It is written back in onStop (when finishing) and in
	 * surfaceDestroyed, but only when the capture_sound setting is not -1. The value 2 remains
	 * only if audioManager is null.
	 */
	private int initialVol = 2;

    /**
     * Decides in reinitialize whether this is a plain start or a command. surfaceDestroyed resets
     * it to MAIN so that a command is not replayed the next time the surface appears.
     */
    private String intentAction = "android.intent.action.MAIN";
    /**
     * Set at the end of onResume's work and cleared in surfaceDestroyed. Together with
     * mSurfaceCreated it ensures reinitialize runs from whichever of the two callbacks comes
     * second.
     */
    private boolean onResumePassed = false;
    /**
     * Set just before finish() on an app exit. onDestroy then schedules HANDLER_KILL_APP five
     * seconds later.
     */
    private boolean exitRequested = false;
    
    /**
     * Set by SCREEN_OFF and cleared in onResume. If the surface is then destroyed in background
     * mode, startOverlayService also moves the task to the back.
     */
    private boolean mScreenEvent = false;
    /**
     * Tracks whether tryBindGpsService ran, so tryUnbindGpsService unbinds at most once per bind.
     */
    private boolean isGpsBound = false;
    
    /**
     * onResume, onPause, onStop and onDestroy each do their work only when this equals landscape.
     * A database failure in onCreate sets it to UNDEFINED, which turns those methods into no-ops.
     */
    int screenOrientation;
    
    /**
     * Set in surfaceCreated once the preview may be used, and cleared in surfaceDestroyed.
     * onResume calls reinitialize itself only while this is true.
     */
    private boolean mSurfaceCreated = false;
    
    // positioning and sizing
    public static int mToastOffset;
    /**
     * Zero means the layout has not been measured yet; surfaceCreated computes the sizes only in
     * that case. The value is the pixel width of the dpi_test view divided by 100, so a 150 px
     * view gives 1.5.
     */
    double dpiScale = 0;
    
    // needed because both SurfaceCreated and SurfaceChanged are called
    private boolean surfaceChangedPassed = false;
    
    // stats for uploads
    TextView uploadsText;
    /**
     * Counter view written by updateViewUploads. totalUploadsNr counts begun uploads and
     * failedUploadsNr counts failed ones; neither is ever decremented.
     */
    ImageView uploadsImg;
    private int totalUploadsNr = 0;
    private int failedUploadsNr = 0;
    
    /**
     * Thread that ran onCreate, kept in a static field.
     */
    public static Thread mainThread;
	
	// gps related elements
	public static ImageView speedImg;
	/**
	 * Static references to this activity's views, assigned in onCreate. surfaceCreated clears them
	 * when GPS is disabled.
	 */
	public static TextView speedValue;
	public static TextView speedUnit;
	public static TextView elevText;
	public static TextView latText;
	public static TextView lonText;
	public static TextView gpsText;
	public static ImageView gpsImg;
	
	// buttons
	public static Button videoButton;
	/**
	 * Static so that the same buttons can be reached without an activity reference.
	 */
	public static Button photoButton;
	Button filesButton;
	Button galleryButton;
	public static ImageView micImg;
	
	/**
	 * Becomes false when no accelerometer exists or registration throws. It is passed to
	 * Preferences in the settings bundle.
	 */
	private boolean accelAvailable = true;
	/**
	 * Timestamps used in onSensorChanged. Readings are evaluated at most every 100 ms, and a
	 * g-force rescue fires at most every 3000 ms.
	 */
	private long lastUpdateAccel = -1;
    private long lastRescueAccel = -1;
    private long currentTime = -1;
    
    /**
     * Largest absolute axis of the last evaluated reading, divided by 9.81 and rounded.
     */
    private int accelForce = 0;
    
    // per-second GPS sampling of the clip being recorded
    private long lastUpdateVideoGps = 0;
    /**
     * Accumulated lateness of the once-per-second GPS ticks. When it reaches 1000 ms, one extra
     * sample is written to make up for the missed second.
     */
    private long totalDiffUpdateVideoGps = 0;
    
    /**
     * Pending automatic stop or pause caused by losing charger power or by low battery. The
     * receiver sets these flags, and stopWarningNotif acts on them when the countdown ends.
     */
    private boolean stopAppPower = false;
    private boolean stopAppBattery = false;
    private boolean pauseVideoPower = false;
    private boolean pauseVideoBattery = false;
    /**
     * True while a pause countdown is running. stopWarningNotif pauses video only while this is
     * set together with one of the two pause flags.
     */
    private boolean pauseVideoNotif = false;
    /**
     * Set in surfaceDestroyed when capture is stopped without background operation. reinitialize
     * uses these to resume video or photo capture and then clears them.
     */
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
    static final int UPLOAD_GENERIC_FAILURE = -1;
    static final int UPLOAD_UNAUTHORIZED = 401;
    static final int UPLOAD_OUT_OF_MEMORY = -2;
	
    // default values for preferences
    
    // video section
    
    public static boolean gpsPrefDef = true;
    /**
     * -1 means onResume leaves the system volume alone; 0 sets it and also mutes the stream.
     */
    public static int captureSoundPrefDef = -1;
    /**
     * -1 leaves window brightness untouched. Other values are a percentage, applied in onResume.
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
     * G-force threshold for an automatic rescue in onSensorChanged; -1 disables the accelerometer
     * entirely.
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
     * Seconds between photos. HANDLER_PHOTO_FREQ multiplies the value by 1000 for its delay.
     */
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
     * Warning countdowns in seconds before the app stops or video pauses, after the charger is
     * unplugged or the battery runs low; "no" disables them.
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
    /**
     * Defaults for storage settings. cardPathPrefDef starts empty and onCreate replaces it with
     * the app's external files folder.
     */
    public static boolean createSubfolderPrefDef = false;
    public static String cardSpacePrefDef = "1500";
    
    // network section
    public static String taldevioVisibPrefDef = "m";
    /**
     * Prefix for the generated username in onCreate, followed by a random id.
     */
    public static String defaultTemp = "temp";
    public static boolean roamingPrefDef = false;
    public static boolean taldevioVideosPrefDef = false;
    public static boolean taldevioPhotosPrefDef = false;
    
    public static String loggingPrefDef = "no";
    
    // storage management section
    public static String storageLimitVideoPrefDef = "space";
    public static int storageSpaceVideoPrefDef = 1500;
    public static String storageDurationVideoPrefDef = "60";
    public static boolean deleteOldVideoPrefDef = true;
    public static String storageLimitPhotoPrefDef = "space";
    public static int storageSpacePhotoPrefDef = 1500;
    public static String storageNumberPhotoPrefDef = "100";
    public static boolean deleteOldPhotoPrefDef = true;
    
    // camera section
    public static String cameraModePrefDef = "auto";
    public static String cameraModeFallbackPrefDef = "continue";
    public static String orientationPrefDef = "auto";
    public static String overheatQualityPrefDef = "0";
    public static boolean captureSoundOffPrefDef = false;
    public static boolean videoStabilizationPrefDef = false;
    public static boolean videoSamsungHighresPrefDef = false;
    public static boolean videoSoundFallbackPrefDef = false;
    public static String videoRescueSoundPrefDef = "no";
    public static String videoRescueSoundDurationPrefDef = "5";
    public static String gpsMethodPrefDef = "on";
    public static String uploadNetworkPrefDef = "wifi";
    public static String uploadDestPrefDef = "taldevio";
    public static String videoBearingPrefDef = "no";
    public static String autoStartPowerPrefDef = "no";
    
    // sos section
    public static String sosEmailPrefDef = "";
    public static String sosEmailSubjPrefDef = "SOS";
    public static String sosSmsPrefDef = "";
    public static boolean sosPhoneCallPrefDef = false;
    public static String sosPhoneCallNumberPrefDef = "";
    
    // The same defaults under the names the current code reads them by; each takes the value of
    // the setting it is read for (key in the comment).
    public static String defCameraMode = cameraModePrefDef;                 // camera_mode
    public static String defCameraModeFallback = cameraModeFallbackPrefDef; // camera_mode_fallback
    public static boolean defCaptureSoundOff = captureSoundOffPrefDef;      // capture_sound_off
    public static boolean defaultCaptureSoundOff2 = captureSoundOffPrefDef; // capture_sound_off
    public static boolean defCreateSubfolder = createSubfolderPrefDef;     // create_subfolder
    public static boolean defLocation = locationPrefDef;                    // location
    public static boolean defaultLocation = locationPrefDef;                // location
    public static String defOrientation = orientationPrefDef;               // orientation
    public static String defOverheatQuality = overheatQualityPrefDef;       // overheat_quality
    public static boolean defOvrlSubtitles = ovrlSubtitlesPrefDef;          // ovrl_subtitles
    public static String defPhotoFileUpload = photoFileUploadPrefDef;       // photo_file_upload
    public static String defPhotoFocus = photoFocusPrefDef;                 // photo_focus
    public static String defPhotoFreq = photoFreqPrefDef;                   // photo_freq
    public static String defPhotoRes = photoResPrefDef;                     // photo_res
    public static String defaultPhotoRes = photoResPrefDef;                 // photo_res
    public static boolean defPhotoThumbs = photoThumbsPrefDef;              // photo_thumbs
    public static boolean defaultPhotoThumbs = photoThumbsPrefDef;          // photo_thumbs
    public static boolean defPhotoUploadDelete = photoUploadDeletePrefDef;  // photo_upload_delete
    public static boolean defaultPhotoUploadDelete = photoUploadDeletePrefDef; // photo_upload_delete
    public static boolean defPhotoUploadGps = photoUploadGpsPrefDef;        // photo_upload_gps
    public static boolean defaultPhotoUploadGps = photoUploadGpsPrefDef;    // photo_upload_gps
    public static String defaultPhotoUploadDest = uploadDestPrefDef;        // photo_upload_dest
    public static String defaultVideoUploadDest = uploadDestPrefDef;        // video_upload_dest
    public static String defaultDataSource = uploadNetworkPrefDef;          // video_upload_network
    public static String defaultDataSource2 = uploadNetworkPrefDef;         // photo_upload_network
    public static String defaultPhotoDataSource = uploadNetworkPrefDef;     // photo_upload_network
    public static String defVideoBitrate = videoBitratePrefDef;             // video_bitrate
    public static String defVideoFileRescue = videoFileRescuePrefDef;       // video_file_rescue
    public static String defVideoFileSize = videoFileSizePrefDef;           // video_file_size
    public static String defaultVideoFileSize = videoFileSizePrefDef;       // video_file_size
    public static String defVideoFileUpload = videoFileUploadPrefDef;       // video_file_upload
    public static String defaultVideoFileUpload = videoFileUploadPrefDef;   // video_file_upload
    public static String defVideoFramerate = videoFrameratePrefDef;         // video_framerate
    public static String defVideoLength = videoLengthPrefDef;               // video_length
    public static String defaultVideoLength = videoLengthPrefDef;           // video_length
    public static String defVideoQuality = videoQualityPrefDef;             // video_quality
    public static String defVideoRescueSound = videoRescueSoundPrefDef;     // video_rescue_sound
    public static String defVideoRescueSoundDuration = videoRescueSoundDurationPrefDef; // video_rescue_sound_duration
    public static boolean defVideoSamsungHighres = videoSamsungHighresPrefDef; // video_samsung_highres
    public static boolean defaultSamsungHighres = videoSamsungHighresPrefDef;  // video_samsung_highres
    public static String defVideoSound = videoSoundPrefDef;                 // video_sound2
    public static boolean defVideoSoundFallback = videoSoundFallbackPrefDef; // video_sound_fallback
    public static String defVideoStability = videoStabilityPrefDef;         // video_stability
    public static String defaultStability = videoStabilityPrefDef;          // video_stability
    public static boolean defVideoStabilization = videoStabilizationPrefDef; // video_stabilization
    public static boolean defaultVideoUploadDelete = videoUploadDeletePrefDef; // video_upload_delete
    public static boolean defaultVideoUploadGps = videoUploadGpsPrefDef;    // video_upload_gps
    public static String defaultVideoElev = videoElevPrefDef;               // video_elev
    public static String defaultVideoGps = videoGpsPrefDef;                 // video_gps
    public static String defaultVideoBearing = videoBearingPrefDef;         // video_bearing
    public static String defaultVideoSpeed = videoSpeedPrefDef;             // video_speed (also read for video_time)
    public static boolean defaultAutoDock = autoDockPrefDef;                // auto_dock
    public static String defaultAutoStartPower = autoStartPowerPrefDef;     // auto_start_power
    public static boolean defaultBackgroundOp = backgroundOpPrefDef;        // background_op
    public static String defaultCardPath = cardPathPrefDef;                 // card_path
    public static String defaultDateFormat = dateFormatPrefDef;             // date_format
    public static String defaultUnit = unitPrefDef;                         // unit
    public static String DEFAULT_UNIT = unitPrefDef;                        // unit
    public static String DEFAULT_PHOTO_BEARING = videoBearingPrefDef;       // photo_bearing
    public static String DEFAULT_PHOTO_ELEV = photoElevPrefDef;             // photo_elev
    public static String DEFAULT_PHOTO_GPS = photoGpsPrefDef;               // photo_gps
    public static String defaultGpsMethod = gpsMethodPrefDef;               // gps_method
    public static boolean defaultRoaming = roamingPrefDef;                  // roaming
    public static String defaultServerVisib = taldevioVisibPrefDef;         // taldevio_visib, upload_server_visib
    public static String defaultLogging2 = loggingPrefDef;                  // logging
    public static String defaultLoggingLevel = loggingPrefDef;              // logging
    public static String defaultStorageLimitVideo = storageLimitVideoPrefDef; // storage_limit_video
    public static int defaultStorageSpace = storageSpaceVideoPrefDef;       // storage_space_video
    public static String defaultStorageDurationVideo = storageDurationVideoPrefDef; // storage_duration_video
    public static boolean defaultDeleteOldVideo = deleteOldVideoPrefDef;    // delete_old_video
    public static String defaultStorageLimitPhoto = storageLimitPhotoPrefDef; // storage_limit_photo
    public static int defaultStorageSpacePhoto = storageSpacePhotoPrefDef;  // storage_space_photo
    public static String defaultStorageNumberPhoto = storageNumberPhotoPrefDef; // storage_number_photo
    public static boolean defaultDeleteOldPhoto = deleteOldPhotoPrefDef;    // delete_old_photo
    
    // Device defaults, filled in at run time: the camera capability lists set the focus and photo
    // size ones, CameraProfiles the video ones.
    public static String defVideoFocus = videoFocusPrefDef;                 // video_focus
    /**
     * These device-dependent defaults start empty. surfaceCreated copies the device values into
     * defVideoRes, defVideoCodec and defVideoFormat when the setting read comes back empty.
     */
    public static String defaultVideoFocus = videoFocusPrefDef;             // video_focus
    public static String defaultPhotoFocus = photoFocusPrefDef;             // photo_focus
    public static String defVideoRes = videoResPrefDef;                     // video_res
    public static String defaultVideoRes2 = videoResPrefDef;                // video_res
    public static String defVideoCodec = videoCodecPrefDef;                 // video_codec
    public static String defaultVideoCodec2 = videoCodecPrefDef;            // video_codec
    public static String defVideoFormat = videoFormatPrefDef;               // video_format
    public static String defaultVideoFormat2 = videoFormatPrefDef;          // video_format
    public static String defaultVideoQuality = videoQualityPrefDef;         // video_quality (CameraProfiles sets the device's)
    
    // temporary storage for the path so it can be reverted later
    static String previousMainPath;
    
    /* -------------------------------------------------------------------------------------------- */
    
    /* Activity lifecycle */
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup of the views, preferences, receivers and controller. The camera itself is not
        // opened here: it waits for both onResume and surfaceCreated.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        AppUtils.log("===========================================================================");
        AppUtils.log("onCreate");
        
        // Landscape is forced; only an instance already in a landscape configuration does any
        // setup below.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        screenOrientation = this.getResources().getConfiguration().orientation;
        
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
	        app = (DRApp)getApplication();
	        app.locationActive = true;
	        
	        // An expired app still finishes setup. The dialog's OK button closes it through
	        // safeFinish.
	        if (AppUtils.isDateExpired(APP_EXP_DATE)) {
	        	AppUtils.log("app expired");
				showDialog(DIALOG_EXPIRED_APP);
				
		        // Flurry analytics
		        Map<String, String> flurryParams = new HashMap<String, String>();
		        flurryParams.put("version", APP_VERSION);
		        FlurryAgent.onEvent("expiredApp", flurryParams);
			}
	        
	        // Opening a writable database early exposes storage problems. On failure setup stops
	        // here, and the undefined orientation makes later lifecycle methods skip their work.
	        try {
	        	app.database = VoyagerDatabase.getInstance(this);
	        	app.database.getWritableDatabase();
	        } catch (SQLException sqle) {
	        	showDialog(DIALOG_DB_PROBLEMS);
	        	screenOrientation = Configuration.ORIENTATION_UNDEFINED;
	        	return;
	        }
	        
	        // Stored for reinitialize, which treats null, MAIN and POWER_CONNECTED as a plain
	        // start and any other action as a command.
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
	
	        // Draws the initial counter. With no uploads, ok = 0 − 0 = 0 and the text becomes "0 /
	        // 0" with the ok icon.
	        recordHandler.sendMessage(recordHandler.obtainMessage(HANDLER_UPLOAD_END_OK));
	        
	        // schedule the cleanup task
	        recordHandler.sendMessageDelayed(recordHandler.obtainMessage(HANDLER_CLEANUP), 1*60*1000);
	        
	        /* Initialize preferences */
	        mContext = getBaseContext();
	        // Must be assigned before any handler message reads settings. The cleanup message is
	        // delayed a minute, and UPLOAD_END_OK does not read settings.
	        settings = PreferenceManager.getDefaultSharedPreferences(mContext);
	        // Settings-dependent setup starts here.
	        defaultLogging = settings.getString("logging", defaultLogging2);
	        
	        // the storage root: the card_path setting, by default the app's own folder
	        if (cardPathPrefDef.equals("")) {
	        	// Because cardPathPrefDef is static, the folder lookup happens once per process,
	        	// and later activity instances reuse the first value.
	        	cardPathPrefDef = defaultCardPath = getExternalFilesDir(null).getAbsolutePath();
	        }
	        
	        // the camera chosen in CameraSelectActivity
	        app.cameraId = settings.getInt("camera_id", app.cameraId);
	        // Reads the camera id and facing stored by another activity, keeping the current DRApp
	        // values when unset.
	        app.cameraBack = settings.getBoolean("camera_back", app.cameraBack);
	        
	        // notify manager object
	        app.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	        
	        // instantiate camera
	        app.recordingState = new CaptureController(app, mContext, recordHandler);
	        
	        generator = new Random();
	        
	        // One editor collects all first-run defaults below; they are written together by the
	        // single commit further down.
	        SharedPreferences.Editor editor = settings.edit();
	        
	        mMemoryInfo = new ActivityManager.MemoryInfo();
	        mActivityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
	        
	        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	        
	        // A missing AudioManager leaves initialVol at its field default, and later volume
	        // changes are skipped.
	        if (audioManager != null) {
		        // retrieve initial audio volume (for capture beep)
		        initialVol = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
		        AppUtils.log("capture sound initial volume: " + initialVol);
	        }
	        
	        // set up the surface for the camera, add all necessary listeners
			mPreview = (SurfaceView)findViewById(R.id.preview);
			// Adding this as the callback makes surfaceCreated, surfaceChanged and
			// surfaceDestroyed drive the camera lifecycle.
			app.surfaceHolder = mPreview.getHolder();
			app.surfaceHolder.addCallback(this);
			// Push buffers is the surface type the camera preview needed on older platform
			// versions.
			app.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	    	
			// register BroadcastReceiver
	        IntentFilter intentFilter = new IntentFilter();
	        // This listens for app-wide stop requests plus power, battery, screen-off and media
	        // events. The media actions have no branch in the receiver, so they are only logged.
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
	        // is already gone. STOP_APP comes from other apps too, so the receiver is exported.
	        if (Build.VERSION.SDK_INT >= 33) {
	        	registerReceiver(mReceiver, intentFilter, Context.RECEIVER_EXPORTED);
	        } else {
	        	registerReceiver(mReceiver, intentFilter);
	        }
	        
	        // the same commands sent inside the app by the receivers and the capture controller
	        IntentFilter localFilter = new IntentFilter();
	        // Local actions sent from inside the process. The same receiver object is used, so
	        // onReceive dispatches both local and global actions.
	        localFilter.addAction("localbroadcast.stop_app_main");
	        localFilter.addAction("localbroadcast.stop_app_default");
	        localFilter.addAction("localbroadcast.camera_mode");
	        localFilter.addAction("localbroadcast.mic_status");
	        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, localFilter);
			
			// create username if it's not already created
			if (settings.getString("taldevio_username", "").equals("")) {
				// A first run gets a username of the form defaultTemp plus a random number, and a
				// password derived from that number by AppUtils.encodeId.
				int defTaldevioUnInt = AppUtils.randomId();
				editor.putString("taldevio_username", defaultTemp + defTaldevioUnInt);
				editor.putString("taldevio_password", AppUtils.encodeId(defTaldevioUnInt));
	        }
			
			// if new capture sound volume doesn't exist, save it
			if (settings.getInt("capture_sound", -100) == -100) {
				// -100 marks a missing value, because -1 is a valid stored setting that means
				// "leave unchanged".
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
			
			// A synchronous commit, so the defaults are stored before onResume reads them.
			editor.commit();
			
			/* Set the application layout */
			videoButton = (Button)findViewById(R.id.video_button);
	        // rescueEnabled tells whether video capture is on, so each click toggles between
	        // starting capture (reason 1) and stopping it. The button colour is set before the
	        // controller call.
	        videoButton.setOnClickListener(new Button.OnClickListener() {
	            public void onClick(View v) {
	                // if video is not started ...
	                if (app.recordingState.rescueEnabled == false) {
	                	// button turns green
	                	app.setVideoStatus(true);
	                	
	                	// start capture
	                	app.recordingState.startVideoCapture(1);
	                } else { // video started
	                	// Sets the button state first, then stops capture.
	                	app.setVideoStatus(false); // button turns red
	                	app.recordingState.stopVideoCapture(true); // stop video capture
	                }
	            }
	        });
	        
	        photoButton = (Button)findViewById(R.id.photo_button);
	        // recordingMode tells whether photo capture is on. Starting can fail, and the button
	        // then shows the off state returned by startPhotoCapture.
	        photoButton.setOnClickListener(new Button.OnClickListener() {
	            public void onClick(View v) {
	                // if photo is not started ...
	                if (app.recordingState.recordingMode == false) {
	                	// begin photo capture
	                	if (app.recordingState.startPhotoCapture() == false) {
	                		app.setPhotoStatus(false);
	                	} else {
	                		app.setPhotoStatus(true);
	                	}
	                } else { // photo started
	                	app.recordingState.stopPhotoCapture(false);
	                	app.setPhotoStatus(false);
	                }
	            }
	        });
	        
	        filesButton = (Button)findViewById(R.id.files_button);
	        filesButton.setOnClickListener(new Button.OnClickListener() {
	            public void onClick(View v) {
	            	// Opens the file list with no extras.
	            	startActivity(new Intent(Voyager.this, FilesList.class));
	            }
	        });

	        galleryButton = (Button)findViewById(R.id.gallery_button);
	        galleryButton.setOnClickListener(new Button.OnClickListener() {
	            public void onClick(View v) {
	            	// A custom storage root is passed as its URI string; otherwise the plain card
	            	// path is passed.
	            	startActivity(new Intent(Voyager.this, Gallery.class).putExtra("extra_path", StorageManager.getInstance().isCustomStorage()
	            			? StorageManager.getInstance().getRootUri().toString() : cardPath));
	            }
	        });
	        
	        View previewView = findViewById(R.id.preview);
	        previewView.setOnTouchListener(new View.OnTouchListener() {
			    public boolean onTouch(View v, MotionEvent event) {
			        // Touching the preview rescues the current clip with reason 4, the same code
			        // as the RETAIN_VIDEO and RESCUE_VIDEO intents. Returning false leaves the
			        // touch unconsumed.
			        app.recordingState.rescueVideo(4);
			        return false;
			    }
			});
	        
	        micImg = (ImageView)findViewById(R.id.mic_img);
		        
	        // The microphone starts enabled for any video_sound2 value except "no".
	        if (settings.getString("video_sound2", videoSoundPrefDef).equals("no")) {
	        	app.micEnabled = false;
	        } else {
	        	app.micEnabled = true;
	        }
	        
	        // create the listener
	        findViewById(R.id.mic_layout).setOnClickListener(
	    		new View.OnClickListener() {
				    public void onClick(View v) {
				        // user clicked the picture
				    	if (app.flashEnabled == false) {
				    		// The toast appears only on the first toggle in a process, because the
				    		// flag is never reset here.
				    		UiHelper.showCenteredToast(mContext, R.string.notif_mic_manual);
				    		app.flashEnabled = true;
				    	}
				    	
				        // toggle the microphone
				        if (app.micEnabled == true) {
				        	app.micEnabled = false;
				        	micImg.setImageResource(R.drawable.mic_off);
				        } else {
				        	app.micEnabled = true;
				        	micImg.setImageResource(R.drawable.mic_on);
				        }
				        
						// A running clip must be restarted for the new microphone state to apply:
						// it is stopped with reason 6, then capture restarts.
						if (app.recordingState.videoActive) {
							app.recordingState.stopVideoRecording(6);
							app.recordingState.restartVideoCapture(true);
						}
				    }
				}
			);
	        
	        // Remembers the storage path at startup so that it can be restored later.
	        previousMainPath = settings.getString("card_path", cardPathPrefDef);
        }
    }
    
    @Override
    public void onStart() {
    	// The analytics session and the crash-trace uploader are started on every start,
    	// regardless of orientation.
    	super.onStart();
    	
    	// start analytics session
        FlurryAgent.onStartSession(this, FLURRY_KEY);
        
        // catch uncaught exceptions
        ExceptionHandler.register(this, TRACE_PATH);
    }
    
    @Override
    public void onResume() {
    	// Applies settings that may have changed in other screens, then reinitializes the camera
    	// if the surface already exists.
    	super.onResume();
    	
    	AppUtils.log("onResume " + screenOrientation);
    	
    	if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	// Cleared on each return to the foreground, so only a screen-off after this resume
	    	// affects how the surface hand-off happens.
	    	mScreenEvent = false;
	    	
	    	if (app.micEnabled) {
	    		micImg.setImageResource(R.drawable.mic_on);
	    	} else {
	    		micImg.setImageResource(R.drawable.mic_off);
	    	}
	    	
	    	// get current capture sound volume
	        if (audioManager != null) {
	        	// -1 leaves the system volume as is; any other value sets it, and 0 also mutes the
	        	// stream.
	        	int volumePref = settings.getInt("capture_sound", captureSoundPrefDef);
	            AppUtils.log("capture sound volume: " + volumePref);
	            
	        	if (volumePref != -1) {
		        	audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, volumePref,
		        			AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		        	
		        	if (volumePref == 0) {
		        		audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
		        	}
	        	}
	        }
	        
	        // if SD card is not available anymore during use, stop video and photo capture
	        cardPath = settings.getString("card_path", cardPathPrefDef);
	        // If the folders cannot be prepared, capture is stopped and a dialog is shown; capture
	        // also checks storageReady before it starts.
	        storageReady = MediaFiles.ensureFolders(cardPath);
	        if (!storageReady) {
	        	showDialog(DIALOG_NO_SDCARD); 
	        	app.recordingState.stopVideoPhoto();
	        }
	        
	        // With GPS turned off, the stored coordinates are zeroed so that no stale position
	        // reaches later samples.
	        if (!settings.getBoolean("gps", gpsPrefDef)) {
	        	app.longitude = 0;
	        	app.latitude = 0;
	        }
	        
	        // Marks resume as done, so that a later surfaceCreated knows it may call reinitialize.
	        onResumePassed = true;
	        
	        // When the surface survived the pause, surfaceCreated will not fire again, so the
	        // camera is reinitialized from here.
	        if (mSurfaceCreated) {
	        	reinitialize();
	        }
	        
	        // activate accelerometer
	        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
	        
	        // The sensor is registered only when the g-force trigger is enabled; the first
	        // accelerometer in the list is used.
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
	        			// A failed registration is reported to the settings screen through
	        			// accelAvailable.
	        			accelAvailable = false;
	        		}
		        } else {
		        	accelAvailable = false;
		        }
	        }
	        
	        // purge ending "/" from card path
	        String cardPathPref = settings.getString("card_path", cardPathPrefDef);
	        
	        // Exactly one trailing slash or backslash is removed and saved. For example, "/x/y/"
	        // becomes "/x/y"; a path ending in two slashes keeps one.
	        if (cardPathPref.endsWith("/") || cardPathPref.endsWith("\\")) {
	        	cardPathPref = cardPathPref.substring(0, cardPathPref.length()-1);
	        	
	            SharedPreferences.Editor editor = settings.edit();
	        	editor.putString("card_path", cardPathPref);
	            editor.commit();
	        }
	        
	        // remove warning notification if auto_stop_power or auto_stop_battery changed
	        if (stopAppPower && settings.getString("auto_stop_power", autoStopPowerPrefDef).equals("no")) {
	        	// A stop countdown that is still pending is cancelled when its setting was changed
	        	// to "no" in the meantime.
	        	stopAppPower = false;
	        	stopWarningNotif();
	        }
	        
	        if (stopAppBattery && settings.getString("auto_stop_battery", autoStopBatteryPrefDef).equals("no")) {
	        	stopAppBattery = false;
	        	stopWarningNotif();
	        }
	        
	        int brightnessPref = settings.getInt("brightness", brightnessPrefDef);
	        
	        // The brightness percentage becomes a window fraction; for example, 40 becomes 0.4f.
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
    	// The accelerometer stays registered while video is on, so g-force rescues keep working
    	// when the activity is not visible.
    	super.onPause();
    	
    	AppUtils.log("onPause " + screenOrientation);
    	
    	if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			// stop accelerometer if video is not on
		    if (!app.recordingState.rescueEnabled) {
		    	AppUtils.log("accelerometer paused");
		    	
		    	if (mSensorManager != null) {
		    		mSensorManager.unregisterListener(this);
		    	}
		    }
    	}
    }
    
    @Override
    protected void onStop() {
    	// Full teardown happens only when the activity is finishing. A plain stop leaves capture,
    	// notifications and receivers running.
    	super.onStop();
    	
    	FlurryAgent.onEndSession(this);
    	
    	AppUtils.log("onStop " + screenOrientation);
    	
    	if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	// if app is being stopped, stop video and photo capture
	    	if (isFinishing()) {
	    		AppUtils.log("finishing...");
	    		
	    		// Clears any warning countdown first. If stop flags are still set, this can itself
	    		// call safeFinish again.
	    		stopWarningNotif();
	    		
	    		app.recordingState.stopVideoPhoto();
	    		
				// clear all notifications
				if (app.notificationManager != null) {
					app.notificationManager.cancelAll();
					app.notificationManager = null;
				}
	    			
		        if (audioManager != null) {
		        	// The original volume is restored only when this app changed it, which happens
		        	// when the setting is not -1.
		        	if (settings.getInt("capture_sound", captureSoundPrefDef) != -1) {
			        	AppUtils.log("reset capture sound to: " + initialVol);
			    		audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
			        	audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, initialVol,
			        			AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		        	}
		        }
		        
		        // ignore the case where the receiver is no longer registered
		        try {
		        	if (mReceiver != null) {
		        		// The local registration is removed first; the global unregister can throw
		        		// if the receiver is already gone, and that exception is ignored.
		        		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		        		unregisterReceiver(mReceiver);
		        	}
		        } catch (IllegalArgumentException iae) {}
	    	}
    	}
    }
    
    @Override
    protected void onDestroy() {
    	// The sensor listener is always removed here, even when video was still running.
    	super.onDestroy();
    	
    	AppUtils.log("onDestroy " + screenOrientation);
    	
    	if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	if (mSensorManager != null) {
	    		mSensorManager.unregisterListener(this);
	    	}
	    	
	    	// unbind overlay service
	    	if (isFinishing()) {
	    		AppUtils.log("onDestroy finishing");
	    		
		    	// Drops the pending cleanup run so that it cannot fire after the activity is gone.
		    	recordHandler.removeMessages(HANDLER_CLEANUP);
	    		
		    	tryUnbindGpsService();
		    	
		    	try {
		    		// Stopping the service after unbinding ends it even though it was started with
		    		// startService.
		    		stopService(new Intent(this, GpsService.class));
		    	} catch (SecurityException se) {
		    		AppUtils.log("GPS: security exception when trying to stop gps service: " + se.getMessage());
		    	}
		    	
		    	// catch it for the case overlayservice was already unbound
		    	try {
			    	AppUtils.log("unbinding service...");
			    	
			        // Throws IllegalArgumentException when the overlay service was never bound;
			        // that case is ignored.
			        unbindService(mOverlayServConn);
		    	} catch (IllegalArgumentException iae) {};
		
		    	stopService(new Intent(this, BckgrService.class));
	    	}
			
			if (exitRequested) {
				// The handler still runs on the main looper after destruction, so the process is
				// killed five seconds later, after the services above have been asked to stop.
				recordHandler.sendMessageDelayed(recordHandler.obtainMessage(HANDLER_KILL_APP), 5000);
			}
    	}
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	// Only the superclass handling runs; the layout is not rebuilt here.
    	super.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onNewIntent(Intent intent){
    	super.onNewIntent(intent);
    	
    	// The action is only stored. It takes effect the next time reinitialize runs, after both
    	// resume and surface creation.
    	intentAction = intent.getAction();
    	
    	AppUtils.log("onNewIntent: " + intentAction);
    }
    
    private void reinitialize() {
    	// Brings the camera back after a resume or surface creation, in three ways: an automatic
    	// start on a fresh launch, resuming what surfaceDestroyed paused, or carrying out a
    	// command carried by the intent action.
    	AppUtils.log("reinitialize: " + intentAction);
    	
    	// Returning to the screen ends background mode. The overlay service is unbound (ignoring
    	// an unbound state) and stopped before capture is restarted here.
    	if (DRApp.backgroundMode) {
    		// unbind overlay service
	    	try {
		        unbindService(mOverlayServConn);
	    	} catch (IllegalArgumentException iae) {};
	    	stopService(new Intent(this, BckgrService.class));
	    	
	    	DRApp.backgroundMode = false;
    	}
    	
    	if (app.notificationManager != null) {
    		// Notification 1 is removed on each return to the screen; stopWarningNotif cancels
    		// notification 2 instead.
    		app.notificationManager.cancel(1);
    	}
    	
    	// show gps info
    	if (app.mGpsService != null) {
    		// The GPS service may not be bound yet on the first call, in which case its overlay
    		// update is skipped.
    		app.mGpsService.showOverlaidInfo();
    	}
    	
        // A start on charger power (PowerConnectionReceiver) is a plain start.
        if (intentAction == null || intentAction.equals("android.intent.action.MAIN")
        		|| intentAction.equals("android.intent.action.ACTION_POWER_CONNECTED")) {    	
        	// locationActive (a new start) is set in onCreate. This block only reads it; it is
        	// reset outside this file.
        	if (app.locationActive) {
	        	// check for automatic start
				boolean autoStartBckgrPref;
				
				// should we automatically start background operation
				if ((settings.getBoolean("auto_start_bckgr", autoStartBckgrPrefDef) == true)
						&& (settings.getBoolean("background_op", backgroundOpPrefDef) == true)) {
					// Automatic background start needs both the auto-start setting and background
					// operation to be enabled.
					autoStartBckgrPref = true;
				} else {
					autoStartBckgrPref = false;
				}
				
				// should we automatically start video capture
				boolean autoStartVideoPref = settings.getBoolean("auto_start_video", autoStartVideoPrefDef);
				
				// should we automatically start photo capture
				boolean autoStartPhotoPref = settings.getBoolean("auto_start_photo", autoStartPhotoPrefDef);
				
				AppUtils.log("automatic start: " + autoStartBckgrPref + ", " + autoStartVideoPref + ", "
						+ autoStartPhotoPref);
				
				// if we need to start photo capture
				if (autoStartPhotoPref == true) {
					// if we need to start video capture as well
					if (autoStartVideoPref == true) {
						// The video status is marked on before photo capture starts; the video
						// block below then skips its own start, so capture is not started twice.
						app.setVideoStatus(true);
					}
					
					// if background mode is used
					if (autoStartBckgrPref == true) {
						// In background mode only the button state is set here; the overlay
						// service started further down runs the work.
						app.setPhotoStatus(true);
					} else { // on-screen (background mode is not used)
						if (app.recordingState.startPhotoCapture() == false) {
							app.setPhotoStatus(false);
						} else {
							app.setPhotoStatus(true);
						}		
					}
				}
				
				// if we need to start video capture
				if (autoStartVideoPref == true) {
					// if background mode is used
					if (autoStartBckgrPref == true) { 
						// Same rule for video: in background mode only the status changes.
						app.setVideoStatus(true); // button turns on
					} else { // on-screen (background mode is not used)
						// don't start twice (if photo started already, it started video too)
						if (autoStartPhotoPref == false) {
							// initiate normal video capture
							app.recordingState.startVideoCapture(1);
						}
					}
				}
				
				// automatic start in the background needs the overlay service
				if (autoStartBckgrPref == true) {
					// Passing true moves the task to the back before the overlay service starts.
					startOverlayService(true);
				}
				 
				// if nothing starts automatically, still initialize the preview
				if ((autoStartBckgrPref == false) && (autoStartVideoPref == false)
						&& (autoStartPhotoPref == false)) {
					// With no automatic start, only the preview is brought up; false is the
					// argument used for a plain preview.
					app.recordingState.initializeCamera(false);
				}
			} else {
				// Not a fresh launch: a running video is restarted on the new surface, and
				// otherwise work paused in surfaceDestroyed is resumed.
				if (app.recordingState.rescueEnabled) {
					app.recordingState.restartVideoCapture(true);
				} else {
					if (mPhotoPaused) {
						// resume photo operations
						AppUtils.log("resuming photos...");
						
						// if video is paused temporarily
						if (mVideoPaused) {
							// When both were paused, the video status is set before the photo
							// start, so the video block below does not start capture a second
							// time.
							app.setVideoStatus(true);
						}
							
						if (app.recordingState.startPhotoCapture() == false) {
							app.setPhotoStatus(false);
						} else {
							app.setPhotoStatus(true);
						}
					}
					
					if (mVideoPaused) {
						// resume video operations
						AppUtils.log("resuming videos...");
						
						// if photo hasn't been started recently
						if (!mPhotoPaused) {
							// Video is started on its own only when no photo start already handled
							// it.
							app.recordingState.startVideoCapture(1);
						}
					}
					// if video and photo operations were not paused
					if ((!mPhotoPaused) && (!mVideoPaused)) {
						// Nothing was paused, so only the preview is reinitialized.
						app.recordingState.initializeCamera(false);
					}
					
					// Both pause flags are cleared, so the same pause is resumed only once.
					mPhotoPaused = false;
					mVideoPaused = false;
				}
			}
        } else {
        	// The background receiver's START_* come here when the screen was not running.
        	if (intentAction.equals("com.taldevio.intent.action.START_PHOTO")
        			|| intentAction.equals("com.taldevio.background.START_PHOTO")) {
        		// Start commands run on screen like the buttons, then refresh the ongoing
        		// notification with the current video state.
        		if (app.recordingState.startPhotoCapture() == false) {
            		app.setPhotoStatus(false);
        		} else {
            		app.setPhotoStatus(true);
        		}
    			
        		// After a photo start, the notification is refreshed with the current video state.
        		app.recordingState.showVideoNotif(app.recordingState.rescueEnabled, false);
    		} else if (intentAction.equals("com.taldevio.intent.action.STOP_PHOTO")) {
    			// Stops photo capture, sets the button off and refreshes the notification.
    			app.recordingState.stopPhotoCapture(false);
    			app.setPhotoStatus(false);
	        	
    			app.recordingState.showVideoNotif(app.recordingState.rescueEnabled, false);
    		} else if (intentAction.equals("com.taldevio.intent.action.START_VIDEO")
    				|| intentAction.equals("com.taldevio.background.START_VIDEO")) {
    			// Starts video with reason 1, the same as the on-screen button.
    			app.recordingState.startVideoCapture(1);
    		} else if (intentAction.equals("com.taldevio.intent.action.STOP_VIDEO")) {
    			// Stops video and refreshes the notification with video off.
    			app.recordingState.stopVideoCapture(true);
	        	app.recordingState.showVideoNotif(false, false);
	        } else if (intentAction.equals("com.taldevio.intent.action.RETAIN_VIDEO")) {
	        	// Both commands rescue the current clip with reason 4, like a tap on the preview.
	        	app.recordingState.rescueVideo(4);
	        } else if (intentAction.equals("com.taldevio.intent.action.RESCUE_VIDEO")) {
	        	app.recordingState.rescueVideo(4);
	        } else if (intentAction.equals("com.taldevio.intent.action.STOP_APP")) {
	        	// The app exits here; exitRequested makes onDestroy kill the process five seconds
	        	// later.
	        	exitRequested = true;
				finish();
			} else if (intentAction.equals("com.taldevio.background.START_FROM_PUSH")) {
				// the remote tracking session a push asked for
				startService(new Intent(this, WebsocketService.class));
			} else if (intentAction.equals("com.taldevio.intent.action.STOP_APP_DEFAULT")) {
				// an upload is running: it is stopped first
				LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("localbroadcast.stop_app"));
	        	// Same exit as STOP_APP, sent only after the local stop broadcast.
	        	exitRequested = true;
				finish();
			}
        }
    }
    
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    	// Sets up the camera, GPS and the one-time layout for a new preview surface, then calls
    	// reinitialize if onResume has already run.
    	AppUtils.log("surfaceCreated " + screenOrientation);
    	
    	// don't set the preview if video is on, but definitely if video is paused
    	if (app.recordingState.rescueEnabled && app.recordingState.videoActive == false) {
    		// Video on but not active means it is paused. The method returns before
    		// mSurfaceCreated is set, so onResume will not reinitialize either.
    		AppUtils.log("false surfaceCreated");
    		return;
    	} else {
        	if (app.recordingState.rescueEnabled) {
        		// Running video is stopped (reason 0) before the camera is released, because the
        		// recorder is tied to the old surface.
        		app.recordingState.stopVideoRecording(0);
        	}
    	}
    	
    	// Replaces the holder in the shared object, since the controller previews on
    	// app.surfaceHolder.
    	app.surfaceHolder = holder;
    	mSurfaceCreated = true;
    	
    	// make sure no previous camera leftover is kept into memory 
        app.recordingState.releaseCamera();
    	
        // GPS is started and bound on each surface creation; the service is started first because
        // binding with flag 0 does not create it.
        if (settings.getBoolean("gps", gpsPrefDef)) {
	    	// instantiate and start GPS service
			Intent gpsServiceIntent = new Intent(this, GpsService.class);
			startService(gpsServiceIntent);
			tryBindGpsService();
        } else {
        	// With GPS off, the status shows "disabled", the readout views are blanked, and any
        	// bound service is released and stopped.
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
    		
			// Unbinding runs only if an earlier bind was recorded; stopping the service may throw
			// SecurityException, which is logged.
			tryUnbindGpsService();
            
			try {
				stopService(new Intent(this, GpsService.class));
			} catch (SecurityException e) {
				AppUtils.log("GPS: security exception when trying to stop service: " + e.getMessage());
			}
        }
        
        // compute the layout once
        if (dpiScale == 0) {
        	// check camera profile features
			try {
				// Constructing CameraProfiles fills in the device's video defaults through the
				// static fields; a failure is logged and the empty defaults remain.
				new CameraProfiles(app);
				defVideoQuality = defaultVideoQuality;
			} catch (Exception e) {
				AppUtils.log("camera profile error: " + e.getMessage());
			}
			
			// When the stored setting and the current default are both empty, the device value
			// found by CameraProfiles becomes the default.
			if (settings.getString("video_res", defVideoRes).equals("")) {
				defVideoRes = defaultVideoRes2;
			}
			
			if (settings.getString("video_codec", defVideoCodec).equals("")) {
				defVideoCodec = defaultVideoCodec2;
			}
			
			if (settings.getString("video_format", defVideoFormat).equals("")) {
				defVideoFormat = defaultVideoFormat2;
			}
			
        	// measure screen width and height from the test views
        	View widthView = findViewById(R.id.width_test);
        	View heightView = findViewById(R.id.height_test);
        	// These sizes come from the test views in the layout, which are measured by the time
        	// the surface exists.
        	int width = widthView.getWidth();
        	int height = heightView.getHeight();

        	View dpiView = findViewById(R.id.dpi_test);
        	// For example, a dpi_test view 150 px wide gives dpiScale 1.5.
        	dpiScale = (double)dpiView.getWidth()/(double)100;
        	
        	AppUtils.log("dpiScale: " + dpiScale);
        	
        	View preview = findViewById(R.id.preview);
        	
        	RelativeLayout.LayoutParams previewParams = (RelativeLayout.LayoutParams)preview.getLayoutParams();
         	
         	// Leaves 150 dp on the side for buttons and 25 dp below. For example, 800×480 px at
         	// 1.5 gives 800−225 = 575 wide and 480−37 = 443 high, since 37.5 is truncated to 37.
         	mPreviewWidth = width-(int)(150*dpiScale);
         	mPreviewHeight = height-(int)(25*dpiScale);
         	
         	previewParams.width = mPreviewWidth;
         	previewParams.height = mPreviewHeight;
         	
         	// Centres a 200 dp toast over the preview. With the numbers above, (575−300)/2 = 137
         	// px.
         	mToastOffset = (mPreviewWidth-(int)(200*dpiScale))/2;
         	
         	RelativeLayout.LayoutParams videoButtonParams = (RelativeLayout.LayoutParams)videoButton.getLayoutParams();
         	// Video and photo buttons take a third of the preview height each, and files and
         	// gallery a sixth each, so the column adds up to the preview height.
         	videoButtonParams.height = mPreviewHeight/3;

         	RelativeLayout.LayoutParams photoButtonParams = (RelativeLayout.LayoutParams)photoButton.getLayoutParams();
         	photoButtonParams.height = mPreviewHeight/3;
         	
         	RelativeLayout.LayoutParams filesButtonParams = (RelativeLayout.LayoutParams)filesButton.getLayoutParams();
         	filesButtonParams.height = mPreviewHeight/6;
         	
         	RelativeLayout.LayoutParams galleryButtonParams = (RelativeLayout.LayoutParams)galleryButton.getLayoutParams();
         	galleryButtonParams.height = mPreviewHeight/6;
         	
         	// narrow screens at full density: wider preview, fixed button width
         	if ((dpiScale >= 1) && (width <= 320)) {
         		// On narrow screens of at least full density, the preview is 50 px wider and all
         		// four buttons are fixed at 100 px.
         		mPreviewWidth += 50;
         		previewParams.width = mPreviewWidth;
         		
         		galleryButtonParams.width = 100;
         		filesButtonParams.width = 100;
         		photoButtonParams.width = 100;
         		videoButtonParams.width = 100;
         	}
         	
         	preview.setLayoutParams(previewParams);
         	
         	videoButton.setLayoutParams(videoButtonParams);
         	photoButton.setLayoutParams(photoButtonParams);
         	filesButton.setLayoutParams(filesButtonParams);
         	galleryButton.setLayoutParams(galleryButtonParams);
         	
         	// reposition and resize preview_layout
         	View preview_layout = findViewById(R.id.preview_layout);
         	
         	RelativeLayout.LayoutParams previewLayoutParams = (RelativeLayout.LayoutParams)preview_layout.getLayoutParams();
         	
         	// The container around the preview gets exactly the preview's size.
         	previewLayoutParams.width = previewParams.width;
         	previewLayoutParams.height = previewParams.height;
         	
         	preview_layout.setLayoutParams(previewLayoutParams);
        	
         	// gps_text width
         	View statusView = findViewById(R.id.gps_text);
          	
          	LinearLayout.LayoutParams statusParams = (LinearLayout.LayoutParams)statusView.getLayoutParams();
            
          	// The GPS status text fills the width left after 155 dp, a little more than the 150 dp
          	// kept for the buttons.
          	statusParams.width = width-(int)(155*dpiScale);
            
          	statusView.setLayoutParams(statusParams);
        }
       
        // don't start video and photo capture prematurely (starting twice)
        if (onResumePassed) {
        	// Without a prior onResume the camera must wait; onResume will reinitialize because
        	// mSurfaceCreated is now true.
        	reinitialize();
        }
    }

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// The first call after creation is ignored. A later call sets the controller's preview
		// size once, then reinitializes unless the app is in background mode or video is on.
		AppUtils.log("surfaceChanged " + screenOrientation + " (" + w + "x" + h + ")");
		
		if (surfaceChangedPassed == false) {
			surfaceChangedPassed = true;
		} else {
			if (!app.recordingState.previewSizeDetermined) {
				AppUtils.log("setting initial preview size ");

				// Records the real surface size for the controller while previewSizeDetermined is
				// still false.
				app.recordingState.previewWidth = w;
				app.recordingState.previewHeight = h;
				
				if ((!DRApp.backgroundMode) && (!app.recordingState.rescueEnabled)) {
					reinitialize();
				}
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Without background operation, capture stops and pause flags are kept for reinitialize.
		// With it, capture moves to the overlay service unless that service is already bound.
		AppUtils.log("surfaceDestroyed " + screenOrientation);
		
		// release all media resources
		if (settings.getBoolean("background_op", backgroundOpPrefDef) == false) {
			
			if (app.recordingState.rescueEnabled) {
				// Remembers what was running so that reinitialize can resume it when the surface
				// returns.
				mVideoPaused = true;
			}
			
			if (app.recordingState.recordingMode) {
				mPhotoPaused = true;
			}
			
			AppUtils.log("background operation not allowed: " + mVideoPaused + ", " + mPhotoPaused);
    		
        	// stop video and photo recording
			app.recordingState.stopVideoPhoto();
        	
        	// Code 6 is the notification raised when capture is stopped this way; stopWarningNotif
        	// uses the same code for a background pause.
        	app.notifyUser(6);
		} else if (!isFinishing()) { 
			// clear msgs
			recordHandler.removeMessages(HANDLER_PHOTO_FOCUS);
			
			// The recorder is released before the overlay service takes over, but only when no
			// overlay service is bound yet.
			if (app.bckgrService == null ||
					(app.bckgrService != null && app.bckgrService.isBound == false)) {
				if (app.recordingState.rescueEnabled) {
		       		app.recordingState.stopVideoRecording(0);
		       		app.recordingState.releaseMediaRecorder();
				}
	        	
		        if (mScreenEvent) {
		        	// After a screen-off, the task is also moved to the back; otherwise the
		        	// overlay starts without moving the task.
		        	startOverlayService(true);
		        } else {
		        	startOverlayService(false);
		        }
			}
		}
		
		// Outside background mode, GPS is stopped and the original system volume is restored, as
		// in onStop.
		if (!DRApp.backgroundMode) {
			tryUnbindGpsService();
			
			try {
				stopService(new Intent(this, GpsService.class));
			} catch (SecurityException e) {
				AppUtils.log("GPS: security exception when trying to stop service: " + e.getMessage());
			}
			
	        if (audioManager != null) {
	        	if (settings.getInt("capture_sound", captureSoundPrefDef) != -1) {
		        	AppUtils.log("reset capture sound to: " + initialVol);
					audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
		        	audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, initialVol,
		        			AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	        	}
	        }
		}
		
        // reset intent action to MAIN
        intentAction = "android.intent.action.MAIN";
        // Both flags are cleared, so the next surfaceCreated and onResume pair again decides when
        // reinitialize runs.
        onResumePassed = false;
        mSurfaceCreated = false;
	}
	
	private void startOverlayService(boolean moveToBckgr) {
    	// Starts and binds the background overlay service, passing dpiScale so that the overlay
    	// can size itself, and marks background mode.
    	AppUtils.log("startOverlayService " + moveToBckgr);
    	
    	if (moveToBckgr) {
    		// true lets the move apply even when this activity is not the task's root.
    		moveTaskToBack(true);
    	}
    	
    	Intent serviceIntent = new Intent(this, BckgrService.class);
    	
    	// used for overlay service
    	Bundle b = new Bundle();
    	b.putDouble("dpiScale", dpiScale);
    	
    	serviceIntent.putExtras(b);
    	startService(serviceIntent);
    	// Flag 0: the binding does not create the service; startService just above has created it.
    	// The connection fills app.bckgrService.
    	bindService(serviceIntent, mOverlayServConn, 0);
    	
    	// Set at once, before the connection callback arrives, so app.bckgrService can still be
    	// null while this flag is true.
    	DRApp.backgroundMode = true;
    }
	
	/* Menu */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the options menu on each call; the buy entry depends on the current locale.
        super.onCreateOptionsMenu(menu);
        
		menu.add(0, MENU_SETTINGS, 0, R.string.Settings)
				.setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, MENU_ABOUT, 0, R.string.About)
				.setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(0, MENU_ISSUES, 0, R.string.Issues)
				.setIcon(android.R.drawable.ic_menu_help);
		
		Locale defLocale = Locale.getDefault();
		
		// Equality with these constants only matches exact locales, so zh with another region is
		// not covered.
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
        // Returns true only for the item ids handled below.
        super.onOptionsItemSelected(item);
        boolean result = false;
       
        switch (item.getItemId()) {
        case MENU_SETTINGS:
        	Bundle settingsBundle = new Bundle();
        	
        	// The settings screen receives whether an accelerometer could be registered.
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
        	// The same message activity shows either the about text or the issues text, depending
        	// on the id extra.
        	aboutBundle.putString("id", "about");
        	
            Intent aboutIntent = new Intent(this, DisplayMsgFullscreen.class);
            aboutIntent.putExtras(aboutBundle);
            startActivity(aboutIntent);
            result = true;
            break;
        case MENU_ISSUES:
        	Bundle issuesBundle = new Bundle();
        	issuesBundle.putString("id", "issues");
        	
            Intent issuesIntent = new Intent(this, DisplayMsgFullscreen.class);
            issuesIntent.putExtras(issuesBundle);
            startActivity(issuesIntent);
            result = true;
            break;
        case MENU_BUY:
        	Locale defLocale = Locale.getDefault();
        	
        	// Flurry analytics
	        Map<String, String> flurryParams = new HashMap<String, String>();
	        flurryParams.put("version", APP_VERSION);
	        // The buy event records the app version and the locale's English display name.
	        flurryParams.put("locale", defLocale.getDisplayName(Locale.ENGLISH));
	        FlurryAgent.onEvent("buyMenu", flurryParams);

            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://store.example")));
            result = true;
            break;
        case MENU_DONATE:
        	// Billing support is checked through a temporary BillingService, which is unbound
        	// before BillingActivity takes over; the fallback opens a web page.
        	BillingService billingService = new BillingService();
        	billingService.setContext(this);
        	
    	    // Check whether in-app purchases are supported
    	    if (billingService.checkBillingSupported()) {
    		    if (billingService != null) {
    		    	billingService.unbind();
    		    }
		    
    	    	Bundle b = new Bundle();
    			b.putBoolean("donate", true);
    	    	
    	        Intent donateIntent = new Intent(this, BillingActivity.class);
    	        donateIntent.putExtras(b);
    	        // A negative request code means no result is delivered back to this activity.
    	        startActivityForResult(donateIntent, -1);
    	    } else { // in-app purchases not supported
            	startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://www.app-vendor.example/app/m/donate")));
        	}
            result = true;
            break;
        case MENU_EXIT:
			// close app completely, killing all services
        	AppUtils.log("exit button pressed");
			// Exit goes through safeFinish, so background mode is also ended properly.
			safeFinish();
			result = true;
            break;
        }
        
        return result;
	}
	
    @Override
    public Dialog onCreateDialog(int id) {
    	// Builds dialogs without their text; onPrepareDialog fills it in each time a dialog is
    	// shown. An id that matches no case returns null.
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
	                // Confirming the expiry dialog closes the app.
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
        case DIALOG_PREVIEW_ERR:
        case DIALOG_DB_PROBLEMS:
        	// All plain error dialogs share the same title and a button that only dismisses.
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
    	// The messages are set on every show, not only on creation, so the cached dialogs always
    	// show the current text.
    	AlertDialog d = (AlertDialog)dialog;
    	
        switch(id) {
        case DIALOG_EXPIRED_APP:
    		// The expiry message is built from the string resource, the version and the download
    		// address.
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
        case DIALOG_PREVIEW_ERR:
        	d.setMessage(getText(R.string.preview_err));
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
	      // Handles both the global and the local actions registered in onCreate. The power and
	      // battery branches start timed warnings; the countdown end in stopWarningNotif pauses
	      // video or exits.
	      String action = intent.getAction();
	      
	      AppUtils.log("mReceiver action: " + action);
	      
	      if (action.equals("com.taldevio.intent.action.STOP_APP")
	    		  || action.equals("localbroadcast.stop_app_main")) {
		      // Closes the app the same way as the Exit menu item.
		      safeFinish();
		  } else if (action.equals("localbroadcast.stop_app_default")) {
			  // an upload is running: it is stopped first
			  LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("localbroadcast.stop_app"));
			  // Stops any running upload with the local broadcast before closing.
			  safeFinish();
		  } else if (action.equals("localbroadcast.camera_mode")) {
			  // a new camera mode setting: the clip in progress restarts with it, else the preview
			  app.loadCameraModes();
			  // A running clip is stopped with reason 7 and restarted with the new modes; with no
			  // capture at all, the preview is reinitialized.
			  if (app.recordingState.videoActive) {
				  app.recordingState.stopVideoRecording(7);
				  app.recordingState.restartVideoCapture(true);
			  } else if (!app.recordingState.recordingMode) {
				  app.recordingState.initializeCamera(true);
			  }
		  } else if (action.equals("localbroadcast.mic_status")) {
			  // Uses the status extra, falling back to the current microphone flag when it is
			  // missing.
			  micImg.setImageResource(intent.getBooleanExtra("status", app.micEnabled) ? R.drawable.mic_on : R.drawable.mic_off);
		  } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
			  AppUtils.log("power disconnected");
			  
			  // Both values are seconds of warning, or "no".
			  String autoStopPowerPref = settings.getString("auto_stop_power", autoStopPowerPrefDef);
			  String autoPausePowerPref = settings.getString("auto_pause_power", autoPausePowerPrefDef);
				
			  // everything is taken care of by the warning notification
			  if (!autoStopPowerPref.equals("no")) {
				  // A stop is scheduled whenever its setting is enabled, but a pause only when
				  // video is running.
				  stopAppPower = true;
			  }
			  
			  if (!autoPausePowerPref.equals("no") && app.recordingState.rescueEnabled) {
				  pauseVideoPower = true;
				  pauseVideoNotif = true;
			  }
			  
			  if (stopAppPower && !pauseVideoPower) {
				  // Warning code 1 means an app stop after power loss, code 3 a video pause after
				  // power loss.
				  app.mCurrentWarningNotif = 1;
				  playWarningNotif(autoStopPowerPref);
			  }
			  
			  if (!stopAppPower && pauseVideoPower) {
				  app.mCurrentWarningNotif = 3;
				  playWarningNotif(autoPausePowerPref);
			  }
			  
			  if (stopAppPower && pauseVideoPower) {
				  // When both apply, the shorter countdown wins. Stop 30, pause 60: the pause is
				  // dropped and the app stops after 30 s. Stop 120, pause 60: video pauses after
				  // 60 s, then stopWarningNotif plays a stop warning of 120−60 = 60 s.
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
			  AppUtils.log("power connected");
			  
			  // Plugging in cancels all pending power and battery actions; paused video restarts
			  // (reason 2) only if auto-resume is enabled and video is not already on.
			  boolean autoResumeVideoPref = settings.getBoolean("auto_resume_video", autoResumeVideoPrefDef);
			  
			  // if video needs to be resumed and is not yet running
			  if ((pauseVideoPower || pauseVideoBattery) && autoResumeVideoPref && !app.recordingState.rescueEnabled) {
				  // re-started video capture
				  app.recordingState.startVideoCapture(2);
			  } 
			  
			  // The flags are cleared before stopWarningNotif, so that call only removes the
			  // warning and neither pauses nor exits.
			  pauseVideoPower = pauseVideoBattery = pauseVideoNotif = false;
			  stopAppPower = stopAppBattery = false; 
			  
			  // remove notification
			  stopWarningNotif();
		  } else if (action.equals(Intent.ACTION_BATTERY_LOW)) {
			  AppUtils.log("battery low");
			  
			  // Works like power loss with codes 2 (stop) and 4 (pause), but the warnings play
			  // only when no power warning is already pending.
			  String autoStopBatteryPref = settings.getString("auto_stop_battery", autoStopBatteryPrefDef);
			  String autoPauseBatteryPref = settings.getString("auto_pause_battery", autoPauseBatteryPrefDef);
			  
			  if (!autoStopBatteryPref.equals("no")) {
				  stopAppBattery = true;
			  }
			  
			  if (!autoPauseBatteryPref.equals("no") && app.recordingState.rescueEnabled) {
				  pauseVideoBattery = true;
				  pauseVideoNotif = true;
			  }
			  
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
					  // Same tie rule: with equal values, the stop wins and the pause is dropped.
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
			  AppUtils.log("battery OK now");
		  } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			  AppUtils.log("screen OFF");
			  
			  // Remembered until the next resume, so that surfaceDestroyed moves the task to the
			  // back.
			  mScreenEvent = true;
		  }
	    }
	};
	
	private void playWarningNotif(String durationSec) {
		// Starts a countdown of durationSec seconds: the notification, the countdown ticks and, if
		// one is set, the warning tone. It does nothing while finishing or when the value is "no".
		if (!isFinishing()) {
		    app.mNotifStartTime = System.currentTimeMillis();
		    
		    if (!durationSec.equals("no")) {
		    	if (durationSec.equals("0")) {
				    // "0" still gives a three-second warning; for example, "60" gives 60000 ms and
				    // 60 remaining seconds.
				    app.mNotifDuration = 3*1000;
		    	} else {
		    		app.mNotifDuration = Integer.valueOf(durationSec)*1000;
		    	}
		    	
		    	AppUtils.log("playWarningNotif: " + app.mCurrentWarningNotif + ", " + durationSec);
			    app.mNotifRemainingSec = app.mNotifDuration/(long)1000;
		
			    app.notifyUser(app.mCurrentWarningNotif);
				
			    // Starts the countdown at once; HANDLER_NOTIFICATION reschedules itself until the
			    // time runs out.
			    recordHandler.sendMessage(recordHandler.obtainMessage(HANDLER_NOTIFICATION));
			    
			    // play warning sound
			    String rtPref = settings.getString("warning_sound", warningSoundPrefDef);
			    
				// if the user didn't choose no warning sound
				if (rtPref.equals("no")) {
		    		AppUtils.log("no warning sound defined");
				} else {
			    	// The warning_sound setting holds a ringtone URI; a URI that cannot be
			    	// resolved yields null, and the warning stays silent.
			    	warningTone = RingtoneManager.getRingtone(mContext, Uri.parse(rtPref));
					
			    	if (warningTone == null) {
			    		AppUtils.log("warning sound null");
			    	} else if (warningTone.isPlaying()) {
			    		AppUtils.log("warning sound already playing");
			    	} else {
						// Each playback is checked every 500 ms, so the tone can be replayed for
						// as long as the warning lasts.
						warningTone.play();
						
						// keep checking the warning sound until the notification duration is over
					    recordHandler.sendMessageDelayed(recordHandler.obtainMessage(HANDLER_WARNING_SOUND), 500);
					    
			    		AppUtils.log("warning sound started");
			    	}
				}
		    }
		}
	}
	
	private void stopWarningNotif() {
		// Ends the current warning. If a pause countdown was running, it pauses video and may
		// chain a stop countdown; if a stop is pending, it closes the app.
		AppUtils.log("stopWarningNotif");

		// remove notification
		if (app.notificationManager != null) {
			// Notification 2 is the warning; cancelling it leaves the other notifications in
			// place.
			app.notificationManager.cancel(2);
		}
		
		recordHandler.removeMessages(HANDLER_NOTIFICATION);
		
		if (warningTone != null && warningTone.isPlaying()) {
			AppUtils.log("warning sound stopped");
			warningTone.stop();
		}
		
		// The timers are removed before acting, so no stale tick can call this method again.
		recordHandler.removeMessages(HANDLER_WARNING_SOUND);
		
		// handling for pauses
		if (pauseVideoNotif && (pauseVideoPower || pauseVideoBattery)) {
			// Pausing releases the recorder and shows the camera preview again, with video marked
			// off.
			app.recordingState.stopVideoRecording(0);
			app.recordingState.releaseMediaRecorder();
			
			// reinitialize the camera
			app.recordingState.initializeCamera(true);
			
			app.setVideoStatus(false);
			
			// if background operation is used
			if (DRApp.backgroundMode) {
				// In background mode the user sees the pause through notification 6 and the
				// overlay's video button.
				app.notifyUser(6);
				
				// show video pause in the overlay service
				if (app.bckgrService != null) {
					app.bckgrService.updateVideoButton(false);
				}
			}
			
			pauseVideoNotif = false;
			
			String autoPausePref;
			int autoPause = 0;
			
			// Code 3 came from power loss, so the power pause setting is read; anything else reads
			// the battery one.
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
					// A stop setting changed to "no" in the meantime ends handling without closing
					// the app.
					return;
				}
				
				// The stop countdown continues from the pause. With stop 120 and pause 60, the new
				// warning lasts 60 s; a difference of 0 gives the three-second minimum.
				int stopAppPowerDuration = Integer.valueOf(autoStopPowerPref)-autoPause;
				
				// play warning sound
				app.mCurrentWarningNotif = 1;
				// Returns right after starting the new countdown; its end calls this method again,
				// now without a pending pause.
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
			// Before an exit caused by power loss, a restart on the charger is scheduled when
			// auto_start_power is enabled.
			if (stopAppPower && !settings.getString("auto_start_power", autoStartPowerPrefDef).equals("no")) {
				ForegroundKeeper.scheduleChargerStart();
			}
			// Reached when a stop countdown ends, or when a pause ends with both stop settings
			// already turned off.
			safeFinish();
		}
	}
	
	/* Handler */
	
	private final Handler recordHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	String[] latLon;
        	String sample;
        	long newUpdateVideoGps, diffUpdateVideoGps;
        	// Short alias for the controller, used by the per-second GPS sampling.
        	CaptureController rs = app.recordingState;
        	
	        switch (msg.what) {
                // The timer reschedules itself every photo_freq seconds ("60" gives 60000 ms).
                // While video runs, it only sets photoActive instead of taking a picture.
                case HANDLER_PHOTO_FREQ:
                	// if normal photo capture
                	if(!app.recordingState.rescueEnabled)
                		app.recordingState.snapFocusedPicture();
                	else // video started
                		app.recordingState.photoActive = true;
                    	
                	// handler that will loop photo capture at the right interval
                	String photoFreq = settings.getString("photo_freq", photoFreqPrefDef);
                	recordHandler.sendMessageDelayed(recordHandler.obtainMessage(HANDLER_PHOTO_FREQ), Integer.valueOf(photoFreq) * 1000);
                    break; 
                case HANDLER_PHOTO_FOCUS:

                	// A delayed photo is taken only if one is still pending, after the camera is
                	// reinitialized.
                	if(app.recordingState.photoPending)
                	{
	                	AppUtils.log("delayed photo");
	                	app.recordingState.initializeCamera(true);
	                	app.recordingState.snapPicture();
                	}
                    break; 
                    
                // The clip reached its length limit: it is closed with reason 3 and capture
                // restarts at once; the settings in use are reported to analytics.
                case HANDLER_VIDEO_LENGTH:
                	AppUtils.log("forced video stop");
	                	
                	app.recordingState.stopVideoRecording(3);
                	app.recordingState.restartVideoCapture(true); 
                	
                	// Flurry analytics
	                Map<String, String> flurryParams = new HashMap<String, String>();
	                flurryParams.put("phone", Build.MODEL);
	                flurryParams.put("quality", settings.getString("video_quality", defVideoQuality));
	                flurryParams.put("res", settings.getString("video_res", defVideoRes));
	                flurryParams.put("codec", settings.getString("video_codec", defVideoCodec));
	                flurryParams.put("length", settings.getString("video_length", defVideoLength));
	                flurryParams.put("backgr", (DRApp.backgroundMode?"backgr":"no_backgr"));
                    FlurryAgent.onEvent("forcedVideoLength", flurryParams);
                    break;
                case HANDLER_VIDEO_SEC:
                	// One GPS sample is added to each per-second track string per tick. The
                	// controller stores them as: speeds = latitudes, times = longitudes,
                	// latitudes = speeds, longitudes = altitudes, altitudes/bearings/accuracies =
                	// acceleration x/y/z, notes = headings.
                	if (rs.speeds.length() == 0) {
                		// a new clip: no drift carried over
                		lastUpdateVideoGps = 0;
                		// Drift from an earlier clip is dropped when a new one starts.
                		totalDiffUpdateVideoGps = 0;
                	}
                	if (settings.getBoolean("gps", gpsPrefDef)) {
	                	latLon = GeoUtils.formatLatLon(app.latitude, app.longitude);
	                	
	                	// difference between 1000ms and time elapsed since last update
	                	newUpdateVideoGps = System.currentTimeMillis();
	                	// Lateness of this tick against the ideal 1000 ms. A tick 1150 ms after
	                	// the last adds 150; after seven such ticks the total is 1050, two samples
	                	// are written and the total is reset. An early tick subtracts.
	                	diffUpdateVideoGps = newUpdateVideoGps-lastUpdateVideoGps-1000;
	                	
	                	// The first tick of a clip has no previous time, so it counts as on
	                	// schedule.
	                	if (lastUpdateVideoGps == 0)
	                		diffUpdateVideoGps = (long)0;
	                	
	                	totalDiffUpdateVideoGps += diffUpdateVideoGps;
	                	
	                	int samples = 1;
	                	if (totalDiffUpdateVideoGps >= 1000) {
	                		// a second was lost, add an extra item to compensate
	                		samples = 2;
	                		totalDiffUpdateVideoGps = 0;
	                	}
	                	
	                	for (int i = 0; i < samples; i++) {
		                	rs.speeds += latLon[0] + ";";
		                	rs.times += latLon[1] + ";";
		                	rs.latitudes += app.speed + ";";
		                	rs.longitudes += app.altitude + ";";
		                	rs.altitudes += app.gravity[0] + ";";
		                	rs.bearings += app.gravity[1] + ";";
		                	rs.accuracies += app.gravity[2] + ";";
		                	rs.notes += app.getCompassHeading() + ";";
	                	}
	                	
	                	// Only ticks with GPS enabled update the time; with GPS off, no samples
	                	// are written but the timer keeps running.
	                	lastUpdateVideoGps = newUpdateVideoGps;
                	}
                	
                	// repeat every second
                	recordHandler.sendMessageDelayed(recordHandler.obtainMessage(HANDLER_VIDEO_SEC), 1000);
                	break;
                case HANDLER_WARNING_SOUND:
                	// Polls the tone every 500 ms. While time remains, a tone that ended is
                	// replayed; when time is up and the tone still plays, the warning is ended.
                	if (warningTone == null) {
                		AppUtils.log("warning sound null (handler)");
                		break;
                	}
                		
                	if (!warningTone.isPlaying()) {
                		if ((app.mNotifStartTime+app.mNotifDuration) > System.currentTimeMillis()) {
	                		AppUtils.log("warning sound restarted");
	                		// A tone that has stopped once time is up is simply left alone; the
	                		// countdown in HANDLER_NOTIFICATION then ends the warning.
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
                    // Whole seconds left, truncated. For example, 60000 ms duration and 15200 ms
                    // elapsed give 44800 / 1000 = 44.
                    app.mNotifRemainingSec = ( app.mNotifDuration - (System.currentTimeMillis() - app.mNotifStartTime) ) / 1000;
                		
                    // With 5 s or more left, it ticks each second and refreshes the notification
                    // at multiples of 5; between 1 and 4 s it ticks every 500 ms; at 0 or below,
                    // the warning ends.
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
	    			AppUtils.log("handler: notif_video_err");
	    			
	    			// A video error produces warning code 7 with a fixed 15-second countdown.
	    			app.mCurrentWarningNotif = 7;
        			
        			playWarningNotif("15");
                	break;
                case HANDLER_UPLOAD_BEGIN:
                	AppUtils.log("handler: upload_begin");
                	
	    			// The count goes up before the redraw, and updateViewUploads leaves this
	    			// running upload out of the ok count.
	    			totalUploadsNr++;
	    			
	    			updateViewUploads(HANDLER_UPLOAD_BEGIN);
	    			break;
                case HANDLER_UPLOAD_END_OK:
                	AppUtils.log("handler: upload_end_ok");
                	
					// Only the view is redrawn; a successful upload changes no counter, so ok =
					// total − failed.
					updateViewUploads(HANDLER_UPLOAD_END_OK);
	                break;
                case HANDLER_UPLOAD_END_ERR:
                	AppUtils.log("handler: upload_end_err");
	    			
	    			failedUploadsNr++;
					
	    			updateViewUploads(HANDLER_UPLOAD_END_ERR);
	                break;
                case HANDLER_CLEANUP:
	    			// Sent a minute after start and by the controller after each clip starts.
	    			// Each run builds a new cleanup thread; the handler is passed so the thread can
	    			// post back to it.
	    			new VideoCleanupThread(mContext, recordHandler);
                	// The delay and the repeat come from the senders; this case only creates the
                	// thread object.
                	break;
                case HANDLER_CLEANUP_PHOTO:
	    			// sent by the controller after each photo
	    			new PhotoCleanupThread(mContext, recordHandler);
                	break;
                case HANDLER_PHOTO_RES_LIST:
                	AppUtils.log("handler: photo resolution list built");
                	break;
                case HANDLER_KILL_APP:
                	AppUtils.log("app terminated");
                	// Ends the whole process, including the services still running in it.
                	android.os.Process.killProcess(android.os.Process.myPid());
                	break;
                case HANDLER_D_VIDEO_ERR:
                	AppUtils.log("handler_d: video_err");
                	
					// Dialogs are skipped while finishing, and any exception from showing one is
					// ignored.
					if (!isFinishing()) {
						try {
							showDialog(DIALOG_VIDEO_ERR);
						} catch (Exception e) {}
					}
                	break;
                case HANDLER_D_PHOTO_ERR:
	    			AppUtils.log("handler_d: photo_err");
	    			
					if (!isFinishing()) {
						try {
							showDialog(DIALOG_PHOTO_ERR);
						} catch (Exception e) {}
					}
	                break;
                case HANDLER_D_PREVIEW_ERR:
	    			AppUtils.log("handler_d: preview_err");
	    			
					if (!isFinishing()) {
						try {
							showDialog(DIALOG_PREVIEW_ERR);
						} catch (Exception e) {}
					}
	                break;
                case HANDLER_D_FOLDER_PROBLEMS:
	    			AppUtils.log("handler_d: folder_problems");
	    			
					if (!isFinishing()) {
						try {
							showDialog(DIALOG_FOLDER_PROBLEMS);
						} catch (Exception e) {}
					}
	                break;
                // All three storage messages show the same low-space warning.
                case HANDLER_D_VIDEO_DELETE_OFF:
                case HANDLER_D_PHOTO_DELETE_OFF:
                case HANDLER_D_CLEANUP_LOW_SPACE:
	    			AppUtils.log("handler_d: cleanup_low_space");
	    			
					if (!isFinishing()) {
						try {
							showDialog(DIALOG_CLEANUP_LOW_SPACE);
						} catch (Exception e) {}
					}
	                break;
		        default:
	                // Unknown codes fall through to the Handler default, which does nothing.
	                super.handleMessage(msg);
	                break;
            }
        }
	};
	
	/* -------------------------------------------------------------------------------------------- */
	
	/* Others */
	
	private void safeFinish() {
		// In background mode, the stop is routed through the main activity with the STOP_APP
		// action; otherwise this activity finishes, and onDestroy then kills the process.
		AppUtils.log("safeFinish");
		
		// in background mode, stop the app through the main activity
		if ((app != null) && (DRApp.backgroundMode)) {
			DRApp.returnToMain("com.taldevio.intent.action.STOP_APP");
		} else {
			exitRequested = true;
			finish();
		}
	}
	
	/**
	 * Draws "ok / total" and the status icon. For example, 3 begun and 1 failed, called at a
	 * begin: 3−1−1 = 1 gives "1 / 3" with the error icon, which stays once any upload has failed.
	 */
	private void updateViewUploads(int code) {
		String okUploadsNrStr;
		int okUploadsNr = totalUploadsNr - failedUploadsNr;
		
		if (code == HANDLER_UPLOAD_BEGIN) {
			// The upload that just began is still running, so it is not counted as successful.
			okUploadsNr--;
		}
		
		if (okUploadsNr <= 0) {
			// A result of zero or less is shown as "0", which can occur at the first begin.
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
	
	/**
	 * Accuracy changes are ignored.
	 */
	@Override
	public void onAccuracyChanged(Sensor s, int accuracy){
		
	}
	
	
	@Override
	public void onSensorChanged(SensorEvent event) {
        // Each accelerometer event updates app.gravity and clears the rescue tag. The g-force test
        // runs at most every 100 ms.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && event.values.length >= 3) {
        	// kept for the camera orientation and the clip's acceleration samples
        	System.arraycopy(event.values, 0, app.gravity, 0, 3);
        	// Cleared on each event, so the tag is set only on the reading that triggers a rescue.
        	app.recordingState.tags = "";
        	
        	currentTime = System.currentTimeMillis();
        	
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

        		// The strongest axis in units of g, rounded. For example, 29.4 m/s² gives 2.997,
        		// which rounds to 3 and meets the default threshold of 3.
        		accelForce = (int)Math.round(current_any/9.81);
        		
            	int videoFileAccelPref = settings.getInt("video_accel", videoAccelPrefDef);
            	
        		// A trigger needs the feature enabled, the threshold met and more than 3 s since
        		// the last trigger; the rescue (reason 5) then happens only while video is on.
        		if (videoFileAccelPref != -1 && accelForce >= videoFileAccelPref) {
        			if ((currentTime - lastRescueAccel) > 3000) {
        				AppUtils.log("g-force: " + current_x + ", " + current_y + ", " + current_z + ", " + accelForce + ", " + videoFileAccelPref);
        				
        				lastRescueAccel = currentTime;
        				
        				if (app.recordingState.rescueEnabled) {
		    				// The rescued clip is tagged with the acceleration title and the g
		    				// value.
		    				app.recordingState.tags = getText(R.string.Accel_title) + " " + accelForce;
		    				app.recordingState.rescueVideo(5);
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

        // Cast to the service's local binder, which only works because the service runs in this
        // process.
        public void onServiceConnected(ComponentName className, IBinder service) {
        	AppUtils.log("onServiceConnected");
        	
            // Got the local binder instance, can cast now
            app.bckgrService = ((BckgrService.LocalBinder)service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
        	AppUtils.log("onServiceDisconnected");
        	
            // Cleared so that surfaceDestroyed and stopWarningNotif treat the overlay as unbound.
            app.bckgrService = null;
        }
    };
    
    /** Defines callbacks for service binding, passed to bindService() */
    private final ServiceConnection mGpsServConn = new ServiceConnection() {
    	
        public void onServiceConnected(ComponentName className, IBinder service) {
        	AppUtils.log("GPS: service connected");
        	
            // Got the local binder instance, can cast now
            app.mGpsService = ((GpsService.LocalBinder)service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
        	AppUtils.log("GPS: service disconnected");
        	
            // Cleared when the service process disconnects; reinitialize checks for null.
            app.mGpsService = null;
        }
    };
    
    private void tryBindGpsService() {
    	// bind service immediately (0 in bindService means no automatic service creation)
    	AppUtils.log("GPS: trying to bind to service...");
    	// Flag 0: bindService does not create the service, so it must be started before this call;
    	// the connection sets app.mGpsService once bound.
    	bindService(new Intent(this, GpsService.class), mGpsServConn, 0);
    	AppUtils.log("GPS: bind finished");
    	
		// Set whatever bindService returned, so a later unbind may hit the unregistered case that
		// tryUnbindGpsService catches.
		isGpsBound = true;
    }
    
    private void tryUnbindGpsService() {
    	// Does nothing when no bind was recorded. The flag is cleared even if unbinding throws, so
    	// the next bind starts clean.
    	if (isGpsBound) {
    		AppUtils.log("GPS: trying to unbind from service...");
        	try {
        		unbindService(mGpsServConn);
        		AppUtils.log("GPS: unbind finished");
			} catch (IllegalArgumentException e) {
        		AppUtils.log("GPS: tried unbinding, but service was not registered");
			}
			
			isGpsBound = false;
    	}
    }
    
    /* -------------------------------------------------------------------------------------------- */
}
