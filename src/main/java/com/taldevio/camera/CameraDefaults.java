/*
 * Turns the capabilities reported by an Android Camera.Parameters object into semicolon-separated
 * lists of setting values, each with a parallel list of display labels, and saves each pair into
 * the default SharedPreferences. Each build method walks a fixed candidate order and keeps the
 * candidates the camera reports. It then trims the trailing separator and commits through the
 * single editor created in the constructor. The photo resolution and focus builders also pick
 * defaults, storing them both in static fields of Voyager and in the preferences. Static helpers
 * pick a preview size, test list membership, and convert bitrate and framerate preference text
 * into bits per second and frames per second.
 */
package com.taldevio.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Build;
import android.preference.PreferenceManager;

import com.taldevio.activities.Voyager;
import com.taldevio.lib.DRApp;
import com.taldevio.lib.R;
import com.taldevio.util.FormatHelper;
import com.taldevio.util.Helper;
import com.flurry.android.FlurryAgent;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Build and validate various lists of camera settings (scene, exposure, white balance, antibanding, etc)
 */
public class CameraDefaults {
    private final DRApp mApp;
    private final Context mContext;
    /**
     * Capability source for every build method; getOptimalPreviewSize and the static helpers take
     * their input as arguments instead.
     */
    private final Parameters mCameraParams;
    private final SharedPreferences mPref;
    /**
     * One editor is taken from the default preferences at construction and reused by every build
     * method, and each method that writes commits its own keys before returning.
     */
    private final SharedPreferences.Editor mPrefEditor;

    public CameraDefaults(final DRApp app, final Context context, final Parameters cameraParams) {
        mApp = app;
        mContext = context;
        mCameraParams = cameraParams;
        mPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        mPrefEditor = mPref.edit();
    }

