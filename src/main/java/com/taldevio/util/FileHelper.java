/*
 * Manages the app's media files on storage along with their database rows and MediaStore entries.
 * Folder setup writes a shared ready flag on Voyager. The name helpers build timestamped names and
 * split paths at '/' and '.'. Deleting or retaining a recording first reads its row through
 * DbHelper, then changes the file, its .srt and .jpg siblings, the row and the content URIs, in
 * that order. Retaining the last file of a set can also move the following rows of a cursor or
 * queue them for upload, and handleLastFile23 consumes one of those rows per call.
 */
package com.taldevio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Video.Thumbnails;

import com.taldevio.activities.Voyager;
import com.taldevio.lib.R;
import com.taldevio.services.UploadService;
import com.taldevio.threads.LocationThread;
import com.taldevio.util.ui.SystemAlert;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileHelper {
	/**
	 * Total space in megabytes that getCardTotalSpace returns when StatFs cannot be read.
	 */
	public static final int DEFAULT_MAX_SPACE = 1022976;

	/**
	 * Creates Videos, Photos, Tempvideos and Upload under rootFolder in that order and stops at
	 * the first one that still does not exist. The result is stored in the shared
	 * Voyager.readyFolders flag and returned, so true means all four exist.
	 */
	public static boolean foldersOK(String rootFolder) {
		File dir = new File(rootFolder, "Videos" );
		// mkdirs returns false when the folder already exists, so success is judged by exists()
		// rather than by its result.
		dir.mkdirs();
		if (!dir.exists())
			Voyager.readyFolders = false;
		else {
			dir = new File(rootFolder, "Photos" );
			dir.mkdirs();
			if (!dir.exists())
				Voyager.readyFolders = false;
			else {
				dir = new File(rootFolder, "Tempvideos" );
				dir.mkdirs();
				if (!dir.exists())
					Voyager.readyFolders = false;
				else {
					dir = new File(rootFolder, "Upload" );
					dir.mkdirs();
					if (!dir.exists())
						Voyager.readyFolders = false;
					else
						Voyager.readyFolders = true;
				}
			}
		}
		return Voyager.readyFolders;
	}

	/**
	 * Maps a folder name to 1 for photos, 2 for videos and 3 for temp videos. Exact names are
	 * matched first, then names containing "_Photos" or "_Videos", and anything else falls back to
	 * 3.
	 */
	public static int getFolderType(String folderName) {
		int folderType;
		if (folderName.equals("Photos"))
			folderType=1;
		else if (folderName.equals("Videos"))
			folderType=2;
		else if (folderName.equals("Tempvideos"))
			folderType=3;
		else if (folderName.contains("_Photos") ){
			folderType=1;
		} else if (folderName.contains("_Videos") ){
			folderType=2;
		} else
			folderType=3; // default to temp videos

		return folderType;
	}

	/**
	 * Returns the last segment of the parent directory, so "/a/b/c.mp4" gives "b". The path must
	 * contain a '/', because otherwise substring receives an end index of -1.
	 */
	public static String getFolderName(String filePath) {
		String folderPath=filePath.substring(0, filePath.
				lastIndexOf("/"));
		return getFileOrFolderName(folderPath);
	}

	/**
	 * Returns everything after the last '/'. With no '/', lastIndexOf gives -1 and the whole
	 * string comes back.
	 */
	public static String getFileOrFolderName(String folderPath) {
		int folderPathLength = folderPath.length();
		String folderSmallName=folderPath.
				substring(folderPath.lastIndexOf("/")+1,
						folderPathLength);
		return folderSmallName;
	}

	/**
	 * Returns the text after the last '.', so "clip.mp4" gives "mp4". A name without a dot is
	 * returned whole.
	 */
	public static String getFileExt(String fileName) {
		int fileLength = fileName.length();
		String extension = fileName.
				substring(fileName.lastIndexOf(".")+1, fileLength);
		return extension;
	}

	/**
	 * Builds fourteen timestamp digits from year to second, followed by "_" and the set number.
	 * The "kk" pattern writes hours as 1 to 24, and the US locale keeps the digits ASCII.
	 */
	public static String generateFolderName(int setNr) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddkkmmss", Locale.US);
		String folderName = sdf.format(new Date());
		folderName+="_"+setNr;
		return folderName;
	}

	/**
	 * Uses the same timestamp prefix as generateFolderName, then the coordinates from
	 * GpsHelper.formatLatLon and the set number, all joined by '_'. GpsHelper.getLatLon reads the
	 * two coordinate fields back from this layout.
	 */
	public static String generateFileName(int setNr, double lat, double lon) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddkkmmss", Locale.US);
		String fileName = sdf.format(new Date());
		String[] latLon=GpsHelper.formatLatLon(lat,lon);
		fileName+="_"+latLon[0]+"_"+
				latLon[1]+"_"+setNr;
		return fileName;
	}

	/**
	 * Returns true only when the main media file was removed from storage. Once the row has been
	 * read, the row and its MediaStore entries are removed even if that file deletion fails.
	 */
	public static boolean deleteFile(long _rowId, Context c) {
		boolean retVal=false;
		DbHelper dbHelper = DbHelper.getInstance(c);
		Cursor dbCursor = dbHelper.fetch(_rowId);
		if (dbCursor == null ||
				dbCursor.getCount() == 0) {
			// db problem
			Helper.writeDebug(
					"DB record not found for ID: " +
							_rowId);
			if (dbCursor != null)
				dbCursor.close();
		} else {
			// delete file from storage and from DB
			String fileName = "";
			String mediaUri = "";
			String srtUri = "";

			// All four values are read before the cursor is closed. If reading fails, the method
			// returns false without touching storage or the database.
			try {
				fileName =
						dbCursor.getString(
								dbCursor.getColumnIndex("filePath")) + "/" +
								dbCursor.getString(
										dbCursor.getColumnIndex("fileName"));
				mediaUri=dbCursor.getString(
						dbCursor.getColumnIndex("mediaUri"));
				srtUri=dbCursor.getString(
						dbCursor.getColumnIndex("srtUri"));
				dbCursor.close();
			} catch (IllegalStateException e) {
				Helper.writeDebug("deleteFile IllegalStateException: " + e.getMessage());
				return retVal;
			}

			try {
				File file = new File(fileName);
				if (!file.delete()) {
					Helper.writeDebug("file NOT deleted: "
							+ _rowId + ", " +
							fileName);
				} else {
					retVal=true;
					Helper.writeDebug("file deleted: " + _rowId + ", " +
							fileName);
				}
				String fileExt=getFileExt(fileName);
				// Only non-jpg files have companions: a subtitle .srt and a thumbnail .jpg with
				// the same base name, found by swapping the extension.
				if (!fileExt.equals("jpg")) {
					String srtFileName=fileName.
							replace("."+fileExt, ".srt");
					File srtf = new File(srtFileName);
					srtf.delete();

					String thumbPath=fileName.
							replace("."+fileExt, ".jpg");
					File thumbFile = new File(thumbPath);
					thumbFile.delete();

				}

			} catch (SecurityException e) {
				Helper.writeDebug("deleteFile SecurityException: " +
						e.getMessage());
			} catch (Exception e) {
				Helper.writeDebug("deleteFile Exception: " +
						e.getMessage());
			}

			// Runs whether or not the file on storage was deleted.
			dbHelper.delete(_rowId);

			// An empty URI string means no MediaStore entry was recorded, so only non-empty ones
			// are deleted.
			try {
				if (mediaUri.length()>0)
					c.getContentResolver().delete(
							Uri.parse(mediaUri), null, null );
				if (srtUri.length()>0)
					c.getContentResolver().delete(
							Uri.parse(srtUri), null, null );
			} catch(Exception e){
				e.printStackTrace();
			}

		}


		return retVal;
	}

	/**
	 * Moves the set's current file into rescuePath. It returns the new full path on success, the
	 * unchanged old path if the move fails, or an empty string if the row is missing. On success
	 * the row is marked with code 2 and the new folder, and the preferences decide whether the
	 * following rows of the same set are also moved and uploaded.
	 */
	public static String rescueLastFiles(long rowId,
			String rescuePath,
			Context c) {

		DbHelper dbHelper = DbHelper.getInstance(c);
		Cursor dbCursor = dbHelper.fetch(rowId);
		String rescuedFullFileName="";
		String filePath = "";
		String fileName = "";
		Cursor filesCursor;
		int setNr=0;
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(c);


		if (dbCursor == null ||
				dbCursor.getCount() == 0) {
			// db problem
			Helper.writeDebug(
					"DB record not found for ID: " +
							rowId);
			if (dbCursor != null)
				dbCursor.close();
		} else {
			setNr=dbCursor.getInt(
					dbCursor.getColumnIndex("setNr"));
			fileName =
					dbCursor.getString(
							dbCursor.getColumnIndex("fileName"));
			filePath =
					dbCursor.getString(
							dbCursor.getColumnIndex("filePath")) + "/" +
							fileName;
			// the current path is returned if retaining fails
			rescuedFullFileName=filePath;

			if (dbCursor != null)
				dbCursor.close();

			String newPath=rescuePath+ "/" +fileName;
			boolean rescueStatus = false;
			rescueStatus = FileHelper.
					rescueFile(rowId,filePath,newPath,fileName,c);
			if (!rescueStatus) {
				SystemAlert alert = new SystemAlert(c);
				alert.showAlert(R.string.Error,
						R.string.Retain_problems,
						R.string.OK,-1);
			} else {
				rescuedFullFileName=rescuePath + "/" + 
						fileName;
				// update DB to indicate new pathfile
				dbHelper.updateRescuedVideo(rowId,2,
						rescuePath);

				Helper.droNotifyVideo(rescuePath,
					fileName,
					c);

				String fileRescuePref =
						settings.getString("video_file_rescue",
								Voyager.videoFileRescuePrefDef);
				String videoFileUploadPref =
						settings.getString("video_file_upload",
								Voyager.videoFileUploadPrefDef);
				// Both "last_file_2" and "last_file_3" ask for the next file of the set; only
				// "last_file_3" also asks for the one after it.
				boolean rescueFiles23 = false;
				if (fileRescuePref.equals("last_file_2") ||
						fileRescuePref.equals("last_file_3")) {

					rescueFiles23 = true;
				}
				if (rescueFiles23 ||
						videoFileUploadPref.equals("rescued")) {
					// handle last files: retain or upload file2/file3
					filesCursor = dbHelper.
							fetchLastVideoFiles(setNr);
					boolean delFile = settings.getBoolean(
							"video_upload_delete",
							Voyager.videoUploadDeletePrefDef);

					// These two calls must stay in this order on the same cursor, because each
					// advances it by one row: the first handles the second file and the second
					// handles the third. Upload happens only in a call whose rescue flag is true.
					handleLastFile23(filesCursor,
							(rescueFiles23 ? rescuePath : ""),
							rescueFiles23,
							delFile, c);
					handleLastFile23(filesCursor,
							(fileRescuePref.equals(
									"last_file_3") ? rescuePath: ""),
							(fileRescuePref.equals(
									"last_file_3") ? true: false),
							delFile, c);

					if (filesCursor != null) {
						filesCursor.close();
					}
				}

			}

		}
		return rescuedFullFileName;
	}


	/**
	 * Moves filePath to newPath together with its .srt sibling and refreshes the MediaStore
	 * entries. It returns false if the row is missing or the main rename fails, and true
	 * otherwise. The URI columns are updated later by the asynchronous scan callbacks and the
	 * thumbnail is written on a separate thread, so neither is finished when this returns.
	 */
	public static boolean rescueFile(final long _rowId,
			String filePath, String newPath,
			String fileName, Context c) {
		Helper.writeDebug("retain current file: " +
				filePath);
		final DbHelper dbHelper = DbHelper.getInstance(c);
		Cursor dbCursor = dbHelper.fetch(_rowId);
		String oldUri="";
		String srtOldUri="";
		if (dbCursor.getCount() == 0) {
			return false;
		} else {
			oldUri = dbCursor.getString(
					dbCursor.getColumnIndex("mediaUri"));
			srtOldUri = dbCursor.getString(
					dbCursor.getColumnIndex("srtUri"));
			if (dbCursor != null)
				dbCursor.close();
		}
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(c);

		// When the "location" preference is on and a connection is available, a LocationThread is
		// created for the new path.
		if (settings.getBoolean("location", Voyager.locationPrefDef)) {
			if (NetworkHelper.isOnline(c,true)) {
				new LocationThread(c,_rowId,newPath,fileName);
			}
		}

		final String videoFileExt=getFileExt(filePath);
		final String newPathFinal = newPath;
		// rename srt file
		String srtOldFileName=filePath.
				replace("."+videoFileExt, ".srt");
		String srtFileName=newPath.
				replace("."+videoFileExt, ".srt");
		File srtFileOld = new File(srtOldFileName);
		// The subtitle is moved before the video, and a failed subtitle move does not stop the
		// video move. The old srt URI is deleted and the new path scanned, so the callback can
		// store the new URI in "srtUri".
		if (srtFileOld.exists()) {
			File srtFile = new File(srtFileName);
			srtFileOld.renameTo(srtFile); // do not exit if unsuccessful	

			try {
				// delete current uri
				if (srtOldUri.length()>0)
					c.getContentResolver().delete(
							Uri.parse(srtOldUri), null, null );

				MediaScannerConnection.scanFile(c,
						new String[] {srtFileName},
						null, new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
						if (uri != null)
							dbHelper.updateTextField(_rowId,
									"srtUri", uri.toString());
					}
				});

			} catch(Exception e){
				e.printStackTrace();
			}
		}

		File fileOld = new File(filePath);
		File file = new File(newPath);
		// If this rename fails, nothing below runs, the video stays at filePath and the method
		// returns false.
		boolean renamed=fileOld.renameTo(file);
		if (renamed) {
			// rename db/content source as well
			Helper.writeDebug("retain successful");

			try {
				// delete current uri
				if (oldUri.length()>0)
					c.getContentResolver().delete(
							Uri.parse(oldUri), null, null );

				MediaScannerConnection.scanFile(c, 
						new String[] {newPathFinal},
						null, new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String videoPath, Uri uri) {
						dbHelper.updateTextField(_rowId,
								"mediaUri", uri.toString());
					}
				});

			} catch(Exception e){
				e.printStackTrace();
			}


			// video thumb to image file
			Thread thr = new Thread(new Runnable() {
				public void run() {
					try {
						String thumbPath=newPathFinal.
								replace("."+videoFileExt, ".jpg");
						FileOutputStream out = null;
						out = new FileOutputStream(thumbPath);
						if (out != null) {
							try {
								Bitmap bmp =
										ThumbnailUtils.
										createVideoThumbnail(
												newPathFinal,
												Thumbnails.MICRO_KIND);
								bmp.compress(Bitmap.CompressFormat.JPEG,
										95, out);

							} catch (NullPointerException e) {
								Helper.writeDebug(
										"video thumbnail null " +
												"exception: " + e.getMessage());
								e.printStackTrace();
							} finally {
								try {
									out.close();
								} catch (IOException e) {
								}
							}
						}

					} catch (FileNotFoundException e) {
						Helper.writeDebug("video " +
								"thumbnail exception: " + e.getMessage());
					}
				}

			});
			thr.start();

			return true;
		}
		return false;
	}

	/**
	 * Consumes one row from filesCursor if one remains, and does nothing once the cursor is
	 * exhausted. A non-empty rescuePath moves that file there; if the move fails, the old path is
	 * kept and an alert is shown. Then, if rescueFiles23 is true and the row's upload code is 1 or
	 * 2, the file at its current path is checked with NetworkHelper.uploadOK.
	 */
	public static void handleLastFile23(Cursor filesCursor,
			String rescuePath,
			boolean rescueFiles23,
			boolean delFile,
			Context c) {
		// handle files 2 and 3
		if (filesCursor.moveToNext()) {
			final DbHelper dbHelper = DbHelper.getInstance(c);
			long rowId=filesCursor.getLong(
							filesCursor.getColumnIndex("fileId"));


			String filePath = filesCursor.
							getString(filesCursor.getColumnIndex("filePath"));

			String fileName = filesCursor.getString(
							filesCursor.getColumnIndex("fileName"));

			int dbUpload = filesCursor.getInt(
							filesCursor.getColumnIndex("uploadCode"));

			String uploadPathFile="";

			if (!rescuePath.equals("")) {
				uploadPathFile=rescuePath+ "/" +fileName;

				boolean rescueStatus =
							rescueFile(
									rowId,
									filePath + "/" +
											fileName,
											uploadPathFile,
											fileName,
											c);
				if (!rescueStatus) {
					uploadPathFile=filePath+ "/" +fileName;
					SystemAlert alert = new SystemAlert(c);
					alert.showAlert(R.string.Error,
							R.string.Retain_problems,
							R.string.OK,-1);
				} else {
					// update db to indicate new pathfile
					dbHelper.updateRescuedVideo(rowId,
							2,
							rescuePath);
					Helper.droNotifyVideo(rescuePath,
							fileName,
							c);
				}
			} else {
				uploadPathFile=filePath+ "/" +fileName;
			}
			if ((dbUpload==1 || dbUpload==2) &&
					rescueFiles23) {
				// upload file2 or file 3 not yet uploaded
				// for rescuing
				int uploadCode =
					NetworkHelper.uploadOK(2,
							uploadPathFile, 101010, true, c);

				// A result of 2 queues the file with UploadService and passes delFile along; any
				// other result is stored on the row as its new upload code.
				if (uploadCode == 2) {
					// add file to queue, start
					// upload
					c.startService(UploadService.getUploadIntent(
						c,rowId,
						uploadPathFile,
						"",
						delFile,
						false,
						false));
				} else {
					dbHelper.updateUploadCodes(rowId,
							uploadCode);
				}
			}
		}
	}

	/**
	 * Free space in megabytes, or -1 if StatFs fails. The block count is widened to long before
	 * multiplying so the byte total does not overflow int. For example, 2,000,000 blocks of 4096
	 * bytes are 8,192,000,000 bytes, which divide down to 7812 MB before the cast back to int.
	 */
	public static int getCardFreeSpace(String path) {
		long retVal=-1;
		// get free space in mb
		try {
			StatFs fsInfo = new StatFs(path);
			retVal = ((long)fsInfo.getAvailableBlocks()) * fsInfo.getBlockSize();
			retVal= retVal / 1024 / 1024;
		} catch (Exception ise) {
		}
		return (int)retVal;
	}

	/**
	 * Same calculation over all blocks, returning DEFAULT_MAX_SPACE when StatFs fails.
	 */
	public static int getCardTotalSpace(String path) {
		long retVal = DEFAULT_MAX_SPACE;
		// get total space in mb
		try {
			StatFs fsInfo = new StatFs(path);
			retVal =
					((long)fsInfo.getBlockCount()) * fsInfo.getBlockSize();
			retVal=retVal/1024/1024;
		} catch (Exception ise) {
		}
		return (int)retVal;
	}
}
