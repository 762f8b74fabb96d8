/*
 * Deletes, on its own thread, the files in one folder that match a selection chosen by comingFrom.
 * Each row from Voyager.mDbAdapter.fetchFiles is passed with its id and full path to
 * Helper.deleteFile, and the constructor starts the thread itself.
 */
package com.taldevio.v;

import android.content.Context;
import android.database.Cursor;

import com.nullwire.trace.ExceptionHandler;

class DeleteThread extends Thread {
	Context mContext;
	String delFolderPath;
	int    delComingFrom;
	
	DeleteThread(Context context, String folderPath, int comingFrom) {
		mContext = context;
		delFolderPath = folderPath;
		delComingFrom = comingFrom;

		ExceptionHandler.register(mContext, "http://crashreports.example/trace/crashtrace.php");
		start();
	}					

	public void run() {
		String fileSel;
    	// 9 limits deletion to unbookmarked files and 10 to files with uploadCode 0, while any
    	// other value gives "files_all", which getWhereSel treats as every file.
    	switch(delComingFrom) {    	
		    case 9: fileSel="files_nobm"; break;
		    case 10: fileSel="files_upload"; break;
	    	default: fileSel="files_all"; 
	    }
    	// The cursor starts before its first row, so moveToNext visits each one.
    	Cursor dbCursor = Voyager.mDbAdapter.fetchFiles(delFolderPath, fileSel, 0);

    	while (dbCursor != null && dbCursor.moveToNext()) {
			long fileId = dbCursor.getLong(dbCursor.getColumnIndex(DbAdapter.KEY_FILEID));
			
			String fileNamePath = dbCursor.getString(dbCursor.getColumnIndex(DbAdapter.KEY_FILEPATH)) + "/" + 
				dbCursor.getString(dbCursor.getColumnIndex(DbAdapter.KEY_FILENAME));

			Helper.deleteFile(fileId, fileNamePath);
    	}
		if (dbCursor != null) dbCursor.close();
	}
}
