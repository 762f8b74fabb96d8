package app.upload;

import android.os.AsyncTask;

import com.taldevio.services.UploadService;

import cloud.zallario.CloudManager;
import cloud.zallario.UploadListener;

/**
 * Sends one part of a file to Google Drive or Dropbox through CloudManager.upload. Success calls
 * onFinish; a failure passes the uploader's status to onProgress (-1 abort, -3 restart at part 1,
 * anything else resend the part).
 */
public class CloudPartTask extends AsyncTask<Integer, Void, Boolean> {

    private final CloudManager cloudManager;
    private final long fileId;
    private final int fileType;
    private final String mediaUri;
    private final String filePath;
    private final int totalParts;

    private UploadListener callback;

    public CloudPartTask(CloudManager cloudManager, long fileId, int fileType, String mediaUri, String filePath, int totalParts) {
        this.cloudManager = cloudManager;
        this.fileId = fileId;
        this.fileType = fileType;
        this.mediaUri = mediaUri;
        this.filePath = filePath;
        this.totalParts = totalParts;
    }

    @Override
    protected Boolean doInBackground(Integer... partIndex) {
        try {
            Thread.sleep(UploadService.uploadDelay);
        } catch (InterruptedException ex) {
            // ignore
        }
        return cloudManager.upload(fileId, fileType, mediaUri, filePath, totalParts, partIndex[0]);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (callback != null) {
            if (result) {
                callback.onFinish();
            } else {
                callback.onProgress(cloudManager.getUploader().getStatus());
            }
        }
    }

    public void setCallback(UploadListener callback) {
        this.callback = callback;
    }
}