    /**
     * Builds parallel value and label lists: element n of scene_vals is the mode string the camera
     * takes, and element n of scene_entries is its label. The fixed "no" and not-set pair at the
     * front means the list is never empty, even when the camera reports a null list. Example: a
     * camera reporting night, auto and hdr yields "no;auto;night;hdr", ordered by the candidate
     * array rather than by the camera's own list.
     */
    public String buildSceneModeList() {
        String sceneModeValuesS = "no;", sceneModeEntriesS = mContext.getText(R.string.not_set) + ";";
        final List<String> supportedSceneModes = mCameraParams.getSupportedSceneModes();
        if (supportedSceneModes == null) {
            Helper.writeDebug("supportedSceneModes null");
        } else { // supportedSceneModes
            // The candidate array fixes the order of the saved list and limits it to these modes,
            // so any other mode the camera reports is left out; "auto" is labelled with the
            // generic default string rather than a scene name.
            final String[] candidateSceneValues = new String[] {"auto", "action", "landscape", "steadyphoto", "beach", "snow",
                    "candlelight", "sunset", "party", "fireworks", "night", "hdr"};
            for (int i = 0; i < candidateSceneValues.length; i++) {
                if (candidateSceneValues[i].equals("auto")) {
                    if (isSupported("auto", supportedSceneModes)) {
                        sceneModeValuesS += candidateSceneValues[i] + ";";
                        sceneModeEntriesS += mContext.getText(R.string.def) + ";";
                    }
                } else if (candidateSceneValues[i].equals("action")) {
                    if (isSupported("action", supportedSceneModes)) {
                        sceneModeValuesS += candidateSceneValues[i] + ";";
                        sceneModeEntriesS += mContext.getText(R.string.scene_action) + ";";
                    }
                } else if (candidateSceneValues[i].equals("landscape")) {
                    if (isSupported("landscape", supportedSceneModes)) {
                        sceneModeValuesS += candidateSceneValues[i] + ";";
                        sceneModeEntriesS += mContext.getText(R.string.scene_landscape) + ";";
                    }
                } else if (candidateSceneValues[i].equals("steadyphoto")) {
                    if (isSupported("steadyphoto", supportedSceneModes)) {
                        sceneModeValuesS += candidateSceneValues[i] + ";";
                        sceneModeEntriesS += mContext.getText(R.string.scene_steady) + ";";
                    }
                } else if (candidateSceneValues[i].equals("beach")) {
                    if (isSupported("beach", supportedSceneModes)) {
                        sceneModeValuesS += candidateSceneValues[i] + ";";
                        sceneModeEntriesS += mContext.getText(R.string.scene_beach) + ";";
                    }
                } else if (candidateSceneValues[i].equals("snow")) {
                    if (isSupported("snow", supportedSceneModes)) {
                        sceneModeValuesS += candidateSceneValues[i] + ";";
                        sceneModeEntriesS += mContext.getText(R.string.scene_snow) + ";";
                    }
                } else if (candidateSceneValues[i].equals("candlelight")) {
                    if (isSupported("candlelight", supportedSceneModes)) {
                        sceneModeValuesS += candidateSceneValues[i] + ";";
                        sceneModeEntriesS += mContext.getText(R.string.scene_candle) + ";";
                    }
                } else if (candidateSceneValues[i].equals("sunset")) {
                    if (isSupported("sunset", supportedSceneModes)) {
                        sceneModeValuesS += candidateSceneValues[i] + ";";
                        sceneModeEntriesS += mContext.getText(R.string.scene_sunset) + ";";
                    }
                } else if (candidateSceneValues[i].equals("party")) {
                    if (isSupported("party", supportedSceneModes)) {
                        sceneModeValuesS += candidateSceneValues[i] + ";";
                        sceneModeEntriesS += mContext.getText(R.string.scene_party) + ";";
                    }
                } else if (candidateSceneValues[i].equals("fireworks")) {
                    if (isSupported("fireworks", supportedSceneModes)) {
                        sceneModeValuesS += candidateSceneValues[i] + ";";
                        sceneModeEntriesS += mContext.getText(R.string.scene_fireworks) + ";";
                    }
                } else if (candidateSceneValues[i].equals("night")) {
                    if (isSupported("night", supportedSceneModes)) {
                        sceneModeValuesS += candidateSceneValues[i] + ";";
                        sceneModeEntriesS += mContext.getText(R.string.scene_night) + ";";
                    }
                } else if (candidateSceneValues[i].equals("hdr")) {
                    if (isSupported("hdr", supportedSceneModes)) {
                        sceneModeValuesS += candidateSceneValues[i] + ";";
                        sceneModeEntriesS += mContext.getText(R.string.scene_hdr) + ";";
                    }
                }
            } // for
        } // supportedSceneModes
        // Drops the final ';' left by the append pattern; the not-set entry guarantees there is
        // always at least one element, so this never cuts into a value.
        sceneModeValuesS = sceneModeValuesS.substring(0, sceneModeValuesS.length()-1);
        sceneModeEntriesS = sceneModeEntriesS.substring(0, sceneModeEntriesS.length()-1);
        Helper.writeDebug("supported scene modes: "+sceneModeValuesS);
        // Commit writes synchronously, so both keys hold the new lists as soon as the method
        // returns; the returned string is the same value list that was stored.
        mPrefEditor.putString("scene_vals",sceneModeValuesS);
        mPrefEditor.putString("scene_entries",sceneModeEntriesS);
        mPrefEditor.commit();
        return sceneModeValuesS;
    } // buildSceneModeList

