/*
 * Drives the device camera in two capture modes: video recorded through MediaRecorder in segments
 * of fixed maximum length, and still photos taken at a set interval through Camera.takePicture.
 * Start methods take a new set number from the database and build output folders from the
 * card_path preference, then either prepare and start the recorder or focus and shoot. Callbacks
 * for a finished picture, a reached maximum duration or a recorder error store the file in the
 * database, queue an upload or rescue, and start the next segment or shot. The camera and recorder
 * fields are shared, and the code releases one before it uses the other.
 */
package com.taldevio.lib;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.ErrorCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.MediaRecorder.OnErrorListener;
import android.media.MediaRecorder.OnInfoListener;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.Toast;

import com.taldevio.lib.Location.LocationThread;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class CameraRecorder {
	DRApp app;
	Context mContext;
	Handler mHandler;
	Editor editor;
	SharedPreferences settings;
	/**
	 * Absolute directories built as card_path plus "/" plus a folder name; the start methods set
	 * them before any file is written, and the picture callback, initializeVideo and
	 * stopVideoRecording all build file paths from them.
	 */
	private String mCurrentVideoPath, mCurrentTempVideoPath, mCurrentPhotoPath;
	public String mDefaultVideoTitle = "";
	/**
	 * Set in initializeVideo for the current segment and read back by stopVideoRecording for the
	 * database row, the upload and the .srt file; video and subtitle names share one base name.
	 */
	private String mVideoRes, mPhotoRes, mVideoFileWithPath, mVideoFilename, mVideoSrtname;
	/**
	 * This class only clears and reads these sequences. stopVideoRecording expects each entry to
	 * end with ';', because it drops the last character of each string before it splits them on
	 * ';' to build subtitles.
	 */
	public String mLatSeq = "", mLonSeq = "", mSpeedSeq = "", mElevSeq = "";
	/**
	 * Sentinel sequence value: the stop methods set a set's sequence to it before the last file is
	 * stored, the increments skip it, and so Helper.uploadOK receives it for the final file of a
	 * set.
	 */
	public static final int LAST_SEQ = 101010;
	/**
	 * File-type codes handed to the database's getNextSetNr and to Helper.uploadOK, so video and
	 * photo sets are numbered separately.
	 */
	public static final int VIDEO_FILE = 2, PHOTO_FILE = 1, TEMPVIDEO_FILE = 3;
    static final String VIDEO_FOLDER = "Videos", TEMPVIDEO_FOLDER = "Tempvideos", PHOTO_FOLDER = "Photos";
    /**
     * Static folder names for the running sets; the stop methods reset them to "".
     */
    public static String mCurrentVideoFolder = "", mCurrentTempVideoFolder = "", mCurrentPhotoFolder = "";
    /**
     * Outcome of the previous stopVideoRecording call (row id, reason, upload code). A later stop
     * can reuse that row instead of adding a new one.
     */
    long previousRecordingId;
    int previousRecordingStop, previousRecordingUpload;
    /**
     * mVideoLength is in whole seconds; mVideoGps is 0 when both coordinates were exactly 0 when
     * the segment was prepared, otherwise 1.
     */
    private int mVideoLength, mVideoGps;
    //stopped by
    static final int RECORDING_STOPPEDBY_NEUTRAL = 0;
    static final int RECORDING_STOPPEDBY_VIDEO = 1;
    static final int RECORDING_STOPPEDBY_PHOTO = 2;
    static final int RECORDING_STOPPEDBY_MAXDURATION = 3;
    static final int RECORDING_STOPPEDBY_RESCUE = 4;
    static final int RECORDING_STOPPEDBY_ACCEL = 5;
    public long mLastUpdateVideoGps = 0, mTotalDiffUpdateVideoGps = 0;
    /**
     * cameraOK tracks the outcome of the last camera open or preview attempt. mPhotoFocusStarted
     * is set once an autofocus is requested and cleared in snapPicture, so focusCallback shoots
     * only for a pending request.
     */
    public boolean cameraOK = true, mPhotoFocusStarted = false;
    /**
     * Preview size: it must be non-zero before initializeCamera opens the camera.
     * determinePreviewSize replaces it once with a supported size and sets mPreviewSizeComputed so
     * that happens only on the first open.
     */
    public int mSuppPreviewWidth = 0, mSuppPreviewHeight = 0;
    public boolean mPreviewSizeComputed = false;
    /**
     * mInVideo is true only between a successful MediaRecorder.start and the next
     * stopVideoRecording; mCapturePhoto makes restartVideoCapture take a photo instead of
     * recording.
     */
    public boolean mInVideo = false, mCapturePhoto = false;
	/**
	 * MANUAL starts a new set (new set number, folders, analytics, toasts); AUTO continues the
	 * current set with the next segment.
	 */
	static final int CAPTURE_MODE_MANUAL = 1;
	static final int CAPTURE_MODE_AUTO = 2;
    public MediaRecorder mMediaRecorder;
    public Camera mCamera;
    private Camera.Parameters mCameraParams;
	/**
	 * Allows a single automatic restart after a recorder error; it is set again after an error
	 * that gave up and after each segment that reaches its maximum duration.
	 */
	private boolean mRetryOnError = true;
	private long mVideoStartTime;
	/**
	 * Set number and position within the set for video and photo; each position starts at 0 for a
	 * new set and rises by one per stored file unless it holds LAST_SEQ.
	 */
	private int mVideoSetSeq = 0, mVideoSetNr, mPhotoSetSeq = 0, mPhotoSetNr;
	/**
	 * Runs when takePicture delivers the JPEG: writes it, optionally registers it with the media
	 * store to look up its thumbnail id, adds a database row, starts upload and location work,
	 * then resumes video or the preview, since the camera stops previewing after a picture.
	 */
	private PictureCallback pictCallback = new PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			FileOutputStream fos;
			Helper.writeDebug("onPictureTaken", app);
            try {
				String photoFilename = Helper.generateFileName(mPhotoSetNr, app.lat, app.lon)+".jpg";
				// Only exact zero for both coordinates counts as no fix; lat 0 with lon 12.5 still
				// gives 1.
				int photoGps = (app.lat == 0d && app.lon == 0d) ? 0 : 1;
				String photoFileWithPath = mCurrentPhotoPath+"/"+photoFilename;
				fos = new FileOutputStream(photoFileWithPath);
				try {
					if (fos != null) {
						fos.write(data);
						fos.close();
					}
				} catch (NullPointerException e) {
		        }
                Helper.writeDebug("photo taken: "+photoFileWithPath, app);
                // Stays 0 when thumbnails are off or any step of the lookup fails; the value is
                // stored in the row either way.
                int thumbId = 0;
                if (settings.getBoolean("photo_thumbs", Voyager.photoThumbsPrefDef)) {
	                try {
		            	String sUri = MediaStore.Images.Media.insertImage(app.contentRes, photoFileWithPath, "title1", "TaldeVio");
		            	int imgId = 0;
		            	if (sUri != null) {
		            		// The image id is the last path segment of the returned content URI,
		            		// so a URI ending in "/42" gives 42, which then selects that image's
		            		// MINI_KIND thumbnail.
		            		imgId = Integer.parseInt(sUri.substring(sUri.lastIndexOf("/") + 1));
		            		Uri thumbUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
		                	String[] projection = new String[] { MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.KIND };
		                	String selection =  MediaStore.Images.Thumbnails.KIND + " = " +MediaStore.Images.Thumbnails.MINI_KIND +" AND "+MediaStore.Images.Thumbnails.IMAGE_ID + " = "+imgId;
		                	Cursor c = app.contentRes.query(thumbUri, projection, selection, null, null);
		                	if (c.moveToFirst()) {
		                		thumbId = c.getInt(c.getColumnIndex(MediaStore.Images.Thumbnails._ID));
		                	}
		                	c.close();
		            	}
	                } catch (NullPointerException e) {
	                	Helper.writeDebug("NullPointerException: "+e.getMessage(), app);
	                } catch (IllegalArgumentException e) {
	                	Helper.writeDebug("IllegalArgumentException: "+e.getMessage(), app);
	            	} catch (OutOfMemoryError e) {
	                	Helper.writeDebug("OutOfMemoryError (thumbnails) for file: "+photoFileWithPath, app);
	            	} catch (Exception e) {
	                	Helper.writeDebug("Exception: "+e.getMessage(), app);
	                }
                }
                // Upload code 2 is the only value that starts an upload here; the code is also
                // stored in the row, and the row id returned by add is what UploadThread and
                // LocationThread receive.
                int uploadCode = Helper.uploadOK(PHOTO_FILE, photoFileWithPath, mPhotoSetSeq, false, mContext);
                long photoFileId = app.mDbAdapter.add(mPhotoSetNr, mPhotoRes, 0, 1, mCurrentPhotoPath, photoFilename, "", photoGps, uploadCode, "", "", "", app.elev, thumbId);
				if (uploadCode == 2) {
					// Message 7 goes to the handler before the upload thread starts.
					mHandler.sendMessage(mHandler.obtainMessage(7));
					new UploadThread(photoFileId, false, "", photoFileWithPath, settings.getBoolean("photo_upload_delete", Voyager.photoUploadDeletePrefDef), mContext, mHandler);
				}
				if (settings.getBoolean("location", Voyager.locationPrefDef)) {
					new LocationThread(mContext, photoFileId, photoFilename);
				}
				// Photo positions rise by one per picture until stopPhotoCapture sets LAST_SEQ,
				// which stays fixed for the final shot.
				if (mPhotoSetSeq != LAST_SEQ)
					mPhotoSetSeq++;
			} catch (FileNotFoundException e) { 
				Helper.writeDebug("photo file exception: "+e.getMessage(), app);
			} catch (IOException e) {
				Helper.writeDebug("photo IO exception: "+e.getMessage(), app);
			}
	        // With the video toggle on, recording resumes after the shot: MANUAL (a new set) only
	        // on the first capture after app start, otherwise AUTO to continue the set; with it
	        // off, only the preview is restored.
	        if (Voyager.videoButton.isChecked()) {
	            if (app.newAppStart)
	            	startVideoCapture(CAPTURE_MODE_MANUAL);
	            else
	            	startVideoCapture(CAPTURE_MODE_AUTO);
	        } else {
	        	initializeCamera();
	        }
	        // Both flags are cleared only after the restart decision, which reads newAppStart.
	        app.newAppStart = false;
			mCapturePhoto = false;
		}
	};
	
	/**
	 * The success flag is not checked, so a picture is taken even when focusing failed, but only
	 * while a focus request is pending.
	 */
	public Camera.AutoFocusCallback focusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			Helper.writeDebug("onAutoFocus", app);
			if (mPhotoFocusStarted) {
				Helper.writeDebug("focused photo", app);
				snapPicture();
			}
		}
	};
	
	/**
	 * The preferences editor is created once here and reused by buildPhotoResList and
	 * buildPhotoFocusList for their commits.
	 */
	public CameraRecorder(DRApp drApp, Context context, Handler handler) {
		app = drApp;
		mContext = context;
		mHandler = handler;
		settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		editor = settings.edit();
	}
	
	/**
	 * Error codes 1 and 100 are Camera.CAMERA_ERROR_UNKNOWN and CAMERA_ERROR_SERVER_DIED; for
	 * either, the camera is released and reopened with a fresh preview, and any other code is only
	 * logged.
	 */
	private ErrorCallback errorCallback = new ErrorCallback() {
		public void onError(int error, Camera camera) {
			Helper.writeDebug("camera onError: "+error, app);
			if (error == 1 || error == 100) {
				Toast.makeText(mContext, R.string.camera_err, Toast.LENGTH_LONG).show();
				releaseCamera();
				initializeCamera();
			}
		}
	};
	
    /**
     * A MANUAL call opens a new set and its folders before recording; an AUTO call reuses the
     * current set. Recording is prepared and started only when not already running, so a call
     * during recording just refreshes the indicators. Every failure releases the recorder, reopens
     * the preview and clears the video indicator.
     */
    public void startVideoCapture(int mode) {
    	Helper.writeDebug("startVideoCapture: "+mode, app);
    	// When the folders are not ready, dialog 106 is shown and nothing is recorded.
    	if (Voyager.readyFolders == false) {
    		Helper.showDialogBckgr(mContext, mHandler, 106, app, null);
        	showVideoNotif(false);
    	} else {
    		if (mode == CAPTURE_MODE_MANUAL) {
				mVideoSetNr = app.mDbAdapter.getNextSetNr(VIDEO_FILE);
				mVideoSetSeq = 0;
    			String cardPathPref = settings.getString("card_path", Voyager.cardPathPrefDef);
    			if (settings.getBoolean("create_subfolder", Voyager.createSubfolderPrefDef)) {
					// In subfolder mode the finished videos share the plain Videos folder, and
					// only the temp folder is named per set from generateFolderName. File.mkdir
					// returns false if the folder already exists or its parent is missing, and
					// that aborts the start with dialog 106.
					boolean videosNewdir = true;
					File tempVideosFolder;
					String folderNamePart = Helper.generateFolderName(mVideoSetNr);

					mCurrentVideoFolder = VIDEO_FOLDER;
			    	mCurrentVideoPath = cardPathPref+"/"+mCurrentVideoFolder;

					boolean tempVideosNewdir = false;
					mCurrentTempVideoFolder = folderNamePart+"_"+TEMPVIDEO_FOLDER;
			    	mCurrentTempVideoPath = cardPathPref+"/"+mCurrentTempVideoFolder;
					tempVideosFolder = new File(mCurrentTempVideoPath);
					tempVideosNewdir = tempVideosFolder.mkdir();					

					if (!videosNewdir || !tempVideosNewdir) {
		        		Helper.showDialogBckgr(mContext, mHandler, 106, app, null);
		            	showVideoNotif(false);
		            	return;
					}
    			} else {
    				mCurrentVideoFolder = VIDEO_FOLDER;
    				mCurrentTempVideoFolder = TEMPVIDEO_FOLDER;
    		    	mCurrentVideoPath = cardPathPref+"/"+VIDEO_FOLDER;
    		    	mCurrentTempVideoPath = cardPathPref+"/"+TEMPVIDEO_FOLDER;
    			}
				// One analytics event per new set records the video preferences in force.
				Map<String, String> flurryParams = new HashMap<String, String>();
				flurryParams.put("video_quality", settings.getString("video_quality", Voyager.videoQualityPrefDef));
				flurryParams.put("video_res", settings.getString("video_res", Voyager.videoResPrefDef));
				flurryParams.put("video_format", settings.getString("video_format", Voyager.videoFormatPrefDef));
				flurryParams.put("video_codec", settings.getString("video_codec", Voyager.videoCodecPrefDef));
				flurryParams.put("video_length", settings.getString("video_length", Voyager.videoLengthPrefDef));
				flurryParams.put("video_sound2", ""+settings.getString("video_sound2", Voyager.videoSoundPrefDef));
				flurryParams.put("video_accel", ""+settings.getInt("video_accel", Voyager.videoAccelPrefDef));
				flurryParams.put("video_file_rescue", settings.getString("video_file_rescue", Voyager.videoFileRescuePrefDef));
				flurryParams.put("video_file_upload", settings.getString("video_file_upload", Voyager.videoFileUploadPrefDef));
				flurryParams.put("video_file_size", settings.getString("video_file_size", Voyager.videoFileSizePrefDef));
				FlurryAgent.onEvent("startVideoCapture", flurryParams);
    		}
			if (!mInVideo) {
    			// initializeVideo queues handler messages 2 and 3 on success only; a false return
    			// leaves the recorder half configured, so it is released before the preview is
    			// reopened.
    			if (initializeVideo() == false) {
    				releaseMediaRecorder();
    				initializeCamera();
    				showVideoNotif(false);
    				return;
    			}
    			try {
    				mMediaRecorder.start();
				} catch (RuntimeException e) {
					Helper.writeDebug("could not start media recorder: "+e.getMessage(), app);
					mHandler.removeMessages(2);
					mHandler.removeMessages(3);
					releaseMediaRecorder();
					initializeCamera();
    				showVideoNotif(false);
    				return;
				}
				// Set only after start succeeds, because stopVideoRecording does nothing unless
				// this flag is true.
				mInVideo = true;
			}
    		if (mode == CAPTURE_MODE_MANUAL) {
    			// The elevation text is replaced by a hint only when elevation display is off;
    			// stopVideoCapture clears it under the same condition.
    			if (settings.getString("screen_elev", Voyager.screenElevPrefDef).equals("no")) {
    				Voyager.elevText.setText(R.string.notif_video_touch);
		    		Voyager.elevText.setTextSize(13);
    			}
                Helper.showCenterToast(mContext, R.string.notif_video_start, app.bckgrMode);
    		}
        	showVideoNotif(true);
    	}
    }
    
    /**
     * LAST_SEQ is set first so the closing segment reaches Helper.uploadOK as the last of its set.
     * The order stop, release, reopen matters because the preview cannot start while the recorder
     * still holds the camera.
     */
    public void stopVideoCapture() {
        Helper.writeDebug("stopVideoCapture", app);
        mVideoSetSeq = LAST_SEQ;
        stopVideoRecording(RECORDING_STOPPEDBY_VIDEO);
        releaseMediaRecorder();
    	mCurrentTempVideoFolder = "";
    	mCurrentVideoFolder = "";
        initializeCamera();
        if (settings.getString("screen_elev", Voyager.screenElevPrefDef).equals("no"))
        	Voyager.elevText.setText("");
        Helper.showCenterToast(mContext, R.string.notif_video_stop, app.bckgrMode);
    }
    
	/**
	 * Returns true only when snapFocusedPicture issued a picture or focus request; then handler
	 * message 0 is scheduled photo_freq seconds later, so "10" gives 10000 ms.
	 */
	public boolean startPhotoCapture() {
		boolean started = false;
        Helper.writeDebug("startPhotoCapture", app);
    	if (Voyager.readyFolders == false) {
    		Helper.showDialogBckgr(mContext, mHandler, 106, app, null);
    	} else {
    		Map<String, String> flurryParams = new HashMap<String, String>();
    		flurryParams.put("photo_res", settings.getString("photo_res", Voyager.photoResPrefDef));
    		flurryParams.put("photo_freq", settings.getString("photo_freq", Voyager.photoFreqPrefDef));
    		flurryParams.put("photo_focus", settings.getString("photo_focus", Voyager.photoFocusPrefDef));
    		flurryParams.put("photo_thumbs", ""+settings.getBoolean("photo_thumbs", Voyager.photoThumbsPrefDef));
    		flurryParams.put("photo_file_upload", settings.getString("photo_file_upload", Voyager.photoFileUploadPrefDef));
    		flurryParams.put("photo_upload_roaming", ""+settings.getBoolean("photo_upload_roaming", Voyager.photoUploadRoamingPrefDef));
    		flurryParams.put("photo_upload_gps", ""+settings.getBoolean("photo_upload_gps", Voyager.photoUploadGpsPrefDef));
    		flurryParams.put("photo_upload_delete", ""+settings.getBoolean("photo_upload_delete", Voyager.photoUploadDeletePrefDef));
    		FlurryAgent.onEvent("startPhotoCapture", flurryParams);

    		// Each photo capture starts a new set with position 0.
    		mPhotoSetNr = app.mDbAdapter.getNextSetNr(PHOTO_FILE);
    		mPhotoSetSeq = 0;
			String cardPathPref = settings.getString("card_path", Voyager.cardPathPrefDef);
			if (settings.getBoolean("create_subfolder", Voyager.createSubfolderPrefDef)) {
				boolean photosNewdir = false;
				File photosFolder;
				String folderNamePart = Helper.generateFolderName(mPhotoSetNr);
				mCurrentPhotoFolder = folderNamePart+"_"+PHOTO_FOLDER;
		    	mCurrentPhotoPath = cardPathPref+"/"+mCurrentPhotoFolder;
				photosFolder = new File(mCurrentPhotoPath);
				// mkdirs returns false when the folder already exists, so a reused folder name
				// aborts with dialog 106 and a false result.
				photosNewdir = photosFolder.mkdirs();

				if (!photosNewdir) {
	        		Helper.showDialogBckgr(mContext, mHandler, 106, app, null);
					return started;
				}
			} else {
				mCurrentPhotoFolder = PHOTO_FOLDER;
		    	mCurrentPhotoPath = cardPathPref+"/"+PHOTO_FOLDER;
			}

    		/* stop video if started */
    		stopVideoRecording(RECORDING_STOPPEDBY_PHOTO);
    		// Any running video is stopped and its recorder released first, because still pictures
    		// need the camera opened by initializeCamera.
    		releaseMediaRecorder();
    		initializeCamera();

	        if (snapFocusedPicture()) {
				String photoFreq = settings.getString("photo_freq", Voyager.photoFreqPrefDef);
	            // photo_freq must parse as an integer; a non-numeric value throws
	            // NumberFormatException out of this method.
	            mHandler.sendMessageDelayed(mHandler.obtainMessage(0), (Integer.valueOf(photoFreq) * 1000));
	            Helper.showCenterToast(mContext, R.string.notif_photo_start, app.bckgrMode);
	            started = true;
	        }
    	}
    	return started;
	}
	
	/**
	 * Ends a photo set by taking one final picture with a freshly reopened camera; LAST_SEQ is set
	 * first, so the picture callback stores it with the sentinel and leaves the position
	 * unchanged. Removing message 0 stops further scheduled shots.
	 */
	public void stopPhotoCapture() {
        Helper.writeDebug("stopPhotoCapture", app);
        mPhotoSetSeq = LAST_SEQ;
        stopVideoRecording(RECORDING_STOPPEDBY_PHOTO);
        releaseMediaRecorder();
        releaseCamera();
        initializeCamera();
        
        snapFocusedPicture();
		mCapturePhoto = false;
		mHandler.removeMessages(0);
        mCurrentPhotoFolder = "";
    	Helper.showCenterToast(mContext, R.string.notif_photo_stop, app.bckgrMode);
	}
	
    /**
     * Builds the recorder for one segment: picks format, codec, frame rate, size and bitrate from
     * the LQ or HQ profile or from custom preferences, configures the recorder, names the output
     * file, releases the camera, prepares, and resets the per-segment GPS data. Returns false on
     * any failure and leaves releasing the recorder to the caller.
     */
    public boolean initializeVideo() {
    	Helper.writeDebug("initializeVideo", app);
        int w = 0, h = 0, videoQualityPref = 0, videoCodec = 0, fps = 0, bps = 0, format = MediaRecorder.OutputFormat.MPEG_4;
    	String q = "";
    	String ext = "";
        
    	// An existing recorder is reused; restartVideoCapture(false) resets it for that purpose.
    	if (mMediaRecorder == null) {
    		Helper.writeDebug("initialize MediaRecorder", app);
	        try {
		        mMediaRecorder = new MediaRecorder();
            } catch (RuntimeException e) {
                Helper.writeDebug("mediaRecorder initialization failed: "+e.getMessage(), app);
            }
    	}
			
    	try {
	        videoQualityPref = Integer.parseInt(settings.getString("video_quality", Voyager.videoQualityPrefDef));
	        // Without camcorder profiles the quality preference is ignored and the custom-settings
	        // branch below is used.
	        if (DRApp.mCamProfileAvailable == false)
        		videoQualityPref = -1;
	        switch (videoQualityPref) {
		        case 0:
		        	q = "LQ";
		        	format = app.mCamProfileLQ.getInt("fileFormat");
		        	videoCodec = app.mCamProfileLQ.getInt("videoCodec");
		        	fps = app.mCamProfileLQ.getInt("videoFrameRate");
		        	w = app.mCamProfileLQ.getInt("videoFrameWidth");
		        	h = app.mCamProfileLQ.getInt("videoFrameHeight");
		        	mVideoRes = w+"x"+h;
		        	bps = app.mCamProfileLQ.getInt("videoBitRate");
		        	break;
		        case 1:
		        	q = "HQ";
		        	format = app.mCamProfileHQ.getInt("fileFormat");
		        	videoCodec = app.mCamProfileHQ.getInt("videoCodec");
		        	fps = app.mCamProfileHQ.getInt("videoFrameRate");
		        	w = app.mCamProfileHQ.getInt("videoFrameWidth");
		        	h = app.mCamProfileHQ.getInt("videoFrameHeight");
		        	mVideoRes = w+"x"+h;
		        	bps = app.mCamProfileHQ.getInt("videoBitRate");
		        	break;
		        default:
		        	q = "CQ";
		        	format = Integer.parseInt(settings.getString("video_format", Voyager.videoFormatPrefDef));
		        	videoCodec = Integer.parseInt(settings.getString("video_codec", Voyager.videoCodecPrefDef));
		        	// Custom quality uses a fixed 20 fps and a "WxH" resolution, so "640x480"
		        	// gives w 640 and h 480. The bitrate is applied only through a reflected
		        	// setter, so the table is consulted only when one exists; sizes not in it keep
		        	// 1,000,000, and 1280x720 gives 5,500,000.
		        	fps = 20;
		        	mVideoRes = settings.getString("video_res", Voyager.videoResPrefDef);
		        	int index = mVideoRes.indexOf('x');
		        	w = Integer.parseInt(mVideoRes.substring(0,index));
		        	h = Integer.parseInt(mVideoRes.substring(index+1));
		        	bps = 1000000;
		        	if (DRApp.mSetVideoEncodingBitRate != null || DRApp.mSetParameters != null) {
		        		if (w == 176 && h == 144) bps = 150000;
		        		else if (w == 320 && h == 240) bps = 450000;
		        		else if (w == 400 && h == 240) bps = 550000;
			        	else if (w == 352 && h == 288) bps = 700000;
			        	else if (w == 480 && h == 320) bps = 1000000;
			        	else if (w == 640 && h == 480) bps = 2000000;
			        	else if (w == 720 && h == 480) bps = 2200000;
			        	else if (w == 800 && h == 480) bps = 2500000;
			        	else if (w == 1280 && h == 720) bps = 5500000;
			        	else if (w == 1920 && h == 1080) bps = 12000000;
		        	}
		        	break;
	        }
	        
	        // The camera is opened if closed only to apply a preview size and frame rate that
	        // match the video; it is released again before prepare, and a failure at either step
	        // is only logged.
	        if (mCamera == null) {
	        	Helper.writeDebug("initializeVideo camera open", app);
	            try {
	            	mCamera = Camera.open();
	            } catch (RuntimeException e) {
                    Helper.writeDebug("initializeVideo camera open failed: "+e.getMessage(), app);
	            }
	        }
	        
	        if (mCamera != null) {
	        	Helper.writeDebug("initializeVideo camera not null", app);
	        	try {
	        		Camera.Parameters cp = mCamera.getParameters();
	        		cp.setPreviewSize(w, h);
	        		cp.setPreviewFrameRate(fps);
	        		mCamera.setParameters(cp);
	        	} catch (RuntimeException e) {
                    Helper.writeDebug("initializeVideo camera setParameters failed: "+e.getMessage(), app);
	        	}
	        }
	            
	            
	        String soundPref = settings.getString("video_sound2", Voyager.videoSoundPrefDef);
	        // Audio is recorded only when no call is active and the preference is "bg", or "fg"
	        // while not in background mode; "fg" in background mode gives silent video. The same
	        // test guards the audio encoder below, so an encoder is set only when an audio source
	        // was set.
	        if (!DRApp.onCall && (soundPref.equals("bg") || ( soundPref.equals("fg") && !app.bckgrMode)))
	            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
	        // Any format other than THREE_GPP, including a profile value, is recorded as MPEG_4
	        // with a .mp4 extension.
	        if (format == MediaRecorder.OutputFormat.THREE_GPP) {
		        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		        ext = ".3gp";
	        } else {
		        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		        ext = ".mp4";
	        }
	        // Frame rate and size follow the output format, as MediaRecorder requires. The bitrate
	        // goes through setVideoEncodingBitRate when available, otherwise through a
	        // setParameters string, and is skipped when neither exists.
	        mMediaRecorder.setVideoFrameRate(fps);
	        mMediaRecorder.setVideoSize(w, h);
	        if (DRApp.mSetVideoEncodingBitRate != null) 
	        	refSetVideoEncodingBitRate(bps);
	        else if (DRApp.mSetParameters != null) 
	        	refSetParameters("video-param-encoding-bitrate="+bps);
	        mMediaRecorder.setVideoEncoder(videoCodec);
	        if (!DRApp.onCall && (soundPref.equals("bg") || ( soundPref.equals("fg") && !app.bckgrMode))) {
		        // The audio codec, bitrate and sample rate come from the HQ profile even for LQ or
		        // custom video; without profiles AMR_NB is used.
		        if (DRApp.mCamProfileAvailable) {
		        	Helper.writeDebug("initializeVideo set audio encoder: "+app.mCamProfileHQ.getInt("audioCodec"), app);
		        	mMediaRecorder.setAudioEncoder(app.mCamProfileHQ.getInt("audioCodec"));
			        if (DRApp.mSetAudioEncodingBitRate != null && DRApp.mSetAudioSamplingRate != null) {
				        try {
				        	refSetAudioEncodingBitRate(app.mCamProfileHQ.getInt("audioBitRate"));
				        	refSetAudioSamplingRate(app.mCamProfileHQ.getInt("audioSampleRate"));
				        } catch (Exception e) {
				            Helper.writeDebug("audio error: "+e.toString()+" "+e.getMessage(), app);
				        }
			        }
		        } else {
		        	mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		        }
	        }
    	} catch (Exception e) {
    		Helper.writeDebug("initializeVideo error: "+e.toString()+" "+e.getMessage(), app);
    		Helper.showDialogBckgr(mContext, mHandler, 101, app, null);
	        return false;
    	}

        // The recorder needs the app's preview surface; a missing holder or a failure shows dialog
        // 104.
        try {
        	mMediaRecorder.setPreviewDisplay(app.surfHolder.getSurface());
        } catch (Exception e) {
        	Helper.writeDebug("setPreviewDisplay error: "+e.getMessage(), app);
        	Helper.showDialogBckgr(mContext, mHandler, 104, app, null);
	        return false;
        }
		
		String videoLengthPref = settings.getString("video_length", Voyager.videoLengthPrefDef);
    	// video_length is in seconds, so "300" gives 300000 ms; reaching it triggers
    	// videoInfoListener, which starts the next segment.
    	mMediaRecorder.setMaxDuration(Integer.valueOf(videoLengthPref) * 1000);
        mMediaRecorder.setOnErrorListener(videoErrorListener);
        mMediaRecorder.setOnInfoListener(videoInfoListener);
        
        // Video and subtitle names share one generated base name. stopVideoRecording reads the
        // subtitle start time from the first 14 characters of that name, in the fields year,
        // month, day, hour, minute, second.
        String videoFn = Helper.generateFileName(mVideoSetNr, app.lat, app.lon);
        mVideoFilename = videoFn+ext;
        mVideoSrtname = videoFn+".srt";
        mVideoGps = (app.lat == 0d && app.lon == 0d) ? 0 : 1;
        // Segments are written into the temp folder, and the database row records that folder.
        mVideoFileWithPath = mCurrentTempVideoPath+"/"+mVideoFilename;
        mMediaRecorder.setOutputFile(mVideoFileWithPath);
		Helper.writeDebug(q+" video file ("+mVideoRes+", "+videoCodec+", "+fps+", "+bps+", "+videoLengthPref+"): "+mVideoFileWithPath, app);

		// The camera is released before prepare so the recorder's CAMERA video source can take it.
		releaseCamera();
		
		try {
			mMediaRecorder.prepare();
		} catch (IOException e) {
			Helper.writeDebug("prepare failed for "+mVideoFileWithPath, app);
			return false;
		} catch (Exception e) {
			Helper.writeDebug("prepare error: "+e.getMessage(), app);
			return false;
		}

		// Start time for measuring duration when a segment ends early; the GPS sequences and
		// counters are cleared so each segment carries only its own samples.
		mVideoStartTime = SystemClock.uptimeMillis();
		mElevSeq = "";
		mSpeedSeq = "";
		mLonSeq = "";
		mLatSeq = "";
		mTotalDiffUpdateVideoGps = 0;
		mLastUpdateVideoGps = 0;
		// Message 3 is sent at once and message 2 two seconds after the maximum duration, so 300
		// gives 302000 ms; stopVideoRecording removes both.
		mHandler.sendMessage(mHandler.obtainMessage(3));
		mHandler.sendMessageDelayed(mHandler.obtainMessage(2), (Integer.valueOf(videoLengthPref) + 2) * 1000);
		return true;
    }
    
	/**
	 * Acts only while a recording runs. It stops the recorder, asks Helper.uploadOK for an upload
	 * code, then either reuses the previous row (after a stop for a photo) or adds a new one and
	 * optionally writes an .srt file, then queues an upload or a rescue. The outcome is saved for
	 * the next call.
	 */
	public void stopVideoRecording(int stoppedBy) {
		Helper.writeDebug("stopVideoRecording: "+stoppedBy, app);
		long videoFileId;
		boolean uploadOK = false, rescueOK = false;
		int uploadCode;

		if (mInVideo && mMediaRecorder != null) {
			// Listeners are detached first so stopping cannot call back into this method through
			// the error or info listener.
			mMediaRecorder.setOnErrorListener(null);
			mMediaRecorder.setOnInfoListener(null);
			try {
				// stop throws a RuntimeException when no valid data was recorded; the exception is
				// logged and the stop still completes.
				mMediaRecorder.stop();
			} catch (RuntimeException e) {
				Helper.writeDebug("mediaRecorder already stopped.", app);
			}
			mInVideo = false;
			
			mHandler.removeMessages(2);
			mHandler.removeMessages(3);
			// RESCUE and ACCEL stops mark the file for rescue, both for Helper.uploadOK and for
			// UploadThread or rescueLastFiles below.
			if (stoppedBy == RECORDING_STOPPEDBY_RESCUE || stoppedBy ==	RECORDING_STOPPEDBY_ACCEL)
				rescueOK = true;
			uploadCode = Helper.uploadOK(VIDEO_FILE, mVideoFileWithPath, mVideoSetSeq, rescueOK, mContext);
			// After a stop for a photo, the next video, rescue or accel stop adds no row and
			// reuses the previous id; it uploads only if uploading is now allowed (code 2) and was
			// not allowed for that previous stop.
			if ((stoppedBy == RECORDING_STOPPEDBY_VIDEO || stoppedBy == RECORDING_STOPPEDBY_RESCUE || stoppedBy ==
				RECORDING_STOPPEDBY_ACCEL) && previousRecordingStop ==	RECORDING_STOPPEDBY_PHOTO) {
				videoFileId = previousRecordingId;
				if (uploadCode == 2 && previousRecordingUpload != 2)
						uploadOK = true;
			} else {
				// A maximum-duration stop takes its length from the preference; any other stop
				// uses elapsed whole seconds, so 4750 ms gives 4 s.
				if (stoppedBy == RECORDING_STOPPEDBY_MAXDURATION) {
					String videoLengthPref = settings.getString("video_length", Voyager.videoLengthPrefDef);
					mVideoLength = Integer.valueOf(videoLengthPref);
					Helper.writeDebug("max video duration reached: "+mVideoLength+" s", app);
				} else {
					long delta = SystemClock.uptimeMillis()-mVideoStartTime;
					mVideoLength = (int)Math.floor(delta/1000);
					Helper.writeDebug("video duration: "+delta+" ms, "+mVideoLength+" s", app);
				}
				//check for false calls
				if (mVideoLength >= 2) {
					//remove trailing ";" from location data
					if (mLatSeq.length() > 0) {
						mLatSeq = mLatSeq.substring(0, mLatSeq.length() - 1);
						mLonSeq = mLonSeq.substring(0, mLonSeq.length() - 1);
						mSpeedSeq = mSpeedSeq.substring(0, mSpeedSeq.length() - 1);
						mElevSeq = mElevSeq.substring(0, mElevSeq.length() - 1);
					}
					videoFileId = app.mDbAdapter.add(mVideoSetNr, mVideoRes, mVideoLength, 3, mCurrentTempVideoPath, mVideoFilename, mDefaultVideoTitle, mVideoGps, uploadCode, mLatSeq, mLonSeq, mSpeedSeq, mElevSeq, 0);
					if (uploadCode == 2) uploadOK = true;
					// Subtitles get one cue per second: numbered, timed by
					// Helper.getFormattedSrtTime for i and i+1, and stamped with the clock time
					// parsed from the file name. The month is reduced by one because Calendar
					// months count from 0, and the time advances one second before formatting, so
					// the first cue shows start plus one second.
					if (settings.getBoolean("ovrl_subtitles", Voyager.ovrlSubtitlesPrefDef)) {
						StringBuilder srtContents = new StringBuilder();
						String unitPref = settings.getString("unit", Voyager.unitPrefDef);
						String[] speedArr = mSpeedSeq.split(";");
						String[] elevArr = mElevSeq.split(";");
						String[] latArr=mLatSeq.split(";");
						String[] lonArr=mLonSeq.split(";");
						Calendar timeCal = Calendar.getInstance();
						String dateFormatPref = settings.getString("date_format", Voyager.dateFormatPrefDef);
						SimpleDateFormat sdf = new SimpleDateFormat(dateFormatPref+" HH:mm:ss", Locale.US);
						int yearCal=Integer.valueOf(mVideoSrtname.substring(0,4));
						int monthCal=Integer.valueOf(mVideoSrtname.substring(4,6))-1;
						int dayCal=Integer.valueOf(mVideoSrtname.substring(6,8));
						int hourCal=Integer.valueOf(mVideoSrtname.substring(8,10));
						int minCal=Integer.valueOf(mVideoSrtname.substring(10,12));
						int secCal=Integer.valueOf(mVideoSrtname.substring(12,14));
						timeCal.set(yearCal, monthCal, dayCal, hourCal, minCal, secCal);
						int loopEnd = mVideoLength;
						for(int i=0;i<loopEnd;i++) {											// For each of the seconds.
							String startTime=Helper.getFormattedSrtTime(i);					// Use helper function to get start time for segment in xx:xx:xx,xxx format.
							String endTime=Helper.getFormattedSrtTime(i+1);					// Use helper function to get end time for segment in xx:xx:xx,xxx format.
							srtContents.append("\n"+(i+1)+"\n"+startTime+" --> "+endTime);		//Increment segment number, add start time, then add arrow to indicate time progression, finally add end time.
							timeCal.add(Calendar.SECOND, 1);									// Advance the timestamp by one second.
							String timeVal = sdf.format(timeCal.getTime());						// Format the current timestamp.
							// With more than one speed sample, each cue shows sample i as speed,
							// time and elevation, then latitude and longitude; otherwise a cue
							// shows only the time.
							if(speedArr.length>1) {												// Only build speed, elev, and location if they exist.
								// with location data, the subtitles follow the recorded samples
								loopEnd = speedArr.length;
								String speedVal = "---";
								if(speedArr[i].equals("-")) {									// No speed recorded for this second...
									speedVal = "---";											// ...so show a placeholder.
								} else if (!unitPref.equals("m")) {
					            	try {
					            		speedVal = ""+Math.round(Integer.parseInt(speedArr[i])*0.621371192);
					            	} catch (NumberFormatException e) {}
								} else speedVal = speedArr[i];
								if(unitPref.equals("m")) speedVal = speedVal+" km/h";				// Append KPH units if this is user's preference.
								else speedVal= speedVal+" mph";									// Append MPH units if selected.						
								String elevVal = "---";
								if(elevArr[i].equals("-")) elevVal = "---";
								else {
									try {
										// Elevation in metres becomes feet (×3.28, so 100 gives
										// 328) or yards (×1.0936, so 100 gives 109); the unit
										// preference text itself is appended as the suffix.
										if(unitPref.equals("ft")) elevVal = ""+Math.round(Integer.parseInt(elevArr[i])*3.28);
										else if(unitPref.equals("yd")) elevVal = ""+Math.round(Integer.parseInt(elevArr[i])*1.0936);
										else elevVal = elevArr[i];
									} catch (NumberFormatException e) {}
								}
								elevVal = elevVal+" "+unitPref;										// Append elevation unit after text.
								String latVal;
								// A coordinate stored as "0" is shown as "-".
								if(latArr[i].equals("0")) latVal = "-";
								else latVal = latArr[i];
								latVal = "lat: "+latVal;
								String lonVal;
								if(lonArr[i].equals("0")) lonVal = "-";
								else lonVal = lonArr[i];
								lonVal = "lon: "+lonVal;
								String topLine = speedVal+"   "+timeVal+"   "+elevVal;			// Append together these units into format desired.
								// The latitude is padded to the width topLine length minus
								// latitude length, and the longitude follows it. A 30-character
								// top line with "lat: 12.3" (9 characters) gives width 21, so 12
								// spaces are added before the longitude.
								int spaceDiff = topLine.length()-latVal.length();					// Set number of spaces to offset lat value to length of total string minus latitude length.
								String bottomLine = String.format(Locale.US,"%1$-" + spaceDiff + "s", latVal);// Pad latitude on the right.
								bottomLine = bottomLine+lonVal;									// Add longitude to the newly aligned latitude.
								srtContents.append("\n"+topLine+"\n"+bottomLine+"\n");						//Add string to the srtContents string.
							} else srtContents.append("\n"+timeVal+"\n");								// If no speed array exists add time but no speed, elev, or lat/lon.
						}
						// The .srt file lands beside the video in the temp folder and overwrites
						// any file of that name; a write failure is only logged.
						String srtFilePath = mCurrentTempVideoPath+"/"+mVideoSrtname;
						try {
		                	FileWriter fw = new FileWriter(srtFilePath, false);
		                	fw.write(srtContents.toString());
		                	fw.flush();
		                	fw.close();
		                } catch (IOException e) {
		                	Helper.writeDebug("could not create srt file: "+srtFilePath, app);
		                }
					}
				} else {
					videoFileId = previousRecordingId;
					uploadOK = false;
					rescueOK = false;
				}				
			}
			// An allowed upload shows dialog 7 and starts UploadThread with the rescue flag;
			// otherwise a rescue stop hands the row id to Helper.rescueLastFiles.
			if (uploadOK) {
				Helper.showDialogBckgr(mContext, mHandler, 7, null, null);
				new UploadThread(videoFileId, rescueOK, mCurrentVideoPath, mVideoFileWithPath, settings.getBoolean("video_upload_delete", Voyager.videoUploadDeletePrefDef), mContext, mHandler);
			} else {
				if (rescueOK)
					Helper.rescueLastFiles(videoFileId, mCurrentVideoPath, mContext, mHandler);
			}
			// The saved reason, id and upload code decide whether the next stop reuses this row.
			if (mVideoSetSeq != LAST_SEQ) mVideoSetSeq++;
			previousRecordingStop = stoppedBy;
			previousRecordingId = videoFileId;
			previousRecordingUpload = uploadCode;
		}
	}
    
    /**
     * With release true the recorder is discarded and initializeVideo creates a new one; with
     * false it is reset and reused. In photo mode the camera is reopened and a picture taken
     * instead of recording.
     */
    public void restartVideoCapture(boolean release) {
    	Helper.writeDebug("restartVideoCapture: "+release, app);
		if (release)
			releaseMediaRecorder();
		else {
			if (mMediaRecorder != null)
				mMediaRecorder.reset();
		}
		if (mCapturePhoto) {
    		releaseCamera();
    		initializeCamera();
    		snapFocusedPicture();
		} else
			startVideoCapture(CAPTURE_MODE_AUTO);
    }

    /**
     * reset then release frees the camera and encoder; the field is set to null in either outcome,
     * so a second call does nothing and the next initializeVideo builds a new recorder.
     */
    public void releaseMediaRecorder() {
    	Helper.writeDebug("releaseMediaRecorder", app);
        if (mMediaRecorder != null) {
            try {
	            mMediaRecorder.reset();
	            mMediaRecorder.release();
            } catch (RuntimeException e) {
				Helper.writeDebug("mediaRecorder already reset.", app);
            }
            mMediaRecorder = null;
        }
    }
    
    /**
     * Works only while the video toggle is on: the current segment is stored with the given
     * reason, then a fresh recorder starts the next segment of the same set.
     */
    public void rescueVideo(int stoppedBy) {
    	Helper.writeDebug("rescueVideo: "+stoppedBy, app);
		if (Voyager.videoButton.isChecked()) {
			Helper.showCenterToast(mContext, R.string.notif_video_rescue, app.bckgrMode);
			stopVideoRecording(stoppedBy);
			restartVideoCapture(true);
		}
    }
    
    /**
     * Opens the camera only when it is closed and a preview size is known; the first open probes
     * resolution and focus lists if their defaults are empty and computes the preview size once.
     * It applies JPEG format, the photo_res size and quality 90, then starts the preview. cameraOK
     * records success; every failure releases the camera.
     */
    public void initializeCamera() {
    	Helper.writeDebug("initializeCamera", app);
    	if (app.surfHolder == null)
    		Helper.writeDebug("surfHolder null", app);
    	else
    		Helper.writeDebug("surfHolder OK", app);
    	if (mCamera == null) {
	    	// Before the surface reports its size, the call returns without opening anything and
	    	// leaves cameraOK unchanged.
	    	if (mSuppPreviewWidth == 0 || mSuppPreviewHeight == 0) {
	    		Helper.writeDebug("waiting for surfaceChanged...", app);
	    		return;
	    	}
	    	Helper.writeDebug("opening camera...", app);
	        try {
	        	mCamera = Camera.open();
	        	mCameraParams = mCamera.getParameters();
	        	/* camera settings (resolution, auto-focus) */
	        	if (Voyager.photoResPrefDef.equals(""))
	        		buildPhotoResList();
                if (Voyager.photoFocusPrefDef.equals(""))
                	buildPhotoFocusList();
	        	if (!mPreviewSizeComputed) {
		        	determinePreviewSize();
		        	mPreviewSizeComputed = true;
	        	}
	        	mCamera.setErrorCallback(errorCallback);
	        	mCameraParams.setPictureFormat(PixelFormat.JPEG);
	        	mPhotoRes = settings.getString("photo_res", Voyager.photoResPrefDef);
	        	int index = mPhotoRes.indexOf('x');
	        	// photo_res must be "WxH", so "1600x1200" gives width 1600 and height 1200; a bad
	        	// value fails into the catch, which shows dialog 102.
	        	int photoWidth = Integer.parseInt(mPhotoRes.substring(0,index));
	        	int photoHeight = Integer.parseInt(mPhotoRes.substring(index+1));
	        	Helper.writeDebug("camera previewSize ("+mSuppPreviewWidth+"x"+mSuppPreviewHeight+") pictureSize ("+photoWidth+"x"+photoHeight+")", app);
	        	mCameraParams.setPreviewSize(mSuppPreviewWidth, mSuppPreviewHeight);
	        	mCameraParams.setPictureSize(photoWidth, photoHeight);
	    		mCameraParams.set("jpeg-quality", 90);
	        	mCamera.setParameters(mCameraParams);
			} catch (Exception e) {
				Helper.writeDebug("camera initialization error: "+e.getMessage(), app);
				Helper.showDialogBckgr(mContext, mHandler, 102, null, null);
				releaseCamera();
				cameraOK = false;
				return;
			}
				cameraOK = true;
		}
		
		// If the camera was already open, only the preview is restarted; without a surface holder
		// the camera is released and marked not OK.
		if (app.surfHolder != null) {
	        try {
	        	mCamera.setPreviewDisplay(app.surfHolder);
	            mCamera.startPreview();
	        } catch (Exception e) {
	            Helper.writeDebug("camera preview error: "+e.getMessage(), app);
	            Helper.showDialogBckgr(mContext, mHandler, 104, app, null);
	            releaseCamera();
	            cameraOK = false;
	        }
		} else {
			releaseCamera();
			cameraOK = false;
		}
    }
    
    /**
     * Callbacks are cleared before stopping so no error or preview callback arrives during
     * release; the field becomes null so initializeCamera opens the camera again.
     */
    public void releaseCamera() {
    	Helper.writeDebug("releaseCamera", app);
        if (mCamera != null) {
        	try {
	        	mCamera.setPreviewCallback(null);
	        	mCamera.setErrorCallback(null);
        	} catch (RuntimeException e) {}
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
    
    /**
     * Full shutdown of both modes: stores any running segment, frees recorder and camera, cancels
     * pending messages 0 and 1, unchecks both toggles, and in background mode sends notification 6
     * and turns off both overlay lights.
     */
    public void stopVideoPhoto() {
    	Helper.writeDebug("stopVideoPhoto", app);
    	stopVideoRecording(RECORDING_STOPPEDBY_NEUTRAL);
    	releaseMediaRecorder();
    	releaseCamera();
		/* remove all waiting photo messages */
		mHandler.removeMessages(0);
		mHandler.removeMessages(1);

		app.videoSetChecked(false);
		app.photoSetChecked(false);

    	if (app.bckgrMode) {
        	app.notifyUser(6);
        	if (app.mOverlayService != null) {
        		app.mOverlayService.videoLightOn(false);
        		app.mOverlayService.photoLightOn(false);
        	}
    	}
    }
    
    /**
     * The focus flag is cleared before takePicture, so focusCallback does not shoot twice for one
     * request. On failure the camera is reopened, dialog 103 is shown, photo mode is unchecked and
     * the next scheduled shot is cancelled.
     */
    public void snapPicture() {
    	Helper.writeDebug("snapPicture", app);
    	if (mCamera != null) {
        	try {
            	Helper.writeDebug("photo focus OK", app);
            	mPhotoFocusStarted = false;
            	mCamera.takePicture(null, null, pictCallback);
    		} catch (Exception e) {
        		Helper.writeDebug("snapPicture failed: "+e.getMessage(), app);
        		Helper.showDialogBckgr(mContext, mHandler, 103, app, null);
        		releaseCamera();
        		initializeCamera();
				app.photoSetChecked(false);
				mHandler.removeMessages(0);
        	}
    	}
    }
    
    /**
     * Returns true once a picture or autofocus request has been issued, false when the camera is
     * closed or parameters cannot be applied. On SDK 5 and later the photo_focus preference sets
     * focus, flash or scene mode and GPS tags through reflection; autofocus is used only for auto
     * or macro focus, otherwise the shot is immediate.
     */
    public boolean snapFocusedPicture() {
    	boolean started = false;
		Helper.writeDebug("snapFocusedPicture", app);
    	
    	if (mCamera == null) {
			Helper.writeDebug("camera not initialized yet", app);
    	} else {
    		boolean callAutoFocus = true;
            // The reflected setters edit mCameraParams through getCamParObj, which returns this
            // fetched object, and setParameters below applies those edits.
            mCameraParams = mCamera.getParameters();
            if (app.sdkVersion >= 5) {
	            String photoFocusPref = settings.getString("photo_focus", Voyager.photoFocusPrefDef);
	    		// "auto" only turns the flash off and keeps the current focus mode; the scene
	    		// options change only the scene mode.
	    		if (photoFocusPref.equals("auto")) {
	            	refSetFlashMode(Parameters.FLASH_MODE_OFF);
	    		} else if (photoFocusPref.equals("edof")) {
	        		refSetFocusMode(Parameters.FOCUS_MODE_EDOF);
	            	refSetFlashMode(Parameters.FLASH_MODE_OFF);
	    		} else if (photoFocusPref.equals("fixed")) {
	        		refSetFocusMode(Parameters.FOCUS_MODE_FIXED);
	            	refSetFlashMode(Parameters.FLASH_MODE_OFF);
	    		} else if (photoFocusPref.equals("infinity")) {
	        		refSetFocusMode(Parameters.FOCUS_MODE_INFINITY);
	            	refSetFlashMode(Parameters.FLASH_MODE_OFF);
	    		} else if (photoFocusPref.equals("steady")) {
		        	refSetSceneMode(Parameters.SCENE_MODE_STEADYPHOTO);
		        } else if (photoFocusPref.equals("action")) {
	                refSetSceneMode(Parameters.SCENE_MODE_ACTION);
	            } else if (photoFocusPref.equals("landscape")) {
	                refSetSceneMode(Parameters.SCENE_MODE_LANDSCAPE);
	            } else if (photoFocusPref.equals("sunset")) {
	                refSetSceneMode(Parameters.SCENE_MODE_SUNSET);
	            } else if (photoFocusPref.equals("night")) {
	                refSetSceneMode(Parameters.SCENE_MODE_NIGHT);
	            }
	    		String focusMode = refGetFocusMode();
	    		Helper.writeDebug("focus mode: "+focusMode, app);
	    		// A null mode or any mode other than auto or macro skips autofocus, so "infinity"
	    		// shoots at once.
	    		if (focusMode == null || !(focusMode.equals(Parameters.FOCUS_MODE_AUTO) || focusMode.equals(Parameters.FOCUS_MODE_MACRO)))
	            	callAutoFocus = false;
            	try {
            		// A non-numeric elevation skips only the altitude tag; latitude and longitude
            		// are still set.
            		refSetGpsAltitude(Double.parseDouble(app.elev));
				} catch (NumberFormatException e) {}
				refSetGpsLatitude(app.lat);
				refSetGpsLongitude(app.lon);
            }
    		try {
    			mCamera.setParameters(mCameraParams);
    		} catch (RuntimeException e) {
                Helper.writeDebug("camera setParameters failed: "+e.getMessage(), app);
	        	return started;
    		}
            if (callAutoFocus) {
	        	try {
	        		mCamera.autoFocus(focusCallback);
		            // Message 1 is scheduled 2000 ms after the autofocus request.
		            mHandler.sendMessageDelayed(mHandler.obtainMessage(1), 2000);
		            mPhotoFocusStarted = true;
	        	} catch (Exception e) {
	        		Helper.writeDebug("autofocus failed: "+e.getMessage(), app);
                    //take the picture without focusing
                    snapPicture();
	        	}
            } else
            	snapPicture();
            started = true;
    	}
    	return started;
    }
    
    /**
     * Lists the picture sizes the camera supports, ordered by pixel count, and picks a default:
     * the first entry of the candidate list that is supported, else the first supported size.
     * Without the reflected getter or any sizes, a fixed list with 1600x1200 is used. Values,
     * labels and the default are committed to preferences.
     */
    public void buildPhotoResList() {
    	Helper.writeDebug("buildPhotoResList", app);
        String photoResValuesS = "", photoResEntriesS = "", flurryEvent, flurryParam;
        SortedMap<Integer, String> photoResMap = new TreeMap<Integer, String>();
        String [] candidateResVals = {"1600x1200", "1024x768", "1280x960", "2048x1536",
        		"2592x1936", "2592x1944", "720x480", "640x480", "320x240"};
	    List<Camera.Size> mCamSizesList = new ArrayList<Camera.Size>();
	    if (DRApp.mGetSupportedPictureSizes != null)
	    	mCamSizesList = refGetSupportedPictureSizes();
	    if (mCamSizesList != null && mCamSizesList.size() > 0) {
	    	flurryEvent = "supportedPictureSize";
	    	flurryParam = "";
	    	for (int i=0; i<mCamSizesList.size(); i++) {
	    		Camera.Size csf = mCamSizesList.get(i); 
	    		String sizeS = csf.width+"x"+csf.height;
	    		int sizeI = csf.width * csf.height;
	            // Sizes are keyed by pixel count, so two sizes with equal area keep only the later
	            // one.
	            photoResMap.put(sizeI, sizeS);
	    		flurryParam += sizeS+", ";
	    	}
    		// The search relies on photoResPrefDef being empty on entry, as initializeCamera
    		// checks; a non-empty value would end it after the first candidate.
    		for (String candidate: candidateResVals) {
    	        int index = candidate.indexOf('x');
    	        int width = Integer.parseInt(candidate.substring(0,index));
    	        int height = Integer.parseInt(candidate.substring(index+1));
    	    	for (Camera.Size size: mCamSizesList) {
    	    		if (size.width == width && size.height == height) {
    	    			Voyager.photoResPrefDef = candidate;
    	    			break;
    	    		}
    	    	}
    	    	if (!Voyager.photoResPrefDef.equals(""))
    	    		break;
    	    }
    		if (Voyager.photoResPrefDef.equals("")) {
    			Camera.Size csf = mCamSizesList.get(0);
    			Voyager.photoResPrefDef = csf.width+"x"+csf.height;
    		}
    		flurryParam += "default: "+Voyager.photoResPrefDef;
	    } else {
            photoResMap.put(320*240, "320x240");
            photoResMap.put(640*480, "640x480");
            photoResMap.put(720*480, "720x480");
	    	photoResMap.put(1024*768, "1024x768");
	    	photoResMap.put(1280*960, "1280x960");
            photoResMap.put(1600*1200, "1600x1200");
            photoResMap.put(2048*1536, "2048x1536");
        	Voyager.photoResPrefDef = candidateResVals[0];
        	flurryEvent = "defaultPictureSize";
        	flurryParam = Voyager.photoResPrefDef;
	    }
        
	    Map<String, String> flurryParams = new HashMap<String, String>();
	    flurryParams.put(android.os.Build.MODEL, flurryParam);
		FlurryAgent.onEvent(flurryEvent, flurryParams);

        // Labels read "WxH (N MP)" in ascending area, with two decimals under 1 MP and one above:
        // 640x480 gives 0.31 MP, 1600x1200 gives 1.9 MP.
        Iterator<Integer> iterator = photoResMap.keySet().iterator();
        while (iterator.hasNext()) {
        	Object key = iterator.next();
	    	String oneRes = photoResMap.get(key).toString();
	    	photoResValuesS += oneRes+";";
	    	double sizeD = Double.parseDouble(key+"");
	    	sizeD = sizeD / 1000000;
	    	DecimalFormat df;
	    	if (sizeD < 1d) df = new DecimalFormat("#,###.##");
	    	else df = new DecimalFormat("#,###.#");
			photoResEntriesS += oneRes+" ("+df.format(sizeD)+" MP);";
	    }
	    // The map is never empty here, since either supported sizes or the fixed list filled it,
	    // so removing the trailing ';' cannot fail.
	    photoResValuesS = photoResValuesS.substring(0, photoResValuesS.length()-1);
	    photoResEntriesS = photoResEntriesS.substring(0, photoResEntriesS.length()-1);
	    editor.putString("photo_res_vals", photoResValuesS);
	    editor.putString("photo_res_entries", photoResEntriesS);
	    editor.putString("photo_res", Voyager.photoResPrefDef);
	    editor.commit();
	    Helper.writeDebug("default photo resolution: "+Voyager.photoResPrefDef, app);
	}
	
	/**
	 * Tries nine focus and scene options in a fixed order and keeps those the camera supports; the
	 * first supported one becomes the default if none is set. Without the reflected getters the
	 * default is auto and nothing is written. If both lists are null, or no option is supported,
	 * preferences are left unchanged.
	 */
	public void buildPhotoFocusList() {
		Helper.writeDebug("buildPhotoFocusList", app);
        String photoFocusValuesS = "", photoFocusEntriesS = "";
        if (DRApp.mGetSupportedSceneModes == null || DRApp.mGetSupportedFocusModes == null) {
        	Voyager.photoFocusPrefDef = Parameters.FOCUS_MODE_AUTO;
        	return;
        }
		List<String> supportedSceneModes = refGetSupportedSceneModes();
        List<String> supportedFocusModes = refGetSupportedFocusModes();
	    if (supportedSceneModes == null)
	    	Helper.writeDebug("supportedSceneModes null", app);
	    if (supportedFocusModes == null)
	    	Helper.writeDebug("supportedFocusModes null", app);
        if (supportedSceneModes == null && supportedFocusModes == null)
        	return;
        String candidateFocusValues[] = {"auto", "edof", "fixed", "infinity",
        		"steady", "action", "landscape", "sunset", "night"};
	    for (int i=0; i<candidateFocusValues.length; i++) {
	    	if (candidateFocusValues[i].equals("auto")) {
	    		if (isSupported(Parameters.FOCUS_MODE_AUTO, supportedFocusModes)) {
	        		if (Voyager.photoFocusPrefDef.equals(""))
	        			Voyager.photoFocusPrefDef = candidateFocusValues[i];
	        		photoFocusValuesS += candidateFocusValues[i]+";";
	     		   	photoFocusEntriesS += mContext.getText(R.string.photo_focus_auto)+";";
	    		}
		    } else if (candidateFocusValues[i].equals("edof")) {
		    	if (isSupported(Parameters.FOCUS_MODE_EDOF, supportedFocusModes)) {
	        		if (Voyager.photoFocusPrefDef.equals(""))
	        			Voyager.photoFocusPrefDef = candidateFocusValues[i];
		    		photoFocusValuesS += candidateFocusValues[i]+";";
		     		photoFocusEntriesS += mContext.getText(R.string.photo_focus_edof)+";";
		    	}
	    	} else if (candidateFocusValues[i].equals("fixed")) {
	    		if (isSupported(Parameters.FOCUS_MODE_FIXED, supportedFocusModes)) {
	        		if (Voyager.photoFocusPrefDef.equals(""))
	        			Voyager.photoFocusPrefDef = candidateFocusValues[i];
		    		photoFocusValuesS += candidateFocusValues[i]+";";
		     		photoFocusEntriesS += mContext.getText(R.string.photo_focus_fixed)+";";
	    		}
			} else if (candidateFocusValues[i].equals("infinity")) {
				if (isSupported(Parameters.FOCUS_MODE_INFINITY, supportedFocusModes)) {
	        		if (Voyager.photoFocusPrefDef.equals(""))
	        			Voyager.photoFocusPrefDef = candidateFocusValues[i];
		    		photoFocusValuesS += candidateFocusValues[i]+";";
		     		photoFocusEntriesS += mContext.getText(R.string.photo_focus_infinity)+";";
				}
	    	} else if (candidateFocusValues[i].equals("steady")) {
		        if (isSupported(Parameters.SCENE_MODE_STEADYPHOTO, supportedSceneModes)) {
	        		if (Voyager.photoFocusPrefDef.equals(""))
	        			Voyager.photoFocusPrefDef = candidateFocusValues[i];
		    		photoFocusValuesS += candidateFocusValues[i]+";";
		     		photoFocusEntriesS += mContext.getText(R.string.photo_focus_steady)+";";
	    		}
			} else if (candidateFocusValues[i].equals("action")) {
	            if (isSupported(Parameters.SCENE_MODE_ACTION, supportedSceneModes)) {
	        		if (Voyager.photoFocusPrefDef.equals(""))
	        			Voyager.photoFocusPrefDef = candidateFocusValues[i];
		    		photoFocusValuesS += candidateFocusValues[i]+";";
		     		photoFocusEntriesS += mContext.getText(R.string.photo_focus_action)+";";
	    		}
			} else if (candidateFocusValues[i].equals("landscape")) {
				if (isSupported(Parameters.SCENE_MODE_LANDSCAPE, supportedSceneModes)) {
	        		if (Voyager.photoFocusPrefDef.equals(""))
	        			Voyager.photoFocusPrefDef = candidateFocusValues[i];
		    		photoFocusValuesS += candidateFocusValues[i]+";";
		     		photoFocusEntriesS += mContext.getText(R.string.photo_focus_landscape)+";";
	    		}
			} else if (candidateFocusValues[i].equals("sunset")) {
				if (isSupported(Parameters.SCENE_MODE_SUNSET, supportedSceneModes)) {
	        		if (Voyager.photoFocusPrefDef.equals(""))
	        			Voyager.photoFocusPrefDef = candidateFocusValues[i];
		    		photoFocusValuesS += candidateFocusValues[i]+";";
		     		photoFocusEntriesS += mContext.getText(R.string.photo_focus_sunset)+";";
	    		}
			} else if (candidateFocusValues[i].equals("night")) {
			    if (isSupported(Parameters.SCENE_MODE_NIGHT, supportedSceneModes)) {
	        		if (Voyager.photoFocusPrefDef.equals(""))
	        			Voyager.photoFocusPrefDef = candidateFocusValues[i];
		    		photoFocusValuesS += candidateFocusValues[i]+";";
		     		photoFocusEntriesS += mContext.getText(R.string.photo_focus_night)+";";
			    }
	    	}
	    }
	    // With no supported option, preferences are left as they were and the default may remain
	    // "".
	    if (photoFocusValuesS.equals("")) {
	    	Helper.writeDebug("no supported focus/scene modes", app);
	    	return;
	    }
	    photoFocusValuesS = photoFocusValuesS.substring(0, photoFocusValuesS.length()-1);
	    photoFocusEntriesS = photoFocusEntriesS.substring(0, photoFocusEntriesS.length()-1);
	    Helper.writeDebug("supported focus/scene: "+photoFocusValuesS, app);
	    editor.putString("photo_focus_vals", photoFocusValuesS);
	    editor.putString("photo_focus_entries", photoFocusEntriesS);
	    editor.putString("photo_focus", Voyager.photoFocusPrefDef);
	    editor.commit();
	    Helper.writeDebug("default photo focus: "+Voyager.photoFocusPrefDef, app);
	}
	
	/**
	 * Uses the current preview size (the surface size) as the target and replaces it with the
	 * closest supported size, or 640x480 when the API is missing, no size is found or the lookup
	 * throws; the choice is sent as an analytics event.
	 */
	public void determinePreviewSize() {
		Helper.writeDebug("determinePreviewSize", app);
		String flurryEvent = "", flurryParam = "";
	    
	    int defPreviewWidth = 640, defPreviewHeight = 480;
	    if (DRApp.mGetSupportedPreviewSizes != null) {
	    	try {
			    List<Camera.Size> mCamSizesList = refGetSupportedPreviewSizes();
			    flurryEvent = "supportedPreviewSize";
		    	for (int i=0; i<mCamSizesList.size(); i++) {
		    		Camera.Size cs = mCamSizesList.get(i); 
		    		flurryParam += cs.width+"x"+cs.height+", ";
		    	}
		    	// A null or empty size list throws here or at the loop, and the catch falls back
		    	// to 640x480.
		    	Helper.writeDebug("supported preview sizes: "+flurryParam.substring(0, flurryParam.length()-2), app);
		    	
				Camera.Size optimalSize = getOptimalPreviewSize(mCamSizesList, mSuppPreviewWidth, mSuppPreviewHeight);
				if (optimalSize != null) {
					mSuppPreviewWidth = optimalSize.width;
					mSuppPreviewHeight = optimalSize.height;
				} else {
		    		Helper.writeDebug("optimal preview size not found, using default", app);
		    		mSuppPreviewWidth = defPreviewWidth;
		    		mSuppPreviewHeight = defPreviewHeight;
		    	}
				flurryParam += "optimal: "+mSuppPreviewWidth+"x"+mSuppPreviewHeight;
	    	} catch (Exception e) {
	    		Helper.writeDebug("getSupportedPreviewSizes failed: "+e.getMessage(), app);
	    		mSuppPreviewWidth = defPreviewWidth;
	    		mSuppPreviewHeight = defPreviewHeight;
	    	}
	    } else {
	    	Helper.writeDebug("no API support for optimal preview size, using default", app);
    		mSuppPreviewWidth = defPreviewWidth;
    		mSuppPreviewHeight = defPreviewHeight;
	    }
	    if (flurryEvent.length() == 0) {
	    	flurryEvent = "defaultPreviewSize";
	    	flurryParam = defPreviewWidth+"x"+defPreviewHeight;
	    }
	    Map<String, String> flurryParams = new HashMap<String, String>();
	    flurryParams.put(android.os.Build.MODEL, flurryParam);
		FlurryAgent.onEvent(flurryEvent, flurryParams);
	}
	
	/**
	 * First keeps sizes whose width/height ratio is within 0.1 of the target's and picks the one
	 * with the nearest height; if none qualifies, it picks the nearest height among all sizes. For
	 * an 800x480 target (1.67), 640x480 (1.33) and 720x480 (1.5) are skipped and 800x480 wins; on
	 * a tie the earlier size stays because the test is strict.
	 */
	public Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int targetWidth, int targetHeight) {
	    // maximum aspect ratio difference for a size to be preferred
	    final double ASPECT_TOLERANCE = 0.1;
	    if (sizes == null) return null;

	    Camera.Size optimalSize = null;
	    double minDiff = Double.MAX_VALUE;

	    double targetRatio = (double) targetWidth / targetHeight;
	    DecimalFormat df = new DecimalFormat("#,###.##");
	    Helper.writeDebug("getOptimalPreviewSize: "+targetWidth+"x"+targetHeight+", "+df.format(targetRatio), app);
	    if (sizes != null) {
	    	String debugSizes = "";
		    for (Camera.Size size : sizes) {
		        double ratio = (double) size.width / size.height;
		        debugSizes += size.width+"x"+size.height+" ("+df.format(ratio)+"), ";
		        if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
		        //closest height among sizes with a matching aspect ratio
		        if (Math.abs(size.height - targetHeight) < minDiff) {
		            optimalSize = size;
		            minDiff = Math.abs(size.height - targetHeight);
		        }
		    }
		    debugSizes = debugSizes.substring(0, debugSizes.length()-2);
		    Helper.writeDebug("previewSizes: "+debugSizes, app);

		    if (optimalSize == null) {
			    Helper.writeDebug("getOptimalPreviewSize: no preview size matches the aspect ratio", app);
			    minDiff = Double.MAX_VALUE;
			    for (Camera.Size size : sizes) {
			        if (Math.abs(size.height - targetHeight) < minDiff) {
			            optimalSize = size;
			            minDiff = Math.abs(size.height - targetHeight);
			        }
			    }
			}
		    Helper.writeDebug(String.format("getOptimalPreviewSize: %sx%s", optimalSize.width, optimalSize.height), app);
    	}
	    return optimalSize;
	}

	/**
	 * The default video resolution comes from the HQ camcorder profile, or is 352x288 without
	 * profiles.
	 */
	public void getDefVideoRes() {
    	Helper.writeDebug("getDefVideoRes", app);
    	if (DRApp.mCamProfileAvailable) {
    		Voyager.videoResPrefDef = app.mCamProfileHQ.getInt("videoFrameWidth")+"x"+app.mCamProfileHQ.getInt("videoFrameHeight");
    		Helper.writeDebug("video res (profile): "+Voyager.videoResPrefDef, app);
    		Map<String, String> flurryParams = new HashMap<String, String>();
    	    flurryParams.put(android.os.Build.MODEL, Voyager.videoResPrefDef);
    		FlurryAgent.onEvent("getDefVideoRes", flurryParams);
    	} else {
    		Voyager.videoResPrefDef = "352x288";
    		Helper.writeDebug("video res (default): "+Voyager.videoResPrefDef, app);
    	}
	}
	
	/**
	 * The default output format is the HQ profile's file format, or MPEG_4 without profiles.
	 */
	public void getDefVideoFormat() {
    	Helper.writeDebug("getDefVideoFormat", app);
    	if (DRApp.mCamProfileAvailable) {
    		Voyager.videoFormatPrefDef = ""+app.mCamProfileHQ.getInt("fileFormat");
    		Helper.writeDebug("video format (profile): "+Voyager.videoFormatPrefDef, app);
    		Map<String, String> flurryParams = new HashMap<String, String>();
    	    flurryParams.put(android.os.Build.MODEL, Voyager.videoFormatPrefDef);
    		FlurryAgent.onEvent("getDefVideoFormat", flurryParams);
    	} else {
    		Voyager.videoFormatPrefDef = MediaRecorder.OutputFormat.MPEG_4+"";
    		Helper.writeDebug("video format (default): "+Voyager.videoFormatPrefDef, app);
    	}
	}
	
	/**
	 * With profiles the HQ codec is used. Otherwise a trial recorder tries H.264, H.263 and MPEG-4
	 * SP in that order at 352x288 into a hidden temp file, and the first that prepares wins. A
	 * failed recorder constructor means H.264, and H.264 is also used if the preference is still
	 * empty afterwards. The temp file is deleted.
	 */
	public void getDefVideoCodec() {
    	Helper.writeDebug("getDefVideoCodec", app);
    	if (DRApp.mCamProfileAvailable) {
    		Voyager.videoCodecPrefDef = app.mCamProfileHQ.getInt("videoCodec")+"";
	        Helper.writeDebug("video codec (profile): "+Voyager.videoCodecPrefDef, app);
    	} else {
    		String [] codecArr = {"H.264", "H.263", "MPEG4"};
    		int [] codecValArr = {MediaRecorder.VideoEncoder.H264,
    				MediaRecorder.VideoEncoder.H263, MediaRecorder.VideoEncoder.MPEG_4_SP};
    		String dummyFile = Environment.getExternalStorageDirectory().toString()+"/.taldevio.tmp";
    		
            try {
    			MediaRecorder mediaRecorder = new MediaRecorder();
		    	for (int i=0; i<codecArr.length; i++) {
    				try {
	    				mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
	    				mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
	    				mediaRecorder.setVideoSize(352, 288);
	    				mediaRecorder.setVideoEncoder(codecValArr[i]);
	    				mediaRecorder.setPreviewDisplay(app.surfHolder.getSurface());
	    				mediaRecorder.setOutputFile(dummyFile);
	    				mediaRecorder.prepare();
	    			} catch (Exception e) {
	    				Helper.writeDebug("video codec initialization error with "+codecArr[i]+": "+e.getMessage(), app);
	    				// The recorder is reset after each attempt, success or failure, so the
	    				// next codec starts from a clean state.
	    				mediaRecorder.reset();
	    				continue;
	    			}
	    			mediaRecorder.reset();
	    			Voyager.videoCodecPrefDef = codecValArr[i]+"";
	    			break;
		    	}
		    	mediaRecorder.release();
            } catch (RuntimeException e) {
                Helper.writeDebug("mediaRecorder initialization failed: "+e.getMessage(), app);
            	Voyager.videoCodecPrefDef = codecValArr[0]+"";
            }
			Helper.writeDebug("video codec (experiment): "+Voyager.videoCodecPrefDef, app);
			if (Voyager.videoCodecPrefDef.equals("")) {
    			Voyager.videoCodecPrefDef = MediaRecorder.VideoEncoder.H264+"";
    			Helper.writeDebug("video codec (default): "+Voyager.videoCodecPrefDef, app);
			}
			File f = new File(dummyFile);
			f.delete();
    	}
    	Map<String, String> flurryParams = new HashMap<String, String>();
	    flurryParams.put(android.os.Build.MODEL, Voyager.videoCodecPrefDef);
		FlurryAgent.onEvent("getDefVideoCodec", flurryParams);
	}
	
	/**
	 * Only a reached maximum duration is handled: retry after errors is allowed again, the segment
	 * is stored with the preference length, and a fresh recorder records the next segment of the
	 * same set.
	 */
	private OnInfoListener videoInfoListener = new OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
			switch (what) {
		    	case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
	        		Helper.writeDebug("mediaRecorder onInfo: "+what+", "+extra, app);
		    		mRetryOnError = true;
		    		stopVideoRecording(RECORDING_STOPPEDBY_MAXDURATION);
		    		restartVideoCapture(true);
		    		break;
		    	default:
		    		break;
	        }
        }
	};

	/**
	 * Stores what was recorded, then restarts once if memory is not low and a retry is still
	 * allowed; a second error before a segment completes, or low memory, gives up. Giving up frees
	 * the recorder, restores the preview, clears the indicator, sends message 6 and reports the
	 * error through FlurryAgent.
	 */
	private OnErrorListener videoErrorListener = new OnErrorListener() {
        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
    		Helper.writeDebug("mediaRecorder onError: "+what+", "+extra, app);
    		
    		stopVideoRecording(RECORDING_STOPPEDBY_NEUTRAL);
    		
			ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
			MemoryInfo mi = new MemoryInfo();
			activityManager.getMemoryInfo(mi);
			if (!mi.lowMemory && mRetryOnError) {
				restartVideoCapture(true);
				mRetryOnError = false;
			} else {
	    		mRetryOnError = true;
	            releaseMediaRecorder();
	            initializeCamera();
	            showVideoNotif(false);
	            mHandler.sendMessage(mHandler.obtainMessage(6));
		        String un = settings.getString("taldevio_username", "");
		        String quality = settings.getString("video_quality", Voyager.videoQualityPrefDef);
		        String codec = settings.getString("video_codec", Voyager.videoCodecPrefDef);
		        String s = app.bckgrMode ? "_backgr" : "";
		        // The report joins user, quality, codec, resolution, background flag, last length,
		        // free memory, low-memory flag and the recorder's what and extra codes with
		        // underscores.
		        String errMsg = un+"_"+quality+"_"+codec+"_"+mVideoRes+s+"_"+mVideoLength+"_"+mi.availMem+"_"+mi.lowMemory+"_"+what+"_"+extra;
				FlurryAgent.onError("videoErrorListener", errMsg, android.os.Build.MODEL);
	        }
	    }
	};
	
	/**
	 * A null list counts as unsupported, and matching is exact string equality.
	 */
	private static boolean isSupported(String value, List<String> supported) {
		boolean found = false;
		if (supported != null && supported.indexOf(value) >= 0)
			found= true;
		Helper.writeDebug(value+" supported: "+found, null);
		return found;
	}

    /**
     * Returns the cached parameters. When none exist it reads them from the open camera, or opens
     * the camera briefly and releases it again, so the result may not belong to an open camera. It
     * returns null if opening fails.
     */
    private Camera.Parameters getCamParObj() {
    	if (mCameraParams != null)
    		Helper.writeDebug("getCamParObj OK", app);
    	else {
    		Helper.writeDebug("getCamParObj new", app);
    		try {
                if (mCamera == null) {
                	Helper.writeDebug("mCamera new", app);
                	mCamera = Camera.open();
                	mCameraParams = mCamera.getParameters();
                	releaseCamera();
                } else
                	mCameraParams = mCamera.getParameters();
			} catch (Exception e) {
				Helper.writeDebug("getCamParObj error: "+e.getMessage(), app);
			}
    	}
        return mCameraParams;
    }
    
    /**
     * The reflected Method objects on DRApp must be non-null before these helpers run. An
     * InvocationTargetException is unwrapped to rethrow its runtime exception or error, checked
     * causes are wrapped in RuntimeException, and IllegalAccessException is logged and leaves a
     * null result.
     */
    @SuppressWarnings("unchecked")
	private List<Camera.Size> refGetSupportedPictureSizes() {
    	Helper.writeDebug("refGetSupportedPictureSizes", app);
    	List<Camera.Size> camSizesList = null;
    	try {
    		Parameters camPar = getCamParObj();
    		camSizesList = (List<Camera.Size>) DRApp.mGetSupportedPictureSizes.invoke(camPar);
    	} catch (InvocationTargetException ite) {
    		Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(ite);
        } catch (IllegalAccessException ie) {
    		Helper.writeDebug("refGetSupportedPictureSizes error: "+ie.getMessage(), app);
    	}
    	return camSizesList;
    }
    
    @SuppressWarnings("unchecked")
	public List<Camera.Size> refGetSupportedPreviewSizes() {
    	Helper.writeDebug("refGetSupportedPreviewSizes", app);
    	List<Camera.Size> camSizesList = null;
    	try {
    		Parameters camPar = getCamParObj();
    		camSizesList = (List<Camera.Size>) DRApp.mGetSupportedPreviewSizes.invoke(camPar);
    	} catch (InvocationTargetException ite) {
    		Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(ite);
        } catch (IllegalAccessException ie) {
    		Helper.writeDebug("refGetSupportedPreviewSizes error: "+ie.getMessage(), app);
    	}
    	return camSizesList;
    }
    
    @SuppressWarnings("unchecked")
    private List<String> refGetSupportedSceneModes() {
    	Helper.writeDebug("refGetSupportedSceneModes", app);
    	List<String> supportedModes = null;
    	try {
    		Parameters camPar = getCamParObj();
    		supportedModes = (List<String>) DRApp.mGetSupportedSceneModes.invoke(camPar);
    	} catch (InvocationTargetException ite) {
    		Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(ite);
        } catch (IllegalAccessException ie) {
    		Helper.writeDebug("refGetSupportedSceneModes error: "+ie.getMessage(), app);
    	}
    	return supportedModes;
    }
    
    /**
     * Changes only the cached parameter object; the camera sees it when snapFocusedPicture calls
     * setParameters.
     */
    private void refSetSceneMode(String sceneMode) {
    	Helper.writeDebug("refSetSceneMode: "+sceneMode, app);
    	try {
    		Parameters camPar = getCamParObj();
    		DRApp.mSetSceneMode.invoke(camPar, sceneMode);
    	} catch (InvocationTargetException ite) {
    		Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(ite);
        } catch (IllegalAccessException ie) {
    		Helper.writeDebug("refSetSceneMode error: "+ie.getMessage(), app);
    	}
    }
    
    @SuppressWarnings("unchecked")
	private List<String> refGetSupportedFocusModes() {
    	Helper.writeDebug("refGetSupportedFocusModes", app);
    	List<String> supportedModes = null;
    	try {
    		Parameters camPar = getCamParObj();
    		supportedModes = (List<String>) DRApp.mGetSupportedFocusModes.invoke(camPar);
    	} catch (InvocationTargetException ite) {
    		Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(ite);
        } catch (IllegalAccessException ie) {
    		Helper.writeDebug("refGetSupportedFocusModes error: "+ie.getMessage(), app);
    	}
    	return supportedModes;
    }

    private String refGetFocusMode() {
    	Helper.writeDebug("refGetFocusMode", app);
    	String focusMode = null;
    	try {
    		Parameters camPar = getCamParObj();
    		focusMode = (String) DRApp.mGetFocusMode.invoke(camPar);
    	} catch (InvocationTargetException ite) {
    		Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(ite);
        } catch (IllegalAccessException ie) {
    		Helper.writeDebug("refGetFocusMode error: "+ie.getMessage(), app);
    	}
    	return focusMode;
    }
    
    /**
     * Like the scene setter, it edits only the cached parameters, which take effect on the next
     * setParameters.
     */
    private void refSetFocusMode(String focusMode) {
    	Helper.writeDebug("refSetFocusMode: "+focusMode, app);
    	try {
    		Parameters camPar = getCamParObj();
    		DRApp.mSetFocusMode.invoke(camPar, focusMode);
    	} catch (InvocationTargetException ite) {
    		Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(ite);
        } catch (IllegalAccessException ie) {
    		Helper.writeDebug("refSetFocusMode error: "+ie.getMessage(), app);
    	}
    }
    
    private void refSetFlashMode(String flashMode) {
    	Helper.writeDebug("refSetFlashMode: "+flashMode, app);
    	try {
    		Parameters camPar = getCamParObj();
    		DRApp.mSetFlashMode.invoke(camPar, flashMode);
    	} catch (InvocationTargetException ite) {
    		Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(ite);
        } catch (IllegalAccessException ie) {
    		Helper.writeDebug("refSetFlashMode error: "+ie.getMessage(), app);
    	}
    }
    
    /**
     * The GPS setters tag the cached parameters so pictures taken after setParameters carry the
     * current position.
     */
    private void refSetGpsAltitude(double elev) {
    	Helper.writeDebug("refSetGpsAltitude: "+elev, app);
    	try {
    		Parameters camPar = getCamParObj();
    		DRApp.mSetGpsAltitude.invoke(camPar, elev);
    	} catch (InvocationTargetException ite) {
    		Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(ite);
        } catch (IllegalAccessException ie) {
    		Helper.writeDebug("refSetGpsAltitude error: "+ie.getMessage(), app);
    	}
    }
    
    private void refSetGpsLatitude(double lat) {
    	Helper.writeDebug("refSetGpsLatitude: "+lat, app);
    	try {
    		Parameters camPar = getCamParObj();
    		DRApp.mSetGpsLatitude.invoke(camPar, lat);
    	} catch (InvocationTargetException ite) {
    		Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(ite);
        } catch (IllegalAccessException ie) {
    		Helper.writeDebug("refSetGpsLatitude error: "+ie.getMessage(), app);
    	}
    }
    
    private void refSetGpsLongitude(double lon) {
    	Helper.writeDebug("refSetGpsLongitude: "+lon, app);
    	try {
    		Parameters camPar = getCamParObj();
    		DRApp.mSetGpsLongitude.invoke(camPar, lon);
    	} catch (InvocationTargetException ite) {
    		Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(ite);
        } catch (IllegalAccessException ie) {
    		Helper.writeDebug("refSetGpsLongitude error: "+ie.getMessage(), app);
    	}
    }
    
    /**
     * The recorder setters act on mMediaRecorder, so they must run while it is being configured,
     * before prepare.
     */
    private void refSetVideoEncodingBitRate(int bitRate) {
    	try {
    		DRApp.mSetVideoEncodingBitRate.invoke(mMediaRecorder, bitRate);
    	} catch (InvocationTargetException ite) {
    		Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(ite);
        } catch (IllegalAccessException ie) {
    		Helper.writeDebug("refSetVideoEncodingBitRate error: "+ie.getMessage(), app);
    	}
    }
    
    private void refSetParameters(String mediaParam) {
    	try {
    		DRApp.mSetParameters.invoke(mMediaRecorder, mediaParam);
    	} catch (InvocationTargetException ite) {
    		Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(ite);
        } catch (IllegalAccessException ie) {
    		Helper.writeDebug("refSetParameters error: "+ie.getMessage(), app);
    	}
    }
    
    private void refSetAudioEncodingBitRate(int bitRate) {
    	Helper.writeDebug("refSetAudioEncodingBitRate: "+bitRate, app);
    	try {
    		DRApp.mSetAudioEncodingBitRate.invoke(mMediaRecorder, bitRate);
    	} catch (InvocationTargetException ite) {
    		Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(ite);
        } catch (IllegalAccessException ie) {
    		Helper.writeDebug("refSetAudioEncodingBitRate error: "+ie.getMessage(), app);
    	}
    }
    
    private void refSetAudioSamplingRate(int samplingRate) {
    	Helper.writeDebug("refSetAudioSamplingRate: "+samplingRate, app);
    	try {
    		DRApp.mSetAudioSamplingRate.invoke(mMediaRecorder, samplingRate);
    	} catch (InvocationTargetException ite) {
    		Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(ite);
        } catch (IllegalAccessException ie) {
    		Helper.writeDebug("refSetAudioSamplingRate error: "+ie.getMessage(), app);
    	}
    }
    
    private void refSetProfile(CamcorderProfile profile) {
    	Helper.writeDebug("refSetProfile", app);
    	try {
    		DRApp.mSetProfile.invoke(mMediaRecorder, profile);
    	} catch (InvocationTargetException ite) {
    		Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(ite);
        } catch (IllegalAccessException ie) {
    		Helper.writeDebug("refSetProfile error: "+ie.getMessage(), app);
    	}
    }
    
    /**
     * The video toggle always follows the flag; notification 5 or 6 and the overlay light change
     * only in background mode.
     */
    public void showVideoNotif(boolean videoOn) {
    	Helper.writeDebug("showVideoNotif: "+videoOn, app);
        if (videoOn) {
        	app.videoSetChecked(true);
			if (app.bckgrMode) {
	        	app.notifyUser(5);
	        	if (app.mOverlayService != null)
	        		app.mOverlayService.videoLightOn(true);
			}
        } else {
        	app.videoSetChecked(false);
			if (app.bckgrMode) {
	        	app.notifyUser(6);
	        	if (app.mOverlayService != null)
	        		app.mOverlayService.videoLightOn(false);
			}
        }
    }
}
