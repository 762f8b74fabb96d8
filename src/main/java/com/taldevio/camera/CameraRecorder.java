/*
 * Records video segments and photo series with the device camera and a MediaRecorder, then stores
 * each finished file with its sensor tracks through app.dbHelper. startVideoCapture and
 * startPhotoCapture pick set numbers and output folders. Video is then configured by
 * initializeVideo and initializeVideoQuality, and photos by initializeCamera and
 * snapFocusedPicture, while stopVideoRecording and pictCallback save and register the results. The
 * camera passes between photo preview and the recorder: initializeVideoQuality unlocks it for
 * MediaRecorder, and releaseMediaRecorder locks it back before initializeCamera reuses it. Timing
 * runs through delayed messages on the shared Handler, and the retryVideoOnError and
 * mRetryPhotoOnError flags give a failing start one automatic second attempt.
 */
package com.taldevio.camera;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Surface;
import android.widget.Toast;

import com.taldevio.activities.Voyager;
import com.taldevio.lib.DRApp;
import com.taldevio.lib.R;
import com.taldevio.services.UploadService;
import com.taldevio.threads.LocationThread;
import com.taldevio.tracking.TrackingHandler;
import com.taldevio.util.FileHelper;
import com.taldevio.util.FormatHelper;
import com.taldevio.util.GpsHelper;
import com.taldevio.util.Helper;
import com.taldevio.util.NetworkHelper;
import com.taldevio.util.UiHelper;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * All capture state lives in instance fields shared by the public entry points and the camera and
 * recorder callbacks, so every method here reads or changes state left by the one called before
 * it.
 */
public class CameraRecorder {
    /**
     * Reasons passed to stopVideoRecording. Only MAXDURATION changes how the length is measured,
     * and only RESCUE and ACCEL mark a segment as rescued. The value is kept in
     * previousRecordingStop, or CALL when DRApp.onCall is set.
     */
    public static final int RECORDING_STOPPEDBY_NEUTRAL = 0;
    public static final int RECORDING_STOPPEDBY_VIDEO = 1;
    public static final int RECORDING_STOPPEDBY_PHOTO = 2;
    public static final int RECORDING_STOPPEDBY_MAXDURATION = 3;
    public static final int RECORDING_STOPPEDBY_RESCUE = 4;
    public static final int RECORDING_STOPPEDBY_ACCEL = 5;
    public static final int RECORDING_STOPPEDBY_REINIT = 6;
    public static final int RECORDING_STOPPEDBY_MIC = 7;
    public static final int RECORDING_STOPPEDBY_CALL = 8;
    public static final int RECORDING_STOPPEDBY_BATTERY = 9;
    public static final int RECORDING_STOPPEDBY_STORAGE_LIMIT = 10;

    public static final int PHOTO_FILE = 1;
    public static final int VIDEO_FILE = 2;
    public static final int TEMPVIDEO_FILE = 3;
    public static final int ANYVIDEO_FILE = 4;
    public static final int ANY_FILE = 5;
    /**
     * The capture mode decides whether startVideoCapture opens a new set with new folders, an
     * analytics event, a toast and a notification (MANUAL), or continues the current set (AUTO).
     */
    public static final int CAPTURE_MODE_MANUAL = 1;
    public static final int CAPTURE_MODE_AUTO = 2;
    /**
     * Sentinel set on the sequence counters when a set is stopped. It is passed to
     * NetworkHelper.uploadOK for the final file, and the increments after saving skip it, so the
     * counter stays at this value.
     */
    public static final int LAST_SEQ = 101010;

    private final Context mContext;
    private final Handler mHandler;
    private final SharedPreferences settings;
    private final DRApp app;

    /**
     * Created once on the first camera open and reused to build the option lists and to pick the
     * preview size.
     */
    private CameraDefaults mCameraDefaults;
    /**
     * mCameraParamsPrevious is assigned right after each getParameters call, and every
     * setParameters fallback reassigns mCameraParams from it before trying another variant.
     */
    private Camera.Parameters mCameraParams, mCameraParamsPrevious;
    /**
     * Null whenever the camera is released; openCamera and initializeCamera set it, and
     * releaseCamera clears it.
     */
    public Camera mCamera;
    public MediaRecorder mMediaRecorder;
    public String mDefaultVideoTitle = "";

    /**
     * The quality fields are filled by initializeVideoQuality and read by initializeVideo whenever
     * the recorder is configured by hand instead of through setProfile.
     */
    private int mQualityFormat;
    private int mQualityEncoder;
    /**
     * While either value is 0, initializeCamera returns without opening the camera.
     * determinePreviewSize treats the values present as its target and overwrites them with the
     * closest supported size, or with 640x480.
     */
    public int mSuppPreviewWidth = 0;
    public int mSuppPreviewHeight = 0;
    /**
     * Set after the first determinePreviewSize, so later camera opens keep the size already
     * chosen.
     */
    public boolean previewSizeComputed = false;

    /**
     * Set numbers come from dbHelper.getNextSetNr (2 for video, 1 for photo) and go into folder
     * names, file names and the database rows.
     */
    private int mVideoSetNr;
    private int mPhotoSetNr;

    private String mQuality;
    private String mVideoRes;
    private String mPhotoRes;
    private int mQualityWidth;
    private int mQualityHeight;
    private String mQualityExt;
    private int mQualityFps;
    private int mQualityBps;

    /**
     * mVideoOn and mPhotoOn are read by rescueVideo and pictCallback to decide what to resume;
     * mInVideo is true only between a successful recorder start and stopVideoRecording.
     */
    public boolean mVideoOn = false;
    public boolean mPhotoOn = false;
    public boolean mInVideo = false;

    /**
     * A pending photo request; restartVideoCapture snaps a photo instead of restarting video while
     * it is set, and pictCallback and stopPhotoCapture clear it.
     */
    public boolean mCapturePhoto = false;

    /**
     * True while one automatic retry is still allowed. While it is false, initializeVideo skips
     * setProfile and setVideoCameraParams applies the camera_mode_fallback preference instead of
     * the full camera mode.
     */
    public boolean retryVideoOnError = true;
    /**
     * Same scheme for photos: the first takePicture failure only clears it, and the second failure
     * shuts photo capture down.
     */
    private boolean mRetryPhotoOnError = true;

    public boolean accelEventDetected = false;
    /**
     * Set when a photo autofocus is requested; focusCallback snaps only while it is set, and
     * snapPicture clears it, so a later focus callback does not take a second picture.
     */
    public boolean mPhotoFocusStarted = false;
    /**
     * True from takePicture until onPictureTaken; releaseCamera sleeps one second while it is set
     * so the pending picture can be delivered first.
     */
    private boolean mCapturingPhoto = false;
    /**
     * Set by setVideoCameraParams only for the cont_auto focus preference, which makes
     * startVideoCapture call autoFocus even though the focus mode is continuous video.
     */
    private boolean mIsContAutoFocus = false;

    /**
     * Both reset to 0 at the start of each segment.
     */
    public long mLastUpdateVideoGps = 0L;
    public long mTotalDiffUpdateVideoGps = 0L;
    /**
     * -1 until the first segment is saved; afterwards it holds the stop reason of the last saved
     * segment.
     */
    public int previousRecordingStop = -1;

    /**
     * Whole seconds of the last segment; it sets both the database length and the number of
     * subtitle cues.
     */
    private int mVideoLength;
    /**
     * The base name plus extension; the recorder writes to the .tmp name first, and
     * stopVideoRecording renames that file to mVideoFileWithPath in the same temp folder.
     */
    private String mVideoFilename;
    private String mVideoFileWithPath;

    /**
     * Per-segment sensor tracks with a ';' after each value. They are cleared when a segment
     * starts, lose the trailing ';' in stopVideoRecording, and are split on ';' for the GPS check
     * and the subtitles.
     */
    public String latSeq = "";
    public String lonSeq = "";
    public String speedSeq = "";
    public String elevSeq = "";
    public String accelxSeq = "";
    public String accelySeq = "";
    public String accelzSeq = "";
    public String degreeSeq = "";
    /**
     * Position of the current file within its set: it starts at 0, rises after each saved file,
     * and is pinned to LAST_SEQ when the set stops.
     */
    private int mVideoSetSeq = 0;

    private int mPhotoSetSeq = 0;

    private String mVideoSrtname;
    private String mCurrentPhotoPath;
    private String mCurrentVideoPath;
    private String mCurrentTempVideoPath;
    
    /**
     * SystemClock.uptimeMillis at recorder start; it measures the length of segments not stopped
     * by MAXDURATION.
     */
    private long mVideoStartTime;

    /**
     * Static folder and temp-file names that other classes can read; each one is cleared when its
     * capture stops.
     */
    public static String sCurrentPhotoFolder = "";
    public static String sCurrentTempVideoFolder = "";
    public static String sCurrentVideoTempFilename = "";

    /**
     * Reads the default SharedPreferences once and asks the app to build its camera-mode parameter
     * list before any capture runs, because setCommonCameraParams reads app.cameraModeParams.
     */
    public CameraRecorder(DRApp drApp, Context context, Handler handler) {
        app = drApp;
        mContext = context;
        mHandler = handler;
        settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        app.buildCamModeParamsList();
    }

