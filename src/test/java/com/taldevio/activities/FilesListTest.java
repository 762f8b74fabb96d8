package com.taldevio.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.taldevio.lib.DRApp;
import com.taldevio.services.UploadService;
import com.taldevio.v.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import app.ads3.ResourceIds;
import app.ads3.StringIds;
import app.ads3.ViewIds;
import app.storage.VideoCleanupThread;
import app.util.VoyagerDatabase;
import localserver.OverlayCreditServer;

@RunWith(RobolectricTestRunner.class)
public class FilesListTest {
    private DRApp app;
    private VoyagerDatabase db;
    private File card;
    private SharedPreferences prefs;
    private OverlayCreditServer server;

    @Before
    public void setUp() throws Exception {
        app = (DRApp) RuntimeEnvironment.getApplication();
        app.cameraModeParams = new HashMap<>();
        db = app.database = VoyagerDatabase.getInstance(app);
        db.clearAllTables();
        card = new File(app.getFilesDir(), "card");
        server = new OverlayCreditServer();
        server.setAccount("ann", "pw", "3");
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("card_path", card.getPath()).putString("date_format", "yyyy-MM-dd")
                .putBoolean("show_ads", false).putString("ovrl_server_url", server.url())
                .putString("taldevio_username", "ann").putString("taldevio_password", "pw").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A file on the card and its row; hour names it (2024-01-01 hh:00:00). */
    private long add(String folder, String hour, int type, int gps, int uploadCode) throws Exception {
        File dir = new File(card, folder);
        dir.mkdirs();
        String name = "20240101" + hour + "0000_45.1_7.2_1." + (type == 1 ? "jpg" : "mp4");
        File file = new File(dir, name);
        Files.write(file.toPath(), new byte[100]);
        return db.insertFile(1000000, "640x480", 3, type, 100, dir.getPath(), name, "", gps, 1, uploadCode,
                "45.1;45.2;45.3", "7.2;7.3;7.4", "10;20;30", "100;110;120", "", "", "", "90;90;90",
                Uri.fromFile(file).toString(), 1704103200000L + Integer.parseInt(hour) * 3600000L, 0);
    }

    private static String at(String hour) {
        return "2024-01-01 " + hour + ":00:00";
    }

    /** A file as the list shows it: "group label/child name". */
    private String in(int label, String hour) {
        return app.getString(label) + "/" + at(hour);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private FilesList open(Intent intent) throws Exception {
        FilesList a = Robolectric.buildActivity(FilesList.class, intent).setup().get();
        ExpandableListView list = a.findViewById(ViewIds.filesList);
        waitFor(() -> list.getExpandableListAdapter() != null);
        return a;
    }

    private FilesList open(String mode) throws Exception {
        return open(new Intent(app, FilesList.class).putExtra("view_mode", mode));
    }

    /** Every group expanded, as "group label/child name". */
    private List<String> shown(FilesList a) {
        ExpandableListView list = a.findViewById(ViewIds.filesList);
        ExpandableListAdapter ad = list.getExpandableListAdapter();
        List<String> names = new ArrayList<>();
        for (int g = 0; g < ad.getGroupCount(); g++) {
            list.expandGroup(g);
            for (int c = 0; c < ad.getChildrenCount(g); c++) {
                names.add(ad.getGroup(g) + "/" + ad.getChild(g, c));
            }
        }
        return names;
    }

    /** Picks a context menu item on a group (child -1) or a child. */
    private void pick(FilesList a, int item, int group, int child) {
        long packed = child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
                : ExpandableListView.getPackedPositionForChild(group, child);
        ContextMenu.ContextMenuInfo info = new ExpandableListView.ExpandableListContextMenuInfo(null, packed, 0);
        a.onContextItemSelected(new RoboMenuItem(item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Cursor row(long id) {
        return db.getFileById(id);
    }

    private String column(long id, String col) {
        Cursor c = row(id);
        String v = c.getCount() == 0 ? null : c.getString(c.getColumnIndex(col));
        c.close();
        return v;
    }

    @Test
    public void listsTheCardsFoldersWithTheirFilesAndDropsRowsWhoseFileIsGone() throws Exception {
        add("Videos", "10", 2, 1, 0);
        add("Photos", "12", 1, 1, 2);
        add("20240101080000", "08", 3, 0, 2);
        long gone = add("Photos", "13", 1, 0, 2);
        new File(card, "Photos/20240101130000_45.1_7.2_1.jpg").delete();

        FilesList a = open((String) null);

        assertEquals(Arrays.asList(in(ResourceIds.videosLabel, "10"), in(ResourceIds.photosLabel, "12"), at("08") + "/" + at("08")), shown(a));
        assertNull(column(gone, "fileName"));
    }

    @Test
    public void eachViewModeListsItsOwnFiles() throws Exception {
        long video = add("Videos", "10", 2, 1, 0);
        add("Tempvideos", "11", 3, 0, 2);
        long photo = add("Photos", "12", 1, 1, -2);
        add("Photos", "13", 1, 0, 2);
        db.updateLongColumn("files", "fileId", video, "bookmark", 1);
        db.updateLongColumn("files", "fileId", photo, "bookmark", 1);
        db.updateStringColumn("files", "fileId", video, "title", "Trip");
        db.updateStringColumn("files", "fileId", photo, "descr", "Bridge");
        String v = in(ResourceIds.videosLabel, "10"), t = in(ResourceIds.tempVideosLabel, "11"), p = in(ResourceIds.photosLabel, "12"), q = in(ResourceIds.photosLabel, "13");
        String[][] expected = {
                {"files_all", v, t, q, p}, {"files_video", v, t}, {"files_video_rescue", v}, {"files_photo", q, p},
                {"files_bm_video", v}, {"files_bm_photo", p}, {"files_bm_all", v, p}, {"files_gps_all", v, p},
                {"files_title", v}, {"files_descr", p}, {"files_upload_err", p}};
        for (String[] mode : expected) {
            FilesList a = open(mode[0]);
            assertEquals(mode[0], Arrays.asList(mode).subList(1, mode.length), shown(a));
        }
        assertEquals(app.getString(ResourceIds.uploadErrorTitle), open("files_upload_err").getSupportActionBar().getTitle());

        FilesList a = open((String) null);
        a.showDialog(6);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals("files_photo", next.getStringExtra("view_mode"));
        assertEquals(Arrays.asList(q, p), shown(open(next)));
        assertTrue(a.isFinishing());
    }

    @Test
    public void nearbyListsTheFilesWithinTenMinutes() throws Exception {
        add("Videos", "10", 2, 1, 0);
        add("Photos", "12", 1, 1, 2);
        FilesList a = open((String) null);
        shown(a);
        pick(a, 6, 0, 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals("files_nearby", next.getStringExtra("view_mode"));
        assertEquals(Collections.singletonList(in(ResourceIds.videosLabel, "10")), shown(open(next)));
    }

    @Test
    public void tappingAVideoOpensThePlayerAndAPhotoTheViewer() throws Exception {
        add("Videos", "10", 2, 1, 0);
        long photo = add("Photos", "12", 1, 1, 2);
        FilesList a = open("files_all");
        shown(a);
        ExpandableListView list = a.findViewById(ViewIds.filesList);

        a.onChildClick(list, null, 0, 0, 0);
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoPlay.class.getName(), play.getComponent().getClassName());
        assertEquals("20240101100000_45.1_7.2_1.mp4", play.getStringExtra("file_name"));

        a.onChildClick(list, null, 1, 0, 0);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(PhotoView.class.getName(), view.getComponent().getClassName());
        assertEquals(photo, view.getLongExtra("file_id", 0));
        assertEquals("files_all", view.getStringExtra("view_mode"));
    }

    @Test
    public void shareSendsTheFileThroughAChooser() throws Exception {
        add("Photos", "12", 1, 1, 2);
        FilesList a = open((String) null);
        shown(a);
        pick(a, 2, 0, 0);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(Uri.fromFile(new File(card, "Photos/20240101120000_45.1_7.2_1.jpg")), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareOfARecordedClipCarriesAContentLinkToItsBytes() throws Exception {
        // default storage: the card is the app's external files folder and the recorder leaves mediaUri empty
        card = app.getExternalFilesDir(null);
        prefs.edit().putString("card_path", card.getPath()).commit();
        db.updateStringColumn("files", "fileId", add("Videos", "10", 2, 1, 0), "mediaUri", "");
        FilesList a = open((String) null);
        shown(a);
        pick(a, 2, 0, 0);
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri link = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", link.getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = app.getContentResolver().openInputStream(link)) {
            assertArrayEquals(Files.readAllBytes(new File(card, "Videos/20240101100000_45.1_7.2_1.mp4").toPath()), in.readAllBytes());
        }
    }

    @Test
    public void moveTakesAFileIntoVideosAndDropsItsEmptiedFolder() throws Exception {
        add("Videos", "10", 2, 1, 0);
        long id = add("20240101080000", "08", 3, 0, 2);
        FilesList a = open((String) null);
        shown(a);
        pick(a, 4, 1, 0);

        assertTrue(new File(card, "Videos/20240101080000_45.1_7.2_1.mp4").exists());
        assertFalse(new File(card, "20240101080000/20240101080000_45.1_7.2_1.mp4").exists());
        assertEquals(new File(card, "Videos").getPath(), column(id, "filePath"));
        assertEquals("2", column(id, "fileType"));
        assertEquals(Arrays.asList(in(ResourceIds.videosLabel, "10"), in(ResourceIds.videosLabel, "08")), shown(a));
    }

    @Test
    public void bookmarkTitleDescriptionAndLocationAreStored() throws Exception {
        long id = add("Videos", "10", 2, 1, 0);
        FilesList a = open((String) null);
        shown(a);

        pick(a, 7, 0, 0);
        assertEquals("1", column(id, "bookmark"));
        pick(a, 8, 0, 0);
        assertEquals("0", column(id, "bookmark"));

        // Robolectric prepares a dialog before creating its content, so the dialogs for title (9),
        // description (10) and location (8) are shown the way Android's showDialog does it.
        int[] dialogs = {9, 10, 8};
        String[] cols = {"title", "descr", "location"};
        for (int i = 0; i < dialogs.length; i++) {
            AlertDialog d = (AlertDialog) a.onCreateDialog(dialogs[i]);
            d.create();
            a.onPrepareDialog(dialogs[i], d);
            d.show();
            ((EditText) d.findViewById(ViewIds.editText)).setText(" text " + i + " ");
            press(DialogInterface.BUTTON_POSITIVE);
            assertEquals("text " + i, column(id, cols[i]));
        }
    }

    /** Geocoder answering every lookup with the address set here. */
    @Implements(Geocoder.class)
    public static class FixedGeocoder {
        static String line;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, line + " " + lat + " " + lon);
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = FixedGeocoder.class)
    public void locationLookupStoresTheAddressOfTheFilesPosition() throws Exception {
        long video = add("Videos", "10", 2, 1, 0);
        long photo = add("Photos", "12", 1, 1, 2);
        FilesList a = open((String) null);
        shown(a);
        FixedGeocoder.line = "Main Street";
        pick(a, 15, 0, 0);
        waitFor(() -> "Main Street 45.1 7.2".equals(column(video, "location")));
        assertEquals("", column(photo, "location"));

        FixedGeocoder.line = "Side Street";
        pick(a, 15, 1, -1);
        waitFor(() -> "Side Street 45.1 7.2".equals(column(photo, "location")));
        assertEquals("Main Street 45.1 7.2", column(video, "location"));
    }

    @Test
    public void deleteRemovesAFileOrAFolder() throws Exception {
        long first = add("Videos", "10", 2, 1, 0);
        long second = add("Videos", "11", 2, 1, 0);
        long photo = add("Photos", "12", 1, 1, 2);
        FilesList a = open((String) null);
        shown(a);

        pick(a, 9, 0, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(column(first, "fileName"));
        assertFalse(new File(card, "Videos/20240101100000_45.1_7.2_1.mp4").exists());
        assertEquals("20240101110000_45.1_7.2_1.mp4", column(second, "fileName"));

        pick(a, 9, 1, -1);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> column(photo, "fileName") == null);
        assertFalse(new File(card, "Photos/20240101120000_45.1_7.2_1.jpg").exists());
        assertEquals(Collections.singletonList(in(ResourceIds.videosLabel, "11")), shown(a));
    }

    @Test
    public void deleteTheUnbookmarkedOrTheUploadedFilesOfAFolder() throws Exception {
        long kept = add("Videos", "10", 2, 1, 2);
        long loose = add("Videos", "11", 2, 1, 2);
        long uploaded = add("Videos", "12", 2, 1, 0);
        db.updateLongColumn("files", "fileId", kept, "bookmark", 1);
        db.updateLongColumn("files", "fileId", uploaded, "bookmark", 1);
        FilesList a = open((String) null);
        shown(a);

        pick(a, 13, 0, -1);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> column(loose, "fileName") == null);
        pick(a, 14, 0, -1);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> column(uploaded, "fileName") == null);
        assertEquals("20240101100000_45.1_7.2_1.mp4", column(kept, "fileName"));
        assertEquals(Collections.singletonList(in(ResourceIds.videosLabel, "10")), shown(a));

        pick(a, 14, 0, -1);
        assertEquals(app.getString(ResourceIds.noSizeMessage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buildSubtitlesWritesAnSrtBesideEachVideo() throws Exception {
        add("Videos", "10", 2, 1, 0);
        FilesList a = open((String) null);
        pick(a, 17, 0, -1);
        File srt = new File(card, "Videos/20240101100000_45.1_7.2_1.srt");
        waitFor(srt::exists);
        waitFor(() -> srt.length() > 0);
    }

    @Test
    public void syncWithTheCardDropsRowsOfDeletedFilesAndStoresTheCredit() throws Exception {
        add("Videos", "10", 2, 1, 0);
        long gone = add("Videos", "11", 2, 1, 0);
        FilesList a = open((String) null);
        new File(card, "Videos/20240101110000_45.1_7.2_1.mp4").delete();

        a.onOptionsItemSelected(new RoboMenuItem(ViewIds.menuSync));
        waitFor(() -> a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertTrue(next.getBooleanExtra("skip_refresh", false));
        assertNull(column(gone, "fileName"));
        waitFor(() -> "3".equals(prefs.getString("ovrl_credits", "")));
    }

    @Test
    public void whyAdsOpensAPageWithItsText() throws Exception {
        FilesList a = open((String) null);
        a.onOptionsItemSelected(new RoboMenuItem(ViewIds.menuWhyAds));
        DisplayMsgFullscreen page = Robolectric.buildActivity(DisplayMsgFullscreen.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals(app.getString(R.string.menu_why_ads), ((TextView) page.findViewById(StringIds.msgTitle)).getText().toString());
        assertFalse(((TextView) page.findViewById(StringIds.msgText)).getText().toString().isEmpty());
    }

    /** Runs the overlay menu item on the only file and waits for the credit answer. */
    private FilesList overlay(String credit) throws Exception {
        server.setAccount("ann", "pw", credit);
        FilesList a = open((String) null);
        shown(a);
        ShadowAlertDialog.reset();
        pick(a, 5, 0, 0);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                || shadowOf(app).peekNextStartedService() != null);
        return a;
    }

    private String creditDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void creditsOrAFutureDateStartTheOverlayUpload() throws Exception {
        long id = add("Videos", "10", 2, 1, 2);
        for (String credit : new String[]{"3", "2999-12-31"}) {
            overlay(credit);
            Intent upload = shadowOf(app).getNextStartedService();
            assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
            assertEquals(id, upload.getLongExtra("id", 0));
            assertEquals(new File(card, "Videos/20240101100000_45.1_7.2_1.mp4").getPath(), upload.getStringExtra("file_path"));
            assertTrue(upload.getBooleanExtra("overlays", false));
        }
    }

    @Test
    public void noCreditsAnExpiredDateOrAServerErrorStopTheOverlayUpload() throws Exception {
        add("Videos", "10", 2, 1, 2);
        String credit = app.getString(ResourceIds.creditLabel) + ": ";
        FilesList a = overlay("0");
        assertEquals(credit + app.getString(ResourceIds.noCreditsMessage), creditDialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(server.url() + "login.php?submit=1&ID=ann&Password=pw&DRVcountry=USA&DRVlang=en",
                shadowOf(a).getNextStartedActivity().getDataString());
        a = overlay("2020-01-31");
        assertEquals(Integer.valueOf(14), shadowOf(a).getLastShownDialogId());
        assertEquals(credit + app.getString(ResourceIds.noCreditsMessage), creditDialogMessage());
        prefs.edit().putString("taldevio_password", "wrong").commit();
        a = overlay("3");
        assertEquals(Integer.valueOf(13), shadowOf(a).getLastShownDialogId());
        assertEquals(credit + app.getString(ResourceIds.creditServerErrorMessage), creditDialogMessage());
        server.stop();
        a = overlay("3");
        assertEquals(Integer.valueOf(13), shadowOf(a).getLastShownDialogId());
        assertEquals(credit + app.getString(ResourceIds.networkErrorMessage), creditDialogMessage());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aServerMessageIsShownBesideTheCreditAnswer() throws Exception {
        add("Videos", "10", 2, 1, 2);
        server.setMessage("Maintenance tonight");
        FilesList a = overlay("3");
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent msg = shadowOf(a).getNextStartedActivity();
        assertEquals(DisplayMsgFullscreen.class.getName(), msg.getComponent().getClassName());
        assertEquals("special", msg.getStringExtra("id"));
        assertEquals("Maintenance tonight", msg.getStringExtra("special_msg"));
    }

    @Test
    public void aPurchaseThatCantBeReportedIsKeptAndSentByTheNextCleanup() throws Exception {
        app.purchasedItem = "ovrl_10";
        app.currency = "4.99";
        server.stop();
        open((String) null);
        assertNull(app.purchasedItem);
        waitFor(() -> prefs.contains("purchase_notify"));

        server = new OverlayCreditServer();
        server.setAccount("ann", "pw", "3");
        prefs.edit().putString("ovrl_server_url", server.url()).commit();
        new VideoCleanupThread(app, new Handler(Looper.getMainLooper())).join();
        assertEquals(Collections.singletonList("ann:ovrl_10"), server.purchases());
        assertFalse(prefs.contains("purchase_notify"));
    }
}
