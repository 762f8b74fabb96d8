/*
 * Reads what an open camera supports from its Camera.Parameters and turns each capability into two
 * semicolon-separated strings: the internal values and their localized labels. Both strings go
 * into the default SharedPreferences so that settings screens can offer only options the device
 * has. Each build method appends a value and its label together, puts both strings through the one
 * shared editor, and commits. The focus and photo-resolution builders also fill the static
 * defaults on Voyager and store them as the current selection. Static helpers map quality names to
 * bitrates and frame rates, choose a preview size close to the display, and rotate the preview to
 * match the screen and the sensor.
 */
package app.camera;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Surface;

import com.taldevio.activities.Voyager;
import com.taldevio.lib.DRApp;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.ads3.ResourceIds;

import app.util.EventLogger;
import app.util.FormatUtils;
import app.util.AppUtils;

/**
 * Holds one camera's parameters and the context used to load localized labels, so the build
 * methods can be called in any order against the same snapshot.
 */
public class CameraCapabilityPrefs {
    private final DRApp app;
    private final Context context;
    private final Camera.Parameters params;
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor prefsEditor;

    public CameraCapabilityPrefs(DRApp app, Context context, Camera.Parameters params) {
        this.app = app;
        this.context = context;
        this.params = params;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A single editor is created here and reused by every build method, and each method
        // commits its own puts before returning.
        this.prefsEditor = this.prefs.edit();
    }

    /**
     * Returns bits per second. A named quality scales a base rate chosen by resolution, and any
     * other quality string is read as Mbps. For example, "1280x720" with "medium_high" gives
     * 5,500,000 × 1.25 = 6,875,000.
     */
    public static int getVideoBitrate(String resolution, String videoQuality) {
        double scaleFactor;

        if (videoQuality.equals("high")) {
            scaleFactor = 1.5;
        } else if (videoQuality.equals("medium_high")) {
            scaleFactor = 1.25;
        } else if (videoQuality.equals("medium")) {
            scaleFactor = 1;
        } else if (videoQuality.equals("medium_low")) {
            scaleFactor = 0.75;
        } else if (videoQuality.equals("low")) {
            scaleFactor = 0.5;
        } else {
            // Custom quality is given directly in Mbps
            float mbps = FormatUtils.parseFloatOr(videoQuality, 0);
            // Custom path: the float is multiplied and then truncated, so "2.5" gives 2,500,000
            // and an unparseable string gives 0. The resolution is not read on this path.
            return (int) (mbps * 1000000);
        }

        // The resolution must be in the form WIDTHxHEIGHT. Without an 'x', indexOf returns -1 and
        // the substring call throws; a non-numeric side makes parseInt throw.
        int seperatorIdx = resolution.indexOf('x');
        int width = Integer.parseInt(resolution.substring(0, seperatorIdx));
        int height = Integer.parseInt(resolution.substring(seperatorIdx + 1));

        int defaultVideoBps;
        if (width == 176 && height == 144) {
            defaultVideoBps = 150000;
        } else if (width == 320 && height == 240) {
            defaultVideoBps = 450000;
        } else if (width == 400 && height == 240) {
            defaultVideoBps = 550000;
        } else if (width == 352 && height == 288) {
            defaultVideoBps = 700000;
        } else if (width == 480 && height == 320) {
            defaultVideoBps = 1000000;
        } else if (width == 640 && height == 480) {
            defaultVideoBps = 2000000;
        } else if (width == 720 && height == 480) {
            defaultVideoBps = 2200000;
        } else if (width == 800 && height == 480) {
            defaultVideoBps = 2500000;
        } else if (width == 1280 && height == 720) {
            defaultVideoBps = 5500000;
        } else if ((width == 1920 && height == 1080) || (width == 1920 && height == 1088)) {
            defaultVideoBps = 12000000;
        } else if (width == 3840 && height == 2160) {
            defaultVideoBps = 30000000;
        } else {
            // Sizes not in the table get 5 bits per pixel, so 960x540 gets 2,592,000.
            defaultVideoBps = width * height * 5;
        }

        // Floors the scaled rate, so 720x480 at "medium_low" gives 2,200,000 × 0.75 = 1,650,000.
        return (int) Math.floor(defaultVideoBps * scaleFactor);
    }

