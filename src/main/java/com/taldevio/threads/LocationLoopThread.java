/*
 * Takes a database cursor and starts one LocationThread per row, so every file's lookup runs at
 * the same time as the others. This thread takes ownership of the cursor and closes it when the
 * loop ends.
 */
package com.taldevio.threads;

import android.content.Context;
import android.database.Cursor;

import com.nullwire.trace.ExceptionHandler;

public class LocationLoopThread extends Thread {

    private final Context mContext;
    private final Cursor mDbCursor;

    public LocationLoopThread(Context context, Cursor c )
    {
        mContext = context;
        mDbCursor = c;
        
        // register this class for catching exceptions
        ExceptionHandler.register( mContext, "http://crashtrace.example/report.php" );
        start();
    }

	@Override
	public void run()
	{
    	if( mDbCursor != null )
    	{
	        if( mDbCursor.moveToFirst() )
	        {
	        	// loop files from this cursor
	            do {
	                // lookup location for each file
	                long fileId = mDbCursor.getLong( mDbCursor.getColumnIndex( "fileId" ) );
	                String filePath = mDbCursor.getString( mDbCursor.getColumnIndex( "filePath" ) );
	                String fileName = mDbCursor.getString( mDbCursor.getColumnIndex( "fileName" ) );
	                // Each LocationThread starts itself, and this loop does not wait for it.
	                new LocationThread(mContext, fileId, filePath, fileName);
	            } while ( mDbCursor.moveToNext() );
	        }
        	// Closing here is safe for the spawned threads because each one got its values copied
        	// out of the row.
        	mDbCursor.close();
    	}
	} // run()
}
