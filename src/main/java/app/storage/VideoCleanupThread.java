/*
 * Frees video storage in the background and then tidies the storage folders. The constructor reads
 * the preferences, converts the configured clip length from seconds to whole minutes, and starts
 * the thread. run first deletes the oldest videos one at a time while the free space, counted in
 * recording minutes, is too low. It then deletes enough videos to meet the duration limit. Next it
 * removes empty folders that are not the app's own and media files that have no database record.
 * Finally it notifies the server when the purchase_notify preference exists.
 */
package app.storage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.taldevio.activities.Voyager;

import app.camera.CaptureController;
import app.util.AppUtils;
import app.util.MediaFiles;
import app.util.ServerSync;
import app.util.StorageManager;
import app.util.UiHelper;
import app.util.VoyagerDatabase;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class VideoCleanupThread extends Thread {
    private final Context context;
    private final Handler handler;
    private VoyagerDatabase database;
    private SharedPreferences prefs;
    private int storageLimit;
    private boolean deleteOld;
    private int minutesPerFile;
    private int retryCount = 0;
    private static int maxRetries = 50;

    public VideoCleanupThread(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;

        database = VoyagerDatabase.getInstance(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        deleteOld = prefs.getBoolean("delete_old_video", Voyager.defaultDeleteOldVideo);
        storageLimit = prefs.getInt("storage_space_video", Voyager.defaultStorageSpace);
        // A stored -1 becomes 999 * 1024 = 1022976 MB, which needsCleanup compares against the
        // summed video size.
        if (storageLimit == -1) {
            storageLimit = 999 * 1024;
        }

        String currentTimeString = prefs.getString("video_length", Voyager.defaultVideoLength);
        try {
            // Seconds are rounded up to whole minutes: "90" gives 2 and "60" gives 1. A value that
            // is not a number falls back to 1.
            int sec = (int) Math.ceil(Double.parseDouble(currentTimeString) / 60.0);
            minutesPerFile = sec;
        } catch (NumberFormatException e) {
            minutesPerFile = 1;
        }

        start();
    }

    private boolean needsCleanup() {
        // disk full
        int total = (int) database.sumFileSizeInUnits(Voyager.cardPath, 3, "MB");
        // Because free / minPerMb yields minutes, this value acts as megabytes per recorded
        // minute.
        int minPerMb = database.latestRecordingMinutesPerMb();
        int freeDR = storageLimit - total;
        int freeCard = MediaFiles.getUsableSpaceMb(Voyager.cardPath);
        int free = (freeCard == -1) ? freeDR : Math.min(freeDR, freeCard);
        int freeMin = (int) Math.ceil((double)free / (double)minPerMb);
        // Example: free 300 MB at 60 MB per minute leaves 5 minutes, so no cleanup is needed. The
        // exception is a card holding at most minutesPerFile * 60 MB, which is 120 for 2-minute
        // clips.
        boolean needed = (freeCard > -1 && freeCard <= minutesPerFile * minPerMb) ||
            (freeMin < 1 || free < 0);
        AppUtils.log("cleanupThreadVideo: total=" + total + ", freeDR=" + freeDR + ", freeCard=" + freeCard +
                ", minSize=" + minPerMb + ", remainingMin=" + freeMin + " => " + needed + ", retry=" + retryCount);

        return needed;
    }

    private void deleteOldest(boolean checkAfterward, int multi) {
        // With deleting old videos turned off, nothing is removed and message 105 goes to the
        // handler instead. This also ends the space pass.
        if (!deleteOld) {
            UiHelper.postToHandler(handler, 105, null);
            return;
        }
        Cursor cursor = database.queryFilesByTypeLimit(3, multi);
        boolean deleted = false;
        boolean failed = false;
        // remaining drops by one per returned row, so a cursor with fewer rows than multi leaves
        // it above zero.
        int remaining = multi;
        if (cursor == null) {
            AppUtils.log("cleanupThreadVideo fetchOldestFiles returned null");
            failed = true;
        } else {
            if (cursor.moveToFirst()) {
                do {
                    boolean ok = MediaFiles.deleteRecordAndFiles(cursor.getLong(cursor.getColumnIndex("fileId")), context);
                    if (ok)
                        deleted = true;
                    remaining -= 1;
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // Message 107 is posted when the cursor is null, or when fewer rows than requested came
        // back and none of them was deleted.
        if (remaining > 0) {
            AppUtils.log("cleanupThreadVideo remaining: " + remaining);
            if (!deleted)
                failed = true;
        }

        if (failed) {
            UiHelper.postToHandler(handler, 107, null);
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("localbroadcast.file_totals"));

        retryCount += 1;
        // retryCount is never reset and also counts the duration pass, so the space pass makes at
        // most maxRetries (50) deletion rounds.
        if (retryCount < maxRetries) {
            if (checkAfterward && needsCleanup()) {
                deleteOldest(checkAfterward, multi);
            }
        }
    }

    @Override
    public void run() {
        String videoStorageLimit = prefs.getString("storage_limit_video", Voyager.defaultStorageLimitVideo);
        boolean limitIsSpace = videoStorageLimit.equals("space") || videoStorageLimit.equals("both");
        // The space pass asks for one file per round and checks the space again after each
        // deletion.
        if (limitIsSpace && needsCleanup()) {
            // disk full
            deleteOldest(true, 1);
        }

        boolean limitIsDuration = videoStorageLimit.equals("duration") || videoStorageLimit.equals("both");
        if (limitIsDuration) {
            // check database duration only
            int limitDuration = Integer.parseInt(prefs.getString("storage_duration_video", Voyager.defaultStorageDurationVideo));
            int dbDuration = 0;

            long seconds = database.sumLengthByPathAndType(Voyager.cardPath, 3);
            // Stored lengths are summed in seconds and rounded up to whole minutes, so 3601 s
            // counts as 61.
            dbDuration = (int) Math.ceil((double)seconds / 60.0);

            int min = limitDuration - dbDuration;
            int files = 0;
            // Example: limit 60, 67 minutes stored and 2-minute clips give min -7 and delete 7 / 2
            // = 3 files. An overshoot smaller than one clip therefore deletes none. Exactly 60
            // minutes stored deletes 1.
            if (min < 0) {
                files = Math.abs(min) / minutesPerFile;
            } else if (min < 1) {
                files = 1;
            }

            AppUtils.log("cleanupThreadVideo: duration limit=" + limitDuration + ", db=" + dbDuration + ", min=" + min +
                    ", files=" + files);
            if (files > 0) {
                deleteOldest(false, files);
            }
        }

        // remove empty folders and media files without db entries
        StorageManager storageManager = StorageManager.getInstance();
        // Scans every subfolder of the storage root (the custom folder, else the card path),
        // skipping entries that are no folders. Any exception ends the scan and is only logged.
        DocumentFile rootf = storageManager.getStorageRoot();
        try {
            for (DocumentFile f : rootf.listFiles()) {
                if (f.isDirectory()) {
                    String currentFolder = f.getName();
                    DocumentFile[] folderFiles = f.listFiles();
                    if (folderFiles.length == 0) {
                        // empty folder; the app's own folders are never deleted
                        if (currentFolder.equals("Videos") || currentFolder.equals("Tempvideos") ||
                            currentFolder.equals("Photos") || currentFolder.equals("Upload") ||
                            currentFolder.equals("Conversions") || currentFolder.equals("Converted") ||
                            currentFolder.equals(CaptureController.tempVideoFolderName) || currentFolder.equals(CaptureController.photoFolderName)) {
                            AppUtils.log("cleanupThread empty folder skipped: " + currentFolder);
                        } else {
                            boolean ok = f.delete();         // delete the empty folder
                            if (!ok) {
                                AppUtils.log("cleanupThread empty folder NOT deleted: " + Voyager.cardPath + "/" + currentFolder);
                            } else {
                                AppUtils.log("cleanupThread empty folder deleted: " + Voyager.cardPath + "/" + currentFolder);
                            }
                        }
                    } else {
                        // Files inside Videos, Upload, Conversions and Converted are never treated
                        // as orphans. Files in every other folder, including Photos and
                        // Tempvideos, are checked.
                        if (!(currentFolder.equals("Videos") || currentFolder.equals("Upload") ||
                                currentFolder.equals("Conversions") || currentFolder.equals("Converted"))) {
                            for (DocumentFile folderFile : folderFiles) {
                                String currentFileName = folderFile.getName();
                                // An entry without a name is logged by its URI, when it has one,
                                // and left in place.
                                if (currentFileName == null) {
                                    if (folderFile.getUri() != null) {
                                        AppUtils.log("cleanupThread currentFileName null: " + folderFile.getUri().toString());
                                    }
                                    continue;
                                }
                                String ext = MediaFiles.getExtension(currentFileName);
                                // A file counts as an orphan when it is not .nomedia, not a
                                // subtitle, has no database entry with that name, and is not the
                                // current capture file. A subtitle file is only removed together
                                // with its media file.
                                if (!".nomedia".equals(currentFileName) &&
                                    !"srt".equals(ext) &&
                                    !database.existsFileName(currentFileName) &&
                                        !currentFileName.equals(CaptureController.videoFileName)) {
                                    boolean ok = folderFile.delete();        // delete the orphan media file
                                    if (!ok) {
                                        AppUtils.log("cleanupThread orphan file NOT deleted: " + Voyager.cardPath + "/" + currentFileName);
                                    } else {
                                        AppUtils.log("cleanupThread orphan file deleted: " + Voyager.cardPath + "/" + currentFileName);
                                    }
                                    // The subtitle name swaps the extension, so "clip.mp4" gives
                                    // "clip.srt". It is looked up and deleted even when deleting
                                    // the media file failed.
                                    String srtName = currentFileName.replace("." + ext, ".srt");
                                    DocumentFile srtFile = StorageManager.getInstance().findChild(f, srtName);
                                    if (srtFile != null)
                                        srtFile.delete();       // delete the matching srt file, if any
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.log("cleanupThread Exception: " + e.getMessage());
        }

        // The server is notified whenever the purchase_notify key exists, whatever its value, with
        // three empty arguments.
        if (prefs.contains("purchase_notify")) {
            ServerSync.notifyServer("", "", "");
        }
    }
}