    /**
     * Same scheme as the scene list, stored under white_bal_vals and white_bal_entries; a camera
     * supporting fluorescent, auto and daylight gives "no;auto;daylight;fluorescent", with labels
     * not-set, default, day and fluorescent.
     */
    public String buildWhiteBalList() {
        String whiteBalValuesS = "no;", whiteBalEntriesS = mContext.getText(R.string.not_set) + ";";
        final List<String> supportedWhiteBal = mCameraParams.getSupportedWhiteBalance();
        if (supportedWhiteBal == null) {
            Helper.writeDebug("supportedWhiteBalance null");
        } else { // supportedWhiteBalance
            final String[] candidateWhiteBalValues = new String[] {"auto", "daylight", "cloudy-daylight", "twilight", "shade",
                    "incandescent", "fluorescent", "warm-fluorescent"};
            for (int i = 0; i < candidateWhiteBalValues.length; i++) {
                if (candidateWhiteBalValues[i].equals("auto")) {
                    if (isSupported("auto", supportedWhiteBal)) {
                        whiteBalValuesS += candidateWhiteBalValues[i] + ";";
                        whiteBalEntriesS += mContext.getText(R.string.def) + ";";
                    }
                } else if (candidateWhiteBalValues[i].equals("daylight")) {
                    if (isSupported("daylight", supportedWhiteBal)) {
                        whiteBalValuesS += candidateWhiteBalValues[i] + ";";
                        whiteBalEntriesS += mContext.getText(R.string.white_bal_day) + ";";
                    }
                } else if (candidateWhiteBalValues[i].equals("cloudy-daylight")) {
                    if (isSupported("cloudy-daylight", supportedWhiteBal)) {
                        whiteBalValuesS += candidateWhiteBalValues[i] + ";";
                        whiteBalEntriesS += mContext.getText(R.string.white_bal_cloudy) + ";";
                    }
                } else if (candidateWhiteBalValues[i].equals("twilight")) {
                    if (isSupported("twilight", supportedWhiteBal)) {
                        whiteBalValuesS += candidateWhiteBalValues[i] + ";";
                        whiteBalEntriesS += mContext.getText(R.string.white_bal_twilight) + ";";
                    }
                } else if (candidateWhiteBalValues[i].equals("shade")) {
                    if (isSupported("shade", supportedWhiteBal)) {
                        whiteBalValuesS += candidateWhiteBalValues[i] + ";";
                        whiteBalEntriesS += mContext.getText(R.string.white_bal_shade) + ";";
                    }
                } else if (candidateWhiteBalValues[i].equals("incandescent")) {
                    if (isSupported("incandescent", supportedWhiteBal)) {
                        whiteBalValuesS += candidateWhiteBalValues[i] + ";";
                        whiteBalEntriesS += mContext.getText(R.string.white_bal_incandescent) + ";";
                    }
                } else if (candidateWhiteBalValues[i].equals("fluorescent")) {
                    if (isSupported("fluorescent", supportedWhiteBal)) {
                        whiteBalValuesS += candidateWhiteBalValues[i] + ";";
                        whiteBalEntriesS += mContext.getText(R.string.white_bal_fluorescent) + ";";
                    }
                } else if (candidateWhiteBalValues[i].equals("warm-fluorescent")) {
                    if (isSupported("warm-fluorescent", supportedWhiteBal)) {
                        whiteBalValuesS += candidateWhiteBalValues[i] + ";";
                        whiteBalEntriesS += mContext.getText(R.string.white_bal_warm) + ";";
                    }
                }
            } // for
        } // supportedWhiteBalance
        whiteBalValuesS = whiteBalValuesS.substring(0, whiteBalValuesS.length()-1);
        whiteBalEntriesS = whiteBalEntriesS.substring(0, whiteBalEntriesS.length()-1);
        Helper.writeDebug("supported white balance: "+whiteBalValuesS);
        mPrefEditor.putString("white_bal_vals",whiteBalValuesS);
        mPrefEditor.putString("white_bal_entries",whiteBalEntriesS);
        mPrefEditor.commit();
        return whiteBalValuesS;
    }
    
