/*
 * Runs on its own thread, which the constructor starts, so the caller must pass a cursor it no
 * longer reads. Each row's path, length, speed, elevation, latitude, longitude and degree
 * sequences are passed unchanged to a new SubtitleWriter, with false as its last argument.
 */
package app.storage;

import android.content.Context;
import android.database.Cursor;

import app.util.AppUtils;
import app.util.MediaFiles;

/**
 * Starts one SubtitleWriter per cursor row, writing a .srt next to each video. This thread owns
 * and closes the cursor.
 */
public class SrtBuilderThread extends Thread {
    private final Context context;
    private final Cursor cursor;

    public SrtBuilderThread(Context context, Cursor cursor) {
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
                    // The subtitle path is the row's folder, a slash, the file name after
                    // MediaFiles.stripExtension, and ".srt". The file is therefore placed in the
                    // same folder as its video.
                    String srtFile = cursor.getString(cursor.getColumnIndex("filePath")) + "/" +
                            MediaFiles.stripExtension(cursor.getString(cursor.getColumnIndex("fileName"))) +
                            ".srt";
                    int length = cursor.getInt(cursor.getColumnIndex("length"));
                    String speedSeq = cursor.getString(cursor.getColumnIndex("speedSeq"));
                    String elevSeq = cursor.getString(cursor.getColumnIndex("elevSeq"));
                    String latSeq = cursor.getString(cursor.getColumnIndex("latSeq"));
                    String lonSeq = cursor.getString(cursor.getColumnIndex("lonSeq"));
                    String degreeSeq = cursor.getString(cursor.getColumnIndex("degreeSeq"));
                    SubtitleWriter exportThread = new SubtitleWriter(context, srtFile, fileId, length,
                            speedSeq, elevSeq, latSeq, lonSeq, degreeSeq, false);
                } catch(IllegalStateException e) {
                    // A row whose read throws IllegalStateException is logged and skipped, and
                    // later rows still get their subtitle writers.
                    AppUtils.log("LocationLoopThread exception: " + e.getMessage());
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }
}
