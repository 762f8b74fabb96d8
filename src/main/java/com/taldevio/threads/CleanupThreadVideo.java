package com.taldevio.threads;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.taldevio.activities.Voyager;
import com.taldevio.billing.DrvBillingHelper;
import com.taldevio.camera.CameraRecorder;
import com.taldevio.util.DbHelper;
import com.taldevio.util.FileHelper;
import com.taldevio.util.Helper;
import com.taldevio.util.UiHelper;
import com.nullwire.trace.ExceptionHandler;

import java.io.File;

/**
 * Video version of the cleanup. It uses space and duration limits, warns when nothing could be
 * freed, then sweeps orphan files and empty folders from the card folder.
 */
public class CleanupThreadVideo extends Thread {
    private final Context mContext;
    private final Handler mHandler;
    private final DbHelper mDbHelper;
    /**
     * Free space in MB below which a failed deletion raises the low-space warning; also the
     * starting value when the space check is skipped.
     */
    private static final int SPACE_ALLOWED = 100;
    
    public CleanupThreadVideo( Context context, Handler handler )
    {
        mContext = context;
        mHandler = handler;
        mDbHelper = DbHelper.getInstance( mContext );

        // register this class for catching exceptions
        ExceptionHandler.register( mContext, "http://crashtrace.example/report.php" );
        start();
    }