    /**
     * Named qualities map to 30, 25, 20, 15 and 10 fps. Any other string is parsed as an integer
     * frame rate, with 1 passed as the fallback.
     */
    public static int getFrameRateForQuality(String quality) {
        if (quality.equals("high")) {
            return 30;
        } else if (quality.equals("medium_high")) {
            return 25;
        } else if (quality.equals("medium")) {
            return 20;
        } else if (quality.equals("medium_low")) {
            return 15;
        } else if (quality.equals("low")) {
            return 10;
        } else {
            return FormatUtils.parseIntOr(quality, 1);
        }
    }

    public static boolean isModeSupported(String value, List<String> modes) {
        // A null list counts as unsupported. indexOf matches with equals, so the check is exact
        // and case-sensitive.
        boolean isSupported = modes != null && modes.indexOf(value) >= 0;
        AppUtils.log(value + " supported: " + isSupported);
        return isSupported;
    }

    /**
     * The rotation argument is passed to getCameraInfo as the camera id. The display's rotation is
     * read from the activity's window instead.
     */
    public static void setDisplayOrientation(Activity activity, int rotation, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(rotation, info);
            int rotationDegrees = 0;
            // Turns the Surface rotation constant into degrees. Any other value leaves 0.
            switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_0:
                    rotationDegrees = 0;
                    break;
                case Surface.ROTATION_90:
                    rotationDegrees = 90;
                    break;
                case Surface.ROTATION_180:
                    rotationDegrees = 180;
                    break;
                case Surface.ROTATION_270:
                    rotationDegrees = 270;
                    break;
            }

