package cloud.zallario;

import android.content.ContentValues;
import android.text.TextUtils;

import com.taldevio.lib.DRApp;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;
import app.util.StorageManager;

import androidx.documentfile.provider.DocumentFile;

import com.cloudrail.si.services.Dropbox;
import com.cloudrail.si.types.AdvancedRequestResponse;
import com.cloudrail.si.types.AdvancedRequestSpecification;

/**
 * Uploads in 5 MB (5242880-byte) chunks through a Dropbox upload session whose ID is stored in the
 * record's "uploadId" column.
 */
public class DropboxUploader extends UploadTask {
	private Dropbox httpClient;
	private String uploadId;

	public DropboxUploader(String name) {
		super(name);

		httpClient = new Dropbox(DRApp.appContext(), DRApp.cloudrailId, DRApp.cloudrailSecret,
				DRApp.cloudrailRedirectUrl, "");
	}

	/**
	 * Sends chunk 1 and stores the returned session ID; a file of 5 MB or less is sent whole and
	 * the session is closed and committed at once.
	 */
	private boolean startSession() {
		boolean success = true;
		boolean uploadCompleted = false;

		// the whole file fits into one 5 MB part
		if (fileSize <= 5242880L) {
			uploadCompleted = true;
		}

		AdvancedRequestSpecification httpReq = new AdvancedRequestSpecification("https://content.dropboxapi.com/2/files/upload_session/start");
		httpReq.disableBaseUrl();
		httpReq.setMethod("POST");

		Map<String, String> params = new HashMap<>();
		params.put("Content-Type", "application/octet-stream");

		// for single file upload
		if (uploadCompleted) {
			String httpArgs = "{\"close\": true}";
			params.put("Dropbox-API-Arg", httpArgs);
		}

		httpReq.setHeaders(params);
		InputStream is = null;

		try {
			// The chunk file is named "<fileName>_1"; chunk numbering starts at 1.
			DocumentFile chunkFile = StorageManager.getInstance().findChild(folder, fileName + "_" + 1);
			is = DRApp.appContext().getContentResolver().openInputStream(chunkFile.getUri());
			httpReq.setBodyAsStream(is);
			AdvancedRequestResponse httpResp = httpClient.advancedRequest(httpReq);

			closeStream(is);
			uploadId = (String) ((Map) httpResp.getBodyJsonParsed()).get("session_id");
			database.updateStringColumn("filesCloud", "id", recordId, "uploadId", uploadId);

			// For a single-part file there is no append step, so the commit has to happen here.
			if (uploadCompleted) {
				success = finishSession();
			}
		} catch (Exception ex) {
			success = false;
			AppUtils.log("start session exception: " + ex.getMessage());
			status = -1;
			ex.printStackTrace();
		} finally {
			closeStream(is);
		}

		return success;
	}

	/**
	 * Appends one chunk at its byte offset, e.g. chunk 3 starts at 2 * 5242880 = 10485760; the
	 * last chunk also closes the session and commits.
	 */
	private boolean appendChunk(int chunkNum, boolean newSession) {
		boolean success = true;
		long startOffset = chunkOffset(chunkNum);

		if (newSession) {
			onRestart();
		}

		boolean uploadCompleted = (chunkNum == chunkCount);
		AdvancedRequestSpecification httpReq = new AdvancedRequestSpecification("https://content.dropboxapi.com/2/files/upload_session/append_v2");
		httpReq.disableBaseUrl();
		httpReq.setMethod("POST");

		String httpArgs = "{" +
				"    \"cursor\": {" +
				"        \"session_id\": \"" + uploadId + "\"," +
				"        \"offset\": " + startOffset +
				"    }," +
				"    \"close\": " + uploadCompleted +
				"}";

		Map<String, String> params = new HashMap<>();
		params.put("Content-Type", "application/octet-stream");
		params.put("Dropbox-API-Arg", httpArgs);
		httpReq.setHeaders(params);
		DocumentFile chunkFile = StorageManager.getInstance().findChild(folder, fileName + "_" + chunkNum);
		InputStream is = null;

		try {
			is = DRApp.appContext().getContentResolver().openInputStream(chunkFile.getUri());
			httpReq.setBodyAsStream(is);
			httpClient.advancedRequest(httpReq);

			closeStream(is);
			// Records the end of a full chunk even for a shorter last chunk; the commit uses
			// fileSize instead.
			saveProgress(startOffset + 5242880L, chunkNum);

			if (uploadCompleted) {
				success = finishSession();
			}
		} catch (Exception ex) {
			success = false;
			AppUtils.log("append session exception: " + ex.getMessage());

			// The error text is parsed as a Dropbox JSON error body; any tagged error resets
			// stored progress to zero so the upload starts over.
			try {
				JSONObject json = new JSONObject(ex.getMessage());
				JSONObject error = (JSONObject) json.get("error");
				String errorTag = error.getString(".tag");

				// wrong offset
				if ("incorrect_offset".equals(errorTag)) {
					long correctOffset = error.getLong("correct_offset");
					AppUtils.log("correct offset: " + correctOffset);
					saveProgress(0, 0);
					status = -2;
				} else {
					AppUtils.log("error tag: " + errorTag);
					saveProgress(0, 0);
					status = -3;
				}
			} catch (JSONException jex) {
				AppUtils.log("append session JSON exception: " + jex.getMessage());
				status = -1;
				ex.printStackTrace();
			}
		} finally {
			closeStream(is);
		}

		return success;
	}

	/**
	 * Commits the session at offset fileSize to "/<fileName>", the root returned by
	 * getRemoteFolder.
	 */
	private boolean finishSession() {
		boolean success = true;

		AdvancedRequestSpecification httpReq = new AdvancedRequestSpecification("https://content.dropboxapi.com/2/files/upload_session/finish");
		httpReq.disableBaseUrl();
		httpReq.setMethod("POST");

		String httpArgs = "{" +
				"    \"cursor\": {" +
				"        \"session_id\": \"" + uploadId + "\"," +
				"        \"offset\": " + fileSize +
				"    }," +
				"    \"commit\": {" +
				"        \"path\": \"/" + fileName + "\"" +
				"    }" +
				"}";

		Map<String, String> params = new HashMap<>();
		params.put("Content-Type", "application/octet-stream");
		params.put("Dropbox-API-Arg", httpArgs);
		httpReq.setHeaders(params);

		try {
			httpClient.advancedRequest(httpReq);
			AppUtils.log(name + " upload finished");
		} catch (Exception ex) {
			success = false;
			AppUtils.log("finishSession exception: " + ex.getMessage());
			status = -1;
			ex.printStackTrace();
		}

		return success;
	}

	private long chunkOffset(int chunkNum) {
		if (chunkNum == 1) {
			return 0;
		}
		return (chunkNum - 1) * 5242880L;
	}

	@Override
	public boolean upload(int chunkNum) {
		// first chunk
		if (chunkNum == 1) {
			if (isReady()) {
				return startSession();
			}

			status = -1;
			return false;
		} else {
			boolean newSession = false;

			// upload session ID is removed from memory
			if (uploadId == null) {
				ContentValues cv = loadRecord(false);
				if (cv != null) {
					uploadId = cv.getAsString("uploadId");
				}
				newSession = true;
			}

			// no stored session ID
			if (TextUtils.isEmpty(uploadId)) {
				AppUtils.log("no session ID found, trying again...");
				return startSession();
			}

			return appendChunk(chunkNum, newSession);
		}
	}

	@Override
	public String getRemoteFolder() {
		return "/";
	}

	public Dropbox getHttpClient() {
		return httpClient;
	}
}
