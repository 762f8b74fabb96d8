package cloud.zallario;

import android.content.ContentValues;
import android.text.TextUtils;

import com.taldevio.lib.DRApp;
import com.taldevio.services.UploadService;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import app.util.AppUtils;
import app.util.StorageManager;

import androidx.documentfile.provider.DocumentFile;

import com.cloudrail.si.types.AdvancedRequestResponse;
import com.cloudrail.si.services.GoogleDrive;
import com.cloudrail.si.types.AdvancedRequestSpecification;

/**
 * Uploads in 5 MB chunks through a Google Drive resumable session; uploadId holds the session URL
 * from the Location header.
 */
public class GoogleDriveUploader extends UploadTask {
	private GoogleDrive httpClient;
	private String uploadId;

	public GoogleDriveUploader(String name) {
		super(name);
		httpClient = new GoogleDrive(DRApp.appContext(), DRApp.googleClientId, "",
				DRApp.oauthRedirectUri, "");
	}

	private long chunkOffset(int chunkNum) {
		if (chunkNum == 1) {
			return 0;
		}
		return (chunkNum - 1) * 5242880L;
	}

	private void updateMetadata() {
		String drivePath = "/" + fileName;
		String filePath = getRemoteFolder() + fileName;
		httpClient.move(drivePath, filePath);
	}

	@Override
	public boolean upload(int chunkNum) {
		// first chunk
		if (chunkNum == 1) {
			if (isReady()) {
				return createUploadSession(false);
			}

			status = -1;
			return false;
		} else {
			boolean newSession = false;

			// upload session ID is removed from memory
			if (uploadId == null) {
				newSession = true;
				ContentValues cv = loadRecord(false);
				if (cv != null) {
					uploadId = cv.getAsString("uploadId");
				}
			}

			// no stored session ID
			if (TextUtils.isEmpty(uploadId)) {
				AppUtils.log("no upload URL found, trying again...");
				return createUploadSession(true);
			}

			return uploadChunk(chunkNum, newSession);
		}
	}

	private boolean uploadChunk(int chunkNum, boolean newSession) {
		boolean success = true;
		long startIndex = chunkOffset(chunkNum);

		if (newSession) {
			onRestart();
		}

		// uploadId is the resumable session URL, so chunks are PUT straight to it.
		AdvancedRequestSpecification httpReq = new AdvancedRequestSpecification(uploadId);
		httpReq.disableBaseUrl();
		httpReq.setMethod("PUT");
		long chunkSize = 5242880L;

		// last chunk
		if (startIndex + 5242880L >= fileSize) {
			chunkSize = fileSize - startIndex;
		}

		Map<String, String> headers = new HashMap<>();
		headers.put("Content-Length", "" + chunkSize);
		// Inclusive byte range with the total size, e.g. "bytes 0-5242879/12000000" for chunk 1.
		String contentRange = startIndex + "-" + (startIndex + chunkSize - 1) + "/" + fileSize;
		headers.put("Content-Range", "bytes " + contentRange);
		headers.put("Content-Type", "application/octet-stream");
		httpReq.setHeaders(headers);
		DocumentFile chunkFile = StorageManager.getInstance().findChild(folder, fileName + "_" + chunkNum);
		InputStream is = null;

		try {
			is = DRApp.appContext().getContentResolver().openInputStream(chunkFile.getUri());
			httpReq.setBodyAsStream(is);
			AdvancedRequestResponse httpResp = httpClient.advancedRequest(httpReq);
			closeStream(is);

			// 404 - session expired
			if (httpResp.getStatus() == 404) {
				success = false;
				AppUtils.log("session expired, restarting upload...");
				saveProgress(0, 0);
				status = -3;
			} else if (httpResp.getStatus() == 401) { // http code 401
				AppUtils.log("401 error code");
				success = false;
			} else if (httpResp.getStatus() != 200 && httpResp.getStatus() != 201) {
				// upload is not finished
				if (httpResp.getStatus() == 308) { // http code 308
					// get uploaded chunk bytes
					String rangeHeader = httpResp.getHeaders().get("Range");

					if (rangeHeader == null) {
						AppUtils.log("no range header, restarting upload...");
						success = false;
						saveProgress(0, 0);
						status = -3;
					} else {
						int startCharIndex = rangeHeader.indexOf('-');

						try {
							// Range ends are inclusive, so "bytes=0-5242879" gives 5242880
							// uploaded bytes.
							long uploadedBytes = Long.parseLong(rangeHeader.substring(startCharIndex + 1)) + 1;

							// Progress advances only when the server has exactly this chunk's
							// bytes; otherwise progress falls back to before this chunk.
							if (uploadedBytes == (startIndex + chunkSize)) {
								saveProgress(uploadedBytes, chunkNum);
								UploadService.adjustUploadDelay(true);
							} else {
								success = false;
								// reset upload progress to previous
								status = -2;
								saveProgress(startIndex, chunkNum - 1);
							}
						} catch (NumberFormatException ex) {
							success = false;
							AppUtils.log("error parsing range: " + rangeHeader);
							// in case of error - reset upload progress to previous
							saveProgress(startIndex, chunkNum - 1);
							status = -1;
						}
					}
				} else {
					success = false;
					AppUtils.log("HTTP error code: " + httpResp.getStatus());
					// reset upload progress to previous
					saveProgress(startIndex, chunkNum - 1);
					status = UploadService.adjustUploadDelay(false);
				}
			} else {
				saveProgress(fileSize, chunkNum);
				updateMetadata();
			}
		} catch (Exception ex) {
			success = false;
			AppUtils.log("uploadChunk exception: " + ex.getMessage());
			// reset upload progress to previous
			saveProgress(startIndex, chunkNum - 1);
			status = UploadService.adjustUploadDelay(false);
			ex.printStackTrace();
		} finally {
			closeStream(is);
		}

		return success;
	}

