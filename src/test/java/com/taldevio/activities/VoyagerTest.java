package com.taldevio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.flurry.android.FlurryAgent;
import com.taldevio.lib.DRApp;
import com.taldevio.media.Gallery;
import com.taldevio.services.GpsService;
import com.taldevio.services.WebsocketService;
import com.taldevio.v.Launch;
import com.taldevio.v.R;
import com.taldevio.work.ChargerWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import app.camera.CaptureController;

/** The main screen: the expiry check, the actions Launch passes on, the power countdown. */
@RunWith(RobolectricTestRunner.class)
// Voyager's countdown reads System.currentTimeMillis: instrumented, it follows the looper clock.
@Config(qualifiers = "land", instrumentedPackages = {"com.taldevio.activities"})
public class VoyagerTest {
    private DRApp app;
    private SharedPreferences prefs;
    private final List<ActivityController<Voyager>> screens = new ArrayList<ActivityController<Voyager>>();

    @Before
    public void setUp() {
        app = (DRApp) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // the GPS service the screen binds hands over its binder, as on a device
        GpsService gps = Robolectric.buildService(GpsService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GpsService.class), gps.onBind(null));
    }

    /** Closes the screens, so their receivers are gone for the next test. */
    @After
    public void tearDown() {
        for (ActivityController<Voyager> c : screens) {
            c.get().finish();
            c.pause().stop().destroy();
        }
    }

    /** Starts the screen and gives it its preview surface, as the system does. */
    private Voyager start(String action) {
        ActivityController<Voyager> c = Robolectric.buildActivity(Voyager.class, new Intent(action)).setup();
        screens.add(c);
        SurfaceView preview = c.get().findViewById(R.id.preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, PixelFormat.RGBX_8888, 640, 480);
            cb.surfaceChanged(holder, PixelFormat.RGBX_8888, 640, 480);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    @Test
    public void expiredBuildShowsDialogAndOkCloses() {
        Voyager screen = start(Intent.ACTION_MAIN);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.contains(Voyager.APP_VERSION) && message.contains(Voyager.EXP_DOWNLOAD));
        assertTrue(FlurryAgent.events.contains("expiredApp"));
        // the screen still works behind the dialog
        assertFalse(screen.isFinishing());
        assertNotNull(app.recordingState);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    /** The back camera's camcorder profiles, as a device has them. */
    private void addProfiles() {
        for (int quality : new int[] {CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_LOW}) {
            ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(0, quality,
                    MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2000000, 30, 640, 480,
                    MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        }
    }

    @Test
    public void eachActionReachesTheRecorder() {
        addProfiles();
        String p = "com.taldevio.intent.action.";
        Voyager screen = start(p + "START_VIDEO");
        assertTrue(app.recordingState.rescueEnabled);
        assertTrue(app.recordingState.videoActive);

        start(p + "START_PHOTO");
        assertTrue(app.recordingState.recordingMode);
        assertFalse(app.recordingState.rescueEnabled);

        for (String a : new String[] {"STOP_VIDEO", "STOP_PHOTO", "RETAIN_VIDEO", "RESCUE_VIDEO"}) {
            screen = start(p + a);
            assertFalse(a, app.recordingState.rescueEnabled || app.recordingState.recordingMode);
            assertFalse(a, screen.isFinishing());
        }

        assertTrue(start(p + "STOP_APP").isFinishing());

        // a push for remote tracking that found no background service
        start("com.taldevio.background.START_FROM_PUSH");
        boolean socket = false;
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            socket |= i.getComponent().getClassName().equals(WebsocketService.class.getName());
        }
        assertTrue(socket);
    }

    @Test
    public void actionSentToOpenScreenThroughLaunchRescuesTheClip() throws Exception {
        addProfiles();
        start("com.taldevio.intent.action.START_VIDEO");
        ActivityController<Voyager> c = screens.get(0);
        new FileOutputStream(new File(Voyager.cardPath, "Tempvideos/" + CaptureController.videoFileName)).write(new byte[]{1, 2, 3});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        Launch launch = Robolectric.buildActivity(Launch.class, new Intent("com.taldevio.intent.action.RETAIN_VIDEO")).setup().get();
        c.pause().newIntent(shadowOf(launch).getNextStartedActivity()).resume();
        shadowOf(Looper.getMainLooper()).idle();
        Cursor kept = app.database.queryFilesByTypeLimit(2, 10);
        assertTrue(kept.moveToFirst());
        assertTrue(new File(kept.getString(1), kept.getString(2)).exists());
        kept.close();
        assertTrue(app.recordingState.videoActive);
    }

    @Test
    public void galleryButtonHandsOnTheCardFolder() {
        Voyager screen = start(Intent.ACTION_MAIN);
        screen.findViewById(R.id.gallery_button).performClick();
        Intent gallery = shadowOf(screen).getNextStartedActivity();
        assertEquals(Gallery.class.getName(), gallery.getComponent().getClassName());
        assertEquals(Voyager.cardPath, gallery.getStringExtra("extra_path"));
    }

    /** An impact rescues the clip; with g-force rescue switched off (-1) while recording, no reading does. */
    @Test
    public void gForceRescuesOnlyWhileSwitchedOn() {
        addProfiles();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accel);
        start("com.taldevio.intent.action.START_VIDEO");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] {30f, 0f, 0f}).build());
        assertEquals(app.getText(R.string.Accel_title) + " 3", app.recordingState.tags);

        prefs.edit().putInt("video_accel", -1).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] {9.81f, 0f, 0f}).build());
        assertEquals("", app.recordingState.tags);
    }

    private List<WorkInfo> chargerWork() throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork("charger_start").get();
    }

    /** Stopped for power loss, the app waits for the charger only if "auto_start_power" asks it to. */
    @Test
    public void powerLossCountsDownThenStopsUnlessPowerReturns() throws Exception {
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(app, new Configuration.Builder().setExecutor(Runnable::run).build());
        prefs.edit().putString("auto_stop_power", "10").commit();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Voyager screen = start(Intent.ACTION_MAIN);

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, app.mCurrentWarningNotif);
        assertNotNull(shadowOf(nm).getNotification(2));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertNull(shadowOf(nm).getNotification(2));
        assertFalse(screen.isFinishing());

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(screen.isFinishing());
        assertTrue(chargerWork().isEmpty());

        prefs.edit().putString("auto_start_power", "yes").commit();
        screen = start(Intent.ACTION_MAIN);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(screen.isFinishing());
        List<WorkInfo> work = chargerWork();
        assertEquals(1, work.size());
        assertTrue(work.get(0).getTags().contains(ChargerWorker.class.getName()));
        // WorkManager's database refuses the main thread
        assertTrue(CompletableFuture.supplyAsync(() -> WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao()
                .getWorkSpec(work.get(0).getId().toString()).constraints.requiresCharging()).get());
    }

    @Test
    public void lowBatteryCountsDownThenPausesVideo() {
        addProfiles();
        prefs.edit().putString("auto_stop_battery", "no").putString("auto_pause_battery", "5").commit();
        Voyager screen = start("com.taldevio.intent.action.START_VIDEO");
        assertTrue(app.recordingState.videoActive);

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(4, app.mCurrentWarningNotif);
        assertTrue(app.recordingState.videoActive);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(app.recordingState.videoActive);
        assertFalse(app.recordingState.rescueEnabled);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void stopFromReceiverStopsUploadsFirstWhenOneRuns() {
        final int[] uploadStops = {0};
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        lbm.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                uploadStops[0]++;
            }
        }, new IntentFilter("localbroadcast.stop_app"));
        Voyager screen = start(Intent.ACTION_MAIN);
        lbm.sendBroadcast(new Intent("localbroadcast.stop_app_default"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(1, uploadStops[0]);

        screen = start(Intent.ACTION_MAIN);
        lbm.sendBroadcast(new Intent("localbroadcast.stop_app_main"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(1, uploadStops[0]);
    }
}