    /**
     * Same scheme again for antibanding with only three candidates; when the camera reports a null
     * list, only the single pair "no" and the not-set label is stored.
     */
    public String buildAntibandingList() {
        String antibandingValuesS = "no;", antibandingEntriesS = mContext.getText(R.string.not_set) + ";";
        final List<String> supportedAntibanding = mCameraParams.getSupportedAntibanding();
        if (supportedAntibanding == null) {
            Helper.writeDebug("supportedAntibanding null");
        } else { // supportedAntibanding
            final String[] candidateAntibandingValues = new String[] {"auto", "50hz", "60hz"};
            for (int i = 0; i < candidateAntibandingValues.length; i++) {
                if (candidateAntibandingValues[i].equals("auto")) {
                    if (isSupported("auto", supportedAntibanding)) {
                        antibandingValuesS += candidateAntibandingValues[i] + ";";
                        antibandingEntriesS += mContext.getText(R.string.def) + ";";
                    }
                } else if (candidateAntibandingValues[i].equals("50hz")) {
                    if (isSupported("50hz", supportedAntibanding)) {
                        antibandingValuesS += candidateAntibandingValues[i] + ";";
                        antibandingEntriesS += mContext.getText(R.string.antibanding_50) + ";";
                    }
                } else if (candidateAntibandingValues[i].equals("60hz")) {
                    if (isSupported("60hz", supportedAntibanding)) {
                        antibandingValuesS += candidateAntibandingValues[i] + ";";
                        antibandingEntriesS += mContext.getText(R.string.antibanding_60) + ";";
                    }
                }
            } // for
        } // supportedAntibanding
        antibandingValuesS = antibandingValuesS.substring(0, antibandingValuesS.length()-1);
        antibandingEntriesS = antibandingEntriesS.substring(0, antibandingEntriesS.length()-1);
        Helper.writeDebug("supported antibanding: "+antibandingValuesS);
        mPrefEditor.putString("antibanding_vals",antibandingValuesS);
        mPrefEditor.putString("antibanding_entries",antibandingEntriesS);
        mPrefEditor.commit();
        return antibandingValuesS;
    }

    /**
     * Lists exposure compensation as integer indexes from the maximum down to the minimum after
     * the "no" entry, with each label equal to its value. Example: min -2 and max 2 give
     * "no;2;1;0;-1;-2", and min and max both 0 give "no;0". If min were above max the loop would
     * not run and only "no" would be stored.
     */
    public String buildExposureList() {
        String exposureValuesS = "no;", exposureEntriesS = mContext.getText(R.string.not_set) + ";";
        final int minIndex = mCameraParams.getMinExposureCompensation();
        final int maxIndex = mCameraParams.getMaxExposureCompensation();
        Helper.writeDebug("exposure compensation min/max: "+minIndex+"/"+maxIndex);
        for (int i = maxIndex; i >= minIndex; i--) { 
            exposureValuesS += i + ";";
            exposureEntriesS += i + ";";
        }
        exposureValuesS = exposureValuesS.substring(0, exposureValuesS.length()-1);
        exposureEntriesS = exposureEntriesS.substring(0, exposureEntriesS.length()-1);
        mPrefEditor.putString("exposure_vals",exposureValuesS);
        mPrefEditor.putString("exposure_entries",exposureEntriesS);
        mPrefEditor.commit();
        return exposureValuesS;
    }