	/*
	POST: https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable

    Request headers:
        Content-Length: [SIZE_OF_REQUEST_BODY]
        Content-Type: application/json; charset=UTF-8
        X-Upload-Content-Type: application/octet-stream
        X-Upload-Content-Length: [LENGTH_OF_FILE]

    Request body:
    {
        "name": "[FILE_NAME]"
    }
     */
	private boolean createUploadSession(boolean newSession) {
		boolean success = true;
		AdvancedRequestSpecification httpReq = new AdvancedRequestSpecification("https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable");
		httpReq.disableBaseUrl();
		httpReq.setMethod("POST");
		// add file metadata
		String httpBody = "{\"name\": \"" + fileName + "\"}";
		httpReq.setBodyAsString(httpBody);
		Map<String, String> headers = new HashMap<>();
		headers.put("X-Upload-Content-Type", "application/octet-stream");
		headers.put("X-Upload-Content-Length", "" + fileSize);
		headers.put("Content-Type", "application/json; charset=UTF-8");
		headers.put("Content-Length", "" + httpBody.getBytes(StandardCharsets.UTF_8).length);
		httpReq.setHeaders(headers);

		try {
			AdvancedRequestResponse httpResp = httpClient.advancedRequest(httpReq);
			uploadId = httpResp.getHeaders().get("Location");

			if (uploadId == null) {
				throw new RuntimeException("no Location header found");
			}

			database.updateStringColumn("filesCloud", "id", recordId, "uploadId", uploadId);
			success = uploadChunk(1, newSession);
		} catch (Exception ex) {
			success = false;
			AppUtils.log("cloudUpload exception: " + ex.getMessage());
			status = -1;
			ex.printStackTrace();
		}

		return success;
	}

	@Override
	public String getRemoteFolder() {
		String resultPath = "/";

		// Ensures the app-named folder exists and returns it with a trailing slash; on
		// IllegalArgumentException the root "/" is returned.
		try {
			resultPath = "/" + DRApp.cloudrailAppName;
			if (!httpClient.exists(resultPath)) {
				httpClient.createFolder(resultPath);
			}

			resultPath += "/";
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		}

		return resultPath;
	}

	public GoogleDrive getHttpClient() {
		return httpClient;
	}
}
