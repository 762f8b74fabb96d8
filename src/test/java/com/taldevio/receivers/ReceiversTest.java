package com.taldevio.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.taldevio.activities.Voyager;
import com.taldevio.lib.DRApp;
import com.taldevio.services.BckgrService;
import com.taldevio.services.WebsocketService;
import com.taldevio.v.BckgrReceiver;
import com.taldevio.work.ChargerWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import app.camera.CaptureController;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private static final String BG = "com.taldevio.background.";
    private DRApp app;
    private SharedPreferences prefs;
    private final List<String> local = new ArrayList<String>();

    @Before
    public void setUp() {
        app = (DRApp) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        DRApp.backgroundMode = false;
        Voyager.mainThread = null;
        Voyager.storageReady = false;
        IntentFilter filter = new IntentFilter();
        filter.addAction("localbroadcast.stop_app_main");
        filter.addAction("localbroadcast.stop_app_default");
        filter.addAction("localbroadcast.camera_mode");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                local.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        DRApp.backgroundMode = false;
        Voyager.mainThread = null;
    }

    private void send(BroadcastReceiver receiver, String action) {
        receiver.onReceive(app, new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.isEmpty() ? null : sent.get(sent.size() - 1).getAction();
    }

    private void assertMainStartedWith(String action) {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Voyager.class.getName(), started.getComponent().getClassName());
        assertEquals(action, started.getAction());
    }

    @Test
    public void remoteControlStartsTheMainScreenWhenNoRecorderRuns() {
        BackgroundReceiver receiver = new BackgroundReceiver();
        send(receiver, BG + "START_VIDEO");
        assertMainStartedWith(BG + "START_VIDEO");
        send(receiver, BG + "START_PHOTO");
        assertMainStartedWith(BG + "START_PHOTO");
        send(receiver, BG + "STOP_VIDEO");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void remoteControlDrivesTheRunningRecorderMicAndButtons() {
        final List<Integer> messages = new ArrayList<Integer>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        };
        Voyager.mainThread = Looper.getMainLooper().getThread();
        app.recordingState = new CaptureController(app, app, handler);
        BackgroundReceiver receiver = new BackgroundReceiver();

        // Storage not ready: the recorder refuses and tells the main screen (104); modes stay off.
        app.recordingState.rescueEnabled = true;
        send(receiver, BG + "START_PHOTO");
        assertEquals(1, messages.size());
        assertEquals(104, (int) messages.get(0));
        assertFalse(app.recordingState.recordingMode);
        send(receiver, BG + "START_VIDEO");
        assertEquals(1, messages.size());
        app.recordingState.rescueEnabled = false;
        send(receiver, BG + "START_VIDEO");
        assertEquals(Arrays.asList(104, 104, 8), messages);
        assertFalse(app.recordingState.rescueEnabled);
        app.recordingState.recordingMode = true;
        send(receiver, BG + "STOP_PHOTO");
        assertFalse(app.recordingState.recordingMode);

        send(receiver, BG + "MIC_ON");
        assertTrue(app.micEnabled);
        send(receiver, BG + "MIC_OFF");
        assertFalse(app.micEnabled);
        assertTrue(app.flashEnabled);

        app.bckgrService = Robolectric.buildService(BckgrService.class, new Intent().putExtra("dpiScale", 1.0))
                .create().bind().get();
        send(receiver, BG + "BUTTONS_OFF");
        assertFalse(app.bckgrService.areButtonsVisible());
        assertEquals("com.taldevio.status.BUTTONS_OFF", lastBroadcast());
        send(receiver, BG + "BUTTONS_ON");
        assertTrue(app.bckgrService.areButtonsVisible());
        assertEquals("com.taldevio.status.BUTTONS_ON", lastBroadcast());
    }

    @Test
    public void stopAppAndShutdownStopTheMainScreen() {
        send(new BackgroundReceiver(), BG + "STOP_APP");
        send(new ShutdownReceiver(), "android.intent.action.ACTION_SHUTDOWN");
        assertEquals(2, local.size());
        assertEquals("localbroadcast.stop_app_main", local.get(1));
        // In the background the main screen is brought up with the stop action instead.
        DRApp.backgroundMode = true;
        send(new ShutdownReceiver(), "android.intent.action.ACTION_SHUTDOWN");
        assertMainStartedWith("com.taldevio.intent.action.STOP_APP");
    }

    @Test
    public void pushInBackgroundStartsTrackingFromTheBackgroundService() {
        DRApp.backgroundMode = true;
        app.recordingState = new CaptureController(app, app, new Handler(Looper.getMainLooper()));
        app.bckgrService = Robolectric.buildService(BckgrService.class).create().get();
        send(new BackgroundReceiver(), BG + "START_FROM_PUSH");
        assertNull(shadowOf(app).getNextStartedActivity());
        boolean socket = false;
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            socket |= i.getComponent().getClassName().equals(WebsocketService.class.getName());
        }
        assertTrue(socket);
    }

    @Test
    public void statusQueriesReplyWithTheCurrentState() {
        StatusReceiver receiver = new StatusReceiver();
        send(receiver, "com.taldevio.status.VIDEO");
        assertEquals("com.taldevio.status.VIDEO_OFF", lastBroadcast());
        app.recordingState = new CaptureController(app, app, new Handler(Looper.getMainLooper()));
        app.recordingState.rescueEnabled = true;
        send(receiver, "com.taldevio.status.VIDEO");
        assertEquals("com.taldevio.status.VIDEO_ON", lastBroadcast());
        send(receiver, "com.taldevio.status.PHOTO");
        assertEquals("com.taldevio.status.PHOTO_OFF", lastBroadcast());
        app.micEnabled = true;
        send(receiver, "com.taldevio.status.MIC");
        assertEquals("com.taldevio.status.MIC_ON", lastBroadcast());
        send(receiver, "com.taldevio.status.BUTTONS");
        assertEquals("com.taldevio.status.BUTTONS_OFF", lastBroadcast());
    }

    @Test
    public void focusIsSetOnlyWhenTheCameraHasItAndCameraModeAlways() {
        prefs.edit().putString("video_focus_vals", "auto;cont").putString("photo_focus_vals", "fixed")
                .putString("video_focus", "auto").commit();
        SettingsReceiver receiver = new SettingsReceiver();
        send(receiver, "com.taldevio.video.focus.CONT");
        assertEquals("cont", prefs.getString("video_focus", ""));
        send(receiver, "com.taldevio.video.focus.EDOF");
        assertEquals("cont", prefs.getString("video_focus", ""));
        send(receiver, "com.taldevio.photo.focus.FIXED");
        assertEquals("fixed", prefs.getString("photo_focus", ""));
        send(receiver, "com.taldevio.camera.DARKNIGHT");
        assertEquals("dark", prefs.getString("camera_mode", ""));
        assertEquals(4, local.size());
        assertEquals("localbroadcast.camera_mode", local.get(3));
    }

    @Test
    public void dockExitStopsTheAppOnlyWhenAutoDockIsOn() {
        prefs.edit().putBoolean("auto_dock", false).commit();
        send(new DockReceiver(), UiModeManager.ACTION_EXIT_CAR_MODE);
        assertNull(lastBroadcast());
        prefs.edit().putBoolean("auto_dock", true).commit();
        send(new DockReceiver(), UiModeManager.ACTION_EXIT_DESK_MODE);
        assertEquals("com.taldevio.intent.action.STOP_APP", lastBroadcast());
    }

    @Test
    public void chargerStartsTheAppUnlessSwitchedOffOrRunning() {
        PowerConnectionReceiver receiver = new PowerConnectionReceiver();
        prefs.edit().putString("auto_start_power", "no").commit();
        send(receiver, Intent.ACTION_POWER_CONNECTED);
        assertNull(shadowOf(app).getNextStartedActivity());
        prefs.edit().putString("auto_start_power", "yes").commit();
        send(receiver, Intent.ACTION_POWER_CONNECTED);
        assertMainStartedWith(Intent.ACTION_POWER_CONNECTED);
        Voyager.mainThread = Thread.currentThread();
        send(receiver, Intent.ACTION_POWER_CONNECTED);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void chargerWorkerBringsTheMainScreenUpInANewTask() {
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
        new ChargerWorker(app, params).doWork();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Voyager.class.getName(), started.getComponent().getClassName());
        // started from the application context, which needs a new task
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void oldNameReceiverForwardsTheActionToBackgroundReceiver() {
        send(new BckgrReceiver(), BG + "START_VIDEO");
        Intent forwarded = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(BackgroundReceiver.class.getName(), forwarded.getComponent().getClassName());
        assertEquals(BG + "START_VIDEO", forwarded.getAction());
    }
}