    /**
     * Lists the camera's picture sizes from smallest to largest pixel count, labels each with its
     * megapixel figure, and makes the largest the default. It writes photo_res_vals,
     * photo_res_entries and photo_res; the last is written unconditionally, so every call resets
     * the stored resolution to the largest size. The size list must be non-null, since size() is
     * called on it. It must also be non-empty, because otherwise the trim below gets an empty
     * string and substring(0, -1) throws.
     */
    public void buildPhotoResList() {
        Helper.writeDebug("buildPhotoResList");
        String photoResValuesS = "", photoResEntriesS = "";
        final List<Size> mCamSizesList = mCameraParams.getSupportedPictureSizes();
        // Keyed by width*height, so iteration runs in ascending area. Two sizes with the same
        // area, such as 1600x1200 and 1200x1600, collapse into one entry, and the one later in the
        // camera's list wins.
        final SortedMap<Integer,String> photoResMap = new TreeMap<Integer,String>();
        String flurryEvent = "supportedPictureSize", flurryParam = "";
        for (int i = 0; i < mCamSizesList.size(); i++) {
            final Size csf = (Size) mCamSizesList.get(i);
            final String sizeS = csf.width + "x" + csf.height;
            final int sizeI = csf.width * csf.height;
            photoResMap.put(sizeI, sizeS);
            // Accumulates every reported size for the analytics event, including sizes later
            // collapsed in the map.
            flurryParam = flurryParam + sizeS + ", ";
        }
        String oneRes="";
        // Because iteration follows ascending area, oneRes holds the largest size once the loop
        // ends, and that size becomes the default below.
        for (final Object key : photoResMap.keySet()) {
            oneRes = photoResMap.get(key).toString();
            photoResValuesS += oneRes + ";";
            double sizeD;
            try {
                // Converts the pixel count to megapixels, e.g. 307200 for 640x480 becomes 0.3072.
                sizeD = Double.parseDouble(key+"") / 1000000;
            } catch (NumberFormatException nfe) {continue;}
            DecimalFormat df;
            // Below one megapixel, two decimals are kept, otherwise one: 0.3072 prints as 0.31,
            // and 7990272 pixels (7.99) prints as 8, because the pattern drops a zero fraction.
            if (sizeD < 1) {
                df = new DecimalFormat("#,###.##");
            } else {
                df = new DecimalFormat("#,###.#");
            }
            photoResEntriesS += oneRes+" ("+df.format(sizeD)+" MP)"+";";
        }
        // The largest size is published through a static field on Voyager before being logged and
        // saved, so that field and the photo_res preference end up with the same value.
        Voyager.photoResPrefDef = oneRes;
        flurryParam = flurryParam + "default: " + Voyager.photoResPrefDef;
        final Map<String,String> flurryParams= new HashMap<String,String>();
        // The Flurry event carries a single parameter keyed by the device model, whose value is
        // the comma-separated size list followed by the chosen default.
        flurryParams.put(Build.MODEL, flurryParam);
        FlurryAgent.logEvent(flurryEvent,flurryParams);
        photoResValuesS = photoResValuesS.substring(0, photoResValuesS.length()-1);
        photoResEntriesS = photoResEntriesS.substring(0, photoResEntriesS.length()-1);
        mPrefEditor.putString("photo_res_vals",photoResValuesS);
        mPrefEditor.putString("photo_res_entries",photoResEntriesS);
        mPrefEditor.putString("photo_res",Voyager.photoResPrefDef);
        mPrefEditor.commit();
        Helper.writeDebug("default photo resolution: "+Voyager.photoResPrefDef);
    } // buildPhotoResList

