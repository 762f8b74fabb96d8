/*
 * Reads the recording profiles the device offers for app.cameraId into fields of the shared DRApp
 * and derives default video settings as strings on Voyager's static fields. The constructor does
 * all of it. selectCamcorderProfiles fills the profile fields and the default quality. Then the
 * QUALITY_HIGH and QUALITY_LOW profiles are fetched, and the high one supplies the default
 * resolution, codec and format. The camera id must already be set on app, since every lookup uses
 * it.
 */
package app.camera;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Build;

import com.taldevio.activities.Voyager;
import com.taldevio.lib.DRApp;

import app.util.AppUtils;

public class CameraProfiles {
    /**
     * Shared application object; the constructor writes its results into its fields rather than
     * returning them.
     */
    private final DRApp app;

    public CameraProfiles(DRApp app1) {
        app = app1;

        selectCamcorderProfiles();
        // profileQvga takes the QUALITY_HIGH profile and profileVga the QUALITY_LOW one; each
        // keeps its earlier value when the device lacks that quality.
        if (CamcorderProfile.hasProfile(app.cameraId, CamcorderProfile.QUALITY_HIGH))
            app.profileQvga = CamcorderProfile.get(app.cameraId, CamcorderProfile.QUALITY_HIGH);
        if (CamcorderProfile.hasProfile(app.cameraId, CamcorderProfile.QUALITY_LOW))
            app.profileVga = CamcorderProfile.get(app.cameraId, CamcorderProfile.QUALITY_LOW);
        // Resolution is width then height, so a 1920 by 1080 high profile gives "1920x1080"; codec
        // and file format are stored as their int constants written in decimal.
        Voyager.defaultVideoRes2 = app.profileQvga.videoFrameWidth + "x" + app.profileQvga.videoFrameHeight;
        Voyager.defaultVideoCodec2 = app.profileQvga.videoCodec + "";
        Voyager.defaultVideoFormat2 = app.profileQvga.fileFormat + "";

        // flashOn receives the shutter-sound capability, which is false whenever the camera info
        // cannot be read.
        app.flashOn = canDisableShutterSound();
    }

    private boolean canDisableShutterSound() {
        Camera.CameraInfo ci = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(app.cameraId, ci);
            boolean can = ci.canDisableShutterSound;
            AppUtils.log("can disable shutter sound: " + can);
            return can;
        } catch (RuntimeException re) {
            AppUtils.log("canDisableSound getCameraInfo exception: " + re.getMessage());

        }
        return false;
    }

    /**
     * Stores each supported profile in its app field, then picks defaultVideoQuality; an exception
     * while probing is logged, skips the remaining checks and leaves fields already set as they
     * are.
     */
    private void selectCamcorderProfiles() {
        try {
            // a profile is only taken when its time-lapse counterpart exists as well
            if (CamcorderProfile.hasProfile(app.cameraId, CamcorderProfile.QUALITY_QCIF) &&
                    CamcorderProfile.hasProfile(app.cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_QCIF)) {
                // profile4k receives the QUALITY_QCIF profile, and each field below likewise
                // receives exactly the quality passed to its own get call.
                app.profile4k = CamcorderProfile.get(app.cameraId, CamcorderProfile.QUALITY_QCIF);
            }
            if (CamcorderProfile.hasProfile(app.cameraId, CamcorderProfile.QUALITY_QVGA) &&
                    CamcorderProfile.hasProfile(app.cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_QVGA)) {
                app.profile1080p = CamcorderProfile.get(app.cameraId, CamcorderProfile.QUALITY_QVGA);
            }
            if (CamcorderProfile.hasProfile(app.cameraId, CamcorderProfile.QUALITY_CIF) &&
                    CamcorderProfile.hasProfile(app.cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_CIF)) {
                app.profile720p = CamcorderProfile.get(app.cameraId, CamcorderProfile.QUALITY_CIF);
            }
            if (CamcorderProfile.hasProfile(app.cameraId, CamcorderProfile.QUALITY_480P) &&
                    CamcorderProfile.hasProfile(app.cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_480P)) {
                app.profile480p = CamcorderProfile.get(app.cameraId, CamcorderProfile.QUALITY_480P);
            }
            if (CamcorderProfile.hasProfile(app.cameraId, CamcorderProfile.QUALITY_720P) &&
                    CamcorderProfile.hasProfile(app.cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_720P)) {
                app.profileHigh = CamcorderProfile.get(app.cameraId, CamcorderProfile.QUALITY_720P);
            }
            if (CamcorderProfile.hasProfile(app.cameraId, CamcorderProfile.QUALITY_1080P) &&
                    CamcorderProfile.hasProfile(app.cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_1080P)) {
                app.profileMedium = CamcorderProfile.get(app.cameraId, CamcorderProfile.QUALITY_1080P);
            }
            // This last pair uses the raw quality ids 8 and 1008, is checked only on Lollipop or
            // later, and stores its profile in profileLow.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && CamcorderProfile.hasProfile(app.cameraId, 8) &&
                    CamcorderProfile.hasProfile(app.cameraId, 1008)) {
                app.profileLow = CamcorderProfile.get(app.cameraId, 8);
            }
            // picks the default video quality setting from the profiles found above
            if (app.profileMedium != null) {
                // With 1080P and 720P both found the default is "5"; with 1080P and 480P but no
                // 720P it is "4"; with 1080P alone nothing is set here.
                if (app.profileHigh != null) {
                    Voyager.defaultVideoQuality = "5";
                } else if (app.profile480p != null) {
                    Voyager.defaultVideoQuality = "4";
                }
            } else if (app.profileHigh != null) {
                if (app.profile480p != null) {
                    Voyager.defaultVideoQuality = "4";
                } else {
                    Voyager.defaultVideoQuality = "5";
                }
            }
        } catch (Exception e) {
            AppUtils.log("CamcorderProfile.hasProfile exception: " + e.getMessage());
        }
        // Outside the try so it also runs after an exception; a quality still empty here, as when
        // only 1080P or neither 720P nor 1080P was found, becomes "1".
        if (Voyager.defaultVideoQuality.equals(""))
            Voyager.defaultVideoQuality = "1";
    }
}
