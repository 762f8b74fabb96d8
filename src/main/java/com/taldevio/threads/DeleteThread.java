/*
 * Deletes, on its own thread, every file the database lists for one folder, then broadcasts that
 * file totals may have changed. The caller's origin code picks which rows to select: 11 and 12
 * each pick their own selector, and any other value selects all files. The constructor starts the
 * thread itself.
 */
package com.taldevio.threads;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import com.taldevio.util.DbHelper;
import com.taldevio.util.FileHelper;
import com.nullwire.trace.ExceptionHandler;

public class DeleteThread extends Thread {
    Context mContext = null;
    String delFolderPath;
    int delComingFrom;

    public DeleteThread( Context context, String folderPath, int comingFrom ) {
    	mContext = context;
    	delFolderPath = folderPath;
    	delComingFrom = comingFrom;
        // register this class for catching exceptions
        ExceptionHandler.register( mContext, "http://crashtrace.example/report.php" );
        start();
    }
    
    public void run() {
    	// the delete thread
	    String fileSel = "files_all";
	    switch( delComingFrom )
	    {
	    	case 11: fileSel = "files_nobm"; break;
	    	case 12: fileSel = "files_upload"; break;
	    }
        DbHelper dbHelper = DbHelper.getInstance( mContext );
	    // A null cursor means nothing is deleted and no broadcast is sent.
	    Cursor dbCursor = dbHelper.fetchFiles( delFolderPath, fileSel, 0L );
	    if( dbCursor != null )
	    {
	        if( dbCursor.moveToFirst() )
	        {
	            // An IllegalStateException stops the loop partway, but the broadcast below is
	            // still sent for whatever was deleted.
	            try {
	                do {
	                    long fileId = dbCursor.getLong( dbCursor.getColumnIndex( "fileId" ) );
	                    FileHelper.deleteFile( fileId, mContext );
	                } while ( dbCursor.moveToNext() );
	            } catch ( IllegalStateException e ) {
	                e.printStackTrace();
	            }
	
	            // notify Voyager that it's file quantities might have changed
	            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("localbroadcast.file_totals"));
	        }
	        // The cursor is closed on every non-null path, including an empty result.
	        dbCursor.close();
	    } // if dbCursor != null
    } // run()
}
