package com.taldevio.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.taldevio.work.UploadWorker;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.socket.SocketClient;
import app.util.StorageManager;
import app.util.VoyagerDatabase;
import localserver.UploadServer;

/** Uploads to the custom server (the local stand-in), their actions, retries and resume. */
@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {

    private static final int PART = 5242880;

    private Application app;
    private UploadServer server;
    private File card;
    private VoyagerDatabase db;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // a built app has a version name; it goes with each upload's metadata
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
        for (Class<?> c : new Class<?>[]{VoyagerDatabase.class, StorageManager.class, SocketClient.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(app, new Configuration.Builder().setExecutor(Runnable::run).build());
        server = new UploadServer();
        card = Files.createTempDirectory("card").toFile();
        new File(card, "Videos").mkdirs();
        new File(card, "Upload").mkdirs();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("card_path", card.getAbsolutePath())
                .putString("upload_server_url", server.url())
                .putString("video_quality", "-1")
                .commit();
        db = VoyagerDatabase.getInstance(app);
        UploadService.uploadDelay = 10;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private byte[] bytes;

    private long addFile(String name, int size, int uploadCode) throws Exception {
        bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        File folder = new File(card, "Videos");
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            out.write(bytes);
        }
        int type = name.endsWith(".jpg") ? 1 : 2;
        return db.insertFile(1000000, "", 10, type, size, folder.getAbsolutePath(), name, "", 0, 0, uploadCode,
                "", "", "", "", "", "", "", "", "", System.currentTimeMillis(), 0);
    }

    private ServiceController<UploadService> upload(long id, String name, String initMethod) {
        Intent intent = UploadService.createUploadIntent(app, id, new File(card, "Videos/" + name).getAbsolutePath(), "", false, 0, initMethod, "custom");
        return Robolectric.buildService(UploadService.class, intent).create().startCommand(0, 1);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    private int uploadCode(long id) {
        Cursor c = db.getFileById(id);
        int code = c.getInt(c.getColumnIndex("uploadCode"));
        c.close();
        return code;
    }

    private List<String> postedNames() {
        List<String> names = new ArrayList<>();
        for (UploadServer.Post p : server.posts()) names.add(p.fileName);
        return names;
    }

    private static Intent actionIntent(Notification n, int index) {
        return shadowOf(n.actions[index].actionIntent).getSavedIntent();
    }

    @Test
    public void multiPartVideoArrivesWhole() throws Exception {
        long id = addFile("clip.mp4", 2 * PART + 300, 0);
        ServiceController<UploadService> service = upload(id, "clip.mp4", "manual");
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(Arrays.asList("clip.mp4_1", "clip.mp4_2", "clip.mp4_3"), postedNames());
        assertArrayEquals(bytes, server.file("clip.mp4"));
        // metadata goes with the last part only
        assertTrue(server.posts().get(2).fields.containsKey("s") && !server.posts().get(0).fields.containsKey("s"));
        assertEquals(0, uploadCode(id));
    }

    @Test
    public void sameFileStartedTwiceIsUploadedOnce() throws Exception {
        UploadService.uploadDelay = 200;
        long id = addFile("clip.mp4", 300, 0);
        ServiceController<UploadService> service = upload(id, "clip.mp4", "manual");
        service.startCommand(0, 2);
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(Collections.singletonList("clip.mp4_1"), postedNames());
    }

    @Test
    public void partTheServerHoldsIsSkipped() throws Exception {
        long id = addFile("clip.mp4", PART + 300, -1);
        server.holdPart("clip.mp4_1", Arrays.copyOf(bytes, PART));
        ServiceController<UploadService> service = upload(id, "clip.mp4", "manual");
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(Arrays.asList("clip.mp4_1", "clip.mp4_2"), server.checks());
        assertEquals(Collections.singletonList("clip.mp4_2"), postedNames());
        assertArrayEquals(bytes, server.file("clip.mp4"));
    }

    @Test
    public void serverErrorIsRetried() throws Exception {
        long id = addFile("clip.mp4", 2 * PART + 300, 0);
        server.queueReplies("0", "5");
        ServiceController<UploadService> service = upload(id, "clip.mp4", "manual");
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(Arrays.asList("clip.mp4_1", "clip.mp4_2", "clip.mp4_2", "clip.mp4_3"), postedNames());
        assertArrayEquals(bytes, server.file("clip.mp4"));
    }

    @Test
    public void pauseResumeAndStopFromTheNotification() throws Exception {
        UploadService.uploadDelay = 200;
        long id = addFile("clip.mp4", 2 * PART + 300, 0);
        ServiceController<UploadService> service = upload(id, "clip.mp4", "manual");
        UploadService s = service.get();
        s.onStartCommand(actionIntent(shadowOf(s).getLastForegroundNotification(), 0), 0, 2); // pause
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(0, server.posts().size());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification paused = shadowOf(nm).getNotification(102);
        s.onStartCommand(actionIntent(paused, 0), 0, 3); // resume
        await(() -> server.posts().size() == 1);
        s.onStartCommand(actionIntent(paused, 1), 0, 4); // stop
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(s).isStoppedBySelf());
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.posts().size() < 3);
        assertNull(server.file("clip.mp4"));
        assertEquals(3, uploadCode(id));
    }

    @Test
    public void stopRetriesFromTheFailureNotification() throws Exception {
        long id = addFile("photo.jpg", 1000, 0);
        server.queueReplies("12");
        ServiceController<UploadService> service = upload(id, "photo.jpg", "manual");
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(-1, uploadCode(id));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent stopRetries = actionIntent(shadowOf(nm).getNotification(101), 0);
        assertEquals("com.taldevio.upload.action.stop_retries", stopRetries.getAction());
        service.get().onStartCommand(stopRetries, 0, 2);
        assertEquals(3, uploadCode(id));
    }

    @Test
    public void uploadWorkerResumesAPendingUpload() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("video_upload_network", "wifi_data").commit();
        long id = addFile("clip.mp4", PART + 300, 0);
        server.queueReplies("0", "12");
        ServiceController<UploadService> failed = upload(id, "clip.mp4", "auto");
        await(() -> shadowOf(failed.get()).isStoppedBySelf());
        failed.destroy();
        assertEquals(-1, uploadCode(id));
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("upload_restart").get();
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());

        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
        new UploadWorker(app, params).doWork();
        Intent resume = shadowOf(app).getNextStartedService();
        assertEquals("resume", resume.getStringExtra("init_method"));
        ServiceController<UploadService> resumed = Robolectric.buildService(UploadService.class, resume).create().startCommand(0, 1);
        await(() -> shadowOf(resumed.get()).isStoppedBySelf());
        assertArrayEquals(bytes, server.file("clip.mp4"));
        assertEquals(0, uploadCode(id));
    }

    @Test
    public void customDestinationWithoutUrlIsRefused() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("upload_server_url", "").commit();
        assertNull(UploadService.createUploadIntent(app, 1, "/card/Videos/clip.mp4", "", false, 0, "manual", "custom"));
    }
}
