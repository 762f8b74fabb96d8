package com.taldevio.sos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.SmsManager;

import com.taldevio.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SosScreensTest {

    /** The phone's contacts as the picker's provider answers them: one contact, Bob. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            String path = uri.getPath();
            if (path.startsWith("/data/phones")) {
                cursor.addRow(new Object[] {"+4412345"});
            } else if (path.startsWith("/contacts")) {
                cursor.addRow(new Object[] {7L, "Bob"});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private ActivityController<Countdown> startCountdown() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("sos_sms_contact_infos", "111#-#-#222").putString("sos_sms", "Help")
                .putBoolean("sos_phone_call", false).commit();
        sms().clearLastSentTextMessageParams();
        Intent intent = new Intent().putExtra("countdown_from", 5000L).putExtra("lat", 48.1).putExtra("lon", 11.5);
        return Robolectric.buildActivity(Countdown.class, intent).setup();
    }

    private ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    @Test
    public void countdownSendsTheSmsWhenItRunsOut() throws Exception {
        Countdown countdown = startCountdown().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(countdown.isFinishing());
        for (int i = 0; i < 200 && (sms().getLastSentTextMessageParams() == null
                || !"222".equals(sms().getLastSentTextMessageParams().getDestinationAddress())); i++) {
            Thread.sleep(50);
        }
        ShadowSmsManager.TextSmsParams last = sms().getLastSentTextMessageParams();
        assertEquals("222", last.getDestinationAddress());
        // No code server is reachable here, so the message carries the GPS link.
        assertEquals("http://vendor.example/SOS/GPS/48.10000;11.50000 Help", last.getText());
    }

    @Test
    public void cancelledCountdownSendsNothing() throws Exception {
        Countdown countdown = startCountdown().get();
        countdown.findViewById(R.id.cancel_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Thread.sleep(300);
        assertTrue(countdown.isFinishing());
        assertNull(sms().getLastSentTextMessageParams());

        // left with the back key: the screen is gone and so is its timer
        ActivityController<Countdown> left = startCountdown();
        left.get().onBackPressed();
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Thread.sleep(300);
        assertNull(sms().getLastSentTextMessageParams());
    }

    @Test
    public void contactPickedIsAddedAndATappedOneRemoved() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Intent intent = new Intent().putExtra("contact_type", 4)
                .putExtra("contact_names", new String[] {"Ann"}).putExtra("contact_infos", new String[] {"111"});
        ContactsList list = Robolectric.buildActivity(ContactsList.class, intent).setup().get();

        list.findViewById(R.id.plus_button).performClick();
        Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getListAdapter().getCount());

        list.getListView().performItemClick(null, 0, 0);
        list.findViewById(R.id.save_button).performClick();
        Intent result = shadowOf(list).getResultIntent();
        assertEquals("Bob", result.getStringExtra("contact_names"));
        assertEquals("+4412345", result.getStringExtra("contact_infos"));
    }
}
