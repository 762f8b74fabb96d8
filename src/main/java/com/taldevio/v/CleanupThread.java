/*
 * Keeps space free for recording, running one pass on its own thread each time it is constructed.
 * It estimates how many minutes of video still fit and, when fewer than four do, deletes up to
 * five of the oldest temporary files the database returns. If not enough could be deleted, it asks
 * the handler to show dialog 107. It then scans the subfolders of the main card folder, deleting
 * empty folders and files the database does not list, but leaves alone the folders currently used
 * for recording. Finally it posts message 10 to the handler after 60 seconds.
 */
package com.taldevio.v;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.nullwire.trace.ExceptionHandler;

import java.io.File;

class CleanupThread extends Thread
{
	Context mContext;
	Handler mHandler;
	DRApp app;
	
	/**
	 * Starts itself, so creating it runs one cleanup pass.
	 */
	CleanupThread(Context context, Handler handler, DRApp appl) {
		mContext = context;
		mHandler = handler;
		app = appl;
		ExceptionHandler.register(mContext, "http://crashreports.example/crashtrace.php");
		start();
	}
	
	@Override
	public void run() {
		boolean lowSpaceWarning = false;
		// get card and DR DB numbers
		int totalSize = Voyager.mDbAdapter.getTotalSize("MB");
		int minuteSize = Voyager.mDbAdapter.getMinuteSize();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		String cardSpacePref = settings.getString("card_space", Voyager.cardSpacePrefDef);
		String mainFolderPath = settings.getString("card_path", Voyager.cardPathPrefDef);
		String videoLengthPref = settings.getString("video_length", Voyager.videoLengthPrefDef);
		int videoLengthMinute = 1;
		try {
			// The video_length value is treated as seconds and rounded up to whole minutes, so 90
			// gives 2. An unparsable value leaves the default of 1.
			videoLengthMinute = (int) Math.ceil(Double.parseDouble(videoLengthPref)/60);
		}
		catch (NumberFormatException e) {}

		// Unlike video_length, card_space is parsed with no fallback, so a non-numeric value
		// throws here.
		int freeSpaceDR = Integer.parseInt(cardSpacePref)-totalSize;
		int freeSpaceCard = Helper.getCardFreeSpace(mainFolderPath);
		int freeSpace;
		// A result of -1 from getCardFreeSpace is treated as unknown, so only the app's own budget
		// counts. Otherwise the smaller of the two limits applies.
		if(freeSpaceCard == -1) {
			freeSpace = freeSpaceDR; 
		}
		else {
			freeSpace = Math.min(freeSpaceDR, freeSpaceCard);
		}
	
		// Counts the minutes that still fit after reserving one video length. For example,
		// freeSpace 100, minuteSize 30 and videoLengthMinute 2 give ceil(3.33) = 4, minus 2 leaves
		// 2, so delFilesNr becomes 2 below.
		int remainingMinutes = (int) Math.ceil(((double) freeSpace)/minuteSize) - videoLengthMinute;
		int delFilesNr;
		// Fewer remaining minutes mean more deletions: below 0 gives 5, then 0, 1, 2 and 3 minutes
		// give 4, 3, 2 and 1, and 4 or more deletes nothing.
		if(remainingMinutes < 0) {
			delFilesNr = 5;
		}
		else {
			if(remainingMinutes < 1) {
				delFilesNr = 4;
			}
			else {
				if(remainingMinutes < 2) {
					delFilesNr = 3;
				}
				else {
					if(remainingMinutes < 3) {
						delFilesNr = 2;
					}
					else {
						if(remainingMinutes < 4) {
							delFilesNr = 1;
						}
						else {
							delFilesNr = 0;
						}
					}
				}
			}
		}
		Helper.writeDebug("cleanupThread: total="+totalSize+", freeDR="+freeSpaceDR+", freeCard="+freeSpaceCard+", ms="+minuteSize+", vl="+videoLengthMinute+", min="+remainingMinutes+", files="+delFilesNr, null);
		
		// free up space by deleting the oldest temporary files
		if(delFilesNr > 0) {
			Cursor dbCursor = Voyager.mDbAdapter.fetchOldestTemp(delFilesNr);
			if(dbCursor != null) {
				while (dbCursor.moveToNext()) {
			        // get file
					String delFileS = dbCursor.getString(dbCursor.getColumnIndex("filePath"))+"/"+dbCursor.getString(dbCursor.getColumnIndex("fileName"));
					Helper.deleteFile(dbCursor.getLong(dbCursor.getColumnIndex("fileId")), delFileS);
					// Each deleted row lowers the count, so a cursor with fewer rows than
					// requested leaves it positive and triggers the warning.
					delFilesNr--;
				}
				// close cursor
				dbCursor.close();
			}
			else {
				// Without a cursor nothing could be freed, so the user is warned.
				lowSpaceWarning = true;
			}
		}
		
		if(delFilesNr > 0) 
			lowSpaceWarning = true;
		if(lowSpaceWarning)
			Helper.showDialogBckgr(mContext, mHandler, 107, app, null);
		
		// scan card for orphaned date folders and files
		File mainFolder = new File(mainFolderPath);
		File contentFolder;
		File contentFile;
		String[] mainContent;
		String[] content;
		String contentFolderPath;
		
		try {
			mainContent = mainFolder.list();
			    if (mainContent != null) {
	    				for (int i=0; i < mainContent.length; i++) {
	    					contentFolderPath = mainFolderPath+"/"+mainContent[i]; 
	    		            contentFolder = new File(contentFolderPath);
	    		            if(contentFolder.isDirectory()) { 
	    		            	// subfolder
		    		            content = contentFolder.list();
		    		            if(content.length == 0) {
		    		            	// delete empty folder - but leave folders we use to store video during recording
		    		            	if(!(mainContent[i].equals("Videos") || mainContent[i].equals("Tempvideos") || mainContent[i].equals("Photos") || mainContent[i].equals(CameraRecorder.mCurrentVideoFolder) || mainContent[i].equals(CameraRecorder.mCurrentTempVideoFolder) || mainContent[i].equals(CameraRecorder.mCurrentPhotoFolder))) {
		    		            		if (!contentFolder.delete()) {
		    		            			Helper.writeDebug("cleanupThread empty folder NOT deleted: "+contentFolderPath, null);
		    		            		}
		    		            		else {
		    		            			Helper.writeDebug("cleanupThread empty folder deleted: "+contentFolderPath, null);
		    		            		}
		    		            	}
		    		            	else {
		    		            		Helper.writeDebug("cleanupThread empty folder skipped: "+mainContent[i], null);
		    		            	}
		    		            }
		    		            else {
		    		            	// don't check folders we use to store video during recording
		    		            	if(!(mainContent[i].equals(CameraRecorder.mCurrentVideoFolder) || mainContent[i].equals(CameraRecorder.mCurrentTempVideoFolder) || mainContent[i].equals(CameraRecorder.mCurrentPhotoFolder))) {
		    				            // Runs for every non-empty folder except those in use for
		    				            // recording, so the Videos, Tempvideos and Photos folders
		    				            // are also checked file by file.
		    				            for (int j=0; j < content.length; j++) {
		    				            	String fileExt = Helper.getFileExt(content[j]);
		    				            	// .srt files are never treated as orphans on their
		    				            	// own. They are removed only along with the file they
		    				            	// belong to.
		    				            	if(!("srt".equals(fileExt))) {
				    				            	// A file is an orphan when the database has no
				    				            	// record of its bare file name, whichever folder it
				    				            	// sits in.
				    				            	if(!Voyager.mDbAdapter.fileExists(content[j])) {
				    				            		String contentFilePath = contentFolderPath+"/"+content[j];
				    				            		// delete orphan file
				    				            		contentFile = new File(contentFilePath);
				    				            		if (!contentFile.delete()) {
				    				            			Helper.writeDebug("cleanupThread orphan file NOT deleted: "+contentFilePath, null);
				    				            		}
				    				            		else {
				    				            			Helper.writeDebug("cleanupThread orphan file deleted: "+contentFilePath, null);
				    				            		}
				    				            		// delete the matching subtitle file
				    					            	String srtFile = content[j].replace("."+fileExt, ".srt");
				    					            	// The subtitle name swaps the extension for .srt, so
				    					            	// clip.mp4 becomes clip.srt.
				    					            	contentFile = new File(contentFolderPath+"/"+srtFile);
				    					            	if(contentFile.exists()) contentFile.delete();
				    				            	}
		    				            	}
		    				            }
		    				        } // check protected
				    				else {
	    		            			Helper.writeDebug("cleanupThread files skipped: "+mainContent[i], null);
	    		            		}
		    		            }
	    		            }
						} // for main folder
			    }
		}
		catch (SecurityException e) {
	    	// Errors from the folder scan are only logged, so the rescheduling message is still
	    	// sent.
	    	Helper.writeDebug("cleanupThread SecurityException: "+e.getMessage(), null);
		}
		catch (Exception e) {
	    	Helper.writeDebug("cleanupThread Exception: "+e.getMessage(), null);
		}

		// notify the handler again in 60 seconds
		mHandler.sendMessageDelayed(mHandler.obtainMessage(10), 60000);
	}
}