    /**
     * Starts one recording segment. If mInVideo is already true, only the manual-mode toast and
     * notification run. A failed initialisation or recorder start is retried once through
     * restartVideoCapture(false). That retry calls back here in AUTO mode, or takes a photo
     * instead when mCapturePhoto is set.
     */
    public void startVideoCapture(int mode) {
        Helper.writeDebug("startVideoCapture: " + mode);
        // Without ready folders nothing is recorded; dialog 104 is shown and the notification is
        // switched off with the sound-warning message.
        if (!Voyager.readyFolders) {
            UiHelper.showDialogBckgr(mHandler, 104, null);
            showVideoNotif(false, true);
            return;
        }

        // Only a manual start opens a new set, so segments restarted automatically keep the set
        // number and folders and keep counting the sequence.
        if (mode == CAPTURE_MODE_MANUAL) {
            mVideoSetNr = app.dbHelper.getNextSetNr(2);
            mVideoSetSeq = 0;

            String folderNamePart;
            // With subfolders the temp folder is named from the set number plus "_Tempvideos"
            // under the card path, while finished rescued videos share one Videos folder; mkdir
            // does not create a missing card path.
            if (settings.getBoolean("create_subfolder", Voyager.createSubfolderPrefDef)) {
                folderNamePart = FileHelper.generateFolderName(mVideoSetNr);
                mCurrentVideoPath = Voyager.cardPathPref + "/" + "Videos";
                boolean videosNewdir = true;

                sCurrentTempVideoFolder = folderNamePart + "_" + "Tempvideos";
                mCurrentTempVideoPath = Voyager.cardPathPref + "/" + sCurrentTempVideoFolder;
                File tempVideosFolder = new File(mCurrentTempVideoPath);
                tempVideosFolder.mkdir();
                boolean tempVideosNewdir = tempVideosFolder.exists();

                // Abort with dialog 104 when the temp folder could not be created.
                if (!videosNewdir || !tempVideosNewdir) {
                    UiHelper.showDialogBckgr(mHandler, 104, null);
                    showVideoNotif(false, true);
                    return;
                }
            } else {
                // Without subfolders every set shares the fixed Tempvideos folder.
                sCurrentTempVideoFolder = "Tempvideos";
                mCurrentVideoPath = Voyager.cardPathPref + "/" + "Videos";
                mCurrentTempVideoPath = Voyager.cardPathPref + "/" + "Tempvideos";
            }
            
            // Logs the video settings in force as an analytics event through FlurryAgent, once per
            // manual start.
            Map<String, String> flurryParams = new HashMap<String, String>();
            flurryParams.put("video_quality", settings.getString("video_quality",
                    Voyager.videoQualityPrefDef));
            flurryParams.put("video_res", settings.getString("video_res",
                    Voyager.videoResPrefDef));
            flurryParams.put("video_bitrate", settings.getString("video_bitrate",
                    Voyager.videoBitratePrefDef));
            flurryParams.put("video_codec", settings.getString("video_codec",
                    Voyager.videoCodecPrefDef));
            flurryParams.put("video_stability", settings.getString("video_stability",
                    Voyager.videoStabilityPrefDef));
            flurryParams.put("video_length", settings.getString("video_length",
                    Voyager.videoLengthPrefDef));
            flurryParams.put("video_sound2", ""
                    + settings.getString("video_sound2", Voyager.videoSoundPrefDef));
            flurryParams.put("video_file_rescue", settings.getString("video_file_rescue",
                    Voyager.videoFileRescuePrefDef));
            flurryParams.put("video_file_upload", settings.getString("video_file_upload",
                    Voyager.videoFileUploadPrefDef));
            flurryParams.put("video_file_size", settings.getString("video_file_size",
                    Voyager.videoFileSizePrefDef));
            FlurryAgent.logEvent("startVideoCapture", flurryParams);
        }

        Helper.writeDebug("startVideoCapture inVideo: " + mInVideo);
        if (!mInVideo) {
            // Example of a failure: the first failure clears retryVideoOnError and restarts in
            // AUTO mode, where initializeVideo now builds the configuration by hand instead of
            // using setProfile. A second failure resets the flag to true, turns the notification
            // off and shows dialog 102.
            if (!initializeVideo()) {
                Helper.writeDebug("video initialization failed");
                // The recorder is released so the camera is locked again, and the preview is
                // rebuilt before any retry.
                releaseMediaRecorder();
                initializeCamera(true);
                if (retryVideoOnError) {
                    // one more time
                    Helper.writeDebug("2nd chance");
                    retryVideoOnError = false;
                    restartVideoCapture(false);
                    return;
                }

                Helper.writeDebug("could not initialize video");
                retryVideoOnError = true;
                showVideoNotif(false, true);
                UiHelper.showDialogBckgr(mHandler, 102, null);
                return;
            }
            // start() can throw a RuntimeException after a successful prepare; the same one-retry
            // scheme applies.
            try {
                mMediaRecorder.start();
            } catch (RuntimeException e) {
                releaseMediaRecorder();
                initializeCamera(true);
                if (retryVideoOnError) {
                    // one more time
                    Helper.writeDebug("2nd chance");
                    retryVideoOnError = false;
                    restartVideoCapture(false);
                } else {
                    Helper.writeDebug("could not start media recorder: " + e.getMessage());
                    retryVideoOnError = true;
                    showVideoNotif(false, true);
                    UiHelper.showDialogBckgr(mHandler, 102, null);
                }
                return;
            }
            // The recorder is running, so the retry budget is restored for later errors and every
            // per-segment track and GPS counter starts empty.
            mVideoStartTime = SystemClock.uptimeMillis();
            retryVideoOnError = true;
            degreeSeq = accelzSeq = accelySeq = accelxSeq = elevSeq = speedSeq = lonSeq = latSeq = "";
            mTotalDiffUpdateVideoGps = 0;
            mLastUpdateVideoGps = 0;
            // Message 5 is sent at once; stopVideoRecording removes any pending message 5 and
            // message 3.
            mHandler.sendMessage(mHandler.obtainMessage(5));

            // Message 3 is scheduled one second after the configured length; for example,
            // video_length "60" posts it after (60 + 1) * 1000 = 61000 ms. A non-numeric
            // preference makes parseInt throw.
            final int recordingDurationPref = Integer.parseInt(settings.getString("video_length",
                    Voyager.videoLengthPrefDef));
            mHandler.sendMessageDelayed(mHandler.obtainMessage(3),
                    (recordingDurationPref + 1) * 1000);
            // Message 10 follows one second after the start.
            mHandler.sendMessageDelayed(mHandler.obtainMessage(10), 1000);
            this.mInVideo = true;

            // Focus is triggered once at the start for auto focus or cont_auto; any exception is
            // only logged, so the recording goes on unfocused.
            try {
                String realfocusMode = mCameraParams.getFocusMode();
                Helper.writeDebug("real video focus: " + realfocusMode);

                if (realfocusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) || mIsContAutoFocus) {
                    Helper.writeDebug("video autoFocus");
                    mCamera.autoFocus(videoFocusCallback);
                }
            } catch (Exception e) {
                Helper.writeDebug("video autoFocus exception: " + e.getMessage());
            }
        }

