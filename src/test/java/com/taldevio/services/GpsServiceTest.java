package com.taldevio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.taldevio.activities.Voyager;
import com.taldevio.lib.DRApp;
import com.taldevio.v.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import app.util.GeoUtils;

/** A fix from the location service reaches the per-second samples stored with the clip, and its subtitles. */
@RunWith(RobolectricTestRunner.class)
// The clip length is measured with System.currentTimeMillis: instrumented, it follows the looper clock.
@Config(qualifiers = "land", instrumentedPackages = {"com.taldevio.activities", "app.camera"})
public class GpsServiceTest {

    private void start(String action) {
        ActivityController<Voyager> c = Robolectric.buildActivity(Voyager.class, new Intent(action)).setup();
        SurfaceView preview = c.get().findViewById(R.id.preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, PixelFormat.RGBX_8888, 640, 480);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gpsSampleIsStoredWithTheClip() throws Exception {
        DRApp app = (DRApp) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        for (int quality : new int[] {CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_LOW}) {
            ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(0, quality,
                    MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2000000, 30, 640, 480,
                    MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        }
        GpsService gps = Robolectric.buildService(GpsService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GpsService.class), gps.onBind(null));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ovrl_subtitles", true).putString("unit", "m").commit();
        start("com.taldevio.intent.action.START_VIDEO");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.5);
        fix.setLongitude(2.25);
        fix.setAltitude(120);
        fix.setSpeed(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Voyager.videoButton.performClick();   // video off

        Cursor c = app.database.queryFilesByTypeLimit(3, 1);
        c.moveToFirst();
        Cursor row = app.database.getFileById(c.getLong(0));
        // the first sample was taken as the clip started, before the fix
        String[] latLon = GeoUtils.formatLatLon(48.5, 2.25);
        assertEquals(latLon[0], row.getString(row.getColumnIndex("latSeq")).split(";")[1]);
        assertEquals(latLon[1], row.getString(row.getColumnIndex("lonSeq")).split(";")[1]);
        assertEquals("36", row.getString(row.getColumnIndex("speedSeq")).split(";")[1]);
        assertEquals("120", row.getString(row.getColumnIndex("elevSeq")).split(";")[1]);
        assertEquals(1, row.getInt(row.getColumnIndex("gps")));
        // the clip's subtitles show the fix
        File srt = new File(row.getString(row.getColumnIndex("filePath")), row.getString(row.getColumnIndex("fileName")).replace(".mp4", ".srt"));
        c.close();
        row.close();
        for (int i = 0; i < 50 && !srt.exists(); i++) Thread.sleep(100);
        Thread.sleep(200);
        String text = new String(Files.readAllBytes(srt.toPath()));
        assertTrue(text, text.contains("36 km/h") && text.contains("120 m") && text.contains("lat: " + latLon[0]));
    }
}
