/*
 * Deletes every file record, together with its files, that the database returns for one folder and
 * filter, on a background thread, then broadcasts a request to refresh file totals. The
 * constructor stores its arguments and starts the thread itself, so callers only construct it.
 */
package app.storage;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.AppUtils;
import app.util.MediaFiles;
import app.util.VoyagerDatabase;

public class FileDeleteThread extends Thread {
    Context context;
    String folderId;
    int filter;

    public FileDeleteThread(Context context, String folderId, int filter) {
        this.context = context;
        this.folderId = folderId;
        this.filter = filter;
        start();
    }

    @Override
    public void run() {
        String filterString = "files_all";
        // Filter 12 selects "files_upload" and 11 selects "files_nobm"; any other value keeps
        // "files_all".
        switch (filter) {
            case 12:
                filterString = "files_upload";
                break;
            case 11:
                filterString = "files_nobm";
                break;
        }
        Cursor cursor = VoyagerDatabase.getInstance(context).queryFilesByPathAndFilter(folderId, filterString, 0L);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // An exception stops the loop at the failing row. Rows already deleted stay
                // deleted, and the totals broadcast is still sent.
                try {
                    do {
                        MediaFiles.deleteRecordAndFiles(cursor.getLong(cursor.getColumnIndex("fileId")), context);
                    } while (cursor.moveToNext());
                } catch (Exception e) {
                    AppUtils.log("delete thread exception: " + e.getMessage());
                    e.printStackTrace();
                }
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("localbroadcast.file_totals"));
            }
            cursor.close();
        }
    }
}