	@Override
	public void run()
	{
		int delFilesNr = 0; // nr of files to delete
		// This starts at SPACE_ALLOWED so the warning check stays false when only the duration
		// limit runs.
		int freeSpace = SPACE_ALLOWED; // remaining allowed space (in MB)
		int remainingMinutes = 0;
		boolean deletedOneFile = false;
		boolean lowSpaceWarning = false;
		
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( mContext );
        String storageLimit = settings.getString( "storage_limit_video", Voyager.storageLimitVideoPrefDef );
        
        /****  check space limit first  ****/
        if( storageLimit.equals( "space" ) || storageLimit.equals( "both" ) )
        {
	        int cardSpacePref = settings.getInt( "storage_space_video", Voyager.storageSpaceVideoPrefDef );
			if( cardSpacePref == -1 ) // usable card space
			{
			    cardSpacePref = 1022976;
			}
			
			int totalSize = (int) mDbHelper.getTotalSize( Voyager.cardPathPref, 3, "MB" ); // total size of all videos in DB
			// minuteSize is a divisor further down; a zero makes the double division give infinity
			// or NaN, and the int cast then saturates or gives 0.
			int minuteSize = mDbHelper.getMinuteSize(); // size of last recorded minute
			
			int freeSpaceDR = cardSpacePref - totalSize; // free space according to taldevio
			int freeSpaceCard = FileHelper.getCardFreeSpace( Voyager.cardPathPref ); // free space on card
			if( freeSpaceCard == -1 )
				freeSpace = freeSpaceDR;
			else
				freeSpace = Math.min( freeSpaceDR, freeSpaceCard );
	
	    	/// clip length - in minutes rounded up
	        int videoLengthMinute = 1;
	        String videoLengthPref = settings.getString( "video_length", Voyager.videoLengthPrefDef );
	        
	        try { // convert length in seconds to minutes (round up)
	        	// The preference is in seconds; 90 gives ceil(1.5) = 2 minutes. A non-numeric
	        	// value keeps the default of 1.
	        	videoLengthMinute = (int) Math.ceil( Double.parseDouble( videoLengthPref ) / 60);
	        } catch (NumberFormatException e) {}

	    	/// max videoLength minutes over card free space
	    	if( freeSpaceCard != -1 && freeSpaceCard <= videoLengthMinute * minuteSize )
	    	{
	    		// Less card space than one full clip needs: delete 3. With 2 minutes at 50 MB, 100
	    		// MB or less triggers this.
	    		delFilesNr = 3;
	    	}
	    	else
	    	{
				// can record 'remainingMinutes' minutes 
				remainingMinutes = (int) Math.ceil( (double) freeSpace / minuteSize );
	
				// A negative budget rounds up toward zero, so -30/50 gives 0 minutes. The
				// freeSpace < 0 test still catches that case.
				if( remainingMinutes < 0 || freeSpace < 0 )
					delFilesNr = 2;
				else if( remainingMinutes < 1 ) // can save max 1 minute, delete 1 clip
					delFilesNr = 1;
	    	}

	    	Helper.writeDebug( "cleanupThreadVideo: total="+totalSize+
	    			", freeDR="+freeSpaceDR+
	    			", freeCard="+freeSpaceCard+
	    			", ms="+minuteSize+
	    			", min="+remainingMinutes+
	    			", files="+delFilesNr );
        }

        /****  check duration limit  ****/
        if( storageLimit.equals("duration") || storageLimit.equals("both") )
        {
	        String durationPref = settings.getString( "storage_duration_video", Voyager.storageDurationVideoPrefDef );
	        int durationLimit = Integer.parseInt( durationPref );
	
	        int durationDb = mDbHelper.getTotalVideoLength( Voyager.cardPathPref, 3 ); // total length of all videos in DB

	        remainingMinutes = durationLimit - durationDb;

        	// Under "both", the duration result replaces the space result.
        	if( remainingMinutes < 0 )
        		delFilesNr = 2;
        	else if( remainingMinutes < 1 )
        		delFilesNr = 1;
        	
        	Helper.writeDebug( "cleanupThreadVideo: duration limit="+durationLimit+", db="+durationDb+", min="+remainingMinutes+", files="+delFilesNr );
        }


        if ( delFilesNr > 0 )
        {
        	boolean deleteOld = settings.getBoolean( "delete_old_video", Voyager.deleteOldVideoPrefDef );
        	if ( !deleteOld )
        	{
        		UiHelper.showDialogBckgr( mHandler, 105, null );
        	}
        	else
        	{
				// find oldest files in DB
				Cursor dbCursor = mDbHelper.fetchOldestFiles( 3, delFilesNr );
				if( dbCursor == null )
				{
		    		Helper.writeDebug( "cleanupThreadVideo fetchOldestFiles returned null" );
		    		// No cursor means nothing could be freed, so the low-space dialog is raised
		    		// straight away.
		    		lowSpaceWarning = true;
				}
				else
				{
					if( dbCursor.moveToFirst() )
					{
						do {
						    long fileId = dbCursor.getLong( dbCursor.getColumnIndex( "fileId" ) );
						    if ( ( FileHelper.deleteFile(fileId, mContext) ) )
							    deletedOneFile = true;
						    // Counts down per row fetched, whether or not the delete succeeded, so
						    // what is left means fewer old files existed than were asked for.
						    delFilesNr--;
						} while ( dbCursor.moveToNext() );
					}
					dbCursor.close();
				}

		        if( delFilesNr > 0 )
		        {
		        	Helper.writeDebug( "cleanupThreadVideo remaining: "+delFilesNr );
		        	// The warning is shown only when nothing at all was deleted and the free space
		        	// is already under SPACE_ALLOWED.
		        	if( !deletedOneFile && freeSpace < SPACE_ALLOWED ) {
		        		lowSpaceWarning = true;
		        	}
		        }
	        	if ( lowSpaceWarning )
	        	{
	        		UiHelper.showDialogBckgr( mHandler, 107, null );
	        	}
        	}
        }

		// remove empty folders or files not in db
		File file = new File( Voyager.cardPathPref );
		try
		{
			// File.list returns null when the path is missing or not readable, and the sweep is
			// skipped then.
			String[] mainContent = file.list(); // contents of main folder
			if ( mainContent != null )
			{
				for( int i = 0; i < mainContent.length; i ++ )
				{
					String contentFolderPath = Voyager.cardPathPref + "/" + mainContent[i];
					File contentFolder = new File( contentFolderPath );
					if( contentFolder.isDirectory() )
					{
						// delete any empty folders
						String[] content = contentFolder.list();
						// contentFolder.list() can return null on an I/O error. The
						// NullPointerException is caught by the general handler below, which ends
						// the whole sweep.
						long k = content.length;
						if( k == 0 )
						{
							// skip folders created by us
							if( mainContent[i].equals( "Videos" ) ||
								mainContent[i].equals( "Tempvideos" ) ||
								mainContent[i].equals( "Photos" ) ||
								mainContent[i].equals( "Upload" ) ||
								mainContent[i].equals( "Conversions" ) ||
								mainContent[i].equals( "Converted" ) ||
								mainContent[i].equals( CameraRecorder.sCurrentTempVideoFolder ) ||
								mainContent[i].equals( CameraRecorder.sCurrentPhotoFolder ) )
							{
								Helper.writeDebug( "cleanupThread empty folder skipped: " + mainContent[i] );
							}
							else // other empty folders
							{
								if (!contentFolder.delete())
									Helper.writeDebug("cleanupThread empty folder NOT deleted: " + contentFolderPath);
								else
									Helper.writeDebug("cleanupThread empty folder deleted: " + contentFolderPath);
							}
						}
						else // NOT empty folders
						{
							// skip special folders created by us
							if( mainContent[i].equals( "Videos" ) ||
								mainContent[i].equals( "Upload" ) ||
								mainContent[i].equals( "Conversions" ) ||
								mainContent[i].equals( "Converted" ) )
							{
								// files in these folders are left untouched
							}
							else
							{
								for( int j = 0; j < content.length; j++ )
								{
									// check if file is in DB
									String fileExt = FileHelper.getFileExt( content[j] ); // file extension
									// .nomedia markers and subtitle files have no DB row and would
									// otherwise be deleted as orphans.
									if( (".nomedia").equals( content[j] ) ||
										"srt".equals( fileExt )
									)
									{
										continue;
									}

									boolean exists = mDbHelper.fileExists( content[j] );
									
									// if file not in DB and it is not the current video segment, delete it
									if( !exists && !content[j].equals( CameraRecorder.sCurrentVideoTempFilename ) )
									{
										String contentFilePath = contentFolderPath + "/" + content[j];
										File contentFile = new File( contentFilePath );
										if ( !contentFile.delete() )
											Helper.writeDebug( "cleanupThread orphan file NOT deleted: " + contentFilePath );
										else
										{
											Helper.writeDebug( "cleanupThread orphan file deleted: " + contentFilePath );
										}

										// remove any srt file also
										String srtFile = content[j].replace( "." + fileExt, ".srt" );
										new File( contentFolderPath + "/" + srtFile ).delete();
									}
								} // for files in content folder
							} // else, NOT special folders created by us
						} // else, NOT empty folders
					} // if is directory
				} // for folders in main folder
			} // if mainContent null
		}
		catch( SecurityException e )
		{
    		Helper.writeDebug( "cleanupThread SecurityException: " + e.getMessage() );
		}
		catch( Exception e )
		{
    		Helper.writeDebug( "cleanupThread Exception: " + e.getMessage() );
		}
		

        // notify Voyager that it's file quantities might have changed
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("localbroadcast.file_totals"));

        // retry notifying the server of a pending purchase
        if( settings.contains( "purchase_notify" ) )
        	DrvBillingHelper.notifyServerOfPurchase(mContext, "", "", "");
                
	}
}
