/*
 * Runs the device camera through the android.hardware.Camera API and a MediaRecorder to take timed
 * photos and record video clips in sets. Each saved file goes either to a plain path or to a
 * document-tree location, gets a database row, and may start an upload, a location lookup or a
 * media scan. initializeCamera sets up photo parameters and the preview. Video starts through
 * startVideoCapture, which calls initializeVideo, which in turn calls initializeVideoQuality to
 * apply video parameters and unlock the camera; then come prepare and start. stopVideoRecording
 * finishes and stores the clip, and releaseMediaRecorder locks the camera again. The fields
 * camera, cameraParams, secondChance and the per-sample series strings are shared across these
 * paths, and numbered handler messages schedule timed photos and the maximum clip length.
 */
package app.camera;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaActionSound;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.taldevio.activities.Voyager;
import com.taldevio.lib.DRApp;
import com.taldevio.services.UploadService;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ads3.Analytics;
import app.ads3.LabelCodes;
import app.ads3.ResourceIds;

import app.storage.LocationLookupThread;
import app.storage.SubtitleWriter;

import app.util.AppUtils;
import app.util.EventLogger;
import app.util.FormatUtils;
import app.util.GeoUtils;
import app.util.MediaFiles;
import app.util.StorageManager;
import app.util.UiHelper;
import app.util.UploadHelper;

import androidx.documentfile.provider.DocumentFile;

/**
 * Holds at most one open Camera and one MediaRecorder. The start and stop paths tear these down
 * and rebuild them through releaseMediaRecorder, releaseCamera and initializeCamera instead of
 * adjusting them in place, so the public flags below are what record which mode is running between
 * calls.
 */
public class CaptureController {

    // -------------------------------------------------------------------------
    // Public fields
    // -------------------------------------------------------------------------

    public Camera camera;
    /**
     * Null while no recording is being set up. initializeVideo creates it, and only then are the
     * quality settings recomputed; releaseMediaRecorder resets it, releases it and sets it back to
     * null.
     */
    public MediaRecorder mediaRecorder;
    /**
     * Wall-clock milliseconds taken in initializeVideo before the output file and preview are set
     * up. stopVideoRecording subtracts it from the stop time to get recordedSeconds, and it is
     * stored as the row's start time.
     */
    public long videoStartTime;
    /**
     * Static, so the value is shared by all instances. It is replaced only when a new video set
     * starts (mode 1), either with a timestamped name or with "Tempvideos".
     */
    public static String tempVideoFolderName = "";
    /**
     * Set by startPhotoCapture to the set's timestamped folder or to "Photos", and emptied by
     * stopPhotoCapture.
     */
    public static String photoFolderName = "";
    /**
     * Static and rebuilt on each initializeVideo from videoId, the current position and
     * fileExtension. stopVideoRecording reads it for the database row, the upload check and
     * notifyDro.
     */
    public static String videoFileName;

    /**
     * Passed unchanged into every stored video row. Unlike the series strings below, it is not
     * cleared when a recording starts.
     */
    public String tags = "";
    /**
     * Per-sample series for the current clip, split on ';' when the clip is stored.
     * startVideoCapture empties all of them after the recorder starts. stopVideoRecording removes
     * the final character of each before splitting and saving them.
     */
    public String speeds = "";
    public String times = "";
    public String latitudes = "";
    public String longitudes = "";
    public String altitudes = "";
    public String bearings = "";
    public String accuracies = "";
    public String notes = "";

    /**
     * Both maxSpeed and totalDistance are reset to 0 together with the series strings when a
     * recording starts.
     */
    public long maxSpeed = 0;
    public long totalDistance = 0;

    public boolean recordingActive = false;
    /**
     * Set to true at the end of each startVideoCapture. If it is false when a clip is stored, the
     * clip's uploadAllowed value is forced to 1 without running the eligibility check.
     */
    public boolean uploadEnabled = true;
    /**
     * Set to true only after autoFocus has been requested for a photo. snapPicture clears it, so a
     * focus callback that arrives after the picture was already taken does nothing.
     */
    public boolean photoPending = false;

    /**
     * Both start at 0. initializeCamera will not open the camera until both are non-zero.
     * determinePreviewSize then replaces them with the supported size it picks, or with 640x480.
     */
    public int previewWidth = 0;
    public int previewHeight = 0;
    /**
     * Set after the first determinePreviewSize call, so later camera reopenings keep the fitted
     * preview size instead of fitting it again.
     */
    public boolean previewSizeDetermined = false;
    /**
     * Gates rescueVideo. After a photo is saved, it also decides whether video capture resumes or
     * only the photo preview restarts.
     */
    public boolean rescueEnabled = false;
    public boolean recordingMode = false;
    /**
     * True from a successful mediaRecorder.start until stopVideoRecording runs. While it is true,
     * startVideoCapture skips recorder setup entirely.
     */
    public boolean videoActive = false;
    /**
     * While true, restartVideoCapture takes a photo instead of restarting video. It is cleared
     * after each saved photo and by stopPhotoCapture.
     */
    public boolean photoActive = false;
    public boolean captureLocked = false;
    public boolean busy = false;
    /**
     * True while one retry is still allowed. The first failure sets it to false and retries; the
     * next failure sets it back to true and reports the error. While it is false, applyVideoParams
     * follows camera_mode_fallback, initializeVideo skips CamcorderProfile, and audio may be
     * dropped.
     */
    public boolean secondChance = true;
    /**
     * Reason code of the most recent stopVideoRecording call that got past mediaRecorder.stop().
     * It stays -1 until then.
     */
    public int lastStopReason = -1;

    // -------------------------------------------------------------------------
    // Private fields
    // -------------------------------------------------------------------------

    private final DRApp app;
    private final Context context;
    /**
     * Settings are read from here when each call runs rather than cached, so a changed preference
     * takes effect on the next capture or camera setup.
     */
    private final SharedPreferences prefs;
    /**
     * Receives the numbered messages posted here. The stop paths remove messages by the same
     * numbers, so sender and receiver must agree on them.
     */
    private final Handler handler;

    /**
     * Built once from the first parameter set read in initializeCamera, then reused for every
     * later camera opening.
     */
    private CameraCapabilityPrefs paramsHelper;
    /**
     * The working parameter set that the apply helpers edit and that camera.setParameters commits.
     * initializeVideoQuality, initializeCamera and snapFocusedPicture each reload it from the
     * camera.
     */
    private Camera.Parameters cameraParams;
    private Camera.Parameters savedCameraParams;
    /**
     * Created only when DRApp.deviceType equals 8. Each play call checks it for null first, so on
     * other devices no start, stop or shutter sound is played from here.
     */
    private MediaActionSound shutterSound;

    // Rescue
    private CountDownTimer rescueTimer = null;
    private Ringtone rescueRingtone = null;
    /**
     * Time of the last accepted rescue. rescueVideo ignores any event within 5000 ms of it and
     * updates it only when it accepts an event.
     */
    private long lastRescueTime = 0;

    // Video state
    private String videoFilePath;
    /**
     * Path of the .srt file next to the clip, using the same base name; SubtitleWriter receives
     * it.
     */
    private String subtitlePath;
    private String tempVideoFolder;
    private String videosFolder;
    /**
     * Set number drawn from the database for the current video set. Only mode 1 draws a new one,
     * so clips restarted with mode 2 share it.
     */
    private int videoId;
    private int recordedSeconds;
    /**
     * Set by initializeVideoQuality for profile qualities, or by initializeVideo's manual branch.
     * When setProfile is used, the value from initializeVideoQuality stays in place.
     */
    private String fileExtension;
    private String qualityLabel;
    private int frameRate;
    private int videoBitrate;
    private int fileFormat;
    private int videoCodec;
    private int videoWidth;
    private int videoHeight;
    /**
     * Size as "WIDTHxHEIGHT", taken from preferences for quality -1 or built from the profile
     * otherwise. getRealResolution swaps the two sides for portrait when the value is logged or
     * stored.
     */
    private String videoRes;
    /**
     * Photo size string from the photo_res preference. It is reloaded on each full camera setup
     * and split at the first 'x' by applyPhotoParams.
     */
    private String photoRes;
    private boolean audioEnabled;
    /**
     * Document-tree URIs, used only when StorageManager reports custom storage. With plain
     * storage, paths are used and videoUri is set to null.
     */
    private Uri tempVideoFolderUri, photoFolderUri, videoUri;
    /**
     * Write descriptor given to MediaRecorder for document storage. It stays open until
     * stopVideoRecording closes it after the clip is stored.
     */
    private ParcelFileDescriptor parcelFd;

    // Photo state
    private String photoFolder;
    /**
     * Photo set number drawn by startPhotoCapture. Every picture in the set uses it as the base of
     * its file name.
     */
    private int photoId;

    // Capture tracking
    private boolean continuousAutoFocus = false;
    /**
     * True from takePicture until pictureCallback runs. releaseCamera sleeps for one second if it
     * finds this flag set.
     */
    private boolean photoInProgress = false;
    /**
     * Counts clips within a set and is passed to the upload eligibility check. Once
     * stopVideoCapture sets it to 101010, stopVideoRecording stops incrementing it.
     */
    private int videoSequence = 0;
    private int photoSequence = 0;
    /**
     * Lets snapPicture swallow one takePicture failure without reporting it. It is reset to true
     * after each saved photo and after a reported failure.
     */
    private boolean recoveryPending = true;

    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------

    public CaptureController(DRApp app, Context context, Handler handler) {
        this.app = app;
        this.context = context;
        this.handler = handler;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        app.loadCameraModes();

        // MediaActionSound is used to play the start, stop and shutter sounds manually, and only
        // on this device type.
        if (DRApp.deviceType == 8) {
            shutterSound = new MediaActionSound();
        }
    }

    // -------------------------------------------------------------------------
    // Parameter helpers
    // -------------------------------------------------------------------------

    private void applyCommonParams(boolean allParams) {
        // Copies the overrides stored in app.cameraModeParams for the current camera_mode onto
        // cameraParams. The "auto" mode returns before anything is changed, and a stored value of
        // "no" leaves the camera's own setting in place. Passing allParams=false skips only the
        // scene mode, which is what the "noscene" fallback uses.
        AppUtils.log("setCommonCameraParams: " + allParams);
        String cameraMode = prefs.getString("camera_mode", Voyager.defCameraMode);
        String log = "setCommonCameraParams " + cameraMode + ": ";
        if (cameraMode.equals("auto")) return;
        if (allParams) {
            String sceneMode = app.cameraModeParams.get(cameraMode).get("scene_mode");
            if (!sceneMode.equals("no")) cameraParams.setSceneMode(sceneMode);
            log += "scene=" + sceneMode + ", ";
        }
        String whiteBalance = app.cameraModeParams.get(cameraMode).get("white_balance");
        if (!whiteBalance.equals("no")) cameraParams.setWhiteBalance(whiteBalance);
        log += "white_balance=" + whiteBalance + ", ";
        // Exposure is stored as text and parsed to an integer compensation step; for example "-1"
        // becomes setExposureCompensation(-1). Text that is not a number throws
        // NumberFormatException to the caller.
        String exposureCompensation = app.cameraModeParams.get(cameraMode).get("exposure");
        if (!exposureCompensation.equals("no"))
            cameraParams.setExposureCompensation(Integer.parseInt(exposureCompensation));
        log += "exposure_compensation=" + exposureCompensation + ", ";
        String antibandingMode = app.cameraModeParams.get(cameraMode).get("antibanding");
        if (!antibandingMode.equals("no")) cameraParams.setAntibanding(antibandingMode);
        log += "antibanding=" + antibandingMode;
        AppUtils.log(log);
    }

