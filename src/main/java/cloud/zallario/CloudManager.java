package cloud.zallario;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.taldevio.lib.DRApp;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicReference;

import app.ads3.Analytics;
import app.ads3.ResourceIds;
import app.util.VoyagerDatabase;
import app.util.AppUtils;
import app.util.FormatUtils;
import app.util.MediaFiles;

import dialogs.ConfirmDialog;

import androidx.documentfile.provider.DocumentFile;

import com.cloudrail.si.CloudRail;
import com.cloudrail.si.exceptions.ParseException;
import com.cloudrail.si.interfaces.CloudStorage;
import com.cloudrail.si.services.Dropbox;
import com.cloudrail.si.services.GoogleDrive;
import com.cloudrail.si.types.SpaceAllocation;

/**
 * Holds the cloud client and uploader for one account type ("google_drive" or "dropbox"), with its
 * login state kept in preferences under prefKey.
 */
public class CloudManager {
	private String accountType;
	private String prefKey;
	private final AtomicReference<CloudStorage> dropboxRef = new AtomicReference<>();
	private final AtomicReference<CloudStorage> driveRef = new AtomicReference<>();
	private UploadTask uploader;
	private VoyagerDatabase database;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	private CloudStorage cloudApi;

	public CloudManager(String accountType) {
		this.accountType = accountType;
		prefs = PreferenceManager.getDefaultSharedPreferences(DRApp.appContext());
		prefsEditor = prefs.edit();
		database = VoyagerDatabase.getInstance(DRApp.appContext());
		// CloudRail.setAppKey is called with the library key before any client is created in initCloud.
		CloudRail.setAppKey(DRApp.cloudrailKey);
		initCloud();
		loadPersistent();
	}

	private void initDropbox() {
		uploader = new DropboxUploader(accountType);
		Dropbox httpClient = ((DropboxUploader) uploader).getHttpClient();
		httpClient.useAdvancedAuthentication();
		dropboxRef.set(httpClient);
	}

	private void initDrive() {
		uploader = new GoogleDriveUploader(accountType);
		GoogleDrive httpClient = ((GoogleDriveUploader) uploader).getHttpClient();
		driveRef.set(httpClient);
		httpClient.useAdvancedAuthentication();
	}

	/**
	 * Any other account type leaves prefKey, uploader and cloudApi null.
	 */
	private void initCloud() {
		if (accountType.equals("google_drive")) {
			prefKey = "google_drive_auth";
			initDrive();
			cloudApi = driveRef.get();
		} else if (accountType.equals("dropbox")) {
			prefKey = "dropbox_auth";
			initDropbox();
			cloudApi = dropboxRef.get();
		}
	}

	/**
	 * Restores the saved login state; an empty or missing value leaves the client logged out.
	 */
	private boolean loadPersistent() {
		boolean success = false;

		try {
			String rawData = prefs.getString(prefKey, null);
			if (!TextUtils.isEmpty(rawData)) {
				cloudApi.loadAsString(rawData);
				success = true;
			}
		} catch (ParseException ex) {
			AppUtils.log(accountType + " loadPersistent exception: " + ex.getMessage());
		}

		return success;
	}

	/**
	 * A reset stores an empty string, which loadPersistent treats as no saved login.
	 */
	private void savePersistent(boolean reset) {
		String rawData = "";

		if (!reset) {
			rawData = cloudApi.saveAsString();
		}

		prefsEditor.putString(prefKey, rawData).apply();
	}

	public UploadTask getUploader() {
		return uploader;
	}

