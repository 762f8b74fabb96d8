package com.taldevio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.taldevio.lib.DRApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import app.R;
import app.util.VoyagerDatabase;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewTest {
    private DRApp app;
    private File dir;

    @Before
    public void setUp() {
        app = (DRApp) RuntimeEnvironment.getApplication();
        app.database = VoyagerDatabase.getInstance(app);
        app.database.clearAllTables();
        dir = new File(app.getFilesDir(), "Photos");
        dir.mkdirs();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("date_format", "yyyy-MM-dd")
                .putBoolean("show_ads", false).commit();
    }

    private long addPhoto(String name, long ts, String exifOrientation) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (exifOrientation != null) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, exifOrientation);
            exif.saveAttributes();
        }
        return app.database.insertFile(1, "40x30", 0, 1, 1000, dir.getPath(), name, "", 1, 0, 2,
                "", "", "", "120", "", "", "", "90", "", ts, 0);
    }

    private PhotoView open(long fileId) {
        Intent intent = new Intent(app, PhotoView.class).putExtra("file_id", fileId).putExtra("view_mode", "files_all");
        return Robolectric.buildActivity(PhotoView.class, intent).setup().get();
    }

    private String shownName(PhotoView activity) {
        return ((TextView) activity.findViewById(R.id.timestampView)).getText().toString();
    }

    @Test
    public void arrowsShowTheNextAndThePreviousPhoto() throws Exception {
        addPhoto("20240131120000_45.1_7.2.jpg", 1000, null);
        long middle = addPhoto("20240131121000_45.1_7.2.jpg", 2000, null);
        addPhoto("20240131122000_45.1_7.2.jpg", 3000, null);
        PhotoView activity = open(middle);

        activity.findViewById(R.id.arrowRight).performClick();
        assertEquals("2024-01-31 12:20:00", shownName(activity));
        assertEquals(app.getString(R.string.nav_right_hint), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.arrowRight).performClick();
        assertEquals(app.getString(R.string.nav_right_none), ShadowToast.getTextOfLatestToast());
        assertEquals("2024-01-31 12:20:00", shownName(activity));

        activity.findViewById(R.id.arrowLeft).performClick();
        activity.findViewById(R.id.arrowLeft).performClick();
        assertEquals("2024-01-31 12:00:00", shownName(activity));
    }

    @Test
    public void aPhotoTurnedInItsExifIsShownUpright() throws Exception {
        long first = addPhoto("20240131120000_45.1_7.2.jpg", 1000, null);
        addPhoto("20240131121000_45.1_7.2.jpg", 2000, "6");
        PhotoView activity = open(first);

        activity.findViewById(R.id.arrowRight).performClick();
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.photoView)).getDrawable()).getBitmap();
        assertEquals(30, shown.getWidth());
        assertEquals(40, shown.getHeight());
    }

    private void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void aSwipeToTheLeftShowsTheNextPhotoAndToTheRightThePrevious() throws Exception {
        addPhoto("20240131120000_45.1_7.2.jpg", 1000, null);
        long middle = addPhoto("20240131121000_45.1_7.2.jpg", 2000, null);
        addPhoto("20240131122000_45.1_7.2.jpg", 3000, null);
        PhotoView activity = open(middle);
        View photo = activity.findViewById(R.id.photoView);

        swipe(photo, 400, 50);
        assertEquals("2024-01-31 12:20:00", shownName(activity));
        swipe(photo, 50, 400);
        swipe(photo, 50, 400);
        assertEquals("2024-01-31 12:00:00", shownName(activity));
    }

    @Test
    @Config(shadows = VideoPlayTest.ShadowPlayServicesPresent.class)
    public void theMapTypePopupChecksTheChosenType() throws Exception {
        PhotoView activity = open(addPhoto("20240131120000_45.1_7.2.jpg", 1000, null));
        activity.findViewById(R.id.photoTopLayout).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ViewGroup rows = (ViewGroup) popup.getContentView();
        assertTrue(((CheckedTextView) rows.getChildAt(0)).isChecked());
        rows.getChildAt(1).performClick();
        assertFalse(popup.isShowing());

        activity.findViewById(R.id.photoTopLayout).performClick();
        assertTrue(popup.isShowing());
        assertFalse(((CheckedTextView) rows.getChildAt(0)).isChecked());
        assertTrue(((CheckedTextView) rows.getChildAt(1)).isChecked());
    }
}
