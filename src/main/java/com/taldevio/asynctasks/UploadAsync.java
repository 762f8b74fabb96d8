package com.taldevio.asynctasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.taldevio.activities.Voyager;
import com.taldevio.lib.DRApp;
import com.taldevio.util.DbHelper;
import com.taldevio.util.FileHelper;
import com.taldevio.util.Helper;
import com.taldevio.util.NetworkHelper;
import com.flurry.android.FlurryAgent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UploadAsync extends AsyncTask<String, Void, Boolean> {

	public interface OnUploadListener {
		public void onUploadSuccess();

		public void onUploadError(int errorCode);
	}

	private OnUploadListener mOnUploadListener;

	public void setOnUploadListener(OnUploadListener onUploadListener) {
		mOnUploadListener = onUploadListener;
	}

	private static final int MAX_BUFFER_SIZE = 100000;

	private static final int HTTP_CODE_UNAUTHORIZED = 401;

	private final boolean mIsOverlays;
	private final boolean mAddParams;
	private final int mFileType;
	private final long mTotalParts;
	private final int mPreviousUploadCode;
	private final long mDbId;
	private final Context mContext;
	private final DbHelper mDbHelper;
	private final SharedPreferences mSettings;
	private int mErrorCode;

	public UploadAsync(long dbId, int fileType, int previousUploadCode,
			boolean isOverlays, boolean addParams, long totalParts) {
		mDbId = dbId;
		mFileType = fileType;
		mPreviousUploadCode = previousUploadCode;
		mIsOverlays = isOverlays;
		mAddParams = addParams;
		mTotalParts = totalParts;

		mContext = DRApp.getAppContext();
		mDbHelper = DbHelper.getInstance(mContext);
		mSettings = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		final String fileNamePath = (String) params[0];
		final String fileName = FileHelper.getFileOrFolderName(fileNamePath);

		HttpURLConnection conn = null;

		try {
			String uploadUrl = "http://www.upload-host.example/voyager/upload2.php";
			if (mIsOverlays) {
				uploadUrl = "http://www.upload-host.example/overlays/upload2.php";
			} else if (DRApp.sAppType == 2) {
				uploadUrl = "http://dev.upload-host.example/tracking/upload.php";
			}

			// ask the server whether the file still needs uploading
			if (mIsOverlays
					|| (uploadUrl.equals("http://www.upload-host.example/voyager/upload2.php") && (mFileType != 1) && (mPreviousUploadCode == -1 || mPreviousUploadCode == 3))) {

				String checkUrl = uploadUrl + "?check=true";

				checkUrl += "&u=" + mSettings.getString("taldevio_username", "");
				checkUrl += "&p=" + Helper.addRandomSuffix(Helper.md5(mSettings
										.getString("taldevio_password", "")));
				checkUrl += "&partFile=" + URLEncoder.encode(fileName, "UTF-8");

				String checkResponse = NetworkHelper.getHttpResponse(checkUrl);
				if (checkResponse.equals("0")) {
					return true;
				}
			}

			byte[] buffer = null;

			FileInputStream inStream = null;
			DataOutputStream outStream = null;
			URL url = null;
			int bytesRead, bytesAvailable, bufferSize;

			url = new URL(uploadUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setChunkedStreamingMode(1000 * 1024);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=*****");
			outStream = new DataOutputStream(conn.getOutputStream());

			NetworkHelper.writeHttpParam(outStream, "u", mSettings.getString("taldevio_username", ""));

			NetworkHelper.writeHttpParam(
					outStream,
					"p",
					Helper.addRandomSuffix(
							Helper.md5(mSettings.getString("taldevio_password", ""))));

			NetworkHelper.writeHttpParam(outStream, "to", String.valueOf(mTotalParts));

			if (!mIsOverlays) {
				NetworkHelper.writeHttpParam(outStream, "v", mSettings.getString("taldevio_visib", Voyager.taldevioVisibPrefDef));
			}

			// source app id
			if (mAddParams) {
				switch (DRApp.sAppType) {
				case 1:
					NetworkHelper.writeHttpParam(outStream, "s", "DRT");
					break;
				case 2:
					NetworkHelper.writeHttpParam(outStream, "s", "DRV_PRO");
					break;
				case 4:
					NetworkHelper.writeHttpParam(outStream, "s", "DR_SOURCENEXT");
					break;
				default:
					NetworkHelper.writeHttpParam(outStream, "s", "DRV");
					break;
				}

				Cursor dbCursor = mDbHelper.fetch(mDbId);


				if (dbCursor != null) {
					if (dbCursor.getCount() > 0) {
						NetworkHelper.writeHttpParam(outStream, "la", dbCursor.getString(dbCursor.getColumnIndex("latSeq")));
						NetworkHelper.writeHttpParam(outStream, "lo", dbCursor.getString(dbCursor.getColumnIndex("lonSeq")));
						NetworkHelper.writeHttpParam(outStream, "sp", dbCursor.getString(dbCursor.getColumnIndex("speedSeq")));
						NetworkHelper.writeHttpParam(outStream, "el", dbCursor.getString(dbCursor.getColumnIndex("elevSeq")));
						if (!mIsOverlays) {
							NetworkHelper.writeHttpParam(outStream, "t", dbCursor.getString(dbCursor.getColumnIndex("title")));
						}
						if (!mIsOverlays) {
							NetworkHelper.writeHttpParam(outStream, "d", dbCursor.getString(dbCursor.getColumnIndex("descr")));
						}
					}
					dbCursor.close();
				}

				// add params for overlays upload
				if (mIsOverlays) {
					Locale defLocale = Locale.getDefault();
					NetworkHelper.writeHttpParam(outStream, "lang",	defLocale.toString());
					NetworkHelper.writeHttpParam(outStream, "date",	mSettings.getString("date_format", Voyager.dateFormatPrefDef));
					NetworkHelper.writeHttpParam(outStream, "unit",	mSettings.getString("unit", Voyager.unitPrefDef));
					NetworkHelper.writeHttpParam(outStream, "speed", mSettings.getString("video_speed", Voyager.videoSpeedPrefDef));
					NetworkHelper.writeHttpParam(outStream, "time", mSettings.getString("video_time", Voyager.videoSpeedPrefDef));
					NetworkHelper.writeHttpParam(outStream, "elev", mSettings.getString("video_elev", Voyager.videoElevPrefDef));
					NetworkHelper.writeHttpParam(outStream,	"gps", mSettings.getString("video_gps",Voyager.videoGpsPrefDef));
					
					Map<String, String> flurryParams = new HashMap<String, String>();
					flurryParams.put("locale", defLocale.getDisplayName(Locale.ENGLISH));
					FlurryAgent.logEvent("ovrlExport", flurryParams);
				}

				NetworkHelper.writeHttpVdb(outStream, mContext);
			}

			// start boundaries
			outStream.writeBytes("--*****\r\n");
			outStream.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";"
					+ "filename=\"" + fileNamePath + "\"" + "\r\n");
			outStream.writeBytes("\r\n");

			inStream = new FileInputStream(fileNamePath);
			bytesAvailable = inStream.available();

			bufferSize = Math.min(bytesAvailable, MAX_BUFFER_SIZE);
			buffer = new byte[bufferSize];

			// read file and write it into form...
			bytesRead = inStream.read(buffer, 0, bufferSize);

			while (bytesRead > 0) {

				outStream.write(buffer, 0, bufferSize);
				bytesAvailable = inStream.available();
				bufferSize = Math.min(bytesAvailable, MAX_BUFFER_SIZE);
				bytesRead = inStream.read(buffer, 0, bufferSize);
			}

			// close the streams
			outStream.writeBytes("\r\n");
			outStream.writeBytes("--*****--\r\n");

			inStream.close();
			outStream.flush();
			outStream.close();

			// read the response; the first line holds the result code
			DataInputStream stin = new DataInputStream(conn.getInputStream());
			String firstLine = stin.readLine();
			if (mAddParams || !"0".equals(firstLine)) {
				Helper.writeDebug("server response: " + firstLine);
			}
			String str;
			while ((str = stin.readLine()) != null) {
				Helper.writeDebug("server response: " + str);
			}
			stin.close();

			try {
				mErrorCode = Integer.parseInt(firstLine);
			} catch (NumberFormatException nfe) {
				// unexpected error this should not happen
				mErrorCode = -1;
			}

			if (mErrorCode == 0) {
				return true;
			} else {
				return false;
			}

		} catch (OutOfMemoryError ome) {
			Helper.writeDebug("upload error: " + ome.getMessage());
			ome.printStackTrace();
			mErrorCode = -1;
			return false;

		} catch (IOException ioex) {
			Helper.writeDebug("upload exception: " + ioex.getMessage());
			mErrorCode = -1;

			try {
				if (conn != null) {
					int responseCode = conn.getResponseCode();
					Helper.writeDebug("upload code: " + responseCode);

					if (responseCode == HTTP_CODE_UNAUTHORIZED) {
						mErrorCode = -3;
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
			}

			ioex.printStackTrace();
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		if (mOnUploadListener != null) {
			if (result) {
				mOnUploadListener.onUploadSuccess();
			} else {
				mOnUploadListener.onUploadError(mErrorCode);
			}
		}

	}
}
