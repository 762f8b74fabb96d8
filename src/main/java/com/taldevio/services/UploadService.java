/*
 * Runs a queue of media uploads as an Android foreground service. Items of fileType 1 are sent
 * whole and use the photo settings; other items are sent as numbered parts from an Upload folder,
 * to a tracking endpoint, to a custom or taldevio server, or through a cloud uploader. Each start
 * intent carries one file: onStartCommand turns it into an UploadItem and skips duplicates, and
 * the first item triggers startForegroundUpload, which cleans the folder and then calls
 * initiateUpload. uploadPart launches one task per part with this service as its listener, and
 * onFinish, onProgress and onError then request the next part, retry, or end the item. The fields
 * partIndex, partBytes, totalParts, finished and paused describe the current item; errors go
 * through finalizeUploadError, which marks every queued item with the code and stops the service
 * with a restart scheduled.
 */
package com.taldevio.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cloud.zallario.CloudManager;
import cloud.zallario.UploadListener;

import com.taldevio.activities.Voyager;
import com.taldevio.lib.DRApp;

import app.ads3.Analytics;
import app.ads3.DrawableIds;
import app.ads3.StringIds;

import dialogs.ConfirmDialog;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import scheduler.ForegroundKeeper;

import app.upload.CloudPartTask;
import app.upload.ResumeChecker;
import app.upload.ServerUploadTask;
import app.upload.TrackingUploadTask;
import app.upload.CleanFolderAsync;

import app.util.AppUtils;
import app.util.LogFileWriter;
import app.util.MediaFiles;
import app.util.StorageManager;
import app.util.UploadHelper;
import app.util.VoyagerDatabase;

/**
 * Implements UploadListener so each part task reports back through onFinish, onProgress and
 * onError; the live instance is kept in a static field for isRunning.
 */
public class UploadService extends Service implements UploadListener {

    /**
     * Set in onCreate and cleared in onDestroy; isRunning reports whether it is non-null.
     */
    private static UploadService instance;
    private DRApp app;
    private SharedPreferences prefs;
    private VoyagerDatabase database;
    /**
     * The folder named Upload under the storage root, looked up once in onCreate; video parts are
     * found in it by name, and when it is null no video part can be found or deleted.
     */
    private DocumentFile uploadFolder;
    private NotificationManager notificationManager;
    private Notification foregroundNotification;
    /**
     * Queue of unfinished items in arrival order; the current item stays in it until
     * finalizeUploadSuccess removes it, so progress totals include it.
     */
    private List<UploadItem> uploads;
    private UploadItem currentUpload;
    /**
     * Part name saved by uploadPart while paused and replayed on resume; pausing clears it, so
     * only a part requested after the pause is replayed.
     */
    private String pendingPath;
    /**
     * Created in initiateUpload only for google_drive or dropbox destinations, and used by the
     * cloud branch of uploadPart and by finalizeUpload.
     */
    private CloudManager cloudUploader;

    /**
     * 1-based index of the part being sent for the current item; 0 means onStartCommand has not
     * yet seeded it from the uploaded_parts extra.
     */
    private int partIndex = 0;
    /**
     * Estimated bytes already sent for the current item, computed as (partIndex - 1) * 5242880;
     * for example, partIndex 3 gives 10485760.
     */
    private long partBytes = 0;
    /**
     * Sum of the sizes of items already completed in this run, added to both the sent and the
     * total byte counts in buildProgressNotification.
     */
    private long extraBytes = 0;
    private int totalParts;
    /**
     * Set on every error path, on completion and in onDestroy; onFinish checks it, so a part that
     * finishes after a stop ends the run with code 3 instead of starting the next part.
     */
    private boolean finished;
    private boolean paused;
    /**
     * Makes finalizeUploadError run its body once per service instance; nothing in this class sets
     * it back to false.
     */
    private boolean errorHandled = false;
    /**
     * Last title built by buildSummary, reused as the title of result notifications.
     */
    private String summary = "";
    private WebsocketService websocketService;
    /**
     * Error code of the last failed part for tracking destinations. It is passed into the next
     * TrackingUploadTask and reset to 0 when a new item starts.
     */
    private int lastErrorCode = 0;

    /**
     * Shared pacing value adjusted by adjustUploadDelay and reset to 1000 whenever an item
     * succeeds or an error ends the run.
     */
    public static long uploadDelay = 1000;
    /**
     * Counts consecutive successes while uploadDelay is above 1000, and decides when the delay is
     * halved.
     */
    public static int retryCount = 0;

    /**
     * Collects the distinct destinations of all queued items in first-seen order and labels each
     * through AppUtils.lookupLabel. It joins the labels with " | " inside the uploadingFilesFormat
     * text, so two destinations give two labels separated by one bar; the result is also kept in
     * summary.
     */
    private String buildSummary() {
        List<String> destinations = new ArrayList<>();
        for (UploadItem upload : uploads) {
            if (!destinations.contains(upload.destination)) {
                destinations.add(upload.destination);
            }
        }
        String summary = "";
        for (String destination : destinations) {
            String label = AppUtils.lookupLabel(destination, DRApp.videoWidth, DRApp.videoHeight);
            if (summary.equals("")) {
                summary = label;
            } else {
                summary += " | " + label;
            }
        }
        summary = MessageFormat.format(getString(StringIds.uploadingFilesFormat), summary);
        this.summary = summary;
        return summary;
    }