    /**
     * Builds separate photo and video focus lists from one candidate order and picks a default for
     * each, where the first supported candidate wins. A default is filled only while its static
     * Voyager field is still empty, so a value set earlier, including by a previous call, is kept.
     * The video list always contains "cont" and "infinity" even when the camera does not report
     * them, while the photo list holds only supported modes. A null focus list writes nothing and
     * leaves both defaults unchanged.
     */
    public void buildPhotoFocusList() {
        Helper.writeDebug("buildPhotoFocusList");
        String photoFocusValuesS = "", photoFocusEntriesS = "", videoFocusValuesS = "", videoFocusEntriesS = "";
        final List<String> supportedFocusModes = mCameraParams.getSupportedFocusModes();
        if (supportedFocusModes == null) {
            Helper.writeDebug("supportedFocusModes null");
        }
        if (supportedFocusModes != null) {
            final String[] candidateFocusValues = new String[] {"cont", "infinity", "auto", "edof", "fixed"};
            for (int i = 0; i < candidateFocusValues.length; i++) {
                // When continuous video focus is supported, "cont" is the first candidate for the
                // video default, and a second entry "cont_auto" is added with a
                // continuous-plus-auto label. When it is not supported, "cont" is still offered
                // for video, on its own.
                if (candidateFocusValues[i].equals("cont")) {
                    if (isSupported(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, supportedFocusModes)) {
                        if (Voyager.videoFocusPrefDef.equals(""))
                            Voyager.videoFocusPrefDef = candidateFocusValues[i];
                        videoFocusValuesS += candidateFocusValues[i] + ";";
                        videoFocusEntriesS += mContext.getText(R.string.focus_cont) + ";";
                        videoFocusValuesS += "cont_auto;"; // add second "continuous" mode
                        videoFocusEntriesS += mContext.getText(R.string.focus_cont)+" + "+mContext.getText(R.string.focus_auto)+";";
                    } else {
                        videoFocusValuesS += candidateFocusValues[i] + ";";
                        videoFocusEntriesS += mContext.getText(R.string.focus_cont) + ";";
                    }
                } else if (candidateFocusValues[i].equals("infinity")) {
                    // When supported, infinity goes into both lists and can become either default;
                    // when unsupported, it still goes into the video list, but not into the photo
                    // list.
                    if (isSupported(Parameters.FOCUS_MODE_INFINITY, supportedFocusModes)) {
                        if (Voyager.photoFocusPrefDef.equals(""))
                            Voyager.photoFocusPrefDef = candidateFocusValues[i];
                        photoFocusValuesS += candidateFocusValues[i] + ";";
                        photoFocusEntriesS += mContext.getText(R.string.focus_infinity) + ";";

                        if (Voyager.videoFocusPrefDef.equals(""))
                            Voyager.videoFocusPrefDef = candidateFocusValues[i];
                        videoFocusValuesS += candidateFocusValues[i] + ";";
                        videoFocusEntriesS += mContext.getText(R.string.focus_infinity) + ";";
                    } else {
                        videoFocusValuesS += candidateFocusValues[i] + ";";
                        videoFocusEntriesS += mContext.getText(R.string.focus_infinity) + ";";
                    }
                } else if (candidateFocusValues[i].equals("auto")) {
                    // auto, edof and fixed go into both lists only when supported. Example: a
                    // camera reporting continuous-video and auto, with both defaults empty
                    // beforehand, ends with the photo list "auto" defaulting to auto, and the
                    // video list "cont;cont_auto;infinity;auto" defaulting to cont.
                    if (isSupported(Parameters.FOCUS_MODE_AUTO, supportedFocusModes)) {
                        if (Voyager.photoFocusPrefDef.equals(""))
                            Voyager.photoFocusPrefDef = candidateFocusValues[i];
                        photoFocusValuesS += candidateFocusValues[i] + ";";
                        photoFocusEntriesS += mContext.getText(R.string.focus_auto) + ";";

                        if (Voyager.videoFocusPrefDef.equals(""))
                            Voyager.videoFocusPrefDef = candidateFocusValues[i];
                        videoFocusValuesS += candidateFocusValues[i] + ";";
                        videoFocusEntriesS += mContext.getText(R.string.focus_auto) + ";";
                    }
                } else if (candidateFocusValues[i].equals("edof")) {
                    if (isSupported(Parameters.FOCUS_MODE_EDOF, supportedFocusModes)) {
                        if (Voyager.photoFocusPrefDef.equals(""))
                            Voyager.photoFocusPrefDef = candidateFocusValues[i];
                        photoFocusValuesS += candidateFocusValues[i] + ";";
                        photoFocusEntriesS += mContext.getText(R.string.focus_edof) + ";";

                        if (Voyager.videoFocusPrefDef.equals(""))
                            Voyager.videoFocusPrefDef = candidateFocusValues[i];
                        videoFocusValuesS += candidateFocusValues[i] + ";";
                        videoFocusEntriesS += mContext.getText(R.string.focus_edof) + ";";
                    }
                } else if (candidateFocusValues[i].equals("fixed")) {
                    if (isSupported(Parameters.FOCUS_MODE_FIXED, supportedFocusModes)) {
                        if (Voyager.photoFocusPrefDef.equals(""))
                            Voyager.photoFocusPrefDef = candidateFocusValues[i];
                        photoFocusValuesS += candidateFocusValues[i] + ";";
                        photoFocusEntriesS += mContext.getText(R.string.focus_fixed) + ";";

                        if (Voyager.videoFocusPrefDef.equals(""))
                            Voyager.videoFocusPrefDef = candidateFocusValues[i];
                        videoFocusValuesS += candidateFocusValues[i] + ";";
                        videoFocusEntriesS += mContext.getText(R.string.focus_fixed) + ";";
                    }
                }
            }
            // With no supported photo mode the method returns before any put or commit, so neither
            // the photo keys nor the video keys are written, even though the video list is
            // non-empty.
            if (photoFocusValuesS.equals("")) {
                Helper.writeDebug("no supported focus modes");
                return;
            }
            photoFocusValuesS = photoFocusValuesS.substring(0, photoFocusValuesS.length()-1);
            photoFocusEntriesS = photoFocusEntriesS.substring(0, photoFocusEntriesS.length()-1);
            Helper.writeDebug("supported photo focus: "+photoFocusValuesS);
            mPrefEditor.putString("photo_focus_vals",photoFocusValuesS);
            mPrefEditor.putString("photo_focus_entries",photoFocusEntriesS);
            // photo_focus is overwritten on each successful call with whatever the Voyager photo
            // default holds at this point.
            mPrefEditor.putString("photo_focus",Voyager.photoFocusPrefDef);
            mPrefEditor.commit();
            Helper.writeDebug("default photo focus: "+Voyager.photoFocusPrefDef);

            // Trimming is always possible here because the video list holds at least the cont and
            // infinity entries.
            videoFocusValuesS = videoFocusValuesS.substring(0, videoFocusValuesS.length()-1);
            videoFocusEntriesS = videoFocusEntriesS.substring(0, videoFocusEntriesS.length()-1);
            Helper.writeDebug("supported video focus: "+videoFocusValuesS);
            if (Voyager.videoFocusPrefDef.equals(""))
                Voyager.videoFocusPrefDef = Parameters.FOCUS_MODE_INFINITY;
            mPrefEditor.putString("video_focus_vals",videoFocusValuesS);
            mPrefEditor.putString("video_focus_entries",videoFocusEntriesS);
            mPrefEditor.putString("video_focus",Voyager.videoFocusPrefDef);
            mPrefEditor.commit();
            Helper.writeDebug("default video focus: "+Voyager.videoFocusPrefDef);
        }
    } // buildPhotoFocusList
    