    /**
     * Writes the current position into the EXIF GPS fields of cameraParams. A position of exactly
     * 0,0 counts as no fix and leaves those fields untouched.
     */
    private void applyGpsExif() {
        if (app.latitude == 0 && app.longitude == 0) return;
        String altitudeStr = app.altitude;
        double altitude;
        // app.altitude is text: "-" or text that does not parse becomes altitude 0.
        if (altitudeStr.equals("-")) altitude = 0;
        else {
            try {
                altitude = Double.parseDouble(altitudeStr);
            } catch (NumberFormatException e) {
                altitude = 0;
            }
        }
        // The timestamp is the current time in seconds plus app.sampleCount; for example, 1000 s
        // with a sampleCount of 3 gives 1003.
        long time = System.currentTimeMillis() / 1000 + app.sampleCount;
        AppUtils.log("setGpsExifParams: " + app.status + ", " + time + ", " + app.latitude + ", " + app.longitude + ", " + altitude);
        cameraParams.setGpsProcessingMethod(app.status);
        cameraParams.setGpsTimestamp(time);
        cameraParams.setGpsLatitude(app.latitude);
        cameraParams.setGpsLongitude(app.longitude);
        cameraParams.setGpsAltitude(altitude);
    }

    /**
     * Tags the recording with latitude and longitude, narrowed to float. MediaRecorder accepts
     * this only before prepare(), which is where initializeVideo calls it. An out-of-range value
     * throws IllegalArgumentException, which is only logged.
     */
    private void applyVideoLocation() {
        if (app.latitude == 0 && app.longitude == 0) return;
        try {
            mediaRecorder.setLocation((float) app.latitude, (float) app.longitude);
        } catch (IllegalArgumentException e) {
            AppUtils.log("setGpsVideoLocation exception: " + e.getMessage());
        }
    }

    /**
     * When aOCheck is true, the preview is also set to the fitted previewWidth by previewHeight,
     * falling back to the photo size if that throws. When it is false, the preview size is left
     * alone; initializeCamera uses that form for its second attempt.
     */
    private void applyPhotoParams(boolean aOCheck) {
        AppUtils.log("setPhotoCameraParams: " + aOCheck);
        cameraParams.setPictureFormat(ImageFormat.JPEG);
        cameraParams.setRecordingHint(false);
        // Splits at the first 'x', so "1920x1080" gives width 1920 and height 1080. A value
        // without 'x' makes substring throw, and initializeCamera's outer catch then releases the
        // camera.
        int split = photoRes.indexOf('x');
        int pictureWidth = Integer.parseInt(photoRes.substring(0, split));
        int pictureHeight = Integer.parseInt(photoRes.substring(split + 1));
        if (aOCheck) {
            try {
                AppUtils.log("camera previewSize (" + previewWidth + "x" + previewHeight + ")");
                cameraParams.setPreviewSize(previewWidth, previewHeight);
            } catch (Exception e) {
                AppUtils.log("camera previewSize as pictureSize: " + pictureWidth + "x" + pictureHeight);
                cameraParams.setPreviewSize(pictureWidth, pictureHeight);
            }
        }
        AppUtils.log("camera pictureSize (" + pictureWidth + "x" + pictureHeight + ")");
        cameraParams.setPictureSize(pictureWidth, pictureHeight);
        cameraParams.set("jpeg-quality", 90);
        applyCommonParams(true);
    }

    /**
     * aOCheck decides whether the preview is resized to the video size. migCheck makes each focus
     * mode apply only if the camera lists it as supported. initializeVideoQuality tries
     * (true,false), (false,false), (true,true) and (false,true) in that order until setParameters
     * accepts one. The only explicit throw is the "stop" fallback.
     */
    private void applyVideoParams(boolean aOCheck, boolean migCheck) throws Exception {
        AppUtils.log("setVideoCameraParams: " + aOCheck + ", " + migCheck);
        cameraParams.setRecordingHint(true);

        // Set the samsung HD mode params
        boolean highResMode = prefs.getBoolean("video_samsung_highres", Voyager.defVideoSamsungHighres);
        // cam_mode 1 is requested only for frame heights above 480 and only when the high-res
        // preference is on.
        if ((videoHeight > 480) && highResMode) {
            AppUtils.log("initializeVideo Samsung HD mode");
            cameraParams.set("cam_mode", 1);
        }

        if (aOCheck) {
            try {
                AppUtils.log("initializeVideo setPreviewSize res: " + videoWidth + "x" + videoHeight);
                // If the video size is rejected as a preview size, the fitted preview size is used
                // instead.
                cameraParams.setPreviewSize(videoWidth, videoHeight);
            } catch (Exception e) {
                AppUtils.log("initializeVideo setPreviewSize sup: " + previewWidth + "x" + previewHeight);
                cameraParams.setPreviewSize(previewWidth, previewHeight);
            }
        }

        // use the last supported preview fps range
        List<int[]> frameRateRanges = cameraParams.getSupportedPreviewFpsRange();
        // Takes the final listed range. For example, ranges [15000,15000] and [7000,30000] give
        // 7000 to 30000, in frames per second times 1000.
        int[] lastRange = frameRateRanges.get(frameRateRanges.size() - 1);
        cameraParams.setPreviewFpsRange(lastRange[0], lastRange[1]);
        AppUtils.log("initializeVideo setPreviewFpsRange: " + lastRange[0] + ", " + lastRange[1]);

        String videoFocusMode = prefs.getString("video_focus", Voyager.defVideoFocus);

        // Reset on every attempt, so it ends up true only when "cont_auto" is actually applied.
        // startVideoCapture checks it to request one autofocus. A focus value that matches none of
        // the listed ones leaves the focus mode unchanged.
        continuousAutoFocus = false;
        if (videoFocusMode.equals("edof")) {
            if (!migCheck || CameraCapabilityPrefs.isModeSupported(Camera.Parameters.FOCUS_MODE_EDOF, cameraParams.getSupportedFocusModes())) {
                cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_EDOF);
                AppUtils.log("initializeVideo setFocusMode: " + videoFocusMode);
            }
        } else if (videoFocusMode.equals("fixed")) {
            if (!migCheck || CameraCapabilityPrefs.isModeSupported(Camera.Parameters.FOCUS_MODE_FIXED, cameraParams.getSupportedFocusModes())) {
                cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                AppUtils.log("initializeVideo setFocusMode: " + videoFocusMode);
            }
        } else if (videoFocusMode.equals("auto")) {
            if (!migCheck || CameraCapabilityPrefs.isModeSupported(Camera.Parameters.FOCUS_MODE_AUTO, cameraParams.getSupportedFocusModes())) {
                cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                AppUtils.log("initializeVideo setFocusMode: " + videoFocusMode);
            }
        } else if (videoFocusMode.equals("infinity")) {
            if (!migCheck || CameraCapabilityPrefs.isModeSupported(Camera.Parameters.FOCUS_MODE_INFINITY, cameraParams.getSupportedFocusModes())) {
                cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                AppUtils.log("initializeVideo setFocusMode: " + videoFocusMode);
            }
        } else if (videoFocusMode.equals("cont")) {
            if (!migCheck || CameraCapabilityPrefs.isModeSupported(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, cameraParams.getSupportedFocusModes())) {
                cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                AppUtils.log("initializeVideo setFocusMode: " + videoFocusMode);
            }
        }
        else if (videoFocusMode.equals("cont_auto")) {
            if (!migCheck || CameraCapabilityPrefs.isModeSupported(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, cameraParams.getSupportedFocusModes())) {
                cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                continuousAutoFocus = true;
                AppUtils.log("initializeVideo setFocusMode: " + videoFocusMode);
            }
        }

        // On the first attempt, all camera-mode overrides apply. On the retry,
        // camera_mode_fallback decides: "continue" skips them, "noscene" applies all but the scene
        // mode, "stop" throws, and any other value applies nothing.
        if (secondChance) {
            applyCommonParams(true);
        }
        else {
            String errorFallback = prefs.getString("camera_mode_fallback", Voyager.defCameraModeFallback);
            if (errorFallback.equals("continue")) {
                AppUtils.log("setCommonCameraParams skipped");
            }
            else if (errorFallback.equals("noscene")) {
                applyCommonParams(false);
            }
            else if (errorFallback.equals("stop")) {
                throw new Exception("camera params stopped by user option");
            }
        }

        // A failure to enable stabilization is logged and recording setup continues without it.
        boolean videoStabilization = prefs.getBoolean("video_stabilization", Voyager.defVideoStabilization);
        if (videoStabilization) {
            try {
                cameraParams.setVideoStabilization(true);
            } catch (Exception e) {
                AppUtils.log("video stabilization failed");
            }
        }