	/**
	 * Writes the given auth data under prefKey first; if logging in then fails or comes back
	 * empty, the previous value is restored.
	 */
	public void initAuth(final String prefKey, final String rawData) {
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				String prevPrefVal = prefs.getString(prefKey, "");
				AppUtils.log("initAuth previousPrefVal present: " + !TextUtils.isEmpty(prevPrefVal));

				try {
					prefsEditor.putString(prefKey, rawData).apply();
					AppUtils.log("initAuth currentPrefVal present: " + !TextUtils.isEmpty(rawData));
					cloudApi.loadAsString(rawData);

					if (!TextUtils.isEmpty(cloudApi.getUserLogin())) {
						AppUtils.log("initAuth success");
						savePersistent(false);
					} else {
						AppUtils.log(accountType + " empty login");
						prefsEditor.putString(prefKey, prevPrefVal).apply();
					}
				} catch (Exception ex) {
					AppUtils.log(accountType + " login failed: " + ex.getMessage());
					ex.printStackTrace();
					// failed
					prefsEditor.putString(prefKey, prevPrefVal).apply();
				}
			}
		});
		th.start();
	}

	public void login() {
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				AppUtils.log(accountType + " login");

				try {
					if (!TextUtils.isEmpty(cloudApi.getUserLogin())) {
						Analytics.logLogin(accountType);
						AppUtils.log("login success");
						savePersistent(false);
					} else {
						AppUtils.log(accountType + " empty login");
					}
				} catch (Exception ex) {
					AppUtils.log(accountType + " login failed: " + ex.getMessage());
					ex.printStackTrace();
				}
			}
		});
		th.start();
	}

	public void logout() {
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				AppUtils.log(accountType + " logout");
				try {
					cloudApi.logout();
				} catch (Exception ex) {
					AppUtils.log(accountType + " logout failed: " + ex.getMessage());
					ex.printStackTrace();
				}
				savePersistent(true);
			}
		});
		th.start();
	}

	/**
	 * Runs on a background thread, so the dialog is posted to the main thread.
	 */
	private void showNotification(final int titleId, final int messageId) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				new ConfirmDialog(DRApp.appContext(), true).show(titleId,
						messageId, ResourceIds.dismissButton, -1, -1);
			}
		});
	}

	/**
	 * Quota checks and init run only for the first call of an upload, while recordId is still 0;
	 * later calls go straight to the chunk upload.
	 */
	public boolean upload(long fileId, int fileType, String fileUriString, String filePath, int chunkCount, int chunkNum) {
		if (uploader.getRecordId() == 0) {
			AppUtils.log(accountType + " uploading " + filePath);
			uploader.setDocFile(fileUriString, filePath);
			long fileSize = uploader.getDocFile().length();

			try {
				SpaceAllocation quota = cloudApi.getAllocation();
				long spaceToBeUsed = quota.getUsed() + fileSize;
				long totalSpace = quota.getTotal();

				// Stops the upload if the used space plus this file would reach the total quota;
				// at 90% or more the user is only warned.
				if (spaceToBeUsed >= totalSpace) {
					showNotification(ResourceIds.spaceFullTitle, ResourceIds.spaceFullMessage);
					AppUtils.log(accountType + " space is full: " + spaceToBeUsed
							+ " >= " + totalSpace);
					uploader.setStatus(-1);
					return false;
				} else {
					// notify about 90% full
					int spaceToBeUsedPercent = FormatUtils.percentOfLong(spaceToBeUsed, totalSpace);

					if (spaceToBeUsedPercent >= 90) {
						showNotification(ResourceIds.spaceAlmostFullTitle, ResourceIds.spaceAlmostFullMessage);
						AppUtils.log(accountType + " " + spaceToBeUsedPercent
								+ "% space is used from " + totalSpace);
					}
				}

				uploader.init(fileId, fileUriString, filePath, chunkCount);
			} catch (Exception ex) {
				AppUtils.log(accountType + " upload exception: " + ex.getMessage());
				ex.printStackTrace();
				uploader.setStatus(-1);
				return false;
			}
		}

		// this file type is uploaded in one piece
		if (fileType == 1) {
			return uploadFile(filePath);
		}

		return uploader.upload(chunkNum);
	}

	private boolean uploadFile(String filePath) {
		boolean success = true;
		DocumentFile sourceDocFile = uploader.getDocFile();

		if (sourceDocFile == null) {
			AppUtils.log(accountType + " upload failed: no docFile");
			uploader.setStatus(-1);
			return false;
		}

		InputStream is = null;

		try {
			is = DRApp.appContext().getContentResolver().openInputStream(sourceDocFile.getUri());
			cloudApi.upload(uploader.getRemoteFolder() + MediaFiles.baseName(filePath), is, sourceDocFile.length(), true);
			AppUtils.log(accountType + " upload finished");
		} catch (Exception ex) {
			success = false;
			AppUtils.log(accountType + " upload exception: " + ex.getMessage());
			ex.printStackTrace();
			uploader.setStatus(-1);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
				}
			}
		}

		return success;
	}
}
