package com.taldevio.v;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util.VoyagerDatabase;

@RunWith(RobolectricTestRunner.class)
public class SendServiceTest {
    @Rule
    public TemporaryFolder card = new TemporaryFolder();

    private Application app;
    private final List<Bundle> replies = new ArrayList<Bundle>();
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            replies.add(msg.getData());
        }
    });

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Field f = VoyagerDatabase.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("card_path", card.getRoot().getPath())
                .putString("logging", "no").putString("date_format", "yyyy-MM-dd").putString("unit", "m").commit();
        // A 2 s clip with a GPS fix in its first second only.
        VoyagerDatabase.getInstance(app).insertFile(1, "640x480", 2, 2, 1000, card.getRoot().getPath(),
                "20240102030405.mp4", "", 1, 1, 0, "48.1;0;0", "11.5;0;0", "100;-;x", "250;-;-",
                "", "", "", "", "", 0, 0);
    }

    private Bundle request(Intent extras, boolean waitForReply) throws Exception {
        extras.putExtra("messenger", messenger);
        Robolectric.buildService(SendService.class, extras).create().startCommand(0, 1);
        for (int i = 0; i < 200 && waitForReply && replies.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (replies.isEmpty()) Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return replies.isEmpty() ? null : replies.remove(0);
    }

    private List<String> lines(String name) throws Exception {
        return Files.readAllLines(new File(card.getRoot(), "Conversions/" + name).toPath());
    }

    @Test
    public void settingsAndClipLengthsAreAnswered() throws Exception {
        Bundle prefs = request(new Intent().putExtra("request", 2), true);
        assertEquals(card.getRoot().getPath(), prefs.getString("path"));
        assertEquals("yyyy-MM-dd", prefs.getString("date_format"));
        assertEquals("m", prefs.getString("units"));

        Bundle files = request(new Intent().putExtra("request", 6).putStringArrayListExtra("files_names",
                new ArrayList<String>(Arrays.asList("20240102030405.mp4", "missing.mp4"))), true);
        List<ContentValues> details = files.getParcelableArrayList("files_details");
        assertEquals(2, (int) details.get(0).getAsInteger("video_length"));
        assertNull(details.get(1));
    }

    @Test
    public void textFilesAreWrittenDeletedAndTheInputPathStored() throws Exception {
        Bundle info = request(new Intent().putExtra("request", 1).putExtra("file_name", "20240102030405.mp4")
                .putExtra("date_format", "dd.MM.yyyy")
                .putExtra("units", "ft").putExtra("decimal_mark", ","), true);
        assertTrue(info.getBoolean("info_result"));
        assertEquals(Arrays.asList("02.01.2024 03:04:05", "02.01.2024 03:04:06", "02.01.2024 03:04:07"),
                lines("20240102030405_time.txt"));
        assertEquals(Arrays.asList("62 mph", "--- mph", "--- mph"), lines("20240102030405_speed.txt"));
        assertEquals(Arrays.asList("820 ft", "--- ft", "--- ft"), lines("20240102030405_elev.txt"));
        assertTrue(lines("20240102030405_lat.txt").get(0).endsWith(": 48,1"));
        assertTrue(lines("20240102030405_lon.txt").get(1).endsWith(": -"));

        request(new Intent().putExtra("request", 4).putExtra("file_name", "20240102030405.mp4"), false);
        assertFalse(new File(card.getRoot(), "Conversions/20240102030405_time.txt").exists());
        assertFalse(new File(card.getRoot(), "Conversions/20240102030405_lon.txt").exists());

        request(new Intent().putExtra("request", 5).putExtra("input_path", "/card/in"), false);
        assertEquals("/card/in", PreferenceManager.getDefaultSharedPreferences(app).getString("dro_input_path", ""));
    }

    @Test
    public void namesLeavingTheOutputFolderOrUnknownClipsFail() throws Exception {
        Bundle outside = request(new Intent().putExtra("request", 1).putExtra("file_name", "../../evil.mp4")
                .putExtra("date_format", "yyyy").putExtra("units", "m").putExtra("decimal_mark", "."), true);
        assertFalse(outside.getBoolean("info_result"));
        assertFalse(new File(card.getRoot(), "evil_time.txt").exists());
        Bundle unknown = request(new Intent().putExtra("request", 1).putExtra("file_name", "20240101000000.mp4")
                .putExtra("date_format", "yyyy").putExtra("units", "m").putExtra("decimal_mark", "."), true);
        assertFalse(unknown.getBoolean("info_result"));
    }
}
