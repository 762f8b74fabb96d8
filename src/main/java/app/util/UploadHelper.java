package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.taldevio.activities.Voyager;
import com.taldevio.lib.DRApp;
import com.taldevio.services.UploadService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import app.ads3.HttpClientHolder;
import app.ads3.ResourceIds;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;

public class UploadHelper {

    public static final MediaType jsonType = MediaType.get("application/json; charset=utf-8");
    public static String[] ipCheckUrls = new String[]{"http://myip.dnsdynamic.org", "http://bot.whatismyipaddress.com", "http://www.telize.com/ip", "http://api.ipify.org"};

    public static String readUrl(String urlString) throws IOException {
        BufferedReader reader = null;
        StringBuilder buffer = new StringBuilder();
        URL url = new URL(urlString);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        try {
            InputStream inputStream = urlConnection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = "";
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, so line breaks in the response are dropped.
                buffer.append(line);
            }
            inputStream.close();
        } catch (AssertionError e) {
            throw new IOException(e.getMessage());
        } catch (OutOfMemoryError e) {
            throw new IOException(e.getMessage());
        }
        urlConnection.disconnect();
        return buffer.toString();
    }

    public static String fetchWithHeader(String url, String auth_key, String auth_val) throws IOException {
        Request.Builder rb = new Request.Builder().url(url);
        if (!TextUtils.isEmpty(auth_key)) {
            rb.addHeader(auth_key, auth_val);
        }
        Request request = rb.build();
        // try-with-resources closes the response even when the status check throws.
        try (Response response = HttpClientHolder.getInstance().getClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response);
            }
            return response.body().string();
        }
    }

    public static boolean canUseNetwork(String pref) {
        // pref must not be null, since equals is called on it.
        if (pref.equals("wifi")) {
            if (!isOnWifi()) {
                return false;
            }
        } else if (pref.equals("wifi_data")) {
            boolean online = UploadHelper.isOnline(false);
            // On "wifi_data" any connection is accepted except mobile data while roaming. The
            // online check is repeated inside the condition, but it is always true at that point.
            if (!online || (online && !UploadHelper.isOnWifi() && UploadHelper.isRoaming())) {
                return false;
            }
        } else if (!UploadHelper.isOnline(false)) {
            return false;
        }
        return true;
    }

    public static boolean isOnWifi() {
        ConnectivityManager conManager = (ConnectivityManager) DRApp.appContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conManager == null) {
            AppUtils.log("isOnWiFi conManager null");
            return false;
        }
        NetworkInfo netInfo = conManager.getActiveNetworkInfo();
        if ((netInfo != null) && (netInfo.isConnectedOrConnecting()) && (netInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
            return true;
        }
        return false;
    }

    /**
     * When checkRoaming is true and the "roaming" preference disallows it, roaming reports offline
     * before connectivity is checked.
     */
    public static boolean isOnline(boolean checkRoaming) {
        if (checkRoaming) {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(DRApp.appContext());
            boolean allowRoaming = preferences.getBoolean("roaming", Voyager.defaultRoaming);
            if (!allowRoaming) {
                boolean isRoaming = isRoaming();
                if (isRoaming) {
                    return false;
                }
            }
        }
        ConnectivityManager conManager = (ConnectivityManager) DRApp.appContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conManager == null) {
            AppUtils.log("isOnline conManager null");
            return false;
        }
        NetworkInfo netInfo = conManager.getActiveNetworkInfo();
        return (netInfo != null) && (netInfo.isConnectedOrConnecting());
    }

    public static boolean isRoaming() {
        TelephonyManager telManager = (TelephonyManager) DRApp.appContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager == null) {
            AppUtils.log("isRoaming telManager null");
            return false;
        }
        return telManager.isNetworkRoaming();
    }

    public static void showUploadDestinationDialog(final Activity activity, final boolean finishAfter, final long fileId, final String filename) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(DRApp.appContext());
        final List<String> labels = new ArrayList<String>();
        final List<String> destinations = new ArrayList<String>();
        String[] destArray = activity.getResources().getStringArray(DRApp.allDestinations);
        for (int i = 0; i < destArray.length; i++) {
            if (destArray[i].equals("google_drive")) {
                String auth = pref.getString("google_drive_auth", null);
                if (!TextUtils.isEmpty(auth)) {
                    labels.add(activity.getString(ResourceIds.googleDriveLabel));
                    destinations.add("google_drive");
                }
            }
            if (destArray[i].equals("dropbox")) {
                String auth = pref.getString("dropbox_auth", null);
                if (!TextUtils.isEmpty(auth)) {
                    labels.add(activity.getString(ResourceIds.dropboxLabel));
                    destinations.add("dropbox");
                }
            }
            if (destArray[i].equals("taldevio")) {
                labels.add(activity.getString(ResourceIds.taldevioLabel));
                destinations.add("taldevio");
            }
            if (destArray[i].equals("tracking")) {
                labels.add(activity.getString(ResourceIds.taldevioLabel));
                destinations.add("tracking");
            }
            if (destArray[i].equals("custom")) {
                String custom = pref.getString("upload_server_url", "");
                if (!TextUtils.isEmpty(custom)) {
                    labels.add(activity.getString(ResourceIds.customLabel));
                    destinations.add("custom");
                }
            }
        }
        // With a single destination the upload starts at once without a dialog. If no destination
        // qualifies, destinations.get(0) throws IndexOutOfBoundsException.
        if (labels.size() > 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(true);
            builder.setTitle(ResourceIds.uploadDestinationTitle);
            builder.setItems(labels.toArray(new String[labels.size()]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // labels and destinations are filled in step, so the tapped row index maps to
                    // the matching destination.
                    String dest = destinations.get(which);
                    startManualUpload(activity, finishAfter, dest, fileId, filename);
                }
            });
            AlertDialog infoDialog = builder.create();
            infoDialog.show();
        } else {
            String dest = destinations.get(0);
            startManualUpload(activity, finishAfter, dest, fileId, filename);
        }
    }

    public static void startManualUpload(final Activity activity, boolean finishAfter, String dest, long fileId, String filename) {
        AppUtils.log("startManualUpload to " + dest);
        final Intent intent = UploadService.createUploadIntent(activity, fileId, filename, "", false, 0, "manual", dest);
        if (intent != null) {
            activity.startService(intent);
            // Status 2 is written to the database and broadcast only after the service has
            // started; it is skipped when no intent could be built.
            VoyagerDatabase.getInstance(activity).updateUploadCode(fileId, 2);
            UploadService.broadcastStatus(filename, 2);
            // Toasts are posted to the main looper so this method can also be called from a
            // background thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, ResourceIds.uploadStartedMessage, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, ResourceIds.uploadFailedMessage, Toast.LENGTH_LONG).show();
                }
            });
        }
        // The activity is finished whether the upload started or failed.
        if (finishAfter) {
            activity.finish();
        }
    }

    public static boolean isDestinationLoggedIn(String destination) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(DRApp.appContext());
        if (destination.equals("google_drive")) {
            String auth = pref.getString("google_drive_auth", null);
            if (!TextUtils.isEmpty(auth)) {
                return true;
            }
            return false;
        } else if (destination.equals("dropbox")) {
            String auth = pref.getString("dropbox_auth", null);
            if (!TextUtils.isEmpty(auth)) {
                return true;
            }
            return false;
        }
        // Destinations other than Google Drive and Dropbox need no stored auth and always count as
        // logged in.
        return true;
    }

    // fileType 1 is a photo, 2 a video; any other type is not uploaded
    public static int checkUploadEligibility(int fileType, String filename, final long length, int samplingCount, boolean rescue, Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (fileType == 1) {
            String policy = pref.getString("photo_file_upload", Voyager.defPhotoFileUpload);
            if (policy.equals("nothing")) {
                return 1;
            }
            // Under "first_2" only samplingCount 0 and 1 pass; under "all_2" and "all_3" only
            // multiples of 2 or 3 pass, so count 0 always passes those.
            if (policy.equals("first_2") && !(samplingCount == 0 || samplingCount == 1)) {
                return 1;
            }
            // The photo that counts as last is the one whose samplingCount is 101010; any other
            // count except 0 is skipped under this policy.
            if (policy.equals("first_last") && !(samplingCount == 0 || samplingCount == 101010)) {
                return 1;
            }
            if (policy.equals("all_2") && samplingCount % 2 != 0) {
                return 1;
            }
            if (policy.equals("all_3") && samplingCount % 3 != 0) {
                return 1;
            }
            String[] latLonArr = GeoUtils.splitLatLon(filename);
            // A filename whose coordinates split to "0" and "0" has no GPS fix. When the
            // preference is on, the file is held back with code 4 before any destination or
            // network check.
            if (latLonArr[0].equals("0") && latLonArr[1].equals("0")) {
                boolean uploadEmpty = pref.getBoolean("photo_upload_gps", Voyager.defaultPhotoUploadGps);
                if (uploadEmpty) {
                    return 4;
                }
            }
            String destination = pref.getString("photo_upload_dest", Voyager.defaultPhotoUploadDest);
            // A custom destination with an empty server URL cannot be used, so it returns -3
            // before the login check, which would report custom as logged in.
            if (destination.equals("custom")) {
                String url = pref.getString("upload_server_url", "");
                if (TextUtils.isEmpty(url)) {
                    return -3;
                }
            }
            boolean loggedIn = UploadHelper.isDestinationLoggedIn(destination);
            if (loggedIn) {
                String net = pref.getString("photo_upload_network", Voyager.defaultDataSource2);
                boolean canUse = UploadHelper.canUseNetwork(net);
                if (!canUse) {
                    return 8;
                }
            } else {
                AppUtils.log("logged out from " + destination + ", so upload not allowed for " + filename);
                return -3;
            }
            return 2;
        } else if (fileType == 2) {
            String policy = pref.getString("video_file_upload", Voyager.defVideoFileUpload);
            if (policy.equals("nothing")) {
                return 1;
            }
            if (policy.equals("rescued") && !rescue) {
                return 1;
            }
            if (policy.equals("all_2") && samplingCount % 2 != 0) {
                return 1;
            }
            if (policy.equals("all_3") && samplingCount % 3 != 0) {
                return 1;
            }
            String videoFileSize = pref.getString("video_file_size", Voyager.defaultVideoFileSize);
            // Integer.parseInt throws NumberFormatException if the stored size is not a plain
            // integer string.
            long fileSize = Integer.parseInt(videoFileSize);
            // The limit preference is in megabytes, so it is scaled to bytes; with "50" a file
            // over 52428800 bytes returns 6. The multiplication is done in long because fileSize
            // is a long, so large values do not overflow int.
            if (length > fileSize * 1024 * 1024) {
                return 6;
            }
            String[] latLonArr = GeoUtils.splitLatLon(filename);
            if (latLonArr[0].equals("0") && latLonArr[1].equals("0")) {
                boolean videoUploadGps = pref.getBoolean("video_upload_gps", Voyager.defaultVideoUploadGps);
                if (videoUploadGps) {
                    return 4;
                }
            }
            String destination = pref.getString("video_upload_dest", Voyager.defaultVideoUploadDest);
            if (destination.equals("custom")) {
                String url = pref.getString("upload_server_url", "");
                if (TextUtils.isEmpty(url)) {
                    return -3;
                }
            }
            boolean loggedIn = UploadHelper.isDestinationLoggedIn(destination);
            if (loggedIn) {
                String net = pref.getString("video_upload_network", Voyager.defaultDataSource);
                boolean canUse = UploadHelper.canUseNetwork(net);
                if (!canUse) {
                    return 8;
                }
            } else {
                AppUtils.log("logged out from " + destination + ", so upload not allowed for " + filename);
                return -3;
            }
            return 2;
        }
        return 1;
    }
}
