/*
 * Drives the device camera and MediaRecorder to shoot repeating photo series and back-to-back
 * video segments. It stores each file's metadata through the app's database adapter and then
 * uploads it, rescues it or leaves it. Starting video resolves folders from preferences and
 * configures the recorder in initializeVideo, which on a new recorder calls initializeVideoQuality
 * to pick quality values and unlock the camera. Each segment ends in stopVideoRecording, which
 * stores the row, can write a GPS subtitle file and remembers the outcome for the next stop.
 * Photos flow through snapFocusedPicture, an optional autofocus callback, snapPicture and
 * pictCallback, which resumes video or preview. Probe methods fill preference lists and Voyager
 * defaults for picture sizes, focus modes, preview size and codec.
 */
package com.taldevio.v;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class CameraRecorder {
	static final int CAPTURE_MODE_AUTO = 2;
	static final int CAPTURE_MODE_MANUAL = 1;
	/**
	 * File-type codes passed to Helper.uploadOK and stored with each database row; a finished
	 * video segment is stored as TEMPVIDEO_FILE because it still lives in the temporary folder.
	 */
	public static final int PHOTO_FILE = 1;
	public static final int VIDEO_FILE = 2;
	public static final int TEMPVIDEO_FILE = 3;
	/**
	 * Reasons passed to stopVideoRecording. The reason is also kept in previousRecordingStop, so
	 * the next stop can tell that a photo interrupted the previous segment.
	 */
	public static final int RECORDING_STOPPEDBY_NEUTRAL = 0;
	public static final int RECORDING_STOPPEDBY_VIDEO = 1;
	public static final int RECORDING_STOPPEDBY_PHOTO = 2;
	public static final int RECORDING_STOPPEDBY_MAXDURATION = 3;
	public static final int RECORDING_STOPPEDBY_RESCUE = 4;
	public static final int RECORDING_STOPPEDBY_ACCEL = 5;
	public static final int RECORDING_STOPPEDBY_MIC = 6;
	public static final int RECORDING_STOPPEDBY_CALL = 7;

	DRApp app;
	SharedPreferences settings;
	/**
	 * Single editor shared by buildPhotoResList and buildPhotoFocusList, which commit through it.
	 */
	SharedPreferences.Editor editor;
	Context mContext;
	Handler mHandler;

	/**
	 * Title stored with every new segment row added in stopVideoRecording.
	 */
	public String mDefaultVideoTitle = "";
	/**
	 * GPS sequences for the current segment, cleared when the recorder starts. stopVideoRecording
	 * drops each string's last character, splits it on ';' and reads index i of each array for
	 * subtitle cue i, so all four are expected to hold the same number of entries.
	 */
	public String mLatSeq = "";
	public String mLonSeq = "";
	public String mSpeedSeq = "";
	public String mElevSeq = "";
	/**
	 * Both are reset to 0 every time a new segment starts recording.
	 */
	public long mLastUpdateVideoGps = 0;
	public long mTotalDiffUpdateVideoGps = 0;
	/**
	 * True from a started autofocus until the shot. focusCallback only takes a picture while it is
	 * set, and snapPicture clears it, so a second focus callback cannot trigger another shot.
	 */
	public boolean mPhotoFocusStarted = false;
	/**
	 * Set just before takePicture and cleared at the start of pictCallback; releaseCamera sleeps
	 * one second while it is set.
	 */
	private boolean mCapturingPhoto = false;
	/**
	 * Preview size. Both are 0 until set elsewhere, and initializeCamera will not open the camera
	 * while either is 0. determinePreviewSize then replaces them once with a size the camera
	 * supports.
	 */
	public int mSuppPreviewWidth = 0;
	public int mSuppPreviewHeight = 0;
	/**
	 * Guards determinePreviewSize so it runs only on the first successful camera open.
	 */
	public boolean mPreviewSizeComputed = false;
	/**
	 * When set, pictCallback resumes video after each photo and rescueVideo acts; otherwise only
	 * the preview is restarted.
	 */
	public boolean mVideoOn = false;
	public boolean mPhotoOn = false;
	/**
	 * True only between a successful mMediaRecorder.start() and stopVideoRecording;
	 * stopVideoRecording does nothing while it is false.
	 */
	public boolean mInVideo = false;
	/**
	 * When set, restartVideoCapture takes a photo instead of restarting video; pictCallback and
	 * stopPhotoCapture clear it.
	 */
	public boolean mCapturePhoto = false;
	/**
	 * Allows one automatic restart after a recorder error. videoErrorListener clears it after
	 * retrying, and it is set again when a segment reaches its maximum duration or when the
	 * listener gives up.
	 */
	private boolean mRetryOnError = true;

	/**
	 * 0 when both app.lat and app.lon are exactly 0.0 at segment start, otherwise 1; stored with
	 * the row.
	 */
	private int mVideoGps;

// *********** inceput photo
	private String mPhotoRes;
	public static final String PHOTO_FOLDER = "Photos";
	/**
	 * Photo set number taken from app.mDbAdapter.getNextSetNr(1) when a photo series starts.
	 */
	private int mPhotoSetNr;
	/**
	 * Sentinel sequence value. The stop methods assign it before the last file of a set so
	 * Helper.uploadOK sees it, and the counters stop incrementing once they hold it.
	 */
	public static final int LAST_SEQ = 101010;
	private int mPhotoSetSeq = 0;
	/**
	 * Static, so it is shared by all instances; startPhotoCapture sets it and stopPhotoCapture
	 * clears it.
	 */
	public static String mCurrentPhotoFolder = "";
	private String mCurrentPhotoPath;
// ************* sfarsit photo


// *********** inceput video
	public MediaRecorder mMediaRecorder;
	/**
	 * Resolution as "WxH", set in initializeVideoQuality and stored with every segment row.
	 */
	private String mVideoRes;
	public static final String VIDEO_FOLDER = "Videos";
	public static final String TEMPVIDEO_FOLDER = "Tempvideos";
	/**
	 * Uptime in milliseconds at the moment the recorder started; used to measure segments that
	 * stop before the max duration.
	 */
	private long mVideoStartTime;
	/**
	 * Segment length in whole seconds, computed in stopVideoRecording.
	 */
	private int mVideoLength;
	private String mCurrentVideoPath;
	/**
	 * Segments and their .srt files are written to the temporary path. The video path is only
	 * passed on as the destination for upload or rescue.
	 */
	private String mCurrentTempVideoPath;
	private String mVideoFilename;
	private String mVideoFileWithPath;
	private String mVideoSrtname;
	/**
	 * Video set number from getNextSetNr(2). Only a new run (noTitle 1) renews it, so restarted
	 * segments share it.
	 */
	private int mVideoSetNr;
	private int mVideoSetSeq = 0;
	public static String mCurrentVideoFolder = "";
	public static String mCurrentTempVideoFolder = "";

	/**
	 * Outcome of the last stopVideoRecording call: its reason (CALL when DRApp.onCall was set, -1
	 * before any stop), the database id it used and its upload code.
	 */
	public int previousRecordingStop = -1;
	private long previousRecordingId;
	private int previousRecordingUpload;

	/**
	 * Recording settings chosen by initializeVideoQuality. They are recomputed only when a new
	 * MediaRecorder is created, so a reset-and-reuse restart keeps them.
	 */
	private int mQualityFormat;
	private int mQualityEncoder;
	private int mQualityWidth;
	private int mQualityHeight;
	private int mQualityBps;
	private int mQualityFps;
	private String mQuality;
	/**
	 * File extension matching the output format, set in initializeVideo and appended to the
	 * segment name.
	 */
	private String mQualityExt;
// ************* sfarsit video



// ************ inceput camera

	public Camera mCamera;
	/**
	 * Cached parameters, refreshed from the camera in initializeCamera and snapFocusedPicture
	 * before being changed and written back.
	 */
	private Camera.Parameters mCameraParams;

// ************ sfarsit camera

// ************* inceput metode
	
	public	CameraRecorder(DRApp _app, Context _context, Handler _handler) {
		app = _app;
		mContext = _context;
		mHandler = _handler;
		settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		editor = settings.edit();
	}

// ************* inceput video	
	
	public void startVideoCapture(int noTitle) { // start video, cam open
		Helper.writeDebug("startVideoCapture: " + noTitle, app);
		// Folders are not ready: the method shows dialog 106, turns the video indicator off and
		// queues message 6.
		if(!Voyager.readyFolders) { // error creating folders, Card not ready
			Helper.showDialogBckgr(mContext, mHandler, 106, app, null);
			showVideoNotif(false, true);
		}
		else {
			if(noTitle == 1) { // Rulare noua
				// A new run restarts the segment sequence at 0, so the first file of the set gets
				// sequence 0.
				mVideoSetNr = app.mDbAdapter.getNextSetNr(2);
				mVideoSetSeq = 0;
				String cardPathPref = settings.getString("card_path", Voyager.cardPathPrefDef);
				// With subfolders, finished videos still go to the shared VIDEO_FOLDER, while the
				// temporary folder gets a per-set prefix from Helper.generateFolderName.
				if(settings.getBoolean("create_subfolder", Voyager.createSubfolderPrefDef)) {
					String folderNamePart = Helper.generateFolderName(mVideoSetNr);
					mCurrentVideoFolder = VIDEO_FOLDER;
					mCurrentVideoPath = cardPathPref + "/" + mCurrentVideoFolder;
					boolean videosNewdir = true;
					mCurrentTempVideoFolder = folderNamePart + "_" + TEMPVIDEO_FOLDER;
					mCurrentTempVideoPath = cardPathPref + "/" + mCurrentTempVideoFolder;
					File tempVideosFolder = new File(mCurrentTempVideoPath); 
					boolean tempVideosNewdir = tempVideosFolder.mkdir();
					// Only the temporary folder's mkdir result can fail this check. mkdir returns
					// false if the folder already exists or its parent is missing, and the run
					// then aborts before any recording.
					if(!(videosNewdir && tempVideosNewdir)) { // error creating folders, Card not ready
						Helper.showDialogBckgr(mContext, mHandler, 106, app, null);
						showVideoNotif(false, true);
						return;
					}
				}
				else {
					mCurrentVideoFolder = VIDEO_FOLDER;
					mCurrentTempVideoFolder = TEMPVIDEO_FOLDER;
					mCurrentVideoPath = cardPathPref + "/" + VIDEO_FOLDER;
					mCurrentTempVideoPath = cardPathPref + "/" + TEMPVIDEO_FOLDER;
				}
				// The analytics event records the video preferences in effect for this run.
				Map<String, String> flurryParams = new HashMap<String, String>();
				flurryParams.put("video_quality", settings.getString("video_quality", Voyager.videoQualityPrefDef));
				flurryParams.put("video_res", settings.getString("video_res", Voyager.videoResPrefDef));
				flurryParams.put("video_bitrate", settings.getString("video_bitrate", Voyager.videoBitratePrefDef));
				flurryParams.put("video_codec", settings.getString("video_codec", Voyager.videoCodecPrefDef));
				flurryParams.put("video_stability", settings.getString("video_stability", Voyager.videoStabilityPrefDef));
				flurryParams.put("video_length", settings.getString("video_length", Voyager.videoLengthPrefDef));
				flurryParams.put("video_sound2", settings.getString("video_sound2", Voyager.videoSoundPrefDef) + "");
				flurryParams.put("video_file_rescue", settings.getString("video_file_rescue", Voyager.videoFileRescuePrefDef));
				flurryParams.put("video_file_upload", settings.getString("video_file_upload", Voyager.videoFileUploadPrefDef));
				flurryParams.put("video_file_size", settings.getString("video_file_size", Voyager.videoFileSizePrefDef));
				FlurryAgent.onEvent("startVideoCapture", flurryParams);
			}
			Helper.writeDebug("startVideoCapture inVideo: " + mInVideo, app);
			// When a segment is already recording, a call only refreshes the screen text and the
			// notification.
			if(!mInVideo) { // Initialize video
				// On a configuration failure the recorder is released, which relocks the camera,
				// and the preview is restarted before the indicator is turned off.
				if(!initializeVideo()) {
					releaseMediaRecorder();
					initializeCamera(true);
					showVideoNotif(false, true);
					return;
				}
				// If start() fails, mInVideo stays false, so stopVideoRecording will ignore this
				// recorder until it is released or reset.
				try {
					mMediaRecorder.start();
				}
				catch (RuntimeException e) {
					Helper.writeDebug("could not start media recorder: " + e.getMessage(), app);
					showVideoNotif(false, true);
					return;
				}
				// The start time and the cleared GPS strings define this segment;
				// stopVideoRecording measures from here and reads whatever was appended since.
				mVideoStartTime = SystemClock.uptimeMillis();
				mElevSeq = "";
				mSpeedSeq = "";
				mLonSeq = "";
				mLatSeq = "";
				mTotalDiffUpdateVideoGps = 0;
				mLastUpdateVideoGps = 0;
				mHandler.sendMessage(mHandler.obtainMessage(3));
				// Message 2 is queued 2 s after the configured segment length; for example a
				// video_length of "300" gives 302000 ms. stopVideoRecording removes it, so it is
				// only delivered if no stop happens within that time.
				int videoLengthPref = Integer.valueOf(settings.getString("video_length", Voyager.videoLengthPrefDef));
				mHandler.sendMessageDelayed(mHandler.obtainMessage(2), (videoLengthPref + 2) * 1000);
				mInVideo = true;
			}
			if(noTitle == 1) {
				// With the "no" elevation display, the elevation text view shows a hint instead
				// while recording.
				if(settings.getString("screen_elev", Voyager.screenElevPrefDef).equals("no")) {
					Voyager.elevText.setText(R.string.notif_video_touch);
					Voyager.elevText.setTextSize(13);
				}
				Helper.showCenterToast(mContext, R.string.notif_video_start, app.bckgrMode);
			}
			showVideoNotif(true, false);
		}
	}

	/**
	 * Ends the run. mVideoSetSeq is set to LAST_SEQ before the stop so the final segment is judged
	 * as the last of the set. Then the recorder is released, the folder names are cleared and the
	 * preview is restarted.
	 */
	public void stopVideoCapture() {
		Helper.writeDebug("stopVideoCapture", app);
		mVideoSetSeq = LAST_SEQ;
		stopVideoRecording(RECORDING_STOPPEDBY_VIDEO);
		releaseMediaRecorder();
		mCurrentTempVideoFolder = "";
		mCurrentVideoFolder = "";
		initializeCamera(true);
		if(settings.getString("screen_elev", Voyager.screenElevPrefDef).equals("no")) {
			Voyager.elevText.setText("");
		}
		Helper.showCenterToast(mContext, R.string.notif_video_stop, app.bckgrMode);
	}

	/**
	 * Starts a photo series and returns true only if the first capture was started. A running
	 * video segment is stopped with the PHOTO reason first, so it is stored and the next stop
	 * knows a photo interrupted it. Later shots are paced by message 0.
	 */
	public boolean startPhotoCapture() { // start photo, cam open
		Helper.writeDebug("startPhotoCapture", app);
		boolean ret = false;
		
		if(!Voyager.readyFolders) { // error creating folders, Card not ready
			Helper.showDialogBckgr(mContext, mHandler, 106, app, null);
		}
		else {
			Map<String, String> flurryParams = new HashMap<String, String>();
			flurryParams.put("photo_res", settings.getString("photo_res", Voyager.photoResPrefDef));
			flurryParams.put("photo_freq", settings.getString("photo_freq", Voyager.photoFreqPrefDef));
			flurryParams.put("photo_focus", settings.getString("photo_focus", Voyager.photoFocusPrefDef));
			flurryParams.put("photo_thumbs", settings.getBoolean("photo_thumbs", Voyager.photoThumbsPrefDef)+"");
			flurryParams.put("photo_file_upload", settings.getString("photo_file_upload", Voyager.photoFileUploadPrefDef));
			flurryParams.put("photo_upload_roaming", settings.getBoolean("photo_upload_roaming", Voyager.photoUploadRoamingPrefDef)+"");
			flurryParams.put("photo_upload_gps", settings.getBoolean("photo_upload_gps", Voyager.photoUploadGpsPrefDef)+"");
			flurryParams.put("photo_upload_delete", settings.getBoolean("photo_upload_delete", Voyager.photoUploadDeletePrefDef)+"");
			FlurryAgent.onEvent("startPhotoCapture", flurryParams);
			// Each photo series gets a new set number (type 1) and its sequence restarts at 0.
			mPhotoSetNr = app.mDbAdapter.getNextSetNr(1);
			mPhotoSetSeq = 0;
			String cardPathPref = settings.getString("card_path", Voyager.cardPathPrefDef);
			if(settings.getBoolean("create_subfolder", Voyager.createSubfolderPrefDef)) {
				// Uses mkdirs here, but it still returns false for a folder that already exists,
				// which aborts the series with dialog 106.
				mCurrentPhotoFolder = Helper.generateFolderName(mPhotoSetNr) + "_" + PHOTO_FOLDER;
				mCurrentPhotoPath = cardPathPref + "/" + mCurrentPhotoFolder;
				File photosFolder = new File(mCurrentPhotoPath); 
				if(!photosFolder.mkdirs()) { // error creating folders, Card not ready
					Helper.showDialogBckgr(mContext, mHandler, 106, app, null);
					return ret;
				}
			}
			else {
				mCurrentPhotoFolder = PHOTO_FOLDER;
				mCurrentPhotoPath = cardPathPref + "/" + PHOTO_FOLDER;
			}
			stopVideoRecording(RECORDING_STOPPEDBY_PHOTO);
			releaseMediaRecorder();
			initializeCamera(true);
			// snapFocusedPicture returns false only if the camera is not open or rejects the
			// parameters; in that case no repeat message is queued.
			if(snapFocusedPicture()) {
				String photoFreq = settings.getString("photo_freq", Voyager.photoFreqPrefDef);
				// photo_freq is in seconds; for example "5" queues message 0 after 5000 ms.
				mHandler.sendMessageDelayed(mHandler.obtainMessage(0), Integer.valueOf(photoFreq) * 1000);
				Helper.showCenterToast(mContext, R.string.notif_photo_start, app.bckgrMode);
				ret = true; 
			}
		}
		return ret;
	}

	/**
	 * Marks the next photo as the last of the set by setting LAST_SEQ, takes that final photo and
	 * cancels pending message 0 so no further shots are scheduled.
	 */
	public void stopPhotoCapture() {
		Helper.writeDebug("stopPhotoCapture", app);
		mPhotoSetSeq = LAST_SEQ;
		stopVideoRecording(RECORDING_STOPPEDBY_PHOTO);
		releaseMediaRecorder();
		initializeCamera(true);
		snapFocusedPicture();
		mCapturePhoto = false;
		mHandler.removeMessages(0);
		mCurrentPhotoFolder = "";
		Helper.showCenterToast(mContext, R.string.notif_photo_stop, app.bckgrMode);
	}
	
	/**
	 * Configures mMediaRecorder in the order the MediaRecorder API requires: camera, audio source,
	 * video source, output format, frame rate, size, bitrate, encoders, output file, preview, max
	 * duration, then prepare. It returns false on any failure, and callers then release the
	 * recorder. Builds the segment file name and GPS flag as a side effect.
	 */
	private boolean initializeVideo() { // start video, cam open
		String videoLengthPref;
		String videoFn;
		try {
			// A recorder that was only reset is reused without recomputing quality. A new one runs
			// initializeVideoQuality, which also stops the preview and unlocks the camera for
			// recording.
			if(mMediaRecorder == null) {
				Helper.writeDebug("initialize MediaRecorder", app);
				try {
					mMediaRecorder = new MediaRecorder();
				}
				catch (RuntimeException e) {
					Helper.writeDebug("mediaRecorder initialization failed: " + e.getMessage(), app);
					Helper.showDialogBckgr(mContext, mHandler, 101, app, null);
					return false;
				}
				if(!initializeVideoQuality())  {
					Helper.writeDebug("initializeVideoQuality failed", app);
					return false;
				}
			}

			mMediaRecorder.setCamera(mCamera);

			// In background mode, sound follows app.micOn when app.micUsed is set and otherwise
			// the video_sound2 value "bg". In the foreground it always follows app.micOn. During a
			// call (DRApp.onCall) no audio source is set.
			String soundPref = settings.getString("video_sound2", Voyager.videoSoundPrefDef);
			boolean includeSound;
			boolean includeSoundBg;
			if(app.micUsed)
				includeSoundBg = app.micOn;
			else
				includeSoundBg = soundPref.equals("bg");
			if(app.bckgrMode)
				includeSound = includeSoundBg;
			else
				includeSound = app.micOn;
			Helper.writeDebug("initializeVideo microphone: " + soundPref + ", " + app.micUsed + ", " + app.micOn, app);
			if (!DRApp.onCall && includeSound) {
				mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
				if (Voyager.micImg != null)
					Voyager.micImg.setImageResource(R.drawable.mic_on);
				if(app.bckgrMode && app.mOverlayService != null)
					app.mOverlayService.showMic(true);
			}
			else {
				if (Voyager.micImg != null)
					Voyager.micImg.setImageResource(R.drawable.mic_off);
				if(app.bckgrMode && app.mOverlayService != null)
					app.mOverlayService.showMic(false);
			}
			mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			// A format value of 1 selects 3GP with ".3gp"; any other value gives MPEG-4 with
			// ".mp4".
			if(mQualityFormat == 1) {
				mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				mQualityExt = ".3gp";
			}
			else {
				mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				mQualityExt = ".mp4";
			}
			mMediaRecorder.setVideoFrameRate(mQualityFps);
			mMediaRecorder.setVideoSize(mQualityWidth, mQualityHeight);
			// The bitrate goes through a reflected method stored in DRApp: the encoding-bitrate
			// setter when present, otherwise a parameter string. If neither exists, no bitrate is
			// set.
			if(DRApp.mSetVideoEncodingBitRate != null)
				refSetVideoEncodingBitRate(mQualityBps);
			else if(DRApp.mSetParameters != null)
				refSetParameters("video-param-encoding-bitrate=" + mQualityBps);
			mMediaRecorder.setVideoEncoder(mQualityEncoder);
			// The audio encoder is set only under the same condition as the audio source, because
			// the recorder rejects an encoder without a source.
			if (!DRApp.onCall && includeSound) {
				if(DRApp.mCamProfileAvailable) {
					Helper.writeDebug("initializeVideo set audio encoder: " + app.mCamProfileHQ.getInt("audioCodec"), app);
					// Failures setting audio bitrate, channels or sample rate are logged and
					// ignored, and the profile's audio codec is still applied.
					if(DRApp.mSetAudioEncodingBitRate != null && DRApp.mSetAudioChannels != null && DRApp.mSetAudioSamplingRate != null) {
						try {
							refSetAudioEncodingBitRate(app.mCamProfileHQ.getInt("audioBitRate"));
							refSetAudioChannels(app.mCamProfileHQ.getInt("audioChannels"));
							refSetAudioSamplingRate(app.mCamProfileHQ.getInt("audioSampleRate"));
						}
						catch(Exception ame) {
							Helper.writeDebug("audio error: " + ame.toString() + " " + ame.getMessage(), app);
						}
					}
					mMediaRecorder.setAudioEncoder(app.mCamProfileHQ.getInt("audioCodec"));
				}
				else
					mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			}
		}
		catch(Exception e) {
			Helper.writeDebug("initializeVideo error: " + e.toString() + " " + e.getMessage(), app);
			Helper.showDialogBckgr(mContext, mHandler, 101, app, null);
			return false;
		}

		// The .srt file shares the segment's base name. stopVideoRecording later parses this
		// name's first 14 characters back into a start time.
		videoFn = Helper.generateFileName(mVideoSetNr, app.lat, app.lon); 
		mVideoFilename = videoFn + mQualityExt;
		mVideoSrtname = videoFn + ".srt";
		mVideoGps = ((app.lat == 0.0) && (app.lon == 0.0)) ? 0 : 1;
		mVideoFileWithPath = mCurrentTempVideoPath + "/" + mVideoFilename;
		// Segments are always written to the temporary folder path.
		mMediaRecorder.setOutputFile(mVideoFileWithPath);
		try {
			mMediaRecorder.setPreviewDisplay(app.surfHolder.getSurface()); 
		}
		catch(Exception qe) {
			Helper.writeDebug("setPreviewDisplay error: " + qe.getMessage(), app);
			Helper.showDialogBckgr(mContext, mHandler, 104, app, null);
			return false;
		}
		
		videoLengthPref = settings.getString("video_length", Voyager.videoLengthPrefDef);
		// The max duration is given in milliseconds; for example "600" gives 600000. Reaching it
		// fires videoInfoListener, which rolls over to the next segment.
		mMediaRecorder.setMaxDuration(Integer.valueOf(videoLengthPref) * 1000); // in milisec
		
		String debugEncoder = Helper.getArrValName(mContext, mQualityEncoder + "", R.array.video_codec, R.array.video_codec_vals);
		Helper.writeDebug(mQuality + " video file (" + mVideoRes + ", " + debugEncoder + ", " + mQualityFps + ", " + mQualityBps + ", " + videoLengthPref + "): " + mVideoFileWithPath, app);
		// The listeners are attached last and detached in stopVideoRecording before stop().
		mMediaRecorder.setOnErrorListener(videoErrorListener);
		mMediaRecorder.setOnInfoListener(videoInfoListener);
		try {
			mMediaRecorder.prepare();
		}
		catch (IOException e) {
			Helper.writeDebug("prepare failed for " + mVideoFileWithPath, app);
			return false;
		}
		catch(Exception qe) {
			Helper.writeDebug("prepare error: " + qe.getMessage(), app);
			return false;
		}
		return true;
	}

	/**
	 * Finishes the current segment and decides what it becomes. After a photo interruption, it
	 * reuses the row stored at that stop. Otherwise a segment of at least 2 s gets a new
	 * TEMPVIDEO_FILE row and optionally a subtitle file. It then starts an upload or a rescue,
	 * advances mVideoSetSeq and records this outcome for the next call.
	 */
	public void stopVideoRecording(int stoppedBy) {
		Helper.writeDebug("stopVideoRecording: " + stoppedBy + ", " + mInVideo + ", " + mMediaRecorder, app);
		if(!mInVideo || mMediaRecorder == null)
			return;
		
		// The listeners are removed first so the stop cannot call back into this method through
		// onError or onInfo.
		mMediaRecorder.setOnErrorListener(null);
		mMediaRecorder.setOnInfoListener(null);
		try {
			// An exception from stop() is only logged; the bookkeeping below still runs and
			// mInVideo is cleared.
			mMediaRecorder.stop();
		}
		catch(RuntimeException e) {
			Helper.writeDebug("mediaRecorder already stopped.", app);
		}
		mInVideo = false;
		mHandler.removeMessages(2);
		mHandler.removeMessages(3);
		
		// Only the RESCUE and ACCEL reasons request a rescue.
		boolean rescue = (stoppedBy == RECORDING_STOPPEDBY_RESCUE) || (stoppedBy == RECORDING_STOPPEDBY_ACCEL);
		// An upload code of 2 means the file may be uploaded now; this method checks no other
		// value.
		int uploadCode = Helper.uploadOK(VIDEO_FILE, mVideoFileWithPath, mVideoSetSeq, rescue, mContext);
		boolean uploadOK = false;
		long videoFileId = 0;

		// A VIDEO, RESCUE or ACCEL stop right after a PHOTO stop reuses the id stored at that
		// photo stop and adds no row. The upload starts only if this call's code is 2 and the
		// earlier code was not, so the same file is not uploaded twice.
		if(((stoppedBy == RECORDING_STOPPEDBY_VIDEO) ||
			(stoppedBy == RECORDING_STOPPEDBY_RESCUE) ||
			(stoppedBy == RECORDING_STOPPEDBY_ACCEL)) &&
			(previousRecordingStop == RECORDING_STOPPEDBY_PHOTO)) { // same video ended
			videoFileId = previousRecordingId;
			if((uploadCode == 2) && (previousRecordingUpload != 2))
				uploadOK = true;
		}
		else {
			// A max-duration stop takes the configured length. Any other stop measures elapsed
			// uptime, so a manual stop records the real length.
			if(stoppedBy == RECORDING_STOPPEDBY_MAXDURATION) {
				String videoLengthPref = settings.getString("video_length", Voyager.videoLengthPrefDef);
				mVideoLength = Integer.valueOf(videoLengthPref);
				Helper.writeDebug("max video duration reached: " + mVideoLength + " s", app);
			}
			else {
				long delta = SystemClock.uptimeMillis() - mVideoStartTime;
				// The division is integer division, so whole seconds are truncated: a delta of
				// 4750 ms gives 4 s.
				mVideoLength = (int) Math.floor(delta / 1000);
				Helper.writeDebug("video duration: " + delta + " ms, " + mVideoLength + " s", app);
			}
			// Segments shorter than 2 s get no row. The previous id is reused and neither upload
			// nor rescue starts.
			if (mVideoLength >= 2) {
				// Removes the trailing separator from each sequence. Only mLatSeq's length is
				// checked before all four are trimmed.
				if(mLatSeq.length() > 0) { // mai jos se face srt pentru subtitles
					mLatSeq = mLatSeq.substring(0, mLatSeq.length()-1);
					mLonSeq = mLonSeq.substring(0, mLonSeq.length()-1);
					mSpeedSeq = mSpeedSeq.substring(0, mSpeedSeq.length()-1);
					mElevSeq = mElevSeq.substring(0, mElevSeq.length()-1);
				}
				videoFileId = app.mDbAdapter.add(mVideoSetNr, mVideoRes, mVideoLength, TEMPVIDEO_FILE, mCurrentTempVideoPath, mVideoFilename, mDefaultVideoTitle, mVideoGps, uploadCode, mLatSeq, mLonSeq, mSpeedSeq, mElevSeq, 0);
				if(uploadCode == 2)
					uploadOK = true;
				// The subtitle file has one cue per second of video, or one per GPS sample when
				// more than one sample exists. Each cue shows the wall-clock time and, with
				// samples, speed, elevation and coordinates in the chosen unit.
				if (settings.getBoolean("ovrl_subtitles", Voyager.ovrlSubtitlesPrefDef)) {
					StringBuilder srtContents = new StringBuilder();
					String unitPref = settings.getString("unit", Voyager.unitPrefDef);
					String[] speedArr = mSpeedSeq.split(";");
					String[] elevArr = mElevSeq.split(";");
					String[] latArr = mLatSeq.split(";");
					String[] lonArr = mLonSeq.split(";");
					Calendar timeCal = Calendar.getInstance(); 
					String dateFormatPref = settings.getString("date_format", Voyager.dateFormatPrefDef);
					SimpleDateFormat sdf = new SimpleDateFormat(dateFormatPref + " HH:mm:ss", Locale.US);
					// Characters 0-13 of the generated name are read as year, month, day, hour,
					// minute and second. The month is decremented because Calendar months start at
					// 0.
					int yearCal = Integer.valueOf(mVideoSrtname.substring(0,4));
					int monthCal = Integer.valueOf(mVideoSrtname.substring(4,6)) - 1;
					int dayCal = Integer.valueOf(mVideoSrtname.substring(6,8));
					int hourCal = Integer.valueOf(mVideoSrtname.substring(8,10));
					int minCal = Integer.valueOf(mVideoSrtname.substring(10,12));
					int secCal = Integer.valueOf(mVideoSrtname.substring(12,14));
					timeCal.set(yearCal, monthCal, dayCal, hourCal, minCal, secCal);
					// loopEnd starts as the length in seconds. When speedArr has more than one
					// entry, it becomes the sample count on the first pass, so the cue count
					// follows the samples. An empty or single-value sequence splits into one
					// element and yields time-only cues.
					int loopEnd = mVideoLength;
					for(int i = 0;i<loopEnd;i++) {
						// Cue i spans second i to i+1. The clock is advanced before formatting, so
						// cue 1 shows the start time plus 1 s.
						String startTime = Helper.getFormattedSrtTime(i);
						String endTime = Helper.getFormattedSrtTime(i+1);
						srtContents.append("\n" + (i+1) + "\n" + startTime + " --> " + endTime);
						timeCal.add(Calendar.SECOND, 1);
						String timeVal = sdf.format(timeCal.getTime());
						if(speedArr.length > 1) {
							// with GPS data, one subtitle per recorded value
							loopEnd = speedArr.length;
							String speedVal = "---";
							if(speedArr[i].equals("-")) {
								speedVal = "---";
							}
							else
							if(unitPref.equals("m")) {
								speedVal = speedArr[i];
							}
							else {
								try {
									// Converts km/h to mph and rounds: "50" gives round(31.07) =
									// 31. A non-integer value keeps "---".
									speedVal = (Math.round(0.621371192d * Integer.parseInt(speedArr[i]))) + "";									
								}
								catch (NumberFormatException nfe) {		// ignore
								}
							}
							// The unit "m" gets km/h; any other unit preference gets mph.
							speedVal += (unitPref.equals("m") ? " km/h" : " mph");
							String elevVal = "---";
							if(elevArr[i].equals("-")) {
								elevVal = "---";
							}
							else {
								try {
									if(unitPref.equals("ft")) {
										// Converts metres to feet or yards: 100 gives 328 ft or
										// 109 yd. For "m" the stored value is shown as is, and a
										// parse failure keeps "---".
										elevVal = (Math.round(3.28 * Integer.parseInt(elevArr[i]))) + "";
									}
									else
									if(unitPref.equals("yd")) {
										elevVal = (Math.round(1.0936 * Integer.parseInt(elevArr[i]))) + "";
									}
									else {
										elevVal = elevArr[i];
									}
								}
								catch (NumberFormatException nfe) {		// ignore
								}
							}
							elevVal += " " + unitPref;
							// A coordinate stored as "0" is shown as "-".
							String latVal = latArr[i].equals("0") ? "-" : latArr[i];
							String latLabel = "lat: " + latVal;
							String lonVal = lonArr[i].equals("0") ? "-" : lonArr[i];
							String lonLabel = "lon: " + lonVal;
							String topLine = speedVal + "   " + timeVal + "   " + elevVal;
							// The latitude label is left-justified in a field as wide as the top
							// line minus the label's own length, then the longitude label follows.
							// For example, a 36-character top line and a 12-character label give a
							// 24-character field.
							int spaceDiff = topLine.length() - latLabel.length();
							String bottomLine = String.format(Locale.US, "%1$-"+spaceDiff+"s", latLabel) + lonLabel;
							srtContents.append("\n" + topLine + "\n" + bottomLine + "\n");
						}
						else {
							srtContents.append("\n" + timeVal + "\n");
						}
					}
					String srtFilePath = mCurrentTempVideoPath + "/" + mVideoSrtname;
					try {
						// Overwrites any existing file. A write failure is only logged, so the
						// segment row still exists without subtitles.
						FileWriter fw = new FileWriter(srtFilePath, false);
						fw.write(srtContents.toString());
						fw.flush();
						fw.close();
					}
					catch (IOException ioe) {
						Helper.writeDebug("could not create srt file: " + srtFilePath, app);
					}
				}
			}
			else { // too short, no new recording
				videoFileId = previousRecordingId;
				uploadOK = false;
				rescue = false;
			}
		}
		// An upload also carries the rescue flag and the video_upload_delete preference. Without
		// an upload, a rescue request moves the files through Helper.rescueLastFiles.
		if(uploadOK) { // upload OK, upload, optional rescue
			Helper.showDialogBckgr(mContext, mHandler, 7, null, null);
			new UploadThread(videoFileId, rescue, mCurrentVideoPath, mVideoFileWithPath, settings.getBoolean("video_upload_delete", Voyager.videoUploadDeletePrefDef), mContext, app, mHandler);
		}
		else
			if(rescue) { // rescue from TempVideos
				Helper.rescueLastFiles(videoFileId, mCurrentVideoPath, mContext, app, mHandler);
			}
		// end rescue and upload
		if(mVideoSetSeq != LAST_SEQ)
			mVideoSetSeq++;
		// These three values drive the after-photo branch above on the next call.
		previousRecordingStop = DRApp.onCall ? RECORDING_STOPPEDBY_CALL : stoppedBy; 
		previousRecordingId = videoFileId;
		previousRecordingUpload = uploadCode;
	}

	/**
	 * With release true, the recorder is discarded and the camera relocked, so initializeVideo
	 * builds a fresh one and recomputes quality. With false, reset() keeps the object for reuse. A
	 * pending photo is taken first, and pictCallback resumes video afterwards when mVideoOn is
	 * set.
	 */
	public void restartVideoCapture(boolean release) {
		Helper.writeDebug("restartVideoCapture: " + release, app);
		if(release) 
			releaseMediaRecorder();
		else
			if(mMediaRecorder != null)
				mMediaRecorder.reset();
		if(mCapturePhoto) {
			initializeCamera(true);
			snapFocusedPicture();
		}
		else
			startVideoCapture(2); // mode 2 -> no logging, no screen message
	}

	/**
	 * Reset must precede release. The camera is locked again afterwards so this process can use it
	 * for preview and photos after the recorder held it; a failed lock is only logged.
	 */
	public void releaseMediaRecorder() {
		Helper.writeDebug("releaseMediaRecorder", app);
		if (mMediaRecorder != null) {
			try {
				mMediaRecorder.reset();
				mMediaRecorder.release();
			}
			catch(RuntimeException e) {
				Helper.writeDebug("mediaRecorder already reset.", app);
			}
			mMediaRecorder = null;
		}
		if (mCamera != null) {
			try {
				Helper.writeDebug("camera lock", app);
				mCamera.lock();
			}
			catch (RuntimeException ce) {
				Helper.writeDebug("initializeVideo lock failed: " + ce.getMessage(), app);
			}
		}
	}

	/**
	 * Only acts while video is on: stops the segment with the given reason, which requests a
	 * rescue for RESCUE and ACCEL, then restarts with a new recorder.
	 */
	public void rescueVideo(int stoppedBy) {
		Helper.writeDebug("rescueVideo: " + stoppedBy, app);
		if(mVideoOn) {
			Helper.showCenterToast(mContext, R.string.notif_video_rescue, app.bckgrMode);
			stopVideoRecording(stoppedBy);
			restartVideoCapture(true);
		}
	}

	/**
	 * If the first open fails, the calling thread sleeps one second and retries once; a second
	 * failure returns false with mCamera still null.
	 */
	private boolean openCamera() {
		Helper.writeDebug("openCamera", app);
		try {
			mCamera = Camera.open();
		}
		catch (RuntimeException e) {
			Helper.writeDebug("waiting for camera open... ", app);
			try {
				Thread.sleep(1000);
			}
			catch (InterruptedException ie) {	// ignore
			}
			try {
				mCamera = Camera.open();
			}
			catch (RuntimeException re) {
				Helper.writeDebug("camera open failed: " + re.getMessage(), app);
				return false;
			}
		}
		return true;
	}

	/**
	 * With readyCam true, the camera is closed and reopened with fresh parameters; with false, an
	 * open camera is kept and only the preview restarts. It returns early with no camera while the
	 * preview size is unknown. On the first open, empty preferences trigger the picture-size and
	 * focus probes.
	 */
	public void initializeCamera(boolean readyCam) {
		Helper.writeDebug("initializeCamera " + readyCam, app);
		if(app.surfHolder == null)
			Helper.writeDebug("surfHolder null", app);
		else
			Helper.writeDebug("surfHolder OK", app);
		if(readyCam)
			releaseCamera();
		if(mCamera == null) {
			if((mSuppPreviewWidth == 0) || (mSuppPreviewHeight == 0)) { // wait for surfaceChanged to initialize sizes
				Helper.writeDebug("waiting for surfaceChanged...", app);
				return;
			}
			try {
				if(!openCamera()) {
					Helper.showDialogBckgr(mContext, mHandler, 102, null, null);
					return;
				}
				mCameraParams = mCamera.getParameters();
				// The probes write photo_res and photo_focus into the preferences, so they
				// normally run only until those values exist.
				if(settings.getString("photo_res", Voyager.photoResPrefDef).equals(""))
					buildPhotoResList();
				if(settings.getString("photo_focus", Voyager.photoFocusPrefDef).equals(""))
					buildPhotoFocusList();
				if(!mPreviewSizeComputed) {
					determinePreviewSize();
					mPreviewSizeComputed = true;
				}

				mCamera.setErrorCallback(errorCallback);
				mCameraParams.setPictureFormat(ImageFormat.JPEG);
				mPhotoRes = settings.getString("photo_res", Voyager.photoResPrefDef);
				// Parses "WxH": "1600x1200" gives width 1600 and height 1200.
				int index = mPhotoRes.indexOf('x');
				int photoWidth = Integer.parseInt(mPhotoRes.substring(0,index));
				int photoHeight = Integer.parseInt(mPhotoRes.substring(index+1));

				Helper.writeDebug("camera previewSize (" + mSuppPreviewWidth + "x" + mSuppPreviewHeight + ") pictureSize (" + photoWidth + "x" + photoHeight + ")", app);
				mCameraParams.setPreviewSize(mSuppPreviewWidth, mSuppPreviewHeight);
				mCameraParams.setPictureSize(photoWidth, photoHeight);
				mCameraParams.set("jpeg-quality", 90);
				mCamera.setParameters(mCameraParams);
			}
			catch(Exception e) {
				Helper.writeDebug("camera initialization error: " + e.getMessage(), app);
				Helper.showDialogBckgr(mContext, mHandler, 102, null, null);
				releaseCamera();
				return;
			}
		} // end mCamera == null
		// Without a surface the camera is released again, so it is never left open without a
		// preview.
		if(app.surfHolder != null) {
			try {
				Helper.writeDebug("starting preview", app);
				mCamera.setPreviewDisplay(app.surfHolder);
				mCamera.startPreview();
			}
			catch(Exception pe) {
				Helper.writeDebug("camera preview error: " + pe.getMessage(), app);
				Helper.showDialogBckgr(mContext, mHandler, 104, app, null);
				releaseCamera();
			}
		} // end surfHolder != null
		else
			releaseCamera();
	}

	/**
	 * Gives a pending takePicture one second to reach pictCallback, then clears the callbacks,
	 * stops the preview, releases the camera and nulls the reference so the next initializeCamera
	 * opens it again.
	 */
	public void releaseCamera() {
		Helper.writeDebug("releaseCamera", app);
		if (mCapturingPhoto) { // in rare cases waiting for pictCallback
			Helper.writeDebug("waiting for releaseCamera...", app);
			try {
				Thread.sleep(1000);
			}
			catch (InterruptedException ie) {	// ignore
			}
		}
		if (mCamera != null) {
			try {
				mCamera.setPreviewCallback(null);
				mCamera.setErrorCallback(null);
			}
			catch(RuntimeException e) {
			}
			Helper.writeDebug("stopPreview", app);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		
	}

	/**
	 * Stops everything with the NEUTRAL reason (0), cancels the photo messages 0 and 1, switches
	 * both modes off and, in background mode, posts notification 6 and turns the overlay lights
	 * off.
	 */
	public void stopVideoPhoto() {
		Helper.writeDebug("stopVideoPhoto", app);
		stopVideoRecording(0);
		releaseMediaRecorder();
		releaseCamera();
		mHandler.removeMessages(0);
		mHandler.removeMessages(1);
		app.videoTurnOn(false);
		app.photoTurnOn(false);
		if(app.bckgrMode) {
			app.notifyUser(6);
			if(app.mOverlayService != null) {
				app.mOverlayService.videoLightOn(false);
				app.mOverlayService.photoLightOn(false);
			}
		}
	}

// ****************************** snapPicture

	public void snapPicture() {
		Helper.writeDebug("snapPicture", app);
		if(mCamera != null) {
			try {
				Helper.writeDebug("photo focus OK", app);
				mPhotoFocusStarted = false;
				mCapturingPhoto = true;
				mCamera.takePicture(null, null, pictCallback);
			}
			catch(Exception pe) {
				Helper.writeDebug("snapPicture failed: " + pe.getMessage(), app);
				Helper.showDialogBckgr(mContext, mHandler, 103, app, null);
				initializeCamera(true);
				app.photoTurnOn(false);
				mHandler.removeMessages(0);
			}
		}
	}

	/**
	 * Applies the photo_focus preference and GPS tags to the camera, then either starts autofocus,
	 * with message 1 queued 2000 ms later, or shoots at once. Returns true once a focus or a shot
	 * has been started; returns false if the camera is not open or rejects the parameters.
	 */
	public boolean snapFocusedPicture() {
		boolean okCapture = false;
		Helper.writeDebug("snapFocusedPicture", app);
		if (mCamera == null)
			Helper.writeDebug("camera not initialized yet", app);
		else {
			mCameraParams = mCamera.getParameters();
			String photoFocusPref = settings.getString("photo_focus", Voyager.photoFocusPrefDef);
			// "auto" leaves the camera's current focus mode and only turns the flash off. The
			// scene modes below set no flash mode.
			if(photoFocusPref.equals("auto")) { // Auto
				mCameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			}
			else
			if(photoFocusPref.equals("edof")) { // EDOF
				mCameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_EDOF);
				mCameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			}
			else
			if(photoFocusPref.equals("fixed")) { // Fixed
				mCameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
				mCameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			}
			else
			if(photoFocusPref.equals("infinity")) { // Infinity
				mCameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
				mCameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			}
			else
			if(photoFocusPref.equals("steady")) { // Steady
				mCameraParams.setSceneMode(Camera.Parameters.SCENE_MODE_STEADYPHOTO);
			}
			else
			if(photoFocusPref.equals("action")) { // Action
				mCameraParams.setSceneMode(Camera.Parameters.SCENE_MODE_ACTION);
			}
			else
			if(photoFocusPref.equals("landscape")) { // Landscape
				mCameraParams.setSceneMode(Camera.Parameters.SCENE_MODE_LANDSCAPE);
			}
			else
			if(photoFocusPref.equals("sunset")) { // Sunset
				mCameraParams.setSceneMode(Camera.Parameters.SCENE_MODE_SUNSET);
			}
			else
			if(photoFocusPref.equals("night")) { // Night
				mCameraParams.setSceneMode(Camera.Parameters.SCENE_MODE_NIGHT);
			}
			String focusMode = mCameraParams.getFocusMode();
			Helper.writeDebug("focus mode: " + focusMode, app);
			// Autofocus is requested only in auto or macro mode, because other modes have nothing
			// to focus before the shot.
			boolean callAutoFocus = (focusMode != null) && (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) || focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO));
			try {
				// app.elev is a string; if it does not parse, the altitude tag is left unchanged.
				mCameraParams.setGpsAltitude(Double.parseDouble(app.elev));
			}
			catch(NumberFormatException nfe) {	// ignore
			}
			mCameraParams.setGpsLatitude(app.lat);
			mCameraParams.setGpsLongitude(app.lon);
			try {
				mCamera.setParameters(mCameraParams);
			}
			catch(RuntimeException ce) {
				Helper.writeDebug("camera setParameters failed: " + ce.getMessage(), app);
				return okCapture;
			}
			if(callAutoFocus) {
				try {
					mCamera.autoFocus(focusCallback);
					mHandler.sendMessageDelayed(mHandler.obtainMessage(1), 2000);
					mPhotoFocusStarted = true;
				}
				catch(Exception e) {
					Helper.writeDebug("autofocus failed: " + e.getMessage(), app);
					snapPicture();
				}
			}
			else
				snapPicture();
			okCapture = true;
		}
		return okCapture;
	}
	
	/**
	 * Builds the picture-size preference list, sorted by pixel count, and chooses a default. The
	 * default is the first supported size from a fixed candidate list, else the camera's first
	 * size. Without a reported list, a fixed set is used with 1600x1200 as the default. Stores
	 * values, display entries and the default.
	 */
	public void buildPhotoResList() { //toate rezolutiile
		Helper.writeDebug("buildPhotoResList", app);
		Map<String, String> flurryParams;
		String flurryEvent;
		String flurryParam = "";
		String photoResValuesS = "";
		String photoResEntriesS = "";

		SortedMap<Integer, String> photoResMap = new TreeMap<Integer, String>();
		List<Camera.Size> mCamSizesList = mCameraParams.getSupportedPictureSizes();
		if((mCamSizesList != null) && (mCamSizesList.size()>0)) {
			flurryEvent = "supportedPictureSize";
			for(int i = 0; i < mCamSizesList.size(); i++){
				Camera.Size csf = (Camera.Size) mCamSizesList.get(i);
				String sizeS = csf.width + "x" + csf.height;
				int sizeI = csf.width * csf.height;
				// The map is keyed by pixel count, so two sizes with the same count keep only the
				// later one.
				photoResMap.put(sizeI, sizeS);
				flurryParam += sizeS + ", ";
			}
			String[] candidateResVals = {"1600x1200", "1024x768", "1280x960", "2048x1536", "2592x1936", "2592x1944", "720x480", "640x480", "320x240"}; // standard res, experimental
			String candidateRes;
			for(int i = 0; i < candidateResVals.length; i++) {
				candidateRes = candidateResVals[i];
				int index = candidateRes.indexOf('x');
				int width = Integer.parseInt(candidateRes.substring(0,index));
				int height = Integer.parseInt(candidateRes.substring(index+1));
				for(Camera.Size csf : mCamSizesList) {
					if((csf.width == width) && (csf.height == height)) {
						Voyager.photoResPrefDef = candidateRes;
						break;
					}
				}
				// The outer loop stops as soon as Voyager.photoResPrefDef is non-empty, so a value
				// already present there is kept.
				if(!Voyager.photoResPrefDef.equals(""))
					break;
			}
			if(Voyager.photoResPrefDef.equals("")) {
				Camera.Size csf = (Camera.Size) mCamSizesList.get(0);
				Voyager.photoResPrefDef = "" + csf.width + "x" + csf.height;
			}
			flurryParam += "default: " + Voyager.photoResPrefDef;
		}
		else { // default
			photoResMap.put(320*240, "320x240"); // first experimental
			photoResMap.put(640*480, "640x480");
			photoResMap.put(720*480, "720x480");
			photoResMap.put(1024*768, "1024x768"); //standard XGA
			photoResMap.put(1280*960, "1280x960"); //standard
			photoResMap.put(1600*1200, "1600x1200"); //standard
			photoResMap.put(2048*1536, "2048x1536");
			Voyager.photoResPrefDef = "1600x1200"; //standard
			flurryEvent = "defaultPictureSize";
			flurryParam = Voyager.photoResPrefDef;
		}
		flurryParams = new HashMap<String, String>();
		flurryParams.put(Build.MODEL, flurryParam);
		FlurryAgent.onEvent(flurryEvent, flurryParams);

		Iterator<?> it = photoResMap.keySet().iterator();
		String oneRes;
		Object key;

		while (it.hasNext()) {
			key = it.next();
			oneRes = photoResMap.get(key).toString();
			photoResValuesS += oneRes + ";";
			// Entries show megapixels: 1600x1200 is 1920000 pixels, giving "1.9 MP"; 640x480 gives
			// "0.31 MP" because sizes under 1 MP keep two decimals.
			double sizeD = Double.parseDouble(key + "") / 1000000;
			DecimalFormat df;
			if(sizeD < 1)
				df = new DecimalFormat("#,###.##");
			else
				df = new DecimalFormat("#,###.#");
			photoResEntriesS += oneRes + " (" +  df.format(sizeD) + " MP);";
		}

		// Removes the trailing ';' after the last entry.
		photoResValuesS = photoResValuesS.substring(0, photoResValuesS.length() - 1);
		photoResEntriesS = photoResEntriesS.substring(0, photoResEntriesS.length() - 1);
		editor.putString("photo_res_vals", photoResValuesS);
		editor.putString("photo_res_entries", photoResEntriesS);
		editor.putString("photo_res", Voyager.photoResPrefDef);
		editor.commit();			
		Helper.writeDebug("default photo resolution: " + Voyager.photoResPrefDef,app);
	}

	/**
	 * Walks a fixed candidate order and keeps each supported mode. The photo list gets infinity,
	 * auto, edof, fixed and the five scene modes; the video list gets cont, infinity, edof and
	 * fixed. The first supported mode becomes the default only when Voyager's default is empty.
	 */
	public void buildPhotoFocusList() {
		Helper.writeDebug("buildPhotoFocusList", app);
		String photoFocusValuesS = "";
		String photoFocusEntriesS = "";
		String videoFocusValuesS = "";
		String videoFocusEntriesS = "";

		List<String> supportedSceneModes = mCameraParams.getSupportedSceneModes();
		List<String> supportedFocusModes = mCameraParams.getSupportedFocusModes();
		if(supportedSceneModes == null)
			Helper.writeDebug("supportedSceneModes null",app);
		if(supportedFocusModes == null)
			Helper.writeDebug("supportedFocusModes null",app);
		// If the camera reports neither scene nor focus modes, nothing is saved.
		if((supportedSceneModes == null) && (supportedFocusModes == null))
			return;
		String[] candidateFocusValues = {"cont", "infinity", "auto", "edof", "fixed", "steady", "action", "landscape", "sunset", "night"};
		for (int i=0; i<candidateFocusValues.length; i++) {
			if(candidateFocusValues[i].equals("cont")) { // continuous
				if(isSupported(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, supportedFocusModes)) {
					if(Voyager.videoFocusPrefDef.equals(""))
						Voyager.videoFocusPrefDef = candidateFocusValues[i];
					videoFocusValuesS += candidateFocusValues[i] + ";";
					videoFocusEntriesS += mContext.getText(R.string.focus_cont) + ";";
				}
				else
				if(app.sdkVersion >= 9) { // API Level 9
					if(Voyager.videoFocusPrefDef.equals(""))
						Voyager.videoFocusPrefDef = candidateFocusValues[i];
					videoFocusValuesS += candidateFocusValues[i] + ";";
					videoFocusEntriesS += mContext.getText(R.string.focus_cont) + ";";
				}
			}
			else
			if(candidateFocusValues[i].equals("infinity")) { // infinity
				if(isSupported(Camera.Parameters.FOCUS_MODE_INFINITY, supportedFocusModes)) {
					if(Voyager.photoFocusPrefDef.equals(""))
						Voyager.photoFocusPrefDef = candidateFocusValues[i];
					photoFocusValuesS += candidateFocusValues[i] + ";";
					photoFocusEntriesS += mContext.getText(R.string.focus_infinity) + ";";

					if(Voyager.videoFocusPrefDef.equals(""))
						Voyager.videoFocusPrefDef = candidateFocusValues[i];
					videoFocusValuesS += candidateFocusValues[i] + ";";
					videoFocusEntriesS += mContext.getText(R.string.focus_infinity) + ";";
				}
			}
			else
			if(candidateFocusValues[i].equals("auto")) { //auto
				if(isSupported(Camera.Parameters.FOCUS_MODE_AUTO, supportedFocusModes)) {
					if(Voyager.photoFocusPrefDef.equals(""))
						Voyager.photoFocusPrefDef = candidateFocusValues[i];
					photoFocusValuesS += candidateFocusValues[i] + ";";
					photoFocusEntriesS += mContext.getText(R.string.focus_auto) + ";";
				}
			}
			else
			if(candidateFocusValues[i].equals("edof")) { //edof
				if(isSupported(Camera.Parameters.FOCUS_MODE_EDOF, supportedFocusModes)) {
					if(Voyager.photoFocusPrefDef.equals(""))
						Voyager.photoFocusPrefDef = candidateFocusValues[i];
					photoFocusValuesS += candidateFocusValues[i] + ";";
					photoFocusEntriesS += mContext.getText(R.string.focus_edof) + ";";

					if(Voyager.videoFocusPrefDef.equals(""))
						Voyager.videoFocusPrefDef = candidateFocusValues[i];
					videoFocusValuesS += candidateFocusValues[i] + ";";
					videoFocusEntriesS += mContext.getText(R.string.focus_edof) + ";";
				}
			}
			else
			if(candidateFocusValues[i].equals("fixed")) { //fixed
				if(isSupported(Camera.Parameters.FOCUS_MODE_FIXED, supportedFocusModes)) {
					if(Voyager.photoFocusPrefDef.equals(""))
						Voyager.photoFocusPrefDef = candidateFocusValues[i];
					photoFocusValuesS += candidateFocusValues[i] + ";";
					photoFocusEntriesS += mContext.getText(R.string.focus_fixed) + ";";

					if(Voyager.videoFocusPrefDef.equals(""))
						Voyager.videoFocusPrefDef = candidateFocusValues[i];
					videoFocusValuesS += candidateFocusValues[i] + ";";
					videoFocusEntriesS += mContext.getText(R.string.focus_fixed) + ";";
				}
			}
			else
			if(candidateFocusValues[i].equals("steady")) { // steady
				if(isSupported(Camera.Parameters.SCENE_MODE_STEADYPHOTO, supportedSceneModes)) {
					if(Voyager.photoFocusPrefDef.equals(""))
						Voyager.photoFocusPrefDef = candidateFocusValues[i];
					photoFocusValuesS += candidateFocusValues[i] + ";";
					photoFocusEntriesS += mContext.getText(R.string.focus_steady) + ";";
				}
			}
			else
			if(candidateFocusValues[i].equals("action")) { // action
				if(isSupported(Camera.Parameters.SCENE_MODE_ACTION, supportedSceneModes)) {
					if(Voyager.photoFocusPrefDef.equals(""))
						Voyager.photoFocusPrefDef = candidateFocusValues[i];
					photoFocusValuesS += candidateFocusValues[i] + ";";
					photoFocusEntriesS += mContext.getText(R.string.focus_action) + ";";
				}
			}
			else
			if(candidateFocusValues[i].equals("landscape")) { // landscape
				if(isSupported(Camera.Parameters.SCENE_MODE_LANDSCAPE, supportedSceneModes)) {
					if(Voyager.photoFocusPrefDef.equals(""))
						Voyager.photoFocusPrefDef = candidateFocusValues[i];
					photoFocusValuesS += candidateFocusValues[i] + ";";
					photoFocusEntriesS += mContext.getText(R.string.focus_landscape) + ";";
				}
			}
			else
			if(candidateFocusValues[i].equals("sunset")) { // sunset
				if(isSupported(Camera.Parameters.SCENE_MODE_SUNSET, supportedSceneModes)) {
					if(Voyager.photoFocusPrefDef.equals(""))
						Voyager.photoFocusPrefDef = candidateFocusValues[i];
					photoFocusValuesS += candidateFocusValues[i] + ";";
					photoFocusEntriesS += mContext.getText(R.string.focus_sunset) + ";";
				}
			}
			else
			if(candidateFocusValues[i].equals("night")) { // night
				if(isSupported(Camera.Parameters.SCENE_MODE_NIGHT, supportedSceneModes)) {
					if(Voyager.photoFocusPrefDef.equals(""))
						Voyager.photoFocusPrefDef = candidateFocusValues[i];
					photoFocusValuesS += candidateFocusValues[i] + ";";
					photoFocusEntriesS += mContext.getText(R.string.focus_night) + ";";
				}
			}
		}
		// Without any photo mode, the method returns before saving either list, so the video list
		// is not saved either.
		if(photoFocusValuesS.equals("")) {
			Helper.writeDebug("no supported focus/scene modes",app);
			return;
		}
		photoFocusValuesS = photoFocusValuesS.substring(0, photoFocusValuesS.length() - 1);
		photoFocusEntriesS = photoFocusEntriesS.substring(0, photoFocusEntriesS.length() - 1);
		Helper.writeDebug("supported photo focus/scene: " + photoFocusValuesS,app);
		editor.putString("photo_focus_vals", photoFocusValuesS);
		editor.putString("photo_focus_entries", photoFocusEntriesS);
		editor.putString("photo_focus", Voyager.photoFocusPrefDef);
		editor.commit();			
		Helper.writeDebug("default photo focus: " + Voyager.photoFocusPrefDef,app);

		if(videoFocusValuesS.length() > 0) {
			videoFocusValuesS = videoFocusValuesS.substring(0, videoFocusValuesS.length() - 1);
			videoFocusEntriesS = videoFocusEntriesS.substring(0, videoFocusEntriesS.length() - 1);
		}
		Helper.writeDebug("supported video focus: " + videoFocusValuesS,app);
		editor.putString("video_focus_vals", videoFocusValuesS);
		editor.putString("video_focus_entries", videoFocusEntriesS);
		editor.putString("video_focus", Voyager.videoFocusPrefDef);
		editor.commit();			
		Helper.writeDebug("default video focus: " + Voyager.videoFocusPrefDef,app);
	}

	/**
	 * Replaces the surface-derived preview size with the closest supported one. It falls back to
	 * 640x480 when none is found or the query throws, for example on a null list or an empty one
	 * whose substring fails. It reports the result as an analytics event.
	 */
	public void determinePreviewSize() {
		Helper.writeDebug("determinePreviewSize", app);
		// determine preview size
		String flurryEvent = "";
		String flurryParam = "";
		int defPreviewWidth = 640;
		int defPreviewHeight = 480;
		try {
			List<Camera.Size> mCamSizesList = mCameraParams.getSupportedPreviewSizes();
			flurryEvent = "supportedPreviewSize";
			for(int i = 0; i < mCamSizesList.size(); i++){
				Camera.Size cs = (Camera.Size) mCamSizesList.get(i);
				flurryParam += cs.width + "x" + cs.height + ", ";
			}
			Helper.writeDebug("supported preview sizes: " + flurryParam.substring(0, flurryParam.length()-2),app);
			Camera.Size optimalSize = getOptimalPreviewSize(mCamSizesList, mSuppPreviewWidth, mSuppPreviewHeight);
			if(optimalSize != null) {
				mSuppPreviewWidth = optimalSize.width;
				mSuppPreviewHeight = optimalSize.height;
			}
			else {
				Helper.writeDebug("optimal preview size not found, using default",app);
				mSuppPreviewWidth = defPreviewWidth;
				mSuppPreviewHeight = defPreviewHeight;
			}
			flurryParam += "optimal: " + mSuppPreviewWidth + "x" + mSuppPreviewHeight;
		}
		catch(Exception e) {
			Helper.writeDebug("getSupportedPreviewSizes failed: " + e.getMessage(), app);
			mSuppPreviewWidth = defPreviewWidth; //standard preview size
			mSuppPreviewHeight = defPreviewHeight; //standard preview size
		}
		if(flurryEvent.length() == 0) {
			flurryEvent = "defaultPreviewSize";
			flurryParam = "" + defPreviewWidth + "x" + defPreviewHeight;
		}
		Map<String, String> flurryParams = null;
		flurryParams = new HashMap<String, String>();
		flurryParams.put(Build.MODEL, flurryParam);
		FlurryAgent.onEvent(flurryEvent, flurryParams);
	}

	/**
	 * Returns null for a null list. Otherwise it chooses the size whose height is nearest h among
	 * sizes within 0.1 of the w/h aspect ratio, or nearest h over all sizes if none match. For
	 * 800x480 the target is 1.667, so 640x480 (1.333) is skipped and 800x480 wins with a
	 * difference of 0.
	 */
	public Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
		if(sizes == null) return null;
		final double ASPECT_TOLERANCE = 0.1;
		double targetRatio = (double) w / h;
		double minDiff = Double.MAX_VALUE;
		Camera.Size optimalSize = null;
		double ratio;
		DecimalFormat df = new DecimalFormat("#,###.##");
		Helper.writeDebug("getOptimalPreviewSize: " + w + "x" + h + ", " + df.format(targetRatio),app);
		String debugSizes = "";
		for (Camera.Size size : sizes) {
			ratio = (double) size.width / size.height;
			debugSizes += size.width + "x" + size.height + " (" + df.format(ratio) + "), ";
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
			if (Math.abs(size.height - h) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - h);
			}
		}
		debugSizes = debugSizes.substring(0,debugSizes.length()-2);
		Helper.writeDebug("previewSizes: " + debugSizes,app);
		if (optimalSize == null) {
			Helper.writeDebug("getOptimalPreviewSize: no preview size matches the aspect ratio",app);
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				if (Math.abs(size.height - h) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - h);
				}
			}
		}
		Helper.writeDebug(String.format("getOptimalPreviewSize: %sx%s", optimalSize.width, optimalSize.height),app);
		return optimalSize;
	}

	/**
	 * Uses the high-quality camera profile's frame size when profiles exist, else 640x480.
	 */
	public void getDefVideoRes() {
		Helper.writeDebug("getDefVideoRes",app);
		if(DRApp.mCamProfileAvailable) {
			Voyager.videoResPrefDef = app.mCamProfileHQ.getInt("videoFrameWidth") + "x" + app.mCamProfileHQ.getInt("videoFrameHeight");
			Helper.writeDebug("video res (profile): " + Voyager.videoResPrefDef,app);
			Map<String, String> flurryParams = new HashMap<String, String>();
			flurryParams.put(Build.MODEL, Voyager.videoResPrefDef);
			FlurryAgent.onEvent("getDefVideoRes", flurryParams);
		}
		else {
			Voyager.videoResPrefDef = "640x480";
			Helper.writeDebug("video res (default): " + Voyager.videoResPrefDef,app);
		}
	}
	
	/**
	 * Uses the high-quality profile's file format when profiles exist, else "2".
	 */
	public void getDefVideoFormat() {
		Helper.writeDebug("getDefVideoFormat",app);
		if(DRApp.mCamProfileAvailable) {
			Voyager.videoFormatPrefDef = app.mCamProfileHQ.getInt("fileFormat") + "";
			String debugFormat = Helper.getArrValName(mContext, Voyager.videoFormatPrefDef, R.array.video_format, R.array.video_format_vals);
			Helper.writeDebug("video format (profile): " + debugFormat,app);
			Map<String, String> flurryParams = new HashMap<String, String>();
			flurryParams.put(Build.MODEL, Voyager.videoFormatPrefDef);
			FlurryAgent.onEvent("getDefVideoFormat", flurryParams);
		}
		else {
			Voyager.videoFormatPrefDef = "2";
			Helper.writeDebug("video format (default): " + Voyager.videoFormatPrefDef,app);
		}
	}
	
	/**
	 * Uses the high-quality profile's codec when profiles exist. Otherwise it prepares a test
	 * 640x480 MPEG-4 recording to a scratch file for each codec in array order and keeps the first
	 * that prepares. If the recorder cannot be created, it takes the first array value, and "2" if
	 * the result is still empty.
	 */
	public void getDefVideoCodec() {
		Helper.writeDebug("getDefVideoCodec",app);
		if(DRApp.mCamProfileAvailable) {
			Voyager.videoCodecPrefDef = app.mCamProfileHQ.getInt("videoCodec") + "";
			String debugCodec = Helper.getArrValName(mContext, Voyager.videoCodecPrefDef, R.array.video_codec, R.array.video_codec_vals);
			Helper.writeDebug("video codec (profile): " + debugCodec,app);
		}
		else {
			String[] codecArr = mContext.getResources().getStringArray(R.array.video_codec);
			String[] codecValArr = mContext.getResources().getStringArray(R.array.video_codec_vals);
			MediaRecorder mediaRecorder = null;
			String dummyFile = Environment.getExternalStorageDirectory().toString() + "/.taldevio.tmp";
			try {
				mediaRecorder = new MediaRecorder();
				for(int i=0; i<codecArr.length; i++) {
					try {
						mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
						mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
						mediaRecorder.setVideoSize(640, 480);
						mediaRecorder.setVideoEncoder(Integer.parseInt(codecValArr[i]));
						mediaRecorder.setPreviewDisplay(app.surfHolder.getSurface()); 
						mediaRecorder.setOutputFile(dummyFile);
						mediaRecorder.prepare();
					}
					catch(Exception e) {
						Helper.writeDebug("video codec initialization error with " + codecArr[i] + ": " + e.getMessage(), app);
						// A failed configuration leaves the recorder in an error state, so it is
						// reset before the next codec is tried.
						mediaRecorder.reset();
						continue;
					}
					mediaRecorder.reset();
					Voyager.videoCodecPrefDef = codecValArr[i];
					break;
				}
				mediaRecorder.release();
			}
			catch (RuntimeException e) {
				Helper.writeDebug("mediaRecorder initialization failed: " + e.getMessage(), app);
				Voyager.videoCodecPrefDef = codecValArr[0];
			}
			String debugCodec = Helper.getArrValName(mContext, Voyager.videoCodecPrefDef, R.array.video_codec, R.array.video_codec_vals);
			Helper.writeDebug("video codec (experiment): " + debugCodec,app);
			if(Voyager.videoCodecPrefDef.equals("")) {
				Voyager.videoCodecPrefDef = "2";
				Helper.writeDebug("video codec (default): " + Voyager.videoCodecPrefDef,app);
			}
			File f = new File(dummyFile);
			f.delete();
		}
		Map<String, String> flurryParams = new HashMap<String, String>();
		flurryParams.put(Build.MODEL, Voyager.videoCodecPrefDef);
		FlurryAgent.onEvent("getDefVideoCodec", flurryParams);
	}

	/**
	 * Turning on sets the app flag and, in background mode, notification 5 and the overlay light.
	 * Turning off clears them with notification 6, and with sound true also queues message 6.
	 */
	public void showVideoNotif(boolean v_on, boolean sound) {
		Helper.writeDebug("showVideoNotif: " + v_on, app);
		if(v_on) {
			app.videoTurnOn(true);
			if(app.bckgrMode) {
				app.notifyUser(5);
				if(app.mOverlayService != null) {
					app.mOverlayService.videoLightOn(true);
				}
			}
		}
		else {
			app.videoTurnOn(false);
			if(app.bckgrMode) {
				app.notifyUser(6);
				if(app.mOverlayService != null) {
					app.mOverlayService.videoLightOn(false);
				}
			}
			if(sound) { // ready for video but no sound
				mHandler.sendMessage(mHandler.obtainMessage(6));
			}
		}
	}