    /**
     * Chooses a preview size for a w by h target in two passes. The first pass keeps sizes whose
     * width/height ratio is within 0.1 of w/h and takes the one whose height is closest to h; the
     * strict comparison keeps the earliest size on a tie. Example: a 1280x720 target (1.78) with
     * sizes 1920x1080, 1280x720 and 640x480 skips 640x480 (1.33) and picks 1280x720 (height
     * difference 0). A null list returns null.
     */
    public Size getOptimalPreviewSize(final List<Size> sizes, final int w, final int h) {
    	if (sizes ==null) return null;
        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        final double targetRatio = (double) w / h;
        final DecimalFormat df = new DecimalFormat("#,###.##");
        Helper.writeDebug("getOptimalPreviewSize: "+w+"x"+h+", "+df.format(targetRatio));
        String debugSizes = "";
 
        for (final Size size : sizes) {
            final double ratio = (double) size.width / size.height;
            debugSizes += size.width+"x"+size.height+" ("+df.format(ratio)+"), ";
            // Ratio tolerance check: against a 1.78 target, 800x480 (1.67) is rejected with a gap
            // of about 0.11, while 1920x1088 (1.76) passes.
            if (Math.abs(ratio - targetRatio) > 0.1) continue;
            if (Math.abs(size.height - h) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - h);
            }
        }
        // Removes the trailing ", " separator; an empty size list reaches substring with an end of
        // -2 and throws, so the list must hold at least one size.
        debugSizes = debugSizes.substring(0, debugSizes.length()-2);
        Helper.writeDebug("previewSizes: "+debugSizes);

