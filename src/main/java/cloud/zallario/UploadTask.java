package cloud.zallario;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.taldevio.lib.DRApp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import app.util.VoyagerDatabase;
import app.util.AppUtils;
import app.util.MediaFiles;
import app.util.StorageManager;

import androidx.documentfile.provider.DocumentFile;

/**
 * One upload of a file split into numbered chunk files, its progress kept in the "filesCloud"
 * table row identified by recordId.
 */
public abstract class UploadTask {
	protected long recordId = 0;
	protected String name;
	protected long fileId;
	protected long fileSize = 0;
	protected VoyagerDatabase database;
	protected String uriString;
	protected String filePath;
	protected DocumentFile folder, docFile;
	protected String fileName;
	protected int chunkCount;
	protected int status;

	public UploadTask(String name) {
		this.name = name;
		database = VoyagerDatabase.getInstance(DRApp.appContext());
	}

	protected void onRestart() {

	}

	/**
	 * Chunk numbers start at 1; chunk 1 opens the remote session and later chunks continue it.
	 */
	abstract boolean upload(int chunkNum);

	public void setStatusCode(int statusCode) {
		database.updateLongColumn("filesCloud", "id", recordId, "statusCode", statusCode);
	}

	/**
	 * Returns null when no row matches; the cursor is closed in every case.
	 */
	protected ContentValues loadRecord(boolean searchByFileId) {
		Cursor cData;
		if (searchByFileId) {
			cData = database.getCloudFileByFileId(fileId);
		} else {
			cData = database.getCloudFileById(recordId);
		}

		ContentValues cv = null;
		if (cData != null && cData.getCount() > 0) {
			cv = new ContentValues();
			cv.put("id", cData.getLong(cData.getColumnIndex("id")));
			cv.put("fileId", cData.getLong(cData.getColumnIndex("fileId")));
			cv.put("uploadId", cData.getString(cData.getColumnIndex("uploadId")));
			cv.put("uploadedBytes", cData.getLong(cData.getColumnIndex("uploadedBytes")));
			cv.put("uploadedParts", cData.getInt(cData.getColumnIndex("uploadedParts")));
			cv.put("statusCode", cData.getInt(cData.getColumnIndex("statusCode")));
			cv.put("statusExtra", cData.getString(cData.getColumnIndex("statusExtra")));
			cv.put("nextUploadTime", cData.getLong(cData.getColumnIndex("nextUploadTime")));
			cv.put("lastActivityTime", cData.getLong(cData.getColumnIndex("lastActivityTime")));
		}

		if (cData != null) {
			cData.close();
		}

		return cv;
	}

	public long getRecordId() {
		return recordId;
	}

	public DocumentFile getDocFile() {
		return docFile;
	}

	public int getStatus() {
		return status;
	}

	abstract String getRemoteFolder();

	/**
	 * Reuses an existing row for this fileId so an interrupted upload keeps its stored progress
	 * and session; otherwise inserts a new row.
	 */
	public void init(long fileId, String fileUriString, String filePath, int chunkCount) {
		this.fileId = fileId;
		this.uriString = fileUriString;
		this.filePath = filePath;
		fileName = MediaFiles.baseName(filePath);
		this.chunkCount = chunkCount;

		ContentValues cv = loadRecord(true);
		if (cv == null) {
			// new upload
			recordId = database.insertCloudFile(this.fileId);
		} else {
			recordId = cv.getAsLong("id");
		}

		// CloudManager.upload may already have set docFile, so it is only resolved here when still
		// missing.
		if (docFile == null) {
			setDocFile(fileUriString, filePath);
		}

		if (docFile != null) {
			fileSize = docFile.length();
		}

		// Chunk files are looked up in the "Upload" folder under the storage root as
		// "<fileName>_<chunkNum>".
		folder = StorageManager.getInstance().getStorageRoot().findFile("Upload");
	}

	/**
	 * A missing upload folder or a zero-length file blocks the first chunk.
	 */
	protected boolean isReady() {
		boolean success = true;

		if (folder == null) {
			success = false;
			AppUtils.log("upload folder not found");
		} else if (fileSize == 0) {
			success = false;
			AppUtils.log("upload file size 0");
		}

		return success;
	}

	/**
	 * Custom storage is addressed by content URI, otherwise by plain file path; with an empty
	 * source docFile is left unchanged.
	 */
	public void setDocFile(String fileUriString, String filePath) {
		if (StorageManager.getInstance().isCustomStorage()) {
			if (!TextUtils.isEmpty(fileUriString)) {
				docFile = DocumentFile.fromSingleUri(DRApp.appContext(), Uri.parse(fileUriString));
			}
		} else if (!TextUtils.isEmpty(filePath)) {
			docFile = DocumentFile.fromFile(new File(filePath));
		}
	}

	public void setStatus(int status) {
		this.status = status;
	}

	protected void saveProgress(long uploadedBytes, int uploadedParts) {
		database.updateCloudUploadProgress(recordId, uploadedBytes, uploadedParts);
	}

	/**
	 * Close failures are ignored so cleanup in finally blocks cannot mask the original outcome.
	 */
	protected void closeStream(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException ex) {
			}
		}
	}
}
