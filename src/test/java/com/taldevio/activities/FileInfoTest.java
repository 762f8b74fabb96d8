package com.taldevio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taldevio.lib.DRApp;
import com.taldevio.services.UploadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.ads3.ResourceIds;
import app.ads3.StringIds;
import app.util.VoyagerDatabase;

@RunWith(RobolectricTestRunner.class)
public class FileInfoTest {
    private DRApp app;

    @Before
    public void setUp() {
        app = (DRApp) RuntimeEnvironment.getApplication();
        app.database = VoyagerDatabase.getInstance(app);
        app.database.clearAllTables();
    }

    private FileInfo open(String name, int type, int uploadCode, boolean upload) {
        app.database.insertFile(1000000, "640x480", 65, type, 2048, "/card/Videos", name, "Trip", 1, 1, uploadCode,
                "", "", "", "", "", "", "", "", "", 1000, 0);
        Intent intent = new Intent(app, FileInfo.class).putExtra("filename", name).putExtra("upload", upload);
        return Robolectric.buildActivity(FileInfo.class, intent).setup().get();
    }

    private static String text(FileInfo a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsEachUploadStateAndOffersRetryWhereItFailed() {
        String no = app.getString(ResourceIds.labelNo) + " (";
        Object[][] states = {
                {0, app.getString(ResourceIds.labelYes), View.GONE},
                {2, app.getString(ResourceIds.statusNotUploaded), View.GONE},
                {1, no + app.getString(ResourceIds.statusQueued) + ")", View.VISIBLE},
                {-2, no + app.getString(ResourceIds.uploadFailed) + ")", View.VISIBLE},
                {7, no + app.getString(ResourceIds.statusStopped) + ")", View.VISIBLE}};
        for (Object[] s : states) {
            int code = (Integer) s[0];
            FileInfo a = open("20240101100000_45.1_7.2_" + code + ".mp4", 2, code, true);
            assertEquals(s[1], text(a, StringIds.uploadStatus));
            assertEquals((int) (Integer) s[2], a.findViewById(StringIds.retryRow).getVisibility());
            assertEquals(View.GONE, a.findViewById(StringIds.gpsRow).getVisibility());
        }
        FileInfo a = open("20240101100000_45.1_7.2_9.mp4", 2, -2, true);
        assertEquals(app.getString(ResourceIds.buttonRetry), ((Button) a.findViewById(StringIds.retryButton)).getText().toString());
        a.findViewById(StringIds.retryButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent retry = shadowOf(app).getNextStartedService();
        assertEquals("taldevio", retry.getStringExtra("destination"));
        assertEquals("/card/Videos/20240101100000_45.1_7.2_9.mp4", retry.getStringExtra("file_path"));
    }

    @Test
    public void showsTheDetailsAndStartsAManualOverlayUpload() {
        FileInfo a = open("20240101100000_45.1_7.2_1.mp4", 2, 2, true);
        assertNull(a.getSupportActionBar());
        assertEquals(app.getString(ResourceIds.typeVideo), text(a, StringIds.fileType));
        assertEquals("mp4", text(a, StringIds.fileFormat));
        assertEquals("Trip", text(a, StringIds.titleText));
        assertEquals(View.VISIBLE, a.findViewById(StringIds.durationRow).getVisibility());

        a.findViewById(StringIds.uploadInfoButton).performClick();
        Intent info = shadowOf(a).getNextStartedActivity();
        assertEquals(DisplayMsgFullscreen.class.getName(), info.getComponent().getClassName());
        assertEquals("ovrl_answer", info.getStringExtra("id"));

        a.findViewById(StringIds.uploadButton).performClick();
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
        assertEquals("manual", upload.getStringExtra("init_method"));
        assertTrue(upload.getBooleanExtra("overlays", false));
        assertTrue(a.isFinishing());

        FileInfo photo = open("20240101120000_45.1_7.2_2.jpg", 1, 2, true);
        assertEquals(View.GONE, photo.findViewById(StringIds.uploadActions).getVisibility());
        assertEquals(View.GONE, photo.findViewById(StringIds.durationRow).getVisibility());
        Intent missing = new Intent(app, FileInfo.class).putExtra("filename", "missing.mp4");
        assertTrue(Robolectric.buildActivity(FileInfo.class, missing).setup().get().isFinishing());
    }
}
