package app.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.taldevio.lib.DRApp;

import java.io.IOException;
import java.util.Locale;

/**
 * Talks to the vendor's overlay server: the account's credit before an overlay upload, purchase
 * reports and the account's login page. The server's address is the "ovrl_server_url" setting.
 * A credit reply's first line is the answer: "-1" (login refused or server error), a date
 * yyyy-MM-dd (subscription end) or a credit count; any further lines are a message from the
 * server for the user.
 */
public class ServerSync {

    public static final String DEFAULT_SERVER_URL = "http://www.vendor.example/overlays/";

    /** The server's answer, with the id and path of the file the check was made for. */
    public static class ServerResponse {
        public String response;
        public long timestamp;
        public String label;
    }

    private static SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(DRApp.appContext());
    }

    private static String serverUrl(SharedPreferences prefs) {
        return prefs.getString("ovrl_server_url", DEFAULT_SERVER_URL);
    }

    /**
     * Asks for the account's credit, reporting the purchase of item first when one is given.
     * Returns the reply, or null when the server can't be reached or answers with an error.
     */
    private static String requestCredit(SharedPreferences prefs, String user, String pw, String item, String currency) {
        Uri.Builder b = Uri.parse(serverUrl(prefs) + "credit.php").buildUpon()
                .appendQueryParameter("u", user)
                .appendQueryParameter("p", pw);
        if (item != null && !item.equals("")) {
            b.appendQueryParameter("item", item);
            if (currency != null) b.appendQueryParameter("currency", currency);
        }
        try {
            return UploadHelper.fetchWithHeader(b.build().toString(), null, null);
        } catch (IOException | IllegalArgumentException e) {
            // an unreachable server, an error answer or an address OkHttp refuses
            return null;
        }
    }

    /**
     * Checks the credit in a background thread. The handler, if any, gets 0 with a ServerResponse
     * (fileId and path as its timestamp and label), -1 when the server can't be reached, and -2
     * with the server's message when the reply carries one. A purchase report that doesn't reach
     * the server is kept in "purchase_notify" for notifyServer.
     */
    public static void startServerSync(final Handler handler, final String user, final String pw, final String item,
                                       final String currency, final long fileId, final String path) {
        new Thread() {
            @Override
            public void run() {
                SharedPreferences prefs = settings();
                String reply = requestCredit(prefs, user, pw, item, currency);
                if (reply == null) {
                    if (item != null) prefs.edit().putString("purchase_notify", item).commit();
                    if (handler != null) handler.sendEmptyMessage(-1);
                    return;
                }
                if (handler == null) return;
                String[] lines = reply.split("\n", 2);
                ServerResponse sr = new ServerResponse();
                sr.response = lines[0].trim();
                sr.timestamp = fileId;
                sr.label = path;
                handler.sendMessage(Message.obtain(handler, 0, sr));
                if (lines.length > 1 && !lines[1].trim().equals("")) handler.sendMessage(Message.obtain(handler, -2, lines[1].trim()));
            }
        }.start();
    }

    /**
     * Reports a purchase to the server and waits for it. Empty user and password are the stored
     * account's, an empty item is the one kept in "purchase_notify", which is dropped once the
     * server has it.
     */
    public static void notifyServer(String user, String pw, String item) {
        SharedPreferences prefs = settings();
        if (user.equals("")) user = prefs.getString("taldevio_username", "");
        if (pw.equals("")) pw = prefs.getString("taldevio_password", "");
        if (item.equals("")) item = prefs.getString("purchase_notify", "");
        if (item.equals("")) return;
        if (requestCredit(prefs, user, pw, item, null) != null) {
            prefs.edit().remove("purchase_notify").commit();
        }
    }

    /**
     * Sends a purchase still kept from before, then stores the account's credit as the server
     * answers it under "ovrl_credits", all in a background thread.
     */
    public static void verifyPurchaseWithServer(Activity activity) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        new Thread() {
            @Override
            public void run() {
                if (prefs.contains("purchase_notify")) notifyServer("", "", "");
                String reply = requestCredit(prefs, prefs.getString("taldevio_username", ""),
                        prefs.getString("taldevio_password", ""), null, null);
                if (reply != null) {
                    prefs.edit().putString("ovrl_credits", reply.split("\n", 2)[0].trim()).commit();
                }
            }
        }.start();
    }

    /** The account's page on the overlay server, with the login in the query and additional after it. */
    public static String buildLoginUrl(SharedPreferences prefs, String additional) {
        Locale loc = Locale.getDefault();
        return Uri.parse(serverUrl(prefs) + "login.php").buildUpon()
                .appendQueryParameter("submit", "1")
                .appendQueryParameter("ID", prefs.getString("taldevio_username", ""))
                .appendQueryParameter("Password", prefs.getString("taldevio_password", ""))
                .appendQueryParameter("DRVcountry", loc.getISO3Country())
                .appendQueryParameter("DRVlang", loc.getLanguage())
                .build().toString() + additional;
    }
}
