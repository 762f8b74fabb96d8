package com.taldevio.v;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.taldevio.activities.FilesList;
import com.taldevio.activities.IntroActivity;
import com.taldevio.activities.Voyager;
import com.taldevio.lib.DRApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;
import java.util.List;

import app.ads3.StringIds;
import ui.CameraSelectActivity;

/** Start: Launch, IntroActivity (permissions, intro page, hide intro), camera choice, actions passed on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class StartChainTest {
    private DRApp app;
    private SharedPreferences prefs;
    private ActivityController<IntroActivity> introScreen;

    @Before
    public void setUp() {
        app = (DRApp) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() {
        DRApp.appType = 0;
    }

    private Intent next(ShadowActivity screen) {
        for (Intent i = screen.getNextStartedActivity(); i != null; i = screen.getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getPackageName().equals(app.getPackageName())) return i;
        }
        return null;
    }

    private IntroActivity launch() {
        Launch launch = Robolectric.buildActivity(Launch.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertTrue(launch.isFinishing());
        Intent intro = next(shadowOf(launch));
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        introScreen = Robolectric.buildActivity(IntroActivity.class, intro).setup();
        return introScreen.get();
    }

    @Test
    public void launcherAsksPermissionsThenOpensMainScreen() {
        IntroActivity intro = launch();
        ShadowActivity.PermissionsRequest asked = shadowOf(intro).getLastRequestedPermission();
        List<String> perms = Arrays.asList(asked.requestedPermissions);
        assertTrue(perms.containsAll(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)));
        assertFalse(perms.contains(Manifest.permission.BLUETOOTH_CONNECT));

        shadowOf(app).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // the system dialog pauses the screen, answers, then resumes it
        introScreen.pause();
        intro.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        introScreen.resume();

        assertEquals(Voyager.class.getName(), next(shadowOf(intro)).getComponent().getClassName());
        assertTrue(intro.isFinishing());
        // the main screen is opened once
        assertEquals(null, next(shadowOf(intro)));
    }

    @Test
    public void introPageHiddenForNextStarts() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        IntroActivity intro = launch();
        // all granted already: the intro page shows, nothing is asked
        assertEquals(null, shadowOf(intro).getLastRequestedPermission());
        ((CheckBox) intro.findViewById(StringIds.hideIntroCheck)).setChecked(true);
        intro.findViewById(StringIds.introContinue).performClick();

        assertTrue(prefs.getBoolean("hideintro", false));
        assertEquals(Voyager.class.getName(), next(shadowOf(intro)).getComponent().getClassName());
        // the next start goes straight on
        assertEquals(Voyager.class.getName(), next(shadowOf(launch())).getComponent().getClassName());
    }

    @Test
    public void appType1ChoosesCameraFirstAndSavesIt() {
        DRApp.appType = 1;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.BLUETOOTH_CONNECT);

        Intent select = next(shadowOf(launch()));
        assertEquals(CameraSelectActivity.class.getName(), select.getComponent().getClassName());
        ActivityController<CameraSelectActivity> c = Robolectric.buildActivity(CameraSelectActivity.class, select).setup();
        c.windowFocusChanged(true);
        CameraSelectActivity screen = c.get();
        ((ViewGroup) screen.findViewById(StringIds.frontCameraLayout)).getChildAt(0).performClick();
        screen.findViewById(StringIds.switchButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(prefs.getBoolean("camera_back", true));
        assertEquals(1, prefs.getInt("camera_id", 0));
        Intent main = next(shadowOf(screen));
        assertEquals(Voyager.class.getName(), main.getComponent().getClassName());
        // the main screen opens the chosen camera
        app.cameraId = 0;
        Robolectric.buildActivity(Voyager.class, main).setup();
        assertEquals(1, app.cameraId);
        assertFalse(app.cameraBack);
    }

    @Test
    public void launcherPassesEachActionOnToMainScreen() {
        for (String a : new String[] {"START_VIDEO", "STOP_VIDEO", "START_PHOTO", "STOP_PHOTO", "RETAIN_VIDEO", "RESCUE_VIDEO", "STOP_APP"}) {
            String action = "com.taldevio.intent.action." + a;
            Launch launch = Robolectric.buildActivity(Launch.class, new Intent(action)).setup().get();
            Intent passed = next(shadowOf(launch));
            assertEquals(Voyager.class.getName(), passed.getComponent().getClassName());
            assertEquals(action, passed.getAction());
            assertTrue(launch.isFinishing());
        }
    }

    @Test
    public void filesShortcutOpensFileBrowser() {
        Files files = Robolectric.buildActivity(Files.class).setup().get();
        assertEquals(FilesList.class.getName(), next(shadowOf(files)).getComponent().getClassName());
        assertTrue(files.isFinishing());
    }
}
