/*
 * Settings screen for a capture app. onCreate inflates the preferences XML and, for most entries,
 * reads the stored value from the default shared preferences with a default from Voyager. It then
 * writes a readable summary and attaches a change listener that validates input and refreshes that
 * summary. A listener that rejects a value shows one of the numbered dialogs. handleVideoPref,
 * handleBckgrPref, handleGpsPref and the upload-list listeners enable or disable dependent
 * entries. Credit refreshes and purchases (in-app billing or PayPal) report back through
 * onActivityResult and refreshHandler, which writes "ovrl_credits". onStart, onPause and onStop
 * share app.paused with the background service's buttons, and onStop reports the current settings
 * to Flurry.
 */
package com.taldevio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import app.util.AppUtils;
import app.util.MediaFiles;
import app.util.ServerSync;

import com.taldevio.lib.DRApp;
import com.taldevio.lib.R;
import com.taldevio.lib.billing.BillingService;
import com.taldevio.util.ui.SeekBarPreference;
import com.flurry.android.FlurryAgent;
import com.nullwire.trace.ExceptionHandler;
import com.paypal.android.MECL.PayPal;
import com.paypal.android.MECL.PpResultDelegate;

import java.io.File;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Everything on the screen is set up once in onCreate. Listeners run before the framework saves
 * the new value, so any helper called from a listener gets the new value as an argument instead of
 * reading it back from the preferences or the widget.
 */
public class Preferences extends PreferenceActivity {

    /**
     * Ids for showDialog. onCreateDialog builds each dialog once, and onPrepareDialog fills in the
     * message before every showing. All ids except DIALOG_REUSE_FOLDER share the same one-button
     * error layout.
     */
    static final int DIALOG_INVALID_NUMBER = 1, DIALOG_INVALID_FOLDER = 2, DIALOG_REUSE_FOLDER = 3,
            DIALOG_SPACE_NOT_ENOUGH = 4, DIALOG_SHORT_TIME = 5, DIALOG_EMPTY_VALUE = 6, DIALOG_GALAXY_S2 = 7;
    /**
     * Request codes for startActivityForResult, told apart again in onActivityResult: the ringtone
     * picker, BillingActivity and PpWebView. They only need to differ from each other, not from
     * the dialog ids.
     */
    static final int BILLING_RESULT_CODE = 2, PP_RESULT_CODE = 3, WARNING_SOUND_CODE = 1;

    /**
     * The application object shared with the app's other screens. It supplies the camcorder
     * profiles, the background service, the GPS service, the media database and the paused flag.
     */
    DRApp app;
    /**
     * Every listener that returns true lets the framework write the new value into these
     * preferences after the listener has finished.
     */
    SharedPreferences settings;
    /**
     * Kept as fields because handleVideoPref and handleBckgrPref reach them outside onCreate.
     * onCreate must assign videoRes, videoCodec and videoFormat before the first handleVideoPref
     * call. It must assign every bckgr field, including the two distance fields, before the first
     * handleBckgrPref call.
     */
    ListPreference videoRes, videoCodec, videoFormat, bckgrGroup, bckgrSize, bckgrHoriz, bckgrVert;
    CheckBoxPreference bckgrVideo, bckgrRescue, bckgrPhoto;
    EditTextPreference bckgrHorizDist, bckgrVertDist;
    /**
     * Cached resources, used for the string arrays that supply list summaries.
     */
    Resources mResources;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (DRApp) getApplication();
        addPreferencesFromResource(R.xml.preferences);
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        mResources = getResources();

        Bundle b = this.getIntent().getExtras();
        // Without extras (the file browser passes none) no accelerometer is assumed.
        boolean accelAvailable = b != null && b.getBoolean("accelAvailable");

