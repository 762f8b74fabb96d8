package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceView;

import com.taldevio.activities.Voyager;
import com.taldevio.lib.DRApp;
import com.taldevio.receivers.BackgroundReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.util.StorageManager;
import app.util.VoyagerDatabase;

/** The camera engine as the main screen drives it: its handler stands in for the main screen's. */
@RunWith(RobolectricTestRunner.class)
// Clip lengths are measured with System.currentTimeMillis: instrumented, it follows the looper clock.
@Config(instrumentedPackages = {"app.camera"})
public class CaptureControllerTest {
    private DRApp app;
    private CaptureController cc;
    private Handler handler;
    private File card;

    @Before
    public void setUp() throws Exception {
        app = (DRApp) RuntimeEnvironment.getApplication();
        for (Class<?> c : new Class<?>[]{VoyagerDatabase.class, StorageManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        for (int q : new int[]{CamcorderProfile.QUALITY_LOW, CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_720P})
            ShadowCamcorderProfile.addProfile(0, q, ShadowCamcorderProfile.createProfile(30, q, MediaRecorder.OutputFormat.MPEG_4,
                    MediaRecorder.VideoEncoder.H264, 4000000, 30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        card = new File(app.getFilesDir(), "card");
        for (String f : new String[]{"Tempvideos", "Videos", "Photos"}) new File(card, f).mkdirs();
        Voyager.cardPath = card.getAbsolutePath();
        Voyager.storageReady = true;
        Voyager.mainThread = Thread.currentThread();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("video_file_upload", "nothing")
                .putString("photo_file_upload", "nothing").putString("video_sound2", "yes").commit();
        app.database = VoyagerDatabase.getInstance(app);
        app.surfaceHolder = new SurfaceView(app).getHolder();
        app.micEnabled = true;
        new CameraProfiles(app);
        handler = new Handler(Looper.getMainLooper());
        cc = new CaptureController(app, app, handler);
        app.recordingState = cc;
        cc.previewWidth = 640;
        cc.previewHeight = 480;
        cc.initializeCamera(false);
    }

    /** Rows of one file type, oldest first: {fileId, filePath, fileName}. */
    private List<String[]> rows(int fileType) {
        List<String[]> out = new ArrayList<String[]>();
        Cursor c = app.database.queryFilesByTypeLimit(fileType, 100);
        while (c.moveToNext()) out.add(new String[]{c.getString(0), c.getString(1), c.getString(2)});
        c.close();
        return out;
    }

    private String column(String fileId, String col) {
        Cursor c = app.database.getFileById(Long.parseLong(fileId));
        String v = c.getString(c.getColumnIndex(col));
        c.close();
        return v;
    }

    private void startVideo() {
        app.setVideoStatus(true);
        cc.startVideoCapture(1);
    }

    @After
    public void tearDown() {
        Voyager.storageReady = false;
        Voyager.mainThread = null;
    }

    @Test
    public void videoOnAndOffStoresTheSegment() {
        startVideo();
        assertTrue(cc.videoActive);
        assertTrue(handler.hasMessages(5));   // per-second samples
        assertTrue(handler.hasMessages(3));   // segment length alarm
        assertEquals(MediaRecorder.AudioSource.CAMCORDER, shadowOf(cc.mediaRecorder).getAudioSource());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        app.setVideoStatus(false);
        cc.stopVideoCapture(true);
        assertFalse(cc.videoActive);
        assertFalse(handler.hasMessages(5));
        List<String[]> clips = rows(3);
        assertEquals(1, clips.size());
        assertEquals(card + "/Tempvideos", clips.get(0)[1]);
        assertEquals("1", column(clips.get(0)[0], "audio"));
    }

    @Test
    public void segmentShorterThanTwoSecondsIsNotStored() {
        startVideo();
        cc.stopVideoCapture(false);
        assertEquals(0, rows(3).size());
    }

    @Test
    public void storageNotReadyRefusesVideoAndTellsTheScreen() {
        Voyager.storageReady = false;
        startVideo();
        assertFalse(cc.videoActive);
        assertFalse(cc.rescueEnabled);
        assertTrue(handler.hasMessages(104));
        assertTrue(handler.hasMessages(8));
    }

    @Test
    public void timedPhotosStoreAPhotoAndScheduleTheNext() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("photo_freq", "5").commit();
        assertTrue(cc.startPhotoCapture());
        shadowOf(cc.camera).invokeAutoFocusCallback(true, cc.camera);
        assertTrue(handler.hasMessages(0));
        List<String[]> photos = rows(1);
        assertEquals(1, photos.size());
        assertTrue(new File(photos.get(0)[1], photos.get(0)[2]).exists());
        cc.stopPhotoCapture(false);
        assertFalse(handler.hasMessages(0));
    }

    @Test
    public void rescueKeepsTheCurrentClipInVideosAndRecordsOn() throws Exception {
        startVideo();
        new FileOutputStream(new File(card, "Tempvideos/" + CaptureController.videoFileName)).write(new byte[]{1, 2, 3});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        cc.rescueVideo(4);
        List<String[]> kept = rows(2);
        assertEquals(1, kept.size());
        assertEquals(card + "/Videos", kept.get(0)[1]);
        assertTrue(new File(card, "Videos/" + kept.get(0)[2]).exists());
        assertTrue(cc.videoActive);
        // a second rescue within 5 s is the same event
        cc.rescueVideo(4);
        assertEquals(1, rows(2).size() + rows(3).size());
    }

    @Test
    public void micToggleRestartsTheRecordingWithoutSound() {
        startVideo();
        new BackgroundReceiver().onReceive(app, new Intent("com.taldevio.background.MIC_OFF"));
        assertFalse(app.micEnabled);
        assertTrue(cc.videoActive);
        assertEquals(0, shadowOf(cc.mediaRecorder).getAudioSource());
    }

    @Test
    public void firstRunOfANewVersionKeepsTheChosenFocus() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("video_focus", "infinity").commit();
        app.micOn = true;
        cc.initializeCamera(true);
        assertEquals("infinity", PreferenceManager.getDefaultSharedPreferences(app).getString("video_focus", ""));
    }
}
