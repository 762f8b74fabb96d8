package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.taldevio.activities.Voyager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import app.util.StorageManager;
import app.util.VoyagerDatabase;

/** The clip cleanup the main screen starts after each clip. */
@RunWith(RobolectricTestRunner.class)
public class VideoCleanupThreadTest {
    private VoyagerDatabase db;
    private SharedPreferences prefs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final File[] clips = new File[5];

    @Before
    public void setUp() throws Exception {
        for (Class<?> c : new Class<?>[]{VoyagerDatabase.class, StorageManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        File card = new File(RuntimeEnvironment.getApplication().getFilesDir(), "card");
        File temp = new File(card, "Tempvideos");
        temp.mkdirs();
        Voyager.cardPath = card.getAbsolutePath();
        Voyager.mainThread = Thread.currentThread();
        db = VoyagerDatabase.getInstance(RuntimeEnvironment.getApplication());
        // five one-minute temporary clips, oldest first
        for (int i = 0; i < 5; i++) {
            clips[i] = new File(temp, "clip" + i + ".mp4");
            new FileOutputStream(clips[i]).write(new byte[]{1});
            db.insertFile(1000000 + i, "1280x720", 60, 3, 1, temp.getAbsolutePath(), clips[i].getName(), "", 0, 1, 1,
                    "", "", "", "", "", "", "", "", "", 1000L * i, 0);
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("storage_limit_video", "duration").putString("storage_duration_video", "2")
                .putString("video_length", "60").putBoolean("delete_old_video", true).commit();
    }

    private int clipRows() {
        Cursor c = db.queryFilesByTypeLimit(3, 100);
        int n = c.getCount();
        c.close();
        return n;
    }

    @After
    public void tearDown() {
        Voyager.mainThread = null;
    }

    @Test
    public void oldestClipsPastTheDurationLimitAreRemoved() throws Exception {
        new VideoCleanupThread(RuntimeEnvironment.getApplication(), handler).join();
        assertEquals(2, clipRows());
        for (int i = 0; i < 5; i++) assertEquals(clips[i].getName(), i >= 3, clips[i].exists());
    }

    @Test
    public void filesWithoutARowAndEmptyFoldersGoFromTheCard() throws Exception {
        prefs.edit().putString("storage_limit_video", "space").commit();
        File card = new File(Voyager.cardPath);
        File stray = new File(card, "Tempvideos/stray.mp4");
        new FileOutputStream(stray).write(new byte[]{1});
        File empty = new File(card, "20260101_Tempvideos");
        empty.mkdirs();
        new VideoCleanupThread(RuntimeEnvironment.getApplication(), handler).join();
        assertFalse(stray.exists());
        assertFalse(empty.exists());
        assertTrue(clips[0].exists());
    }

    @Test
    public void deletingOffKeepsTheClipsAndTellsTheScreen() throws Exception {
        prefs.edit().putBoolean("delete_old_video", false).commit();
        new VideoCleanupThread(RuntimeEnvironment.getApplication(), handler).join();
        assertEquals(5, clipRows());
        assertTrue(handler.hasMessages(105));
        assertFalse(handler.hasMessages(107));
    }
}