// *************************** end video-photo

// *************** listeners
	
	private final Camera.PictureCallback pictCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			Helper.writeDebug("onPictureTaken", app);
			FileOutputStream outStream;
			int photoGps;
			String photoFilename;
			String photoFileWithPath;
			long photoFileId;
			int photoThumbId;
			int uploadCode;
			// Cleared first so a releaseCamera triggered below does not wait.
			mCapturingPhoto = false;
			try {
				photoFilename = Helper.generateFileName(mPhotoSetNr, app.lat, app.lon) + ".jpg"; 
				photoGps = ((app.lat == 0.0) && (app.lon == 0.0)) ? 0 : 1;
				photoFileWithPath = mCurrentPhotoPath + "/" + photoFilename;
				outStream = new FileOutputStream(photoFileWithPath);
				if (outStream != null) {
					try {
						outStream.write(data);
						outStream.close();
					}
					catch(NullPointerException e) {
					}
				}
				Helper.writeDebug("photo taken: " + photoFileWithPath, app);
				// thumbnails
				photoThumbId = 0;
				if(settings.getBoolean("photo_thumbs", Voyager.photoThumbsPrefDef)) {
					String insertParam;
					Uri thumbUri;
					String[] projection;
					String selection;
					Cursor cursor;
					try {
						insertParam = MediaStore.Images.Media.insertImage(app.contentRes, photoFileWithPath, "title1", "TaldeVio");
						if(insertParam != null) {
							// insertImage returns a content URI string whose last path segment is
							// the image id.
							int imgId = Integer.parseInt(insertParam.substring(insertParam.lastIndexOf("/")+1));
							thumbUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
							projection = new String[]{
								MediaStore.Images.Thumbnails._ID,
								MediaStore.Images.Thumbnails.IMAGE_ID,
								MediaStore.Images.Thumbnails.KIND};
							// Kind 1 is MediaStore's mini thumbnail kind; only the first matching
							// thumbnail id is kept, else 0.
							selection  = "kind = 1 AND image_id = " + imgId;
							cursor  = app.contentRes.query(thumbUri, projection, selection, null, null);
							if (cursor.moveToFirst()) {
								photoThumbId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Thumbnails._ID));
							}
						}
					}
					catch(NullPointerException e) {
						Helper.writeDebug("NullPointerException: " + e.getMessage(), app);
					}
					catch(IllegalArgumentException iae) {
						Helper.writeDebug("IllegalArgumentException: " + iae.getMessage(), app);
					}
					catch(OutOfMemoryError e) {
						Helper.writeDebug("OutOfMemoryError (thumbnails) for file: " + photoFileWithPath, app);
					}
					catch(Exception e) {
						Helper.writeDebug("Exception: " + e.getMessage(), app);
					}
				}
				// end thumbnails
				
				uploadCode = Helper.uploadOK(PHOTO_FILE, photoFileWithPath, mPhotoSetSeq, false, mContext);
				photoFileId = app.mDbAdapter.add(mPhotoSetNr, mPhotoRes, 0, PHOTO_FILE, mCurrentPhotoPath, photoFilename, "", photoGps, uploadCode, "", "", "", app.elev, photoThumbId);
				if(uploadCode == 2) { // upload OK
					mHandler.sendMessage(mHandler.obtainMessage(7));
					new UploadThread(photoFileId, false, "", photoFileWithPath, settings.getBoolean("photo_upload_delete", Voyager.photoUploadDeletePrefDef), mContext, app, mHandler);
				}
				if(settings.getBoolean("location", Voyager.locationPrefDef)) { // record location only
					new LocationThread(mContext, photoFileId, photoFilename);
				}
				// Counts photos within the set until LAST_SEQ marks the final one.
				if(mPhotoSetSeq != LAST_SEQ)
					mPhotoSetSeq++;
			}
			catch(FileNotFoundException e) {
				Helper.writeDebug("photo file exception: " + e.getMessage(), app);
			}
			catch(IOException e) {
				Helper.writeDebug("photo IO exception: " + e.getMessage(), app);
			}
			// With video on, a fresh app start begins a full new run (1); otherwise only a segment
			// is restarted (2). Without video, initializeCamera(false) restarts the preview on the
			// same camera.
			if(mVideoOn) {
				if(app.newAppStart)
					startVideoCapture(1);
				else
					startVideoCapture(2);
			}
			else
				initializeCamera(false);
			app.newAppStart = false;
			mCapturePhoto = false;
		}
	};

	/**
	 * Takes the picture even when focusing failed, as long as the focus is still pending;
	 * snapPicture clears the flag so repeated callbacks are ignored.
	 */
	public Camera.AutoFocusCallback focusCallback = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera)	{
			Helper.writeDebug("onAutoFocus", app);
			if(mPhotoFocusStarted) {
				Helper.writeDebug("focused photo", app);
				snapPicture();
			}
		}
	};

	/**
	 * Only the unknown and server-died errors are handled: a toast is shown and the camera is
	 * fully reopened.
	 */
	private final Camera.ErrorCallback errorCallback = new Camera.ErrorCallback() {
		public void onError(int error, Camera camera) {
			Helper.writeDebug("camera onError: " + error, app);
			if((error == Camera.CAMERA_ERROR_UNKNOWN) || (error == Camera.CAMERA_ERROR_SERVER_DIED)) {
				Toast.makeText(mContext, R.string.camera_err, Toast.LENGTH_LONG).show();
				initializeCamera(true);
			}
		}
	};

	/**
	 * On max duration, the retry allowance is restored, the segment is stopped and the next one
	 * started. The video_stability value "max" builds a new recorder each time; anything else
	 * resets and reuses the current one.
	 */
	private final MediaRecorder.OnInfoListener videoInfoListener = new MediaRecorder.OnInfoListener() {
		public void onInfo(MediaRecorder mr, int what, int extra) {
			boolean reinit;
			switch(what) {
			case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
					Helper.writeDebug("mediaRecorder onInfo: " + what + ", " + extra, app);
					mRetryOnError = true;
					stopVideoRecording(RECORDING_STOPPEDBY_MAXDURATION);
					reinit = settings.getString("video_stability", Voyager.videoStabilityPrefDef).equals("max");
					restartVideoCapture(reinit);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Stops the segment with the NEUTRAL reason. On low memory, or on an error after a retry, it
	 * gives up: it releases, restores the preview, switches video off and reports an analytics
	 * error. Otherwise it sleeps one second on the callback thread and restarts with a fresh
	 * recorder, allowing only one retry.
	 */
	private final MediaRecorder.OnErrorListener videoErrorListener = new MediaRecorder.OnErrorListener() {
		public void onError(MediaRecorder mr, int what, int extra) {
			Helper.writeDebug("mediaRecorder onError: " + what + ", " + extra, app);
			stopVideoRecording(RECORDING_STOPPEDBY_NEUTRAL);
			ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(mi);
			if(mi.lowMemory || !mRetryOnError) { // give up on low memory or second error
				mRetryOnError = true;
				releaseMediaRecorder();
				initializeCamera(true);
				showVideoNotif(false, true);
				mHandler.sendMessage(mHandler.obtainMessage(6));
				String un = settings.getString("taldevio_username", "");
				String quality = settings.getString("video_quality", Voyager.videoQualityPrefDef);
				String codec = settings.getString("video_codec", Voyager.videoCodecPrefDef);
				String s = app.bckgrMode ? "_backgr" : "";
				String log = un + "_" + quality + "_" + codec + "_" + mVideoRes + s + "_" + mVideoLength + "_" + mi.availMem + "_" + mi.lowMemory + "_" + what + "_" + extra;
				FlurryAgent.onError("videoErrorListener", log, Build.MODEL);
			}
			else { // first error, retry
				Helper.writeDebug("first error, trying to recover...", app);
				try {
					Thread.sleep(1000);
				}
				catch (InterruptedException ie) {
				}
				restartVideoCapture(true);
				mRetryOnError = false;
			}
		}
	};

// *************** end listeners
	
// **************** inceput helper methods

	private static boolean isSupported(String value, List<String> supported) {
        // A null list, such as a camera that reports no modes, counts as unsupported.
        final boolean isSupported = supported == null ? false : supported.indexOf(value) >= 0;
        Helper.writeDebug(value + " supported: " + isSupported,null);
        return isSupported;
    }
	
	/**
	 * Calls the reflected method stored in DRApp, so callers must check that field for null first.
	 * An exception thrown inside the call is unwrapped and rethrown unchecked; an access failure
	 * is only logged.
	 */
	private void refSetDisplayOrientation(int value) {
	    Helper.writeDebug("refSetDisplayOrientation: " + value,app);
		Object[] valueList = new Object[1];
		valueList[0] = Integer.valueOf(value);
		try {
			DRApp.mSetDisplayOrientation.invoke(mCamera, valueList);
		}
		catch (InvocationTargetException ite) {
			// the invoked method threw an exception, pass it through
			Throwable cause = ite.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			else if (cause instanceof Error) {
				throw (Error) cause;
			}
			else {
				throw new RuntimeException(ite);
			}
		}
		catch (IllegalAccessException ie) {
			Helper.writeDebug("mSetDisplayOrientation error: " + ie.getMessage(),app);
		}
	}

	/**
	 * Same pattern for the video bitrate in bits per second; initializeVideo catches what it
	 * rethrows and aborts the configuration.
	 */
	private void refSetVideoEncodingBitRate(int value) {
	    Helper.writeDebug("refSetVideoEncodingBitRate: " + value,app);
		Object[] valueList = new Object[1];
		valueList[0] = Integer.valueOf(value);
		try {
			DRApp.mSetVideoEncodingBitRate.invoke(mMediaRecorder, valueList);
		}
		catch (InvocationTargetException ite) {
			// the invoked method threw an exception, pass it through
			Throwable cause = ite.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			else if (cause instanceof Error) {
				throw (Error) cause;
			}
			else {
				throw new RuntimeException(ite);
			}
		}
		catch (IllegalAccessException ie) {
			Helper.writeDebug("refSetVideoEncodingBitRate error: " + ie.getMessage(),app);
		}
	}

	/**
	 * Same pattern for the audio bitrate; initializeVideo catches its exceptions and keeps going.
	 */
	private void refSetAudioEncodingBitRate(int value) {
	    Helper.writeDebug("refSetAudioEncodingBitRate: " + value,app);
		Object[] valueList = new Object[1];
		valueList[0] = Integer.valueOf(value);
		try {
			DRApp.mSetAudioEncodingBitRate.invoke(mMediaRecorder, valueList);
		}
		catch (InvocationTargetException ite) {
			// the invoked method threw an exception, pass it through
			Throwable cause = ite.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			else if (cause instanceof Error) {
				throw (Error) cause;
			}
			else {
				throw new RuntimeException(ite);
			}
		}
		catch (IllegalAccessException ie) {
			Helper.writeDebug("refSetAudioEncodingBitRate error: " + ie.getMessage(),app);
		}
	}

	/**
	 * Same pattern for the audio channel count.
	 */
	private void refSetAudioChannels(int value) {
	    Helper.writeDebug("refSetAudioChannels: " + value,app);
		Object[] valueList = new Object[1];
		valueList[0] = Integer.valueOf(value);
		try {
			DRApp.mSetAudioChannels.invoke(mMediaRecorder, valueList);
		}
		catch (InvocationTargetException ite) {
			// the invoked method threw an exception, pass it through
			Throwable cause = ite.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			else if (cause instanceof Error) {
				throw (Error) cause;
			}
			else {
				throw new RuntimeException(ite);
			}
		}
		catch (IllegalAccessException ie) {
			Helper.writeDebug("refSetAudioChannels error: " + ie.getMessage(),app);
		}
	}

	/**
	 * Same pattern for the audio sampling rate in Hz.
	 */
	private void refSetAudioSamplingRate(int value) {
	    Helper.writeDebug("refSetAudioSamplingRate: " + value,app);
		Object[] valueList = new Object[1];
		valueList[0] = Integer.valueOf(value);
		try {
			DRApp.mSetAudioSamplingRate.invoke(mMediaRecorder, valueList);
		}
		catch (InvocationTargetException ite) {
			// the invoked method threw an exception, pass it through
			Throwable cause = ite.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			else if (cause instanceof Error) {
				throw (Error) cause;
			}
			else {
				throw new RuntimeException(ite);
			}
		}
		catch (IllegalAccessException ie) {
			Helper.writeDebug("refSetAudioSamplingRate error: " + ie.getMessage(),app);
		}
	}

	/**
	 * Passes a key=value parameter string, for example "video-param-encoding-bitrate=2000000",
	 * through the reflected method; same error handling as above.
	 */
	private void refSetParameters(String value) {
		Object[] valueList = new Object[1];
		valueList[0] = value;
		try {
			DRApp.mSetParameters.invoke(mMediaRecorder, valueList);
		}
		catch (InvocationTargetException ite) {
			// the invoked method threw an exception, pass it through
			Throwable cause = ite.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			else if (cause instanceof Error) {
				throw (Error) cause;
			}
			else {
				throw new RuntimeException(ite);
			}
		}
		catch (IllegalAccessException ie) {
			Helper.writeDebug("refSetParameters error: " + ie.getMessage(),app);
		}
	}

	/**
	 * Picks format, codec, size, frame rate and bitrate. A video_quality of 0 uses the low-quality
	 * profile and 1 the high-quality one; other values, or no profiles, give custom values from
	 * preferences. It then prepares the camera for recording and unlocks it. Returns false only if
	 * the camera cannot be opened.
	 */
	private boolean initializeVideoQuality() throws Exception {
		Helper.writeDebug("initializeVideoQuality",app);
		int fpsHQ = 0, fpsLQ = 0;
		int bpsHQ = 0, bpsLQ = 0;
		if(app.mCamProfileHQ != null) {
			fpsHQ = app.mCamProfileHQ.getInt("videoFrameRate");
			bpsHQ = app.mCamProfileHQ.getInt("videoBitRate");
		}
		if(app.mCamProfileLQ != null) {
			fpsLQ = app.mCamProfileLQ.getInt("videoFrameRate");
			bpsLQ = app.mCamProfileLQ.getInt("videoBitRate");
		}
		// A non-numeric preference throws here; the exception propagates to initializeVideo, which
		// shows dialog 101.
		int videoQualityPref = Integer.parseInt(settings.getString("video_quality", Voyager.videoQualityPrefDef));
		if(!DRApp.mCamProfileAvailable)
			videoQualityPref = -1;
		switch(videoQualityPref) {
		case 0: // low quality profile
			mQuality = "LQ";
			mQualityFps = fpsLQ;
			mQualityBps = bpsLQ;
			mQualityFormat = app.mCamProfileLQ.getInt("fileFormat");
			mQualityEncoder = app.mCamProfileLQ.getInt("videoCodec");
			mQualityWidth = app.mCamProfileLQ.getInt("videoFrameWidth");
			mQualityHeight = app.mCamProfileLQ.getInt("videoFrameHeight");
			mVideoRes = mQualityWidth + "x" + mQualityHeight;
			break;
		case 1: // high quality profile
			mQuality = "HQ";
			mQualityFps = fpsHQ;
			mQualityBps = bpsHQ;
			mQualityFormat = app.mCamProfileHQ.getInt("fileFormat");
			mQualityEncoder = app.mCamProfileHQ.getInt("videoCodec");
			mQualityWidth = app.mCamProfileHQ.getInt("videoFrameWidth");
			mQualityHeight = app.mCamProfileHQ.getInt("videoFrameHeight");
			mVideoRes = mQualityWidth + "x" + mQualityHeight;
			break;
		default:
			mQuality = "CQ";
			mQualityFormat = Integer.parseInt(settings.getString("video_format", Voyager.videoFormatPrefDef));
			mQualityEncoder = Integer.parseInt(settings.getString("video_codec", Voyager.videoCodecPrefDef));
			String framerate = settings.getString("video_framerate", Voyager.videoFrameratePrefDef);
			if(framerate.equals("high")) {
				// "high" uses the high-quality profile's rate if above 24, else 30; "low" uses the
				// low-quality rate if above 0, else 20; anything else gives 25.
				mQualityFps = (fpsHQ > 24) ? fpsHQ : 30;
			}
			else
			if(framerate.equals("low")) {
				mQualityFps = (fpsLQ > 0) ? fpsLQ : 20;
			}
			else { // standard 25
				mQualityFps = 25;
			}
			mVideoRes = settings.getString("video_res", Voyager.videoResPrefDef);
			int index = mVideoRes.indexOf('x');
			mQualityWidth = Integer.parseInt(mVideoRes.substring(0,index));
			mQualityHeight = Integer.parseInt(mVideoRes.substring(index+1));
			// The table applies only when a bitrate setter exists. Sizes not listed, or having no
			// setter, keep 1000000.
			mQualityBps = 1000000; // default
			if((DRApp.mSetVideoEncodingBitRate != null) || (DRApp.mSetParameters != null)) {
				if((mQualityWidth == 176) && (mQualityHeight == 144)) { // standard QCIF
					mQualityBps = 150000;
				}
				else if((mQualityWidth == 320) && (mQualityHeight == 240)) { // standard QVGA
					mQualityBps = 450000;
				}
				else if((mQualityWidth == 400) && (mQualityHeight == 240)) { // standard WQVGA
					mQualityBps = 550000;
				}
				else if((mQualityWidth == 352) && (mQualityHeight == 288)) { // standard CIF
					mQualityBps = 700000;
				}
				else if((mQualityWidth == 480) && (mQualityHeight == 320)) { // standard HVGA
					mQualityBps = 1000000;
				}
				else if((mQualityWidth == 640) && (mQualityHeight == 480)) { // standard VGA
					mQualityBps = 2000000;
				}
				else if((mQualityWidth == 720) && (mQualityHeight == 480)) { // standard
					mQualityBps = 2200000;
				}
				else if((mQualityWidth == 800) && (mQualityHeight == 480)) { // standard WVGA
					mQualityBps = 2500000;
				}
				else if((mQualityWidth == 1280) && (mQualityHeight == 720)) { // standard HD
					mQualityBps = 5500000;
				}
				else if((mQualityWidth == 1920) && (mQualityHeight == 1080)) { // standard Full HD
					mQualityBps = 12000000;
				}
				else if((mQualityWidth == 1920) && (mQualityHeight == 1088)) { // standard Full HD
					mQualityBps = 12000000;
				}
			}
			String bitrate = settings.getString("video_bitrate", Voyager.videoBitratePrefDef);
			// The compound assignment truncates back to int: VGA's 2000000 becomes 2500000 for
			// "high" and 1500000 for "low".
			if(bitrate.equals("high"))
				mQualityBps *= 1.25;
			if(bitrate.equals("low"))
				mQualityBps *= 0.75;
			break;
		}
		// A camera is needed because the recorder takes it through setCamera.
		if((mCamera == null) && !openCamera())
			return false;
		try {
			Helper.writeDebug("initializeVideo stopPreview",app);
			mCamera.stopPreview();
			Camera.Parameters cp = mCamera.getParameters();
			// Sets an extra camera parameter for one specific device model only.
			if(android.os.Build.MODEL.equals("GT-I9100")) {
				Helper.writeDebug("initializeVideo SGS2 mode",app);
				cp.set("cam_mode", 1);
			}
			try {
				Helper.writeDebug("initializeVideo setPreviewSize res: " + mQualityWidth + "x" + mQualityHeight,app);
				cp.setPreviewSize(mQualityWidth, mQualityHeight);
			}
			catch (Exception e) { // fall back to the supported preview size
				Helper.writeDebug("initializeVideo setPreviewSize sup: " + mSuppPreviewWidth + "x" + mSuppPreviewHeight,app);
				cp.setPreviewSize(mSuppPreviewWidth, mSuppPreviewHeight);				
			}
			String videoFocusPref = settings.getString("video_focus", Voyager.videoFocusPrefDef);
			Helper.writeDebug("initializeVideo setFocusMode: " + videoFocusPref,app);
			if(videoFocusPref.equals("edof")) { // EDOF
				cp.setFocusMode(Camera.Parameters.FOCUS_MODE_EDOF);
			}
			else
			if(videoFocusPref.equals("fixed")) { // Fixed
				cp.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
			}
			else
			if(videoFocusPref.equals("infinity")) { // Infinity
				cp.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
			}
			else
			if(videoFocusPref.equals("cont")) { // Continuous
				cp.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}
			Helper.writeDebug("initializeVideo flash off",app);
			cp.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			Helper.writeDebug("initializeVideo setParameters",app);
			mCamera.setParameters(cp);
			Helper.writeDebug("initializeVideo setDisplayOrientation",app);
			 if(DRApp.mSetDisplayOrientation != null)
				refSetDisplayOrientation(0);
		}
		catch(RuntimeException ce) {
			Helper.writeDebug("initializeVideo camera setParameters failed: " + ce.getMessage(),app);
		}
		try {
			Helper.writeDebug("camera unlock",app);
			// The camera must be unlocked before MediaRecorder can use it; releaseMediaRecorder
			// locks it again.
			mCamera.unlock();
		}
		catch (RuntimeException ce) {
			Helper.writeDebug("initializeVideo unlock failed: " + ce.getMessage(),app);
		}
		return true;
	}

}