        // Automatic restarts stay silent; only a manual start shows the toast and switches the
        // notification on.
        if (mode == CAPTURE_MODE_MANUAL) {
            UiHelper.showCenterToast(mContext, R.string.Notif_video_start);
            showVideoNotif(true, false);
        }
    }

    /**
     * Ends the current set: the sequence is pinned to LAST_SEQ before stopping, so the last
     * segment is registered as the final one and is not counted up.
     */
    public void stopVideoCapture(boolean fromClick) {
        Helper.writeDebug("stopVideoCapture: " + fromClick);
        mVideoSetSeq = LAST_SEQ;

        stopVideoRecording(RECORDING_STOPPEDBY_VIDEO);
        // Releasing the recorder also relocks the camera, which initializeCamera(true) then
        // releases and reopens for the photo preview.
        releaseMediaRecorder();
        sCurrentTempVideoFolder = "";
        initializeCamera(true);

        if (fromClick) {
            UiHelper.showCenterToast(mContext, R.string.Notif_video_stop);
        }
    }

    /**
     * Starts a photo series and returns true only when snapFocusedPicture got the first shot under
     * way. Later shots are scheduled through message 0.
     */
    public boolean startPhotoCapture() {
        boolean started = false;
        Helper.writeDebug("startPhotoCapture");
        if (!Voyager.readyFolders) {
            UiHelper.showDialogBckgr(mHandler, 104, null);
            return started;
        }
        Map<String, String> flurryParams = new HashMap<String, String>();
        flurryParams.put("photo_res", settings.getString("photo_res", Voyager.photoResPrefDef));
        flurryParams.put("photo_freq", settings.getString("photo_freq", Voyager.photoFreqPrefDef));
        flurryParams
                .put("photo_focus", settings.getString("photo_focus", Voyager.photoFocusPrefDef));
        flurryParams.put("photo_thumbs",
                "" + settings.getBoolean("photo_thumbs", Voyager.photoThumbsPrefDef));
        flurryParams.put("photo_file_upload", settings.getString("photo_file_upload",
                Voyager.photoFileUploadPrefDef));
        flurryParams.put("photo_upload_roaming",
                "" + settings.getBoolean("photo_upload_roaming", Voyager.photoUploadRoamingPrefDef));
        flurryParams.put("photo_upload_gps",
                "" + settings.getBoolean("photo_upload_gps", Voyager.photoUploadGpsPrefDef));
        flurryParams
                .put("photo_upload_delete", "" + settings.getBoolean("photo_upload_delete", Voyager.photoUploadDeletePrefDef));
        FlurryAgent.logEvent("startPhotoCapture", flurryParams);

        // Each photo series opens a new set whose sequence starts at 0.
        mPhotoSetNr = app.dbHelper.getNextSetNr(1);
        mPhotoSetSeq = 0;

        // mkdirs also creates missing parent folders; if the folder still does not exist, dialog
        // 104 is shown and nothing starts.
        if (settings.getBoolean("create_subfolder", Voyager.createSubfolderPrefDef)) {
            final String photosFolderName = FileHelper.generateFolderName(mPhotoSetNr);
            sCurrentPhotoFolder = photosFolderName + "_" + "Photos";
            mCurrentPhotoPath = Voyager.cardPathPref + "/" + sCurrentPhotoFolder;
            File photosFolder = new File(mCurrentPhotoPath);
            photosFolder.mkdirs();

            if (!photosFolder.exists()) {
                UiHelper.showDialogBckgr(mHandler, 104, null);
                return started;
            }
        } else {
            sCurrentPhotoFolder = "Photos";
            mCurrentPhotoPath = Voyager.cardPathPref + "/" + "Photos";
        }

        // A running video is stopped with the PHOTO reason, and the camera is reopened so it is
        // configured for stills by initializeCamera before the first shot.
        stopVideoRecording(RECORDING_STOPPEDBY_PHOTO);
        releaseMediaRecorder();
        initializeCamera(true);

        // The next shot is scheduled photo_freq seconds later; for example, "5" posts message 0
        // after 5000 ms.
        if (snapFocusedPicture()) {
            final String photoFreqPref = settings.getString("photo_freq",
                    Voyager.photoFreqPrefDef);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(0),
                    Integer.parseInt(photoFreqPref) * 1000);
            UiHelper.showCenterToast(mContext, R.string.Notif_photo_start);
            started = true;
        }

        return started;
    }

    /**
     * Ends the photo series. A click first takes one last picture; mPhotoSetSeq is already
     * LAST_SEQ then, so that picture is registered as the final one of the set.
     */
    public void stopPhotoCapture(boolean fromClick) {
        Helper.writeDebug("stopPhotoCapture: " + fromClick);
        mPhotoSetSeq = LAST_SEQ;

        if (fromClick) {
            stopVideoRecording(RECORDING_STOPPEDBY_PHOTO);
            releaseMediaRecorder();
            initializeCamera(true);
            snapFocusedPicture();

            UiHelper.showCenterToast(mContext, R.string.Notif_photo_stop);
        }

        // The pending message 0 is removed so no further shot is scheduled; mCurrentPhotoPath is
        // kept, so the final picture still lands in the series folder.
        mCapturePhoto = false;
        mHandler.removeMessages(0);
        sCurrentPhotoFolder = "";
    }

    /**
     * Fills the quality fields, opens the camera if needed, applies the video parameters and
     * unlocks the camera for MediaRecorder. It returns false when the camera cannot be opened, or
     * when parameter setup throws a checked exception such as the "stop" fallback. A
     * RuntimeException from setParameters is only logged and still counts as success.
     */
    private boolean initializeVideoQuality() throws Exception {
        boolean success = false;
        Helper.writeDebug("initializeVideoQuality");
        int videoQualityPref = Integer.parseInt(settings.getString("video_quality",
                Voyager.videoQualityPrefDef));

        // Overheat mode replaces the normal quality preference with the overheat_quality
        // preference.
        if (this.app.overheatQualityMode) {
            videoQualityPref = Integer.parseInt(settings.getString("overheat_quality",
                    Voyager.overheatQualityPrefDef));
        }

        // The custom branch leaves mQualityExt unset; initializeVideo sets it, because its profile
        // switch has no case for -1 and so configures these values by hand.
        if (videoQualityPref == -1) { // custom quality from the user's settings

            mQuality = Helper.getQualityName(videoQualityPref);
            mQualityFormat = Integer.parseInt(settings.getString("video_format",
                    Voyager.videoFormatPrefDef));
            mQualityEncoder = Integer.parseInt(settings.getString("video_codec",
                    Voyager.videoCodecPrefDef));
            mVideoRes = settings.getString("video_res", Voyager.videoResPrefDef);
            // Parses "WIDTHxHEIGHT"; for example, "1280x720" gives width 1280 and height 720. A
            // value without 'x' makes substring throw.
            int index = mVideoRes.indexOf('x');
            mQualityWidth = Integer.parseInt(mVideoRes.substring(0, index));
            mQualityHeight = Integer.parseInt(mVideoRes.substring(index + 1));
            String bitratePref = settings.getString("video_bitrate", Voyager.videoBitratePrefDef);
            mQualityBps = CameraDefaults.getBpsFromRes(mVideoRes, bitratePref);
            final String frameratePref = settings.getString("video_framerate",
                    Voyager.videoFrameratePrefDef);
            mQualityFps = CameraDefaults.getFpsFromPref(frameratePref);

        } else {
            // A profile supplies every value, and the extension is looked up from the file format
            // through the video_format arrays.
            CamcorderProfile tempProfile = CamcorderProfile.get(videoQualityPref);

            mQuality = Helper.getQualityName(videoQualityPref);
            mQualityFps = tempProfile.videoFrameRate;
            mQualityBps = tempProfile.videoBitRate;
            mQualityFormat = tempProfile.fileFormat;
            mQualityEncoder = tempProfile.videoCodec;
            mQualityWidth = tempProfile.videoFrameWidth;
            mQualityHeight = tempProfile.videoFrameHeight;
            mVideoRes = mQualityWidth + "x" + mQualityHeight;
            mQualityExt = "."
                    + Helper.getArrValName(mContext, "" + mQualityFormat, R.array.video_format,
                    R.array.video_format_vals);
        }

        // Short-circuit: openCamera runs only when no camera is open.
        if (mCamera != null || openCamera()) {
            try {
                Helper.writeDebug("initializeVideo stopPreview");
                // The preview is stopped before the parameters change and the camera is handed to
                // the recorder.
                mCamera.stopPreview();

                // The "ext" orientation keeps the camera's own display orientation.
                if (!"ext".equals(settings.getString("orientation", Voyager.orientationPrefDef))) {
                    mCamera.setDisplayOrientation(getOrientationDegrees());
                }

                mCameraParams = mCamera.getParameters();
                mCameraParamsPrevious = mCameraParams;
                setVideoCameraParams(true, false);

                // Up to four attempts, rebuilt from the saved parameters each time: preview size
                // with every focus mode, no preview size, preview size with supported focus modes
                // only, then neither. If the last attempt fails, the outer catch only logs it.
                try {
                    Helper.writeDebug("initializeVideo setParameters");
                    mCamera.setParameters(mCameraParams);
                } catch (RuntimeException e) {
                    // retry without setting the preview size
                    mCameraParams = mCameraParamsPrevious;
                    setVideoCameraParams(false, false);

                    try {
                        mCamera.setParameters(mCameraParams);
                    } catch (RuntimeException e0) {
                        // retry with the preview size, setting only supported focus modes
                        mCameraParams = mCameraParamsPrevious;
                        setVideoCameraParams(true, true);

                        try {
                            mCamera.setParameters(mCameraParams);
                        } catch (RuntimeException e1) {
                            // retry without the preview size, setting only supported focus modes
                            mCameraParams = mCameraParamsPrevious;
                            setVideoCameraParams(false, true);
                            mCamera.setParameters(mCameraParams);
                        }
                    }
                }

            } catch (RuntimeException e) {
                // Parameter failures do not stop recording; the camera keeps whatever it last
                // accepted.
                Helper.writeDebug("initializeVideo camera setParameters failed: " + e.getMessage());
            } catch (Exception e) {
                Helper.writeDebug("initializeVideo exception: " + e.getMessage());
                return success;
            }

            // Unlocking hands the camera to MediaRecorder.setCamera; releaseMediaRecorder locks it
            // again.
            try {
                Helper.writeDebug("camera unlock");
                mCamera.unlock();
            } catch (RuntimeException e) {
                Helper.writeDebug("initializeVideo unlock failed: " + e.getMessage());
            }

            success = true;
        }

        return success;
    }

    /**
     * Configures mMediaRecorder in the order MediaRecorder requires: camera, sources, profile or
     * format and encoders, output file, preview surface, listeners, orientation hint, prepare. It
     * returns false on any failure and leaves cleanup to the caller.
     */
    private boolean initializeVideo() {
        Helper.writeDebug("initializeVideo");
        try {
            // Only a new recorder triggers initializeVideoQuality. A recorder kept after reset in
            // restartVideoCapture(false) reuses the quality fields, and the camera stays unlocked
            // from before.
            if (mMediaRecorder == null) {
                Helper.writeDebug("initialize MediaRecorder");
                try {
                    mMediaRecorder = new MediaRecorder();
                } catch (RuntimeException e) {
                    Helper.writeDebug("mediaRecorder initialization failed: " + e.getMessage());
                    return false;
                }

                if (!initializeVideoQuality()) {
                    Helper.writeDebug("initializeVideoQuality failed");
                    return false;
                }
            }

            // The audio decision below depends on the background mode.
            mMediaRecorder.setCamera(mCamera);

            final String soundPref = settings.getString("video_sound2",
                    Voyager.videoSoundPrefDef);
            // In the background with the mic unused, sound follows the "bg" preference; for
            // example, soundPref "bg" and micUsed false give includeSoundBg true. In the
            // foreground, app.micOn alone decides.
            boolean includeSoundBg;
            if (this.app.micUsed)
                includeSoundBg = this.app.micOn;
            else
                includeSoundBg = soundPref.equals("bg");
            boolean includeSound = DRApp.bckgrMode ? includeSoundBg : this.app.micOn;
            Helper.writeDebug("initializeVideo microphone: " + soundPref + ", " + this.app.micUsed
                    + ", " + this.app.micOn);
            // During a call no audio source is set, whatever the preferences say.
            if (!DRApp.onCall && includeSound) {
                Helper.writeDebug("initializeVideo setAudioSource");
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);

                // show sign that mic is used
                if (DRApp.bckgrMode) {
                    if (this.app.bckgrService != null) {
                        this.app.bckgrService.showMic(true);
                    }
                }
            } else {
                if (DRApp.bckgrMode) {
                    if (this.app.bckgrService != null) {
                        this.app.bckgrService.showMic(false);
                    }
                }
            }

            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            // A profile is used only while retries are allowed. Quality 0 and 1 without sound, and
            // any value outside 0–7, fall through to manual configuration instead of a time-lapse
            // profile.
            boolean setProfileUsed = true;
            if (!this.retryVideoOnError) {
                Helper.writeDebug("setProfile could not be used ");
                setProfileUsed = false;
            } else {
                int videoQualityPref;
                if (this.app.overheatQualityMode) {
                    videoQualityPref = Integer.parseInt(settings.getString("overheat_quality",
                            Voyager.overheatQualityPrefDef));
                } else {
                    videoQualityPref = Integer.parseInt(settings.getString("video_quality",
                            Voyager.videoQualityPrefDef));
                }

                // without sound the matching time lapse profile is used
                switch (videoQualityPref) {
                    // The numeric preference is matched against the CamcorderProfile quality codes
                    // noted in each case.
                    case 0: // CamcorderProfile.QUALITY_LOW
                        if (!DRApp.onCall && includeSound)
                            mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_LOW));
                        else
                            setProfileUsed = false;
                        break;
                    case 1: // CamcorderProfile.QUALITY_HIGH
                        if (!DRApp.onCall && includeSound)
                            mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
                        else
                            setProfileUsed = false;
                        break;
                    case 2: // CamcorderProfile.QUALITY_QCIF
                        if (!DRApp.onCall && includeSound)
                            mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_QCIF));
                        else
                            mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_TIME_LAPSE_QCIF));
                        break;
                    case 3: // CamcorderProfile.QUALITY_CIF
                        if (!DRApp.onCall && includeSound)
                            mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_CIF));
                        else
                            mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_TIME_LAPSE_CIF));
                        break;
                    case 4: // CamcorderProfile.QUALITY_480P
                        if (!DRApp.onCall && includeSound)
                            mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_480P));
                        else
                            mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_TIME_LAPSE_480P));
                        break;
                    case 5: // CamcorderProfile.QUALITY_720P
                        if (!DRApp.onCall && includeSound)
                            mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_720P));
                        else
                            mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_TIME_LAPSE_720P));
                        break;
                    case 6: // CamcorderProfile.QUALITY_1080P
                        if (!DRApp.onCall && includeSound)
                            mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_1080P));
                        else
                            mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_TIME_LAPSE_1080P));
                        break;
                    case 7: // CamcorderProfile.QUALITY_QVGA
                        if (!DRApp.onCall && includeSound)
                            mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_QVGA));
                        else
                            mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_TIME_LAPSE_QVGA));
                        break;
                    default:
                        setProfileUsed = false;
                        break;
                }
            }

            if (!setProfileUsed) {
                // The output format must come before the frame rate, size, bit rate and encoder;
                // any format other than THREE_GPP is written as MPEG_4 with ".mp4".
                if (mQualityFormat == MediaRecorder.OutputFormat.THREE_GPP) {
                    mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    mQualityExt = ".3gp";
                } else {
                    mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    mQualityExt = ".mp4";
                }

                mMediaRecorder.setVideoFrameRate(mQualityFps);
                mMediaRecorder.setVideoSize(mQualityWidth, mQualityHeight);
                mMediaRecorder.setVideoEncodingBitRate(mQualityBps);
                mMediaRecorder.setVideoEncoder(mQualityEncoder);
                // Audio settings are copied from app.camProfileHQ, under the same call and sound
                // condition that chose the audio source.
                if (!DRApp.onCall && includeSound) {
                    Helper.writeDebug("initializeVideo audio params: "
                            + this.app.camProfileHQ.audioBitRate + ", "
                            + this.app.camProfileHQ.audioChannels + ", "
                            + this.app.camProfileHQ.audioSampleRate + ", "
                            + this.app.camProfileHQ.audioCodec);
                    mMediaRecorder.setAudioEncodingBitRate(this.app.camProfileHQ.audioBitRate);
                    mMediaRecorder.setAudioChannels(this.app.camProfileHQ.audioChannels);
                    mMediaRecorder.setAudioSamplingRate(this.app.camProfileHQ.audioSampleRate);
                    mMediaRecorder.setAudioEncoder(this.app.camProfileHQ.audioCodec);
                }
            }

        } catch (Exception e) {
            Helper.writeDebug("initializeVideo error: " + e.toString() + " " + e.getMessage());
            return false;
        }

        // One generated base name gives three files: for example, base B becomes "B.tmp" for
        // recording, then "B.mp4" (or the profile extension) and "B.srt" in the same temp folder.
        String videoFn = FileHelper.generateFileName(mVideoSetNr, this.app.lat, this.app.lon);
        sCurrentVideoTempFilename = videoFn + ".tmp";
        mVideoFilename = videoFn + mQualityExt;
        mVideoSrtname = videoFn + ".srt";
        mVideoFileWithPath = mCurrentTempVideoPath + "/" + mVideoFilename;

        // The recorder always writes to the .tmp name; stopVideoRecording renames it only after a
        // successful stop.
        mMediaRecorder.setOutputFile(mCurrentTempVideoPath + "/" + sCurrentVideoTempFilename);

        // Up to three attempts to attach the preview surface, 700 ms apart, so the calling thread
        // can block for about 1.4 s while the surface appears.
        try {
            mMediaRecorder.setPreviewDisplay(this.app.surfHolder.getSurface());
        } catch (Exception e) {
            Helper.writeDebug("waiting for setPreviewDisplay...");
            try {
                Thread.sleep(700);
            } catch (InterruptedException ie) {
            }

            try {
                mMediaRecorder.setPreviewDisplay(this.app.surfHolder.getSurface());
            } catch (Exception e1) {
                Helper.writeDebug("still waiting...");
                try {
                    Thread.sleep(700);
                } catch (InterruptedException ie) {
                }

                try {
                    mMediaRecorder.setPreviewDisplay(this.app.surfHolder.getSurface());
                } catch (Exception e2) {

                    Helper.writeDebug("setPreviewDisplay error: " + e2.getMessage());
                    return false;
                }
            }
        }

        final String videoLengthPref = settings.getString("video_length",
                Voyager.videoLengthPrefDef);
        String debugEncoder = Helper.getArrValName(mContext, "" + mQualityEncoder, R.array.video_codec,
                R.array.video_codec_vals);

        Helper.writeDebug(mQuality + " video file (" + getRealRes(mVideoRes) + ", " + debugEncoder
                + ", " + mQualityFps + ", " + mQualityBps + ", " + videoLengthPref + "): "
                + mVideoFileWithPath);

        // stopVideoRecording removes both listeners again before it calls stop().
        mMediaRecorder.setOnErrorListener(videoErrorListener);
        mMediaRecorder.setOnInfoListener(videoInfoListener);

        // A rejected orientation hint is only logged; the recording continues without rotation
        // metadata.
        try {
            if (!"ext".equals(settings.getString("orientation", Voyager.orientationPrefDef))) {
                mMediaRecorder.setOrientationHint(getOrientationDegrees());
            }
        } catch (RuntimeException e) {
            Helper.writeDebug("setOrientationHint exception: " + e.getMessage());
        }

        // A failed prepare returns false; the caller releases the recorder and decides whether to
        // retry.
        try {
            mMediaRecorder.prepare();
        } catch (Exception e) {
            Helper.writeDebug("prepare failed: " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Stops the current segment and registers it once the .tmp file has been renamed. Flags and
     * messages 3 and 5 are cleared even when no recorder exists. If stop() throws, the method
     * returns early, leaving the .tmp file, no database row, and the sequence and
     * previousRecordingStop unchanged.
     */
    public void stopVideoRecording(int stoppedBy) {
        Helper.writeDebug("stopVideoRecording: " + stoppedBy + ", " + mInVideo + ", "
                + mMediaRecorder);
        mInVideo = false;
        this.accelEventDetected = false;

        mHandler.removeMessages(3);
        mHandler.removeMessages(5);

        if (mMediaRecorder != null) {
            mMediaRecorder.setOnErrorListener(null);
            mMediaRecorder.setOnInfoListener(null);

            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                Helper.writeDebug("mediaRecorder already stopped.");
                return;
            }

            // The temp name is rebuilt from the current fields, so they must not change between
            // the start and this rename.
            String tempFilePath = mCurrentTempVideoPath + "/" + sCurrentVideoTempFilename;
            File tempFile = new File(tempFilePath);

            File videoFile = new File(mVideoFileWithPath);

            if (!tempFile.renameTo(videoFile)) {
                Helper.writeDebug("could not create " + mVideoFileWithPath);
            } else {
                // A MAXDURATION stop takes the configured length; any other stop measures the
                // elapsed uptime.
                if (stoppedBy == RECORDING_STOPPEDBY_MAXDURATION) {
                    mVideoLength = Integer.parseInt(settings.getString("video_length",
                            Voyager.videoLengthPrefDef));
                    Helper.writeDebug("max video duration reached: " + mVideoLength + " s");
                } else {
                    // Whole seconds, rounded down; for example, 5999 ms gives 5.
                    long delta = SystemClock.uptimeMillis() - mVideoStartTime;
                    mVideoLength = (int) Math.floor(delta / 1000L);
                    Helper.writeDebug("video duration: " + delta + " ms, " + mVideoLength + " s");
                }
                final boolean rescueOK;

                // Only RESCUE and ACCEL stops mark the segment as rescued, which changes the
                // upload target and skips the media scan.
                if (stoppedBy == RECORDING_STOPPEDBY_RESCUE
                        || stoppedBy == RECORDING_STOPPEDBY_ACCEL)
                    rescueOK = true;
                else
                    rescueOK = false;

                // Segments shorter than 2 s are renamed but not registered unless they are
                // rescued; for example, a 1 s manual stop adds no database row.
                if (rescueOK || mVideoLength >= 2) {
                    // remove last trailing ";" char
                    if (latSeq.length() > 0) {
                        try {
                            latSeq = latSeq.substring(0, latSeq.length() - 1);
                            lonSeq = lonSeq.substring(0, lonSeq.length() - 1);
                            speedSeq = speedSeq.substring(0, speedSeq.length() - 1);
                            elevSeq = elevSeq.substring(0, elevSeq.length() - 1);
                            accelxSeq = accelxSeq.substring(0, accelxSeq.length() - 1);
                            accelySeq = accelySeq.substring(0, accelySeq.length() - 1);
                            accelzSeq = accelzSeq.substring(0, accelzSeq.length() - 1);
                            degreeSeq = degreeSeq.substring(0, degreeSeq.length() - 1);
                        } catch (StringIndexOutOfBoundsException se) {
                        }
                    }

                    // uploadOK returns a code that is stored with the file; code 2 starts the
                    // UploadService below.
                    final int uploadCode = NetworkHelper.uploadOK(2,
                            mVideoFileWithPath, mVideoSetSeq, rescueOK, mContext);
                    // The GPS flag is 1 only when hasLatLon finds coordinates in the split tracks.
                    final boolean videoHasGps = GpsHelper.hasLatLon(latSeq.split(";"),
                            lonSeq.split(";"));
                    final int videoGps = videoHasGps ? 1 : 0;
                    // The row records type 3, the temp folder and the still-unpadded tracks; its
                    // id links the subtitle and scan callbacks to this file.
                    final long videoFileId = this.app.dbHelper.add(mVideoSetNr, getRealRes(mVideoRes),
                            mVideoLength, 3, mCurrentTempVideoPath, mVideoFilename,
                            mDefaultVideoTitle, videoGps, uploadCode, latSeq, lonSeq, speedSeq, elevSeq,
                            accelxSeq, accelySeq, accelzSeq, degreeSeq, "");

                    // The subtitle file is written only after the row exists, so its scan callback
                    // can store srtUri under videoFileId.
                    if (settings.getBoolean("ovrl_subtitles", Voyager.ovrlSubtitlesPrefDef)) {
                        createSrtFile(videoFileId, rescueOK);
                    }

                    // Rescued uploads pass the Videos folder as a second target; rescued files
                    // that are not uploaded are handled by FileHelper.rescueLastFiles instead.
                    if (uploadCode == 2) {
                        mContext.startService(UploadService.getUploadIntent(mContext, videoFileId,
                                mVideoFileWithPath, rescueOK ? mCurrentVideoPath : "",
                                settings.getBoolean("video_upload_delete",
                                        Voyager.videoUploadDeletePrefDef), false, false));
                    } else {
                        if (rescueOK)
                            FileHelper.rescueLastFiles(videoFileId, mCurrentVideoPath, mContext);
                    }

                    // Rescued segments are not scanned; other files get their content URI stored
                    // as mediaUri when the scan completes.
                    if (!rescueOK) {
                        // forwards to onScanCompleted
                        MediaScannerConnection.scanFile(mContext,
                                new String[]{mVideoFileWithPath}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String videoPath, Uri uri) {
                                        app.dbHelper.updateTextField(videoFileId, "mediaUri",
                                                uri.toString());
                                    }
                                });
                    }

                    Helper.droNotifyVideo(mCurrentTempVideoPath, mVideoFilename, mContext);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(
                            new Intent("localbroadcast.file_totals"));
                }

                // LAST_SEQ is kept so the final segment of a stopped set is not counted past the
                // sentinel.
                if (mVideoSetSeq != LAST_SEQ) {
                    mVideoSetSeq++;
                }
                // The reason is recorded only for segments that were renamed, as CALL whenever a
                // call is in progress.
                this.previousRecordingStop = DRApp.onCall ? RECORDING_STOPPEDBY_CALL : stoppedBy;
            }
        }
    }

    /**
     * With release, the recorder is dropped and the camera relocked, so initializeVideo starts
     * from a new recorder. Without it, the recorder is only reset and reused with the earlier
     * quality fields. A pending photo request takes priority over restarting video.
     */
    public void restartVideoCapture(boolean release) {
        Helper.writeDebug("restartVideoCapture: " + release);
        if (release)
            releaseMediaRecorder();
        else if (mMediaRecorder != null)
            mMediaRecorder.reset();

        if (mCapturePhoto) {
            initializeCamera(true);
            snapFocusedPicture();
        } else {
            startVideoCapture(CAPTURE_MODE_AUTO); // this is mostly
            // called after an emerg stop or
            // an error...
        }
    }

    /**
     * The recorder is reset before release, and the camera is locked again so this process can
     * change its parameters and preview; a failed lock is only logged.
     */
    public void releaseMediaRecorder() {
        Helper.writeDebug("releaseMediaRecorder");
        if (mMediaRecorder != null) {
            try {
                // A RuntimeException here still leads to the null assignment below, so the next
                // initializeVideo creates a new recorder.
                mMediaRecorder.reset();
                mMediaRecorder.release();
            } catch (RuntimeException e) {
                Helper.writeDebug("mediaRecorder already reset.");
            }

            mMediaRecorder = null;
        }

        if (mCamera != null) {
            try {
                Helper.writeDebug("camera lock");
                mCamera.lock();
            } catch (RuntimeException e) {
                Helper.writeDebug("initializeVideo lock failed: " + e.getMessage());
            }
        }
    }

    /**
     * Acts only while video is on: it saves the running segment under the given reason (RESCUE or
     * ACCEL counts as rescued), then starts a new segment on a fully released recorder.
     */
    public void rescueVideo(int stoppedBy) {
        Helper.writeDebug("rescueVideo: " + stoppedBy);
        if (mVideoOn) {
            UiHelper.showCenterToast(mContext, R.string.Notif_video_retain);
            stopVideoRecording(stoppedBy);
            restartVideoCapture(true);
        }
    }

    /**
     * Camera.open() opens the first back-facing camera; up to three attempts 700 ms apart. Only
     * after a successful open is the shutter sound switched off when capture_sound_off is set.
     */
    private boolean openCamera() {
        boolean opened = false;
        Helper.writeDebug("openCamera");
        try {
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            Helper.writeDebug("waiting for camera open... ");
            try {
                Thread.sleep(700);
            } catch (InterruptedException ie) {
            }

            try {
                mCamera = Camera.open();
            } catch (RuntimeException e0) {
                Helper.writeDebug("still waiting... ");
                try {
                    Thread.sleep(700);
                } catch (InterruptedException ie) {
                }

                try {
                    mCamera = Camera.open();
                } catch (RuntimeException e1) {
                    Helper.writeDebug("camera open failed: " + e1.getMessage());
                    return opened;
                }
            }
        }

        opened = true;

        if (settings.getBoolean("capture_sound_off",
                Voyager.captureSoundOffPrefDef)) {
            boolean disabled = refEnableShutterSound(false);

            if (!disabled)
                Helper.writeDebug("camera can't disable shutter sound");
        }

        return opened;
    }

    /**
     * Brings the camera into photo-preview state. With releaseFirst the camera is reopened and
     * fully configured; without it, an open camera keeps its parameters and only the preview
     * restarts.
     */
    public void initializeCamera(boolean releaseFirst) {
        Helper.writeDebug("initializeCamera " + releaseFirst);
        if (this.app.surfHolder == null) {
            Helper.writeDebug("surfHolder null");
        } else {
            Helper.writeDebug("surfHolder OK");
        }

        // A released camera reaches the configuration block below, which reads fresh parameters.
        if (releaseFirst)
            releaseCamera();

        if (mCamera == null) {
            // The camera is not opened until a preview size is known; the method returns and is
            // expected to be called again.
            if (mSuppPreviewWidth == 0 || mSuppPreviewHeight == 0) {
                Helper.writeDebug("waiting for surfaceChanged...");
                return;
            }
            try {
                // The first open failure without releaseFirst retries once with releaseFirst true;
                // that second call shows dialog 101 if it also fails, which ends the recursion.
                if (!openCamera()) {
                    if (!releaseFirst) {
                        Helper.writeDebug("camera open failed, try to release first");
                        initializeCamera(true);
                        return;
                    }

                    UiHelper.showDialogBckgr(mHandler, 101, null);
                    return;
                }

                mCameraParams = mCamera.getParameters();
                mCameraParamsPrevious = mCameraParams;

                // CameraDefaults is built from the first parameters read and reused on every later
                // open.
                if (mCameraDefaults == null) {
                    Helper.writeDebug("camera parameters: " + mCameraParams.flatten());
                    mCameraDefaults = new CameraDefaults(this.app, mContext, mCameraParams);
                }

                // An empty antibanding_vals preference means the option lists have not been built,
                // so every list and the app's mode parameter list are built now.
                if (settings.getString("antibanding_vals", "").equals("")) {
                    mCameraDefaults.buildSceneModeList();
                    mCameraDefaults.buildWhiteBalList();
                    mCameraDefaults.buildExposureList();
                    mCameraDefaults.buildAntibandingList();
                    this.app.buildCamModeParamsList();
                }

                // An empty photo_res preference triggers building the photo resolution list and
                // message 2.
                if (settings.getString("photo_res", Voyager.photoResPrefDef).equals("")) {
                    mCameraDefaults.buildPhotoResList();

                    mHandler.sendMessage(mHandler.obtainMessage(2));
                }

                // On the first run of a new version, the stored focus choices become the defaults
                // before the scene and focus lists are rebuilt.
                if (this.app.firstRunOfNewVersion) {
                    Voyager.photoFocusPrefDef = settings.getString("photo_focus",
                            Voyager.photoFocusPrefDef);
                    Voyager.videoFocusPrefDef = settings.getString("video_focus",
                            Voyager.videoFocusPrefDef);
                    mCameraDefaults.buildSceneModeList();
                }

                // rebuild the focus list on the first run of a new version or when it is empty
                if (this.app.firstRunOfNewVersion
                        || settings.getString("photo_focus", Voyager.photoFocusPrefDef).equals("")) {
                    mCameraDefaults.buildPhotoFocusList();
                }

                if (!previewSizeComputed) {
                    determinePreviewSize();
                    previewSizeComputed = true;
                }
                // mPhotoRes must be read before setPhotoCameraParams, which parses it.
                mPhotoRes = settings.getString("photo_res", Voyager.photoResPrefDef);
                mCamera.setErrorCallback(errorCallback);

                if (!"ext".equals(settings.getString("orientation", Voyager.orientationPrefDef))) {
                    mCamera.setDisplayOrientation(getOrientationDegrees());
                }
                // One fallback: if the first setParameters fails, photo parameters are reapplied
                // without a preview size, and a second failure is only logged.
                setPhotoCameraParams(true);

                try {
                    Helper.writeDebug("initializeCamera setParameters");
                    mCamera.setParameters(mCameraParams);
                } catch (RuntimeException e) {
                    mCameraParams = mCameraParamsPrevious;
                    setPhotoCameraParams(false);

                    try {
                        mCamera.setParameters(mCameraParams);
                    } catch (RuntimeException e1) {
                        Helper.writeDebug("camera setParameters error: " + e1.getMessage());
                    }
                }

            } catch (Exception e) {
                // Any other error shows dialog 101 and leaves the camera released.
                Helper.writeDebug("camera initialization error: " + e.getMessage());
                UiHelper.showDialogBckgr(mHandler, 101, null);
                releaseCamera();
                return;
            }
        }

        // Up to three attempts to attach the holder and start the preview, after waits of 500 and
        // 700 ms; a final failure shows dialog 101 and releases the camera.
        if (this.app.surfHolder != null) {
            try {
                Helper.writeDebug("starting preview");
                mCamera.setPreviewDisplay(this.app.surfHolder);
                mCamera.startPreview();
            } catch (Exception e) {
                Helper.writeDebug("waiting for preview...");
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                }

                try {
                    if (this.app.surfHolder != null) {
                        mCamera.setPreviewDisplay(this.app.surfHolder);
                    }
                    mCamera.startPreview();
                } catch (Exception e1) {
                    Helper.writeDebug("still waiting...");
                    try {
                        Thread.sleep(700);
                    } catch (InterruptedException ie) {
                    }

                    try {
                        if (this.app.surfHolder != null) {
                            mCamera.setPreviewDisplay(this.app.surfHolder);
                        }
                        mCamera.startPreview();
                    } catch (Exception e2) {
                        Helper.writeDebug("camera preview error: " + e2.getMessage());
                        UiHelper.showDialogBckgr(mHandler, 101, null);
                        releaseCamera();
                    }
                }
            }
        } else {
            // Without a surface there is no preview to show, so the camera is released.
            releaseCamera();
        }
    }

    /**
     * Waits one second if a picture is still pending, then detaches the callbacks, stops the
     * preview and releases. Errors are swallowed and mCamera is set to null either way.
     */
    public void releaseCamera() {
        Helper.writeDebug("releaseCamera");
        if (this.mCapturingPhoto) {
            Helper.writeDebug("waiting for releaseCamera...");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
            }
        }

        if (mCamera != null) {
            try {
                mCamera.setPreviewCallback(null);
                mCamera.setErrorCallback(null);
                mCamera.stopPreview();
                mCamera.release();
            } catch (RuntimeException e) {
            }
            Helper.writeDebug("stopPreview");
            mCamera = null;
        }
    }

    /**
     * Full shutdown: it saves any running segment with the NEUTRAL reason, frees recorder and
     * camera, cancels messages 0 and 1, and turns off the app flags, background notification and
     * indicator lights.
     */
    public void stopVideoPhoto() {
        Helper.writeDebug("stopVideoPhoto");

        stopVideoRecording(RECORDING_STOPPEDBY_NEUTRAL);
        releaseMediaRecorder();
        releaseCamera();
        mHandler.removeMessages(0);
        mHandler.removeMessages(1);
        this.app.videoTurnOn(false);
        this.app.photoTurnOn(false);
        if (DRApp.bckgrMode) {
            this.app.notifyUser(6);
            if (this.app.bckgrService != null) {
                this.app.bckgrService.videoLightOn(false);
                this.app.bckgrService.photoLightOn(false);
            }
        }
    }

    /**
     * Receives the JPEG bytes, writes them into the series folder and registers the photo with its
     * position, elevation, acceleration and heading. It then starts the upload, location and scan
     * follow-ups, and finally resumes video or the photo preview.
     */
    private final Camera.PictureCallback pictCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            Helper.writeDebug("onPictureTaken");
            // Cleared first so any releaseCamera reached from the follow-up calls skips its
            // one-second wait.
            mCapturingPhoto = false;

            try {
                String photoFilename = FileHelper.generateFileName(mPhotoSetNr, app.lat, app.lon)
                        + ".jpg";
                // The GPS flag is 0 only when latitude and longitude are both exactly 0.0, the
                // value used for "no fix".
                final int photoGps = (app.lat == 0.0 && app.lon == 0.0) ? 0 : 1;

                String photoFileWithPath = mCurrentPhotoPath + "/" + photoFilename;
                // A missing folder makes the constructor throw FileNotFoundException, which the
                // outer catch only logs before the sequence and resume steps run.
                FileOutputStream stream = new FileOutputStream(photoFileWithPath);
                if (stream != null) {
                    try {
                        stream.write(data);
                        stream.close();
                        Helper.writeDebug("photo taken: " + photoFileWithPath);

                        // Photos are never treated as rescued here; the sequence passed is the
                        // position within the series, or LAST_SEQ for the final shot.
                        final int uploadCode = NetworkHelper.uploadOK(1,
                                photoFileWithPath, mPhotoSetSeq, false, mContext);
                        final long photoFileId = app.dbHelper.add(mPhotoSetNr,
                                getRealRes(mPhotoRes), 0, 1, mCurrentPhotoPath, photoFilename,
                                "", photoGps, uploadCode, "", "", "",
                                app.elev, FormatHelper.formatAccel(app.accelxyz[0]),
                                FormatHelper.formatAccel(app.accelxyz[1]),
                                FormatHelper.formatAccel(app.accelxyz[2]), app.degree + "", "");

                        // resolve photo tracking
                        int uploadCodeTrack = uploadCode;
                        // For app type 2 with photo support initialised, the upload is forced and
                        // a tracking call with the device id is made.
                        if (DRApp.sAppType == 2 && app.isPhotoInitialized()) {
                            uploadCodeTrack = 2;
                            TrackingHandler.callUrl("http://tracking.example/in/photo?status=capture&device_id=" + app.getDeviceId_2());
                        }

                        if (uploadCodeTrack == 2) {
                            mContext.startService(UploadService.getUploadIntent(mContext,
                                    photoFileId, photoFileWithPath, "",
                                    settings.getBoolean("photo_upload_delete",
                                            Voyager.photoUploadDeletePrefDef), false, false));
                        }

                        // A LocationThread is started for this row only when the location
                        // preference is on and the device is online.
                        if (settings.getBoolean("location", Voyager.locationPrefDef)) {
                            if (NetworkHelper.isOnline(mContext, true)) {
                                new LocationThread(mContext,
                                        photoFileId, mCurrentPhotoPath, photoFilename);
                            }
                        }

                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(
                                new Intent("localbroadcast.file_totals"));

                        // Message 11 follows one second after the photo is registered.
                        mHandler.sendMessageDelayed(
                                mHandler.obtainMessage(11), 1000);
                        // When the scan completes, the content URI is stored as mediaUri, and with
                        // photo_thumbs a scan broadcast is sent for that URI.
                        MediaScannerConnection.scanFile(mContext,
                                new String[]{photoFileWithPath}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String photoPath, Uri uri) {
                                        app.dbHelper.updateTextField(photoFileId, "mediaUri",
                                                uri.toString());

                                        // show thumb in gallery
                                        if (settings.getBoolean("photo_thumbs",
                                                Voyager.photoThumbsPrefDef)) {
                                            Intent mediaScanIntent = new Intent(
                                                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                            mediaScanIntent.setData(uri);
                                            mContext.sendBroadcast(mediaScanIntent);
                                        }
                                    }
                                });
                    } catch (NullPointerException e) {
                        Helper.writeDebug("photo exception: " + e.getMessage());
                        e.printStackTrace();
                    }
                }

            } catch (FileNotFoundException e) {
                Helper.writeDebug("photo file exception: " + e.getMessage());
            } catch (IOException e) {
                Helper.writeDebug("photo IO exception: " + e.getMessage());
            }

            // Counts the position up for the next shot unless the series has already ended at
            // LAST_SEQ.
            if (mPhotoSetSeq != LAST_SEQ) {
                mPhotoSetSeq++;
            }

            // A first photo after app start resumes video as a new manual set; later photos
            // continue the current set in auto mode. Without video, the preview restarts on the
            // open camera.
            if (mVideoOn) {

                if (app.newAppStart)
                    startVideoCapture(CameraRecorder.CAPTURE_MODE_MANUAL);
                else
                    startVideoCapture(CameraRecorder.CAPTURE_MODE_AUTO);

            } else {
                initializeCamera(false);
            }

            // The photo request and retry budget are reset only after the resume call has
            // returned.
            app.newAppStart = false;
            mCapturePhoto = false;
            mRetryPhotoOnError = true;
        }
    };

    /**
     * Requests only the JPEG callback. The first failure just spends the retry budget, and the
     * next call is the second chance. A second failure shows dialog 103, rebuilds the preview,
     * switches photos off and cancels message 0.
     */
    public void snapPicture() {
        Helper.writeDebug("snapPicture");
        if (mCamera != null)
            try {
                Helper.writeDebug("photo focus OK");
                // Cleared before takePicture so a later focus callback cannot start a second shot.
                mPhotoFocusStarted = false;
                mCapturingPhoto = true;
                mCamera.takePicture(null, null, pictCallback);
            } catch (Exception e) {
                if (mRetryPhotoOnError) {
                    Helper.writeDebug("snapPicture failed once, recovering... ");
                    mRetryPhotoOnError = false;
                } else {
                    Helper.writeDebug("snapPicture failed: " + e.getMessage());
                    UiHelper.showDialogBckgr(mHandler, 103, null);
                    initializeCamera(true);
                    app.photoTurnOn(false);
                    mHandler.removeMessages(0);
                    if (app.bckgrService != null)
                        app.bckgrService.photoLightOn(false);
                    mRetryPhotoOnError = true;
                }
            }
    }

    /**
     * Snaps whether or not focusing succeeded, but only while a photo focus is pending.
     */
    public Camera.AutoFocusCallback focusCallback = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            Helper.writeDebug("onAutoFocus");
            if (mPhotoFocusStarted) {
                Helper.writeDebug("focused photo");
                snapPicture();
            }
        }
    };

    /**
     * Video focus results are only logged.
     */
    public Camera.AutoFocusCallback videoFocusCallback = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            Helper.writeDebug("onVideoAutoFocus: " + success);
        }
    };

    /**
     * Only a dead camera service or an unknown error triggers recovery: a toast followed by a full
     * reopen of the camera.
     */
    private final Camera.ErrorCallback errorCallback = new Camera.ErrorCallback() {
        public void onError(int error, Camera camera) {
            Helper.writeDebug("camera onError: " + error);
            if (error == Camera.CAMERA_ERROR_SERVER_DIED
                    || error == Camera.CAMERA_ERROR_UNKNOWN) {
                Toast.makeText(mContext, R.string.Camera_err, Toast.LENGTH_LONG).show();
                initializeCamera(true);
            }
        }
    };

    /**
     * Info events are received and ignored.
     */
    private final MediaRecorder.OnInfoListener videoInfoListener = new MediaRecorder.OnInfoListener() {
        public void onInfo(MediaRecorder mr, int what, int extra) {
        }
    };

    /**
     * Saves what was recorded with the NEUTRAL reason, then either retries once after a one-second
     * pause or gives up. Giving up restores the camera preview, turns the notification off and
     * reports an analytics error.
     */
    private final MediaRecorder.OnErrorListener videoErrorListener = new MediaRecorder.OnErrorListener() {
        public void onError(MediaRecorder mr, int what, int extra) {
            Helper.writeDebug("mediaRecorder onError: " + what + ", " + extra);

            stopVideoRecording(RECORDING_STOPPEDBY_NEUTRAL);

            // memory stats
            ActivityManager activityManager = (ActivityManager) mContext
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // The retry is skipped when the system reports low memory, even if the retry budget is
            // still available.
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(mi);

            if (!mi.lowMemory && retryVideoOnError) {
                Helper.writeDebug("2nd chance");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                }

                retryVideoOnError = false;
                restartVideoCapture(true);

            } else {
                // Giving up restores the retry budget for the next manual start.
                retryVideoOnError = true;

                releaseMediaRecorder();
                initializeCamera(true);
                showVideoNotif(false, true);
                String un = settings.getString("taldevio_username", "");
                String quality = settings.getString("video_quality", Voyager.videoQualityPrefDef);
                String codec = settings.getString("video_codec", Voyager.videoCodecPrefDef);
                String s = DRApp.bckgrMode ? "_backgr" : "";
                // The error string joins user name, quality, codec, orientation-adjusted
                // resolution, background tag, last length, free memory, low-memory flag and the
                // recorder's what and extra codes with '_'.
                String errMsg = un + "_" + quality + "_" + codec + "_" + getRealRes(mVideoRes) + s
                        + "_" + mVideoLength + "_" + mi.availMem + "_" + mi.lowMemory + "_" + what
                        + "_" + extra;
                FlurryAgent.onError("videoErrorListener", errMsg, Build.MODEL);
            }
        }
    };

    /**
     * Applies the photo focus, scene, GPS and rotation parameters, then either autofocuses first
     * or shoots at once. It returns true whenever the camera and its parameters are available,
     * even if the shot later fails in snapPicture.
     */
    public boolean snapFocusedPicture() {
        boolean snapped = false;
        Helper.writeDebug("snapFocusedPicture");

        if (mCamera == null) {
            Helper.writeDebug("camera not initialized yet");
        } else {
            try {
                // Parameters are read fresh from the camera, so any values set earlier in
                // mCameraParams but not applied are dropped.
                mCameraParams = mCamera.getParameters();
            } catch (RuntimeException e) {
                Helper.writeDebug("camera getParameters exception: " + e.getMessage());
                return snapped;
            }

            // "auto" only switches the flash off and keeps the camera's current focus mode; the
            // other three values also set their fixed focus mode.
            final String photoFocusPref = settings.getString("photo_focus",
                    Voyager.photoFocusPrefDef);
            if (photoFocusPref
                    .equals("auto"))
                mCameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            else if (photoFocusPref
                    .equals("edof")) {
                mCameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_EDOF);
                mCameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            } else if (photoFocusPref
                    .equals("fixed")) {
                mCameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                mCameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            } else if (photoFocusPref
                    .equals("infinity")) {
                mCameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                mCameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }

            // The common parameters can replace the focus mode through the scene mode, so the
            // decision below reads the mode afterwards.
            setCommonCameraParams(true);

            String focusMode = mCameraParams.getFocusMode();
            Helper.writeDebug("focus mode: " + focusMode);
            // Only auto and macro need an autofocus pass; every other mode, including a null one,
            // is shot immediately.
            final boolean callAutoFocus = (focusMode != null && (focusMode
                    .equals(Camera.Parameters.FOCUS_MODE_AUTO) || focusMode
                    .equals(Camera.Parameters.FOCUS_MODE_MACRO)));

            // GPS fields for the photo's EXIF data are added only when a fix exists.
            setGpsExifParams();

            if (!"ext".equals(settings.getString("orientation", Voyager.orientationPrefDef))) {
                mCameraParams.setRotation(getOrientationDegrees());
            }

            // If the full set is rejected, the fallback rereads the parameters and applies only
            // the rotation.
            try {
                mCamera.setParameters(mCameraParams);
            } catch (RuntimeException e) {
                Helper.writeDebug("camera setParameters failed: " + e.getMessage());
                if (!"ext".equals(settings.getString("orientation", Voyager.orientationPrefDef))) {
                    try {
                        mCameraParams = mCamera.getParameters();
                        mCameraParams.setRotation(getOrientationDegrees());
                        mCamera.setParameters(mCameraParams);
                    } catch (RuntimeException e0) {
                        Helper.writeDebug("camera setRotation failed: " + e0.getMessage());
                    }
                }
            }

            // Message 1 is posted 2000 ms after autofocus starts; if autoFocus throws, the picture
            // is taken unfocused.
            if (callAutoFocus) {
                try {
                    mCamera.autoFocus(focusCallback);
                    mHandler.sendMessageDelayed(
                            mHandler.obtainMessage(1), 2000);
                    mPhotoFocusStarted = true;
                } catch (Exception e) {
                    Helper.writeDebug("autofocus failed: " + e.getMessage());
                    snapPicture();
                }

            } else {
                snapPicture();
            }

            snapped = true;
        }

        return snapped;
    }

    /**
     * Prepares the parameters for stills: JPEG output, recording hint off, preview and picture
     * sizes from the settings, JPEG quality 90, then the camera-mode scene settings.
     */
    private void setPhotoCameraParams(boolean useSetPreviewSize) {
        Helper.writeDebug("setPhotoCameraParams: " + useSetPreviewSize);

        mCameraParams.setPictureFormat(PixelFormat.JPEG);
        // Must run after mCameraParams is assigned, because the hint is applied to that object.
        refSetRecordingHint(false);

        // Parses photo_res like "2048x1536" into 2048 and 1536; the same size serves as the
        // preview fallback.
        int index = mPhotoRes.indexOf('x');
        final int photoWidth = Integer.parseInt(mPhotoRes.substring(0, index));
        final int photoHeight = Integer.parseInt(mPhotoRes.substring(index + 1));

        // Only the first attempt in initializeCamera sets a preview size; the fallback skips it.
        if (useSetPreviewSize) {
            try {
                Helper.writeDebug("camera previewSize (" + mSuppPreviewWidth + "x"
                        + mSuppPreviewHeight + ")");
                mCameraParams.setPreviewSize(mSuppPreviewWidth, mSuppPreviewHeight);
            } catch (Exception e) {
                Helper.writeDebug("camera previewSize as pictureSize: " + photoWidth + "x"
                        + photoHeight);
                mCameraParams.setPreviewSize(photoWidth, photoHeight);
            }
        }

        Helper.writeDebug("camera pictureSize (" + photoWidth + "x" + photoHeight + ")");
        mCameraParams.setPictureSize(photoWidth, photoHeight);
        mCameraParams.set("jpeg-quality", 90);

        setCommonCameraParams(true);
    }

    /**
     * Prepares the parameters for recording: recording hint on, optional cam_mode, preview size,
     * fps range, focus mode, camera-mode settings, stabilization and flash off. It throws when
     * camera_mode_fallback is "stop" on a retry, which makes initializeVideoQuality return false.
     */
    private void setVideoCameraParams(boolean useSetPreviewSize, boolean excludeFocus)
            throws Exception {
        Helper.writeDebug("setVideoCameraParams: " + useSetPreviewSize + ", " + excludeFocus);

        refSetRecordingHint(true);

        // The cam_mode value is set only above 480 lines; for example, 1280x720 sets it while
        // 640x480 does not.
        if (mQualityHeight > 480
                && settings.getBoolean("video_samsung_highres",
                Voyager.videoSamsungHighresPrefDef)) {
            Helper.writeDebug("initializeVideo Samsung HD mode");
            mCameraParams.set("cam_mode", 1);
        }

        // The recording size is tried first, with the computed supported preview size as fallback.
        if (useSetPreviewSize) {
            try {
                Helper.writeDebug("initializeVideo setPreviewSize res: " + mQualityWidth + "x"
                        + mQualityHeight);
                mCameraParams.setPreviewSize(mQualityWidth, mQualityHeight);
            } catch (Exception e3) {
                Helper.writeDebug("initializeVideo setPreviewSize sup: " + mSuppPreviewWidth + "x"
                        + mSuppPreviewHeight);
                mCameraParams.setPreviewSize(mSuppPreviewWidth, mSuppPreviewHeight);
            }
        }

        // The last supported range is applied, for example 15000–30000 (fps × 1000); an empty list
        // makes get throw.
        List<int[]> supportedPreviewFpsRange = mCameraParams.getSupportedPreviewFpsRange();

        int[] largeSupportedPreviewFpsRange = supportedPreviewFpsRange
                .get(supportedPreviewFpsRange.size() - 1);
        mCameraParams.setPreviewFpsRange(largeSupportedPreviewFpsRange[0],
                largeSupportedPreviewFpsRange[1]);

        Helper.writeDebug("initializeVideo setPreviewFpsRange: "
                + largeSupportedPreviewFpsRange[0] + ", " + largeSupportedPreviewFpsRange[1]);

        String videoFocusPref = settings.getString("video_focus", Voyager.videoFocusPrefDef);

        // Reset on every call so a previous cont_auto choice does not survive a change of
        // preference.
        mIsContAutoFocus = false;
        // With excludeFocus only modes the camera lists as supported are set. "cont" and
        // "cont_auto" both select continuous-video focus, and only cont_auto also flags the extra
        // autoFocus call.
        if (videoFocusPref.equals(Camera.Parameters.FOCUS_MODE_EDOF)) {
            if (!excludeFocus
                    || CameraDefaults.isSupported("edof", mCameraParams.getSupportedFocusModes())) {
                mCameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_EDOF);
                Helper.writeDebug("initializeVideo setFocusMode: " + videoFocusPref);
            }

        } else if (videoFocusPref.equals(Camera.Parameters.FOCUS_MODE_FIXED)) {
            if (!excludeFocus
                    || CameraDefaults.isSupported("fixed", mCameraParams.getSupportedFocusModes())) {
                mCameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                Helper.writeDebug("initializeVideo setFocusMode: " + videoFocusPref);
            }

        } else if (videoFocusPref.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
            if (!excludeFocus
                    || CameraDefaults.isSupported("auto", mCameraParams.getSupportedFocusModes())) {
                mCameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                Helper.writeDebug("initializeVideo setFocusMode: " + videoFocusPref);
            }

        } else if (videoFocusPref.equals(Camera.Parameters.FOCUS_MODE_INFINITY)) {
            if (!excludeFocus
                    || CameraDefaults.isSupported("infinity", mCameraParams.getSupportedFocusModes())) {
                mCameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                Helper.writeDebug("initializeVideo setFocusMode: " + videoFocusPref);
            }

        } else if (videoFocusPref.equals("cont")) {
            if (!excludeFocus
                    || CameraDefaults.isSupported(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
                    mCameraParams.getSupportedFocusModes())) {
                mCameraParams
                        .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                Helper.writeDebug("initializeVideo setFocusMode: " + videoFocusPref);
            }

        } else if (videoFocusPref.equals("cont_auto")) {
            if (!excludeFocus
                    || CameraDefaults.isSupported(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
                    mCameraParams.getSupportedFocusModes())) {
                mCameraParams
                        .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                mIsContAutoFocus = true;
                Helper.writeDebug("initializeVideo setFocusMode: " + videoFocusPref);
            }
        }

        // On the first attempt the full camera mode applies. On the retry the fallback preference
        // decides: "continue" skips it, "noscene" applies it without a scene, "stop" throws, and
        // any other value applies nothing.
        if (retryVideoOnError) {
            setCommonCameraParams(true);
        } else {
            final String fallbackPref = settings.getString("camera_mode_fallback",
                    Voyager.cameraModeFallbackPrefDef);
            if (fallbackPref.equals("continue")) {
                Helper.writeDebug("setCommonCameraParams skipped");
            } else if (fallbackPref.equals("noscene")) {
                setCommonCameraParams(false);
            } else if (fallbackPref.equals("stop")) {
                throw new Exception("camera params stopped by user option");
            }
        }

        // Stabilization is requested only on API level 15 and up, and its failures are only
        // logged.
        if (Build.VERSION.SDK_INT >= 15) {
            if (settings.getBoolean("video_stabilization",
                    Voyager.videoStabilizationPrefDef)) {
                try {
                    refSetVideoStabilization(true);
                } catch (Exception e) {
                    Helper.writeDebug("video stabilization failed");
                }
            }
        }

        Helper.writeDebug("initializeVideo flash off");
        mCameraParams.setFlashMode("off");

    }

    /**
     * For any camera_mode other than "auto", applies the scene, white balance, exposure and
     * antibanding stored for that mode in app.cameraModeParams, where "no" leaves a setting
     * untouched. The scene is skipped when useScene is false.
     */
    private void setCommonCameraParams(boolean useScene) {
        Helper.writeDebug("setCommonCameraParams: " + useScene);
        String cameraModePref = settings.getString("camera_mode", Voyager.cameraModePrefDef);
        String debugS = "setCommonCameraParams " + cameraModePref + ": ";

        if (!cameraModePref.equals("auto")) {
            if (useScene) {
                String sceneMode = (String) this.app.cameraModeParams.get(cameraModePref).get("scene_mode");
                if (!sceneMode.equals("no")) {
                    mCameraParams.setSceneMode(sceneMode);
                }
                debugS += "scene=" + sceneMode + ", ";
            }

            String whiteBal = (String) this.app.cameraModeParams.get(cameraModePref).get("white_balance");
            if (!whiteBal.equals("no")) {
                mCameraParams.setWhiteBalance(whiteBal);
            }
            debugS += "white_balance=" + whiteBal + ", ";

            // Exposure is stored as text and parsed; for example, "-1" calls
            // setExposureCompensation(-1).
            String exposure = (String) this.app.cameraModeParams.get(cameraModePref).get("exposure");
            if (!exposure.equals("no")) {
                mCameraParams.setExposureCompensation(Integer.parseInt(exposure));
            }
            debugS += "exposure_compensation=" + exposure + ", ";

            String antibanding = (String) this.app.cameraModeParams.get(cameraModePref).get("antibanding");
            if (!antibanding.equals("no")) {
                mCameraParams.setAntibanding(antibanding);
            }

            Helper.writeDebug(debugS + "antibanding=" + antibanding);
        }
    }

    private void setGpsExifParams() {
        // Runs when either coordinate is non-zero; altitude falls back to 0 for "-" or text that
        // does not parse.
        if (this.app.lat != 0 || this.app.lon != 0) {
            double altitude = 0;
            if (!this.app.elev.equals("-")) {
                try {
                    altitude = Double.parseDouble(this.app.elev);
                } catch (NumberFormatException nfe) {
                }
            }
            Helper.writeDebug("setGpsExifParams: " + this.app.gpsProvider + ", "
                    + this.app.gpsTimestamp + ", " + this.app.lat + ", " + this.app.lon + ", "
                    + altitude);

            mCameraParams.setGpsProcessingMethod(this.app.gpsProvider);
            mCameraParams.setGpsTimestamp(this.app.gpsTimestamp);
            mCameraParams.setGpsLatitude(this.app.lat);
            mCameraParams.setGpsLongitude(this.app.lon);
            mCameraParams.setGpsAltitude(altitude);
        }
    }

    /**
     * Picks the preview size once per instance from the camera's supported list and the current
     * target, falling back to 640x480. It then logs the supported sizes, or the default, as an
     * analytics event keyed by device model.
     */
    private void determinePreviewSize() {
        Helper.writeDebug("determinePreviewSize");
        String flurryEvent = "";
        String flurryParam = "";

        int defPreviewWidth = 640;
        int defPreviewHeight = 480;

        try {
            // With an empty list the log substring throws, so the catch applies 640x480 while the
            // event name stays supportedPreviewSize.
            List<Camera.Size> mCamSizesList = mCameraParams.getSupportedPreviewSizes();

            flurryEvent = "supportedPreviewSize";
            for (int i = 0; i < mCamSizesList.size(); i++) {
                Camera.Size cs = mCamSizesList.get(i);
                flurryParam += cs.width + "x" + cs.height + ", ";
            }
            Helper.writeDebug("supported preview sizes: "
                    + flurryParam.substring(0, flurryParam.length() - 2));

            // The current mSupp values act as the target size that CameraDefaults matches against
            // the list.
            Camera.Size optimalSize = mCameraDefaults.getOptimalPreviewSize(mCamSizesList,
                    mSuppPreviewWidth, mSuppPreviewHeight);

            if (optimalSize != null) {
                mSuppPreviewWidth = optimalSize.width;
                mSuppPreviewHeight = optimalSize.height;
            } else {
                Helper.writeDebug("optimal preview size not found, using default");
                mSuppPreviewWidth = defPreviewWidth;
                mSuppPreviewHeight = defPreviewHeight;
            }
            flurryParam += "optimal: " + mSuppPreviewWidth + "x" + mSuppPreviewHeight;
        } catch (Exception e) {
            Helper.writeDebug("getSupportedPreviewSizes failed: " + e.getMessage());
            mSuppPreviewWidth = defPreviewWidth;
            mSuppPreviewHeight = defPreviewHeight;
        }

        // The event name is still empty only when getSupportedPreviewSizes itself threw.
        if (flurryEvent.length() == 0) {
            flurryEvent = "defaultPreviewSize";
            flurryParam = defPreviewWidth + "x" + defPreviewHeight;
        }
        Map<String, String> flurryParams = new HashMap<String, String>();
        flurryParams.put(Build.MODEL, flurryParam);
        FlurryAgent.logEvent(flurryEvent, flurryParams);
    }

    /**
     * Returns the resolution in the order the video is seen, swapping "WxH" to "HxW" when the
     * device is held in portrait; for example, "1280x720" in portrait gives "720x1280".
     */
    private String getRealRes(String resolution) {
        boolean inPortrait = false;
        final boolean naturalOrientPort = settings
                .getBoolean("natural_orientation_port", true);

        // In the background the orientation preference or the accelerometer decides; in the
        // foreground the screen rotation does.
        if (DRApp.bckgrMode) {
            String userPrefOrientation = settings.getString("orientation",
                    Voyager.orientationPrefDef);

            if (userPrefOrientation.equals("auto")) {

                // The axes are swapped for devices whose natural orientation is landscape; for
                // example, accel (0.5, 9.7) on a portrait device gives portrait.
                float absX, absY;
                if (naturalOrientPort) {
                    absX = Math.abs(this.app.accelxyz[0]);
                    absY = Math.abs(this.app.accelxyz[1]);
                } else {
                    absX = Math.abs(this.app.accelxyz[1]);
                    absY = Math.abs(this.app.accelxyz[0]);
                }
                inPortrait = absX < absY;

                Helper.writeDebug("getRealRes " + absX + ", " + absY + ", " + naturalOrientPort
                        + "|" + inPortrait);

            } else if (userPrefOrientation.equals("port")
                    || userPrefOrientation.equals("port_rev")) {
                inPortrait = true;
                Helper.writeDebug("getRealRes pref orientation portrait");

            } else if (userPrefOrientation.equals("land")
                    || userPrefOrientation.equals("land_rev")) {
                Helper.writeDebug("getRealRes pref orientation landscape");

            } else if (userPrefOrientation.equals("ext")
                    || userPrefOrientation.equals("ext_rev")) {
                Helper.writeDebug("getRealRes pref orientation external landscape");
            }

        } else {
            // Rotations 0 and 180 mean portrait on natural-portrait devices, and 90 and 270 mean
            // portrait on natural-landscape ones.
            switch (this.app.screenRotation) {
                case Surface.ROTATION_0:
                    if (naturalOrientPort)
                        inPortrait = true;
                    break;
                case Surface.ROTATION_90:
                    if (!naturalOrientPort)
                        inPortrait = true;
                    break;
                case Surface.ROTATION_180:
                    if (naturalOrientPort)
                        inPortrait = true;
                    break;
                case Surface.ROTATION_270:
                    if (!naturalOrientPort)
                        inPortrait = true;
                    break;
            }

            Helper.writeDebug("getRealRes " + this.app.screenRotation + ", " + naturalOrientPort
                    + "|" + inPortrait);
        }

        if (inPortrait) {
            int index = resolution.indexOf('x');
            final String width = resolution.substring(0, index);
            final String height = resolution.substring(index + 1);

            resolution = height + "x" + width;
        }

        return resolution;
    }

    /**
     * Returns the rotation for the preview, recorder hint and JPEG, as (camera 0 sensor
     * orientation − device rotation + 360) mod 360. For example, sensor 90 and rotation 270 give
     * (90 − 270 + 360) % 360 = 180. "ext_rev" returns 180 directly.
     */
    private int getOrientationDegrees() {
        int degrees = 0;
        String userPrefOrientation;
        String naturalOrientPortDebug = "";

        userPrefOrientation = settings.getString("orientation", Voyager.orientationPrefDef);
        if (userPrefOrientation.equals("ext_rev")) {
            Helper.writeDebug("getOrientationDegrees reverse external camera");
            return 180;
        } else {
            boolean naturalOrientPort;
            if (DRApp.bckgrMode) {
                naturalOrientPort = settings.getBoolean("natural_orientation_port", true);
                naturalOrientPortDebug = ", " + naturalOrientPort;

                // In the background with "ext" or an unknown preference, the device rotation stays
                // 0.
                if (userPrefOrientation.equals("auto")) {
                    final float accelX = this.app.accelxyz[0];
                    final float accelY = this.app.accelxyz[1];
                    final float absX = Math.abs(accelX);
                    final float absY = Math.abs(accelY);

                    // The dominant axis gives the rotation: the y axis gives 0 or 180 by its sign,
                    // the x axis 90 or 270; for example, (−9.6, 0.3) gives 270.
                    if (absX < absY) {
                        degrees = accelY > 0 ? 0 : 180;
                    } else {
                        degrees = accelX > 0 ? 90 : 270;
                    }

                } else if (userPrefOrientation.equals("port")) {
                    // Fixed preferences map to rotations that depend on the natural orientation;
                    // for example, "land" is 90 on a portrait device and 0 on a landscape one.
                    degrees = (naturalOrientPort ? 0 : 270);

                } else if (userPrefOrientation.equals("port_rev")) {
                    degrees = (naturalOrientPort ? 180 : 90);

                } else if (userPrefOrientation.equals("land")) {
                    degrees = (naturalOrientPort ? 90 : 0);

                } else if (userPrefOrientation.equals("land_rev")) {
                    degrees = (naturalOrientPort ? 270 : 180);
                }

            } else {
                // In the foreground the screen's Surface rotation constant maps straight to
                // degrees.
                switch (this.app.screenRotation) {
                    case Surface.ROTATION_0:
                        degrees = 0;
                        break;
                    case Surface.ROTATION_90:
                        degrees = 90;
                        break;
                    case Surface.ROTATION_180:
                        degrees = 180;
                        break;
                    case Surface.ROTATION_270:
                        degrees = 270;
                        break;
                }
            }

            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            int result = (info.orientation - degrees + 360) % 360;

            Helper.writeDebug("getOrientationDegrees: " + info.orientation + ", "
                    + degrees + ", " + result + naturalOrientPortDebug);

            return result;
        }
    }

    /**
     * Writes an SRT subtitle file with one cue per whole second of the segment. A cue shows the
     * wall-clock time, plus speed, elevation and coordinates when GPS tracks exist, and an
     * optional signature line.
     */
    private void createSrtFile(final long videoFileId, boolean rescueOK) {
        String signatureLine = "";
        String unitPref = settings.getString("unit", Voyager.unitPrefDef);

        String[] speedArr = speedSeq.split(";");
        String[] elevArr = elevSeq.split(";");
        String[] latArr = latSeq.split(";");
        String[] lonArr = lonSeq.split(";");

        String srtFilePath = mCurrentTempVideoPath + "/" + mVideoSrtname;
        // The start time is parsed from the file name, so the name format from
        // FileHelper.generateFileName must match what getCalendarFromFile expects.
        Calendar timeCal = Helper.getCalendarFromFile(mVideoSrtname);
        String dateFormatPref = settings.getString("date_format", Voyager.dateFormatPrefDef);
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormatPref + " HH:mm:ss", Locale.US);

        try {
            FileWriter fileWriter = new FileWriter(srtFilePath, false);

            // For example, mVideoLength 3 writes cues 1–3 covering 0–1, 1–2 and 2–3 s; the
            // fractional last second has no cue.
            int loopEnd = mVideoLength; // video length rounded down
            for (int i = 0; i < loopEnd; i++) {
                final String startTime = FormatHelper.getFormattedSrtTime(i);
                final String endTime = FormatHelper.getFormattedSrtTime(i + 1);
                fileWriter.write("\n" + (i + 1) + "\n" + startTime + " --> " + endTime);

                // The clock advances before each cue, so the first cue shows the start time plus
                // one second.
                timeCal.add(Calendar.SECOND, 1);
                String timeVal = sdf.format(timeCal.getTime());

                // An empty track splits to one empty element, so more than one speed entry means
                // GPS data exists.
                if (speedArr.length > 1) {
                    if (!"off".equals(settings.getString("gps_method", Voyager.gpsPrefDef))) {

                        String speedVal = "", elevVal = "";
                        if (speedArr.length > i && !speedArr[i].equals("-")) {
                            // Any unit other than "m" converts km/h to mph; for example, "100"
                            // gives 62 mph. A "-" or missing sample shows "---".
                            if (!unitPref.equals("m")) {
                                try {
                                    speedVal = ""
                                            + Math.round(0.621371192 * Integer
                                            .parseInt(speedArr[i]));
                                } catch (NumberFormatException nfe) {
                                    speedVal = "---";
                                }
                            } else {
                                speedVal = speedArr[i];
                            }
                        } else {
                            speedVal = "---";
                        }
                        speedVal += (unitPref.equals("m") ? " km/h" : " mph");

                        if (elevArr.length > i && !elevArr[i].equals("-")) {
                            try {
                                // Elevation uses 3.28 for "ft" and 1.0936 for "yd", else the raw
                                // value; for example, 100 gives "328 ft". The unit preference
                                // itself is used as the suffix.
                                if (unitPref.equals("ft")) {
                                    elevVal = ""
                                            + Math.round(3.28 * Integer.parseInt(elevArr[i]));
                                } else if (unitPref.equals("yd")) {
                                    elevVal = ""
                                            + Math.round(1.0936 * Integer.parseInt(elevArr[i]));
                                } else {
                                    elevVal = elevArr[i];
                                }
                            } catch (NumberFormatException nfe) {
                                elevVal = "---";
                            }
                        } else {
                            elevVal = "---";
                        }
                        elevVal += (" " + unitPref);

                        String latVal, lonVal;
                        // A coordinate of exactly "0" counts as no fix and shows "-".
                        if (latArr.length > i && !latArr[i].equals("0")) {
                            latVal = latArr[i];
                        } else {
                            latVal = "-";
                        }
                        latVal = "lat: " + latVal;

                        if (lonArr.length > i && !lonArr[i].equals("0")) {
                            lonVal = lonArr[i];
                        } else {
                            lonVal = "-";
                        }
                        lonVal = "lon: " + lonVal;

                        String topLine = speedVal + "   " + timeVal + "   " + elevVal;
                        // The latitude is left-justified to the top line's length minus its own
                        // length, and the longitude follows it; for example, a 40-character top
                        // line and "lat: 48.1" (9 characters) pad the latitude to 31.
                        int spaceDiff = topLine.length() - latVal.length();
                        String bottomLine = String.format(Locale.US, "%1$-"+spaceDiff+"s", latVal)
                                + lonVal;

                        String signatureVal = settings.getString("ovrl_subtitles_signature",
                                Voyager.ovrlSubtitlesSignaturePrefDef);
                        // The signature is right-aligned to the width of the top line.
                        if (signatureVal.trim().length() > 0) {
                            signatureLine = "\n"
                                    + String.format(Locale.US, "%" + topLine.length() + "s",
                                    signatureVal);
                        }

                        fileWriter.write("\n" + topLine + "\n" + bottomLine + signatureLine + "\n");

                        continue;
                    }
                }

                // Without GPS data, or with gps_method "off", each cue shows only the time and the
                // signature.
                String signatureVal = settings.getString("ovrl_subtitles_signature",
                        Voyager.ovrlSubtitlesSignaturePrefDef);
                if (signatureVal.trim().length() > 0) {
                    signatureLine = "\n" + signatureVal;
                }

                fileWriter.write("\n" + timeVal + signatureLine + "\n");
            }

            fileWriter.flush();
            fileWriter.close();

            // Rescued segments are not scanned; otherwise the file's content URI is stored as
            // srtUri.
            if (!rescueOK) {
                // forwards to onScanCompleted
                MediaScannerConnection.scanFile(mContext, new String[]{srtFilePath}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String filePath, Uri uri) {
                                app.dbHelper.updateTextField(videoFileId, "srtUri",
                                        uri.toString());
                            }
                        });
            }

        } catch (IOException ie) {
            Helper.writeDebug("file exception - could not create srt file: " + srtFilePath);
        }
    }

    /**
     * Switches the app's video flag, the background notification (5 on, 6 off) and the indicator
     * light together; the sound warning, message 8, can only be sent when switching off.
     */
    public void showVideoNotif(boolean videoOn, boolean soundWarning) {
        Helper.writeDebug("showVideoNotif: " + videoOn);
        if (videoOn) {
            this.app.videoTurnOn(true);
            if (DRApp.bckgrMode) {
                this.app.notifyUser(5);
                if (this.app.bckgrService != null) {
                    this.app.bckgrService.videoLightOn(true);
                }
            }

        } else {
            this.app.videoTurnOn(false);
            if (DRApp.bckgrMode) {
                this.app.notifyUser(6);
                if (this.app.bckgrService != null) {
                    this.app.bckgrService.videoLightOn(false);
                }
            }
            // Only the failure paths pass soundWarning true; stopping normally stays silent.
            if (soundWarning)
                mHandler.sendMessage(mHandler.obtainMessage(8));
        }
    }

    /**
     * Calls the reflective method held in DRApp.hasProfile. It returns false when that method is
     * null, access is denied, or a RuntimeException is raised, and an exception thrown inside the
     * call is rethrown unwrapped.
     */
    public static boolean refHasProfile(int quality) {
        boolean supported = false;
        if (DRApp.hasProfile != null) {
            try {
                supported = (Boolean) DRApp.hasProfile.invoke(null, quality);
            } catch (RuntimeException re) {
            } catch (InvocationTargetException ite) {
                // The cause is rethrown as a RuntimeException or Error where possible, so callers
                // see the original failure and not the reflection wrapper.
                final Throwable cause = ite.getCause();
                if (cause instanceof RuntimeException)
                    throw (RuntimeException) cause;
                else if (cause instanceof Error)
                    throw (Error) cause;
                else
                    throw new RuntimeException(ite);
            } catch (IllegalAccessException ie) {
            }
        }
        return supported;
    }

    /**
     * Calls the reflective setRecordingHint on mCameraParams (true for video, false for photo);
     * does nothing when the method is not available.
     */
    private void refSetRecordingHint(boolean toggle) {
        if (DRApp.setRecordingHint != null) {
            try {
                DRApp.setRecordingHint.invoke(mCameraParams, toggle);
            } catch (InvocationTargetException ite) {
                final Throwable cause = ite.getCause();
                if (cause instanceof RuntimeException)
                    throw (RuntimeException) cause;
                else if (cause instanceof Error)
                    throw (Error) cause;
                else
                    throw new RuntimeException(ite);
            } catch (IllegalAccessException ie) {
                Helper.writeDebug("setRecordingHint error: " + ie.getMessage());
            }
        }
    }

    /**
     * Same reflective pattern for video stabilization on mCameraParams; setVideoCameraParams
     * catches anything it throws.
     */
    private void refSetVideoStabilization(boolean toggle) {
        if (DRApp.setVideoStabilization != null) {
            Helper.writeDebug("refSetVideoStabilization: " + toggle);
            try {
                DRApp.setVideoStabilization.invoke(mCameraParams, toggle);
            } catch (InvocationTargetException ite) {
                final Throwable cause = ite.getCause();
                if (cause instanceof RuntimeException)
                    throw (RuntimeException) cause;
                else if (cause instanceof Error)
                    throw (Error) cause;
                else
                    throw new RuntimeException(ite);
            } catch (IllegalAccessException ie) {
                Helper.writeDebug("refSetVideoStabilization error: " + ie.getMessage());
            }
        }
    }

    /**
     * Calls the reflective shutter-sound method on mCamera and returns its boolean result, or
     * false when the method is not available or access fails; openCamera logs a false result.
     */
    private boolean refEnableShutterSound(boolean toggle) {
        boolean enabled = false;
        if (DRApp.enableShutterSound != null) {
            Helper.writeDebug("refEnableShutterSound: " + toggle);
            try {
                enabled = (Boolean) DRApp.enableShutterSound.invoke(mCamera, toggle);
            } catch (RuntimeException re) {
            } catch (InvocationTargetException ite) {
                final Throwable cause = ite.getCause();
                if (cause instanceof RuntimeException)
                    throw (RuntimeException) cause;
                else if (cause instanceof Error)
                    throw (Error) cause;
                else
                    throw new RuntimeException(ite);
            } catch (IllegalAccessException ie) {
                Helper.writeDebug("enableShutterSound error: " + ie.getMessage());
                enabled = false;
            }
        }
        return enabled;
    }
}