    /**
     * Snapshot of one queued file: its database row values, destination, size and part naming. The
     * service methods read its fields directly.
     */
    private class UploadItem {
        long id;
        String filePath;
        String fileName;
        String destination;
        /**
         * Decided when the item is built, so a later storage setting change does not affect an
         * item already queued.
         */
        boolean useDocumentUri = StorageManager.getInstance().isCustomStorage();
        String mediaUri = "";
        DocumentFile docFile;
        int fileType;
        int uploadInit;
        int previousUploadCode;
        int gps;
        long size = 0;
        String partPrefix;
        boolean overlay;
        boolean deleteLocal;
        String initMethod;

        /**
         * Loads fileType, uploadInit, previousUploadCode, gps and mediaUri from the file's
         * database row. If no row is found these keep their defaults, and fileType 0 means the
         * item takes the multi-part path.
         */
        public UploadItem(Context context, long id, String filePath, boolean overlay, String initMethod, String destination) {
            this.id = id;
            this.filePath = filePath;
            this.fileName = MediaFiles.baseName(filePath);
            this.overlay = overlay;
            this.initMethod = initMethod;
            this.destination = destination;

            Cursor cursor = database.getFileById(id);
            if (cursor != null && cursor.getCount() > 0) {
                fileType = cursor.getInt(cursor.getColumnIndex("fileType"));
                uploadInit = cursor.getInt(cursor.getColumnIndex("uploadInit"));
                previousUploadCode = cursor.getInt(cursor.getColumnIndex("previousUploadCode"));
                gps = cursor.getInt(cursor.getColumnIndex("gps"));
                mediaUri = cursor.getString(cursor.getColumnIndex("mediaUri"));
            }
            // The cursor is closed whether or not it had rows.
            if (cursor != null) {
                cursor.close();
            }

            // Overlay items never delete the local file; other items follow the photo or the video
            // delete setting according to fileType.
            if (overlay) {
                this.deleteLocal = false;
            } else {
                if (fileType == 1) {
                    this.deleteLocal = prefs.getBoolean("photo_upload_delete", Voyager.defaultPhotoUploadDelete);
                } else {
                    this.deleteLocal = prefs.getBoolean("video_upload_delete", Voyager.defaultVideoUploadDelete);
                }
            }

            // Custom storage opens the file through the stored content URI, otherwise through its
            // path. Size stays 0 if no DocumentFile is returned, and the item then adds nothing to
            // progress totals.
            if (useDocumentUri) {
                this.docFile = DocumentFile.fromSingleUri(context, Uri.parse(mediaUri));
            } else {
                this.docFile = DocumentFile.fromFile(new File(this.filePath));
            }
            if (docFile != null) {
                this.size = docFile.length();
            }

            // Video parts are named with this prefix plus a 1-based index, so a file named trip
            // has parts trip_1, trip_2 and so on.
            this.partPrefix = this.fileName + "_";
        }

        /**
         * Two items are the same upload when id, overlay flag, path and destination all match;
         * onStartCommand uses this to skip a repeated start intent.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof UploadItem)) return false;
            UploadItem other = (UploadItem) o;
            return id == other.id && overlay == other.overlay
                    && TextUtils.equals(filePath, other.filePath)
                    && TextUtils.equals(destination, other.destination);
        }

        /**
         * Hashes only the id, which stays consistent with equals because equal items share an id.
         */
        @Override
        public int hashCode() {
            return (int) (id ^ (id >>> 32));
        }
    }

