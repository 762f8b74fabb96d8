package com.taldevio.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.taldevio.lib.DRApp;
import com.taldevio.receivers.BackgroundReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.camera.CaptureController;
import ui.BookingConfirmActivity;
import ui.TripDetailsActivity;

/** The floating buttons of background recording, bound the way the main screen binds them. */
@RunWith(RobolectricTestRunner.class)
public class BckgrServiceTest {
    private DRApp app;

    @Before
    public void setUp() {
        app = (DRApp) RuntimeEnvironment.getApplication();
        app.recordingState = new CaptureController(app, app, new Handler(Looper.getMainLooper()));
        DRApp.backgroundMode = true;
    }

    private BckgrService bind() {
        Intent intent = new Intent(app, BckgrService.class).putExtra("dpiScale", 1.5);
        BckgrService service = Robolectric.buildService(BckgrService.class, intent).create().get();
        app.bckgrService = ((BckgrService.LocalBinder) service.onBind(intent)).getService();
        shadowOf(Looper.getMainLooper()).idle();
        return app.bckgrService;
    }

    private void send(String action) {
        new BackgroundReceiver().onReceive(app, new Intent("com.taldevio.background." + action));
    }

    @After
    public void tearDown() {
        DRApp.backgroundMode = false;
    }

    @Test
    public void buttonsAreShownAndHiddenOnRequest() {
        BckgrService service = bind();
        assertTrue(service.areButtonsVisible());
        send("BUTTONS_OFF");
        assertFalse(service.areButtonsVisible());
        send("BUTTONS_ON");
        assertTrue(service.areButtonsVisible());
    }

    @Test
    public void hideRequestedBeforeTheButtonsExistIsApplied() {
        app.paused = true;
        assertFalse(bind().areButtonsVisible());
        assertFalse(app.paused);
    }

    @Test
    public void screenOpenedOverBackgroundRecordingGivesTheButtonsBackWhenLeft() {
        BckgrService service = bind();
        ActivityController<BookingConfirmActivity> booking = Robolectric.buildActivity(BookingConfirmActivity.class).setup();
        assertFalse(service.areButtonsVisible());
        // the user goes home
        booking.pause().stop();
        assertTrue(service.areButtonsVisible());
        // from a screen to another screen of the app: still hidden
        booking.restart().resume();
        assertFalse(service.areButtonsVisible());
        booking.pause();
        Robolectric.buildActivity(TripDetailsActivity.class).setup();
        booking.stop();
        assertFalse(service.areButtonsVisible());
    }
}
