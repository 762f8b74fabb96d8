/*
 * Uploads one recorded file, or one part of it, to a server as a multipart form POST on an
 * AsyncTask background thread, and reports the outcome to an UploadListener. doInBackground waits
 * uploadDelay, then takes the URL and credentials either from the custom-server preferences or
 * from a fixed endpoint chosen by overlay. It may first ask the server whether to send this part,
 * then builds the form. When verbose is set, addMetadata adds recording metadata and then calls
 * addDeviceInfo for build and camera settings. The first line of the reply is parsed into result,
 * where 0 means success, and onPostExecute reports it to the callback, which must be set with
 * setCallback before execute.
 */
package app.upload;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.CamcorderProfile;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.taldevio.activities.Voyager;
import com.taldevio.lib.DRApp;
import com.taldevio.services.UploadService;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.ads3.HttpClientHolder;
import app.ads3.VideoConstants;

import cloud.zallario.UploadListener;

import androidx.documentfile.provider.DocumentFile;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.util.AppUtils;
import app.util.EventLogger;
import app.util.FormatUtils;
import app.util.MediaFiles;
import app.util.UploadHelper;
import app.util.VoyagerDatabase;

/**
 * This make an upload to the server. via multi part.
 */
public class ServerUploadTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Only the value "custom" selects the user's own server URL, login and visibility from
     * preferences; any other value uses the built-in endpoints and their own preference keys.
     */
    private final String uploadType;
    private final DocumentFile source;
    private final long recordId;
    /**
     * Only compared with 1: a kind of 1 turns off the pre-upload check for non-overlay uploads.
     */
    private final int kind;
    /**
     * For non-overlay uploads the check runs only when this is -1 or 3.
     */
    private final int connType;
    /**
     * Forces the pre-upload check and leaves out the "v", "t" and "d" fields. In addMetadata it
     * adds rendering preferences instead, and on the built-in path it selects the overlays
     * endpoint.
     */
    private final boolean overlay;
    /**
     * Turns on addMetadata, and makes the raw server reply get logged even when its status is 0.
     */
    private final boolean verbose;
    /**
     * Sent unchanged as form field "to".
     */
    private final int sequence;
    private final Context context;
    private final VoyagerDatabase db;
    private final SharedPreferences prefs;

    /**
     * Stays null unless setCallback is called; with no callback the outcome is computed but never
     * reported.
     */
    private UploadListener callback;
    /**
     * Created in doInBackground just before the form fields are added; addMetadata and
     * addDeviceInfo dereference it, so they can only run after that point.
     */
    private MultipartBody.Builder requestBuilder;
    /**
     * Status handed to onError: 0 for success, the number parsed from the reply, -1 for a reply
     * that is not a number or any exception, and -3 when an exception comes with an HTTP 401
     * response.
     */
    private int result;

    public ServerUploadTask(String uploadType, DocumentFile file, long recordId, int kind, int connType, boolean overlay, boolean verbose, int sequence) {
        this.uploadType = uploadType;
        this.source = file;
        this.recordId = recordId;
        this.kind = kind;
        this.connType = connType;
        this.overlay = overlay;
        this.verbose = verbose;
        this.sequence = sequence;
        this.context = DRApp.appContext();
        this.db = VoyagerDatabase.getInstance(context);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Field "s" depends on DRApp.appType; values 1, 2 and 4 to 8 have their own labels, while 3 or
     * any unlisted value falls to the default case.
     */
    private void addMetadata() {
        switch (DRApp.appType) {
            case 1:
                requestBuilder.addFormDataPart("s", "DRV_PRO");
                break;
            case 2:
                requestBuilder.addFormDataPart("s", "DRT");
                break;
            case 4:
                requestBuilder.addFormDataPart("s", "DRIVER");
                break;
            case 5:
                requestBuilder.addFormDataPart("s", "DR_SOURCENEXT");
                break;
            case 6:
                requestBuilder.addFormDataPart("s", "FLEETUP");
                break;
            case 7:
                requestBuilder.addFormDataPart("s", "SIYATA");
                break;
            case 8:
                requestBuilder.addFormDataPart("s", "C2");
                break;
            default:
                requestBuilder.addFormDataPart("s", "DRV");
                break;
        }

        // If the row for recordId is missing or the cursor is null, the la, lo, sp, el, t and d
        // fields are left out, but the overlay and device fields are still added.
        Cursor cursor = db.getFileById(recordId);
        if (cursor != null && cursor.getCount() > 0) {
            requestBuilder.addFormDataPart("la", cursor.getString(cursor.getColumnIndex("latSeq")));
            requestBuilder.addFormDataPart("lo", cursor.getString(cursor.getColumnIndex("lonSeq")));
            requestBuilder.addFormDataPart("sp", cursor.getString(cursor.getColumnIndex("speedSeq")));
            requestBuilder.addFormDataPart("el", cursor.getString(cursor.getColumnIndex("elevSeq")));
            if (!overlay) {
                requestBuilder.addFormDataPart("t", cursor.getString(cursor.getColumnIndex("title")));
            }
            if (!overlay) {
                requestBuilder.addFormDataPart("d", cursor.getString(cursor.getColumnIndex("descr")));
            }
        }
        // Closed before the rest of the fields are built, since none of them read the row.
        if (cursor != null) cursor.close();
        if (overlay) {
            // For en_US, "lang" gets "en_US" from toString, while the logged event gets the
            // English display name "English (United States)".
            final Locale locale = Locale.getDefault();
            requestBuilder.addFormDataPart("lang", locale.toString());
            // Each rendering preference falls back to its Voyager default when the key is unset.
            requestBuilder.addFormDataPart("date", prefs.getString("date_format", Voyager.defaultDateFormat));
            requestBuilder.addFormDataPart("unit", prefs.getString("unit", Voyager.defaultUnit));
            requestBuilder.addFormDataPart("speed", prefs.getString("video_speed", Voyager.defaultVideoSpeed));
            requestBuilder.addFormDataPart("time", prefs.getString("video_time", Voyager.defaultVideoSpeed));
            requestBuilder.addFormDataPart("elev", prefs.getString("video_elev", Voyager.defaultVideoElev));
            requestBuilder.addFormDataPart("gps", prefs.getString("video_gps", Voyager.defaultVideoGps));

            Map<String, String> optionalParams = new HashMap<>();
            optionalParams.put("locale", locale.getDisplayName(Locale.ENGLISH));
            EventLogger.logEvent("ovrlExport", optionalParams);
        }
        addDeviceInfo();
    }

    private void addDeviceInfo() {
        // Reads the default shared preferences again, so it stays independent of the prefs field.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        requestBuilder.addFormDataPart("b_version_sdk", "" + Build.VERSION.SDK_INT);
        requestBuilder.addFormDataPart("b_version_codename", Build.VERSION.CODENAME);
        requestBuilder.addFormDataPart("b_version_incremental", Build.VERSION.INCREMENTAL);
        requestBuilder.addFormDataPart("b_version_release", Build.VERSION.RELEASE);
        requestBuilder.addFormDataPart("b_board", Build.BOARD);
        requestBuilder.addFormDataPart("b_brand", Build.BRAND);
        requestBuilder.addFormDataPart("b_cpu_abi", Build.CPU_ABI);
        requestBuilder.addFormDataPart("b_device", Build.DEVICE);
        requestBuilder.addFormDataPart("b_display", Build.DISPLAY);
        requestBuilder.addFormDataPart("b_fingerprint", Build.FINGERPRINT);
        requestBuilder.addFormDataPart("b_host", Build.HOST);
        requestBuilder.addFormDataPart("b_id", Build.ID);
        requestBuilder.addFormDataPart("b_manufacturer", Build.MANUFACTURER);
        requestBuilder.addFormDataPart("b_model", Build.MODEL);
        requestBuilder.addFormDataPart("b_product", Build.PRODUCT);
        requestBuilder.addFormDataPart("b_tags", Build.TAGS);
        requestBuilder.addFormDataPart("b_time", "" + Build.TIME);
        requestBuilder.addFormDataPart("b_type", Build.TYPE);
        requestBuilder.addFormDataPart("b_user", Build.USER);
        requestBuilder.addFormDataPart("app_version", DRApp.appVersionName());
        requestBuilder.addFormDataPart("v_background", "" + settings.getBoolean("background_op", Voyager.defaultBackgroundOp));
        // The quality is stored as a string; a non-numeric value throws NumberFormatException,
        // which doInBackground's catch turns into result -1.
        int videoQuality = Integer.parseInt(settings.getString("video_quality", Voyager.defaultVideoQuality));
        requestBuilder.addFormDataPart("v_quality", AppUtils.qualityLabel(videoQuality));
        String videoRes, videoFormat, videoCodec;
        // With -1, resolution, codec, format, bitrate and frame rate all come from preferences.
        // Any other value is passed as the quality to CamcorderProfile.get for the stored
        // camera_id, which defaults to 0.
        if (videoQuality == -1) {
            videoRes = settings.getString("video_res", Voyager.defaultVideoRes2);
            videoCodec = settings.getString("video_codec", Voyager.defaultVideoCodec2);
            videoFormat = settings.getString("video_format", Voyager.defaultVideoFormat2);
            requestBuilder.addFormDataPart("v_bitrate", settings.getString("video_bitrate", Voyager.defVideoBitrate));
            requestBuilder.addFormDataPart("v_framerate", settings.getString("video_framerate", Voyager.defVideoFramerate));
        } else {
            int cameraId = settings.getInt("camera_id", 0);
            CamcorderProfile camcorderProfile = CamcorderProfile.get(cameraId, videoQuality);
            if (camcorderProfile != null) {
                // For example, a 1920 by 1080 profile gives v_res "1920x1080", and codec and
                // format are turned from int constants into strings before the label lookup below.
                videoRes = camcorderProfile.videoFrameWidth + "x" + camcorderProfile.videoFrameHeight;
                videoCodec = "" + camcorderProfile.videoCodec;
                videoFormat = "" + camcorderProfile.fileFormat;
                requestBuilder.addFormDataPart("v_bitrate", "" + camcorderProfile.videoBitRate);
                requestBuilder.addFormDataPart("v_framerate", "" + camcorderProfile.videoFrameRate);
            } else {
                // Without a profile, v_res, v_codec and v_format get empty inputs and v_bitrate
                // and v_framerate are not sent at all.
                videoRes = videoCodec = videoFormat = "";
            }
        }
        requestBuilder.addFormDataPart("v_res", videoRes);
        requestBuilder.addFormDataPart("v_codec", AppUtils.lookupLabel(videoCodec, VideoConstants.codecLabelsRes, VideoConstants.codecValuesRes));
        requestBuilder.addFormDataPart("v_format", AppUtils.lookupLabel(videoFormat, VideoConstants.formatLabelsRes, VideoConstants.formatValuesRes));
        requestBuilder.addFormDataPart("v_focus", settings.getString("video_focus", Voyager.defaultVideoFocus));
        requestBuilder.addFormDataPart("v_stability", settings.getString("video_stability", Voyager.defaultStability));
        requestBuilder.addFormDataPart("v_samsung_highres", "" + settings.getBoolean("video_samsung_highres", Voyager.defaultSamsungHighres));
        requestBuilder.addFormDataPart("c_camera_mode", settings.getString("camera_mode_vdb", ""));
        requestBuilder.addFormDataPart("c_scene_mode", settings.getString("scene_mode_vdb", ""));
        requestBuilder.addFormDataPart("c_white_balance", settings.getString("white_balance_vdb", ""));
        requestBuilder.addFormDataPart("c_exposure", settings.getString("exposure_vdb", ""));
    }

    @Override
    protected Boolean doInBackground(String... fileNameOrg) {
        Response response = null;
        // The first argument is the part name used in the check URL and as the uploaded file name,
        // so execute needs at least one argument.
        final String partFile = fileNameOrg[0];
        try {
            // The delay is applied before every upload; an interrupt only ends it early.
            Thread.sleep(UploadService.uploadDelay);
        } catch (InterruptedException ex) {
            // ignore
        }
        try {
            String uploadUrl;
            String username, password, visib;
            boolean isOverlays = false;
            if (uploadType.equals("custom")) {
                uploadUrl = prefs.getString("upload_server_url", "");
                username = prefs.getString("upload_server_username", "");
                password = prefs.getString("upload_server_password", "");
                visib = prefs.getString("upload_server_visib", Voyager.defaultServerVisib);
            } else {
                if (overlay) {
                    uploadUrl = "https://www.uploads.example/overlays/upload2.php";
                    isOverlays = true;
                } else {
                    uploadUrl = "https://www.uploads.example/voyager/upload2.php";
                }
                username = prefs.getString("taldevio_username", "");
                password = prefs.getString("taldevio_password", "");
                visib = prefs.getString("taldevio_visib", Voyager.defaultServerVisib);
            }
            // Every overlay upload is checked. A non-overlay one with kind 2 and connType 3 is
            // checked, but with connType 1 it is not.
            if (overlay || (!isOverlays && kind != 1 && (connType == -1 || connType == 3))) {
                String check2Url = uploadUrl + "?check=true";
                check2Url += "&u=" + URLEncoder.encode(username);
                // The password is passed through AppUtils.md5 and then appendRandomSuffix, once
                // here and again for form field "p".
                check2Url += "&p=" + AppUtils.appendRandomSuffix(AppUtils.md5(password));
                check2Url += "&partFile=" + URLEncoder.encode(partFile, "UTF-8");
                // check2Url is reused to hold the body returned by readUrl; any answer other than
                // exactly "0" goes on to the upload.
                check2Url = UploadHelper.readUrl(check2Url);
                // a "0" answer to the check ends the task without uploading
                if (check2Url.equals("0")) {
                    // result has not been set at this point, so it is still 0 and the task reports
                    // success through onFinish.
                    return result == 0;
                }
            }
            // build the multipart upload request
            requestBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            requestBuilder.addFormDataPart("u", username);
            requestBuilder.addFormDataPart("p", AppUtils.appendRandomSuffix(AppUtils.md5(password)));
            requestBuilder.addFormDataPart("to", String.valueOf(sequence));
            if (!overlay) {
                requestBuilder.addFormDataPart("v", visib);
            }
            if (verbose) {
                addMetadata();
            }
            RequestBody files;
            // upload file
            if (source.isFile()) {
                files = RequestBody.create(MultipartBody.FORM, MediaFiles.toFile(source));
            } else {
                files = RequestBody.create(MultipartBody.FORM, MediaFiles.readDocumentBytes(source));
            }
            requestBuilder.addFormDataPart("uploadedfile", partFile, files);
            MultipartBody requestBody = requestBuilder.build();
            Request request = new Request.Builder().url(uploadUrl).post(requestBody).build();
            // The call runs synchronously on this background thread through the shared client; if
            // it throws, response stays null and the catch leaves result at -1.
            response = HttpClientHolder.getInstance().getClient().newCall(request).execute();
            final String body = response.body().string();
            // resp is parsed as an int. "0" gives result 0 and success, "2" gives result 2 and
            // onError(2), and a non-numeric line gives -1.
            String resp = FormatUtils.firstLine(body);
            // The full body is logged whenever the status is not "0", and always when verbose is
            // set.
            if (verbose || !"0".equals(resp)) {
                AppUtils.log("server response: " + body);
            }
            boolean res = true;
            try {
                result = Integer.parseInt(resp);
            } catch (NumberFormatException ex) {
                result = -1;
            }
            if (result != 0) {
                res = false;
            }
            return res;
        } catch (Exception ex) {
            AppUtils.log("upload exception: " + ex.getMessage());
            result = -1;
            if (response != null) {
                int code = response.code();
                AppUtils.log("upload code: " + code);
                // A 401 replaces -1 with -3, so the listener can tell a rejected login from other
                // failures.
                if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    result = -3;
                }
            }
            ex.printStackTrace();
        } finally {
            // Closed on every path once a response exists, including after a parse failure or
            // exception.
            if (response != null) {
                response.close();
            }
            // every path, including errors, ends with the stored result
            return result == 0;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (callback != null) {
            if (result) {
                callback.onFinish();
            } else {
                callback.onError(this.result);
            }
        }
    }

    /**
     * Must be called before execute, because onPostExecute reads the field only once the task
     * ends.
     */
    public void setCallback(UploadListener callback) {
        this.callback = callback;
    }
}