        AppUtils.log("initializeVideo flash off");
        cameraParams.setFlashMode("off");
    }

    /**
     * Replaces the requested previewWidth and previewHeight with the size paramsHelper picks from
     * the supported list. It uses 640x480 when no size is picked or the query throws, then logs
     * the list and the choice under the device model. paramName stays empty only if the query
     * throws, which switches the event to defaultPreviewSize.
     */
    private void determinePreviewSize() {
        AppUtils.log("determinePreviewSize");
        String paramName = "";
        String paramValue = "";
        try {
            List<Camera.Size> sizes = cameraParams.getSupportedPreviewSizes();
            paramName = "supportedPreviewSize";
            for (int i = 0; i < sizes.size(); i++) {
                Camera.Size size = sizes.get(i);
                paramValue += size.width + "x" + size.height + ", ";
            }
            // Trims the trailing ", ". An empty size list makes substring throw here, which leads
            // to the 640x480 default in the catch.
            AppUtils.log("supported preview sizes: " + paramValue.substring(0, paramValue.length() - 2));
            Camera.Size size = paramsHelper.getOptimalPreviewSize(sizes, previewWidth, previewHeight);
            if (size != null) {
                previewWidth = size.width;
                previewHeight = size.height;
            }
            else {
                AppUtils.log("optimal preview size not found, using default");
                previewWidth = 640;
                previewHeight = 480;
            }
            paramValue += "optimal: " + previewWidth + "x" + previewHeight;
        } catch (Exception e) {
            AppUtils.log("getSupportedPreviewSizes failed: " + e.getMessage());
            previewWidth = 640;
            previewHeight = 480;
        }

        if (paramName.length() == 0) {
            paramName = "defaultPreviewSize";
            paramValue = 640 + "x" + 480;
        }
        Map<String, String> events = new HashMap<String, String>();
        events.put(Build.MODEL, paramValue);
        EventLogger.logEvent(paramName, events);
    }

    /**
     * Returns the rotation in degrees: display=true gives the value for setDisplayOrientation,
     * false gives the value for the JPEG rotation and the recorder hint. The device rotation comes
     * from app.zoomLevel (0..3 gives 0, 90, 180 or 270) in foreground display-rotation mode;
     * otherwise it comes from the orientation preference, or from gravity when the preference is
     * "auto". It is then combined with the sensor's mounting angle from CameraInfo.
     */
    private int getOrientationDegrees(boolean display) {
        String cameraOrientation = prefs.getString("orientation", Voyager.defOrientation);
        // "ext_rev" returns a fixed 180 regardless of the sensor angle or which way the camera
        // faces.
        if (cameraOrientation.equals("ext_rev")) {
            AppUtils.log("getOrientationDegrees reverse external camera");
            return 180;
        }
        int orientationDegs = 0;
        String log = "";
        String log1 = "";

        if (!DRApp.backgroundMode && DRApp.useDisplayRotation) {
            switch (app.zoomLevel) {
                case 0:
                    orientationDegs = 0;
                    break;
                case 1:
                    orientationDegs = 90;
                    break;
                case 2:
                    orientationDegs = 180;
                    break;
                case 3:
                    orientationDegs = 270;
                    break;
            }
        }
        else {
            boolean natural = prefs.getBoolean("natural_orientation_port", true);
            log1 = ", " + natural;
            if (cameraOrientation.equals("auto")) {
                // A larger y than x gravity component means portrait, and the sign of y picks 0 or
                // 180; otherwise the sign of x picks 90 or 270. For example, gravity (1.2, 9.6)
                // gives portrait and 0.
                float gx = app.gravity[0], gy = app.gravity[1];
                float avx = Math.abs(gx);
                float avy = Math.abs(gy);
                if (avx < avy) { // portrait
                    if (gy > 0) orientationDegs = 0;
                    else orientationDegs = 180;
                } else { // landscape
                    if (gx > 0) orientationDegs = 90;
                    else orientationDegs = 270;
                }
            } else if (cameraOrientation.equals("port")) {
                // With natural_orientation_port false, each fixed preference gets 90 degrees less,
                // wrapping around: port 0 becomes 270, port_rev 180 becomes 90, land 90 becomes 0,
                // land_rev 270 becomes 180.
                if (natural) orientationDegs = 0;
                else orientationDegs = 270;
            } else if (cameraOrientation.equals("port_rev")) {
                if (natural) orientationDegs = 180;
                else orientationDegs = 90;
            } else if (cameraOrientation.equals("land")) {
                if (natural) orientationDegs = 90;
                else orientationDegs = 0;
            } else if (cameraOrientation.equals("land_rev")) {
                if (natural) orientationDegs = 270;
                else orientationDegs = 180;
            }
        }

        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(app.cameraId, camInfo);
            int result;
            if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                log = " front";
                // Front camera: sensor plus device rotation. For example, sensor 270 and device 0
                // give 270; for the display, (360-270)%360 gives 90 to undo the mirroring.
                result = (camInfo.orientation + orientationDegs) % 360;
                if (display) {
                    // compensate the mirror
                    result = (360 - result) % 360;
                    log += " display";
                }
            } else { // back-facing
                log = " back";
                // Back camera: sensor minus device rotation, kept positive. For example, sensor 90
                // and device 270 give (90-270+360)%360 = 180.
                result = (camInfo.orientation - orientationDegs + 360) % 360;
            }
            AppUtils.log("camera " + app.cameraId + log + " getOrientationDegrees: " + camInfo.orientation + ", " + orientationDegs + ", " + result + log1);
            return result;
        } catch (RuntimeException e) {
            AppUtils.log("getOrientationDegrees getCameraInfo exception: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Swaps "AxB" to "BxA" when the device is judged to be in portrait, so "1920x1080" becomes
     * "1080x1920"; landscape values come back unchanged. Portrait is decided like the device
     * rotation in getOrientationDegrees. The external orientations count as landscape, and an
     * unknown preference leaves the value unswapped.
     */
    private String getRealResolution(String pref) {
        boolean portrait = false;
        String log = "";
        String orientationPref = "";

        boolean natural = prefs.getBoolean("natural_orientation_port", true);
        if (!DRApp.backgroundMode && DRApp.useDisplayRotation) {
            switch (app.zoomLevel) {
                case 0: portrait = natural; break;
                case 1: portrait = !natural; break;
                case 2: portrait = natural; break;
                case 3: portrait = !natural; break;
            }
            log = "getRealRes " + app.zoomLevel + ", " + natural + "|" + portrait;
        } else {
            orientationPref = prefs.getString("orientation", Voyager.defOrientation);
            if (orientationPref.equals("auto")) {
                float ax, ay;
                // When the natural orientation is not portrait, the two gravity axes trade places
                // before the comparison.
                if (natural) { ax = Math.abs(app.gravity[0]); ay = Math.abs(app.gravity[1]); }
                else { ax = Math.abs(app.gravity[1]); ay = Math.abs(app.gravity[0]); }
                portrait = ax < ay;
                log = "getRealRes " + ax + ", " + ay + ", " + natural + "|" + portrait;
            } else if (orientationPref.equals("port") || orientationPref.equals("port_rev")) {
                portrait = true;
                log = "getRealRes pref orientation portrait";
            } else if (orientationPref.equals("land") || orientationPref.equals("land_rev")) {
                portrait = false;
                log = "getRealRes pref orientation landscape";
            } else if (orientationPref.equals("ext") || orientationPref.equals("ext_rev")) {
                portrait = false;
                log = "getRealRes pref orientation external landscape";
            }
        }

        if (portrait) {
            // Splits at the first 'x'. A value without 'x' makes substring throw to the caller.
            int split = pref.indexOf('x');
            String shortSide = pref.substring(0, split);
            String longSide = pref.substring(split + 1);
            pref = longSide + "x" + shortSide;
        }
        if (log.length() > 0) AppUtils.log(log);
        return pref;
    }

    // -------------------------------------------------------------------------
    // Video initialization
    // -------------------------------------------------------------------------

    private boolean initializeVideo() {
        // Configures mediaRecorder in the order it requires: camera, sources, profile or format
        // and encoders, output file, preview surface, listeners, orientation hint and location,
        // then prepare(). Any failure returns false, and startVideoCapture then releases the
        // recorder and may retry once. A recorder that was only reset keeps the quality settings
        // computed earlier.
        AppUtils.log("initializeVideo");

        int quality = 0;
        try {
            if (mediaRecorder == null) {
                AppUtils.log("initialize MediaRecorder");
                try {
                    mediaRecorder = new MediaRecorder();
                } catch (RuntimeException e) {
                    AppUtils.log("mediaRecorder initialization failed: " + e.getMessage());
                    return false;
                }
                // initializeVideoQuality also opens the camera if needed, applies the video
                // parameters and unlocks the camera, which setCamera below depends on.
                boolean initializedQuality = initializeVideoQuality();
                if (!initializedQuality) {
                    AppUtils.log("initializeVideoQuality failed");
                    return false;
                }
            }

            mediaRecorder.setCamera(camera);

            // set audio recording params
            boolean audioPinned = false;
            // Without RECORD_AUDIO permission, audio is off whatever the preferences say, and
            // setAudioSource is never called.
            boolean micPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            if (!micPermission) {
                AppUtils.log("audio recording permission denied");
                audioEnabled = false;
            } else {
                String videoSound = prefs.getString("video_sound2", Voyager.defVideoSound);
                // audioPinned is the value passed to updateMicIcon: it follows app.micEnabled when
                // app.flashEnabled is set, and otherwise depends on whether video_sound2 is "bg".
                // audioEnabled uses audioPinned in background mode and app.micEnabled in the
                // foreground.
                audioPinned = app.flashEnabled ? app.micEnabled : videoSound.equals("bg");
                audioEnabled = DRApp.backgroundMode ? audioPinned : app.micEnabled;

                AppUtils.log("initializeVideo microphone: " + videoSound + ", " + app.flashEnabled + ", " + app.micEnabled);

                if (!secondChance && prefs.getBoolean("video_sound_fallback", Voyager.defVideoSoundFallback)) {
                    AppUtils.log("retrying without sound");
                    audioEnabled = false;
                }
            }

            // The sources must be set before setProfile or setOutputFormat below. With audio off,
            // the recorder captures video only.
            if (audioEnabled) {
                AppUtils.log("initializeVideo setAudioSource");
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            }
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            // update the microphone status
            if (DRApp.backgroundMode) {
                if (app.bckgrService != null) {
                    app.bckgrService.updateMicIcon(audioPinned);
                }
            } else {
                Intent intent = new Intent("localbroadcast.mic_status");
                intent.putExtra("status", app.micEnabled);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            // On the first attempt, the quality preference (overheat_quality while app.uploading)
            // selects a CamcorderProfile. Without audio, the matching TIME_LAPSE profile is used,
            // since setProfile does not set audio for those. LOW and HIGH have no such variant and
            // fall through to manual setup, as do quality -1 and any value not listed.
            boolean successful = false;
            if (secondChance) {
                if (app.uploading) {
                    String overheatQuality = prefs.getString("overheat_quality", Voyager.defOverheatQuality);
                    quality = Integer.parseInt(overheatQuality);
                } else {
                    String videoQuality = prefs.getString("video_quality", Voyager.defVideoQuality);
                    quality = Integer.parseInt(videoQuality);
                }

                switch (quality) {
                    case CamcorderProfile.QUALITY_LOW:
                        if (audioEnabled) {
                            mediaRecorder.setProfile(CamcorderProfile.get(app.cameraId, CamcorderProfile.QUALITY_LOW));
                            successful = true;
                        }
                        break;
                    case CamcorderProfile.QUALITY_HIGH:
                        if (audioEnabled) {
                            mediaRecorder.setProfile(CamcorderProfile.get(app.cameraId, CamcorderProfile.QUALITY_HIGH));
                            successful = true;
                        }
                        break;
                    case CamcorderProfile.QUALITY_QCIF:
                        if (audioEnabled) {
                            mediaRecorder.setProfile(CamcorderProfile.get(app.cameraId, CamcorderProfile.QUALITY_QCIF));
                            successful = true;
                        }
                        else {
                            mediaRecorder.setProfile(CamcorderProfile.get(app.cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_QCIF));
                            successful = true;
                        }
                        break;
                    case CamcorderProfile.QUALITY_CIF:
                        if (audioEnabled) {
                            mediaRecorder.setProfile(CamcorderProfile.get(app.cameraId, CamcorderProfile.QUALITY_CIF));
                            successful = true;
                        }
                        else {
                            mediaRecorder.setProfile(CamcorderProfile.get(app.cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_CIF));
                            successful = true;
                        }
                        break;
                    case CamcorderProfile.QUALITY_480P:
                        if (audioEnabled) {
                            mediaRecorder.setProfile(CamcorderProfile.get(app.cameraId, CamcorderProfile.QUALITY_480P));
                            successful = true;
                        }
                        else {
                            mediaRecorder.setProfile(CamcorderProfile.get(app.cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_480P));
                            successful = true;
                        }
                        break;
                    case CamcorderProfile.QUALITY_720P:
                        if (audioEnabled) {
                            mediaRecorder.setProfile(CamcorderProfile.get(app.cameraId, CamcorderProfile.QUALITY_720P));
                            successful = true;
                        }
                        else {
                            mediaRecorder.setProfile(CamcorderProfile.get(app.cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_720P));
                            successful = true;
                        }
                        break;
                    case CamcorderProfile.QUALITY_1080P:
                        if (audioEnabled) {
                            mediaRecorder.setProfile(CamcorderProfile.get(app.cameraId, CamcorderProfile.QUALITY_1080P));
                            successful = true;
                        }
                        else {
                            mediaRecorder.setProfile(CamcorderProfile.get(app.cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_1080P));
                            successful = true;
                        }
                        break;
                    case CamcorderProfile.QUALITY_QVGA:
                        if (audioEnabled) {
                            mediaRecorder.setProfile(CamcorderProfile.get(app.cameraId, CamcorderProfile.QUALITY_QVGA));
                            successful = true;
                        }
                        else {
                            mediaRecorder.setProfile(CamcorderProfile.get(app.cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_QVGA));
                            successful = true;
                        }
                        break;
                    case CamcorderProfile.QUALITY_2160P:
                        if (audioEnabled) {
                            mediaRecorder.setProfile(CamcorderProfile.get(app.cameraId, CamcorderProfile.QUALITY_2160P));
                            successful = true;
                        }
                        else {
                            mediaRecorder.setProfile(CamcorderProfile.get(app.cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_2160P));
                            successful = true;
                        }
                        break;
                }
            }
            else AppUtils.log("initializeVideo setProfile could not be used ");

            // can't use CamcorderProfile, setting the parameters manually
            if (!successful) {
                // fileFormat 1 selects 3GPP, and any other value selects MPEG-4. Frame rate, size,
                // bitrate and codec come from initializeVideoQuality; the audio settings are
                // copied from app.profileQvga.
                if (fileFormat == 1) {
                    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    fileExtension = ".3gpp";
                } else {
                    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    fileExtension = ".mp4";
                }

                mediaRecorder.setVideoFrameRate(frameRate);
                mediaRecorder.setVideoSize(videoWidth, videoHeight);
                mediaRecorder.setVideoEncodingBitRate(videoBitrate);
                mediaRecorder.setVideoEncoder(videoCodec);

                if (audioEnabled) {
                    AppUtils.log("initializeVideo audio params: " + app.profileQvga.audioBitRate + ", " + app.profileQvga.audioChannels + ", " + app.profileQvga.audioSampleRate + ", " + app.profileQvga.audioCodec);
                    mediaRecorder.setAudioEncodingBitRate(app.profileQvga.audioBitRate);
                    mediaRecorder.setAudioChannels(app.profileQvga.audioChannels);
                    mediaRecorder.setAudioSamplingRate(app.profileQvga.audioSampleRate);
                    mediaRecorder.setAudioEncoder(app.profileQvga.audioCodec);
                }
            }
        } catch (Exception e) {
            AppUtils.log("initializeVideo error: " + e.toString() + " " + e.getMessage());
            return false;
        }

        // Taken before the file and preview setup below and before start(), so recordedSeconds
        // also counts that setup time.
        videoStartTime = System.currentTimeMillis();

        // setup files
        String videoBaseName = MediaFiles.buildNameWithLocation(videoId, app.latitude, app.longitude);
        videoFileName = videoBaseName + fileExtension;
        videoFilePath = tempVideoFolder + "/" + videoFileName;
        subtitlePath = tempVideoFolder + "/" + videoBaseName + ".srt";

        // Plain storage writes to a path. Custom storage creates a document in tempVideoFolderUri
        // and passes its write descriptor to the recorder. A null descriptor or any exception
        // returns false.
        if (!StorageManager.getInstance().isCustomStorage()) {
            mediaRecorder.setOutputFile(videoFilePath);
            videoUri = null;
        } else {
            try {
                String type;
                if (fileExtension.equals(".3gpp")) type = "video/3gpp";
                else type = "video/mp4";
                videoUri = StorageManager.getInstance().createDocument(tempVideoFolderUri, type, videoBaseName);
                parcelFd = context.getContentResolver().openFileDescriptor(videoUri, "w");
                if (parcelFd == null) {
                    AppUtils.log("initializeVideo parcelFileDescriptor null");
                    return false;
                }
                FileDescriptor fileDescriptor = parcelFd.getFileDescriptor();
                if (fileDescriptor == null) {
                    AppUtils.log("initializeVideo fileDescriptor null");
                    return false;
                }
                mediaRecorder.setOutputFile(fileDescriptor);
            } catch (Exception e) {
                AppUtils.log("initializeVideo file descriptor error: " + e.getMessage());
                e.printStackTrace();
                return false;
            }
        }

        // assign the previewDisplay
        try {
            // setPreviewDisplay is tried three times with 700 ms sleeps in between, blocking the
            // calling thread for up to about 1.4 s before returning false.
            mediaRecorder.setPreviewDisplay(app.surfaceHolder.getSurface());
        } catch (Exception e) {
            AppUtils.log("waiting for setPreviewDisplay...");
            try {
                Thread.sleep(700);
            } catch (InterruptedException ie) {
            }
            try {
                mediaRecorder.setPreviewDisplay(app.surfaceHolder.getSurface());
            } catch (Exception e1) {
                // try again
                AppUtils.log("still waiting...");
                try {
                    Thread.sleep(700);
                } catch (InterruptedException ie) {
                }
                try {
                    mediaRecorder.setPreviewDisplay(app.surfaceHolder.getSurface());
                } catch (Exception e2) {
                    AppUtils.log("initializeVideo setPreviewDisplay error: " + e2.getMessage());
                    return false;
                }
            }
        }

        // logging
        String videoLength = prefs.getString("video_length", Voyager.defVideoLength);
        String videoCodecString = AppUtils.lookupLabel("" + videoCodec, LabelCodes.codecKeys, LabelCodes.codecValues);
        AppUtils.log(qualityLabel + " video file (" + getRealResolution(videoRes) + ", " + videoCodecString + ", " + frameRate + ", " + videoBitrate + ", " + videoLength + "): " + videoFilePath);

        // The listeners are attached on every setup because stopVideoRecording detaches them.
        mediaRecorder.setOnErrorListener(recorderErrorListener);
        mediaRecorder.setOnInfoListener(recorderInfoListener);

        try {
            // The "ext" orientation leaves the recorder without a rotation hint; other values use
            // the non-display degrees.
            if (!"ext".equals(prefs.getString("orientation", Voyager.defOrientation))) {
                mediaRecorder.setOrientationHint(getOrientationDegrees(false));
            }
        } catch (RuntimeException e) {
            AppUtils.log("initializeVideo setOrientationHint exception: " + e.getMessage());
        }

        applyVideoLocation();

        try {
            // If prepare() fails, this returns false, and startVideoCapture releases the recorder
            // and makes the single retry.
            mediaRecorder.prepare();
        } catch (Exception e) {
            AppUtils.log("initializeVideo prepare failed: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    // -------------------------------------------------------------------------
    // Video quality/camera initialization
    // -------------------------------------------------------------------------

    private boolean initializeVideoQuality() {
        // Resolves the video settings, then puts the camera into video mode: it stops the preview,
        // sets the display orientation, applies the video parameters with up to four combinations,
        // and unlocks the camera for MediaRecorder. Quality -1 reads every setting from
        // preferences; any other value is a CamcorderProfile quality id for app.cameraId.
        AppUtils.log("initializeVideoQuality");
        String videoQuality = prefs.getString("video_quality", Voyager.defVideoQuality);
        int quality = Integer.parseInt(videoQuality);
        // While app.uploading, overheat_quality replaces video_quality. initializeVideo's profile
        // switch follows the same rule, so the two agree.
        if (app.uploading) {
            String overheatQuality = prefs.getString("overheat_quality", Voyager.defOverheatQuality);
            quality = Integer.parseInt(overheatQuality);
        }

        if (quality == -1) { // customized parameters
            qualityLabel = AppUtils.qualityLabel(quality);

            String videoFormat = prefs.getString("video_format", Voyager.defVideoFormat);
            fileFormat = Integer.parseInt(videoFormat);

            String sVideoCodec = prefs.getString("video_codec", Voyager.defVideoCodec);
            videoCodec = Integer.parseInt(sVideoCodec);

            videoRes = prefs.getString("video_res", Voyager.defVideoRes);

            // "1280x720" gives videoWidth 1280 and videoHeight 720. A value without 'x' throws
            // here, and that throw is not caught in this method.
            int split = videoRes.indexOf('x');
            String shortSide = videoRes.substring(0, split);
            String longSide = videoRes.substring(split + 1);
            videoWidth = Integer.parseInt(shortSide);
            videoHeight = Integer.parseInt(longSide);

            String videoBitrateMode = prefs.getString("video_bitrate", Voyager.defVideoBitrate);
            videoBitrate = CameraCapabilityPrefs.getVideoBitrate(videoRes, videoBitrateMode);

            String frameRateMode = prefs.getString("video_framerate", Voyager.defVideoFramerate);
            frameRate = CameraCapabilityPrefs.getFrameRateForQuality(frameRateMode);

        } else { // fixed parameters
            CamcorderProfile qProfile = CamcorderProfile.get(app.cameraId, quality);

            qualityLabel = AppUtils.qualityLabel(quality);
            frameRate = qProfile.videoFrameRate;
            videoBitrate = qProfile.videoBitRate;
            fileFormat = qProfile.fileFormat;
            videoCodec = qProfile.videoCodec;
            videoWidth = qProfile.videoFrameWidth;
            videoHeight = qProfile.videoFrameHeight;
            videoRes = videoWidth + "x" + videoHeight;

            // Only profile qualities set the extension here; for quality -1, initializeVideo's
            // manual branch sets it.
            fileExtension = "." + AppUtils.lookupLabel("" + fileFormat, LabelCodes.formatKeys, LabelCodes.formatValues);
        }

        if (camera == null) {
            if (!openCamera()) return false;
        }
        try {
            AppUtils.log("initializeVideo stopPreview");
            camera.stopPreview();

            if (!"ext".equals(prefs.getString("orientation", Voyager.defOrientation))) {
                camera.setDisplayOrientation(getOrientationDegrees(true));
            }

            // Each rejected setParameters retries with the next (aOCheck, migCheck) combination. A
            // rejection of the last one reaches the RuntimeException catch, which only logs, so
            // setup continues with whatever the camera kept. Once the camera is open, only a
            // non-runtime exception, such as the "stop" fallback's, returns false.
            savedCameraParams = camera.getParameters();
            cameraParams = savedCameraParams;
            applyVideoParams(true, false);
            try {
                AppUtils.log("initializeVideo setParameters");
                camera.setParameters(cameraParams);
            } catch (RuntimeException e) {
                cameraParams = savedCameraParams;
                applyVideoParams(false, false);
                try {
                    camera.setParameters(cameraParams);
                } catch (RuntimeException ex) {
                    cameraParams = savedCameraParams;
                    applyVideoParams(true, true);
                    try {
                        camera.setParameters(cameraParams);
                    } catch (RuntimeException exc) {
                        cameraParams = savedCameraParams;
                        applyVideoParams(false, true);
                        camera.setParameters(cameraParams);
                    }
                }
            }
        } catch (RuntimeException e) {
            AppUtils.log("initializeVideo camera setParameters failed: " + e.getMessage());
        } catch (Exception e) {
            AppUtils.log("initializeVideo exception: " + e.getMessage());
            return false;
        }
        try {
            AppUtils.log("camera unlock");
            // Unlocking lets MediaRecorder.setCamera use the camera, and releaseMediaRecorder
            // locks it again. An unlock failure is only logged.
            camera.unlock();
        }
        catch (RuntimeException e) {
            AppUtils.log("initializeVideo unlock failed: " + e.getMessage());
        }
        return true;
    }

    // -------------------------------------------------------------------------
    // Camera open/close
    // -------------------------------------------------------------------------

    private boolean openCamera() {
        // Returns true at once if a camera is already held. Otherwise Camera.open is tried three
        // times with 700 ms sleeps, blocking for up to about 1.4 s before returning false.
        if (camera != null) return true;
        AppUtils.log("openCamera " + app.cameraId);
        try {
            camera = Camera.open(app.cameraId);
        } catch (RuntimeException e) {
            AppUtils.log("waiting for camera open... ");
            try {
                Thread.sleep(700);
            } catch (InterruptedException ie) {
            }
            try {
                camera = Camera.open(app.cameraId);
            } catch (RuntimeException e1) {
                // try again
                AppUtils.log("still waiting... ");
                try {
                    Thread.sleep(700);
                } catch (InterruptedException ie) {
                }
                try {
                    camera = Camera.open(app.cameraId);
                } catch (RuntimeException e2) {
                    AppUtils.log("camera open failed: " + e2.getMessage());
                    return false;
                }
            }
        }

        // enableShutterSound(false) returns false when the device refuses to turn the sound off;
        // that case is only logged.
        if (prefs.getBoolean("capture_sound_off", Voyager.defCaptureSoundOff)) {
            boolean shutterDisabled = camera.enableShutterSound(false);
            if (!shutterDisabled) AppUtils.log("camera can't disable shutter sound");
        }
        return true;
    }

    // -------------------------------------------------------------------------
    // Rescue functions
    // -------------------------------------------------------------------------

    private void playRescueSound(String rescueSound) {
        // Stops any ringtone and timer left from an earlier rescue, so a new rescue replaces the
        // old sound rather than overlapping it.
        if (rescueRingtone != null && rescueRingtone.isPlaying()) rescueRingtone.stop();
        if (rescueTimer != null) {
            rescueTimer.cancel();
            rescueTimer = null;
        }
        Uri ringUri = Uri.parse(rescueSound);
        rescueRingtone = RingtoneManager.getRingtone(context, ringUri);
        if (rescueRingtone == null) {
            AppUtils.log("playRescueSound ringtone null");
            return;
        }

        String rescueDuration = prefs.getString("video_rescue_sound_duration", Voyager.defVideoRescueSoundDuration).toString();
        // The preference is parsed with parseIntOr(..., 0) and multiplied by 1000, so "10" gives
        // 10000 ms. The timer does nothing per tick and stops the ringtone only in onFinish.
        long duration = FormatUtils.parseIntOr(rescueDuration, 0) * 1000;

        rescueRingtone.play();
        rescueTimer = new CountDownTimer(duration, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                if (rescueRingtone != null && rescueRingtone.isPlaying()) {
                    AppUtils.log("playRescueSound stop");
                    rescueRingtone.stop();
                }
            }
        };
        rescueTimer.start();
    }

    /**
     * Ends the current clip with the given stop reason and starts the next one on a fresh
     * recorder. It is ignored when rescue is disabled or within 5 s of the last accepted event:
     * events at 0 s, 3 s and 6 s keep the first and the third.
     */
    public void rescueVideo(int rescue) {
        AppUtils.log("rescueVideo: " + rescue);
        if (!rescueEnabled) return;
        if ((System.currentTimeMillis() - lastRescueTime) < 5000) {
            AppUtils.log("rescue event too soon, ignoring");
            return;
        }
        lastRescueTime = System.currentTimeMillis();
        UiHelper.showCenteredToast(context, ResourceIds.rescueToast);

        String rescueSound = prefs.getString("video_rescue_sound", Voyager.defVideoRescueSound);
        if (!rescueSound.equals("no")) {
            playRescueSound(rescueSound);
        }

        stopVideoRecording(rescue);
        restartVideoCapture(true);
    }

    /**
     * release=true discards the recorder so the next start rebuilds the quality settings; false
     * only resets it. While photo capture is active, the camera is reopened and a picture taken
     * instead of restarting video. Otherwise video continues with mode 2, which keeps the current
     * set's id and folder.
     */
    public void restartVideoCapture(boolean release) {
        AppUtils.log("restartVideoCapture: " + release);
        if (release) releaseMediaRecorder();
        else if (mediaRecorder != null) mediaRecorder.reset();
        if (photoActive) {
            initializeCamera(true);
            snapFocusedPicture();
        }
        else startVideoCapture(2);
    }

    /**
     * Mirrors the video state into app and, in background mode, into the notification (notifyUser
     * 5 to show, 6 to hide) and the service button. deactivate matters only when hiding, where it
     * posts message 8.
     */
    public void showVideoNotif(boolean show, boolean deactivate) {
        AppUtils.log("showVideoNotif: " + show);
        if (show) {
            app.setVideoStatus(true);
            if (DRApp.backgroundMode) {
                app.notifyUser(5);
                if (app.bckgrService != null) app.bckgrService.updateVideoButton(true);
            }
        } else {
            app.setVideoStatus(false);
            if (DRApp.backgroundMode) {
                app.notifyUser(6);
                if (app.bckgrService != null) app.bckgrService.updateVideoButton(false);
            }
            if (deactivate) handler.sendMessage(handler.obtainMessage(8));
        }
    }

    // -------------------------------------------------------------------------
    // Photo capture
    // -------------------------------------------------------------------------

    private final Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        // Saves the JPEG bytes, adds a database row, and may queue an upload and a location
        // lookup, then broadcasts the updates. Capture then resumes: video if rescueEnabled is set
        // (mode 1 when app.locationActive, else mode 2), otherwise just the photo preview. Because
        // exceptions from saving are caught, this resume step runs even when saving fails.
        public void onPictureTaken(byte[] data, Camera camera) {
            AppUtils.log("onPictureTaken");
            photoInProgress = false;
            try {
                String photoBaseName = MediaFiles.buildNameWithLocation(photoId, app.latitude, app.longitude);
                String photoFileName = photoBaseName + ".jpg";
                // Set to 1 when any non-zero position exists. It is stored as the row's location
                // flag and sent to analytics.
                int photoAvailableLocation = 0;
                if (app.latitude != 0 || app.longitude != 0) {
                    photoAvailableLocation = 1;
                }
                long timestamp = System.currentTimeMillis();

                OutputStream os = null;
                String photoFilePath = photoFolder + "/" + photoFileName;
                Uri photoUri = null;
                // Custom storage writes through a content resolver stream. If createDocument
                // returns null, the stream stays null, and neither the file nor the row is
                // written.
                if (!StorageManager.getInstance().isCustomStorage()) {
                    os = new FileOutputStream(photoFilePath);
                } else {
                    photoUri = StorageManager.getInstance().createDocument(photoFolderUri, "image/jpeg", photoBaseName);
                    if (photoUri != null) os = context.getContentResolver().openOutputStream(photoUri);
                }

                if (os != null) {
                    try {
                        os.write(data);
                        os.close();

                        AppUtils.log("photo taken: " + photoFilePath);

                        final String photoResolution = getRealResolution(photoRes);
                        final long photoSize = MediaFiles.getFileSize(photoFilePath, photoUri);
                        // An eligibility code of 2 starts an upload below; the code itself is
                        // stored with the row and logged.
                        int uploadAllowed = UploadHelper.checkUploadEligibility(1, photoFileName, photoSize, photoSequence, false, context);
                        String photoUriValue = photoUri != null ? photoUri.toString() : "";

                        final long id = app.database.insertFile(photoId, photoResolution, 0, 1, photoSize, photoFolder, photoFileName, "", photoAvailableLocation, 0, uploadAllowed, "", "", "", app.altitude,
                                FormatUtils.formatTwoDecimals(app.gravity[0]), FormatUtils.formatTwoDecimals(app.gravity[1]), FormatUtils.formatTwoDecimals(app.gravity[2]), "" + app.getCompassHeading(), photoUriValue, timestamp, app.sampleCount);
                        AppUtils.log("db add id: " + id);

                        // photo upload
                        if (uploadAllowed == 2)
                            context.startService(UploadService.createUploadIntent(context, id, photoFilePath, "", false, 0, "auto", ""));

                        // location lookup
                        boolean photoLocation = prefs.getBoolean("location", Voyager.defLocation);
                        if (photoLocation) {
                            if (UploadHelper.isOnline(true)) {
                                new LocationLookupThread(context, id, photoFolder, photoFileName);
                            }
                        }

                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("localbroadcast.file_totals"));

                        // wait before refreshing
                        handler.sendMessageDelayed(handler.obtainMessage(11), 1000);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("localbroadcast.photo_captured"));

                        Analytics.logPhotoSave(photoResolution, photoAvailableLocation, photoSize, uploadAllowed);

                        // For plain-path files below API 29, the media scanner indexes the photo.
                        // The URI it returns is written into the row's mediaUri, and a null URI
                        // leaves the row unchanged.
                        if (photoUri == null && Build.VERSION.SDK_INT < 29) {
                            try {
                                AppUtils.log("scanFile for " + photoFilePath);
                                MediaScannerConnection.scanFile(context, new String[]{photoFilePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                        if (uri == null) {
                                            AppUtils.log("scanFile completed with a null uri");
                                            return;
                                        }
                                        AppUtils.log("scanFile completed, updating mediaUri in DB to " + uri.toString());
                                        app.database.updateStringColumn("files", "fileId", id, "mediaUri", uri.toString());

                                        // When photo_thumbs is on, a MEDIA_SCANNER_SCAN_FILE
                                        // broadcast is also sent for the scanned URI.
                                        boolean thumbnailPref = prefs.getBoolean("photo_thumbs", Voyager.defPhotoThumbs);
                                        if (thumbnailPref) {
                                            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                            mediaScanIntent.setData(uri);
                                            context.sendBroadcast(mediaScanIntent);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                AppUtils.log("scanFile exception: " + e.getMessage());
                                e.printStackTrace();
                            }
                        }

                    } catch (NullPointerException e) {
                        AppUtils.log("photo exception: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                AppUtils.log("photo file exception: " + e.getMessage());
            }

            // Counts photos within the set starting from 0. Once stopPhotoCapture has set it to
            // 101010, it stays there.
            if (photoSequence != 101010) photoSequence++;

            if (rescueEnabled) {
                if (app.locationActive) startVideoCapture(1);
                else startVideoCapture(2);
            } else {
                initializeCamera(false);
            }

            // These flags are cleared only after the restart above returns, so code run during
            // that restart still sees photoActive and app.locationActive as set.
            app.locationActive = false;
            photoActive = false;
            recoveryPending = true;
        }
    };

    /**
     * The success flag is ignored, so the picture is taken even when focusing failed, but only
     * while photoPending is still set.
     */
    public Camera.AutoFocusCallback photoAutoFocusCallback = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            AppUtils.log("onAutoFocus");

            if (photoPending) {
                AppUtils.log("focused photo");
                snapPicture();
            }
        }
    };

    /**
     * Only logs the result; video recording does not wait on this callback.
     */
    public Camera.AutoFocusCallback videoAutoFocusCallback = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            AppUtils.log("onVideoAutoFocus: " + success);
        }
    };

    /**
     * For unknown or server-died errors, a message is shown and the camera is released and
     * reopened through initializeCamera(true). Other error codes are only logged.
     */
    private final Camera.ErrorCallback cameraErrorCallback = new Camera.ErrorCallback() {
        public void onError(int error, Camera camera) {
            AppUtils.log("camera onError: " + error);
            if (error == Camera.CAMERA_ERROR_UNKNOWN || error == Camera.CAMERA_ERROR_SERVER_DIED) {
                Toast.makeText(context, ResourceIds.cameraErrorMessage, Toast.LENGTH_LONG).show();
                initializeCamera(true);
            }
        }
    };

    private final MediaRecorder.OnInfoListener recorderInfoListener = new MediaRecorder.OnInfoListener() {
        public void onInfo(MediaRecorder mr, int what, int extra) {
        }
    };

    /**
     * Stops the clip with reason 0. If memory is not low and a retry remains, it sleeps 1 s on the
     * calling thread and restarts on a fresh recorder. Otherwise it restores the retry flag,
     * reopens the photo preview, hides the video state and logs an event joining the stored user
     * name, quality, codec, resolution, seconds, free memory, low-memory flag, what and extra with
     * underscores.
     */
    private final MediaRecorder.OnErrorListener recorderErrorListener = new MediaRecorder.OnErrorListener() {
        public void onError(MediaRecorder mr, int what, int extra) {
            AppUtils.log("mediaRecorder onError: " + what + ", " + extra);
            stopVideoRecording(0);

            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(mi);

            if (!mi.lowMemory && secondChance) {
                AppUtils.log("2nd chance");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                }
                secondChance = false;
                restartVideoCapture(true);
            }
            else {
                secondChance = true;
                releaseMediaRecorder();
                initializeCamera(true);
                showVideoNotif(false, true);

                String user = prefs.getString("taldevio_username", "");
                String quality = prefs.getString("video_quality", Voyager.defVideoQuality);
                String videoCodec = prefs.getString("video_codec", Voyager.defVideoCodec);
                String backgr = DRApp.backgroundMode ? "_backgr" : "";
                String resolution = getRealResolution(videoRes) + backgr;
                EventLogger.logMessage("videoErrorListener", user + "_" + quality + "_" + videoCodec + "_" + resolution + "_" + recordedSeconds + "_" + mi.availMem + "_" + mi.lowMemory + "_" + what + "_" + extra, Build.MODEL);
            }
        }
    };

    /**
     * Re-reads the camera's current parameters, then applies the photo focus, camera-mode
     * overrides, GPS EXIF and rotation, and commits them. The picture is taken at once or after
     * autofocus. Returns false only when there is no camera or its parameters cannot be read;
     * failures of the capture itself are handled in snapPicture.
     */
    public boolean snapFocusedPicture() {
        AppUtils.log("snapFocusedPicture");

        if (camera == null) {
            AppUtils.log("camera not initialized yet");
            return false;
        }
        try {
            cameraParams = camera.getParameters();
        } catch (RuntimeException e) {
            AppUtils.log("camera getParameters exception: " + e.getMessage());
            return false;
        }

        boolean needsAutoFocus = false;
        final String photoFocus = prefs.getString("photo_focus", Voyager.defPhotoFocus);
        // "auto" keeps the current focus mode and only turns the flash off. The other listed
        // values set their focus mode as well, and unlisted values change neither.
        if (photoFocus.equals("auto")) {
            cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        } else if (photoFocus.equals("edof")) {
            cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_EDOF);
            cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        } else if (photoFocus.equals("fixed")) {
            cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
            cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        } else if (photoFocus.equals("infinity")) {
            cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
            cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }

        applyCommonParams(true);

        String focusMode = cameraParams.getFocusMode();
        AppUtils.log("focus mode: " + focusMode);
        // Autofocus is requested only for the AUTO and MACRO focus modes; every other mode shoots
        // immediately.
        if (focusMode != null && (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) || (focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO)))) {
            needsAutoFocus = true;
        }

        applyGpsExif();

        boolean orientationExt = "ext".equals(prefs.getString("orientation", Voyager.defOrientation));
        if (!orientationExt)
            cameraParams.setRotation(getOrientationDegrees(false));

        // commit the changes
        try {
            camera.setParameters(cameraParams);
        } catch (RuntimeException e) {
            AppUtils.log("camera setParameters failed: " + e.getMessage());

            // If the full set is rejected, a fresh parameter set carrying only the rotation is
            // tried, so the photo orientation can still apply when overrides or EXIF values were
            // refused.
            if (!orientationExt) {
                // try again with only the rotation degree
                try {
                    cameraParams = camera.getParameters();
                    cameraParams.setRotation(getOrientationDegrees(false));
                    camera.setParameters(cameraParams);
                } catch (RuntimeException ex) {
                    AppUtils.log("camera setRotation failed: " + ex.getMessage());
                }
            }
        }

        if (needsAutoFocus) {
            try {
                camera.autoFocus(photoAutoFocusCallback);
                handler.sendMessageDelayed(handler.obtainMessage(1), 2000); // safety time out
                // Set only after autoFocus returns without throwing; if it throws, the catch
                // shoots at once instead.
                photoPending = true;
            } catch (Exception e) {
                AppUtils.log("autofocus failed: " + e.getMessage());
                snapPicture(); // take the picture right away
            }
        } else {
            snapPicture();
        }
        return true;
    }

    /**
     * takePicture returns before the image arrives, and pictureCallback does the saving and clears
     * photoInProgress. The first failure is swallowed through recoveryPending. A second failure
     * without a saved photo in between posts 103, reopens the camera, clears the photo status,
     * removes the timed-photo message and rearms recoveryPending.
     */
    public void snapPicture() {
        AppUtils.log("snapPicture");
        if (camera == null) {
            return;
        }
        try {
            AppUtils.log("photo focus OK");
            photoPending = false;

            photoInProgress = true;
            camera.takePicture(null, null, pictureCallback);

            if (shutterSound != null) shutterSound.play(MediaActionSound.SHUTTER_CLICK);

        } catch (Exception e) {
            if (recoveryPending) {
                AppUtils.log("snapPicture failed once, recovering... ");
                recoveryPending = false;
                return;
            }
            AppUtils.log("snapPicture failed: " + e.getMessage());

            UiHelper.postToHandler(handler, 103, null);

            initializeCamera(true);
            app.setPhotoStatus(false);
            handler.removeMessages(0);
            if (app.bckgrService != null) app.bckgrService.updatePhotoButton(false);
            recoveryPending = true;
        }
    }

    /**
     * Allocates a photo set number, prepares the folder, stops any video, reopens the camera,
     * takes the first picture and schedules message 0 after photo_freq seconds ("5" gives 5000
     * ms). Returns false when storage is not ready or the folder cannot be created, posting 104 in
     * those cases, or when the first picture cannot be started.
     */
    public boolean startPhotoCapture() {
        AppUtils.log("startPhotoCapture");

        if (!Voyager.storageReady) {
            UiHelper.postToHandler(handler, 104, null);
            return false;
        }

        Map<String, String> events = new HashMap<String, String>();
        events.put("photo_res", prefs.getString("photo_res", Voyager.defPhotoRes));
        events.put("photo_freq", prefs.getString("photo_freq", Voyager.defPhotoFreq));
        events.put("photo_focus", prefs.getString("photo_focus", Voyager.defPhotoFocus));
        events.put("photo_thumbs", "" + prefs.getBoolean("photo_thumbs", Voyager.defPhotoThumbs));
        events.put("photo_file_upload", prefs.getString("photo_file_upload", Voyager.defPhotoFileUpload));
        events.put("photo_upload_gps", "" + prefs.getBoolean("photo_upload_gps", Voyager.defPhotoUploadGps));
        events.put("photo_upload_delete", "" + prefs.getBoolean("photo_upload_delete", Voyager.defPhotoUploadDelete));
        EventLogger.logEvent("startPhotoCapture", events);

        // setup photo storage
        photoId = app.database.nextSetNumber(1);
        photoSequence = 0;

        boolean createSubFolder = prefs.getBoolean("create_subfolder", Voyager.defCreateSubfolder);
        // With subfolders, each set gets a new timestamped folder that must be created. Without
        // them, the shared "Photos" folder is used; for custom storage it is only looked up, so
        // photoFolderUri keeps its earlier value when the folder is not found.
        if (createSubFolder) {
            photoFolderName = MediaFiles.buildTimestampName(photoId) + "_Photos";
            photoFolder = Voyager.cardPath + "/" + photoFolderName;
            boolean created = false;
            if (StorageManager.getInstance().isCustomStorage()) {
                DocumentFile photoFolderDoc = null;
                try {
                    photoFolderDoc = StorageManager.getInstance().getRootFolder().createDirectory(photoFolderName);
                } catch (Exception e) {
                    AppUtils.log("not allowed to create " + photoFolderName);
                    e.printStackTrace();
                }
                if (photoFolderDoc != null && photoFolderDoc.exists()) {
                    photoFolderUri = photoFolderDoc.getUri();
                    created = true;
                }

            } else {
                final File folder = new File(photoFolder);
                folder.mkdirs();
                if (folder.exists()) created = true;
            }
            if (!created) {
                UiHelper.postToHandler(handler, 104, null);
                return false;
            }

        } else {
            photoFolderName = "Photos";
            photoFolder = Voyager.cardPath + "/Photos";
            if (StorageManager.getInstance().isCustomStorage()) {
                try {
                    DocumentFile photoFolderDoc = StorageManager.getInstance().getRootFolder().findFile("Photos");
                    if (photoFolderDoc != null) photoFolderUri = photoFolderDoc.getUri();
                } catch (Exception e) {
                    AppUtils.log("can't create photosFolder: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        // make sure there is no video recording mode running and free up the camera
        stopVideoRecording(2);
        releaseMediaRecorder();
        initializeCamera(true);

        if (!snapFocusedPicture()) {
            return false;
        }

        String photoFrequency = prefs.getString("photo_freq", Voyager.defPhotoFreq);
        int delay = 1000 * Integer.parseInt(photoFrequency);
        handler.sendMessageDelayed(handler.obtainMessage(0), delay);

        UiHelper.showCenteredToast(context, ResourceIds.photoStartedToast);
        return true;
    }

    // -------------------------------------------------------------------------
    // Video capture
    // -------------------------------------------------------------------------

    public void startVideoCapture(int videoMode) {
        // Mode 1 starts a new set: a new videoId, sequence 0, folder setup and a settings event.
        // Other modes, such as 2 from restarts, reuse the current set. If video is not already
        // active, the recorder is prepared and started with one automatic retry on failure. The
        // toast and notification appear only for mode 1.
        AppUtils.log("startVideoCapture: " + videoMode);

        if (!Voyager.storageReady) {
            UiHelper.postToHandler(handler, 104, null);
            showVideoNotif(false, true);
            return;
        }

        // setup video storage
        if (videoMode == 1) {
            videoId = app.database.nextSetNumber(2);
            videoSequence = 0;
            videosFolder = Voyager.cardPath + "/Videos";

            boolean createSubFolder = prefs.getBoolean("create_subfolder", Voyager.defCreateSubfolder);
            if (createSubFolder) {
                tempVideoFolderName = MediaFiles.buildTimestampName(videoId) + "_Tempvideos";
                tempVideoFolder = Voyager.cardPath + "/" + tempVideoFolderName;
                boolean created = false;
                if (StorageManager.getInstance().isCustomStorage()) {
                    DocumentFile tempVideoFolderDoc = null;
                    try {
                        tempVideoFolderDoc = StorageManager.getInstance().getRootFolder().createDirectory(tempVideoFolderName);
                    } catch (Exception e) {
                        AppUtils.log("not allowed to create " + tempVideoFolderName);
                        e.printStackTrace();
                    }
                    if (tempVideoFolderDoc != null && tempVideoFolderDoc.exists()) {
                        tempVideoFolderUri = tempVideoFolderDoc.getUri();
                        created = true;
                    }
                } else {
                    final File folder = new File(tempVideoFolder);
                    // mkdir, unlike the photo path's mkdirs, creates only the last folder level,
                    // so cardPath must already exist.
                    folder.mkdir();
                    if (folder.exists()) created = true;
                }
                if (!created) {
                    UiHelper.postToHandler(handler, 104, null);
                    showVideoNotif(false, true);
                    return;
                }

            } else {
                tempVideoFolderName = "Tempvideos";
                tempVideoFolder = Voyager.cardPath + "/Tempvideos";
                if (StorageManager.getInstance().isCustomStorage()) {
                    try {
                        DocumentFile tempVideoFolderDoc = StorageManager.getInstance().getRootFolder().findFile("Tempvideos");
                        if (tempVideoFolderDoc != null)
                            tempVideoFolderUri = tempVideoFolderDoc.getUri();
                    } catch (Exception e) {
                        AppUtils.log("can't create tempVideosFolder: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }

            Map<String, String> events = new HashMap<String, String>();
            events.put("video_quality", prefs.getString("video_quality", Voyager.defVideoQuality));
            events.put("video_res", prefs.getString("video_res", Voyager.defVideoRes));
            events.put("video_bitrate", prefs.getString("video_bitrate", Voyager.defVideoBitrate));
            events.put("video_codec", prefs.getString("video_codec", Voyager.defVideoCodec));
            events.put("video_stability", prefs.getString("video_stability", Voyager.defVideoStability));
            events.put("video_length", prefs.getString("video_length", Voyager.defVideoLength));
            events.put("video_sound2", "" + prefs.getString("video_sound2", Voyager.defVideoSound));
            events.put("video_file_rescue", prefs.getString("video_file_rescue", Voyager.defVideoFileRescue));
            events.put("video_file_upload", prefs.getString("video_file_upload", Voyager.defVideoFileUpload));
            events.put("video_file_size", prefs.getString("video_file_size", Voyager.defVideoFileSize));
            EventLogger.logEvent("startVideoCapture", events);
        }

        AppUtils.log("startVideoCapture inVideo: " + videoActive);
        if (!videoActive) {
            // initialize video camera, start mediaRecorder
            if (!initializeVideo()) {
                AppUtils.log("video initialization failed");
                releaseMediaRecorder();
                initializeCamera(true);
                // On the first failure, secondChance becomes false and restartVideoCapture(false)
                // runs again with the fallback settings. On the second, it is set back to true,
                // the video state is hidden and 102 is posted.
                if (secondChance) {
                    AppUtils.log("2nd chance");
                    secondChance = false;
                    restartVideoCapture(false);
                } else {
                    AppUtils.log("could not initialize video");
                    secondChance = true;
                    showVideoNotif(false, true);
                    UiHelper.postToHandler(handler, 102, null);
                }
                return;
            }

            try {
                mediaRecorder.start();
                if (shutterSound != null) shutterSound.play(MediaActionSound.START_VIDEO_RECORDING);
            } catch (RuntimeException e) {
                AppUtils.log("could not start media recorder, exception: " + e.getMessage());
                releaseMediaRecorder();
                initializeCamera(true);
                if (secondChance) {
                    AppUtils.log("could not start media recorder, 2nd chance");
                    secondChance = false;
                    // The retry repeats the same videoMode, so a mode-1 retry draws another
                    // videoId and sets up another folder.
                    if (mediaRecorder != null) mediaRecorder.reset();
                    startVideoCapture(videoMode);
                } else {
                    AppUtils.log("could not start media recorder, showing video error");
                    secondChance = true;
                    showVideoNotif(false, true);
                    UiHelper.postToHandler(handler, 102, null);
                }
                return;
            }

            // The series are cleared only after start() succeeds, so a failed start leaves the
            // previous clip's values in place.
            notes = "";
            accuracies = "";
            bearings = "";
            altitudes = "";
            longitudes = "";
            latitudes = "";
            times = "";
            speeds = "";
            totalDistance = 0;
            maxSpeed = 0;

            handler.sendMessage(handler.obtainMessage(5));

            // max length alarm
            String videoLength = prefs.getString("video_length", Voyager.defVideoLength);
            // Message 3 is scheduled one second past video_length, so "60" gives 61000 ms.
            // stopVideoRecording removes it, and stop reason 3 records exactly video_length
            // seconds.
            int maxVideoDuration = Integer.parseInt(videoLength) + 1;
            handler.sendMessageDelayed(handler.obtainMessage(3), maxVideoDuration * 1000);
            handler.sendMessageDelayed(handler.obtainMessage(10), 1000);
            videoActive = true;

            try {
                // Uses the parameters applied in initializeVideoQuality. One autofocus is
                // requested at start, for AUTO focus or "cont_auto" only.
                String focusMode = cameraParams.getFocusMode();
                AppUtils.log("real video focus: " + focusMode);
                if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) || continuousAutoFocus) {
                    AppUtils.log("video autoFocus");
                    camera.autoFocus(videoAutoFocusCallback);
                }
            } catch (Exception e) {
                AppUtils.log("video autoFocus exception: " + e.getMessage());
            }
        }

        if (videoMode == 1) {
            UiHelper.showCenteredToast(context, ResourceIds.videoStartedToast);
            showVideoNotif(true, false);
        }
        // Re-enables uploads for the clip, whether or not this call started a new recorder.
        uploadEnabled = true;
    }

    /**
     * The parameter hides the videoActive field. When it is true, the recorder is stopped and
     * released, the camera reopened, and one last picture taken. In every case, 101010 freezes the
     * photo counter and message 0 is removed.
     */
    public void stopPhotoCapture(boolean videoActive) {
        AppUtils.log("stopPhotoCapture: " + videoActive);

        photoSequence = 101010;
        if (videoActive) {
            stopVideoRecording(2);
            releaseMediaRecorder();
            initializeCamera(true);
            snapFocusedPicture(); // take a picture

            UiHelper.showCenteredToast(context, ResourceIds.photoStoppedToast);
        }
        photoActive = false;
        handler.removeMessages(0); // timed photo
        photoFolderName = "";
    }

    /**
     * Stops with reason 1, releases the recorder and restarts the preview without forcing a camera
     * release, since initializeCamera is called with false.
     */
    public void stopVideoCapture(boolean showNotification) {
        AppUtils.log("stopVideoCapture: " + showNotification);
        videoSequence = 101010;

        stopVideoRecording(1);
        releaseMediaRecorder();
        initializeCamera(false);

        if (showNotification) {
            UiHelper.showCenteredToast(context, ResourceIds.videoStoppedToast);
        }
    }

    /**
     * Stops everything, releases the camera fully and removes messages 0 and 1; unlike
     * stopVideoCapture, no preview is restarted.
     */
    public void stopVideoPhoto() {
        AppUtils.log("stopVideoPhoto");
        stopVideoRecording(0);
        releaseMediaRecorder();
        releaseCamera();
        handler.removeMessages(0);
        handler.removeMessages(1);
        app.setVideoStatus(false);
        app.setPhotoStatus(false);
        if (DRApp.backgroundMode) {
            app.notifyUser(6);
            if (app.bckgrService != null) {
                app.bckgrService.updateVideoButton(false);
                app.bckgrService.updatePhotoButton(false);
            }
        }
    }

    /**
     * Stops the recorder and computes the clip length. When the clip qualifies, it stores the row,
     * writes subtitles, uploads or moves the file, scans it and broadcasts the updates. The flags
     * and messages 3 and 5 are cleared first, so they reset even when there is no recorder or
     * stop() throws; those two cases return before the descriptor is closed and before the
     * counters at the end are updated.
     */
    public void stopVideoRecording(int STOP_REASON) {
        AppUtils.log("stopVideoRecording: " + STOP_REASON + ", " + videoActive + ", " + mediaRecorder);

        videoActive = false;
        recordingActive = false;
        handler.removeMessages(3);
        handler.removeMessages(5);

        if (mediaRecorder == null) return;

        // Detaches the listeners before stop(), so an error raised while stopping does not reach
        // recorderErrorListener, which itself calls this method.
        mediaRecorder.setOnErrorListener(null);
        mediaRecorder.setOnInfoListener(null);

        try {
            mediaRecorder.stop();
            if (shutterSound != null) shutterSound.play(MediaActionSound.STOP_VIDEO_RECORDING);
        } catch (RuntimeException stopException) {
            // stop() throws when no valid data was recorded or recording never started; the clip
            // is then not stored at all.
            AppUtils.log("mediaRecorder already stopped.");
            return;
        }

        // Reason 3 records the configured length, not the elapsed time. With a 60 s setting, 60 is
        // stored even though message 3 was scheduled for 61 s after setup.
        if (STOP_REASON == 3) {
            String videoLength = prefs.getString("video_length", Voyager.defVideoLength);
            recordedSeconds = Integer.parseInt(videoLength);
            AppUtils.log("max video duration reached: " + recordedSeconds + " s");
        } else {
            long recordingDuration = (System.currentTimeMillis() - videoStartTime);
            // The long division already truncates, so 2999 ms gives 2 s.
            recordedSeconds = (int) Math.floor(recordingDuration / 1000);
            AppUtils.log("video duration: " + recordingDuration + " ms, " + recordedSeconds + " s");
        }

        // Reasons 4 and 5 keep clips of any length and send them to videosFolder. For other
        // reasons, a clip under 2 s gets no row; this method does not delete its file.
        boolean allowShort = (STOP_REASON == 4 || STOP_REASON == 5);
        if (allowShort || recordedSeconds >= 2) {

            // Each series loses its final character. The catch covers a series that is empty while
            // speeds is not.
            if (speeds.length() > 0) {
                try {
                    speeds = speeds.substring(0, speeds.length() - 1);
                    times = times.substring(0, times.length() - 1);
                    latitudes = latitudes.substring(0, latitudes.length() - 1);
                    longitudes = longitudes.substring(0, longitudes.length() - 1);
                    altitudes = altitudes.substring(0, altitudes.length() - 1);
                    bearings = bearings.substring(0, bearings.length() - 1);
                    accuracies = accuracies.substring(0, accuracies.length() - 1);
                    notes = notes.substring(0, notes.length() - 1);
                } catch (StringIndexOutOfBoundsException e) {
                }
            }

            String videoResolution = getRealResolution(videoRes);
            long videoSize = MediaFiles.getFileSize(videoFilePath, videoUri);
            // uploadEnabled false forces code 1; otherwise eligibility is checked with the clip
            // sequence and allowShort.
            int uploadAllowed = !uploadEnabled ? 1 : UploadHelper.checkUploadEligibility(2, videoFileName, videoSize, videoSequence, allowShort, context);

            boolean speedValues = GeoUtils.hasNonZeroValue(speeds.split(";"), times.split(";"));
            int hasSpeed = speedValues ? 1 : 0;
            int usesMic = audioEnabled ? 1 : 0;
            String uriValue = videoUri != null ? videoUri.toString() : "";
            long rowId = app.database.insertFile(videoId, videoResolution, recordedSeconds, 3, videoSize, tempVideoFolder, videoFileName, tags, hasSpeed,
                    usesMic, uploadAllowed, speeds, times, latitudes, longitudes, altitudes, bearings, accuracies, notes, uriValue, videoStartTime, app.sampleCount);
            AppUtils.log("db add id: " + rowId);

            // subtitles
            if (prefs.getBoolean("ovrl_subtitles", Voyager.defOvrlSubtitles))
                new SubtitleWriter(context, subtitlePath, rowId, recordedSeconds, latitudes, longitudes, speeds, times, notes, allowShort);

            // Code 2 uploads the clip and passes videosFolder only for reasons 4 and 5. Otherwise
            // clips from reasons 4 and 5 are moved to videosFolder directly, and other clips stay
            // in tempVideoFolder.
            if (uploadAllowed == 2) {
                // video upload
                context.startService(UploadService.createUploadIntent(context, rowId, videoFilePath, allowShort ? videosFolder : "", false, 0, "auto", ""));
            } else if (allowShort) {
                // move stopped recordings
                MediaFiles.moveRecordedFile(rowId, videosFolder, uploadEnabled, context);
            }

            // Only plain-path files that were not moved, on API levels below 29, are scanned; a
            // non-null result URI updates the row's mediaUri.
            if (!allowShort && videoUri == null && Build.VERSION.SDK_INT < 29) {
                try {
                    AppUtils.log("scanFile for " + videoFilePath);
                    MediaScannerConnection.scanFile(context, new String[]{videoFilePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            if (uri == null) {
                                AppUtils.log("scanFile completed with a null uri");
                                return;
                            }
                            AppUtils.log("scanFile completed, updating mediaUri in DB to " + uri.toString());
                            app.database.updateStringColumn("files", "fileId", rowId, "mediaUri", uri.toString());
                        }
                    });
                } catch (Exception e) {
                    AppUtils.log("scanFile exception: " + e.getMessage());
                    e.printStackTrace();
                }
            }

            AppUtils.notifyDro(tempVideoFolder, videoFileName, context);

            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("localbroadcast.file_totals"));
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("localbroadcast.video_recorded"));

            Analytics.logVideoGpsDistance(GeoUtils.computeDistance(speeds.split(";"), times.split(";")));

            Analytics.logVideoSave(videoResolution, hasSpeed, videoSize, uploadAllowed, recordedSeconds, qualityLabel, frameRate, videoBitrate, fileFormat, videoCodec, fileExtension, GeoUtils.averageWithZeros(latitudes), GeoUtils.averageNonZero(longitudes));
        }

        // clear data
        try {
            // Closed only after the file size has been read and the row written, because the
            // recorder wrote through this descriptor.
            if (parcelFd != null) parcelFd.close();
        } catch (IOException e) {
            e.printStackTrace();
            AppUtils.log("mVideoPFDescriptor close exception: " + e.getMessage());
        }

        // Counts clips in the set, except after stopVideoCapture has set it to 101010.
        if (videoSequence != 101010) videoSequence++;
        // This goes through app.recordingState rather than this. The two match only when this
        // instance is the app's controller.
        app.recordingState.secondChance = true;
        // Recorded only on the path that got past mediaRecorder.stop().
        lastStopReason = STOP_REASON;
    }

    /**
     * aOCheck=true releases any held camera and forces a full reopen with parameter setup; false
     * keeps a held camera and only restarts its preview. Nothing opens while either preview
     * dimension is 0. A failed open without aOCheck retries once with aOCheck; a failed open with
     * aOCheck posts 101.
     */
    public void initializeCamera(boolean aOCheck) {
        AppUtils.log("initializeCamera " + aOCheck);

        if (app.surfaceHolder == null) {
            AppUtils.log("surfHolder null");
        } else {
            AppUtils.log("surfHolder OK");
        }

        if (aOCheck) {
            releaseCamera();
        }

        if (camera == null) {
            if (previewWidth == 0 || previewHeight == 0) {
                AppUtils.log("waiting for surfaceChanged...");
                return;
            }

            try {
                if (!openCamera()) {
                    if (!aOCheck) {
                        AppUtils.log("camera open failed, try to release first");
                        initializeCamera(true);
                    } else {
                        UiHelper.postToHandler(handler, 101, null);
                    }
                    return;
                }

                // The zoom comes from camera_zoom, defaulting to the camera's current zoom, and is
                // committed before the snapshot is taken.
                cameraParams = camera.getParameters();
                int z = cameraParams.getZoom();
                z = prefs.getInt("camera_zoom", z);
                AppUtils.log("zoom " + z);
                cameraParams.setZoom(z);
                camera.setParameters(cameraParams);

                // The first opening's parameters seed paramsHelper, which then builds the
                // preference lists from them.
                savedCameraParams = cameraParams;
                if (paramsHelper == null) {
                    AppUtils.log("camera parameters: " + cameraParams.flatten());
                    paramsHelper = new CameraCapabilityPrefs(app, context, cameraParams);
                }

                // An empty antibanding_vals preference triggers building the scene, white balance,
                // exposure and antibanding lists, then reloading the camera modes.
                String avl = prefs.getString("antibanding_vals", "");
                if (avl.equals("")) {
                    paramsHelper.buildSceneModeList();
                    paramsHelper.buildWhiteBalanceList();
                    paramsHelper.buildExposureList();
                    paramsHelper.buildAntibandingList();
                    app.loadCameraModes();
                }

                // An empty photo_res triggers building the resolution list and posting message 2.
                if (prefs.getString("photo_res", Voyager.defPhotoRes).equals("")) {
                    paramsHelper.buildPhotoResolutionList();
                    handler.sendMessage(handler.obtainMessage(2));
                }

                if (app.micOn) {
                    // CameraCapabilityPrefs keeps a default that is already set, so the chosen
                    // focus modes survive the rebuilt lists.
                    Voyager.defaultPhotoFocus = prefs.getString("photo_focus", Voyager.defaultPhotoFocus);
                    Voyager.defaultVideoFocus = prefs.getString("video_focus", Voyager.defaultVideoFocus);
                    paramsHelper.buildSceneModeList();
                }
                if (app.micOn || prefs.getString("photo_focus", Voyager.defPhotoFocus).equals("")) {
                    paramsHelper.buildFocusModeList();
                }

                // Runs only on the first full setup, because determinePreviewSize replaces the
                // requested size with the one it picked.
                if (!previewSizeDetermined) {
                    determinePreviewSize();
                    previewSizeDetermined = true;
                }

                photoRes = prefs.getString("photo_res", Voyager.defPhotoRes);

                camera.setErrorCallback(cameraErrorCallback);
                if (!"ext".equals(prefs.getString("orientation", Voyager.defOrientation))) {
                    camera.setDisplayOrientation(getOrientationDegrees(true));
                }
                // Photo parameters are applied with the fitted preview size. If they are rejected,
                // they are applied again to the snapshot without setting the preview size, and a
                // second rejection is only logged.
                applyPhotoParams(true);
                try {
                    AppUtils.log("initializeCamera setParameters");
                    camera.setParameters(cameraParams);
                } catch (RuntimeException e) {
                    cameraParams = savedCameraParams;
                    applyPhotoParams(false);
                    try {
                        camera.setParameters(cameraParams);
                    } catch (RuntimeException e1) {
                        AppUtils.log("camera setParameters error: " + e1.getMessage());
                    }
                }
            } catch (Exception e) {
                AppUtils.log("camera initialization error: " + e.getMessage());
                UiHelper.postToHandler(handler, 101, null);
                releaseCamera();
                return;
            }
        }

        // Starting the preview is tried three times, with 500 ms and then 700 ms sleeps. If all
        // three fail, 101 is posted and the camera released. Without a surface holder, the camera
        // is released, so none stays held until a surface exists.
        if (app.surfaceHolder != null) {
            try {
                AppUtils.log("starting preview");
                camera.setPreviewDisplay(app.surfaceHolder);
                camera.startPreview();
            } catch (Exception e) {
                AppUtils.log("waiting for preview...");
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                }
                try {
                    if (app.surfaceHolder != null) {
                        camera.setPreviewDisplay(app.surfaceHolder);
                    }
                    camera.startPreview();
                } catch (Exception e1) {
                    AppUtils.log("still waiting...");
                    try {
                        Thread.sleep(700);
                    } catch (InterruptedException ie) {
                    }
                    try {
                        if (app.surfaceHolder != null) {
                            camera.setPreviewDisplay(app.surfaceHolder);
                        }
                        camera.startPreview();
                    } catch (Exception e2) {
                        AppUtils.log("camera preview error: " + e2.getMessage());
                        UiHelper.postToHandler(handler, 101, null);
                        releaseCamera();
                        return;
                    }
                }
            }
        } else {
            releaseCamera();
        }
    }

    /**
     * An in-progress picture gets one fixed 1 s wait, not a wait for completion. Release runs in
     * finally, so it happens even when stopping the preview throws, and camera ends up null
     * whenever one was held.
     */
    public void releaseCamera() {
        AppUtils.log("releaseCamera");
        if (photoInProgress) {
            AppUtils.log("waiting for releaseCamera...");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
            }
        }

        if (camera != null) {
            try {
                camera.setPreviewCallback(null);
                camera.setErrorCallback(null);

                AppUtils.log("stopping preview");
                camera.stopPreview();
            } catch (RuntimeException e) {
                AppUtils.log("can't stop preview: " + e.getMessage());
                e.printStackTrace();
            } finally {
                try {
                    AppUtils.log("releasing camera");
                    camera.release();
                } catch (RuntimeException e) {
                    AppUtils.log("can't release camera: " + e.getMessage());
                    e.printStackTrace();
                }
            }
            camera = null;
        }
    }

    /**
     * Reset then release frees the recorder, and it is set to null even if either call throws.
     * Locking the camera afterwards takes it back from MediaRecorder so this code can set
     * parameters and preview again.
     */
    public void releaseMediaRecorder() {
        AppUtils.log("releaseMediaRecorder");

        if (mediaRecorder != null) {
            try {
                mediaRecorder.reset();
                mediaRecorder.release();
            } catch (RuntimeException e) {
                AppUtils.log("mediaRecorder already reset.");
            }
            mediaRecorder = null;
        }

        if (camera != null) {
            try {
                AppUtils.log("camera lock");
                camera.lock();
            } catch (RuntimeException e) {
                AppUtils.log("initializeVideo lock failed: " + e.getMessage());
            }
        }
    }
}
