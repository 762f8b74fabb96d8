/*
 * Shows the stored details of one media file named by the "filename" extra, read from a single
 * database row. In upload mode it also offers manual upload and retry actions. onCreate finds the
 * row and copies its columns into final locals that the click listeners capture. It then fills the
 * table, maps the numeric upload code to a status label and closes the cursor at the end. Rows for
 * duration, location, title and description become visible only when their text is not blank. The
 * lifecycle methods use the same paused-flag handshake as DisplayMsgFullscreen.
 */
package com.taldevio.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.taldevio.lib.DRApp;
import com.taldevio.services.UploadService;

import app.ads3.ButtonLayouts;
import app.ads3.ResourceIds;
import app.ads3.StringIds;
import app.util.AppUtils;
import app.util.FormatUtils;
import app.util.MediaFiles;
import app.util.UploadHelper;

public class FileInfo extends androidx.appcompat.app.AppCompatActivity {
	
	private DRApp app;
	/**
	 * Set from the "upload" extra. Upload mode hides the GPS, bookmark and description rows,
	 * emphasises the status and adds the upload actions.
	 */
	private boolean upload = false;
	
	/**
	 * Builds the "no" label followed by the given status in parentheses. It is used for every
	 * upload code except uploaded (0) and not uploaded (2).
	 */
	CharSequence labelWith(int id) {
		return getText(ResourceIds.labelNo) + " (" + getText(id) + ")";
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (DRApp)getApplication();
        // An appType of -1 closes the screen before anything is shown.
        if (DRApp.appType == -1) {
			finish();
			return;
        }
        upload = getIntent().getBooleanExtra("upload", false);
        final String filename = getIntent().getStringExtra("filename");
		// A missing filename closes the screen before the window feature and layout are set.
		if (filename == null) {
			finish();
			return;
		}
		
        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(ButtonLayouts.layoutFileInfo);
        
        Cursor cursor = null;
        try {
        	// A NullPointerException from the lookup is logged and leaves cursor null, which is
        	// then handled like a file that was not found.
        	cursor = app.database.findFileByName(filename);
        }
        catch (NullPointerException e) {
        	AppUtils.log("null pointer: " + e.getMessage());
        }
		if (cursor == null || cursor.getCount() == 0) {
			AppUtils.log("file not found for details: " + filename);
			// The cursor is closed on this early exit as well as at the end of onCreate.
			if (cursor != null) cursor.close();
			finish();
			return;
		}
		
		// Read as an int and widened to long for UploadService and the destination dialog.
		final long fileId = cursor.getInt(cursor.getColumnIndex("fileId"));
		// The filePath column holds the directory. Appending the file name gives the full path
		// passed to both upload actions.
		final String filePath = cursor.getString(cursor.getColumnIndex("filePath")) + "/" + filename;
		
		final String size = FormatUtils.formatBytes(cursor.getLong(cursor.getColumnIndex("size")));
		final int gps = cursor.getInt(cursor.getColumnIndex("gps"));
		final int bookmark = cursor.getInt(cursor.getColumnIndex("bookmark"));
		final int fileType = cursor.getInt(cursor.getColumnIndex("fileType"));
		final int uploadCode = cursor.getInt(cursor.getColumnIndex("uploadCode"));
		final int length = cursor.getInt(cursor.getColumnIndex("length"));
		// Photos (type 1) get an empty duration, which keeps the duration row hidden below.
		final String duration = fileType == 1 ? "" : FormatUtils.formatDuration(length);
		
		final String location = cursor.getString(cursor.getColumnIndex("location"));
		final String title = cursor.getString(cursor.getColumnIndex("title"));
		final String descr = cursor.getString(cursor.getColumnIndex("descr"));
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		((TextView)findViewById(StringIds.fileDate)).setText(FormatUtils.formatDate(filename, prefs));
		((TextView)findViewById(StringIds.fileSize)).setText(size);
		((TextView)findViewById(StringIds.fileResolution)).setText(cursor.getString(cursor.getColumnIndex("res")));
		((TextView)findViewById(StringIds.fileFormat)).setText(MediaFiles.getExtension(filename));
		((TextView)findViewById(StringIds.fileGps)).setText(gps == 1 ? ResourceIds.labelYes : ResourceIds.labelNo);
		((TextView)findViewById(StringIds.fileBookmark)).setText(bookmark == 1 ? ResourceIds.labelYes : ResourceIds.labelNo);
		TextView e = (TextView)findViewById(StringIds.fileType);
		switch (fileType) {
		case 1:
			e.setText(ResourceIds.typePhoto);
			break;
		case 2:
			e.setText(ResourceIds.typeVideo);
			break;
		default:
			e.setText(ResourceIds.typeOther);
		}
		
		CharSequence uploadStatusText = "";
		boolean isRetry = false;
		// Codes 0 and 2 show plain yes or not-uploaded text; every other code shows "no" plus its
		// status. isRetry marks retrying, stopped, cancelled, failed and unrecognised codes. For
		// example, code 7 gives "no" with the stopped label and sets isRetry.
		switch (uploadCode) {
		case 0:
			uploadStatusText = getText(ResourceIds.labelYes);
			break;
		case 1:
			uploadStatusText = labelWith(ResourceIds.statusQueued);
			break;
		case 2:
			uploadStatusText = getText(ResourceIds.statusNotUploaded);
			break;
		case 4:
			uploadStatusText = labelWith(ResourceIds.statusPaused);
			break;
		case 5:
			uploadStatusText = labelWith(ResourceIds.statusUploading);
			break;
		case 6:
			uploadStatusText = labelWith(ResourceIds.statusDone);
			break;	
		case 3:
			uploadStatusText = labelWith(ResourceIds.statusRetrying);
			isRetry = true;
			break;
		case 7:
			uploadStatusText = labelWith(ResourceIds.statusStopped);
			isRetry = true;
			break;
		case 8:
			uploadStatusText = labelWith(ResourceIds.statusWaiting);
			break;
		case -3:
			uploadStatusText = labelWith(ResourceIds.uploadCancelled);
			isRetry = true;
			break;
		case -2:
			uploadStatusText = labelWith(ResourceIds.uploadFailed);
			isRetry = true;
			break;
		default:
			uploadStatusText = labelWith(ResourceIds.statusUnknown);
			isRetry = true;
		}
		e = (TextView)findViewById(StringIds.uploadStatus);
		e.setText(uploadStatusText);
		
		// Upload mode changes only layout and adds actions; the details filled above stay as they
		// are.
		if (upload) {
			findViewById(StringIds.gpsRow).setVisibility(View.GONE);
			findViewById(StringIds.bookmarkRow).setVisibility(View.GONE);
			
			e = (TextView)findViewById(StringIds.uploadStatus);
			e.setTypeface(null, Typeface.BOLD_ITALIC);
			e = (TextView)findViewById(StringIds.uploadStatusLabel);
			e.setTypeface(null, Typeface.BOLD_ITALIC);
			
			// Upload actions are offered only for non-photo files and only when appType is not 2.
			if (fileType != 1 && DRApp.appType != 2) {
				findViewById(StringIds.uploadActions).setVisibility(View.VISIBLE);
				findViewById(StringIds.uploadButton).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Queues a manual upload through UploadService's intent factory, confirms
						// with a toast and closes the screen.
						startService(UploadService.createUploadIntent(FileInfo.this, fileId, filePath, "", true, 
								0, "manual", ""));
						Toast.makeText(FileInfo.this, ResourceIds.toastUploadQueued, Toast.LENGTH_SHORT).show();
						finish();
					}
				});
				findViewById(StringIds.uploadInfoButton).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(FileInfo.this, DisplayMsgFullscreen.class);
						// Opens the full-screen explanation page registered under the ovrl_answer
						// id.
						intent.putExtra("id", "ovrl_answer");
						startActivity(intent);
					}
				});
			}
			// The retry row appears for every code except 0 and 2. The button keeps its layout
			// text unless isRetry is set.
			if (uploadCode != 0 && uploadCode != 2) {
				findViewById(StringIds.retryRow).setVisibility(View.VISIBLE);
				Button b = (Button)findViewById(StringIds.retryButton);
				if (isRetry) b.setText(ResourceIds.buttonRetry);
				b.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (uploadCode != 2) {
							// Opens the upload destination dialog for this file's id and full
							// path.
							UploadHelper.showUploadDestinationDialog(FileInfo.this, true, fileId, filePath);
						}
					}
				});
			}
		}
		
		// Each optional row is shown only when its value is non-blank after trimming. The
		// description row also stays hidden in upload mode.
		if (!duration.trim().equals("")) {
			findViewById(StringIds.durationRow).setVisibility(View.VISIBLE);
			((TextView)findViewById(StringIds.durationText)).setText(duration);
		}
		if (!location.trim().equals("")) {
			findViewById(StringIds.locationRow).setVisibility(View.VISIBLE);
			((TextView)findViewById(StringIds.locationText)).setText(location);
		}
		if (!title.trim().equals("")) {
			findViewById(StringIds.titleRow).setVisibility(View.VISIBLE);
			((TextView)findViewById(StringIds.titleText)).setText(title);
		}
		if (!descr.trim().equals("") && !upload) {
			findViewById(StringIds.descrRow).setVisibility(View.VISIBLE);
			((TextView)findViewById(StringIds.descrText)).setText(descr);
		}
		// Closed only after every column has been read, including res, which is read while filling
		// the views.
		cursor.close();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (app.bckgrService != null) app.bckgrService.hideButtons();
		app.paused = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		app.paused = false;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Buttons come back on stop only when no following screen has set the flag since this
		// screen's onPause cleared it.
		if (!app.paused) {
			if (app.bckgrService != null) app.bckgrService.showButtons();
		}
		app.paused = false;
	}
	
}