    /**
     * Reacts to the app-wide stop broadcast by showing the stopped notification and ending the run
     * with code 3. Because retryUpload is false, the folder is not cleaned first.
     */
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("localbroadcast.stop_app")) {
                AppUtils.log("UploadService stop app");
                notificationManager.notify(101, buildNotification(StringIds.uploadStoppedText, DrawableIds.errorIcon, false));
                finalizeUploadError(3, false);
            }
        }
    };

    /**
     * Builds the start intent for one file, or returns null when the destination is custom and no
     * upload_server_url is stored, so callers must check for null. An empty destination is filled
     * from the photo preference for jpg files and from the video preference for any other
     * extension.
     */
    public static Intent createUploadIntent(Context context, long id, String filePath, String rescuePath, boolean overlay, int uploadedParts, String initMethod, String destination) {
        // Overlay uploads always go to taldevio and skip the custom server check.
        if (overlay) {
            destination = "taldevio";
        } else {
            // fallback if null is passed
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (TextUtils.isEmpty(destination)) {
                String fileExt = MediaFiles.getExtension(filePath);
                if (fileExt.equals("jpg"))
                    destination = prefs.getString("photo_upload_dest", Voyager.defaultPhotoUploadDest);
                else
                    destination = prefs.getString("video_upload_dest", Voyager.defaultVideoUploadDest);
            }
            // block uploads to custom server without URL set
            if (destination.equals("custom")) {
                String url = prefs.getString("upload_server_url", "");
                if (TextUtils.isEmpty(url)) {
                    AppUtils.log("no custom server URL defined for uploading " + filePath);
                    return null;
                }
            }
        }
        Intent uploadMovie = new Intent(context, UploadService.class);
        uploadMovie.putExtra("id", id);
        uploadMovie.putExtra("file_path", filePath);
        uploadMovie.putExtra("rescue_path", rescuePath);
        uploadMovie.putExtra("overlays", overlay);
        uploadMovie.putExtra("uploaded_parts", uploadedParts);
        uploadMovie.putExtra("init_method", initMethod);
        uploadMovie.putExtra("destination", destination);
        return uploadMovie;
    }

    /**
     * Returns 0 on success, -2 after doubling the delay on a failure, and -1 when a failure finds
     * the delay already at 128000 or more. Above 1000, successes count up to five and the sixth
     * halves the delay: from 4000 with retryCount 0, five successes leave retryCount at 5, and the
     * sixth sets it to 0 and the delay to 2000. A failure at 64000 doubles it to 128000 and
     * returns -2; the next failure returns -1.
     */
    public static int adjustUploadDelay(boolean success) {
        if (success) {
            if (uploadDelay > 1000) {
                if (retryCount < 5) {
                    retryCount++;
                } else {
                    retryCount = 0;
                    uploadDelay = uploadDelay / 2;
                    AppUtils.log("reducing upload delay to " + uploadDelay);
                }
            }
            return 0;
        } else {
            retryCount = 0;
            if (uploadDelay < 128000) {
                uploadDelay = uploadDelay * 2;
                AppUtils.log("increasing upload delay to " + uploadDelay);
                return -2;
            }
        }
        return -1;
    }


    // Task to elevate service into foreground

    private void startForegroundUpload() {
        // Called from onStartCommand when the added item is the only one queued. It shows the
        // progress notification as the foreground notification under id 102, shares it with a
        // running WebsocketService, and starts the first item once the Upload folder is cleaned.
        AppUtils.log("UploadService startForeground");
        foregroundNotification = buildProgressNotification(false);
        // The data sync type is required on API 30+; older versions start without a type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(102, foregroundNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(102, foregroundNotification);
        }

        // Binding with flags 0 does not create the websocket service, so it only attaches when one
        // already exists; websocketConnection then puts it in the foreground with the same
        // notification.
        if (WebsocketService.isRunning()) {
            AppUtils.log("bind to an existing websocket service from upload service");
            Intent connectSocket = new Intent(this, WebsocketService.class);
            this.bindService(connectSocket, websocketConnection, 0);
        }

        // Clean upload folder && initiate
        CleanFolderAsync task = new CleanFolderAsync();
        // initiateUpload must wait for the folder cleaning to finish, so it is called from the
        // task's finish callback rather than right after execute.
        task.setOnFinished(new CleanFolderAsync.OnTaskFinished() {
            @Override
            public void onFinish() {
                // start upload
                initiateUpload();
            }
        });
        task.execute("Upload");
    }

    /**
     * Starts the current item. Items of fileType 1 go out as one part named after the file; others
     * first ask ResumeChecker how many parts with the item's prefix exist. partIndex for a
     * multi-part item is not set here; it comes from onStartCommand or finalizeUploadSuccess.
     */
    private void initiateUpload() {
        AppUtils.log("initiateUpload: " + currentUpload.filePath);
        // Any destination other than tracking, custom or taldevio goes to the cloud branch in
        // uploadPart, which needs this uploader.
        if (currentUpload.destination.equals("google_drive") || currentUpload.destination.equals("dropbox")) {
            cloudUploader = new CloudManager(currentUpload.destination);
        }
        if (currentUpload.fileType == 1) {
            partIndex = 1;
            totalParts = 1;
            partBytes = 0;
            uploadPart(currentUpload.fileName);
        } else {
            // Initiate parts list checking
            ResumeChecker checker = new ResumeChecker(currentUpload.docFile);
            checker.setOnCheckResult(new ResumeChecker.OnCheckResult() {
                @Override
                public void onResult(int partCount) {
                    // Finding no parts ends the run with code 7. The row is marked unless the item
                    // is an overlay, a failed notification with a stop action is shown, and the
                    // error path cleans the folder and schedules a restart.
                    if (partCount == 0) {
                        if (!currentUpload.overlay)
                            finalizeUpload(currentUpload.id, currentUpload.filePath, 7, false);
                        // show notification
                        notificationManager.notify(101, buildNotification(StringIds.uploadFailedText, DrawableIds.errorIcon, true));
                        finalizeUploadError(7, true);
                    } else {
                        // found video files
                        totalParts = partCount;
                        // Continues from the current partIndex, so a start intent that reported
                        // two uploaded parts begins with part 3.
                        uploadPart(currentUpload.partPrefix + partIndex);
                    }
                }
            });
            checker.execute(currentUpload.partPrefix);
        }
    }

    public static boolean isRunning() {
        return instance != null;
    }

    ////////////////////////////////////
    // Status broadcasts
    ////////////////////////////////////

    public static void broadcastStatus(String filePath, int code) {
        // Sends the result code of one file as a local broadcast, splitting the path into parent
        // folder name and file name so receivers can match the file.
        Intent intent = new Intent("localbroadcast.upload_status");
        intent.putExtra("folder", MediaFiles.getParentName(filePath));
        intent.putExtra("file", MediaFiles.baseName(filePath));
        intent.putExtra("status", code);
        LocalBroadcastManager.getInstance(DRApp.appContext()).sendBroadcast(intent);
    }


    ////////////////////////////////////
    // Process upload
    ////////////////////////////////////

    private void uploadPart(String filePath) {
        // Sends one part, or the whole file for fileType 1, through the task that matches the
        // destination: tracking, custom or taldevio, or CloudPartTask for any other destination.
        // The task reports to this service's listener methods, which call back here for the next
        // part or a retry. While paused, the part name is only stored in pendingPath.
        if (paused) {
            pendingPath = filePath;
            return;
        }
        // The network preference is consulted only for auto and resume starts; the condition on
        // the next line lets any other start method upload on any network.
        String setting = (currentUpload.initMethod.equals("auto") || currentUpload.initMethod.equals("resume")) ? (currentUpload.fileType == 1 ? prefs.getString("photo_upload_network", Voyager.defaultPhotoDataSource) : prefs.getString("video_upload_network", Voyager.defaultDataSource)) : "";
        if (!(currentUpload.initMethod.equals("auto") || currentUpload.initMethod.equals("resume")) || UploadHelper.canUseNetwork(setting)) {
            if (currentUpload.destination.equals("tracking")) {
                DocumentFile docFile = null;
                if (currentUpload.fileType == 1) {
                    docFile = this.currentUpload.docFile;
                } else if (uploadFolder != null) {
                    docFile = StorageManager.getInstance().findChild(uploadFolder, filePath);
                }
                // When the part cannot be found, no task starts, so no listener callback follows
                // for this part.
                if (docFile == null) {
                    AppUtils.log("upload docFile not found: " + filePath);
                    return;
                }
                TrackingUploadTask task = new TrackingUploadTask(docFile, currentUpload.id, currentUpload.fileType, currentUpload.uploadInit, currentUpload.previousUploadCode, partIndex, totalParts, lastErrorCode);
                task.setCallback(UploadService.this);
                task.execute(filePath);
            } else if (currentUpload.destination.equals("custom") || currentUpload.destination.equals("taldevio")) {
                // True only when the part being sent is the last one, for example partIndex 4 of
                // totalParts 4; for fileType 1 both are 1.
                boolean isLastPart = (totalParts == partIndex);
                DocumentFile docFile = null;
                if (currentUpload.fileType == 1) {
                    docFile = this.currentUpload.docFile;
                } else if (uploadFolder != null) {
                    docFile = StorageManager.getInstance().findChild(uploadFolder, filePath);
                }
                if (docFile == null) {
                    AppUtils.log("upload docFile not found: " + filePath);
                    return;
                }
                ServerUploadTask task = new ServerUploadTask(currentUpload.destination, docFile, currentUpload.id, currentUpload.fileType, currentUpload.previousUploadCode, currentUpload.overlay, isLastPart, totalParts);
                task.setCallback(UploadService.this);
                task.execute(filePath);
            } else {
                // The cloud task receives the part index as its argument, along with the
                // whole-file path and media URI rather than a located part file.
                CloudPartTask task = new CloudPartTask(cloudUploader, currentUpload.id, currentUpload.fileType, currentUpload.mediaUri, currentUpload.filePath, totalParts);
                task.setCallback(UploadService.this);
                task.execute(partIndex);
            }
        } else {
            // Blocked by the network setting: the run ends with code 8 and a restart is scheduled.
            AppUtils.log("network type doesn't allow upload of " + filePath);
            finalizeUploadError(8, true);
        }
    }

    /**
     * Used when a start intent is refused before any item is queued. It enters the foreground with
     * a blank notification under id 103, separate from progress id 102, then stops and schedules a
     * restart.
     */
    private void failAndStop() {
        // Start foreground with an empty notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "NOTIF_CHANNEL_UPLOAD")
                .setContentTitle("")
                .setContentText("");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(103, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(103, builder.build());
        }

        // shut down upload thread
        stopWithRestartLater();
    }

    /**
     * Schedules a later restart through ForegroundKeeper before stopping, which gives error paths
     * another attempt; cancelAllUploads stops without scheduling one.
     */
    private void stopWithRestartLater() {
        AppUtils.log("UploadService stopWithRestartLater");
        ForegroundKeeper.scheduleRestart();
        this.stopSelf();
    }

    /**
     * The event name checks overlay first, then photo for fileType 1, else video; cancelled is
     * sent as 1 or 0.
     */
    private void reportError(UploadItem upload, int code, boolean cancelled) {
        String initEvent = upload.overlay ? "upload_overlay_error" : (upload.fileType == 1 ? "upload_photo_error" : "upload_video_error");
        Analytics.logScoreEvent(initEvent, upload.destination, upload.size, code, cancelled ? 1 : 0);
    }

    /**
     * hasRescue is 1 when a non-empty rescue path came with the start intent.
     */
    private void reportInit(UploadItem upload, String rescuePath, String initMethod) {
        String initEvent = upload.overlay ? "upload_overlay_init" : (upload.fileType == 1 ? "upload_photo_init" : "upload_video_init");
        int hasRescue = (rescuePath != null && rescuePath.length() > 0) ? 1 : 0;
        Analytics.logItemEvent(initEvent, initMethod, upload.destination, upload.size, upload.gps, hasRescue);
    }

    private void reportSuccess(UploadItem upload) {
        String initEvent = upload.overlay ? "upload_overlay_success" : (upload.fileType == 1 ? "upload_photo_success" : "upload_video_success");
        Analytics.logSuccessEvent(initEvent, upload.destination, upload.size, upload.gps);
    }

    /**
     * Handles the stop-retries action. It resets pending uploads in the database, cleans the
     * Upload folder, and stops only after that task finishes, without scheduling a restart.
     */
    private void cancelAllUploads() {
        AppUtils.log("cancelAllUploads");
        database.resetPendingUploads();

        CleanFolderAsync task = new CleanFolderAsync();
        task.setOnFinished(new CleanFolderAsync.OnTaskFinished() {
            @Override
            public void onFinish() {
                UploadService.this.stopSelf();
            }
        });
        task.execute("Upload");
    }

    /**
     * Removes a sent video part from the Upload folder; a missing folder is logged and a missing
     * part is ignored.
     */
    private void deleteVideoPart(String filePath) {
        if (uploadFolder == null) {
            AppUtils.log("upload folder null for deleteVideoPart: " + filePath);
            return;
        }
        StorageManager storageManager = StorageManager.getInstance();
        DocumentFile partFile = storageManager.findChild(uploadFolder, filePath);
        if (partFile != null)
            partFile.delete();
    }

    /**
     * Stores the result code in the database and broadcasts it. For cloud results with an uploader
     * present, the code is also handed to the uploader: 0 for result 0, -2 for results 2 and 3,
     * and -1 for anything else.
     */
    private void finalizeUpload(long id, String filePath, int resultCode, boolean isCloud) {
        AppUtils.log("finalizeUpload: " + id + ", " + resultCode + ", " + filePath);
        database.updateUploadCode(id, resultCode);

        if (isCloud && cloudUploader != null) {
            int code = 0;
            switch (resultCode) {
                case 0:
                    code = 0;
                    break;
                case 2:
                case 3:
                    code = -2;
                    break;
                default:
                    code = -1;
                    break;
            }
            cloudUploader.getUploader().setStatusCode(code);
        }
        broadcastStatus(filePath, resultCode);
    }

    /**
     * Ends the whole run with one error code. Only the first call per instance does the work,
     * because of errorHandled, but every call sets finished so no further part is started. Queued
     * items are marked with the code (overlays excepted) and reported to analytics, the delay
     * counters are reset, and the service stops with a restart scheduled; for non-photo items with
     * retryUpload, the Upload folder is cleaned first.
     */
    private void finalizeUploadError(int errorCode, boolean retryUpload) {
        finished = true;
        if (errorHandled) {
            return;
        } else {
            errorHandled = true;
        }
        if (currentUpload == null) return;

        AppUtils.log("finalizeUploadError: " + errorCode);

        if (!currentUpload.overlay)
            finalizeUpload(currentUpload.id, currentUpload.filePath, errorCode, true);

        reportError(currentUpload, errorCode, false);

        // The current item is still in the list, so its database write is skipped here after being
        // done above.
        for (UploadItem upload : uploads) {
            if (!upload.overlay && upload.id != currentUpload.id)
                finalizeUpload(upload.id, upload.filePath, errorCode, false);
            reportError(upload, errorCode, true);
        }

        uploadDelay = 1000;
        retryCount = 0;

        if (retryUpload && currentUpload.fileType != 1) {
            // 1. wipe out upload folder
            // 2. shut down upload thread
            // 3. schedule reup
            CleanFolderAsync task = new CleanFolderAsync();
            task.setOnFinished(new CleanFolderAsync.OnTaskFinished() {
                @Override
                public void onFinish() {
                    // Stop service
                    stopWithRestartLater();
                }
            });
            task.execute("Upload");
        } else {
            stopWithRestartLater();
        }
    }

    /**
     * Called after the last part of the current item. It drops the item and starts the next one
     * with partIndex 1, or, when the queue is empty, replaces the progress notification with a
     * completion notice and stops. A restart is scheduled only if the database still holds failed
     * uploads; otherwise any scheduled restart is cancelled.
     */
    private void finalizeUploadSuccess() {
        AppUtils.log("finalizeUploadSuccess");
        reportSuccess(currentUpload);
        uploads.remove(currentUpload);
        uploadDelay = 1000;
        retryCount = 0;

        Iterator<UploadItem> iterator = uploads.iterator();
        if (iterator.hasNext()) {
            // The finished item's size moves into extraBytes because it is no longer in uploads,
            // which keeps it counted on both sides of the progress percentage.
            extraBytes += currentUpload.size;
            currentUpload = iterator.next();
            partIndex = 1;
            partBytes = 0;
            lastErrorCode = 0;

            initiateUpload();
            notificationManager.notify(102, buildProgressNotification(true));
        } else {
            notificationManager.cancel(102);
            notificationManager.notify(101, buildNotification(StringIds.uploadCompleteText, DrawableIds.doneIcon, false));
            finished = true;

            if (database.hasFailedUploads()) {
                AppUtils.log("found previous upload attempts");
                ForegroundKeeper.scheduleRestart();
            } else {
                AppUtils.log("found no previous upload attempts");
                ForegroundKeeper.cancelRestart();
            }

            stopSelf();
        }
    }

    /**
     * Maps the start method to the value stored in uploadInit: manual 1, auto 2, remote_manager 3,
     * any other value 4. onStartCommand calls it only for methods other than resume.
     */
    private int uploadMethodCode(String initMethod) {
        if (initMethod.equals("manual")) {
            return 1;
        } else if (initMethod.equals("auto")) {
            return 2;
        } else if (initMethod.equals("remote_manager")) {
            return 3;
        } else {
            return 4;
        }
    }

    //////////////////////
    // STATUS NOTIFICATIONS
    //////////////////////

    private Notification buildNotification(int phrase, int icon, boolean addAction) {
        // Builds a one-off result notification that opens Voyager when tapped, optionally with a
        // stop action that sends stop_retries to this service. Building it also calls
        // stopForeground and cancels all notifications, so showing a result removes the progress
        // notification and takes the service out of the foreground.
        String title = !TextUtils.isEmpty(summary) ? summary : getString(StringIds.uploadTitle);
        CharSequence contentText = getText(phrase);
        AppUtils.log("UploadService getNotification: " + contentText);

        stopForeground(true);
        notificationManager.cancelAll();

        // Make a pending intent such that when the user taps on the
        // notification, the user is brought back to Voyager
        PendingIntent pIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pIntent = PendingIntent.getActivity(this, 0, new Intent(this, Voyager.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pIntent = PendingIntent.getActivity(this, 0, new Intent(this, Voyager.class),
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "NOTIF_CHANNEL_UPLOAD")
                .setContentTitle(title)
                .setTicker(title + " - " + getText(phrase))
                .setContentText(contentText)
                .setSmallIcon(icon)
                .setContentIntent(pIntent)
                .setOngoing(false)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        if (addAction) {
            // allow cancel retries
            Intent stopIntent = new Intent(this, UploadService.class);
            stopIntent.setAction("com.taldevio.upload.action.stop_retries");
            PendingIntent stopPending;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                stopPending = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                stopPending = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            builder.addAction(DrawableIds.stopIcon, getText(StringIds.stopLabel), stopPending);
        }

        Notification notification = builder.build();

        // The upload channel is created on first use. Here it gets default importance, while
        // buildProgressNotification uses high importance, so whichever runs first sets the
        // channel's importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = app.notificationManager;

            if (notificationManager != null && notificationManager.getNotificationChannel("NOTIF_CHANNEL_UPLOAD") == null) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;

                NotificationChannel notificationChannel = new NotificationChannel("NOTIF_CHANNEL_UPLOAD", getString(StringIds.uploadTitle), importance);
                app.notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        return notification;
    }

    /**
     * Builds the ongoing progress notification with a pause-or-resume action and a stop action,
     * each sending an intent back to onStartCommand. With update true it does not alert again and
     * omits the ticker.
     */
    private Notification buildProgressNotification(boolean update) {
        PendingIntent pIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pIntent = PendingIntent.getActivity(this, 0, new Intent(),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pIntent = PendingIntent.getActivity(this, 0, new Intent(),
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Percent is the bytes of finished items plus the estimated bytes of the current item,
        // over the bytes of finished and queued items. With extraBytes 0, one queued item of
        // 20000000 bytes and partBytes 5242880, 100 * 5242880 / 20000000 is 26 in long division.
        long totalBytes = extraBytes;
        for (UploadItem u : uploads) {
            totalBytes += u.size;
        }
        long currentBytes = partBytes + extraBytes;
        int percent = (totalBytes == 0 ? 0 : Math.round(100 * currentBytes / totalBytes));
        // partBytes is estimated from the part count, so it can exceed the real size. The value is
        // capped at 100, and at 100 the remaining count shows 0 and the progress bar is removed.
        if (percent > 100) percent = 100;
        int uploadsRemaining = (percent == 100 ? 0 : uploads.size());
        String percentText = percent + "%";

        CharSequence contentText;
        CharSequence action;
        int actionLabelIcon;
        int notifIcon;
        String nextAction;

        String title = buildSummary();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "NOTIF_CHANNEL_UPLOAD");
        if (!update)
            builder.setTicker(title + " - " + percentText);

        if (percent < 100) {
            builder.setProgress(100, percent, false);
        } else {
            builder.setProgress(0, 0, false);
        }

        // The action offered is the opposite of the current state: a paused upload shows resume
        // and a running one shows pause.
        if (paused) {
            // Resume action
            contentText = getText(StringIds.pausedStatusText);
            action = getText(StringIds.resumeAction);
            actionLabelIcon = DrawableIds.uploadIcon;
            notifIcon = DrawableIds.pauseIcon;
            nextAction = "com.taldevio.upload.action.resume";
        } else {
            // Pause action
            contentText = MessageFormat.format(getString(StringIds.uploadProgressFormat), percentText, uploadsRemaining);
            action = getText(StringIds.pauseAction);
            actionLabelIcon = DrawableIds.pauseIcon;
            notifIcon = DrawableIds.uploadIcon;
            nextAction = "com.taldevio.upload.action.pause";
        }

        // add pause/resume action
        Intent intent = new Intent(this, UploadService.class);
        intent.setAction(nextAction);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        builder.addAction(actionLabelIcon, action, pendingIntent);

        // add stop action
        intent = new Intent(this, UploadService.class);
        intent.setAction("com.taldevio.upload.action.stop");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        builder.addAction(DrawableIds.stopIcon, getText(StringIds.stopLabel), pendingIntent);

        builder.setContentTitle(title)
                .setContentText(contentText)
                .setSmallIcon(notifIcon)
                .setContentIntent(pIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(update)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        Notification notification = builder.build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = app.notificationManager;

            if (notificationManager != null && notificationManager.getNotificationChannel("NOTIF_CHANNEL_UPLOAD") == null) {
                int importance = NotificationManager.IMPORTANCE_HIGH;

                NotificationChannel notificationChannel = new NotificationChannel("NOTIF_CHANNEL_UPLOAD", getString(StringIds.uploadTitle), importance);
                app.notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        return notification;
    }


    /**
     * Listener callback when a task has sent the current part. Video parts are deleted once sent;
     * then the next part is requested, or after the last part the item is either deleted with its
     * record or marked with result 0, and the queue moves on. If finished was set in the meantime,
     * for example by a stop, the run ends with code 3 instead.
     */
    @Override
    public void onFinish() {
        if (currentUpload.fileType != 1) {
            deleteVideoPart(currentUpload.partPrefix + partIndex);
        }

        if (!finished) {
            notificationManager.notify(102, buildProgressNotification(true));

            if (partIndex < totalParts) {
                partIndex++;
                // Estimated bytes sent before the new part; moving to part 2 gives 5242880.
                partBytes = (partIndex - 1) * 5242880L;
                uploadPart(currentUpload.partPrefix + partIndex);
            } else {
                // Deleting the record and files takes the place of the result broadcast; the
                // file_totals broadcast tells receivers that file counts changed.
                if (currentUpload.deleteLocal) {
                    // delete all in group and broadcast
                    MediaFiles.deleteRecordAndFiles(currentUpload.id, this);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("localbroadcast.file_totals"));

                } else {
                    // broadcast status change
                    if (!currentUpload.overlay)
                        finalizeUpload(currentUpload.id, currentUpload.filePath, 0, true);
                }

                finalizeUploadSuccess();
            }
        } else {
            finalizeUploadError(3, true);
        }
    }

    /**
     * Listener callback carrying a status code. -1 ends the run with a failed notification and
     * code -1, -3 restarts the item from part 1, and any other value sends the current part again.
     */
    @Override
    public void onProgress(int progress) {
        AppUtils.log("onUploadCloudError: " + progress + ", " + currentUpload.partPrefix + partIndex);

        boolean error = false;
        switch (progress) {
            case -1:
                error = true;
                break;
            case -3:
                // restart from the first part
                partIndex = 1;
                partBytes = 0;
                break;
        }

        if (error) {
            // show notification
            notificationManager.notify(101, buildNotification(StringIds.uploadFailedText, DrawableIds.errorIcon, true));
            finalizeUploadError(-1, true);
        } else {
            uploadPart(currentUpload.partPrefix + partIndex);
        }
    }

    /**
     * Listener callback for a failed part. On a multi-part item, codes 1 to 9 retry the same part,
     * and for tracking the code is kept for the next task. Otherwise codes of 10 and above become
     * -1, -3 and -2 get their own message, and the run ends with that code; with totalParts 1,
     * even codes 1 to 9 end the run.
     */
    @Override
    public void onError(int errorCode) {
        if (totalParts == 1) {
            AppUtils.log("onUploadError: " + errorCode + ", " + currentUpload.fileName);
        } else {
            AppUtils.log("onUploadError: " + errorCode + ", " + currentUpload.partPrefix + partIndex);
            if (errorCode > 0 && errorCode < 10) {
                if (currentUpload.destination.equals("tracking"))
                    lastErrorCode = errorCode;

                uploadPart(currentUpload.partPrefix + partIndex);
                return;
            }
        }

        if (errorCode >= 10) {
            errorCode = -1;
        }

        int resultTextId = StringIds.uploadFailedText;
        switch (errorCode) {
            case -3:
                resultTextId = StringIds.cloudAuthErrorText;
                break;
            case -2:
                resultTextId = StringIds.serverBusyErrorText;
                break;
        }

        // show notification
        notificationManager.notify(101, buildNotification(resultTextId, DrawableIds.errorIcon, true));

        finalizeUploadError(errorCode, true);
    }


    /////////////////////////////////
    // web socket service connection
    /////////////////////////////////

    private final ServiceConnection websocketConnection = new ServiceConnection() {
        // Once bound, the websocket service is put in the foreground with the same id 102
        // notification, provided startForegroundUpload has already built it.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            AppUtils.log("websocket service connected in upload service");
            websocketService = ((WebsocketService.WebsocketBinder) service).getService();
            if (foregroundNotification != null) {
                AppUtils.log("elevating websocket service in upload service");
                websocketService.startForeground(102, foregroundNotification);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            AppUtils.log("websocket service disconnected in upload service");
            websocketService = null;
        }
    };

    ///////////////////////////////////
    // Required service overrides
    ///////////////////////////////////
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Copies the logging and card path preferences into Voyager's static fields, finds the Upload
     * folder, and registers the stop receiver. Cancelling all notifications clears any result or
     * progress notification left from an earlier run.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.logDebug("UploadService onCreate");
        instance = this;
        app = (DRApp) this.getApplication();
        database = VoyagerDatabase.getInstance(UploadService.this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Voyager.defaultLogging = prefs.getString("logging", Voyager.defaultLoggingLevel);
        Voyager.cardPath = prefs.getString("card_path", Voyager.defaultCardPath);

        // prepare for error logging
        LogFileWriter.getInstance().init(this);
        uploadFolder = StorageManager.getInstance().getStorageRoot().findFile("Upload");
        uploads = new ArrayList<>();

        // Listen for stop notification
        LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver, new IntentFilter("localbroadcast.stop_app"));
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // cancel all notifications
        notificationManager.cancelAll();
    }

    /**
     * Clears the instance and the pause state and sets finished, so a late onFinish does not start
     * another part. The websocket service is taken out of the foreground and unbound, and it is
     * also stopped only when Voyager's main thread is absent or no longer alive.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AppUtils.log("UploadService onDestroy");
        instance = null;
        finished = true;
        paused = false;
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();
        }
        stopForeground(true);
        notificationManager.cancel(102);

        if (websocketService != null) {
            AppUtils.log("unbind websocket service from upload service");
            websocketService.stopForeground(true);

            try {
                this.unbindService(websocketConnection);
            } catch (IllegalArgumentException e) {
                AppUtils.log("tried unbinding, but service was not registered");
            }
            Thread mainThread = Voyager.mainThread;
            if (mainThread == null || !mainThread.isAlive()) {
                AppUtils.log("stopping WebsocketService from upload service");
                stopService(new Intent(this, WebsocketService.class));
            }
        }
    }

    /**
     * Handles the notification actions pause, resume, stop and stop_retries; any other intent asks
     * to queue one file, as built by createUploadIntent. Every path returns START_NOT_STICKY, so
     * the system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return START_NOT_STICKY;

        String action = intent.getAction();

        // Pausing only sets the flag: a part already running still finishes, and the next
        // uploadPart call stores its name in pendingPath.
        if ("com.taldevio.upload.action.pause".equals(action)) {
            AppUtils.log("upload action=pause");
            paused = true;
            pendingPath = null;
            notificationManager.notify(102, buildProgressNotification(true));
            return START_NOT_STICKY;
        }

        if ("com.taldevio.upload.action.resume".equals(action)) {
            AppUtils.log("upload action=resume");
            paused = false;
            notificationManager.notify(102, buildProgressNotification(true));
            if (pendingPath != null) {
                uploadPart(pendingPath);
            }
            return START_NOT_STICKY;
        }

        // Stop asks for confirmation first; a SecurityException from the close-system-dialogs
        // broadcast is caught so the dialog still shows.
        if ("com.taldevio.upload.action.stop".equals(action)) {
            AppUtils.log("upload action=stop");
            try {
                this.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            } catch (SecurityException e) {
                e.printStackTrace();
            }

            // A confirmed stop ends the run with code 3 and schedules a restart, cleaning the
            // folder first for video items; declining leaves the upload running.
            ConfirmDialog dialog = new ConfirmDialog(this, true);
            dialog.setCallbacks(true, new ConfirmDialog.ConfirmListener() {
                @Override
                public void onPositive() {
                    AppUtils.log("upload action=stop positive btn");
                    // Cancel all uploads
                    finalizeUploadError(3, true);

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(DRApp.appContext(), StringIds.uploadStoppedText, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                @Override
                public void onNegative() {
                    AppUtils.log("upload action=stop negative btn");
                    // Do nothing
                }

                @Override
                public void onNeutral() {
                }
            });
            dialog.show(StringIds.stopLabel, StringIds.stopConfirmMessage, StringIds.yesLabel, StringIds.noLabel, -1);

            return START_NOT_STICKY;
        }

        // Comes from the stop action on result notifications and cancels pending uploads without
        // scheduling a restart.
        if ("com.taldevio.upload.action.stop_retries".equals(action)) {
            AppUtils.log("upload action=stop_retries");
            // Cancel all retries
            cancelAllUploads();

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(DRApp.appContext(), StringIds.uploadStoppedText, Toast.LENGTH_LONG).show();
                }
            });
            return START_NOT_STICKY;
        }

        long id = intent.getLongExtra("id", 0);
        String filePath = intent.getStringExtra("file_path");
        String rescuePath = intent.getStringExtra("rescue_path");
        boolean overlay = intent.getBooleanExtra("overlays", false);
        String destination = intent.getStringExtra("destination");
        String initMethod = intent.getStringExtra("init_method");
        // partIndex is seeded from uploaded_parts only while it is 0, so it starts one past the
        // parts already sent: uploaded_parts 2 gives part 3. Later intents in the same run keep
        // the current index but still recompute partBytes from it.
        if (partIndex == 0) {
            partIndex = intent.getIntExtra("uploaded_parts", 0) + 1;
        }
        partBytes = (partIndex - 1) * 5242880L;

        AppUtils.logDebug("UploadService: " + filePath + ", " + partIndex);

        if (filePath == null) {
            // Do nothing
            return START_NOT_STICKY;
        }

        // update upload method in db
        if (!initMethod.equals("resume")) {
            // Resume starts keep the method and destination already stored for the file.
            database.updateLongColumn("files", "fileId", id, "uploadInit", uploadMethodCode(initMethod));
            database.updateStringColumn("files", "fileId", id, "uploadDest", destination);
        }

        String destPath;
        // Check if rescueFile exists
        if (rescuePath == null || rescuePath.length() == 0) {
            // Without a rescue path the file is used as given; otherwise the path returned by
            // moveRecordedFile is used, and an empty result skips queueing below.
            destPath = filePath;
        } else {
            // Attempt to rescue the interrupted recording
            destPath = MediaFiles.moveRecordedFile(id, rescuePath, true, this);
        }

        // Auto and resume starts are refused here when the network setting forbids uploading. The
        // file is marked with code 8 unless it is an overlay, a network-blocked notification is
        // shown, and failAndStop stops the service with a restart scheduled. Photos are recognised
        // here by the jpg extension rather than by fileType.
        if (initMethod.equals("auto") || initMethod.equals("resume")) {
            String ext = MediaFiles.getExtension(destPath);
            String requested_network = ext.equals("jpg") ? prefs.getString("photo_upload_network", Voyager.defaultPhotoDataSource) : prefs.getString("video_upload_network", Voyager.defaultDataSource);
            boolean hasInsufficientNetwork = !UploadHelper.canUseNetwork(requested_network);
            if (hasInsufficientNetwork) {
                AppUtils.logDebug("upload failed because of network type: " + requested_network);
                if (!overlay)
                    finalizeUpload(id, destPath, 8, false);
                // show notification
                notificationManager.notify(101, buildNotification(StringIds.networkBlockedText, DrawableIds.errorIcon, true));
                // upload failure handling here
                finished = true;
                failAndStop();
                return START_NOT_STICKY;
            }
        }

        if (!destPath.equals("")) {
            // Add new upload to upload list
            UploadItem item = new UploadItem(this, id, destPath, overlay, initMethod, destination);
            // Check if upload already added to list
            if (!uploads.contains(item)) {
                // Reported only for items not already queued, so a repeated intent adds no second
                // init event.
                reportInit(item, rescuePath, initMethod);

                uploads.add(item);
                // Only the first queued item starts the foreground work; later ones join the
                // queue, refresh the notification, and are picked up by finalizeUploadSuccess.
                if (uploads.size() == 1) {
                    currentUpload = item;
                    startForegroundUpload();
                } else {
                    notificationManager.notify(102, buildProgressNotification(false));
                }
            }
        }

        return START_NOT_STICKY;
    }
}