        // Fallback when no size has a close ratio: minDiff is reset and the choice is made purely
        // by height. A non-empty list therefore always yields a size, and the format call below
        // never sees null.
        if (optimalSize == null) {
            Helper.writeDebug("getOptimalPreviewSize: no preview size matches the aspect ratio");
            minDiff = Double.MAX_VALUE;
            for (final Size size : sizes) {
                if (Math.abs(size.height - h) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - h);
                }
            }
        }
        Helper.writeDebug(String.format("getOptimalPreviewSize: %sx%s", optimalSize.width, optimalSize.height));
        return optimalSize;
    }
    // end of public methods
    // static helpers
    public static boolean isSupported(final String value, final List<String> supported) {
        // Exact, case-sensitive membership through List.indexOf, which compares with equals; a
        // null list counts as unsupported, and every check is written to the debug log.
        final boolean isSupported = supported == null ? false : supported.indexOf(value) >= 0;
        Helper.writeDebug(value+" supported: "+isSupported);
        return isSupported;
    }

    /**
     * Returns a video bitrate in bits per second. Named levels scale a per-resolution base by a
     * factor from 0.5 to 1.5, while any other preference text is taken as a custom value and
     * returned without looking at the resolution.
     */
    public static int getBpsFromRes(final String videoRes, final String bitratePref) {
        double multiplier;
        if (bitratePref.equals("high"))   multiplier = 1.5;
        else if (bitratePref.equals("medium_high")) multiplier = 1.25;
        else if (bitratePref.equals("medium"))      multiplier = 1;
        else if (bitratePref.equals("medium_low"))  multiplier = 0.75;
        else if (bitratePref.equals("low"))  multiplier = 0.5;
        else { // user defined
            // The number FormatHelper returns, with 0 passed as its fallback, is treated as
            // megabits per second, so 2.5 becomes 2500000; the cast drops any fractional bit.
            float customBitrate = FormatHelper.getFloatValueOrDefault(bitratePref, 0);
            return (int) (customBitrate * 1000000);
        }
        int bps;
        // Width is the text before the first character with code 120 and height is the text after
        // it. If that character is absent, substring(0, -1) throws, and non-numeric parts throw
        // NumberFormatException.
        final int index = videoRes.indexOf(120);
        final int width = Integer.parseInt(videoRes.substring(0, index));
        final int height = Integer.parseInt(videoRes.substring(index + 1));
        // Known resolutions use fixed base rates, e.g. 1280 wide by 720 high at medium_high gives
        // floor(5500000 * 1.25) = 6875000.
        if (width == 176 && height == 144) bps = 150000;
        else if (width == 320 && height == 240) bps = 450000;
        else if (width == 400 && height == 240) bps = 550000;
        else if (width == 352 && height == 288) bps = 700000;
        else if (width == 480 && height == 320) bps = 1000000;
        else if (width == 640 && height == 480) bps = 2000000;
        else if (width == 720 && height == 480) bps = 2200000;
        else if (width == 800 && height == 480) bps = 2500000;
        else if (width == 1280 && height == 720) bps = 5500000;
        else if (width == 1920 && height == 1080) bps = 12000000;
        else if (width == 1920 && height == 1088) bps = 12000000;
        else if (width == 3840 && height == 2160) bps = 30000000;
        else { // default estimate
            // Any other resolution is estimated at five bits per pixel, so 1000 by 600 gives
            // 3000000, which becomes 1500000 at low.
            bps = width * height * 5;
        }
        // The scaled rate is floored before the cast, e.g. 150000 at medium_low gives 112500.
        return (int) Math.floor(bps * multiplier);
    }

    /**
     * Maps the five named levels to 30, 25, 20, 15 and 10 frames per second, and sends any other
     * text to FormatHelper with 1 as the fallback argument.
     */
    public static int getFpsFromPref(final String frameratePref) {
        if (frameratePref.equals("high")) return 30;
        else if (frameratePref.equals("medium_high"))return 25;
        else if (frameratePref.equals("medium"))     return 20;
        else if (frameratePref.equals("medium_low")) return 15;
        else if (frameratePref.equals("low"))        return 10;
        else { // user defined
            return FormatHelper.getIntValueOrDefault(frameratePref, 1);
        }
    }

}
