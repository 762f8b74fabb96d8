package com.taldevio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.SeekBar;

import com.taldevio.lib.DRApp;
import com.taldevio.lib.R;
import com.taldevio.lib.billing.Consts;
import com.taldevio.lib.billing.ResponseHandler;
import com.taldevio.util.ui.SeekBarPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.util.FormatUtils;
import app.util.VoyagerDatabase;
import localserver.OverlayCreditServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private DRApp app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = (DRApp) RuntimeEnvironment.getApplication();
        app.database = VoyagerDatabase.getInstance(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** The settings screen as the file browser opens it: no extras. */
    private Preferences open() {
        return Robolectric.buildActivity(Preferences.class).setup().get();
    }

    /** Taps a setting in the screen's list and returns the dialog it opens, if any. */
    private AlertDialog tap(Preferences screen, String key) {
        Preference pref = screen.findPreference(key);
        ListAdapter adapter = screen.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == pref) {
                screen.getPreferenceScreen().onItemClick(screen.getListView(), null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return ShadowAlertDialog.getLatestAlertDialog();
            }
        }
        throw new AssertionError("not on the screen: " + key);
    }

    private void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void settingsScreenOpensWithItsPreferences() {
        Preferences screen = open();
        assertEquals("120 " + screen.getText(R.string.seconds), screen.findPreference("video_length").getSummary());
        assertEquals(screen.getText(R.string.unavailable), screen.findPreference("video_accel").getSummary());
        assertTrue(screen.findPreference("storage_space_video") instanceof SeekBarPreference);
        for (String key : new String[]{"video_upload_dest", "camera_mode", "storage_limit_photo", "sos_email", "logging"})
            assertTrue(key, screen.findPreference(key) != null);
    }

    @Test
    public void chosenDateFormatIsStoredAndUsedForFileDates() {
        Preferences screen = open();
        shadowOf(tap(screen, "date_format")).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("dd.MM.yyyy", prefs.getString("date_format", null));
        assertEquals("01.01.2024 12:00:00", FormatUtils.formatDate("20240101120000", prefs));
    }

    @Test
    public void seekBarStoresWholeNumberOfMegabytes() {
        Preferences screen = open();
        AlertDialog dialog = tap(screen, "storage_space_video");
        SeekBar bar = find(dialog.getWindow().getDecorView(), SeekBar.class);
        assertEquals(1500, bar.getProgress());
        ((SeekBarPreference) screen.findPreference("storage_space_video")).onProgressChanged(bar, 4000, true);
        ok(dialog);
        assertEquals(4000, prefs.getInt("storage_space_video", 0));
    }

    @Test
    public void tooShortVideoLengthIsRefused() {
        Preferences screen = open();
        EditTextPreference length = (EditTextPreference) screen.findPreference("video_length");
        AlertDialog dialog = tap(screen, "video_length");
        length.getEditText().setText("3");
        ok(dialog);
        assertEquals("120", prefs.getString("video_length", null));
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getText(R.string.short_time), shadowOf(refused).getMessage());
    }

    @Test
    public void creditSummarySyncsWithTheServer() throws Exception {
        OverlayCreditServer server = new OverlayCreditServer();
        try {
            server.setAccount("ann", "pw", "3");
            prefs.edit().putString("ovrl_server_url", server.url()).putString("taldevio_username", "ann")
                    .putString("taldevio_password", "pw").commit();
            Preferences screen = open();
            tap(screen, "ovrl_credits");
            for (int i = 0; i < 400 && !"3".equals(prefs.getString("ovrl_credits", null)); i++) {
                Thread.sleep(5);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("3 (" + screen.getText(R.string.credit_sync) + ")", screen.findPreference("ovrl_credits").getSummary());
        } finally {
            server.stop();
        }
    }

    @Test
    public void payPalOkAndCancelPagesReturnTheirResults() {
        for (String page : new String[]{"pp_app_ok.php", "pp_cancel.php"}) {
            PpWebView pp = Robolectric.buildActivity(PpWebView.class).setup().get();
            WebView web = (WebView) ((ViewGroup) pp.findViewById(android.R.id.content)).getChildAt(0);
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://pay.example/step.php"));
            assertFalse(pp.isFinishing());
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://pay.example/" + page));
            assertTrue(pp.isFinishing());
            assertEquals(page.contains("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadowOf(pp).getResultCode());
        }
    }

    @Test
    public void donateWithoutBillingOffersTheWebPage() {
        Intent intent = new Intent(app, BillingActivity.class).putExtra("donate", true);
        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class, intent).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(billing.getText(com.taldevio.v.R.string.No_billing), shadowOf(dialog).getMessage());
        ok(dialog);
        assertEquals("http://www.vendor.example/voyager/m/donate", shadowOf(billing).getNextStartedActivity().getDataString());
        assertTrue(billing.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(billing).getResultCode());
        assertNull(app.purchasedItem);
    }

    @Test
    public void purchaseFromTheFileBrowserIsLeftForItToReport() {
        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class).setup().get();
        ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, "overlay_credit_50", 0L, "2.99");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(billing.isFinishing());
        assertEquals("overlay_credit_50", app.purchasedItem);
        assertEquals("2.99", app.currency);
    }
}