        // The new value is passed on because the stored gps value still holds the old one while
        // the listener runs. handleGpsPref then enables or disables the on-screen speed, elevation
        // and GPS lists.
        CheckBoxPreference gps = (CheckBoxPreference) findPreference("gps");
        gps.setChecked(settings.getBoolean("gps", Voyager.gpsPrefDef));
        gps.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                handleGpsPref((Boolean) newValue);
                return true;
                }});

        // The capture-sound slider goes up to the system stream's maximum volume, or to 3 when no
        // AudioManager is returned. Summaries: -1 reads as default, 0 as sound off, the maximum as
        // maximum, and anything else as the number plus a warning. With a maximum of 7, a stored 4
        // shows "4 (…)" and a stored 7 shows the maximum text.
        int maxVol=3;
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if(audioManager != null){
            maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
        }
        // Final copy so the anonymous listener below can compare against the same maximum.
        final int fMaxVol = maxVol;
        SeekBarPreference captureSound = (SeekBarPreference) findPreference("capture_sound");
        captureSound.setMax(maxVol);
        int captureSoundPrefInt = settings.getInt("capture_sound", Voyager.captureSoundPrefDef);
        if (captureSoundPrefInt == -1) {
            captureSound.setSummary(R.string.def);
        } else if (captureSoundPrefInt == 0){
            captureSound.setSummary(R.string.sound_off);
        } else if (captureSoundPrefInt == fMaxVol){
            captureSound.setSummary(R.string.maximum);
        } else {
            captureSound.setSummary(captureSoundPrefInt+" ("+getText(R.string.capture_sound_warning)+")");
        }
        // Applies the same summary mapping to the value the slider is about to store. newValue is
        // parsed from its string form before the comparison.
        captureSound.setOnPreferenceChangeListener(new OnPreferenceChangeListener () {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                SeekBarPreference captureSoundPref = (SeekBarPreference) preference;
                int newValueInt = Integer.parseInt(newValue.toString());
                if (newValueInt == -1) {
                    captureSoundPref.setSummary(R.string.def);
                } else if (newValueInt == 0){
                    captureSoundPref.setSummary(R.string.sound_off);
                } else if (newValueInt == fMaxVol){
                    captureSoundPref.setSummary(R.string.maximum);
                } else {
                    captureSoundPref.setSummary(newValue.toString()+" ("+getText(R.string.capture_sound_warning)+")");
                }
                return true;
            }});

        SeekBarPreference brightness = (SeekBarPreference) findPreference("brightness");
        // The brightness slider tops out at 95. -1 shows the default text, and any other value
        // shows as a percentage with a warning, so 40 becomes "40 % (…)".
        brightness.setMax(95);
        int brightnessPrefInt = settings.getInt("brightness", Voyager.brightnessPrefDef);
        if (brightnessPrefInt == -1) {
            brightness.setSummary(R.string.def);
        } else {
            brightness.setSummary(brightnessPrefInt+" % ("+getText(R.string.screen_brightness_warning)+")");
        }
        brightness.setOnPreferenceChangeListener(new OnPreferenceChangeListener () {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                SeekBarPreference brightnessPref = (SeekBarPreference) preference;
                String newValueS = newValue.toString();
                int newValueInt = Integer.parseInt(newValueS);
                if (newValueInt == -1) {
                    brightnessPref.setSummary(R.string.def);
                } else {
                 brightnessPref.setSummary(newValue.toString()+" % ("+getText(R.string.screen_brightness_warning)+")");
                }
                return true;
            }});

        CheckBoxPreference location = (CheckBoxPreference) findPreference("location");
        location.setChecked(settings.getBoolean("location", Voyager.locationPrefDef));

        // Quality is stored as a string: "1" for HQ, "0" for LQ and "-1" for custom. The same
        // string is parsed to an int for handleVideoPref, so it must be numeric.
        ListPreference videoQuality = (ListPreference) findPreference("video_quality");
        String videoQualityVal = settings.getString("video_quality", Voyager.videoQualityPrefDef);
        videoQuality.setValue(videoQualityVal);
        videoRes = (ListPreference) findPreference("video_res");
        videoCodec = (ListPreference) findPreference("video_codec");
        videoFormat = (ListPreference) findPreference("video_format");
        // The camcorder-profile quality list is offered only when both the HQ and LQ profiles
        // are loaded. Otherwise the three video lists become plain
        // lists with fixed display arrays.
        if (app.profileQvga != null && app.profileVga != null) {
            // Runs with the stored quality before the entries below are replaced, so the three
            // dependent lists start with the matching enabled state and summaries.
            handleVideoPref(Integer.parseInt(videoQualityVal));
            // Values and labels are built here in matching order, so an index found among the
            // values also picks the right label.
            final String[] videoQualityValues = new String[]{"1", "0", "-1"};
            final String[] videoQualityEntries = new String[]{getText(R.string.video_quality_high)+" (HQ)", getText(R.string.video_quality_low)+" (LQ)", getText(R.string.video_quality_custom)+" (CQ)"};
            videoQuality.setEntryValues(videoQualityValues);
            videoQuality.setEntries(videoQualityEntries);
            int currentIndexVideoQuality = videoQuality.findIndexOfValue(videoQualityVal);
            if (currentIndexVideoQuality >= 0 && currentIndexVideoQuality < videoQualityEntries.length) {
                videoQuality.setSummary(videoQualityEntries[currentIndexVideoQuality]);
            }
            videoQuality.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ListPreference videoQualityPref = (ListPreference) preference;
                    String newValueS = newValue.toString();
                    // The index comes from videoQualityValues and picks the label in
                    // videoQualityEntries. For example "0" is index 1, the LQ label.
                    int newIndex = videoQualityPref.findIndexOfValue(newValueS);
                    videoQualityPref.setSummary(videoQualityEntries[newIndex]);
                    int videoQualityI = Integer.parseInt(newValueS);
                    // Recomputes the resolution, codec and format lists for the chosen quality. In
                    // the custom case it reads their own stored values, which this change leaves
                    // untouched.
                    handleVideoPref(videoQualityI);
                    // The extra warning appears only when HQ is chosen on the one model checked
                    // below. The change is accepted either way.
                    if (videoQualityI == 1) {
                        // HQ Mode for Samsung Galaxy S II
                        if(android.os.Build.MODEL.equals("GT-I9100")) {
                            showDialog(DIALOG_GALAXY_S2);
                        }
                    }
                    return true;
                }});
        } else {
            // Camcorder profiles not available --> make corresponding preferences unavailable
            videoQuality.setSummary(getText(R.string.unavailable));
            videoQuality.setEnabled(false);
            // Each of the three lists then shows its stored value's label from the fixed resource
            // array, without HQ/LQ/CQ prefixes.
            handleListPref("video_res", Voyager.videoResPrefDef, R.array.video_res);
            handleListPref("video_codec", Voyager.videoCodecPrefDef, R.array.video_codec);
            handleListPref("video_format", Voyager.videoFormatPrefDef, R.array.video_format);
        }

        // Recording segment length in seconds, stored as a string of digits.
        EditTextPreference videoLength = (EditTextPreference) findPreference("video_length");
        String videoLengthVal = settings.getString("video_length", Voyager.videoLengthPrefDef);
        videoLength.setText(videoLengthVal);
        videoLength.setSummary(videoLengthVal + " " + getText(R.string.seconds));
        videoLength.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Validation has three rules. The trimmed text must have 1 to 9 characters, every
                // character of the untrimmed text must be a digit, and the number must be at least
                // 5. Nine digits stay below the int limit, so Integer.valueOf cannot overflow. "3"
                // brings the short-time dialog, " 30" fails the digit check because of its space,
                // and "30" is accepted. Returning false keeps the old value.
                boolean retVide;
                String videoLengthNewVal = newValue.toString();
                if ((videoLengthNewVal.trim().length() == 0) || (videoLengthNewVal.trim().length() > 9)) {
                    retVide = false;
                    showDialog(DIALOG_INVALID_NUMBER);
                } else {
                    char[] videoLengthNewValArr = videoLengthNewVal.toCharArray();
                    // Returns at the first non-digit, so only one dialog is shown per entry.
                    for (int i = 0; i < videoLengthNewValArr.length; i++) {
                        Character.valueOf(videoLengthNewValArr[i]);
                        if (!Character.isDigit(videoLengthNewValArr[i])) {
                            retVide = false;
                            showDialog(DIALOG_INVALID_NUMBER);
                            return retVide;
                        }
                    }
                    if (Integer.valueOf(videoLengthNewVal) < 5) {
                        // Short video length: Dialog shown only, if valid number
                        retVide = false;
                        showDialog(DIALOG_SHORT_TIME);
                    } else {
                        // The summary changes only on acceptance, so after a rejection it still
                        // matches the old stored value.
                        retVide = true;
                        EditTextPreference videoLengthPref = (EditTextPreference) preference;
                        videoLengthPref.setSummary(videoLengthNewVal + " " + getText(R.string.seconds));
                    }
                }
                return retVide;
            }});

        // Sound option for recordings, shown through the common list helper.
        handleListPref("video_sound2", Voyager.videoSoundPrefDef, R.array.video_sound_extra);

        SeekBarPreference videoAccel = (SeekBarPreference) findPreference("video_accel");
        // When the caller's extras report no accelerometer, the slider is disabled and shows the
        // unavailable text.
        if (!accelAvailable) {
            videoAccel.setSummary(getText(R.string.unavailable));
            videoAccel.setEnabled(false);
        } else {
            // Slider range 0 to 8. -1 selects the screen-based text, and any other value fills the
            // {0} placeholder of the video_accel_g pattern, so 3 is formatted into that text as 3.
            videoAccel.setMax(8);
            int videoAccelPrefInt = settings.getInt("video_accel", Voyager.videoAccelPrefDef);
            if (videoAccelPrefInt == -1) {
                videoAccel.setSummary(R.string.video_accel_screen);
            } else {
                videoAccel.setSummary(MessageFormat.format(getString(R.string.video_accel_g), videoAccelPrefInt));
            }
            videoAccel.setOnPreferenceChangeListener(new OnPreferenceChangeListener () {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    SeekBarPreference videoAccelPref = (SeekBarPreference) preference;
                    int newValueInt = Integer.parseInt(newValue.toString());
                    if (newValueInt == -1) {
                        videoAccelPref.setSummary(R.string.video_accel_screen);
                    } else {
                     videoAccelPref.setSummary(MessageFormat.format(getString(R.string.video_accel_g), newValueInt));
                    }
                    return true;
                }});
        }

        handleListPref("video_file_rescue", Voyager.videoFileRescuePrefDef, R.array.video_file_rescue);

        // Upload file size in MB, stored as a string of digits.
        EditTextPreference videoFileSize = (EditTextPreference) findPreference("video_file_size");
        String videoFileSizeVal = settings.getString("video_file_size", Voyager.videoFileSizePrefDef);
        videoFileSize.setText(videoFileSizeVal);
        videoFileSize.setSummary(videoFileSizeVal+" MB");
        videoFileSize.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean retVide;
                String videoFileSizeNewVal = newValue.toString();
                // Uses the same 1-to-9-digit check as the segment length, with no minimum. The
                // exact text "0" is also refused inside the digit loop. "250" is accepted and
                // shown as "250 MB".
                if ((videoFileSizeNewVal.trim().length() == 0) || (videoFileSizeNewVal.trim().length() > 9)) {
                    retVide = false;
                    showDialog(DIALOG_INVALID_NUMBER);
                } else {
                    char[] videoFileSizeNewValArr = videoFileSizeNewVal.toCharArray();
                    for (int i = 0; i < videoFileSizeNewValArr.length; i++) {
                        Character.valueOf(videoFileSizeNewValArr[i]);
                        if (!Character.isDigit(videoFileSizeNewValArr[i]) || videoFileSizeNewVal.equals("0")) {
                            retVide = false;
                            showDialog(DIALOG_INVALID_NUMBER);
                            return retVide;
                        }
                    }
                    retVide = true;
                    EditTextPreference videoFileSizePref = (EditTextPreference) preference;
                    videoFileSizePref.setSummary(videoFileSizeNewVal+" MB");
                }
                return retVide;
            }});

        // Video upload mode. The value "nothing" disables the file size and the three upload
        // options, and any other value enables them.
        final ListPreference videoFileUpload = (ListPreference) findPreference("video_file_upload");
        final String videoFileUploadVal = settings.getString("video_file_upload", Voyager.videoFileUploadPrefDef);
        videoFileUpload.setValue(videoFileUploadVal);
        final CheckBoxPreference videoUploadRoaming = (CheckBoxPreference) findPreference("video_upload_roaming");
        videoUploadRoaming.setChecked(settings.getBoolean("video_upload_roaming", Voyager.videoUploadRoamingPrefDef));
        final CheckBoxPreference videoUploadGps = (CheckBoxPreference) findPreference("video_upload_gps");
        videoUploadGps.setChecked(settings.getBoolean("video_upload_gps", Voyager.videoUploadGpsPrefDef));
        final CheckBoxPreference videoUploadDelete = (CheckBoxPreference) findPreference("video_upload_delete");
        videoUploadDelete.setChecked(settings.getBoolean("video_upload_delete", Voyager.videoUploadDeletePrefDef));
        // The stored value's index selects both the label and, below, the entry in the values
        // array. Both resource arrays must therefore follow the list's own entry-value order.
        int currentIndexVideo = videoFileUpload.findIndexOfValue(videoFileUploadVal);
        final CharSequence[] videoFileUploadS = mResources.getStringArray(R.array.video_file_upload);
        if (currentIndexVideo >= 0 && currentIndexVideo < videoFileUploadS.length) {
            videoFileUpload.setSummary(videoFileUploadS[currentIndexVideo]);
        }
        String[] videoFileUploadValues = mResources.getStringArray(R.array.video_file_upload_vals);
        if (videoFileUploadValues[currentIndexVideo].equals("nothing")) {
            videoFileSize.setEnabled(false);
            videoUploadRoaming.setEnabled(false);
            videoUploadGps.setEnabled(false);
            videoUploadDelete.setEnabled(false);
        } else {
            videoFileSize.setEnabled(true);
            videoUploadRoaming.setEnabled(true);
            videoUploadGps.setEnabled(true);
            videoUploadDelete.setEnabled(true);
        }
        // At change time the new value is compared directly with "nothing", because the stored
        // value still holds the old one.
        videoFileUpload.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference videoFileUploadPref = (ListPreference) preference;
                String newValueS = newValue.toString();
                int newIndex = videoFileUploadPref.findIndexOfValue(newValueS);
                videoFileUploadPref.setSummary(videoFileUploadS[newIndex]);
                if (newValueS.equals("nothing")) {
                    videoFileSize.setEnabled(false);
                    videoUploadRoaming.setEnabled(false);
                    videoUploadGps.setEnabled(false);
                    videoUploadDelete.setEnabled(false);
                } else {
                    videoFileSize.setEnabled(true);
                    videoUploadRoaming.setEnabled(true);
                    videoUploadGps.setEnabled(true);
                    videoUploadDelete.setEnabled(true);
                }
                return true;
            }});

        // Photo resolutions are not fixed resources. Their values and labels come from two stored
        // strings joined with ";" that are written elsewhere in the app. Values "a;b" with labels
        // "A;B" give two entries, so both strings must split into the same number of parts in the
        // same order.
        ListPreference photoRes = (ListPreference) findPreference("photo_res");
        String photoResValuesS = settings.getString("photo_res_vals", "");
        String photoResEntriesS = settings.getString("photo_res_entries", "");
        String[] photoResEntryValues = photoResValuesS.split(";");
        String[] photoResEntries = photoResEntriesS.split(";");
        photoRes.setEntryValues(photoResEntryValues);
        photoRes.setEntries(photoResEntries);
        String photoResVal = settings.getString("photo_res", Voyager.photoResPrefDef);
        photoRes.setValue(photoResVal);
        // Final copy for the listener, which indexes it with the position of the new value.
        final String[] photoResEntriesC = photoResEntries;
        int currentIndexPhotoRes = photoRes.findIndexOfValue(photoResVal);
        if (currentIndexPhotoRes >= 0 && currentIndexPhotoRes < photoResEntriesC.length) {
            photoRes.setSummary(photoResEntriesC[currentIndexPhotoRes]);
        }
        photoRes.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference photoResPref = (ListPreference) preference;
                int newIndex = photoResPref.findIndexOfValue(newValue.toString());
                photoResPref.setSummary(photoResEntriesC[newIndex]);
                return true;
            }});

        // Photo interval in seconds, checked exactly like the segment length: 1 to 9 digit
        // characters and a value of at least 5. The summary carries the photo-frequency warning
        // both at start and after each accepted change.
        EditTextPreference photoFreq = (EditTextPreference) findPreference("photo_freq");
        String photoFreqVal = settings.getString("photo_freq", Voyager.photoFreqPrefDef);
        photoFreq.setText(photoFreqVal);
        photoFreq.setSummary(photoFreqVal + " " + getText(R.string.seconds)+" ("+getText(R.string.photo_freq_warning)+")");
        photoFreq.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean retVide;
                String photoFreqNewVal = newValue.toString();
                if ((photoFreqNewVal.trim().length() == 0) || (photoFreqNewVal.trim().length() > 9)) {
                    retVide = false;
                    showDialog(DIALOG_INVALID_NUMBER);
                } else {
                    char[] photoFreqNewValArr = photoFreqNewVal.toCharArray();
                    for (int i = 0; i < photoFreqNewValArr.length; i++) {
                        Character.valueOf(photoFreqNewValArr[i]);
                        if (!Character.isDigit(photoFreqNewValArr[i])) {
                            retVide = false;
                            showDialog(DIALOG_INVALID_NUMBER);
                            return retVide;
                        }
                    }
                    if (Integer.valueOf(photoFreqNewVal) < 5) {
                        retVide = false;
                        showDialog(DIALOG_SHORT_TIME);
                    } else {
                        retVide = true;
                        EditTextPreference photoFreqPref = (EditTextPreference) preference;
                        photoFreqPref.setSummary(photoFreqNewVal + " " + getText(R.string.seconds) + " (" + getText(R.string.photo_freq_warning) + ")");
                    }
                }
                return retVide;
            }});

        // Focus modes need SDK 5 or later and a non-empty stored focus value; otherwise the list
        // is disabled. As with resolutions, values and labels come from ";"-joined stored strings.
        ListPreference photoFocus = (ListPreference) findPreference("photo_focus");
        String photoFocusVal = settings.getString("photo_focus", Voyager.photoFocusPrefDef);
        if (Build.VERSION.SDK_INT < 5 || photoFocusVal.equals("")) {
            photoFocus.setSummary(getText(R.string.unavailable));
            photoFocus.setEnabled(false);
        } else {
            String photoFocusValuesS = settings.getString("photo_focus_vals", "");
            String photoFocusEntriesS = settings.getString("photo_focus_entries", "");
            String[] photoFocusEntryValues = photoFocusValuesS.split(";");
            String[] photoFocusEntries = photoFocusEntriesS.split(";");
            photoFocus.setEntryValues(photoFocusEntryValues);
            photoFocus.setEntries(photoFocusEntries);
            photoFocus.setValue(photoFocusVal);
            final String[] photoFocusEntriesC = photoFocusEntries;
            int currentIndexPhotoFocus = photoFocus.findIndexOfValue(photoFocusVal);
            if (currentIndexPhotoFocus >= 0 && currentIndexPhotoFocus < photoFocusEntriesC.length) {
                photoFocus.setSummary(photoFocusEntriesC[currentIndexPhotoFocus]);
            }
            photoFocus.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ListPreference photoFocusPref = (ListPreference) preference;
                    int newIndex = photoFocusPref.findIndexOfValue(newValue.toString());
                    photoFocusPref.setSummary(photoFocusEntriesC[newIndex]);
                    return true;
                }});
        }

        CheckBoxPreference photoThumbs = (CheckBoxPreference) findPreference("photo_thumbs");
        photoThumbs.setChecked(settings.getBoolean("photo_thumbs", Voyager.photoThumbsPrefDef));

        // Works like the video upload mode, but no file-size entry depends on it. "nothing"
        // disables only the roaming, GPS and delete options.
        final ListPreference photoFileUpload = (ListPreference) findPreference("photo_file_upload");
        final String photoFileUploadVal = settings.getString("photo_file_upload", Voyager.photoFileUploadPrefDef);
        photoFileUpload.setValue(photoFileUploadVal);
        final CheckBoxPreference photoUploadRoaming = (CheckBoxPreference) findPreference("photo_upload_roaming");
        photoUploadRoaming.setChecked(settings.getBoolean("photo_upload_roaming", Voyager.photoUploadRoamingPrefDef));
        final CheckBoxPreference photoUploadGps = (CheckBoxPreference) findPreference("photo_upload_gps");
        photoUploadGps.setChecked(settings.getBoolean("photo_upload_gps", Voyager.photoUploadGpsPrefDef));
        final CheckBoxPreference photoUploadDelete = (CheckBoxPreference) findPreference("photo_upload_delete");
        photoUploadDelete.setChecked(settings.getBoolean("photo_upload_delete", Voyager.photoUploadDeletePrefDef));
        int currentIndexPhoto = photoFileUpload.findIndexOfValue(photoFileUploadVal);
        final CharSequence[] photoFileUploadS = mResources.getStringArray(R.array.photo_file_upload);
        if (currentIndexPhoto >= 0 && currentIndexPhoto < photoFileUploadS.length) {
            photoFileUpload.setSummary(photoFileUploadS[currentIndexPhoto]);
        }
        String[] photoFileUploadValues = mResources.getStringArray(R.array.photo_file_upload_vals);
        if (photoFileUploadValues[currentIndexPhoto].equals("nothing")) {
            photoUploadRoaming.setEnabled(false);
            photoUploadGps.setEnabled(false);
            photoUploadDelete.setEnabled(false);
        } else {
            photoUploadRoaming.setEnabled(true);
            photoUploadGps.setEnabled(true);
            photoUploadDelete.setEnabled(true);
        }
        photoFileUpload.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference photoFileUploadPref = (ListPreference) preference;
                String newValueS = newValue.toString();
                int newIndex = photoFileUploadPref.findIndexOfValue(newValueS);
                photoFileUploadPref.setSummary(photoFileUploadS[newIndex]);
                if (newValueS.equals("nothing")) {
                    photoUploadRoaming.setEnabled(false);
                    photoUploadGps.setEnabled(false);
                    photoUploadDelete.setEnabled(false);
                } else {
                    photoUploadRoaming.setEnabled(true);
                    photoUploadGps.setEnabled(true);
                    photoUploadDelete.setEnabled(true);
                }
                return true;
            }});

        // Each of the three mode boxes calls handleBckgrPref with its own new value and the
        // checked state of the other two, because its own state is not yet updated while the
        // listener runs. findPreference returns the same objects already held in the fields.
        bckgrVideo = (CheckBoxPreference) findPreference("bckgr_video");
        bckgrVideo.setChecked(settings.getBoolean("bckgr_video", Voyager.bckgrVideoPrefDef));
        bckgrVideo.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                CheckBoxPreference backgroundOp = (CheckBoxPreference) findPreference("background_op");
                bckgrRescue = (CheckBoxPreference) findPreference("bckgr_rescue");
                bckgrPhoto = (CheckBoxPreference) findPreference("bckgr_photo");
                handleBckgrPref(backgroundOp.isChecked(), ((Boolean) newValue), bckgrRescue.isChecked(), bckgrPhoto.isChecked());
                return true;
            }});

        bckgrRescue = (CheckBoxPreference) findPreference("bckgr_rescue");
        bckgrRescue.setChecked(settings.getBoolean("bckgr_rescue", Voyager.bckgrRescuePrefDef));
        bckgrRescue.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                CheckBoxPreference backgroundOp = (CheckBoxPreference) findPreference("background_op");
                bckgrVideo = (CheckBoxPreference) findPreference("bckgr_video");
                bckgrPhoto = (CheckBoxPreference) findPreference("bckgr_photo");
                handleBckgrPref(backgroundOp.isChecked(), bckgrVideo.isChecked(), ((Boolean) newValue), bckgrPhoto.isChecked());
                return true;
            }});

        bckgrPhoto = (CheckBoxPreference) findPreference("bckgr_photo");
        bckgrPhoto.setChecked(settings.getBoolean("bckgr_photo", Voyager.bckgrPhotoPrefDef));
        bckgrPhoto.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                CheckBoxPreference backgroundOp = (CheckBoxPreference) findPreference("background_op");
                bckgrVideo = (CheckBoxPreference) findPreference("bckgr_video");
                bckgrRescue = (CheckBoxPreference) findPreference("bckgr_rescue");
                handleBckgrPref(backgroundOp.isChecked(), bckgrVideo.isChecked(), bckgrRescue.isChecked(), ((Boolean) newValue));
                return true;
            }});

        // Stored in the field for handleBckgrPref. handleListPref looks the same preference up
        // again to set its value, summary and listener.
        bckgrGroup = (ListPreference) findPreference("bckgr_group");
        handleListPref("bckgr_group", Voyager.bckgrGroupPrefDef, R.array.bckgr_group);

        bckgrSize = (ListPreference) findPreference("bckgr_size");
        handleListPref("bckgr_size", Voyager.bckgrSizePrefDef, R.array.bckgr_size);

        // Horizontal position list. Choosing "specific" enables the horizontal distance field. The
        // listener reads the bckgrHorizDist field, which is assigned further down in onCreate
        // before any user change can reach it.
        bckgrHoriz = (ListPreference) findPreference("bckgr_horiz");
        final String bckgrHorizVal = settings.getString("bckgr_horiz", Voyager.bckgrHorizPrefDef);
        bckgrHoriz.setValue(bckgrHorizVal);
        int currentIndexBckgrHoriz = bckgrHoriz.findIndexOfValue(bckgrHorizVal);
        final CharSequence[] bckgrHorizS = mResources.getStringArray(R.array.bckgr_horiz);
        if (currentIndexBckgrHoriz >= 0 && currentIndexBckgrHoriz < bckgrHorizS.length) {
            bckgrHoriz.setSummary(bckgrHorizS[currentIndexBckgrHoriz]);
        }
        bckgrHoriz.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference bckgrHorizPref = (ListPreference) preference;
                String newValueS = newValue.toString();
                int newIndex = bckgrHorizPref.findIndexOfValue(newValueS);
                bckgrHorizPref.setSummary(bckgrHorizS[newIndex]);
                if (newValueS.equals("specific")) {
                    bckgrHorizDist.setEnabled(true);
                } else {
                    bckgrHorizDist.setEnabled(false);
                }
                return true;
            }});

        // Distance in pixels: 1 to 4 digit characters with no minimum, so "0" through "9999" pass.
        // An accepted "12" is shown as "12 pixels".
        bckgrHorizDist = (EditTextPreference) findPreference("bckgr_horiz_dist");
        String bckgrHorizDistVal = settings.getString("bckgr_horiz_dist", Voyager.bckgrHorizDistPrefDef);
        bckgrHorizDist.setText(bckgrHorizDistVal);
        bckgrHorizDist.setSummary(getPixelS(bckgrHorizDistVal));
        bckgrHorizDist.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean retVide;
                String bckgrHorizDistNewVal = newValue.toString();
                if ((bckgrHorizDistNewVal.trim().length() == 0) || (bckgrHorizDistNewVal.trim().length() > 4)) {
                    retVide = false;
                    showDialog(DIALOG_INVALID_NUMBER);
                } else {
                    char[] bckgrHorizDistNewValArr = bckgrHorizDistNewVal.toCharArray();
                    for (int i = 0; i < bckgrHorizDistNewValArr.length; i++) {
                        Character.valueOf(bckgrHorizDistNewValArr[i]);
                        if (!Character.isDigit(bckgrHorizDistNewValArr[i])) {
                            retVide = false;
                            showDialog(DIALOG_INVALID_NUMBER);
                            return retVide;
                        }
                    }
                    retVide = true;
                    EditTextPreference bckgrHorizDistPref = (EditTextPreference) preference;
                    bckgrHorizDistPref.setSummary(getPixelS(bckgrHorizDistNewVal));
                }
                return retVide;
            }});

        // Vertical position list, handled like the horizontal one with its own distance field.
        bckgrVert = (ListPreference) findPreference("bckgr_vert");
        final String bckgrVertVal = settings.getString("bckgr_vert", Voyager.bckgrVertPrefDef);
        bckgrVert.setValue(bckgrVertVal);
        int currentIndexBckgrVert = bckgrVert.findIndexOfValue(bckgrVertVal);
        final CharSequence[] bckgrVertS = mResources.getStringArray(R.array.bckgr_vert);
        if (currentIndexBckgrVert >= 0 && currentIndexBckgrVert < bckgrVertS.length) {
            bckgrVert.setSummary(bckgrVertS[currentIndexBckgrVert]);
        }
        bckgrVert.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference bckgrVertPref = (ListPreference) preference;
                String newValueS = newValue.toString();
                int newIndex = bckgrVertPref.findIndexOfValue(newValueS);
                bckgrVertPref.setSummary(bckgrVertS[newIndex]);
                if (newValueS.equals("specific")) {
                    bckgrVertDist.setEnabled(true);
                } else {
                    bckgrVertDist.setEnabled(false);
                }
                return true;
            }});

        // Same rules and summaries as the horizontal distance.
        bckgrVertDist = (EditTextPreference) findPreference("bckgr_vert_dist");
        String bckgrVertDistVal = settings.getString("bckgr_vert_dist", Voyager.bckgrVertDistPrefDef);
        bckgrVertDist.setText(bckgrVertDistVal);
        bckgrVertDist.setSummary(getPixelS(bckgrVertDistVal));
        bckgrVertDist.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean retVide;
                String bckgrVertDistNewVal = newValue.toString();
                if ((bckgrVertDistNewVal.trim().length() == 0) || (bckgrVertDistNewVal.trim().length() > 4)) {
                    retVide = false;
                    showDialog(DIALOG_INVALID_NUMBER);
                } else {
                    char[] bckgrVertDistNewValArr = bckgrVertDistNewVal.toCharArray();
                    for (int i = 0; i < bckgrVertDistNewValArr.length; i++) {
                        Character.valueOf(bckgrVertDistNewValArr[i]);
                        if (!Character.isDigit(bckgrVertDistNewValArr[i])) {
                            retVide = false;
                            showDialog(DIALOG_INVALID_NUMBER);
                            return retVide;
                        }
                    }
                    retVide = true;
                    EditTextPreference bckgrVertDistPref = (EditTextPreference) preference;
                    bckgrVertDistPref.setSummary(getPixelS(bckgrVertDistNewVal));
                }
                return retVide;
            }});

        // The master switch. Its stored value sets the initial enabled state of all background
        // entries through handleBckgrPref, which needs every bckgr field assigned above.
        CheckBoxPreference backgroundOp = (CheckBoxPreference) findPreference("background_op");
        Boolean bckgrOpAllowed = settings.getBoolean("background_op", Voyager.backgroundOpPrefDef);
        backgroundOp.setChecked(bckgrOpAllowed);
        handleBckgrPref(bckgrOpAllowed, bckgrVideo.isChecked(), bckgrRescue.isChecked(), bckgrPhoto.isChecked());
        backgroundOp.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                handleBckgrPref(((Boolean) newValue), bckgrVideo.isChecked(), bckgrRescue.isChecked(), bckgrPhoto.isChecked());
                // Handle auto start in background
                CheckBoxPreference autoStartBckgr = (CheckBoxPreference) findPreference("auto_start_bckgr");
                // Turning the switch off here only disables auto_start_bckgr and shows the
                // warning; the box keeps its checked state. The start-up path below also unchecks
                // it.
                if (!(Boolean) newValue) {
                    autoStartBckgr.setSummary(getText(R.string.auto_start_bckgr_warning));
                    autoStartBckgr.setEnabled(false);
                } else {
                    autoStartBckgr.setSummary("");
                    autoStartBckgr.setEnabled(true);
                }
                return true;
            }});

        // Starting on dock needs SDK 5 or later. On older systems the box is unchecked and
        // disabled.
        CheckBoxPreference autoDock = (CheckBoxPreference) findPreference("auto_dock");
        if (Build.VERSION.SDK_INT < 5) {
            autoDock.setSummary(getText(R.string.unavailable));
            autoDock.setChecked(false);
            autoDock.setEnabled(false);
        } else {
            autoDock.setSummary(getText(R.string.auto_dock_expl));
            autoDock.setChecked(settings.getBoolean("auto_dock", Voyager.autoDockPrefDef));
        }

        // At start, when background operation is off, auto start in background is unchecked as
        // well as disabled, and its summary shows the warning.
        CheckBoxPreference autoStartBckgr = (CheckBoxPreference) findPreference("auto_start_bckgr");
        autoStartBckgr.setChecked(settings.getBoolean("auto_start_bckgr", Voyager.autoStartBckgrPrefDef));
        if (!bckgrOpAllowed) {
            autoStartBckgr.setSummary(getText(R.string.auto_start_bckgr_warning));
            autoStartBckgr.setChecked(false);
            autoStartBckgr.setEnabled(false);
        } else {
            autoStartBckgr.setSummary("");
            autoStartBckgr.setEnabled(true);
        }

        CheckBoxPreference autoStartVideo = (CheckBoxPreference) findPreference("auto_start_video");
        autoStartVideo.setChecked(settings.getBoolean("auto_start_video", Voyager.autoStartVideoPrefDef));

        CheckBoxPreference autoStartPhoto = (CheckBoxPreference) findPreference("auto_start_photo");
        autoStartPhoto.setChecked(settings.getBoolean("auto_start_photo", Voyager.autoStartPhotoPrefDef));

        // Power-based stop and pause need SDK 4 or later. The battery-based stop and pause below
        // use the same auto_stop array on every SDK.
        if (Build.VERSION.SDK_INT < 4) {
            ListPreference autoStopPower = (ListPreference) findPreference("auto_stop_power");
            autoStopPower.setSummary(getText(R.string.unavailable));
            autoStopPower.setEnabled(false);
        } else {
            handleListPref("auto_stop_power", Voyager.autoStopPowerPrefDef, R.array.auto_stop);
        }

        handleListPref("auto_stop_battery", Voyager.autoStopBatteryPrefDef, R.array.auto_stop);

        if (Build.VERSION.SDK_INT < 4) {
            ListPreference autoPausePower = (ListPreference) findPreference("auto_pause_power");
            autoPausePower.setSummary(getText(R.string.unavailable));
            autoPausePower.setEnabled(false);
        } else {
            handleListPref("auto_pause_power", Voyager.autoPausePowerPrefDef, R.array.auto_stop);
        }

        handleListPref("auto_pause_battery", Voyager.autoPauseBatteryPrefDef, R.array.auto_stop);

        CheckBoxPreference autoResumeVideo = (CheckBoxPreference) findPreference("auto_resume_video");
        autoResumeVideo.setChecked(settings.getBoolean("auto_resume_video", Voyager.autoResumeVideoPrefDef));

        // The warning sound is stored as a ringtone URI string, or as "no" for none. When the URI
        // no longer gives a ringtone, the summary stays as the XML defines it.
        PreferenceScreen warningSound = (PreferenceScreen) findPreference("warning_sound");
        String warningSoundVal = settings.getString("warning_sound", Voyager.warningSoundPrefDef);
        if (warningSoundVal.equals("no")) {
            warningSound.setSummary(getText(R.string.arr_video_sound_no));
        } else {
            Ringtone stopRt = RingtoneManager.getRingtone(this, Uri.parse(warningSoundVal));
            if (stopRt != null) {
                warningSound.setSummary(stopRt.getTitle(this));
            }
        }
        warningSound.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the system ringtone picker for all sound types, with the current sound
                // preselected. The choice returns through onActivityResult under
                // WARNING_SOUND_CODE, and a toast appears when no app can handle the picker.
                Intent soundIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                soundIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
                soundIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getText(R.string.warning_sound_sel));
                soundIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(settings.getString("warning_sound", Voyager.warningSoundPrefDef)));
                try {
                    startActivityForResult(soundIntent, WARNING_SOUND_CODE);
                } catch (ActivityNotFoundException a) {
                    Toast.makeText(Preferences.this, R.string.external_app_err, Toast.LENGTH_LONG).show();
                }
                return true;
            }});

        // The values are SimpleDateFormat patterns. Each label is the current moment formatted
        // with its pattern in the default locale, so the user chooses by example. The loop bound 6
        // matches the length of both arrays.
        String[] dateEntryValues = new String[]{"MM/dd/yyyy", "dd.MM.yyyy", "dd-MM-yyyy",
                "dd-MMM-yyyy", "MMM dd, yyyy", "EEE, MMM dd, yyyy"};
        String[] dateEntries = new String[6];
        Date currentTime = new Date(System.currentTimeMillis());
        for (int i = 0; i < 6; i++) {
            SimpleDateFormat sdf = new SimpleDateFormat(dateEntryValues[i].toString());
            dateEntries[i] = sdf.format(currentTime);
        }
        ListPreference dateFormat = (ListPreference) findPreference("date_format");
        dateFormat.setEntries(dateEntries);
        dateFormat.setEntryValues(dateEntryValues);
        String dateFormatVal = settings.getString("date_format", Voyager.dateFormatPrefDef);
        dateFormat.setValue(dateFormatVal);
        final String[] dateEntriesC = dateEntries;
        int currentIndexDate = dateFormat.findIndexOfValue(dateFormatVal);
        if (currentIndexDate >= 0 && currentIndexDate < dateEntriesC.length) {
            dateFormat.setSummary(dateEntriesC[currentIndexDate]);
        }
        dateFormat.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference dateFormatPref = (ListPreference) preference;
                int newIndex = dateFormatPref.findIndexOfValue(newValue.toString());
                dateFormatPref.setSummary(dateEntriesC[newIndex]);
                return true;
            }});

        handleListPref("unit", Voyager.unitPrefDef, R.array.unit);

        // Sets the initial state of the on-screen GPS lists from the stored gps value. When they
        // end up enabled, their summaries and listeners come from handleListPref.
        handleGpsPref(settings.getBoolean("gps", Voyager.gpsPrefDef));

        handleListPref("video_speed", Voyager.videoSpeedPrefDef, R.array.speed);

        handleListPref("video_time", Voyager.videoTimePrefDef, R.array.display);

        handleListPref("video_elev", Voyager.videoElevPrefDef, R.array.display);

        handleListPref("video_gps", Voyager.videoGpsPrefDef, R.array.display);

        handleListPref("photo_time", Voyager.photoTimePrefDef, R.array.display);

        handleListPref("photo_elev", Voyager.photoElevPrefDef, R.array.display);

        handleListPref("photo_gps", Voyager.photoGpsPrefDef, R.array.display);

        // Logs a Flurry event with the English display name of the default locale, then opens
        // DisplayMsgFullscreen with the id "ovrl_answer".
        PreferenceScreen ovrlQuestion = (PreferenceScreen) findPreference("ovrl_question");
        ovrlQuestion.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Locale defLocale = Locale.getDefault();
                Map<String, String> flurryParams = new HashMap<String, String>();
                flurryParams.put("locale", defLocale.getDisplayName(Locale.ENGLISH));
                FlurryAgent.onEvent("ovrlQuestion", flurryParams);
                Bundle ovrlBundle = new Bundle();
                ovrlBundle.putString("id", "ovrl_answer");
                Intent ovrlIntent = new Intent(Preferences.this, DisplayMsgFullscreen.class);
                ovrlIntent.putExtras(ovrlBundle);
                startActivity(ovrlIntent);
                return true;
            }});

        CheckBoxPreference ovrlSubtitles = (CheckBoxPreference) findPreference("ovrl_subtitles");
        ovrlSubtitles.setChecked(settings.getBoolean("ovrl_subtitles", Voyager.ovrlSubtitlesPrefDef));

        PreferenceScreen ovrlCredits = (PreferenceScreen) findPreference("ovrl_credits");
        // prepareCreditSummary turns the stored credit value into display text. Tapping the entry
        // refreshes that value from the server.
        String ovrlCreditsSum = prepareCreditSummary(settings.getString("ovrl_credits", Voyager.ovrlCreditsPrefDef));
        ovrlCredits.setSummary(ovrlCreditsSum);
        ovrlCredits.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A plain refresh, with no purchased item and no amount. The progress dialog it
                // opens is closed in refreshHandler.
                syncCreditSummary(null, null);
                return true;
            }});

        PreferenceScreen ovrlBuyCredits = (PreferenceScreen) findPreference("ovrl_buy_credits");
        ovrlBuyCredits.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // In-app billing is used when the SDK is 4 or later and billing is supported;
                // otherwise the PayPal library is used. Because of the &&, checkBillingSupported
                // is never called on older SDKs.
                BillingService billingService = new BillingService();
                billingService.setContext(Preferences.this);
                if (Build.VERSION.SDK_INT >= 4 && billingService.checkBillingSupported()) {
                    // Release the service, as we're no longer needed.
                    if (billingService != null) {
                        billingService.unbind();
                    }
                    Intent billingIntent = new Intent(Preferences.this, BillingActivity.class);
                    // BillingActivity returns the item id and amount, which onActivityResult
                    // passes to syncCreditSummary under BILLING_RESULT_CODE.
                    startActivityForResult(billingIntent, BILLING_RESULT_CODE);
                } else {
                    // Start PayPal
                    progDialog = ProgressDialog.show(Preferences.this, "", getText(R.string.Connecting));
                    // PayPal start-up runs on a worker thread that only posts
                    // PP_INITIALIZE_SUCCESS or PP_INITIALIZE_FAILURE to refreshHandler. The
                    // handler then closes the dialog and opens PpWebView or shows a connection
                    // error.
                    final Thread libraryInitializationThread = new Thread() {
                        @Override
                        public void run() {
                            PayPal.fetchDeviceReferenceTokenWithAppID(Preferences.this, ppAppID, ppServer, new PpResultDelegate());
                            PayPal ppObjTest = PayPal.getInstance();
                            ppObjTest.setLanguage("en_US");
                            // Success is judged after the token fetch by asking the shared
                            // instance whether the library is initialised.
                            if (PayPal.getInstance().isLibraryInitialized() == true)
                                refreshHandler.sendEmptyMessage(PP_INITIALIZE_SUCCESS);
                            else
                                refreshHandler.sendEmptyMessage(PP_INITIALIZE_FAILURE);
                        }};
                    libraryInitializationThread.start();
                }
                return true;
            }});

        PreferenceScreen ovrlServerTemplate = (PreferenceScreen) findPreference("ovrl_server_template");
        ovrlServerTemplate.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens a server page in a browser. ServerSync.buildLoginUrl builds the address
                // from the stored settings plus the "&r=template" part.
                String serverUrl = ServerSync.buildLoginUrl(settings, "&r=template");
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse(serverUrl)));
                return true;
            }});

        PreferenceScreen ovrlServerFiles = (PreferenceScreen) findPreference("ovrl_server_files");
        ovrlServerFiles.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Same as the template entry, but with the "&r=files" part.
                String serverUrl = ServerSync.buildLoginUrl(settings, "&r=files");
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse(serverUrl)));
                return true;
            }});

        // Storage folder path. A value equal to Voyager.previousMainPath is accepted without
        // checks. Otherwise blank text is refused with the invalid-folder dialog, and an existing
        // folder brings the reuse question but is still accepted.
        final EditTextPreference cardPath = (EditTextPreference) findPreference("card_path");
        String cardPathVal = settings.getString("card_path", Voyager.cardPathPrefDef);
        cardPath.setText(cardPathVal);
        cardPath.setSummary(cardPathVal);
        cardPath.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean retVide;
                String cardPathNewVal = newValue.toString();
                if (!cardPathNewVal.equals(Voyager.previousMainPath)) {
                    if (cardPathNewVal.trim().length() <= 0) {
                        retVide = false;
                        showDialog(DIALOG_INVALID_FOLDER);
                        return retVide;
                    }
                    // The listener returns true right after showDialog, so the new path is saved
                    // first. Choosing No in that dialog then writes previousMainPath back through
                    // setText, which persists it as well.
                    File newPath = new File(cardPathNewVal);
                    if (newPath.exists()) {
                        showDialog(DIALOG_REUSE_FOLDER);
                    }
                }
                retVide = true;
                EditTextPreference cardFolderPref = (EditTextPreference) preference;
                cardFolderPref.setSummary(cardPathNewVal);
                return retVide;
                }});

        CheckBoxPreference createSubfolderPref = (CheckBoxPreference) findPreference("create_subfolder");
        createSubfolderPref.setChecked(settings.getBoolean("create_subfolder", Voyager.createSubfolderPrefDef));

        EditTextPreference cardSpace = (EditTextPreference) findPreference("card_space");
        // This summary suffix is built once. It holds the used space from the media database in MB
        // and then the free space on the storage path, or "n/a" when getUsableSpaceMb returns -1.
        // If getting the free space throws, only the closing bracket is added. With 2048 MB free
        // the suffix reads " (used: … MB, free: 2048 MB)" with localized labels.
        String spaceInfoS = " (" + getText(R.string.space_used) + ": ";
        spaceInfoS += app.database.sumFileSizeInUnits("", 3, "MB");
        spaceInfoS += " MB";
        try {
            int freeSpace = MediaFiles.getUsableSpaceMb(settings.getString("card_path", Voyager.cardPathPrefDef));
            String s = (freeSpace == -1) ? "n/a" : ""+ freeSpace;
            spaceInfoS += ", " + getText(R.string.space_free) + ": " + s + " MB)";
        } catch (Exception e) {
            spaceInfoS += ")";
        }
        // Final copy for the listener. The space figures are not recomputed after a change.
        final String freeSpaceListener = spaceInfoS;
        String cardSpaceVal = settings.getString("card_space", Voyager.cardSpacePrefDef);
        cardSpace.setText(cardSpaceVal);
        cardSpace.setSummary(cardSpaceVal + " MB" + spaceInfoS);
        cardSpace.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean retVide;
                String cardSpaceNewVal = newValue.toString();
                // Reserved space in MB: 1 to 9 digit characters and a value of at least 50. From
                // 50 to 99 the summary shows the low-space note without the space figures, and
                // from 100 up it carries the suffix above. "30" brings the not-enough-space
                // dialog, "75" gives "75 MB (…)" with the low note, and "500" gives "500 MB (used
                // …, free …)".
                if ((cardSpaceNewVal.trim().length() == 0) || (cardSpaceNewVal.trim().length() > 9)) {
                    retVide = false;
                    showDialog(DIALOG_INVALID_NUMBER);
                } else {
                    char[] cardSpaceNewValArr = cardSpaceNewVal.toCharArray();
                    for (int i = 0; i < cardSpaceNewValArr.length; i++) {
                        Character.valueOf(cardSpaceNewValArr[i]);
                        if (!Character.isDigit(cardSpaceNewValArr[i])) {
                            retVide = false;
                            showDialog(DIALOG_INVALID_NUMBER);
                            return retVide;
                        }
                    }
                    if (Integer.valueOf(cardSpaceNewVal) < 50) {
                        retVide = false;
                        showDialog(DIALOG_SPACE_NOT_ENOUGH);
                    } else {
                        retVide = true;
                        EditTextPreference cardSpacePref = (EditTextPreference) preference;
                        if (Integer.valueOf(cardSpaceNewVal) < 100) {
                            cardSpacePref.setSummary(cardSpaceNewVal + " MB (" + getText(R.string.space_low) + ")");
                        } else {
                            cardSpacePref.setSummary(cardSpaceNewVal + " MB"+freeSpaceListener);
                        }
                    }
                }
                return retVide;
            }});

        // Server user name. Blank text is refused with the empty-value dialog. A name that
        // AppUtils.isTempFileName accepts gets a second summary line with a warning and, on
        // change, also a long toast.
        final EditTextPreference taldevioUsername = (EditTextPreference) findPreference("taldevio_username");
        String taldevioUsernameVal = settings.getString("taldevio_username", "");
        taldevioUsername.setText(taldevioUsernameVal);
        if (AppUtils.isTempFileName(taldevioUsernameVal)) {
            taldevioUsername.setSummary(taldevioUsernameVal+"\n"+getText(R.string.tempusername_warning));
        } else {
            taldevioUsername.setSummary(taldevioUsernameVal);
        }
        taldevioUsername.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean retVide;
                String taldevioUsernameNewVal = newValue.toString();
                if (taldevioUsernameNewVal.trim().length() == 0) {
                    retVide = false;
                    showDialog(DIALOG_EMPTY_VALUE);
                } else {
                    retVide = true;
                    EditTextPreference taldevioUsernamePref = (EditTextPreference) preference;
                    if (AppUtils.isTempFileName(taldevioUsernameNewVal)) {
                        taldevioUsernamePref.setSummary(taldevioUsernameNewVal+"\n"+getText(R.string.tempusername_warning));
                        Toast.makeText(Preferences.this, R.string.tempusername_warning_long,
                                Toast.LENGTH_LONG).show();
                    } else {
                        taldevioUsernamePref.setSummary(taldevioUsernameNewVal);
                    }
                }
                return retVide;
            }});

        // Server password. Blank text is refused, and the summary shows only one asterisk per
        // character through maskPassword, never the text itself.
        final EditTextPreference taldevioPassword = (EditTextPreference) findPreference("taldevio_password");
        String taldevioPasswordVal = settings.getString("taldevio_password", "");
        taldevioPassword.setText(taldevioPasswordVal);
        taldevioPassword.setSummary(maskPassword(taldevioPasswordVal));
        taldevioPassword.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean retVide;
                String taldevioPasswordNewVal = newValue.toString();
                if (taldevioPasswordNewVal.trim().length() == 0) {
                    retVide = false;
                    showDialog(DIALOG_EMPTY_VALUE);
                } else {
                    retVide = true;
                    EditTextPreference taldevioPasswordPref = (EditTextPreference) preference;
                    taldevioPasswordPref.setSummary(maskPassword(taldevioPasswordNewVal));
                }
                return retVide;
            }});

        // Upload choices for the server. A click listener runs after the box has toggled and saved
        // itself. It requests the orientation opposite to the current one and then at once hands
        // orientation back to the sensor.
        final CheckBoxPreference taldevioPhotos = (CheckBoxPreference) findPreference("taldevio_photos");
        taldevioPhotos.setChecked(settings.getBoolean("taldevio_photos", Voyager.taldevioPhotosPrefDef));
        final CheckBoxPreference taldevioVideos = (CheckBoxPreference) findPreference("taldevio_videos");
        taldevioVideos.setChecked(settings.getBoolean("taldevio_videos", Voyager.taldevioVideosPrefDef));
        taldevioPhotos.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // These orientation requests are the whole body. This listener does not update the
                // server summary under "taldevio".
                if (mResources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                return true;
            }});
        taldevioVideos.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (mResources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                return true;
            }});

        // Visibility of uploads on the server, with labels from the server_visib array.
        final ListPreference taldevioVisib = (ListPreference) findPreference("taldevio_visib");
        final String taldevioVisibVal = settings.getString("taldevio_visib", Voyager.taldevioVisibPrefDef);
        taldevioVisib.setValue(taldevioVisibVal);
        int currentIndexTaldevioVisib = taldevioVisib.findIndexOfValue(taldevioVisibVal);
        final CharSequence[] taldevioVisibS = mResources.getStringArray(R.array.server_visib);
        if (currentIndexTaldevioVisib >= 0 && currentIndexTaldevioVisib < taldevioVisibS.length) {
            taldevioVisib.setSummary(taldevioVisibS[currentIndexTaldevioVisib]);
        }
        taldevioVisib.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference taldevioVisibPref = (ListPreference) preference;
                int newIndex = taldevioVisibPref.findIndexOfValue(newValue.toString());
                taldevioVisibPref.setSummary(taldevioVisibS[newIndex]);
                // Committed here because the framework saves the new value only after the listener
                // returns, and prepareServerSummary reads the visibility from the preferences.
                settings.edit().putString("taldevio_visib", newValue.toString()).commit();
                PreferenceScreen taldevioServer = (PreferenceScreen) findPreference("taldevio");
                taldevioServer.setSummary(prepareServerSummary("taldevio"));
                if (mResources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                return true;
            }});

        // Initial server summary, built from the stored upload and visibility values.
        PreferenceScreen taldevioServer = (PreferenceScreen) findPreference("taldevio");
        taldevioServer.setSummary(prepareServerSummary("taldevio"));
    }

    /**
     * While this screen is visible, the overlay buttons are hidden and app.paused is set.
     */
    @Override
    public void onStart() {
        super.onStart();
        AppUtils.log("Preferences onStart");
        // Flurry session for this screen. It ends at the close of onStop, after the settings
        // events are sent.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        // Registers the crash-trace handler for this activity.
        ExceptionHandler.register(this, "http://crashreports.example/crashtrace.php");
        // The background service's on-screen buttons are hidden while this screen is in front.
        if (app.bckgrService != null) {
            app.bckgrService.hideButtons();
        }
        app.paused = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on pause. If the flag is true again by the time onStop runs, something set it in
        // between and the buttons stay hidden.
        app.paused = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppUtils.log("Preferences onStop");
        // The overlay buttons return only if app.paused is still cleared from onPause, that is, no
        // screen of the app came in front. Either way the flag is reset to false here.
        if (!app.paused && app.bckgrService != null) {
            app.bckgrService.showButtons();
        }
        app.paused = false;

        // Four Flurry events report the current settings as strings: general options, on-screen
        // and capture overlays, background operation, and automatic start and stop. Each value is
        // read with the same default used in onCreate, so keys not yet stored are reported as
        // their defaults.
        Map<String, String> flurryParams = new HashMap<String, String>();
        flurryParams.put("gps", "" + settings.getBoolean("gps", Voyager.gpsPrefDef));
        flurryParams.put("capture_sound", "" + settings.getInt("capture_sound",
                Voyager.captureSoundPrefDef));
        flurryParams.put("brightness", "" + settings.getInt("brightness",
                Voyager.brightnessPrefDef));
        flurryParams.put("location", "" + settings.getBoolean("location", Voyager.locationPrefDef));
        flurryParams.put("ovrl_subtitles", "" +
                    settings.getBoolean("ovrl_subtitles", Voyager.ovrlSubtitlesPrefDef));
        flurryParams.put("card_path", settings.getString("card_path", Voyager.cardPathPrefDef));
        flurryParams.put("create_subfolder", "" +
                    settings.getBoolean("create_subfolder", Voyager.createSubfolderPrefDef));
        flurryParams.put("card_space", settings.getString("card_space", Voyager.cardSpacePrefDef));
        flurryParams.put("taldevio_visib", settings.getString("taldevio_visib", Voyager.taldevioVisibPrefDef));
        FlurryAgent.onEvent("preferences3", flurryParams);

        Map<String, String> flurryParams2 = new HashMap<String, String>();
        flurryParams2.put("screen_speed", settings.getString("screen_speed",
                Voyager.screenSpeedPrefDef));
        flurryParams2.put("screen_elev", settings.getString("screen_elev",
                Voyager.screenElevPrefDef));
        flurryParams2.put("screen_gps", settings.getString("screen_gps",
                Voyager.screenGpsPrefDef));
        flurryParams2.put("video_speed", settings.getString("video_speed",
                Voyager.videoSpeedPrefDef));
        flurryParams2.put("video_time", settings.getString("video_time",
                Voyager.videoTimePrefDef));
        flurryParams2.put("video_elev", settings.getString("video_elev",
                Voyager.videoElevPrefDef));
        flurryParams2.put("video_gps", settings.getString("video_gps",
                Voyager.videoGpsPrefDef));
        flurryParams2.put("photo_time", settings.getString("photo_time",
                Voyager.photoTimePrefDef));
        flurryParams2.put("photo_elev", settings.getString("photo_elev",
                Voyager.photoElevPrefDef));
        flurryParams2.put("photo_gps", settings.getString("photo_gps",
                Voyager.photoGpsPrefDef));
        FlurryAgent.onEvent("preferences_display", flurryParams2);

        Map<String, String> flurryParams3 = new HashMap<String, String>();
        flurryParams3.put("background_op", "" +
                    settings.getBoolean("background_op", Voyager.backgroundOpPrefDef));
        flurryParams3.put("bckgr_video", "" +
                settings.getBoolean("bckgr_video", Voyager.bckgrVideoPrefDef));
        flurryParams3.put("bckgr_rescue", "" +
                settings.getBoolean("bckgr_rescue", Voyager.bckgrRescuePrefDef));
        flurryParams3.put("bckgr_photo", "" +
                settings.getBoolean("bckgr_photo", Voyager.bckgrPhotoPrefDef));
        flurryParams3.put("bckgr_group", settings.getString("bckgr_group", Voyager.bckgrGroupPrefDef));
        flurryParams3.put("bckgr_size", settings.getString("bckgr_size", Voyager.bckgrSizePrefDef));
        flurryParams3.put("bckgr_horiz", settings.getString("bckgr_horiz", Voyager.bckgrHorizPrefDef));
        flurryParams3.put("bckgr_horiz_dist", settings.getString("bckgr_horiz_dist", Voyager.bckgrHorizDistPrefDef));
        flurryParams3.put("bckgr_vert", settings.getString("bckgr_vert", Voyager.bckgrVertPrefDef));
        flurryParams3.put("bckgr_vert_dist", settings.getString("bckgr_vert_dist", Voyager.bckgrVertDistPrefDef));
        FlurryAgent.onEvent("preferences_bckgr", flurryParams3);

        Map<String, String> flurryParams4 = new HashMap<String, String>();
        flurryParams4.put("auto_dock", "" +
                    settings.getBoolean("auto_dock", Voyager.autoDockPrefDef));
        flurryParams4.put("auto_start_bckgr", "" +
                    settings.getBoolean("auto_start_bckgr", Voyager.autoStartBckgrPrefDef));
        flurryParams4.put("auto_start_video", "" +
                    settings.getBoolean("auto_start_video", Voyager.autoStartVideoPrefDef));
        flurryParams4.put("auto_start_photo", "" +
                    settings.getBoolean("auto_start_photo", Voyager.autoStartPhotoPrefDef));
        flurryParams4.put("auto_stop_power", settings.getString("auto_stop_power", Voyager.autoStopPowerPrefDef));
        flurryParams4.put("auto_stop_battery", settings.getString("auto_stop_battery", Voyager.autoStopBatteryPrefDef));
        flurryParams4.put("auto_pause_power", settings.getString("auto_pause_power", Voyager.autoPausePowerPrefDef));
        flurryParams4.put("auto_pause_battery", settings.getString("auto_pause_battery", Voyager.autoPauseBatteryPrefDef));
        flurryParams4.put("auto_resume_video", "" +
                    settings.getBoolean("auto_resume_video", Voyager.autoResumeVideoPrefDef));
        flurryParams4.put("warning_sound", settings.getString("warning_sound", Voyager.warningSoundPrefDef));
        FlurryAgent.onEvent("preferences_auto", flurryParams4);

        FlurryAgent.onEndSession(this);
    }

    /**
     * Binds a list preference to a display array. It sets the stored value, or the given default,
     * shows the label at that value's index, and on change shows the label for the new value. The
     * array must follow the order of the list's entry values. handleGpsPref calls this again for
     * the screen lists, which replaces their listener and restores their summary.
     */
    private void handleListPref(String prefKey, String prefDef, int prefArr) {
        final ListPreference lp = (ListPreference) findPreference(prefKey);
        String lpVal = settings.getString(prefKey, prefDef);
        lp.setValue(lpVal);
        final CharSequence[] lpS = mResources.getStringArray(prefArr);
        // A value missing from the list gives -1, so the summary keeps whatever it had.
        int currentIndex = lp.findIndexOfValue(lpVal);
        if (currentIndex >= 0 && currentIndex < lpS.length) {
            lp.setSummary(lpS[currentIndex]);
        }
        lp.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference lp = (ListPreference) preference;
                // Index of the value about to be stored. For example the third entry value picks
                // lpS[2].
                int newIndex = lp.findIndexOfValue(newValue.toString());
                lp.setSummary(lpS[newIndex]);
                return true;
            }});
    }

    /**
     * Precondition: app.profileQvga (HQ) and app.profileVga (LQ) are non-null. onCreate calls this only
     * inside the branch that checks both. qualityVal 0 takes LQ, 1 takes HQ, and any other value,
     * including -1, is custom.
     */
    private void handleVideoPref(int qualityVal) {
        // Display arrays for the three lists, read once and captured by the custom-quality
        // listeners below.
        final String[] resArr = mResources.getStringArray(R.array.video_res);
        final String[] codecArr = mResources.getStringArray(R.array.video_codec);
        final String[] formatArr = mResources.getStringArray(R.array.video_format);
        // Profile values in the lists' value formats: resolution as width, "x", height, and codec
        // and file format as decimal numbers. A profile with a 640 by 480 frame gives "640x480".
        final String resValHQ = app.profileQvga.videoFrameWidth+"x"+app.profileQvga.videoFrameHeight;
        final String resValLQ = app.profileVga.videoFrameWidth+"x"+app.profileVga.videoFrameHeight;
        final String codecValHQ = app.profileQvga.videoCodec+"";
        final String codecValLQ = app.profileVga.videoCodec+"";
        final String formatValHQ = app.profileQvga.fileFormat+"";
        final String formatValLQ = app.profileVga.fileFormat+"";
        String resVal, codecVal, formatVal;
        switch (qualityVal) {
            // For LQ and HQ the summaries show the profile's own values and the lists are locked.
            // Their stored values stay unchanged, so switching back to custom brings back the
            // user's earlier choice.
            case 0: // Low quality
                resVal = resValLQ;
                codecVal = codecValLQ;
                formatVal = formatValLQ;
                videoRes.setEnabled(false);
                videoCodec.setEnabled(false);
                videoFormat.setEnabled(false);
                break;
            case 1: // High quality
                resVal = resValHQ;
                codecVal = codecValHQ;
                formatVal = formatValHQ;
                videoRes.setEnabled(false);
                videoCodec.setEnabled(false);
                videoFormat.setEnabled(false);
                break;
            // Custom quality unlocks the lists and sets them to their stored values. It relabels
            // their entries with HQ/LQ/CQ prefixes through getVisibleVideoArr, and its listeners
            // show the plain label, without a prefix, on change.
            default: // custom quality
                resVal = settings.getString("video_res", Voyager.videoResPrefDef);
                codecVal = settings.getString("video_codec", Voyager.videoCodecPrefDef);
                formatVal = settings.getString("video_format", Voyager.videoFormatPrefDef);
                videoRes.setEnabled(true);
                videoCodec.setEnabled(true);
                videoFormat.setEnabled(true);
                videoRes.setValue(resVal);
                videoCodec.setValue(codecVal);
                videoFormat.setValue(formatVal);
                videoRes.setEntries(getVisibleVideoArr(resArr, R.array.video_res_vals, resValHQ, resValLQ));
                videoRes.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        ListPreference videoResPref = (ListPreference) preference;
                        int newIndex = videoResPref.findIndexOfValue(newValue.toString());
                        videoResPref.setSummary(resArr[newIndex]);
                        return true;
                    }});
                videoCodec.setEntries(getVisibleVideoArr(codecArr, R.array.video_codec_vals, codecValHQ, codecValLQ));
                videoCodec.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        ListPreference videoCodecPref = (ListPreference) preference;
                        int newIndex = videoCodecPref.findIndexOfValue(newValue.toString());
                        videoCodecPref.setSummary(codecArr[newIndex]);
                        return true;
                    }});
                videoFormat.setEntries(getVisibleVideoArr(formatArr, R.array.video_format_vals, formatValHQ, formatValLQ));
                videoFormat.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        ListPreference videoFormatPref = (ListPreference) preference;
                        int newIndex = videoFormatPref.findIndexOfValue(newValue.toString());
                        videoFormatPref.setSummary(formatArr[newIndex]);
                        return true;
                    }});
                break;
        }
        // Each summary is looked up among the list's entry values. If the value is not found,
        // resolution and codec show the raw value, while the format falls back to the text "mp4".
        int resIndex = videoRes.findIndexOfValue(resVal);
        String resSummary = resVal;
        if (resIndex >= 0 && resIndex < resArr.length) {
            resSummary = resArr[resIndex];
        }
        videoRes.setSummary(resSummary);
        int codecIndex = videoCodec.findIndexOfValue(codecVal);
        String codecSummary = codecVal;
        if (codecIndex >= 0 && codecIndex < codecArr.length) {
            codecSummary = codecArr[codecIndex];
        }
        videoCodec.setSummary(codecSummary);
        int formatIndex = videoFormat.findIndexOfValue(formatVal);
        String formatSummary = "mp4";
        if (formatIndex >= 0 && formatIndex < formatArr.length) {
            formatSummary = formatArr[formatIndex];
        }
        videoFormat.setSummary(formatSummary);
    }

    /**
     * Prefixes each label with where its value comes from: "HQ" for the HQ profile value, "LQ" for
     * the LQ one, "HQ/LQ" when both profiles share it, and "CQ" otherwise. With HQ "1280x720" and
     * LQ "640x480", the entry whose value is "640x480" becomes "LQ: " plus its label. Labels and
     * values must have the same length and order.
     */
    private String[] getVisibleVideoArr(String[] entriesArr, int valuesArrRes, String valHQ, String valLQ) {
        String [] valuesArr = mResources.getStringArray(valuesArrRes);
        String prefix;
        String[] visibleArr = new String[valuesArr.length];
        for (int i = 0; i < valuesArr.length; i++) {
            prefix = "";
            if (valuesArr[i].equals(valHQ)) {
                prefix = "HQ";
            }
            if (valuesArr[i].equals(valLQ)) {
                if (prefix.equals("HQ")) {
                    prefix="HQ/LQ";
                } else {
                    prefix="LQ";
                }
            }
            // CQ is set only when the value matches neither profile, so it never overrides HQ or
            // LQ.
            if (!valuesArr[i].equals(valHQ) && !valuesArr[i].equals(valLQ)) {
                prefix="CQ";
            }
            visibleArr[i] = prefix + ": " + entriesArr[i];
        }
        return visibleArr;
    }

    /**
     * Sets one of three states. With the switch off, everything below it is disabled. With the
     * switch on and no mode checked, only the three mode boxes are enabled. With any mode checked,
     * the layout lists are enabled too, and each distance field is enabled only while its position
     * list holds "specific". For example: switch on, photo checked, horizontal "specific",
     * vertical anything else, enables only the horizontal distance.
     */
    private void handleBckgrPref(Boolean bckgrOpChecked, Boolean bckgrVideoChecked, Boolean bckgrRescueChecked, Boolean bckgrPhotoChecked) {
        if (bckgrOpChecked) {
            bckgrVideo.setEnabled(true);
            bckgrRescue.setEnabled(true);
            bckgrPhoto.setEnabled(true);
            if (bckgrVideoChecked || bckgrRescueChecked || bckgrPhotoChecked) {
                bckgrGroup.setEnabled(true);
                bckgrSize.setEnabled(true);
                bckgrHoriz.setEnabled(true);
                bckgrVert.setEnabled(true);
                // Reads each list's current value, which onCreate set from the preferences before
                // the first call.
                if (bckgrHoriz.getValue().equals("specific")) {
                    bckgrHorizDist.setEnabled(true);
                } else {
                    bckgrHorizDist.setEnabled(false);
                }
                if (bckgrVert.getValue().equals("specific")) {
                    bckgrVertDist.setEnabled(true);
                } else {
                    bckgrVertDist.setEnabled(false);
                }
            } else {
                bckgrGroup.setEnabled(false);
                bckgrSize.setEnabled(false);
                bckgrHoriz.setEnabled(false);
                bckgrVert.setEnabled(false);
                bckgrHorizDist.setEnabled(false);
                bckgrVertDist.setEnabled(false);
            }
        } else {
            bckgrVideo.setEnabled(false);
            bckgrRescue.setEnabled(false);
            bckgrPhoto.setEnabled(false);
            bckgrGroup.setEnabled(false);
            bckgrSize.setEnabled(false);
            bckgrHorizDist.setEnabled(false);
            bckgrHoriz.setEnabled(false);
            bckgrVertDist.setEnabled(false);
            bckgrVert.setEnabled(false);
        }
    }

    /**
     * The on-screen speed, elevation and GPS lists need both the app's gps option and
     * the bound GPS service. If either is off, they are disabled and their summary is overwritten.
     * handleListPref restores the summary when they are enabled again.
     */
    private void handleGpsPref(Boolean gpsChecked) {
        ListPreference screenSpeed = (ListPreference) findPreference("screen_speed");
        ListPreference screenElev = (ListPreference) findPreference("screen_elev");
        ListPreference screenGps = (ListPreference) findPreference("screen_gps");
        // gps screen can only be enabled, if gps service is enabled
        if (!gpsChecked || app.mGpsService == null) {
            screenSpeed.setEnabled(false);
            screenElev.setEnabled(false);
            screenGps.setEnabled(false);
            screenSpeed.setSummary(getText(R.string.notif_gps_disabled_app));
            screenElev.setSummary(getText(R.string.notif_gps_disabled_app));
            screenGps.setSummary(getText(R.string.notif_gps_disabled_app));
        } else {
            screenSpeed.setEnabled(true);
            screenElev.setEnabled(true);
            screenGps.setEnabled(true);
            // Running the list helper again restores the summaries overwritten by the disabled
            // branch and reattaches the listeners.
            handleListPref("screen_speed", Voyager.screenSpeedPrefDef, R.array.speed);
            handleListPref("screen_elev", Voyager.screenElevPrefDef, R.array.display);
            handleListPref("screen_gps", Voyager.screenGpsPrefDef, R.array.display);
        }
    }

    /**
     * Shows a progress dialog and starts a server sync with the stored user name and password. A
     * purchase passes its item id and USD amount, and a plain refresh passes null for both. The
     * outcome reaches refreshHandler as code 0, -1 or -2.
     */
    private void syncCreditSummary(String purchasedItemId, String usdAmount) {
        progDialog = ProgressDialog.show(Preferences.this, "", getText(R.string.Connecting));
        String un = settings.getString("taldevio_username", ""), pw = settings.getString("taldevio_password", "");
        ServerSync.startServerSync(refreshHandler, un, pw, purchasedItemId, usdAmount, 0L, null);
    }

    /**
     * Turns a stored credit value into text. A '-' after the first character marks a yyyy-MM-dd
     * expiry date, shown in the user's chosen date format inside the expired or unlimited message.
     * Any other value is kept if it is an integer count and replaced by empty text if not. The
     * sync hint is always appended, so "25" gives "25 (…)".
     */
    private String prepareCreditSummary(String creditVal) {
        String ovrlCreditsVal = creditVal;
        // "-1" has its '-' at index 0, so it takes the integer branch and is kept as "-1".
        if (creditVal.indexOf("-") > 0) {
            String dateFormatPref = settings.getString("date_format", Voyager.dateFormatPrefDef);
            SimpleDateFormat sdfName = new SimpleDateFormat("yyyy-MM-dd");
            String formattedDate = "";
            try {
                // If parsing fails, the message is still built, with an empty date. isDateExpired
                // always receives the raw stored string.
                Date expDate = sdfName.parse(creditVal);
                SimpleDateFormat sdfPref = new SimpleDateFormat(dateFormatPref);
                formattedDate = sdfPref.format(expDate);
            } catch (ParseException e) {}
            if (AppUtils.isDateExpired(creditVal)) {
                ovrlCreditsVal = MessageFormat.format(getString(R.string.credit_expired), formattedDate);
            } else {
                ovrlCreditsVal = MessageFormat.format(getString(R.string.credit_unlimited), formattedDate);
            }
        } else {
            try {
                Integer.parseInt(creditVal);
            } catch (NumberFormatException e) {
                ovrlCreditsVal = "";
            }
        }
        return ovrlCreditsVal+" ("+getText(R.string.credit_sync)+")";
    }

    /**
     * Builds the server summary from keys prefixed by the server name, such as
     * "taldevio_photos". Photos and videos both default to true. With both set the text reads
     * "Upload: <photos>, <videos>", and with neither it reads "Upload: <nothing>".
     */
    public String prepareServerSummary(String server) {
        String retS = (String) getText(R.string.Upload)+": ";
        boolean uploadSomething=false;
        if (settings.getBoolean(server+"_photos", true)) {
            retS += getText(R.string.photos);
            uploadSomething = true;
        }
        if (settings.getBoolean(server+"_videos", true)) {
            retS += ((uploadSomething)?", ":"");
            retS += getText(R.string.videos);
            uploadSomething = true;
        }
        if(!uploadSomething) {
            retS += getText(R.string.nothing);
        }
        // A visibility line is added only when a value is stored. Its label comes from
        // server_visib at the value's index in the list, so that array must follow the list's
        // value order.
        String visibVal = settings.getString(server+"_visib", "");
        if (!visibVal.equals("")) {
            retS += "\n" + getText(R.string.Visibility) + ": ";
            ListPreference visibPref = (ListPreference) findPreference(server+"_visib");
            int visibValIndex = visibPref.findIndexOfValue(visibVal);
            final CharSequence[] visibS = mResources.getStringArray(R.array.server_visib);
            retS += visibS[visibValIndex];
        }
        return retS;
    }

    /**
     * One '*' per character, so "abcd" gives "****" and an empty password gives an empty summary.
     */
    private String maskPassword(String password) {
        StringBuilder masked = new StringBuilder();
        for (int i = 0; i < password.length(); i++) {
            masked.append('*');
        }
        return masked.toString();
    }

    /**
     * Singular only for the exact text "1"; "0" and "01" both use the plural.
     */
    private String getPixelS(String pixelNr) {
        String retS = pixelNr + " ";
        retS += (pixelNr.equals("1")) ? getText(R.string.pixel) : getText(R.string.pixels);
        return retS;
    }

    /**
     * Only RESULT_OK results are handled, and each handled case returns before the superclass
     * call. Cancelled results and unknown request codes go straight to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case WARNING_SOUND_CODE:
                    Editor editor = settings.edit();
                    String soundTitle;
                    // A null picked URI means silence was chosen and is stored as "no". A URI that
                    // gives no ringtone also becomes "no", replacing the URI put just before,
                    // because only the last put for a key is committed.
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (uri != null) {
                        editor.putString("warning_sound", uri.toString());
                        Ringtone stopRt = RingtoneManager.getRingtone(this, uri);
                        if (stopRt != null) {
                            soundTitle = stopRt.getTitle(this);
                        } else {
                            editor.putString("warning_sound", "no");
                            soundTitle = (String) getText(R.string.arr_video_sound_no);
                        }
                    } else {
                        editor.putString("warning_sound", "no");
                        soundTitle = (String) getText(R.string.arr_video_sound_no);
                    }
                    editor.commit();
                    PreferenceScreen autoStopSound = (PreferenceScreen) findPreference("warning_sound");
                    autoStopSound.setSummary(soundTitle);
                    return;
                case BILLING_RESULT_CODE:
                    // The extras carry the purchased item id and the amount, which the sync sends
                    // to the server.
                    Bundle b = data.getExtras();
                    String itemId = b.getString("itemId");
                    String usdAmount = b.getString("amount");
                    syncCreditSummary(itemId, usdAmount);
                    return;
                case PP_RESULT_CODE:
                    // After the PayPal page returns, the credits are simply refreshed from the
                    // server.
                    syncCreditSummary(null, null);
                    return;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Called once per id. The activity keeps the dialog and calls onPrepareDialog before every
        // showing.
        Dialog dialog = null;
        AlertDialog.Builder errDialog;

        switch (id) {
            case DIALOG_INVALID_NUMBER:
            case DIALOG_INVALID_FOLDER:
            case DIALOG_SPACE_NOT_ENOUGH:
            case DIALOG_SHORT_TIME:
            case DIALOG_EMPTY_VALUE:
            case DIALOG_GALAXY_S2:
                errDialog = new AlertDialog.Builder(this);
                errDialog.setTitle(R.string.Error);
                errDialog.setIcon(android.R.drawable.ic_dialog_alert);
                errDialog.setPositiveButton(R.string.OK, null);
                // An empty message is set so the dialog is built with a message view, which
                // onPrepareDialog can then fill with the real text.
                errDialog.setMessage("");
                dialog = errDialog.create();
                break;
            case DIALOG_REUSE_FOLDER:
                // Back cannot dismiss the reuse question. Yes keeps the new path already saved,
                // and No writes previousMainPath back into the card_path entry and its summary.
                final AlertDialog.Builder ynDialog = new AlertDialog.Builder(this);
                ynDialog.setCancelable(false);
                ynDialog.setPositiveButton(R.string.Yes, null);
                ynDialog.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        EditTextPreference cardPath = (EditTextPreference) findPreference("card_path");
                        cardPath.setText(Voyager.previousMainPath);
                        cardPath.setSummary(Voyager.previousMainPath);
                }});
                ynDialog.setMessage("");
                dialog = ynDialog.create();
                break;
        }
        // Ids not listed above return null.
        return dialog;
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        // Every dialog made in onCreateDialog is an AlertDialog, so the cast holds for each id
        // handled there.
        AlertDialog d = (AlertDialog) dialog;

        switch (id) {
            case DIALOG_INVALID_NUMBER:
                d.setMessage(getText(R.string.invalid_number));
                break;
            case DIALOG_INVALID_FOLDER:
                d.setMessage(getText(R.string.invalid_folder));
                break;
            case DIALOG_REUSE_FOLDER:
                d.setMessage(getText(R.string.reuse_folder));
                break;
            case DIALOG_SPACE_NOT_ENOUGH:
                d.setMessage(getText(R.string.space_not_enough));
                break;
            case DIALOG_SHORT_TIME:
                d.setMessage(getText(R.string.short_time));
                break;
            case DIALOG_EMPTY_VALUE:
                d.setMessage(getText(R.string.empty_value));
                break;
            // This id alone replaces the Error title with Warning.
            case DIALOG_GALAXY_S2:
                d.setTitle(R.string.Warning);
                d.setMessage(getText(R.string.galaxy_s2));
                break;
            }
    }

    /**
     * Application id and server selector passed to PayPal.fetchDeviceReferenceTokenWithAppID by
     * the start-up thread.
     */
    private static final String ppAppID = "YOUR_PAYPAL_APP_ID";
    private static final int ppServer = 1;
    public static String ppDeviceReferenceToken;
    protected static final int PP_INITIALIZE_SUCCESS = 1, PP_INITIALIZE_FAILURE = 2;
    /**
     * Shared by the credit sync and the PayPal start-up. Each new show replaces the reference, and
     * refreshHandler cancels whichever dialog it points to.
     */
    private ProgressDialog progDialog;
    /**
     * One handler serves two sources, so the message codes must stay distinct.
     * PP_INITIALIZE_SUCCESS (1) and PP_INITIALIZE_FAILURE (2) come from the PayPal start-up
     * thread. 0, -1 and -2 come from ServerSync.startServerSync through syncCreditSummary. The
     * handler is created as a field while the activity is constructed, so it runs on the main
     * thread. That lets the worker thread post here instead of touching dialogs or starting
     * activities itself.
     */
    Handler refreshHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case PP_INITIALIZE_SUCCESS:
            {
                // Errors from cancel are ignored, so the PayPal page opens even when the dialog
                // cannot be cancelled.
                try {progDialog.cancel();} catch (Exception e) {}
                Intent ppIntent = new Intent(Preferences.this, PpWebView.class);
                // PpWebView returns under PP_RESULT_CODE, after which onActivityResult refreshes
                // the credits.
                startActivityForResult(ppIntent, PP_RESULT_CODE);
                break;
            }
            case PP_INITIALIZE_FAILURE:
                try {progDialog.cancel();} catch (Exception e) {}
                Toast.makeText(Preferences.this, R.string.Conn_error, Toast.LENGTH_LONG).show();
                break;
            // Credit sync succeeded. msg.obj holds a ServerSync.ServerResponse, and its
            // response is stored under "ovrl_credits" whatever its value.
            case 0:
            {
                try {progDialog.cancel();} catch (Exception e) {}
                ServerSync.ServerResponse ctObj = (ServerSync.ServerResponse) msg.obj;
                Editor editor = settings.edit();
                editor.putString("ovrl_credits", ctObj.response);
                editor.commit();
                PreferenceScreen ovrlCredits = (PreferenceScreen) findPreference("ovrl_credits");
                // The server answer "-1" is shown as an invalid login. Any other answer goes
                // through prepareCreditSummary.
                if(ctObj.response.equals("-1")) {
                    ovrlCredits.setSummary(getText(R.string.invalid_login));
                } else {
                    ovrlCredits.setSummary(prepareCreditSummary(ctObj.response));
                }
                break;
            }
            // Connection failure closes the dialog and leaves the stored credits as they were.
            case -1:
                try {progDialog.cancel();} catch (Exception e) {}
                Toast.makeText(Preferences.this, R.string.Conn_error, Toast.LENGTH_LONG).show();
                break;
            // -2 carries a String in msg.obj that is shown in DisplayMsgFullscreen under the id "special".
            // The progress dialog is not cancelled on this path.
            case -2:
            {
                Bundle specialBundle = new Bundle();
                specialBundle.putString("id", "special");
                specialBundle.putString("special_msg", (String) msg.obj);
                Intent specialIntent = new Intent(getBaseContext(), DisplayMsgFullscreen.class);
                specialIntent.putExtras(specialBundle);
                startActivity(specialIntent);
                break;
            }
            // Any other code is ignored.
            default: break;}
        }};}