            int direction = 0;
            // Front example: sensor 270 with display at 90 gives (270+90)%360 = 0, then
            // (360-0)%360 = 0. The second step reverses the direction to undo the mirroring.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Front camera preview is mirrored
                direction = (info.orientation + rotationDegrees) % 360;
                direction = (360 - direction) % 360;
            } else {
                // Back example: sensor 90 with display at 270 gives (90-270+360)%360 = 180. Adding
                // 360 keeps the value non-negative before the modulo.
                direction = (info.orientation - rotationDegrees + 360) % 360;
            }
            camera.setDisplayOrientation(direction);
        } catch (RuntimeException re) {
            AppUtils.log("setCameraDisplayOrientation getCameraInfo exception: " + re.getMessage());
            camera.setDisplayOrientation(0);
        }
    }

    /**
     * Starts from an "Off" entry with the value "no", then appends each supported mode in the
     * fixed order auto, 50hz, 60hz. For example, supported [auto, 50hz] stores and returns
     * "no;auto;50hz". A null list stores just "no".
     */
    public String buildAntibandingList() {
        String entries = context.getText(ResourceIds.option_off) + ";";
        String defaultKey = "no;";

        List<String> supportedAntibanding = this.params.getSupportedAntibanding();
        if (supportedAntibanding == null) {
            AppUtils.log("supportedAntibanding null");
        } else {
            String[] modes = {"auto", "50hz", "60hz"};
            // The array order fixes the display order. Modes the camera reports that are not in
            // this array are left out.
            for (int i = 0; i < modes.length; i++) {
                if (modes[i].equals("auto")) {
                    if (isModeSupported("auto", supportedAntibanding)) {
                        defaultKey += modes[i] + ";";
                        entries += context.getText(ResourceIds.option_auto) + ";";
                    }
                } else if (modes[i].equals("50hz")) {
                    if (isModeSupported("50hz", supportedAntibanding)) {
                        defaultKey += modes[i] + ";";
                        entries += context.getText(ResourceIds.antibanding_50hz) + ";";
                    }
                } else if (modes[i].equals("60hz")) {
                    if (isModeSupported("60hz", supportedAntibanding)) {
                        defaultKey += modes[i] + ";";
                        entries += context.getText(ResourceIds.antibanding_60hz) + ";";
                    }
                }
            }
        }

        // Drops the trailing ';'. The string always holds at least "no;", so it is never empty
        // here.
        defaultKey = defaultKey.substring(0, defaultKey.length() - 1);
        entries = entries.substring(0, entries.length() - 1);
        AppUtils.log("supported antibanding: " + defaultKey);

        this.prefsEditor.putString("antibanding_vals", defaultKey);
        this.prefsEditor.putString("antibanding_entries", entries);
        this.prefsEditor.commit();

        return defaultKey;
    }

    /**
     * Lists exposure steps from max down to min after "no", with each label equal to its raw step
     * index. For example, min -2 and max 2 give "no;2;1;0;-1;-2". When both are 0, which the
     * platform uses for "not supported", the list is "no;0".
     */
    public String buildExposureList() {
        String entries = context.getText(ResourceIds.option_off) + ";";
        String defaultKey = "no;";

        int minExposure = this.params.getMinExposureCompensation();
        int maxExposure = this.params.getMaxExposureCompensation();
        AppUtils.log("exposure compensation min/max: " + minExposure + "/" + maxExposure);

        for (int i = maxExposure; i >= minExposure; --i) {
            defaultKey += i + ";";
            entries += i + ";";
        }

        defaultKey = defaultKey.substring(0, defaultKey.length() - 1);
        entries = entries.substring(0, entries.length() - 1);
        this.prefsEditor.putString("exposure_vals", defaultKey);
        this.prefsEditor.putString("exposure_entries", entries);
        this.prefsEditor.commit();

        return defaultKey;
    }

    /**
     * Builds separate photo and video focus lists in the order cont, infinity, auto, edof, fixed.
     * Only the first supported mode fills Voyager.defaultPhotoFocus or defaultVideoFocus, and only
     * while that default is still empty, so a value set earlier survives later calls.
     */
    public void buildFocusModeList() {
        AppUtils.log("buildPhotoFocusList");
        String photoValues = "";
        String photoEntries = "";
        String videoValues = "";
        String videoEntries = "";

        List<String> supportedFocusModes = this.params.getSupportedFocusModes();
        if (supportedFocusModes == null) {
            AppUtils.log("supportedFocusModes null");
        }

        // A null mode list returns before any preference is written, which leaves the earlier
        // stored lists as they were.
        if (supportedFocusModes == null) {
            return;
        }

        String[] modes = {"cont", "infinity", "auto", "edof", "fixed"};
        for (int i = 0; i < modes.length; i++) {
            if (modes[i].equals("cont")) {
                // The "cont" value stands for the platform's continuous-video mode. When it is
                // supported, a composite "cont_auto" value is also added with a combined label.
                if (isModeSupported("continuous-video", supportedFocusModes)) {
                    if (Voyager.defaultVideoFocus.equals("")) {
                        Voyager.defaultVideoFocus = modes[i];
                    }
                    videoValues += modes[i] + ";";
                    videoEntries += context.getText(ResourceIds.focus_continuous) + ";";
                    videoValues += "cont_auto;";
                    videoEntries += context.getText(ResourceIds.focus_continuous) + " + " + context.getText(ResourceIds.focus_auto) + ";";
                } else {
                    // Even when continuous-video is unsupported, "cont" is still added to the
                    // video list, but without "cont_auto" and without becoming the default.
                    videoValues += modes[i] + ";";
                    videoEntries += context.getText(ResourceIds.focus_continuous) + ";";
                }
            } else if (modes[i].equals("infinity")) {
                if (isModeSupported("infinity", supportedFocusModes)) {
                    // The default photo focus is kept in Voyager.defaultPhotoFocus; it is written to
                    // "photo_focus" below.
                    if (Voyager.defaultPhotoFocus.equals("")) {
                        Voyager.defaultPhotoFocus = modes[i];
                    }
                    photoValues += modes[i] + ";";
                    photoEntries += context.getText(ResourceIds.focus_infinity) + ";";
                    // Infinity becomes the video default only when continuous-video was not
                    // supported, because "cont" is checked first.
                    if (Voyager.defaultVideoFocus.equals("")) {
                        Voyager.defaultVideoFocus = modes[i];
                    }
                    videoValues += modes[i] + ";";
                    videoEntries += context.getText(ResourceIds.focus_infinity) + ";";
                } else {
                    // An unsupported infinity mode is still added to the video list but never to
                    // the photo list. Together with "cont", this means the video list is never
                    // empty.
                    videoValues += modes[i] + ";";
                    videoEntries += context.getText(ResourceIds.focus_infinity) + ";";
                }
            } else if (modes[i].equals("auto")) {
                if (isModeSupported("auto", supportedFocusModes)) {
                    if (Voyager.defaultPhotoFocus.equals("")) {
                        Voyager.defaultPhotoFocus = modes[i];
                    }
                    photoValues += modes[i] + ";";
                    photoEntries += context.getText(ResourceIds.focus_auto) + ";";
                    if (Voyager.defaultVideoFocus.equals("")) {
                        Voyager.defaultVideoFocus = modes[i];
                    }
                    videoValues += modes[i] + ";";
                    videoEntries += context.getText(ResourceIds.focus_auto) + ";";
                }
            } else if (modes[i].equals("edof")) {
                if (isModeSupported("edof", supportedFocusModes)) {
                    if (Voyager.defaultPhotoFocus.equals("")) {
                        Voyager.defaultPhotoFocus = modes[i];
                    }
                    photoValues += modes[i] + ";";
                    photoEntries += context.getText(ResourceIds.focus_edof) + ";";
                    if (Voyager.defaultVideoFocus.equals("")) {
                        Voyager.defaultVideoFocus = modes[i];
                    }
                    videoValues += modes[i] + ";";
                    videoEntries += context.getText(ResourceIds.focus_edof) + ";";
                }
            } else if (modes[i].equals("fixed")) {
                if (isModeSupported("fixed", supportedFocusModes)) {
                    if (Voyager.defaultPhotoFocus.equals("")) {
                        Voyager.defaultPhotoFocus = modes[i];
                    }
                    photoValues += modes[i] + ";";
                    photoEntries += context.getText(ResourceIds.focus_fixed) + ";";
                    if (Voyager.defaultVideoFocus.equals("")) {
                        Voyager.defaultVideoFocus = modes[i];
                    }
                    videoValues += modes[i] + ";";
                    videoEntries += context.getText(ResourceIds.focus_fixed) + ";";
                }
            }
        }

        // When no photo mode is supported, the method returns here, and the video lists are not
        // written either.
        if (photoValues.equals("")) {
            AppUtils.log("no supported focus modes");
            return;
        }

        photoValues = photoValues.substring(0, photoValues.length() - 1);
        photoEntries = photoEntries.substring(0, photoEntries.length() - 1);
        AppUtils.log("supported photo focus: " + photoValues);

        this.prefsEditor.putString("photo_focus_vals", photoValues);
        this.prefsEditor.putString("photo_focus_entries", photoEntries);
        // Overwrites the stored photo_focus selection with the default on every call.
        this.prefsEditor.putString("photo_focus", Voyager.defaultPhotoFocus);
        this.prefsEditor.commit();
        AppUtils.log("default photo focus: " + Voyager.defaultPhotoFocus);

        // The video strings always hold "cont" and "infinity", so trimming the last ';' cannot
        // fail.
        videoValues = videoValues.substring(0, videoValues.length() - 1);
        videoEntries = videoEntries.substring(0, videoEntries.length() - 1);
        AppUtils.log("supported video focus: " + videoValues);

        if (Voyager.defaultVideoFocus.equals("")) {
            Voyager.defaultVideoFocus = "infinity";
        }
        this.prefsEditor.putString("video_focus_vals", videoValues);
        this.prefsEditor.putString("video_focus_entries", videoEntries);
        // The stored video_focus selection is likewise replaced by the default on every call.
        this.prefsEditor.putString("video_focus", Voyager.defaultVideoFocus);
        this.prefsEditor.commit();
        AppUtils.log("default video focus: " + Voyager.defaultVideoFocus);
    }

    /**
     * Keys each picture size by its pixel count in a TreeMap, so sizes come out in ascending
     * order. Two sizes with the same area, such as 4000x3000 and 3000x4000, collapse into one, and
     * the later one is kept. Expects at least one supported size.
     */
    public void buildPhotoResolutionList() {
        AppUtils.log("buildPhotoResList");
        List<Camera.Size> supportedPictureSizes = this.params.getSupportedPictureSizes();
        TreeMap<Integer, String> sizeMap = new TreeMap<>();
        String allSizeInfo = "";
        String value = "";

        for (int i = 0; i < supportedPictureSizes.size(); i++) {
            Camera.Size newSize = supportedPictureSizes.get(i);
            value = newSize.width + "x" + newSize.height;
            sizeMap.put(newSize.width * newSize.height, value);
            // Collects every reported size, including ones that collapse in the map, for the event
            // logged below.
            allSizeInfo += value + ", ";
        }

        String photoResVals = "";
        String photoResEntries = "";
        for (Integer resolution : sizeMap.keySet()) {
            value = sizeMap.get(resolution).toString();
            photoResVals += value + ";";
            double mp;
            try {
                // mp holds the raw pixel count here. It is divided by 1,000,000 only when
                // formatted.
                mp = Double.parseDouble(resolution + "");
            } catch (NumberFormatException e) {
                continue;
            }

            // Below 1 MP two decimals are shown, otherwise one. The pattern has no required
            // integer digit, so 640x480 (307,200) shows as ".31 MP", while 1920x1080 (2,073,600)
            // shows as "2.1 MP" in an English locale.
            DecimalFormat dec = (mp / 1000000 < 1.0) ? new DecimalFormat("#,###.##") : new DecimalFormat("#,###.#");
            photoResEntries += value + " (" + dec.format(mp / 1000000) + " MP);";
        }

        // Sizes are sorted by pixel count, so the last one is the largest
        Voyager.defaultPhotoRes = value;
        allSizeInfo += "default: " + Voyager.defaultPhotoRes;
        // This local map shadows the params field for the rest of the method. It reports the size
        // list under the device model as the key.
        Map<String, String> params = new HashMap<>();
        params.put(Build.MODEL, allSizeInfo);
        EventLogger.logEvent("supportedPictureSize", params);

        photoResVals = photoResVals.substring(0, photoResVals.length() - 1);
        photoResEntries = photoResEntries.substring(0, photoResEntries.length() - 1);
        this.prefsEditor.putString("photo_res_vals", photoResVals);
        this.prefsEditor.putString("photo_res_entries", photoResEntries);
        // Stores the largest size as the current photo resolution, replacing any earlier
        // selection.
        this.prefsEditor.putString("photo_res", Voyager.defaultPhotoRes);
        this.prefsEditor.commit();
        AppUtils.log("default photo resolution: " + Voyager.defaultPhotoRes);
    }

    /**
     * Same pattern as the antibanding list, with twelve candidate scene modes checked in a fixed
     * order and stored under scene_vals and scene_entries. For example, a camera with auto and
     * night returns "no;auto;night".
     */
    public String buildSceneModeList() {
        String entries = context.getText(ResourceIds.option_off) + ";";
        String defaultKey = "no;";

        List<String> supportedSceneModes = this.params.getSupportedSceneModes();
        if (supportedSceneModes == null) {
            AppUtils.log("supportedSceneModes null");
        } else {
            // Scene modes reported by the camera but missing from this array never appear in the
            // list.
            String[] modes = {"auto", "action", "landscape", "steadyphoto", "beach", "snow", "candlelight", "sunset", "party", "fireworks", "night", "hdr"};
            for (int i = 0; i < modes.length; ++i) {
                if (modes[i].equals("auto")) {
                    if (isModeSupported("auto", supportedSceneModes)) {
                        defaultKey += modes[i] + ";";
                        entries += context.getText(ResourceIds.option_auto) + ";";
                    }
                } else if (modes[i].equals("action")) {
                    if (isModeSupported("action", supportedSceneModes)) {
                        defaultKey += modes[i] + ";";
                        entries += context.getText(ResourceIds.scene_action) + ";";
                    }
                } else if (modes[i].equals("landscape")) {
                    if (isModeSupported("landscape", supportedSceneModes)) {
                        defaultKey += modes[i] + ";";
                        entries += context.getText(ResourceIds.scene_landscape) + ";";
                    }
                } else if (modes[i].equals("steadyphoto")) {
                    if (isModeSupported("steadyphoto", supportedSceneModes)) {
                        defaultKey += modes[i] + ";";
                        entries += context.getText(ResourceIds.scene_steadyphoto) + ";";
                    }
                } else if (modes[i].equals("beach")) {
                    if (isModeSupported("beach", supportedSceneModes)) {
                        defaultKey += modes[i] + ";";
                        entries += context.getText(ResourceIds.scene_beach) + ";";
                    }
                } else if (modes[i].equals("snow")) {
                    if (isModeSupported("snow", supportedSceneModes)) {
                        defaultKey += modes[i] + ";";
                        entries += context.getText(ResourceIds.scene_snow) + ";";
                    }
                } else if (modes[i].equals("candlelight")) {
                    if (isModeSupported("candlelight", supportedSceneModes)) {
                        defaultKey += modes[i] + ";";
                        entries += context.getText(ResourceIds.scene_candlelight) + ";";
                    }
                } else if (modes[i].equals("sunset")) {
                    if (isModeSupported("sunset", supportedSceneModes)) {
                        defaultKey += modes[i] + ";";
                        entries += context.getText(ResourceIds.scene_sunset) + ";";
                    }
                } else if (modes[i].equals("party")) {
                    if (isModeSupported("party", supportedSceneModes)) {
                        defaultKey += modes[i] + ";";
                        entries += context.getText(ResourceIds.scene_party) + ";";
                    }
                } else if (modes[i].equals("fireworks")) {
                    if (isModeSupported("fireworks", supportedSceneModes)) {
                        defaultKey += modes[i] + ";";
                        entries += context.getText(ResourceIds.scene_fireworks) + ";";
                    }
                } else if (modes[i].equals("night")) {
                    if (isModeSupported("night", supportedSceneModes)) {
                        defaultKey += modes[i] + ";";
                        entries += context.getText(ResourceIds.scene_night) + ";";
                    }
                } else if (modes[i].equals("hdr")) {
                    if (isModeSupported("hdr", supportedSceneModes)) {
                        defaultKey += modes[i] + ";";
                        entries += context.getText(ResourceIds.scene_hdr) + ";";
                    }
                }
            }
        }

        defaultKey = defaultKey.substring(0, defaultKey.length() - 1);
        entries = entries.substring(0, entries.length() - 1);
        AppUtils.log("supported scene modes: " + defaultKey);

        this.prefsEditor.putString("scene_vals", defaultKey);
        this.prefsEditor.putString("scene_entries", entries);
        this.prefsEditor.commit();

        return defaultKey;
    }

    /**
     * Same pattern as the antibanding list, with eight candidate white-balance modes checked in a
     * fixed order and stored under white_bal_vals and white_bal_entries.
     */
    public String buildWhiteBalanceList() {
        String entries = context.getText(ResourceIds.option_off) + ";";
        String defaultKey = "no;";

        List<String> supportedWhiteBalance = this.params.getSupportedWhiteBalance();
        if (supportedWhiteBalance == null) {
            AppUtils.log("supportedWhiteBalance null");
        } else {
            String[] modes = {"auto", "daylight", "cloudy-daylight", "twilight", "shade", "incandescent", "fluorescent", "warm-fluorescent"};
            for (int i = 0; i < modes.length; i++) {
                if (modes[i].equals("auto")) {
                    if (isModeSupported("auto", supportedWhiteBalance)) {
                        defaultKey += modes[i] + ";";
                        entries += context.getText(ResourceIds.option_auto) + ";";
                    }
                } else if (modes[i].equals("daylight")) {
                    if (isModeSupported("daylight", supportedWhiteBalance)) {
                        defaultKey += modes[i] + ";";
                        entries += context.getText(ResourceIds.white_bal_daylight) + ";";
                    }
                } else if (modes[i].equals("cloudy-daylight")) {
                    if (isModeSupported("cloudy-daylight", supportedWhiteBalance)) {
                        defaultKey += modes[i] + ";";
                        entries += context.getText(ResourceIds.white_bal_cloudy_daylight) + ";";
                    }
                } else if (modes[i].equals("twilight")) {
                    if (isModeSupported("twilight", supportedWhiteBalance)) {
                        defaultKey += modes[i] + ";";
                        entries += context.getText(ResourceIds.white_bal_twilight) + ";";
                    }
                } else if (modes[i].equals("shade")) {
                    if (isModeSupported("shade", supportedWhiteBalance)) {
                        defaultKey += modes[i] + ";";
                        entries += context.getText(ResourceIds.white_bal_shade) + ";";
                    }
                } else if (modes[i].equals("incandescent")) {
                    if (isModeSupported("incandescent", supportedWhiteBalance)) {
                        defaultKey += modes[i] + ";";
                        entries += context.getText(ResourceIds.white_bal_incandescent) + ";";
                    }
                } else if (modes[i].equals("fluorescent")) {
                    if (isModeSupported("fluorescent", supportedWhiteBalance)) {
                        defaultKey += modes[i] + ";";
                        entries += context.getText(ResourceIds.white_bal_fluorescent) + ";";
                    }
                } else if (modes[i].equals("warm-fluorescent")) {
                    if (isModeSupported("warm-fluorescent", supportedWhiteBalance)) {
                        defaultKey += modes[i] + ";";
                        entries += context.getText(ResourceIds.white_bal_warm_fluorescent) + ";";
                    }
                }
            }
        }

        defaultKey = defaultKey.substring(0, defaultKey.length() - 1);
        entries = entries.substring(0, entries.length() - 1);
        AppUtils.log("supported white balance: " + defaultKey);

        this.prefsEditor.putString("white_bal_vals", defaultKey);
        this.prefsEditor.putString("white_bal_entries", entries);
        this.prefsEditor.commit();

        return defaultKey;
    }

    /**
     * The first pass keeps sizes whose aspect ratio is within 0.15 of the display's and picks the
     * one whose height is closest to the display height. Only height is compared, and on a tie the
     * first size wins. For a 1920x1080 display (1.78), 640x480 (1.33) is excluded and 1920x1080
     * wins with a height difference of 0.
     */
    public Camera.Size getOptimalPreviewSize(List<Camera.Size> allSizes, int displayWidth, int displayHeight) {
        if (allSizes == null) {
            return null;
        }

        Camera.Size resultSize = null;
        double aspectRatio = displayWidth;
        aspectRatio /= displayHeight;
        NumberFormat df = new DecimalFormat("#,###.##");
        AppUtils.log("getOptimalPreviewSize: " + displayWidth + "x" + displayHeight + ", " + df.format(aspectRatio));
        String allSizesText = "";
        double minDiff = Double.MAX_VALUE;

        for (Camera.Size size : allSizes) {
            double ratio = size.width;
            ratio /= size.height;
            allSizesText += size.width + "x" + size.height + " (" + df.format(ratio) + "), ";
            // Negating the > test lets a ratio difference of exactly 0.15 still count as a match.
            if (!(Math.abs(ratio - aspectRatio) > 0.15) && Math.abs(size.height - displayHeight) < minDiff) {
                resultSize = size;
                minDiff = Math.abs(size.height - displayHeight);
            }
        }

        // Removes the trailing ", ". This expects a non-empty list, since an empty one leaves
        // nothing to cut.
        AppUtils.log("previewSizes: " + allSizesText.substring(0, allSizesText.length() - 2));

        if (resultSize == null) {
            // Fall back to the closest height, ignoring square sizes
            AppUtils.log("getOptimalPreviewSize: no preview size matches the aspect ratio");
            minDiff = Double.MAX_VALUE;

            for (Camera.Size size : allSizes) {
                // The fallback ignores aspect ratio and skips square sizes, choosing the closest
                // height among the rest.
                if (size.width == size.height) {
                    continue;
                }

                if (Math.abs(size.height - displayHeight) < minDiff) {
                    resultSize = size;
                    minDiff = Math.abs(size.height - displayHeight);
                }
            }
        }

        AppUtils.log(String.format("getOptimalPreviewSize: %sx%s", resultSize.width, resultSize.height));

        return resultSize;
    }
}
