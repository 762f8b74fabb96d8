package com.taldevio.lib;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.media.CamcorderProfile;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;

import com.android.billingclient.api.BillingClient;
import com.taldevio.activities.Voyager;
import com.taldevio.services.BckgrService;
import com.taldevio.services.GpsService;
import com.taldevio.v.R;

import java.util.HashMap;
import java.util.Map;

import app.ads3.ResourceIds;
import app.camera.CaptureController;
import app.util.VoyagerDatabase;

/**
 * The Application: holds the state the screens, services and receivers share (the capture
 * controller, the background service, the last GPS fix, the camera profiles and modes) and the
 * static helpers they call.
 */
public class DRApp extends Application {
    private static DRApp instance;

    /** Product variant; -1 until configurePackage() ran. This package is the plain variant, 0. */
    public static int appType = -1;
    /** 8 plays the shutter sound itself (MediaActionSound). */
    public static int deviceType = 0;
    /** True while the app records with its screen in the background. */
    public static boolean backgroundMode = false;
    public static boolean useDisplayRotation = false;
    public static String sFlurryKey = "";
    public static String cloudrailKey = "";
    public static String cloudrailId = "";
    public static String cloudrailSecret = "";
    public static String cloudrailRedirectUrl = "";
    public static String cloudrailAppName = "";
    public static String googleClientId = "";
    public static String oauthRedirectUri = "";
    /** Array of the upload destination values. */
    public static int allDestinations = R.array.upload_dest_values;
    /** Labels and values of the upload destinations, for AppUtils.lookupLabel. */
    public static int videoWidth = R.array.upload_dest_entries;
    public static int videoHeight = R.array.upload_dest_values;

    public CaptureController recordingState;
    public BckgrService bckgrService;
    public GpsService mGpsService;
    public VoyagerDatabase database;
    public NotificationManager notificationManager;
    /** The last background status notice (id 1), for the background service's foreground state. */
    public Notification mNotif;
    public SharedPreferences sharedPrefs;
    public SharedPreferences.Editor prefsEditor;
    public BillingClient billingClient;
    public String purchasedItem;
    public String currency;

    public SurfaceHolder surfaceHolder;
    /** Set at start: the auto-start of video/photo is still to be done. */
    public boolean locationActive = false;
    /** Set while a screen over the main one is visible: the floating buttons stay hidden. */
    public boolean paused = false;

    // Last GPS fix (GpsService) and sensors (Voyager).
    public double latitude = 0;
    public double longitude = 0;
    public String altitude = "-";
    public String speed = "-";
    public float bearing = 0;
    /** Provider of the fix (GPS processing method). */
    public String status = "";
    /** Seconds between the fix's time and the clock. */
    public int sampleCount = 0;
    public float[] gravity = new float[3];
    /** Display rotation index 0..3. */
    public int zoomLevel = 0;

    /** Microphone on. */
    public boolean micEnabled = false;
    /** Microphone toggled by the user. */
    public boolean flashEnabled = false;
    /** First run of a new version. */
    public boolean micOn = false;
    /** Overheat quality mode. */
    public boolean uploading = false;
    /** The camera can turn its shutter sound off. */
    public boolean flashOn = false;

    public int cameraId = 0;
    public boolean cameraBack = true;
    public CamcorderProfile profileQvga, profileVga, profile4k, profile1080p, profile720p, profile480p,
            profileHigh, profileMedium, profileLow;
    /** Camera mode -> scene_mode, white_balance, exposure, antibanding ("no" = leave as is). */
    public Map<String, Map<String, String>> cameraModeParams;

