package com.taldevio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.SupportMapFragment;
import com.taldevio.lib.DRApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.TimeUnit;

import app.ads3.ResourceIds;
import app.ads3.StringIds;
import app.util.VoyagerDatabase;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayTest {
    private DRApp app;
    private File dir;

    @Before
    public void setUp() {
        app = (DRApp) RuntimeEnvironment.getApplication();
        app.database = VoyagerDatabase.getInstance(app);
        app.database.clearAllTables();
        dir = new File(app.getFilesDir(), "Tempvideos");
        dir.mkdirs();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("unit", "m")
                .putString("video_speed", "small").putString("video_elev", "small")
                .putString("video_bearing", "small").putString("video_gps", "small")
                .putString("date_format", "yyyy-MM-dd").putBoolean("show_ads", false).commit();
    }

    private void addVideo(String name, long ts, String speeds) throws Exception {
        File file = new File(dir, name);
        file.createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        app.database.insertFile(1, "1920x1080", 5, 3, 1000, dir.getPath(), name, "", 1, 1, 2,
                "45.1;45.2;45.3", "7.1;7.2;7.3", speeds, "100;110;120", "", "", "", "90;180;270", "", ts, 0);
    }

    private VideoPlay open(String name) {
        Intent intent = new Intent(app, VideoPlay.class).putExtra("file_name", name).putExtra("view_mode", "files_all");
        VideoPlay activity = Robolectric.buildActivity(VideoPlay.class, intent).setup().get();
        SurfaceView surface = activity.findViewById(StringIds.surfaceView);
        activity.surfaceCreated(surface.getHolder());
        return activity;
    }

    private String textOf(VideoPlay activity, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void overlaysFollowTheSecondsAndArrowsChangeTheVideo() throws Exception {
        addVideo("20240131120000.mp4", 1000, "50;60;70");
        addVideo("20240131121000.mp4", 2000, "80;90;100");
        VideoPlay activity = open("20240131120000.mp4");

        assertEquals("60 " + app.getString(ResourceIds.speedUnitKmh), textOf(activity, StringIds.speedText));
        assertEquals("110 m", ((TextView) activity.findViewById(StringIds.elevationText)).getText().toString());
        assertEquals("2024-01-31 12:00:01", ((TextView) activity.findViewById(StringIds.dateText)).getText().toString());

        activity.findViewById(StringIds.nextAllButton).performClick();
        assertEquals(app.getString(ResourceIds.nextAllOk), ShadowToast.getTextOfLatestToast());
        assertEquals("2024-01-31 12:10:01", textOf(activity, StringIds.dateText));
        assertEquals("90 " + app.getString(ResourceIds.speedUnitKmh), ((TextView) activity.findViewById(StringIds.speedText)).getText().toString());

        activity.findViewById(StringIds.prevAllButton).performClick();
        assertEquals(app.getString(ResourceIds.prevAllOk), ShadowToast.getTextOfLatestToast());
        activity.findViewById(StringIds.prevAllButton).performClick();
        assertEquals(app.getString(ResourceIds.prevAllFail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nextSkipsAVideoWhoseFileIsGoneAndMissingSamplesShowPlaceholders() throws Exception {
        addVideo("20240131120000.mp4", 1000, "50;60;70");
        addVideo("20240131121000.mp4", 2000, "50;60;70");
        addVideo("20240131122000.mp4", 3000, "");
        new File(dir, "20240131121000.mp4").delete();
        VideoPlay activity = open("20240131120000.mp4");

        activity.findViewById(StringIds.nextAllButton).performClick();
        assertEquals("2024-01-31 12:20:01", textOf(activity, StringIds.dateText));
        assertEquals("--- " + app.getString(ResourceIds.speedUnitKmh), textOf(activity, StringIds.speedText));
    }

    /** A device with Play services: the availability check says so. */
    @Implements(GoogleApiAvailability.class)
    public static class ShadowPlayServicesPresent {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Test
    @Config(shadows = ShadowPlayServicesPresent.class)
    public void withPlayServicesTheMapFragmentIsShown() throws Exception {
        addVideo("20240131120000.mp4", 1000, "50;60;70");
        VideoPlay activity = open("20240131120000.mp4");
        SupportMapFragment map = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(StringIds.mapFragment);
        assertNotNull(map.getView());
    }
}
