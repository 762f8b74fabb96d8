/*
 * Runs one storage check for photos on its own thread, started by the constructor. It works out
 * how many of the oldest files to delete from a space budget, a file-count budget or both, as
 * chosen by preferences. Then it either deletes them through the database and file helpers or asks
 * the handler to show a dialog. It always ends with a local broadcast that file totals may have
 * changed.
 */
package com.taldevio.threads;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.taldevio.activities.Voyager;
import com.taldevio.util.DbHelper;
import com.taldevio.util.FileHelper;
import com.taldevio.util.Helper;
import com.taldevio.util.UiHelper;
import com.nullwire.trace.ExceptionHandler;

public class CleanupThreadPhoto extends Thread {
    private final Context mContext;
    private final Handler mHandler;
    private final DbHelper mDbHelper;
    
    public CleanupThreadPhoto( Context context, Handler handler )
    {
        mContext = context;
        mHandler = handler;
        mDbHelper = DbHelper.getInstance( mContext );
        
        // register this class for catching exceptions
        ExceptionHandler.register( mContext, "http://crashtrace.example/report.php" );
        // start() comes last so that every field is assigned before run() reads it on the new
        // thread.
        start();
    }

	@Override
	public void run()
	{
		int delFilesNr = 0; // nr of files to delete

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( mContext );
        String storageLimit = settings.getString( "storage_limit_photo", Voyager.storageLimitPhotoPrefDef );
        
    	/****  check space limit  ****/
        if( storageLimit.equals("space") || storageLimit.equals("both") )
        {
	        int cardSpacePref = settings.getInt( "storage_space_photo", Voyager.storageSpacePhotoPrefDef );
			// A stored -1 is replaced by a fixed cap, so the subtraction below always has a
			// concrete budget.
			if( cardSpacePref == -1 ) // usable card space
			{
			    cardSpacePref = 1022976;
			}
			
			// The total comes back as a floating value and is cut to whole MB by the cast.
			int totalSize = (int) mDbHelper.getTotalSize( Voyager.cardPathPref, 1, "MB" );
			
			int freeSpaceDR = cardSpacePref - totalSize; // free space according to taldevio
			int freeSpaceCard = FileHelper.getCardFreeSpace( Voyager.cardPathPref ); // free space on card
			int freeSpace; // MIN(freeSpaceDR, freeSpaceCard)
			// A card reading of -1 is kept out of the minimum, so only the preference budget
			// counts then.
			if( freeSpaceCard == -1 )
				freeSpace = freeSpaceDR;
			else
				freeSpace = Math.min( freeSpaceDR, freeSpaceCard );
			
			// The three cases go from most to least urgent. For example, with budget 500, total
			// 480, card 300 and photo 5, freeSpace is min(20, 300) = 20, which is not below 5, so
			// nothing is deleted. A card value of 4 would give 3 deletions.
			int photoSize = mDbHelper.getLastFileSize(1); // size (in MB) of last taken photo
			
	    	// card free space below one photo: delete 3 files
	    	if( freeSpaceCard != -1 && freeSpaceCard <= photoSize )
	    		delFilesNr = 3;
	    	else if( freeSpace < 0 )
	    		delFilesNr = 2;
	    	else if( freeSpace < photoSize )
	    		delFilesNr = 1;
	
	    	Helper.writeDebug( "cleanupThreadPhoto: total="+totalSize+
	    			", freeDR="+freeSpaceDR+
	    			", freeCard="+freeSpaceCard+
	    			", ps="+photoSize+
	    			", files="+delFilesNr );
        }
        
    	/****  check nr of files limit  ****/
        if( storageLimit.equals("number") || storageLimit.equals("both") )
        {
	        String numberPref = settings.getString( "storage_number_photo", Voyager.storageNumberPhotoPrefDef );
	        // The preference must hold a decimal integer string for parseInt.
	        int numberLimit = Integer.parseInt( numberPref );

	        int numberDb = mDbHelper.getFilesNr( 1 );

        	int remainingNumber = numberLimit - numberDb;
        	// When both limits are checked, this result replaces the space result only when the
        	// count is at or over the limit. For example, a limit of 100 with 101 rows gives 2,
        	// and 100 rows gives 1.
        	if( remainingNumber < 0 )
        		delFilesNr = 2;
        	else if( remainingNumber < 1 ) // less then 1 photo allowed, delete 1
        		delFilesNr = 1;

        	Helper.writeDebug( "cleanupThreadPhoto: number limit="+numberLimit+
        			", db="+numberDb+
        			", nr="+remainingNumber+
        			", files="+delFilesNr );
        }


    	if ( delFilesNr > 0 )
        {
        	boolean deleteOld = settings.getBoolean( "delete_old_photo", Voyager.deleteOldPhotoPrefDef );
        	if ( !deleteOld )
        	{
        		// With auto-delete off, no file is removed and the handler is asked to show a
        		// dialog instead.
        		UiHelper.showDialogBckgr( mHandler, 106, null );
        	}
        	else
        	{
				// find oldest files in DB
				Cursor dbCursor = mDbHelper.fetchOldestFiles( 1, delFilesNr );
				// A null cursor is only logged, so nothing is deleted on this run.
				if( dbCursor == null )
				{
		    		Helper.writeDebug( "cleanupThreadPhoto fetchOldestFiles returned null" );
				}
				else
				{
					if( dbCursor.moveToFirst() )
					{
						do {
						    long fileId = dbCursor.getLong( dbCursor.getColumnIndex( "fileId" ) );
						    FileHelper.deleteFile( fileId, mContext );
						} while ( dbCursor.moveToNext() );
					}
					// The cursor is closed whether or not it had rows.
					dbCursor.close();
				}
        	}
        }

        // notify Voyager that it's file quantities might have changed
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("localbroadcast.file_totals"));
	}
}