    // Warning countdown: 1 stop on power, 2 stop on battery, 3 pause on power, 4 pause on battery,
    // 7 video error.
    public int mCurrentWarningNotif = 0;
    public long mNotifStartTime = 0;
    public long mNotifDuration = 0;
    public long mNotifRemainingSec = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = sharedPrefs.edit();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        configurePackage();
    }

    public static Context appContext() {
        return instance.getApplicationContext();
    }

    public static String appPackageName() {
        return instance.getPackageName();
    }

    public static String appVersionName() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** Name of the app's folder on the storage. */
    public static String dataFolderPath() {
        return "Voyager";
    }

    /** Brings the main screen to the front with the given action. */
    public static void returnToMain(String action) {
        appContext().startActivity(mainIntent(action));
    }

    /** The main screen with the given action, brought to the front from outside an activity. */
    private static Intent mainIntent(String action) {
        Intent intent = new Intent(appContext(), Voyager.class);
        intent.setAction(action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    public void configurePackage() {
        if (appType == -1) {
            appType = 0;
        }
    }

    /**
     * Fills cameraModeParams for the camera modes of the "camera_mode" setting. Each fixed mode asks
     * for values that are used only when the camera listed them (scene_vals, white_bal_vals,
     * exposure_vals, antibanding_vals); "personal" takes the user's own choices.
     */
    public void loadCameraModes() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String[] scenes = prefs.getString("scene_vals", "no").split(";");
        String[] whiteBals = prefs.getString("white_bal_vals", "no").split(";");
        String[] exposures = prefs.getString("exposure_vals", "no").split(";");
        String[] antibandings = prefs.getString("antibanding_vals", "no").split(";");
        // exposure_vals runs from the highest step down to the lowest, after "no".
        String maxExposure = exposures.length > 1 ? exposures[1] : "no";
        String halfExposure = exposures.length > 1 ? pick(exposures, "" + (Integer.parseInt(maxExposure) / 2)) : "no";
        String antibanding = pick(antibandings, "auto");

        cameraModeParams = new HashMap<String, Map<String, String>>();
        cameraModeParams.put("day", mode(pick(scenes, "auto"), pick(whiteBals, "auto"), pick(exposures, "0"), antibanding));
        cameraModeParams.put("sunny", mode(pick(scenes, "landscape"), pick(whiteBals, "daylight"), pick(exposures, "-1"), antibanding));
        cameraModeParams.put("cloudy", mode(pick(scenes, "auto"), pick(whiteBals, "cloudy-daylight"), pick(exposures, "1"), antibanding));
        cameraModeParams.put("moon", mode(pick(scenes, "night"), pick(whiteBals, "auto"), halfExposure, antibanding));
        cameraModeParams.put("dark", mode(pick(scenes, "night"), pick(whiteBals, "auto"), maxExposure, antibanding));
        cameraModeParams.put("city", mode(pick(scenes, "night"), pick(whiteBals, "fluorescent"), halfExposure, antibanding));
        cameraModeParams.put("personal", mode(prefs.getString("scene_mode", "no"), prefs.getString("white_balance", "no"),
                prefs.getString("exposure", "no"), prefs.getString("antibanding", "no")));
    }

    private static String pick(String[] supported, String wanted) {
        for (String s : supported) {
            if (s.equals(wanted)) return wanted;
        }
        return "no";
    }

    private static Map<String, String> mode(String scene, String whiteBalance, String exposure, String antibanding) {
        Map<String, String> m = new HashMap<String, String>();
        m.put("scene_mode", scene);
        m.put("white_balance", whiteBalance);
        m.put("exposure", exposure);
        m.put("antibanding", antibanding);
        return m;
    }

    /** Heading of the last fix, in whole degrees. */
    public int getCompassHeading() {
        return Math.round(bearing);
    }

    /** Video mode on or off: the controller's flag and the main screen's button (green on, red off). */
    public void setVideoStatus(boolean on) {
        if (recordingState != null) recordingState.rescueEnabled = on;
        if (Voyager.videoButton != null)
            Voyager.videoButton.getBackground().setColorFilter(on ? 0xFF40C040 : 0xFFC04040, PorterDuff.Mode.MULTIPLY);
    }

    /** Photo mode on or off: the controller's flag and the main screen's button. */
    public void setPhotoStatus(boolean on) {
        if (recordingState != null) recordingState.recordingMode = on;
        if (Voyager.photoButton != null)
            Voyager.photoButton.getBackground().setColorFilter(on ? 0xFF40C040 : 0xFFC04040, PorterDuff.Mode.MULTIPLY);
    }

    /** Microphone on or off, and the main screen's mic icon. */
    public void setMicStatus(boolean on) {
        micEnabled = on;
        if (Voyager.micImg != null)
            Voyager.micImg.setImageResource(on ? R.drawable.mic_on : R.drawable.mic_off);
    }

    /**
     * Status-bar notices. 5 video on in the background, 6 video off (id 1, tapping it returns to the
     * main screen); 1-4 the stop/pause countdown with mNotifRemainingSec, 7 video error (id 2).
     */
    public void notifyUser(int code) {
        if (notificationManager == null) return;
        String channelId = "status";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    getText(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        CharSequence text;
        switch (code) {
            case 1:
            case 2:
                text = getString(R.string.notif_auto_stop, mNotifRemainingSec);
                break;
            case 3:
            case 4:
                text = getString(R.string.notif_auto_pause, mNotifRemainingSec);
                break;
            case 5:
                text = getText(ResourceIds.videoStartedToast);
                break;
            case 6:
                text = getText(ResourceIds.videoStoppedToast);
                break;
            case 7:
                text = getText(R.string.notif_video_error);
                break;
            default:
                return;
        }
        PendingIntent pi = PendingIntent.getActivity(this, code, mainIntent("android.intent.action.MAIN"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, channelId) : new Notification.Builder(this);
        builder.setSmallIcon(code == 5 || code == 6 ? android.R.drawable.ic_menu_camera : android.R.drawable.stat_sys_warning)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(text)
                .setContentIntent(pi)
                .setOnlyAlertOnce(true)
                .setOngoing(code == 5);
        Notification notification = builder.build();
        if (code == 5 || code == 6) mNotif = notification;
        notificationManager.notify(code == 5 || code == 6 ? 1 : 2, notification);
    }
}
