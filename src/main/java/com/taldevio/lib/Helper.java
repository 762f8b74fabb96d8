/*
 * Static helpers for a camera app. They prepare the storage folders named in the preferences and
 * decide from preferences, set sequence, GPS, roaming and file size whether a photo or video may
 * be uploaded. They name files as a timestamp plus coordinates and set number, which getLatLon and
 * getFormattedTimestamp later parse back. They also rescue videos by moving them with their .srt
 * sidecars and then queue uploads, and they format sizes, durations and text backgrounds for
 * display. State is shared through Voyager's static fields and its mDbAdapter, whose uploadCode
 * column drives both the rescue wait and the upload decision.
 */
package com.taldevio.lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.taldevio.lib.Location.LocationThread;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class Helper {
	
	/**
	 * Returns false at the first mkdir that fails and sets Voyager.readyFolders to match the
	 * result. mkdir creates only the last path level, so the parent of card_path must already
	 * exist. When create_subfolder is true, only the main folder is checked.
	 */
	public static boolean foldersOK(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String fullPathPref = settings.getString("card_path", Voyager.cardPathPrefDef);
		boolean createSubfolderPref = settings.getBoolean("create_subfolder", Voyager.createSubfolderPrefDef);
		
		File mainFolder = new File(fullPathPref);
		if (!mainFolder.exists()) {
			try {
				boolean createStatus = mainFolder.mkdir();
				if (!createStatus) {
					Voyager.readyFolders = false;
					return false;
				}
			} catch (SecurityException e) {
				Helper.writeDebug(e.getMessage(), null);
			}
		}
		
		Voyager.previousMainPath = fullPathPref; // remember the main folder the subfolders belong to
		
		if (!createSubfolderPref) {
			File videosFolder = new File(fullPathPref, "Videos");
			if (!videosFolder.exists()) {
				boolean createStatus = videosFolder.mkdir();
				if (!createStatus) {
					Voyager.readyFolders = false;
					return false;
				}
			}
			
			File photosFolder = new File(fullPathPref, "Photos");
			if (!photosFolder.exists()) {
				boolean createStatus = photosFolder.mkdir();
				if (!createStatus) {
					Voyager.readyFolders = false;
					return false;
				}
			}
			
			File tempFolder = new File(fullPathPref, "Tempvideos");
			if (!tempFolder.exists()) {
				boolean createStatus = tempFolder.mkdir();
				if (!createStatus) {
					Voyager.readyFolders = false;
					return false;
				}
			}
		}
		
		Voyager.readyFolders = true; // either created now or earlier
		return true;
	}
	
	/**
	 * Returns 1 when a preference rule skips the file, 4 when this media type is disabled, 5 when
	 * the file name has no coordinates and GPS is required, 6 when roaming is not allowed, 7 when
	 * a video is over the size limit, and 2 when the upload may proceed. Any fileType other than 1
	 * (photo) or 2 (video) gives 1.
	 */
	public static int uploadOK(int fileType, String pathFileName, int setSeq, boolean rescueVideo, Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		File fileObj = new File(pathFileName);
		
		switch (fileType) {
			case 1:
				if (!settings.getBoolean("taldevio_photos", Voyager.taldevioPhotosPrefDef))
					return 4;
				String photoFileUploadPref = settings.getString("photo_file_upload", Voyager.photoFileUploadPrefDef);
				if (photoFileUploadPref.equals("nothing"))
					return 1;
				// Only the first two shots of a set pass (setSeq 0 or 1); "first_last" below
				// accepts 0 and the sentinel 101010.
				if (photoFileUploadPref.equals("first_2") && setSeq != 0 && setSeq != 1)
					return 1;
				if (photoFileUploadPref.equals("first_last") && setSeq != 0 && setSeq != 101010)
					return 1;
				if (photoFileUploadPref.equals("all_2") && setSeq%2 != 0)
					return 1;
				if (photoFileUploadPref.equals("all_3") && setSeq%3 != 0)
					return 1;
				
				String[] latLonP = getLatLon(fileObj.getName());
				// Both coordinates read "0" only when formatLatLon saw an exact zero, so this
				// detects files named without a GPS fix.
				if (latLonP[0].equals("0") && latLonP[1].equals("0") && settings.getBoolean("photo_upload_gps", Voyager.photoUploadGpsPrefDef))
					return 5;
				
				TelephonyManager telManPhoto = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if (telManPhoto.isNetworkRoaming() && !settings.getBoolean("photo_upload_roaming", Voyager.photoUploadRoamingPrefDef))
					return 6;
				break;
			
			case 2:
				if (!settings.getBoolean("taldevio_videos", Voyager.taldevioVideosPrefDef))
					return 4;
				String videoFileUploadPref = settings.getString("video_file_upload", Voyager.videoFileUploadPrefDef);
				if (videoFileUploadPref.equals("nothing"))
					return 1;
				if (videoFileUploadPref.equals("rescued") && !rescueVideo)
					return 1;
				if (videoFileUploadPref.equals("all_2") && setSeq%2 != 0)
					return 1;
				if (videoFileUploadPref.equals("all_3") && setSeq%3 != 0)
					return 1;
				
				String fileSize = settings.getString("video_file_size", Voyager.videoFileSizePrefDef);
				// The preference holds megabytes as a string, so "10" allows up to 10 × 1048576 =
				// 10485760 bytes.
				if (fileObj.length() > 1048576*Integer.valueOf(fileSize)) { // MB limit => Byte limit
					return 7;
				}
				
				String[] latLonV = getLatLon(fileObj.getName());
				if (latLonV[0].equals("0") && latLonV[1].equals("0") && settings.getBoolean("video_upload_gps", Voyager.videoUploadGpsPrefDef))
					return 5;
				
				TelephonyManager telManVideo = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if (telManVideo.isNetworkRoaming() && !settings.getBoolean("video_upload_roaming", Voyager.videoUploadRoamingPrefDef))
					return 6;
				break;
			
			default:
				return 1;
		}
		
		return 2;
	}
	
	/**
	 * Integer.parseInt accepts a leading sign, but "+123456" or "-123456" parse below 1000000 and
	 * are rejected, so only seven plain digits pass. generateUsernamePrefDef produces exactly such
	 * numbers.
	 */
	public static boolean isDefaultUsername(String username) {
		// default username: prefix followed by a 7-digit number >= 1000000
		
		int defaultPrefixLength = Voyager.taldevioUsernamePrefix.length();
		int defaultUsernameLength = defaultPrefixLength + 7;
		if (username.length() != defaultUsernameLength)
			return false;
		if (!username.startsWith(Voyager.taldevioUsernamePrefix))
			return false;
		
		String numbersPart = username.substring(defaultPrefixLength);
		try {
			int number = Integer.parseInt(numbersPart);
			if (number < 1000000)
				return false;
		} catch (NumberFormatException e) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Exact names are tested before substrings. A name containing both "_Photos" and "_Videos"
	 * counts as photo because "_Photos" is tested first.
	 */
	public static int getFolderType(String folderName) { // 1: photo, 2: video, 3: tempvideo
		int folderType = 3; // unrecognizable folder type, treated as tempvideo
		if (folderName.equals("Photos"))
			folderType = 1;
		else if (folderName.equals("Videos"))
			folderType = 2;
		else if (folderName.equals("Tempvideos"))
			folderType = 3;
		else if (folderName.contains("_Photos"))
			folderType = 1;
		else if (folderName.contains("_Videos"))
			folderType = 2;
		else
			folderType = 3;
		return folderType;
	}
	
	/**
	 * With no "/" the index is -1, so +1 gives 0 and the whole string is returned.
	 */
	public static String getFileOrFolderName(String folderPath) { // <path>/Videos/<folder> => <folder>
		int folderPathLength = folderPath.length();
		String folderName = folderPath.substring(folderPath.lastIndexOf("/")+1, folderPathLength);
        return folderName;
	}
	
	/**
	 * With no "." the whole name is returned, and callers then build a replace target that does
	 * not occur.
	 */
	public static String getFileExt(String fileName) { // <name>.mp4 => mp4
		int fileLength = fileName.length();
		String ext = fileName.substring(fileName.lastIndexOf(".")+1, fileLength);
        return ext;
	}
	
	public static String generateFolderName(int setNr) { // yyyyMMddkkmmss_SetNr
		long currentTime = System.currentTimeMillis();
		String folderName = DateFormat.format("yyyyMMddkkmmss", currentTime).toString();
		folderName += ("_" + setNr);
		return folderName;
	}
	
	/**
	 * getLatLon splits this name on '_' and reads the second and third parts as latitude and
	 * longitude.
	 */
	public static String generateFileName(int setNr, double lat, double lon) { // yyyyMMddkkmmss_lat_lon_SetNr
		
		long currentTime = System.currentTimeMillis();
		String fileName = DateFormat.format("yyyyMMddkkmmss", currentTime).toString();
		
		String[] latLon = formatLatLon(lat, lon);
        latLon[0] = latLon[0].replace(',', '.'); // locale may use comma as decimal separator => always use period
        latLon[1] = latLon[1].replace(',', '.');
        
        fileName += ("_" + latLon[0] + "_" + latLon[1] + "_" + setNr);
		
        return fileName;
 	}
	
	/**
	 * Moves the current video record to rescueToPath and returns its final path: the new path on
	 * success, the old path if the move failed, or "" if no DB record exists. A failed move is
	 * reported to the handler with what=105.
	 */
	public static String rescueLastFiles(long fileId, String rescueToPath, Context context, Handler handler) {
		Cursor dbCursor = Voyager.mDbAdapter.fetch(fileId);
		if (dbCursor == null || dbCursor.getCount() < 1) {
			Helper.writeDebug("DB record not found for ID: " + fileId, null);
			return "";
		}
		else {
			int setNr = dbCursor.getInt(dbCursor.getColumnIndex("setNr"));
			String fileName = dbCursor.getString(dbCursor.getColumnIndex("fileName"));
			String filePath = dbCursor.getString(dbCursor.getColumnIndex("filePath"));
			String fileNamePath = filePath+"/"+fileName;
			// The cursor is closed before the moves because later steps open their own cursors on
			// the same adapter.
			dbCursor.close();
			
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			boolean fileRescued = rescueFile(fileId, true, fileNamePath, rescueToPath+"/"+fileName, fileName, context);
			if (!fileRescued) {
				handler.sendMessage(handler.obtainMessage(105));
			}
			else {
				fileNamePath = rescueToPath+"/"+fileName;
				
				Voyager.mDbAdapter.updateRescuedVideo(fileId, rescueToPath);
				
				String fileRescuePref = settings.getString("video_file_rescue", Voyager.videoFileRescuePrefDef);
				String videoFileUploadPref = settings.getString("video_file_upload", Voyager.videoFileUploadPrefDef);
				boolean rescueFiles23 = false;
				if (fileRescuePref.equals("last_file_2") || fileRescuePref.equals("last_file_3"))
					rescueFiles23 = true;
				// fetchLastVideoFiles returns the set's earlier videos. Each handleLastFile23 call
				// advances the shared cursor by one row, so the first call handles the previous
				// file and the second handles the one before it. That is why the calls must stay
				// in this order on one cursor.
				if (rescueFiles23 || videoFileUploadPref.equals("rescued")) { // to get entries from DB (except current file)
					Cursor dbCursor1 = Voyager.mDbAdapter.fetchLastVideoFiles(setNr); // handle last files 2 and 3
					boolean delFile = settings.getBoolean("video_upload_delete", Voyager.videoUploadDeletePrefDef);
					Helper.handleLastFile23(dbCursor1, rescueFiles23 ? rescueToPath : "", rescueFiles23, delFile, context, handler);
					// The second file is rescued and uploaded only for "last_file_3"; otherwise an
					// empty path leaves it in place.
					Helper.handleLastFile23(dbCursor1, fileRescuePref.equals("last_file_3") ? rescueToPath : "", fileRescuePref.equals("last_file_3"), delFile, context, handler);
					dbCursor1.close();
				}
			}
			return fileNamePath;
		}
	}
	
	/**
	 * For earlier files (lastFile false), the method polls the DB once per second while uploadCode
	 * is 2 and proceeds once it differs or the record is gone. The current file skips the wait.
	 * The method returns whether the video itself was moved.
	 */
	public static boolean rescueFile(long fileId, boolean lastFile, String currentFilePath, String newFilePath, String fileName, Context context) {
		if (!lastFile) {
			while (true) { // wait until the DB record is no longer locked
				boolean unlocked = false;
				Cursor dbCursor = Voyager.mDbAdapter.fetch(fileId);
				if (dbCursor != null && dbCursor.getCount() >= 1) {
					int dbUpload = dbCursor.getInt(dbCursor.getColumnIndex("uploadCode"));
					if (dbUpload == 2) { // still locked
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {}
						Helper.writeDebug("waiting for unlock on: " + currentFilePath, null);
					}
					else
						unlocked = true;
				}
				else
					unlocked = true;
				if (dbCursor != null)
					dbCursor.close();
				if (unlocked)
					break;
			}
		}
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		boolean locationPref = settings.getBoolean("location", Voyager.locationPrefDef);
		if (locationPref) {
			// LocationThread receives the file's ID and name when the location preference is on.
			new LocationThread(context, fileId, fileName);
		}
		
		String videoFileExt = Helper.getFileExt(currentFilePath);
		// The .srt sidecar shares the video's base name. Its move result is ignored, so a video
		// without subtitles still rescues.
		String srtCurrentFilePath = currentFilePath.replace("."+videoFileExt, ".srt");
		String srtNewFilePath = newFilePath.replace("."+videoFileExt, ".srt");
		File srtCurrentFile = new File(srtCurrentFilePath);
		File srtNewFile = new File(srtNewFilePath);
		srtCurrentFile.renameTo(srtNewFile);
		
		boolean fileRescued = false;
		File currentFile = new File(currentFilePath);
		File rescuedFile = new File(newFilePath);
		// File.renameTo reports failure by returning false rather than throwing, for example when
		// source and target are on different file systems.
		if (currentFile.renameTo(rescuedFile)) {
			Helper.writeDebug("rescued to: " + newFilePath, null);
			fileRescued = true;
		}
		
		return fileRescued;
	}
	
	/**
	 * Handles the next cursor row only and does nothing when no row remains. A non-empty
	 * rescueToPath moves the file there, and the DB is updated before the move. The file is then
	 * uploaded only if its uploadCode is 1 and uploadPref is set.
	 */
	public static void handleLastFile23(Cursor dbCursor, String rescueToPath, boolean uploadPref, boolean delFile, Context context, Handler handler) { // last_file_2/last_file_3/"rescued"
		if (dbCursor.moveToNext()) {
			long fileId = dbCursor.getLong(dbCursor.getColumnIndex("fileId"));
			String filePath = dbCursor.getString(dbCursor.getColumnIndex("filePath"));
			String fileName = dbCursor.getString(dbCursor.getColumnIndex("fileName"));
			int dbUpload = dbCursor.getInt(dbCursor.getColumnIndex("uploadCode"));
			
			String rescueUploadPathFile;
			if (!rescueToPath.equals("")) {
				rescueUploadPathFile = rescueToPath+"/"+fileName;
				Voyager.mDbAdapter.updateRescuedVideo(fileId, rescueToPath);
				boolean fileRescued = rescueFile(fileId, false, filePath+"/"+fileName, rescueUploadPathFile, fileName, context);
				if (!fileRescued) {
					handler.sendMessage(handler.obtainMessage(105));
				}
			}
			else
				rescueUploadPathFile = filePath+"/"+fileName;
			
			if (dbUpload == 1 && uploadPref) {
				// The sentinel 101010 is even and divisible by 3 (101010 = 3 × 33670), so it
				// passes every set-sequence filter in uploadOK. rescueVideo=true satisfies the
				// "rescued" mode.
				int uploadCode = uploadOK(2, rescueUploadPathFile, 101010, true, context); // will return status "4" if video upload disabled
				// Code 2 posts what=7 and starts the upload; any other code is stored so the file
				// is not retried as pending.
				if (uploadCode == 2) {
					handler.sendMessage(handler.obtainMessage(7));
					new UploadThread(fileId, false, "", rescueUploadPathFile, delFile, context, handler);
				}
				else {
					Voyager.mDbAdapter.updateIntField(fileId, "uploadCode", uploadCode);
				}
			}
		}
	}
	
	/**
	 * Exact zero becomes "0", which uploadOK treats as having no fix. Other values get five
	 * decimals with a period under Locale.US. The '#' integer digits are optional, so 0.5 formats
	 * as ".50000".
	 */
	public static String[] formatLatLon(double lat, double lon) { // DecimalFormat = non-synchronized
		DecimalFormat df = new DecimalFormat("####.00000", new DecimalFormatSymbols(Locale.US)); // five decimal places
		String latLat = "", latLon = "";
		if (lat == 0){
			latLat = "0";
		}
		else {
			latLat = df.format(lat);
		}
		if (lon == 0) {
			latLon = "0";
		}
		else {
			latLon = df.format(lon);
		}
		
		String[] retarr = {latLat, latLon};
		return retarr;
	}
	
	public static String[] getLatLon(String fileName) { // 0 lat, 1 lon
		
		// For "timestamp_lat_lon_setNr", the first part is skipped and the next two are returned
		// unchanged.
		TextUtils.SimpleStringSplitter fileNameSplitter = new TextUtils.SimpleStringSplitter('_');
		fileNameSplitter.setString(fileName);
		fileNameSplitter.next(); // skip timestamp
		String lat = fileNameSplitter.next();
		String lon = fileNameSplitter.next();
		
		return new String[]{lat, lon};
	}
	
	/**
	 * Input is bytes. Values of 1000 KB or more switch to MB, and values of 1000 MB or more to GB.
	 * For example, 5000000 bytes is 4882 KB, and 4882/1024 gives "4.77 MB". The grouping and
	 * decimal marks follow the default locale.
	 */
	public static String getFormattedSize(long size) {
		long util = size/1024;
		String type = "KB";
		double dutil = (double) util;
		if (util >= 1000) {
			dutil = (double) util/1024;
			type = "MB";
		}
		if (dutil >= 1000) {
			dutil = (double) util/1024/1024;
			type = "GB";
		}
		DecimalFormat df = new DecimalFormat("#,###.##"); // locale influence: , . display ...
		return df.format(dutil) + " " + type;
	}
	
	/**
	 * Names shorter than eight characters or with an unparsable date are returned unchanged. Hours
	 * and minutes are taken from positions 8–12, and seconds from 12–14 unless the type is
	 * "folder". The date is rendered with the user's date_format pattern.
	 */
	public static String getFormattedTimestamp(String fileFolderName, String fileFolderType, SharedPreferences settings) { // yyyyMMddkkmmss, yyyyMMddkkmmss_setnr
		// take first 8 chars for date, characters 8-10 hour, 10-12 minute, 12-14 second, SharedPrefs for date format
		
		String datePart;
		
		try {
			datePart = fileFolderName.substring(0, 8);
		} catch (IndexOutOfBoundsException e) {
			return fileFolderName;
		}
		
		String dateFormatPref = settings.getString("date_format", Voyager.dateFormatPrefDef);
		
		SimpleDateFormat sdfName = new SimpleDateFormat("yyyyMMdd"); // Y: capital letter is for year in "week of year"
		Date fileFolderDate = null;
		try {
			fileFolderDate = sdfName.parse(datePart);
		} catch (ParseException e) {
			return fileFolderName;
		}
		
		SimpleDateFormat sdfPref = new SimpleDateFormat(dateFormatPref);
		
		String datePartFormatted = sdfPref.format(fileFolderDate);
		
		// These substrings assume at least 12 characters, or 14 for files, once the date has
		// parsed.
		String timePartFormatted = fileFolderName.substring(8, 10) + ":";
		timePartFormatted += fileFolderName.substring(10, 12);
		timePartFormatted += (fileFolderType.equals("folder") ? "" : (":" + fileFolderName.substring(12, 14)));
		
		fileFolderName = datePartFormatted + " " + timePartFormatted;
		
		return fileFolderName;
	}
	
	/**
	 * Hours are not zero-padded and appear only from 3600 s. For example, 75 gives "01:15", and
	 * 3725 gives hour 1 with a remainder of 125 s, so "1:02:05".
	 */
	public static String getFormattedVideoLength(int lengthSec) {
		String retHour = "", retMin = "", retSec = "";
		 
		if (lengthSec < 60) {
			retMin = "00";
			retSec = "" + lengthSec;
		}
		else if (lengthSec < 3600) {
			retMin = "" + lengthSec/60;
			retSec = "" + lengthSec%60;
		}
		else {
			retHour = "" + lengthSec/3600;
			int restS = lengthSec%3600;
			retMin = "" + restS/60;
			retSec = "" + restS%60;
		}
		
		if (retMin.length() == 1)
			retMin = "0" + retMin;
		if (retSec.length() == 1)
			retSec = "0" + retSec;
		
		String retStr = "";
		retStr += retHour.equals("") ? "" : (retHour + ":");
		retStr += retMin + ":" + retSec;
		return retStr;
	}
	
	/**
	 * SRT needs hh:mm:ss,mmm. For example, "01:15" becomes "00:01:15,000", and "1:02:05" becomes
	 * "01:02:05,000". Eight-character results pass unchanged.
	 */
	public static String getFormattedSrtTime(int lengthSec) {
		String srtTime = getFormattedVideoLength(lengthSec); // pad to hh:mm:ss
		if (srtTime.length() == 5)
			srtTime = "00:" + srtTime;
		if (srtTime.length() == 7)
			srtTime = "0" + srtTime;
		srtTime += ",000";
		return srtTime;
	}
	
	public static int generateUsernamePrefDef() {
		Random rand = new Random(); // key of temporary TaldeVio username, correlates with password
		// nextInt(8999999) yields 0..8999998, so the result always has seven digits and satisfies
		// isDefaultUsername.
		int usernameNr = rand.nextInt(8999999) + 1000000; // [1000000..9999998], no leading zeros for length=7
		return usernameNr;
	}
	
	public static String generatePasswordPrefDef(int usernameNr) {
		// The password number is derived from the username number; for example, 1000000 × 2 −
		// 1035972 gives 964028.
		int pwNr = usernameNr*2 - 1035972;
		return Integer.toString(pwNr);
	}
	
	/**
	 * An empty path is resolved from the DB record. The DB record is deleted even when the file or
	 * its .srt could not be removed.
	 */
	public static void deleteFile(long fileId, String fileNamePath) { // SRT file as well
		if (fileNamePath.equals("")) { // no path given => look it up in the DB
			Cursor dbCursor = Voyager.mDbAdapter.fetch(fileId);
			if (dbCursor == null) {
				Helper.writeDebug("DB record not found for ID: " + fileId, null);
				return;
			}
			fileNamePath = dbCursor.getString(dbCursor.getColumnIndex("filePath"))+"/"+dbCursor.getString(dbCursor.getColumnIndex("fileName"));
			dbCursor.close();
		}
		try {
			File f = new File(fileNamePath);
	        boolean deleted = f.delete();
			if (!deleted)
    			Helper.writeDebug("file NOT deleted: " + fileId +", " + fileNamePath, null);
    		else
    			Helper.writeDebug("file deleted: " + fileId + ", " + fileNamePath, null);
			String videoFileExt = Helper.getFileExt(fileNamePath);
			String srtFileNamePath = fileNamePath.replace("."+videoFileExt, ".srt");
			File srtf = new File(srtFileNamePath);
			srtf.delete();
		} catch (SecurityException e) {
			Helper.writeDebug("cleanupThread SecurityException: " + e.getMessage(), null);
		} catch (Exception e) {
			Helper.writeDebug("cleanupThread Exception: " + e.getMessage(), null);
		}
		
		Voyager.mDbAdapter.delete(fileId);
	}
	
	public static int getCardFreeSpace(String cardPath) {
		long freeSpace = -1;
		try {
			StatFs stat = new StatFs(cardPath);
			// Both factors are cast to long before multiplying, and the result is in MB. For
			// example, 1000000 blocks of 4096 bytes give 3906. Any failure leaves -1.
			freeSpace = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize()/1024/1024; // MB
		} catch (Exception e) {}
		return ((int) freeSpace);
	}
	
	/**
	 * "small" and "large" set 13 or 16 sp on a transparent background, and the "_b" variants use a
	 * rounded coloured background instead. Unknown values keep the current size.
	 */
	public static void formatDisplayText(TextView tv, String pref, String pos, int colorCode) {
		if (pref.equals("small")) {
			tv.setTextSize(13);
			tv.setBackgroundColor(android.R.color.transparent);
		}
		else if (pref.equals("small_b")) {
			tv.setTextSize(13);
			tv.setBackgroundDrawable(getRoundedBckgr(pos, colorCode));
			
		}
		else if (pref.equals("large")) {
			tv.setTextSize(16);
			tv.setBackgroundColor(android.R.color.transparent);
		}
		else if (pref.equals("large_b")) {
			tv.setTextSize(16);
			tv.setBackgroundDrawable(getRoundedBckgr(pos, colorCode));
		}
		else
			tv.setBackgroundColor(android.R.color.transparent);
	}
	
	/**
	 * outerRadii holds x/y pairs for the top-left, top-right, bottom-right and bottom-left
	 * corners. Each position rounds the corners facing the screen centre, so "tl" rounds only
	 * bottom-right.
	 */
	public static ShapeDrawable getRoundedBckgr(String pos, int colorCode) {
		float outerRadii[] = null;
		float borderRadius = 10;
		if (pos.equals("tl"))
			outerRadii = new float[] { 0, 0, 0, 0, borderRadius, borderRadius, 0, 0 }; // bottom right
		else if (pos.equals("tc"))
			outerRadii = new float[] { 0, 0, 0, 0, borderRadius, borderRadius, borderRadius, borderRadius }; // bottom
		else if (pos.equals("tr"))
			outerRadii = new float[] { 0, 0, 0, 0, 0, 0, borderRadius, borderRadius }; // bottom left
		else if (pos.equals("bl"))
			outerRadii = new float[] { 0, 0, borderRadius, borderRadius, 0, 0, 0, 0 }; // top right
		else if (pos.equals("bc"))
			outerRadii = new float[] { borderRadius, borderRadius, borderRadius, borderRadius, 0, 0, 0, 0 }; // top
		else if (pos.equals("br"))
			outerRadii = new float[] { borderRadius, borderRadius, 0, 0, 0, 0, 0, 0 }; // top left
		RoundRectShape rect = new RoundRectShape(outerRadii , null, null);
		ShapeDrawable bg = new ShapeDrawable(rect);
		bg.getPaint().setColor(colorCode);
		return bg;
	}
	
	/**
	 * In background mode the app is brought back to its main activity first. The message is posted
	 * only while Voyager.mainThread is alive, and it carries message as obj when one is given.
	 */
	public static void showDialogBckgr(Context context, Handler handler, int what, DRApp app, Object message) {
		if (app != null && app.bckgrMode)
			DRApp.returnToMain(context, Intent.ACTION_MAIN);
		if (Voyager.mainThread.isAlive() && handler != null) {
			if (message != null)
				handler.sendMessage(handler.obtainMessage(what, message));
			else
				handler.sendMessage(handler.obtainMessage(what));
		}
	}
	
	// toast helper
	public static void showCenterToast(Context context, int msgRes, boolean bckgrMode) {
		Toast toast = Toast.makeText(context, msgRes, Toast.LENGTH_LONG);
		if (toast != null) {
			if (!bckgrMode)
				toast.setGravity(Gravity.LEFT|Gravity.CENTER, Voyager.mToastOffset, 0);
			if (toast != null)
				toast.show();
		}
	}
	
	// dateExpired helper
	public static Boolean dateExpired(String expDate) { // format YYYY-MM-DD
		Calendar currentCal = Calendar.getInstance();
		Calendar expCal = Calendar.getInstance();
		
		try {
			// Calendar months are zero-based, hence the -1. expCal keeps the time of day from its
			// creation, which is not earlier than currentCal, so the expiry day itself counts as
			// not expired. A parse error is reported to Flurry and treated as not expired.
			expCal.set(Integer.valueOf(expDate.substring(0, 4)), Integer.valueOf(expDate.substring(5, 7))-1, Integer.valueOf(expDate.substring(8)));
		} catch (NumberFormatException e) {
			FlurryAgent.onError("dateExpired", expDate, "dateExpired");
			return false;
		}
		return expCal.before(currentCal) ? true : false;
	}
        
		public static String md5(String input) {
			MessageDigest md = null;
			try {
				md = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				writeDebug("MD5 error: " + e.getMessage(), null);
			}
			
			md.update(input.getBytes(), 0, input.length());
			// BigInteger with signum 1 keeps the digest positive, and %032x left-pads to 32 hex
			// digits so leading zero bytes are kept.
			String hash = String.format("%032x", new BigInteger(1, md.digest()));
			return hash;
		}
        
		/**
		 * The string comparisons act as the output switch: "adb" writes to logcat, "file" appends
		 * to a log file on external storage, and "both" does both. A "background " prefix is added
		 * when app is in background mode.
		 */
		public static void writeDebug(String debugText, DRApp app) {
			if (!"no".equals("no")) { // debug output disabled
				long currentTime = System.currentTimeMillis();
				String timePrefix = DateFormat.format("yyyyMMddkkmmss", currentTime).toString();
				String bckgrPrefix = "";
				if (app != null && app.bckgrMode)
					bckgrPrefix = "background ";
				if ("no".equals("adb") || "no".equals("both"))
					Log.d("TaldeVio", timePrefix + ": " + bckgrPrefix + debugText);
				if ("no".equals("file") || "no".equals("both")) {
					String cardPath = Environment.getExternalStorageDirectory().toString();
					try {
						FileWriter fw = new FileWriter(cardPath+"/"+"TaldeVioLog.txt", true); // append
						fw.write("\n" + timePrefix + ": " + bckgrPrefix +debugText);
						fw.flush();
						fw.close();
					} catch (IOException e) { Log.d("TaldeVio", e.getMessage()); }
				}
			}
		}
		
}
