/*
 * Frees photo storage in the background according to the user's settings: by space, by count, or
 * both. The constructor reads the preferences and the size of the latest photo, then starts the
 * thread. run first deletes the oldest photos one at a time while needsCleanup reports too little
 * room. It then deletes the count overshoot in one batch. Both passes increment the same
 * retryCount, which caps the recursive space deletions at maxRetries.
 */
package app.storage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.taldevio.activities.Voyager;

import app.util.AppUtils;
import app.util.MediaFiles;
import app.util.UiHelper;
import app.util.VoyagerDatabase;

public class PhotoCleanupThread extends Thread {
    private final Context context;
    private final Handler handler;
    private VoyagerDatabase database;
    private SharedPreferences prefs;
    private int storageLimit;
    private boolean deleteOld;
    private int photoSize;
    private int retryCount = 0;
    private static int maxRetries = 50;

    public PhotoCleanupThread(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;

        database = VoyagerDatabase.getInstance(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        deleteOld = prefs.getBoolean("delete_old_photo", Voyager.defaultDeleteOldPhoto);
        storageLimit = prefs.getInt("storage_space_photo", Voyager.defaultStorageSpacePhoto);
        // A stored -1 is replaced by 999 * 1024 = 1022976, in the same MB units that needsCleanup
        // subtracts the summed photo size from.
        if (storageLimit == -1) {
            storageLimit = 999 * 1024;
        }
        photoSize = database.latestFileSizeMb(1);

        start();
    }

    private boolean needsCleanup() {
        int total = (int) database.sumFileSizeInUnits(Voyager.cardPath, 1, "MB");
        int freeDR = storageLimit - total;
        int freeCard = MediaFiles.getUsableSpaceMb(Voyager.cardPath);
        // When card space reads -1, only the configured limit counts. Otherwise the smaller of the
        // two free amounts is used.
        int free = (freeCard == -1) ? freeDR : Math.min(freeDR, freeCard);
        // Example: limit 1000, total 995, card 500 and photo size 8 give free = min(5, 500) = 5,
        // which is below 8, so cleanup is needed.
        boolean needed = (freeCard > -1 && freeCard <= photoSize) || (free < 0 || free < photoSize);
        AppUtils.log("cleanupThreadPhoto: totalSize=" + total + ", freeDR=" + freeDR + ", freeCard=" + freeCard +
                ", photoSize=" + photoSize + " => " + needed);
        return needed;
    }

    private void deleteOldest(boolean checkAfterward, int multi) {
        if (!deleteOld) {
            // With deleting old photos turned off, nothing is removed and message 106 goes to the
            // handler. This also ends the space pass.
            UiHelper.postToHandler(handler, 106, null);
            return;
        }
        Cursor cursor = database.queryFilesByTypeLimit(1, multi);
        if (cursor == null) {
            AppUtils.log("cleanupThreadPhoto fetchOldestFiles returned null");
        } else {
            if (cursor.moveToFirst()) {
                do {
                    MediaFiles.deleteRecordAndFiles(cursor.getLong(cursor.getColumnIndex("fileId")), context);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("localbroadcast.file_totals"));
        retryCount += 1;
        // retryCount is never reset during a run, so the space pass makes at most maxRetries (50)
        // deletion rounds.
        if (retryCount < maxRetries) {
            if (checkAfterward && needsCleanup()) {
                deleteOldest(checkAfterward, multi);
            }
        }
    }

    @Override
    public void run() {
        String storageLimitPhoto = prefs.getString("storage_limit_photo", Voyager.defaultStorageLimitPhoto);
        boolean limitIsSpace = storageLimitPhoto.equals("space") || storageLimitPhoto.equals("both");
        if (limitIsSpace && needsCleanup()) {
            // disk full
            deleteOldest(true, 1);
        }

        boolean limitIsNumber = storageLimitPhoto.equals("number") || storageLimitPhoto.equals("both");
        if (limitIsNumber) {
            // check database count only
            int limitNumber = Integer.parseInt(prefs.getString("storage_number_photo", Voyager.defaultStorageNumberPhoto));
            int dbCount = database.countFilesByType(1);
            int nr = limitNumber - dbCount;
            int files = 0;
            // Example: limit 100 with 103 photos gives nr -3 and deletes 3. Exactly 100 photos
            // gives nr 0 and deletes 1. With 90 photos, none are deleted.
            if (nr < 0) {
                files = Math.abs(nr);
            } else if (nr < 1) {
                files = 1;
            }
            AppUtils.log("cleanupThreadPhoto: number limit=" + limitNumber + ", db=" + dbCount + ", nr=" + nr + ", files=" + files +
                ", retry=" + retryCount);
            if (files > 0) {
                deleteOldest(false, files);
            }
        }
    }
}
