package app.upload;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import androidx.documentfile.provider.DocumentFile;

import com.taldevio.lib.DRApp;
import com.taldevio.services.UploadService;

import app.ads3.HttpClientHolder;
import app.socket.SocketClient;

import cloud.zallario.UploadListener;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.util.AppUtils;
import app.util.FormatUtils;
import app.util.MediaFiles;

/**
 * Sends one part or photo to the tracking server as a multipart form, identified by the tracking
 * token, and answers with the server's numeric first line (0 = OK). When the file was asked for
 * over the tracking socket, the result is reported back on it.
 */
public class TrackingUploadTask extends AsyncTask<String, Void, Boolean> {

    private static final String TRACKING_UPLOAD_URL = "http://dev.upload-host.example/tracking/upload.php";

    private final DocumentFile source;
    private final long recordId;
    private final int kind;
    private final int uploadInit;
    private final int previousUploadCode;
    private final int partIndex;
    private final int totalParts;
    private final int lastErrorCode;
    private final Context context;
    private final SharedPreferences prefs;

    private UploadListener callback;
    private int result;
    private String partName;

    public TrackingUploadTask(DocumentFile file, long recordId, int kind, int uploadInit, int previousUploadCode, int partIndex, int totalParts, int lastErrorCode) {
        this.source = file;
        this.recordId = recordId;
        this.kind = kind;
        this.uploadInit = uploadInit;
        this.previousUploadCode = previousUploadCode;
        this.partIndex = partIndex;
        this.totalParts = totalParts;
        this.lastErrorCode = lastErrorCode;
        this.context = DRApp.appContext();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    protected Boolean doInBackground(String... partFile) {
        partName = partFile[0];
        try {
            Thread.sleep(UploadService.uploadDelay);
        } catch (InterruptedException ex) {
            // ignore
        }
        try {
            MultipartBody.Builder requestBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            requestBuilder.addFormDataPart("token", prefs.getString("tracking_fb_token", ""));
            requestBuilder.addFormDataPart("id", String.valueOf(recordId));
            requestBuilder.addFormDataPart("type", String.valueOf(kind));
            requestBuilder.addFormDataPart("init", String.valueOf(uploadInit));
            requestBuilder.addFormDataPart("prev", String.valueOf(previousUploadCode));
            requestBuilder.addFormDataPart("part", String.valueOf(partIndex));
            requestBuilder.addFormDataPart("to", String.valueOf(totalParts));
            requestBuilder.addFormDataPart("err", String.valueOf(lastErrorCode));
            RequestBody files = RequestBody.create(MultipartBody.FORM, MediaFiles.readDocumentBytes(source));
            requestBuilder.addFormDataPart("uploadedfile", partName, files);
            Request request = new Request.Builder().url(TRACKING_UPLOAD_URL).post(requestBuilder.build()).build();
            try (Response response = HttpClientHolder.getInstance().getClient().newCall(request).execute()) {
                String resp = FormatUtils.firstLine(response.body().string());
                try {
                    result = Integer.parseInt(resp);
                } catch (NumberFormatException ex) {
                    result = -1;
                }
            }
        } catch (Exception ex) {
            AppUtils.log("tracking upload exception: " + ex.getMessage());
            result = -1;
        }
        return result == 0;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if (SocketClient.getInstance().removePendingType(partName)) {
            SocketClient.getInstance().sendPhotoUploadResult(success, false);
        }
        if (callback != null) {
            if (success) {
                callback.onFinish();
            } else {
                callback.onError(result);
            }
        }
    }

    public void setCallback(UploadListener callback) {
        this.callback = callback;
    }
}
