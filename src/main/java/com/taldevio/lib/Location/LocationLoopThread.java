/*
 * Reads each row of the given cursor on its own thread and starts one location lookup thread per
 * row, passing that row's fileId and fileName. The cursor is closed once every row has been read.
 */
package com.taldevio.lib.Location;

import android.content.Context;
import android.database.Cursor;

import com.nullwire.trace.ExceptionHandler;

public class LocationLoopThread extends Thread
{
	Context mContext;
	Cursor dbCursor;

	public LocationLoopThread(Context context, Cursor c) {
		mContext = context;
		dbCursor = c;
		ExceptionHandler.register(mContext, "http://crashreports.example/crashtrace.php");
		// The constructor starts the thread, so constructing it is enough to run it.
		start();
	}

	@Override
	public void run() {
		long fileId;
		String fileName;
		while (dbCursor != null && dbCursor.moveToNext()) {
			// get file name
			fileId = dbCursor.getLong(dbCursor.getColumnIndex("fileId"));
			fileName = dbCursor.getString(dbCursor.getColumnIndex("fileName"));
			// lookup location in background
			new LocationThread(mContext, fileId, fileName);
		}
		if (dbCursor != null)
			dbCursor.close();
	}

}
