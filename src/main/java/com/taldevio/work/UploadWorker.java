/*
 * Resumes uploads that the database lists as pending, unless UploadService is already running.
 * doWork opens the pending-upload cursor and logs each row. It then walks the cursor again,
 * skipping photos or videos whose configured network UploadHelper.canUseNetwork rejects. For each
 * remaining file it starts a foreground UploadService intent carrying the number of parts already
 * uploaded. With nothing pending it tells ForegroundKeeper instead. The cursor is shared through a
 * field, so both helpers work only inside doWork, after it is opened and before it is closed.
 */
package com.taldevio.work;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.util.AppUtils;
import app.util.UploadHelper;
import app.util.VoyagerDatabase;

import scheduler.ForegroundKeeper;

import com.taldevio.activities.Voyager;
import com.taldevio.services.UploadService;

public class UploadWorker extends Worker {
	
	private final Context context;
	
	private VoyagerDatabase database;
	
	private Cursor pendingCursor;
	
	public UploadWorker(Context context, WorkerParameters params) {
		super(context, params);
		this.context = context;
	}

	@Override
	public void onStopped() {
		
	}
	
	private void uploadPending() {
		
		final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        
        final String videoUploadNetwork = defaultSharedPreferences.getString("video_upload_network", Voyager.defaultDataSource);
        final String photoUploadNetwork = defaultSharedPreferences.getString("photo_upload_network", Voyager.defaultDataSource2);
        
        boolean videoUploadDenied = false;
        boolean photoUploadDenied = false;
        
        // moveToFirst rewinds the cursor, which the logging pass leaves past its last row; the
        // do-while needs at least one row, which doWork checks.
        pendingCursor.moveToFirst();
		
		do {
			
			final long fileId = pendingCursor.getLong(pendingCursor.getColumnIndex("fileId"));
			final int fileType = pendingCursor.getInt(pendingCursor.getColumnIndex("fileType"));
            final String uploadDest = pendingCursor.getString(pendingCursor.getColumnIndex("uploadDest"));

            final String filePath = pendingCursor.getString(pendingCursor.getColumnIndex("filePath")) + "/" + pendingCursor.getString(pendingCursor.getColumnIndex("fileName"));
            
            // fileType 1 is checked against the photo network setting and every other type against
            // the video one. A denial is remembered, so later rows of that kind skip the check,
            // and continue still advances the cursor through the while condition.
            if (fileType == 1) {
                if (photoUploadDenied || !UploadHelper.canUseNetwork(photoUploadNetwork)) {
                    photoUploadDenied = true;
                    AppUtils.logDebug("photo upload denied");
                    continue;
                }
            } else {
                if (videoUploadDenied || !UploadHelper.canUseNetwork(videoUploadNetwork)) {
                    videoUploadDenied = true;
                    AppUtils.logDebug("video upload denied");
                    continue;
                }
            }

            if (photoUploadDenied && videoUploadDenied) {
                break;
            }
            
            // Resume point: uploadedParts from the file's cloud record, or 0 when there is none.
            int offset = 0;
        	
        	final Cursor c = database.getCloudFileByFileId(fileId);
        	
        	if(c != null && c.getCount() > 0)
        		offset = c.getInt(c.getColumnIndex("uploadedParts"));
        	
        	if(c != null)
            	c.close();
            
            final Intent uploadIntent = UploadService.createUploadIntent(context, fileId, filePath, "", false, offset, "resume", uploadDest);
            
            // A null intent leaves this file without an upload.
            if(uploadIntent != null)
                ContextCompat.startForegroundService(context, uploadIntent);
			
		} while(pendingCursor.moveToNext());
		
	}
	
	private void logInterruptedUploads() {
		
		AppUtils.logDebug("upload worker interrupted uploads: " + pendingCursor.getCount());
		
		do {
			
			final long uploadId = pendingCursor.getLong(pendingCursor.getColumnIndex("fileId"));
			final String uploadDest = pendingCursor.getString(pendingCursor.getColumnIndex("uploadDest"));
			final String filePath = pendingCursor.getString(pendingCursor.getColumnIndex("filePath")) + "/" + pendingCursor.getString(pendingCursor.getColumnIndex("fileName"));
			
			AppUtils.logDebug("interrupted: " + uploadId + ", " + uploadDest + ", " + filePath);
			
		} while(pendingCursor.moveToNext());
		
	}

	@Override
	public Result doWork() {
		
		// Nothing is done while an upload service instance is already running.
		if(UploadService.isRunning())
			return Result.success();
		
		database = VoyagerDatabase.getInstance(context);
        pendingCursor = database.queryPendingUploads();
        
        if(pendingCursor != null && pendingCursor.getCount() > 0) {
        	
        	logInterruptedUploads();
        	
        	uploadPending();

        } else ForegroundKeeper.onNothingToUpload();
        
        // Closed only here, after both helpers have finished reading it.
        if(pendingCursor != null)
            pendingCursor.close();
        
		return Result.success();
	}
	
}
