/*
 * Fans out one LocationLookupThread per cursor row, handing each the row's fileId, filePath and
 * fileName, so the lookups run concurrently rather than one after another. This thread takes over
 * the cursor and closes it once every row has been visited.
 */
package app.storage;

import android.content.Context;
import android.database.Cursor;

import app.util.AppUtils;

public class LocationLoopThread extends Thread {
    private final Context context;
    private final Cursor cursor;

    public LocationLoopThread(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;

        start();
    }

    @Override
    public void run() {
        if (cursor == null) {
            return;
        }
        if (cursor.moveToFirst()) {
            do {
                try {
                    long fileId = cursor.getLong(cursor.getColumnIndex("fileId"));
                    String filePath = cursor.getString(cursor.getColumnIndex("filePath"));
                    String fileName = cursor.getString(cursor.getColumnIndex("fileName"));
                    LocationLookupThread locationThread = new LocationLookupThread(context, fileId, filePath, fileName);
                } catch(IllegalStateException e) {
                    AppUtils.log("LocationLoopThread exception: " + e.getMessage());
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }
}
