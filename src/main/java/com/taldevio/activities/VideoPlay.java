/*
 * Plays one recorded video full-screen and, once per second, overlays the speed, elevation,
 * bearing and coordinates stored with it, with an optional map that follows the recorded position.
 * A file is looked up by name from the launching intent, and its database row fills the shared
 * fields that drive layout, arrows and the overlays. The MediaPlayer is created in surfaceCreated,
 * and each file change goes through changeFile or onCompletion, then navigateFile, then
 * displayVideo. A static PlaybackHandler sends itself a message every second, hides the toolbar
 * after a delay and refreshes the navigation arrows after each move. The options menu saves,
 * bookmarks, shares, deletes or uploads the current file and sets the screen orientation.
 */
package com.taldevio.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.taldevio.lib.DRApp;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import app.ads3.AdViewFactory;
import app.ads3.ButtonLayouts;
import app.ads3.ColorIds2;
import app.ads3.DrawableIds;
import app.ads3.MenuIds;
import app.ads3.ResourceIds;
import app.ads3.StringIds;
import app.util.AppUtils;
import app.util.FormatUtils;
import app.util.GeoUtils;
import app.util.MediaFiles;
import app.util.UploadHelper;
import app.util.StorageManager;
import app.util.UiHelper;
import ui.CheckablePopup;
import ui.HoldToConfirmListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The activity is its own MediaController.MediaPlayerControl, so the controller's play, pause and
 * seek buttons call the methods near the end of the class. It is also the player's completion and
 * error listener, the surface callback and the map callback.
 */
public class VideoPlay extends AppCompatActivity implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, SurfaceHolder.Callback, MediaController.MediaPlayerControl, OnMapReadyCallback {
	
	/**
	 * Static, so the handler and its queued messages outlive a recreated activity; onCreate either
	 * creates it or points its weak reference at the new instance with attach.
	 */
	private static PlaybackHandler handler = null;
	private SharedPreferences prefs;
	/**
	 * Used for the ad counter and the orientation setting; every write here calls commit, which
	 * writes at once.
	 */
	private SharedPreferences.Editor prefsEditor;
	private Resources resources;
	private DRApp app;
	private Toast toast;
	private ActionBar actionBar;
	private Toolbar toolbar;
	private MediaPlayer mediaPlayer;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private MediaController mediaController;
	private AdView adView;
	private GoogleMap googleMap;
	private Marker marker;
	private LinearLayout videoLayout;
	private ImageView prevAllButton;
	private ImageView nextAllButton;
	private ImageView prevFolderButton;
	private ImageView nextFolderButton;
	private ImageView thumbnail;
	private ImageView replayButton;
	private TextView dateText;
	private TextView timeText;
	private TextView speedText;
	private TextView elevationText;
	private TextView bearingText;
	private TextView latText;
	private TextView lonText;
	private View portraitPanel;
	private View landscapePanel;
	private RelativeLayout speedLayout;
	private RelativeLayout centerLayout;
	private CheckablePopup popupMenu;
	private Calendar calendar;
	private SimpleDateFormat dateFormat;
	private DecimalFormat decimalFormat;
	private SupportMapFragment mapFragment;
	
	/**
	 * While true, a HIDE_TOOLBAR message leaves the toolbar visible, so the menu keeps its anchor.
	 */
	private boolean optionsMenuOpen = false;
	/**
	 * True while the map-type popup is open; back press, a second tap on the map-type button,
	 * choosing a type or hiding the map each dismiss it and clear the flag.
	 */
	private boolean popupShowing = false;
	/**
	 * Set by showMapOverlay and cleared by hideMapOverlay; the one-second tick moves the marker
	 * only while it is true.
	 */
	private boolean mapVisible = false;
	/**
	 * Reset by displayVideo for each file, so the first marker placement draws the whole track and
	 * fits the camera to it; later placements only pan.
	 */
	private boolean firstMapCenter = true;
	private int mapType = GoogleMap.MAP_TYPE_NORMAL;

	/**
	 * Zero until the first window focus measures the content area; displayVideo resizes the video
	 * only after screenWidth is set.
	 */
	private int screenWidth = 0, screenHeight = 0;
	/**
	 * 0 follows the sensor, 1 forces portrait and 2 forces landscape; the value is stored under
	 * "orientation_video".
	 */
	private int orientationSetting = 0;
	private boolean isPortrait = false;
	/**
	 * One-shot flag: when it is set, the next tap shows the media controller with a 200 ms timeout
	 * and clears the flag.
	 */
	private boolean controlsFadeNext = false;
	/**
	 * True when the resolution's height exceeds its width, such as "1080x1920". Together with
	 * isPortrait it decides whether the map has room next to the video.
	 */
	private boolean isWideVideo = false;
	/**
	 * The last navigation code used. onCompletion reads it to choose all-files or folder order,
	 * and a delete moves on in this same direction.
	 */
	private int lastDirection = PlaybackHandler.GO_NEXT_ALL;

	/**
	 * Recording start time read from the file name, with baseMonth zero-based as Calendar expects;
	 * the tick adds the play position to it.
	 */
	private int baseYear, baseMonth, baseDay, baseHour, baseMinute, baseSecond;
	/**
	 * Playback position in whole seconds, set by the tick; it is also the index into the
	 * per-second sequences.
	 */
	private int position;

	/**
	 * Per-second values split on ";" from the file's row, or null when a column is empty; entry n
	 * belongs to second n of the video.
	 */
	private String[] speedSeq, elevSeq, degreeSeq, latSeq, lonSeq;

	private String viewMode;
	private String resolution;
	private String fileName;
	private String filePath;
	private String mediaUri;
	private String displayName;
	private String unit;
	private String speedSetting;
	private String elevSetting;
	private String bearingSetting;
	private String gpsSetting;
	private String title;
	private Long fileId;
	private Long timestamp;
	/**
	 * Read again in onPrepareOptionsMenu to choose the upload icon.
	 */
	private int uploadCode;
	private int backgroundColor;
	/**
	 * 2 while the file is in the Videos folder and 3 after a move to Tempvideos; the save item
	 * switches between the two.
	 */
	private int fileType;
	/**
	 * 0 or 1; the bookmark item flips it and writes it back to the files table.
	 */
	private int bookmark;

	@Override
	public void onBackPressed() {
		// An open map-type popup takes the back press; the activity closes only when no popup is
		// open.
		if (popupShowing) {
			popupMenu.dismiss();
			popupShowing = false;
		} else {
			super.onBackPressed();
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppUtils.log("VideoPlay onCreate");

		app = (DRApp) getApplication();
		// An appType of -1 ends the activity before any layout is set.
		if (DRApp.appType == -1) {
			finish();
			return;
		}

		fileName = getIntent().getStringExtra("file_name");
		// The file name extra is the only key for the first lookup, so the activity cannot start
		// without it.
		if (fileName == null) {
			finish();
			return;
		}
		// A missing view mode falls back to "files_all", which also leaves the folder arrows
		// without click handlers below.
		viewMode = getIntent().getStringExtra("view_mode");
		if (viewMode == null)
			viewMode = "files_all";

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();
		resources = getResources();
		
		// The file must be found before the layout is built, because loadFileDetails fills title,
		// resolution and timestamp, which showControls, adjustSurface and the arrow queries read.
		if (!lookupFile(false)) {
			finish();
			return;
		}

		// Re-attaching keeps messages queued by an earlier instance, and they are now delivered to
		// this one.
		if (handler == null)
			handler = new PlaybackHandler(this);
		else
			handler.attach(this);

		// the map layout is only used when Play services are available
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == 0) {
			setContentView(ButtonLayouts.mapLayout);
			// The map arrives asynchronously. googleMap stays null until onMapReady, and each map
			// use below checks for that.
			initMapFragment();
		} else
			setContentView(ButtonLayouts.plainLayout);

		// Settings 1 and 2 lock the orientation. With 0 the current configuration only sets the
		// starting isPortrait, and onConfigurationChanged keeps it up to date.
		orientationSetting = prefs.getInt("orientation_video", 0);
		switch (orientationSetting) {
			case 1:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				isPortrait = true;
				break;

			case 2:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;

			default:
				if (resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
					isPortrait = true;
				break;
		}

		toolbar = (Toolbar) findViewById(StringIds.toolbar);
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		// Needs title from the lookup above; it also queues HIDE_TOOLBAR three seconds ahead.
		showControls();

		videoLayout = (LinearLayout) findViewById(StringIds.videoLayout);

		dateText = (TextView) findViewById(StringIds.dateText);
		timeText = (TextView) findViewById(StringIds.timeText);
		speedText = (TextView) findViewById(StringIds.speedText);
		elevationText = (TextView) findViewById(StringIds.elevationText);
		bearingText = (TextView) findViewById(StringIds.bearingText);
		latText = (TextView) findViewById(StringIds.latText);
		lonText = (TextView) findViewById(StringIds.lonText);

		calendar = Calendar.getInstance();
		String dateFormatSetting = prefs.getString("date_format", Voyager.defaultDateFormat);
		// The user's date pattern plus a fixed time part; the tick formats the recording time plus
		// the play position with it.
		dateFormat = new SimpleDateFormat(dateFormatSetting + " HH:mm:ss", Locale.getDefault());
		decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());
		// Latitude and longitude are shown with at most five fraction digits, in the device
		// locale.
		decimalFormat.setMaximumFractionDigits(5);

		prevAllButton = (ImageView) findViewById(StringIds.prevAllImage);
		nextAllButton = (ImageView) findViewById(StringIds.nextAllImage);
		prevFolderButton = (ImageView) findViewById(StringIds.prevFolderImage);
		nextFolderButton = (ImageView) findViewById(StringIds.nextFolderImage);

		portraitPanel = findViewById(StringIds.portraitPanel);
		landscapePanel = findViewById(StringIds.landscapePanel);

		thumbnail = (ImageView) findViewById(StringIds.thumbnail);
		replayButton = (ImageView) findViewById(StringIds.replayButton);

		backgroundColor = ContextCompat.getColor(this, ColorIds2.colorBackground);
		prevFolderButton.setBackgroundColor(backgroundColor);
		nextFolderButton.setBackgroundColor(backgroundColor);

		findViewById(StringIds.prevAllButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeFile(PlaybackHandler.GO_PREV_ALL, "files_all");
			}
		});

		findViewById(StringIds.nextAllButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeFile(PlaybackHandler.GO_NEXT_ALL, "files_all");
			}
		});
		// The folder arrows only react in a folder view mode. In the two all-files modes,
		// updateNavArrows also shrinks them to zero width.
		if (!viewMode.equals("files_all") && !viewMode.equals("files_video")) {
			findViewById(StringIds.prevFolderButton).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					changeFile(PlaybackHandler.GO_PREV_FOLDER, viewMode);
				}
			});

			findViewById(StringIds.nextFolderButton).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					changeFile(PlaybackHandler.GO_NEXT_FOLDER, viewMode);
				}
			});
		}

		// The thumbnail and replay button appear only after resetDisplay, which runs when a banner
		// has loaded; tapping the thumbnail opens the "why_ads" message.
		thumbnail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(VideoPlay.this, DisplayMsgFullscreen.class);
				intent.putExtra("id", "why_ads");
				startActivity(intent);
			}
		});

		replayButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				replay();
			}
		});

		// This view is found only in the map layout, so null means the plain layout. Taps are
		// ignored until googleMap is ready.
		speedLayout = (RelativeLayout) findViewById(StringIds.mapTypeLayout);
		if (speedLayout != null) {
			View.OnClickListener speedListener = new View.OnClickListener() {
				public void onClick(View v) {
					if (googleMap != null)
						showSpeedMenu(v);
				}
			};
			speedLayout.setOnClickListener(speedListener);
		}

		centerLayout = (RelativeLayout) findViewById(StringIds.centerLayout);
		if (centerLayout != null) {
			View.OnClickListener centerListener = new View.OnClickListener() {
				public void onClick(View v) {
					// A missing or hidden marker means there is no position fix for the current
					// second, so the user gets a toast instead of a camera move.
					if (marker == null || !marker.isVisible())
						Toast.makeText(VideoPlay.this, ResourceIds.mapNotReady, Toast.LENGTH_LONG).show();
					else
						centerToMarker(true);
				}
			};
			centerLayout.setOnClickListener(centerListener);
		}

		// The MediaPlayer is not created here but in surfaceCreated, once the surface exists. The
		// controller is anchored to the surface view and drives this activity through the
		// MediaPlayerControl methods.
		getWindow().setFormat(PixelFormat.UNKNOWN);
		surfaceView = (SurfaceView) findViewById(StringIds.surfaceView);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setSizeFromLayout();
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mediaController = new MediaController(this);
		mediaController.setMediaPlayer(this);
		mediaController.setAnchorView(surfaceView);
		mediaController.setEnabled(true);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppUtils.log("VideoPlay onConfigurationChanged: " + newConfig.orientation);
		// A fixed orientation setting wins over the reported orientation; with setting 0 the new
		// configuration decides. The video is then resized for the new shape.
		if (orientationSetting == 2 || (orientationSetting == 0
				&& newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE))
			isPortrait = false;
		if (orientationSetting == 1 || (orientationSetting == 0
				&& newConfig.orientation == Configuration.ORIENTATION_PORTRAIT))
			isPortrait = true;
		adjustSurface();
	}

	@Override
	public void onResume() {
		super.onResume();
		AppUtils.log("VideoPlay onResume");
		// Runs again on each resume while googleMap is still null.
		initMapFragment();
		if (adView != null)
			adView.resume();
		// The overlay preferences are read again on every resume, so changes made in settings take
		// effect. displayVideo and the show methods read these fields.
		unit = prefs.getString("unit", Voyager.defaultUnit);
		speedSetting = prefs.getString("video_speed", Voyager.defaultVideoSpeed);
		elevSetting = prefs.getString("video_elev", Voyager.defaultVideoElev);
		bearingSetting = prefs.getString("video_bearing", Voyager.defaultVideoBearing);
		gpsSetting = prefs.getString("video_gps", Voyager.defaultVideoGps);
		// Playback resumes only when a player exists and its surface is still valid. Any earlier
		// tick is removed before a new one is queued, so only one one-second chain runs.
		if (mediaPlayer != null && surfaceHolder != null && surfaceHolder.getSurface().isValid()) {
			start();
			handler.removeMessages(PlaybackHandler.ONE_SEC);
			handler.sendMessageDelayed(handler.obtainMessage(PlaybackHandler.ONE_SEC), 1000);
		}
	}

	@Override
	protected void onPause() {
		if (adView != null)
			adView.pause();
		super.onPause();
		AppUtils.log("VideoPlay onPause");
		// onStart sets app.paused and this clears it, so the following onStop shows the background
		// service buttons again.
		app.paused = false;
		if (mediaPlayer != null)
			pause();
		// Stops the overlay updates while the activity is not in front; onResume or displayVideo
		// starts them again.
		handler.removeMessages(PlaybackHandler.ONE_SEC);
	}

	@Override
	public void onStart() {
		super.onStart();
		AppUtils.log("VideoPlay onStart");
		// Opening the player stops any video or photo capture in progress. With rescue enabled,
		// capturing is also locked and a toast tells the user.
		if (app.recordingState != null) {
			if (app.recordingState.rescueEnabled) {
				showToastById(ResourceIds.recordingInProgress, Toast.LENGTH_LONG);
				app.recordingState.captureLocked = true;
			}
			app.recordingState.stopVideoPhoto();
		}
		if (app.bckgrService != null)
			app.bckgrService.hideButtons();
		// Read by onStop, which shows the service buttons only when the flag has been cleared
		// since.
		app.paused = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		AppUtils.log("VideoPlay onStop");
		// The flag is reset after the check, so each stop starts from a cleared state.
		if (!app.paused && app.bckgrService != null)
			app.bckgrService.showButtons();
		app.paused = false;
	}

	@Override
	protected void onDestroy() {
		// The banner is destroyed before super.onDestroy and the player is released after it.
		if (adView != null)
			adView.destroy();
		super.onDestroy();
		if (mediaPlayer != null)
			mediaPlayer.release();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(MenuIds.videoMenu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// These app types get no upload item. For the others, the row is read again by id so the
		// icon uses the stored upload state and not the one loaded with the file.
		if (DRApp.appType == 3 || DRApp.appType == 5
				|| DRApp.appType == 6 || DRApp.appType == 7
				|| DRApp.appType == 8)
			menu.removeItem(StringIds.menuUpload);
		else {
			int uploadIcon = -1;
			lookupFile(true);
			// Codes -3 to -1, 3 and 7 show the error icon, 0 idle and 2 done; any other value, for
			// example 1, shows pending.
			if (uploadCode == -3 || uploadCode == -2 || uploadCode == -1)
				uploadIcon = DrawableIds.uploadError;
			else if (uploadCode == 0)
				uploadIcon = DrawableIds.uploadIdle;
			else if (uploadCode == 2)
				uploadIcon = DrawableIds.uploadDone;
			else if (uploadCode == 3 || uploadCode == 7)
				uploadIcon = DrawableIds.uploadError;
			else
				uploadIcon = DrawableIds.uploadPending;
			MenuItem cloudIcon = menu.findItem(StringIds.menuUpload);
			if (cloudIcon != null)
				cloudIcon.setIcon(uploadIcon);
		}

		MenuItem saveIcon = menu.findItem(StringIds.menuSave);
		// The save icon shows whether the file is in the Videos folder (type 2).
		if (fileType == 2)
			saveIcon.setIcon(DrawableIds.savedIcon);
		else
			saveIcon.setIcon(DrawableIds.unsavedIcon);

		MenuItem bookmarkIcon = menu.findItem(StringIds.menuBookmark);
		if (bookmark == 0)
			bookmarkIcon.setIcon(DrawableIds.bookmarkOff);
		else
			bookmarkIcon.setIcon(DrawableIds.bookmarkOn);
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Remembers that the options menu is open so the toolbar is not hidden meanwhile
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// 108: support action bar feature
		if (featureId == 108)
			optionsMenuOpen = true;
		return super.onMenuOpened(featureId, menu);
	}

	/**
	 * Hides toolbar on options menu close
	 */
	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		// featureId 108 matches the check in onMenuOpened. The toolbar is hidden at once because
		// any HIDE_TOOLBAR message that came while the menu was open was ignored.
		if (featureId == 108) {
			optionsMenuOpen = false;
			hideToolbar();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == StringIds.menuSave) {
			// Save moves the file between two folders: from Videos (type 2) to Tempvideos (type
			// 3), and from anywhere else to Videos as type 2.
			int targetFileType = 2;
			String targetFolder = "Videos";
			String targetName = getString(ResourceIds.videosFolderLabel);
			if (fileType == 2) {
				targetFileType = 3;
				targetFolder = "Tempvideos";
				targetName = getString(ResourceIds.tempFolderLabel);
			}
			String source = filePath + "/" + fileName;
			String target = Voyager.cardPath + "/" + targetFolder + "/" + fileName;
			// The database row, fileType and filePath change only when the move succeeds, so after
			// a failed move they all still point at the source.
			boolean moved = MediaFiles.rescueFile(fileId, source, target, targetFolder, fileName, this);
			if (moved) {
				app.database.updateFileTypeAndPath(fileId, targetFileType, Voyager.cardPath + "/" + targetFolder);
				AppUtils.notifyDro(Voyager.cardPath + "/" + targetFolder, fileName, this);
				// The folder label is put in quotes before it is inserted into the message.
				targetName = "\"" + targetName + "\"";
				showToast(MessageFormat.format(getString(ResourceIds.fileMovedTo), targetName), Toast.LENGTH_SHORT);
				fileType = targetFileType;
				filePath = Voyager.cardPath + "/" + targetFolder;
			} else
				showToastById(ResourceIds.moveFailed, Toast.LENGTH_LONG);
			return true;
			}

		else if (item.getItemId() == StringIds.menuBookmark) {
			// Flips between 0 and 1 and saves the value at once; onPrepareOptionsMenu then shows
			// the matching icon.
			if (bookmark == 0) {
				bookmark = 1;
				showToastById(ResourceIds.bookmarkAdded, Toast.LENGTH_SHORT);
			} else {
				bookmark = 0;
				showToastById(ResourceIds.bookmarkRemoved, Toast.LENGTH_SHORT);
			}
			app.database.updateLongColumn("files", "fileId", fileId, "bookmark", bookmark);
			return true;
			}

		else if (item.getItemId() == StringIds.menuUpload) {
			// Upload is handled by FileInfo, opened with the upload flag set.
			Intent intent = new Intent(this, FileInfo.class);
			intent.putExtra("filename", fileName);
			intent.putExtra("upload", true);
			startActivity(intent);
			return true;
			}

		else if (item.getItemId() == StringIds.menuShare) {
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			// MediaFiles.shareLink builds the stream value from the content URI or the file path.
			// When no app can take the chooser's intent, a toast is shown.
			sendIntent.putExtra(Intent.EXTRA_STREAM, MediaFiles.shareLink(this, sendIntent, mediaUri, filePath + "/" + fileName));
			sendIntent.setType("video/*");
			try {
				startActivity(Intent.createChooser(sendIntent, getText(ResourceIds.shareTitle)));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(this, ResourceIds.noShareApp, Toast.LENGTH_LONG).show();
			}
			return true;
			}

		else if (item.getItemId() == StringIds.menuInfo) {
			Intent intent = new Intent(this, FileInfo.class);
			intent.putExtra("filename", fileName);
			startActivity(intent);
			return true;
			}

		else if (item.getItemId() == StringIds.menuDelete) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(MessageFormat.format(getString(ResourceIds.deleteQuestion), displayName));
			builder.setCancelable(true);
			builder.setNegativeButton(ResourceIds.labelCancel, null);
			// After the record and files are removed, playback moves on in lastDirection within
			// the current view mode, so the deleted entry is not shown again.
			builder.setPositiveButton(ResourceIds.confirmDelete, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					MediaFiles.deleteRecordAndFiles(fileId, VideoPlay.this);
					Toast.makeText(VideoPlay.this, ResourceIds.fileDeleted, Toast.LENGTH_SHORT).show();
					changeFile(lastDirection, viewMode);
				}
			});
			builder.create().show();
			return true;
			}

		else if (item.getItemId() == StringIds.menuLandscape) {
			// The orientation items store the setting and set isPortrait right away. Auto-rotate
			// leaves isPortrait for onConfigurationChanged to update.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			orientationSetting = 2;
			prefsEditor.putInt("orientation_video", 2).commit();
			isPortrait = false;
			return true;
		} else if (item.getItemId() == StringIds.menuPortrait) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			orientationSetting = 1;
			prefsEditor.putInt("orientation_video", 1).commit();
			isPortrait = true;
			return true;
		} else if (item.getItemId() == StringIds.menuAutoRotate) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			orientationSetting = 0;
			prefsEditor.putInt("orientation_video", 0).commit();
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Any exception from launching is dropped, so a failed start neither crashes the activity
		// nor returns a result.
		try {
			super.startActivityForResult(intent, requestCode);
		} catch (Exception e) {
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		AppUtils.log("VideoPlay onWindowFocusChanged: " + hasFocus);
	
		// Runs once, since screenWidth stays nonzero afterwards. In portrait, a 1080x2340 display
		// with a 1080x2200 content root gives screenHeight 1080 - (2340 - 2200) = 940 and
		// screenWidth 1080. In landscape, the display height becomes screenWidth and the content
		// root height becomes screenHeight.
		if (hasFocus && screenWidth == 0) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int phoneWidth = metrics.widthPixels;
			int phoneHeight = metrics.heightPixels;
			View contentRoot = findViewById(StringIds.contentRoot);
			if (isPortrait) {
				screenHeight = contentRoot.getWidth()
						- (phoneHeight - contentRoot.getHeight());
				screenWidth = phoneWidth;
			} else {
				screenWidth = phoneHeight;
				screenHeight = contentRoot.getHeight();
			}
			AppUtils.log("VideoPlay dimensions: "
					+ phoneWidth + "x" + phoneHeight + ", " + screenHeight
					+ ", " + screenWidth);
			adjustSurface();
		}
	}


	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		AppUtils.log("VideoPlay onCompletion");
		// Playback always moves to the right on completion: in all-files order after an all-files
		// move, otherwise within the current view mode. The arrow shows pressed, and a GO_*
		// message restores the arrows 500 ms later.
		int infoId = -1, directionField = -1;
		String directionToUse = "right";
		String searchField = viewMode;
		if (lastDirection == PlaybackHandler.GO_PREV_ALL
				|| lastDirection == PlaybackHandler.GO_NEXT_ALL) {
			infoId = ResourceIds.nextAllOk;
			directionField = ResourceIds.nextAllFail;
			nextAllButton.setImageResource(DrawableIds.arrowRightPressed);
			handler.sendMessageDelayed(
					handler.obtainMessage(PlaybackHandler.GO_NEXT_ALL), 500);
			searchField = "files_all";
		} else {
			infoId = ResourceIds.nextFolderOk;
			directionField = ResourceIds.nextFolderFail;
			nextFolderButton.setImageResource(DrawableIds.arrowRightPressed);
			handler.sendMessageDelayed(
					handler.obtainMessage(PlaybackHandler.GO_NEXT_FOLDER), 500);
		}
		navigateFile(directionToUse, searchField, infoId, directionField);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		AppUtils.log("MediaPlayer onError: " + what + ", " + extra);
		// Returning false tells MediaPlayer the error was not handled, so it goes on to call
		// onCompletion, which moves to the next file.
		return false;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		AppUtils.log("VideoPlay surfaceCreated");
		// Each new surface gets a fresh player; an older one is released first so its resources
		// are freed.
		if (mediaPlayer != null)
			mediaPlayer.release();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);

		// Uses the timestamp loaded for the current file to decide which arrows to show.
		updateNavArrows();

		// The listener's previous and next callbacks step through all files, the same as the
		// all-files arrows.
		surfaceView.setOnTouchListener(new HoldToConfirmListener(this, false) {
			@Override
			public boolean onPrevious() {
				changeFile(PlaybackHandler.GO_PREV_ALL, "files_all");
				return true;
			}

			@Override
			public boolean onNext() {
				changeFile(PlaybackHandler.GO_NEXT_ALL, "files_all");
				return true;
			}
		});

		surfaceView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A tap toggles the toolbar and the media controller separately, so one can be
				// showing while the other is hidden.
				if (!toolbar.isShown())
					showControls();
				else
					hideToolbar();
				if (!mediaController.isShowing()) {
					// show can throw IllegalStateException; it is printed and the tap has no
					// effect on the controller.
					try {
						if (controlsFadeNext) {
							controlsFadeNext = false;
							mediaController.show(200);
						} else
							mediaController.show();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				} else
					mediaController.hide();
			}
		});

		// Starts the current file now that the player has a surface to draw on.
		displayVideo();

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		AppUtils.log("VideoPlay surfaceDestroyed");
	}

	/**
	 * Skips to the adjacent video in the given direction, passing over entries whose file is missing
	 */
	private void navigateFile(String direction, String mode, int infoId, int fatalId) {
		File mediaFile = null;
		boolean mediaExists = false;
		do {
			// Each query starts from the current timestamp, and loadFileDetails moves timestamp to
			// the row it finds. So each pass steps one entry further until a file exists or no
			// neighbour is left.
			Cursor cursor = app.database.findNeighbourFile("video", direction, mode, timestamp);
			if (cursor == null || cursor.getCount() == 0) {
				showToastById(fatalId, Toast.LENGTH_SHORT);
				if (cursor != null) {
					cursor.close();
				}
				break;
			}
			loadFileDetails(cursor);
			cursor.close();
			// With custom storage, existence is checked through the stored content URI; otherwise
			// through filePath and fileName.
			if (StorageManager.getInstance().isCustomStorage())
				mediaExists = DocumentFile.fromSingleUri(this, Uri.parse(mediaUri)).exists();
			else {
				mediaFile = new File(filePath + "/" + fileName);
				mediaExists = DocumentFile.fromFile(mediaFile).exists();
			}
		} while (!mediaExists);

		// Only a file that exists resets the position and starts playback with the success toast;
		// when no neighbour is left, only the failure toast is shown.
		if (mediaExists) {
			position = 0;
			displayVideo();
			showToastById(infoId, Toast.LENGTH_SHORT);
		}
	}

	private void displayVideo() {
		AppUtils.log("VideoPlay displayVideo: " + fileName);
		// Undoes resetDisplay, which hides the surface and shows the thumbnail and replay button
		// after a banner loads.
		surfaceView.setVisibility(View.VISIBLE);
		thumbnail.setVisibility(View.INVISIBLE);
		replayButton.setVisibility(View.INVISIBLE);

		// Each overlay text gets its setting and a corner code; the two GPS texts share
		// gpsSetting.
		UiHelper.applyTextStyle(speedText, speedSetting, "tl", backgroundColor);
		UiHelper.applyTextStyle(elevationText, elevSetting, "tr", backgroundColor);
		UiHelper.applyTextStyle(bearingText, bearingSetting, "tr", backgroundColor);
		UiHelper.applyTextStyle(latText, gpsSetting, "bl", backgroundColor);
		UiHelper.applyTextStyle(lonText, gpsSetting, "br", backgroundColor);
		// When elevation is off but bearing is on, the elevation view is collapsed to zero height.
		// Both texts use the "tr" corner.
		if (elevSetting.equals("no") && bearingSetting.equals("no") == false) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)elevationText.getLayoutParams();
			lp.height = 0;
			elevationText.setLayoutParams(lp);
		}

		try {
			// reset returns the player to its idle state so a new source can be set. prepare is
			// synchronous, and any failure is logged and returns before the overlays, the tick and
			// the map are set up for this file.
			mediaPlayer.reset();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDisplay(surfaceHolder);
			if (StorageManager.getInstance().isCustomStorage()) {
				AppUtils.log("VideoPlay setDataSource: " + mediaUri);
				mediaPlayer.setDataSource(this, Uri.parse(mediaUri));
			} else {
				AppUtils.log("VideoPlay setDataSource: " + filePath + "/" + fileName);
				mediaPlayer.setDataSource(filePath + "/" + fileName);
			}
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception e) {
			AppUtils.log("media player exception: " + e.getMessage());
			e.printStackTrace();
			return;
		}

		// per-second sequences recorded with the video
		Cursor cursor = app.database.getFileById(fileId);
		// Each non-empty column is split into one entry per second; an empty or null column leaves
		// that array null, and the tick then shows "---" values.
		if (cursor != null && cursor.getCount() > 0) {
			String dataSequence = cursor.getString(cursor.getColumnIndex("speedSeq"));
			if (dataSequence != null && dataSequence.length() > 0)
				speedSeq = dataSequence.split(";");
			else
				speedSeq = null;
			dataSequence = cursor.getString(cursor.getColumnIndex("elevSeq"));
			if (dataSequence != null && dataSequence.length() > 0)
				elevSeq = dataSequence.split(";");
			else
				elevSeq = null;
			dataSequence = cursor.getString(cursor.getColumnIndex("degreeSeq"));
			if (dataSequence != null && dataSequence.length() > 0)
				degreeSeq = dataSequence.split(";");
			else
				degreeSeq = null;
			dataSequence = cursor.getString(cursor.getColumnIndex("latSeq"));
			if (dataSequence != null && dataSequence.length() > 0)
				latSeq = dataSequence.split(";");
			else
				latSeq = null;
			dataSequence = cursor.getString(cursor.getColumnIndex("lonSeq"));
			if (dataSequence != null && dataSequence.length() > 0)
				lonSeq = dataSequence.split(";");
			else
				lonSeq = null;
		}
		if (cursor != null) {
			cursor.close();
		}

		// The first 14 characters of the name are read as year (4 digits), then month, day, hour,
		// minute and second (2 each). The month minus one gives Calendar's zero-based month.
		baseYear = Integer.parseInt(fileName.substring(0, 4));
		baseMonth = Integer.parseInt(fileName.substring(4, 6)) - 1;
		baseDay = Integer.parseInt(fileName.substring(6, 8));
		baseHour = Integer.parseInt(fileName.substring(8, 10));
		baseMinute = Integer.parseInt(fileName.substring(10, 12));
		baseSecond = Integer.parseInt(fileName.substring(12, 14));

		// Restarts the one-second tick for the new file, first removing any tick already queued.
		handler.removeMessages(PlaybackHandler.ONE_SEC);
		handler.sendMessageDelayed(handler.obtainMessage(PlaybackHandler.ONE_SEC), 1000);

		// A fresh track: clearing the map and the marker makes the next tick add a new marker and,
		// with firstMapCenter set, draw and fit the whole route.
		firstMapCenter = true;

		if (googleMap != null) {
			googleMap.clear();
			marker = null;
		}

		// Before the first focus change the screen size is still unknown, and onWindowFocusChanged
		// does the resize then.
		if (screenWidth > 0)
			adjustSurface();

		loadAds();
	}

	private void loadAds() {
		// No ads when they are disabled in preferences or the device is offline.
		if (!prefs.getBoolean("show_ads", true) || UploadHelper.isOnline(true) == false)
			return;

		// Initialize the Mobile Ads SDK.
		MobileAds.initialize(this);

		// Remove the previous banner ad
		try {
			if (adView != null)
				videoLayout.removeView((View) adView);
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		}

		// A new banner is loaded only on every tenth video
		int showAdNr = prefs.getInt("adspace_video_nr", 1);
		if (showAdNr < 10)
			prefsEditor.putInt("adspace_video_nr", ++showAdNr).commit();
		else {
			prefsEditor.putInt("adspace_video_nr", 1).commit();

			// Ad targeting uses the location taken from the file name. If a part does not parse or
			// is zero, the app's current latitude and longitude are used instead.
			String[] coordinates = GeoUtils.splitLatLon(fileName);
			double targetLat = 0.0D, targetLon = 0.0D;
			try {
				targetLat = Double.parseDouble(coordinates[0]);
				targetLon = Double.parseDouble(coordinates[1]);
			} catch (NumberFormatException ex) {
				targetLat = 0.0D;
			}
			
			adView = AdViewFactory.createLargeBannerAd(this, "ca-app-pub-0000000000000000/0000000000");
			videoLayout.addView(adView, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
			if (targetLat != 0.0D && targetLon != 0.0D)
				adView.loadAd(AdViewFactory.createAdRequest(targetLat, targetLon));
			else
				adView.loadAd(AdViewFactory.createAdRequest(app.latitude, app.longitude));
			
			// When a banner arrives, resetDisplay stops playback and shows the thumbnail and
			// replay button in place of the video.
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					resetDisplay();
				}
			});
		}
	}

	private void loadFileDetails(Cursor cursor) {
		// Copies every column the player uses into fields. Callers close the cursor and must have
		// it on a row.
		fileId = cursor.getLong(cursor.getColumnIndex("fileId"));
		fileType = cursor.getInt(cursor.getColumnIndex("fileType"));
		resolution = cursor.getString(cursor.getColumnIndex("res"));
		timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
		filePath = cursor.getString(cursor.getColumnIndex("filePath"));
		fileName = cursor.getString(cursor.getColumnIndex("fileName"));
		bookmark = cursor.getInt(cursor.getColumnIndex("bookmark"));
		mediaUri = cursor.getString(cursor.getColumnIndex("mediaUri"));
		uploadCode = cursor.getInt(cursor.getColumnIndex("uploadCode"));
		title = cursor.getString(cursor.getColumnIndex("title"));
		displayName = FormatUtils.formatDate(fileName, prefs);
		// Resolution is "WIDTHxHEIGHT". For "1920x1080", indexOf gives 4, so width 1920 and height
		// 1080, and isWideVideo is false.
		int separatorPos = resolution.indexOf('x');
		int widthParam = Integer.parseInt(resolution.substring(0, separatorPos));
		int heightParam = Integer.parseInt(resolution.substring(separatorPos + 1));
		isWideVideo = heightParam > widthParam;
	}

	/**
	 * With currentFile true the row is read again by fileId, otherwise it is found by fileName.
	 * The method returns false only when no row comes back.
	 */
	private boolean lookupFile(boolean currentFile) {
		Cursor cursor = null;
		try {
			if (currentFile) {
				cursor = app.database.getFileById(fileId);
			} else {
				cursor = app.database.findFileByName(fileName);
			}
		} catch (NullPointerException ex) {
			AppUtils.log("null pointer: " + ex.getMessage());
		}
		if (cursor == null || cursor.getCount() == 0) {
			AppUtils.log("VideoPlay file not found: " + fileName);
			if (cursor != null) {
				cursor.close();
			}
			return false;
		}
		try {
			loadFileDetails(cursor);
		} catch (IllegalStateException ex) {
			AppUtils.log("VideoPlay file details not found: " + fileName);
		}
		cursor.close();
		return true;
	}

	private void replay() {
		// Position goes back to zero before displayVideo prepares and starts the same file again.
		position = 0;
		displayVideo();
	}

	/**
	 * The MediaPlayerControl methods below check for a null player and catch
	 * IllegalStateException, so controller calls made before a player exists or while it is not
	 * prepared do nothing.
	 */
	public void pause() {
		try {
			if (mediaPlayer != null)
				mediaPlayer.pause();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	public int getDuration() {
		if (mediaPlayer != null) {
			try {
				// Falls back to 0 when the player is missing or not in a state that allows the
				// query.
				return mediaPlayer.getDuration();
			} catch (IllegalStateException e) {
			}
		}
		return 0;
	}

	public int getCurrentPosition() {
		if (mediaPlayer != null) {
			try {
				return mediaPlayer.getCurrentPosition();
			} catch (IllegalStateException e) {
			}
		}
		return 0;
	}

	public void seekTo(int msec) {
		try {
			if (mediaPlayer != null)
				mediaPlayer.seekTo(msec);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	public boolean isPlaying() {
		if (mediaPlayer != null) {
			try {
				return mediaPlayer.isPlaying();
			} catch (IllegalStateException e) {
			}
		}
		return false;
	}

	/**
	 * Always 0, so the controller shows no buffered part.
	 */
	public int getBufferPercentage() {
		return 0;
	}

	public boolean canPause() {
		return true;
	}

	public boolean canSeekBackward() {
		return true;
	}

	public boolean canSeekForward() {
		return true;
	}

	public void start() {
		try {
			if (mediaPlayer != null)
				mediaPlayer.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always 0; no audio session id is given to the controller.
	 */
	public int getAudioSessionId() {
		return 0;
	}

	private void showControls() {
		// Rebuilding the menu makes onPrepareOptionsMenu read the row again and refresh the
		// upload, save and bookmark icons.
		invalidateOptionsMenu();
		// A non-blank title is shown as is. Otherwise portrait shows no title and landscape shows
		// the formatted date name.
		if (!title.trim().equals(""))
			actionBar.setTitle(title);
		else if (isPortrait)
			actionBar.setTitle("");
		else
			actionBar.setTitle(displayName);

		// The toolbar hides three seconds later unless the options menu is open at that time.
		handler.sendMessageDelayed(handler.obtainMessage(PlaybackHandler.HIDE_TOOLBAR), 3000);
		toolbar.setVisibility(View.VISIBLE);
	}

	private void hideToolbar() {
		// Removing the pending hide keeps a later message from acting on a toolbar that has
		// already been hidden.
		handler.removeMessages(PlaybackHandler.HIDE_TOOLBAR);
		toolbar.setVisibility(View.INVISIBLE);
	}

	private void resetDisplay() {
		// Clears the overlay texts and their backgrounds, hides the map, stops the player and the
		// tick, and swaps the surface for the thumbnail and replay button. displayVideo reverses
		// each of these.
		int transparentColor = ContextCompat.getColor(this, android.R.color.transparent);
		speedText.setBackgroundColor(transparentColor);
		elevationText.setBackgroundColor(transparentColor);
		bearingText.setBackgroundColor(transparentColor);
		latText.setBackgroundColor(transparentColor);
		lonText.setBackgroundColor(transparentColor);

		speedText.setText("");
		elevationText.setText("");
		bearingText.setText("");
		latText.setText("");
		lonText.setText("");
		hideMapOverlay();
		if (mediaPlayer != null)
			mediaPlayer.stop();
		handler.removeMessages(PlaybackHandler.ONE_SEC);
		surfaceView.setVisibility(View.GONE);
		thumbnail.setVisibility(View.VISIBLE);
		replayButton.setVisibility(View.VISIBLE);
	}

	private void adjustSurface() {
		// No resolution means the file details were not loaded, so there is nothing to size
		// against.
		if (resolution == null)
			return;
		int separatorPos = resolution.indexOf('x');
		int widthParam = Integer.parseInt(resolution.substring(0, separatorPos));
		int heightParam = Integer.parseInt(resolution.substring(separatorPos + 1));
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)videoLayout.getLayoutParams();
		// Portrait keeps the full width and derives the height, landscape the reverse. For a
		// screenWidth of 1080 and "1920x1080", 1080 * 1080 / 1920 = 607 with integer division.
		if (isPortrait) {
			lp.width = screenWidth;
			lp.height = Math.round(screenWidth * heightParam / widthParam);
		} else {
			lp.height = screenHeight;
			lp.width = Math.round(screenHeight * widthParam / heightParam);
		}
		videoLayout.setLayoutParams(lp);
		AppUtils.log("VideoPlay adjustSurface: " + resolution + " (" + ((double)widthParam / (double)heightParam)
				+ "), " + lp.width + "x" + lp.height + " (" + ((double)lp.width / (double)lp.height) + ")");

		// The map is shown only with a ready map, a video whose shape leaves free space on this
		// screen (a non-wide video in portrait or a wide one in landscape), and at least one
		// non-zero coordinate.
		if (googleMap != null 
				&& ((isPortrait && isWideVideo == false) || (isPortrait == false && isWideVideo))
				&& GeoUtils.hasNonZeroValue(latSeq, lonSeq)) {
			showMapOverlay();
			arrangeMapLayout();
		} else {
			hideMapOverlay();
		}
	}

	private void updateNavArrows() {
		// An all-files arrow is hidden when no video lies beyond the current timestamp in that
		// direction.
		Cursor cursor = app.database.findNeighbourFile("video", "left",
				"files_all", timestamp);
		if (cursor == null || cursor.getCount() == 0) {
			prevAllButton.setVisibility(View.INVISIBLE);
		} else {
			prevAllButton.setVisibility(View.VISIBLE);
			prevAllButton.setImageResource(DrawableIds.arrowLeft);
		}
		if (cursor != null) {
			cursor.close();
		}
		cursor = app.database.findNeighbourFile("video", "right",
				"files_all", timestamp);
		if (cursor == null || cursor.getCount() == 0) {
			nextAllButton.setVisibility(View.INVISIBLE);
		} else {
			nextAllButton.setVisibility(View.VISIBLE);
			nextAllButton.setImageResource(DrawableIds.arrowRight);
		}
		if (cursor != null) {
			cursor.close();
		}
		// In the all-files modes the folder arrows are shrunk to zero width. In a folder mode they
		// stay in place and show an empty arrow when nothing lies in that direction.
		if (viewMode.equals("files_all") || viewMode.equals("files_video")) {
			RelativeLayout.LayoutParams nextFolderLp = (RelativeLayout.LayoutParams)nextFolderButton.getLayoutParams();
			RelativeLayout.LayoutParams prevFolderLp = (RelativeLayout.LayoutParams)prevFolderButton.getLayoutParams();
			nextFolderLp.width = 0;
			prevFolderLp.width = 0;
			prevFolderButton.setLayoutParams(prevFolderLp);
			nextFolderButton.setLayoutParams(nextFolderLp);
		} else {
			cursor = app.database.findNeighbourFile("video", "left", viewMode,
					timestamp);
			if (cursor == null || cursor.getCount() == 0)
				prevFolderButton.setImageResource(DrawableIds.arrowNone);
			else
				prevFolderButton.setImageResource(DrawableIds.arrowLeft);
			if (cursor != null) {
				cursor.close();
			}
			cursor = app.database.findNeighbourFile("video", "right", viewMode,
					timestamp);
			if (cursor == null || cursor.getCount() == 0)
				nextFolderButton.setImageResource(DrawableIds.arrowNone);
			else
				nextFolderButton.setImageResource(DrawableIds.arrowRight);
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private void showMapOverlay() {
		// The flag lets the tick move the marker; both map buttons and the fragment's view are
		// shown as well.
		mapVisible = true;
		if (speedLayout != null)
			speedLayout.setVisibility(View.VISIBLE);
		if (centerLayout != null)
			centerLayout.setVisibility(View.VISIBLE);
		if (mapFragment != null && mapFragment.getView() != null)
			mapFragment.getView().setVisibility(View.VISIBLE);
	}

	private void hideMapOverlay() {
		mapVisible = false;
		if (speedLayout != null)
			speedLayout.setVisibility(View.GONE);
		if (centerLayout != null)
			centerLayout.setVisibility(View.GONE);
		if (mapFragment != null && mapFragment.getView() != null)
			mapFragment.getView().setVisibility(View.GONE);
		// Hiding the map also closes its type popup and centres the video again.
		if (popupShowing) {
			popupMenu.dismiss();
			popupShowing = false;
		}
		centerVideoLayout();
	}

	private void arrangeMapLayout() {
		if (mapFragment == null)
			return;
		final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)videoLayout.getLayoutParams();
		// addRule with 0 removes a rule, so each branch clears the rules set by the other
		// orientation before adding its own.
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		final View mapView = mapFragment.getView();
		if (mapView != null) {
			RelativeLayout.LayoutParams lpMap = (RelativeLayout.LayoutParams)mapView.getLayoutParams();

			// Portrait puts the map under the portrait panel with the video centred on top.
			// Landscape aligns the video left and puts the map to the right of the landscape
			// panel, under the map anchor.
			if (isPortrait) {
				portraitPanel.setVisibility(View.VISIBLE);
				landscapePanel.setVisibility(View.GONE);
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				lpMap.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				lpMap.addRule(RelativeLayout.BELOW, StringIds.portraitPanel);
				lpMap.addRule(RelativeLayout.RIGHT_OF, 0);
			}
			else {
				portraitPanel.setVisibility(View.GONE);
				landscapePanel.setVisibility(View.VISIBLE);
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				lpMap.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				lpMap.addRule(RelativeLayout.BELOW, StringIds.mapAnchor);
				lpMap.addRule(RelativeLayout.RIGHT_OF, StringIds.landscapePanel);
			}

			videoLayout.setLayoutParams(lp);
			mapView.setLayoutParams(lpMap);
		}
	}

	private void centerVideoLayout() {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)videoLayout.getLayoutParams();
		// Undoes the left alignment from arrangeMapLayout. In portrait the video is also centred
		// vertically in place of being pinned to the top.
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		if (isPortrait) {
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
		}
		videoLayout.setLayoutParams(lp);
	}

	private void updateMapMarker() {
		try {
			// A "0" latitude or longitude means no fix for this second, and the marker is hidden.
			if (latSeq[position].equals("0") == false && lonSeq[position].equals("0") == false) {
				LatLng point = GeoUtils.parseLatLng(latSeq[position], lonSeq[position]);
				if (marker == null) {
					int drawable = DrawableIds.mapMarker;
					// The first marker of a file fits the camera to the whole track; a marker made
					// again later, after a clear, only pans to its point.
					marker = googleMap.addMarker(new MarkerOptions().position(point)
							.icon(BitmapDescriptorFactory.fromResource(drawable)).anchor(0.16f, 1f));
					if (firstMapCenter) {
						centerToMarker(false);
						firstMapCenter = false;
					} else
						centerToMarker(true);
				} else {
					marker.setVisible(true);
					marker.setPosition(point);
				}
			} else { 
				if (marker != null)
					marker.setVisible(false);
				// Below zoom 5, the camera jumps to the first point with a non-zero latitude at
				// zoom 15, so a wide view does not stay while there is no fix.
				if (googleMap.getCameraPosition().zoom < 5f) {
					for (int i = 0; i < latSeq.length; i++) {
						if (latSeq[i].equals("0") == false) {
							LatLng point = GeoUtils.parseLatLng(latSeq[i], lonSeq[i]);
							CameraPosition cameraPosition = new CameraPosition.Builder().target(point).zoom(15f).build();
							googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
							return;
						}
					}
				}
			}
		} catch (NumberFormatException ex) {
			hideMapOverlay();
			ex.printStackTrace();
		}
	}

	private void centerToMarker(boolean store) {
		AppUtils.log("VideoPlay centerToMarker: " + store);
		try {
			// With store true the camera only pans to the current second's point.
			if (store) {
				LatLng point = GeoUtils.parseLatLng(latSeq[position], lonSeq[position]);
				googleMap.animateCamera(CameraUpdateFactory.newLatLng(point));
			} else {
				PolylineOptions lineBuilder = new PolylineOptions();
				// Otherwise every point with non-zero coordinates is joined into a 5 px line,
				// drawn in half-transparent red given as ARGB.
				for (int i = 0; i < latSeq.length; i++)
					if (latSeq[i].equals("0") == false && lonSeq[i].equals("0") == false)
						lineBuilder.add(GeoUtils.parseLatLng(latSeq[i], lonSeq[i]));
				googleMap.addPolyline(lineBuilder.width(5f).color(0x80FF0000));
				List<LatLng> lineCoordinates = lineBuilder.getPoints();
				LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();
				for (LatLng point : lineCoordinates)
					latLngBoundsBuilder.include(point);
				try {
					LatLngBounds bounds = latLngBoundsBuilder.build();
					// The camera fits the track's bounds with 30 px padding. If the builder throws
					// IllegalStateException, the camera goes to the first track point at zoom 15
					// instead.
					googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 30));
				} catch (IllegalStateException ex) {
					CameraPosition cameraPosition = new CameraPosition.Builder().target(lineCoordinates.get(0)).zoom(15f).build();
					googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				}
			}
		} catch (NumberFormatException ex) {
			hideMapOverlay();
			ex.printStackTrace();
		} catch (ArrayIndexOutOfBoundsException ex) {
			hideMapOverlay();
			ex.printStackTrace();
		}
	}

	private void showElevation(String presetElevation) {
		if (elevSetting.equals("no"))
			return;
		// "-" marks a missing value and is shown as "---", as is any value that does not parse.
		if (presetElevation.equals("-"))
			presetElevation = "---";
		else {
			try {
				// Feet use 3.28 and yards 1.0936, so 100 becomes 328 ft or 109 yd. Any other unit
				// is shown unchanged, with the unit string appended.
				if (unit.equals("ft"))
					presetElevation = "" + Math.round(Integer.parseInt(presetElevation) * 3.28);
				else if (unit.equals("yd"))
					presetElevation = "" + Math.round(Integer.parseInt(presetElevation) * 1.0936);
			} catch (NumberFormatException ex) {
				presetElevation = "---";
			}
		}

		elevationText.setText(presetElevation + " " + unit);
	}

	private void showBearing(String presetBearing) {
		if (bearingSetting.equals("no"))
			return;
		// A value that does not parse becomes -1 and shows "---"; any other value is turned into a
		// direction label by GeoUtils.windDirection.
		int bearingValue = FormatUtils.parseIntOr(presetBearing, -1);
		presetBearing = bearingValue == -1 ? "---" : GeoUtils.windDirection(bearingValue);
		bearingText.setText(presetBearing);
	}

	private void showGps(String latValue, String lonValue) {
		if (gpsSetting.equals("no"))
			return;
		latText.setText(getText(ResourceIds.latLabel) + ": "
				+ GeoUtils.formatValue(latValue, decimalFormat));
		lonText.setText(getText(ResourceIds.lonLabel) + ": "
				+ GeoUtils.formatValue(lonValue, decimalFormat));
	}

	private void showSpeed(String presetSpeed) {
		if (speedSetting.equals("no"))
			return;
		if (presetSpeed.equals("-"))
			presetSpeed = "---";
		else if (unit.equals("m") == false) {
			try {
				presetSpeed = "" + Math.round(Integer.parseInt(presetSpeed) * 0.621371192);
			} catch (NumberFormatException ex) {
				presetSpeed = "---";
			}
		}

		if (unit.equals("m"))
			speedText.setText(presetSpeed + " " + getText(ResourceIds.speedUnitKmh));
		else
			speedText.setText(presetSpeed + " " + getText(ResourceIds.speedUnitMph));
	}

	/* toast messages */
	private void showToastById(int id, int duration) {
		showToast(getText(id), duration);
	}

	private void showToast(CharSequence message, int duration) {
		// Shown at the top centre, 200 px down; the field keeps the most recent toast.
		toast = Toast.makeText(this, message, duration);
		toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 200);
		toast.show();
	}
	
	@Override
	public void onMapReady(GoogleMap map) {
		// Stores the map, applies the chosen type and enables the compass and every gesture and
		// zoom control.
		if (map != null) {
			this.googleMap = map;
			this.googleMap.setMapType(mapType);
			UiSettings settings = this.googleMap.getUiSettings();
			settings.setCompassEnabled(true);
			settings.setScrollGesturesEnabled(true);
			settings.setTiltGesturesEnabled(true);
			settings.setRotateGesturesEnabled(true);
			settings.setZoomControlsEnabled(true);
			settings.setZoomGesturesEnabled(true);
		}
	}

	private void initMapFragment() {
		// Once the map is ready nothing more is done. Otherwise the fragment is looked up and
		// asked for the map; the plain layout has no fragment, so nothing happens there.
		if (googleMap == null) {
			mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(StringIds.mapFragment);
			if (mapFragment != null) {
				// Retaining the fragment keeps it across configuration changes.
				mapFragment.setRetainInstance(true);
				mapFragment.getMapAsync(this);
			}
		}
	}

	private void showSpeedMenu(View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		// The popup is placed at the button's on-screen position and is created once, then reused.
		int left = location[0], bottom = location[1];
		if (popupMenu == null)
			popupMenu = new CheckablePopup(this, left, bottom);
		else
			popupMenu.setPosition(left, bottom);
		
		// A second tap while the popup is open closes it.
		if (popupShowing) {
			popupMenu.dismiss();
			popupShowing = false;
		} else {
			CheckablePopup.Item normalItem, satelliteItem, terrainItem, hybridItem;
			boolean normalSelected = false, satelliteSelected = false, terrainSelected = false, hybridSelected = false;
			// The current type is checked; an unknown value checks "normal".
			switch (mapType) {
				case GoogleMap.MAP_TYPE_NORMAL:
					normalSelected = true;
					break;

				case GoogleMap.MAP_TYPE_SATELLITE:
					satelliteSelected = true;
					break;

				case GoogleMap.MAP_TYPE_HYBRID:
					hybridSelected = true;
					break;

				case GoogleMap.MAP_TYPE_TERRAIN:
					terrainSelected = true;
					break;

				default:
					normalSelected = true;
					break;
			}

			normalItem = new CheckablePopup.Item(getString(ResourceIds.mapTypeNormal), normalSelected, new Runnable() {
				@Override
				public void run() {
					setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
			});			
			satelliteItem = new CheckablePopup.Item(getString(ResourceIds.mapTypeSatellite), satelliteSelected, new Runnable() {
				@Override
				public void run() {
					setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				}
			});			
			terrainItem = new CheckablePopup.Item(getString(ResourceIds.mapTypeTerrain), terrainSelected, new Runnable() {
				@Override
				public void run() {
					setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				}
			});			
			hybridItem = new CheckablePopup.Item(getString(ResourceIds.mapTypeHybrid), hybridSelected, new Runnable() {
				@Override
				public void run() {
					setMapType(GoogleMap.MAP_TYPE_HYBRID);
				}
			});			

			// The list order is normal, satellite, hybrid, terrain, which differs from the order
			// the items are built in.
			CheckablePopup.Item[] items = { normalItem, satelliteItem, hybridItem, terrainItem };
			popupMenu.setItems(items);
			popupMenu.show();
			popupShowing = true;
		}
	}
	
	private void setMapType(int mapType) {
		// The type is kept even when the map is not ready, and onMapReady applies it.
		this.mapType = mapType;
		if (googleMap != null)
			googleMap.setMapType(mapType);
		popupMenu.dismiss();
		popupShowing = false;
	}

	private void changeFile(int direction, String viewMode) {
		String dirLabel = "left";
		int toastSuccess = -1, toastFailure = -1;

		// Each code sets its arrow's pressed image and toast texts; the two previous codes search
		// left and the two next codes right. Any other code returns without moving.
		switch (direction) {
			case PlaybackHandler.GO_PREV_ALL:
				prevAllButton.setImageResource(DrawableIds.arrowLeftPressed);
				toastSuccess = ResourceIds.prevAllOk;
				toastFailure = ResourceIds.prevAllFail;
				break;
	
			case PlaybackHandler.GO_PREV_FOLDER:
				prevFolderButton.setImageResource(DrawableIds.arrowLeftPressed);
				toastSuccess = ResourceIds.prevFolderOk;
				toastFailure = ResourceIds.prevFolderFail;
				break;
	
			case PlaybackHandler.GO_NEXT_ALL:
				nextAllButton.setImageResource(DrawableIds.arrowRightPressed);
				toastSuccess = ResourceIds.nextAllOk;
				toastFailure = ResourceIds.nextAllFail;
				dirLabel = "right";
				break;
	
			case PlaybackHandler.GO_NEXT_FOLDER:
				nextFolderButton.setImageResource(DrawableIds.arrowRightPressed);
				toastSuccess = ResourceIds.nextFolderOk;
				toastFailure = ResourceIds.nextFolderFail;
				dirLabel = "right";
				break;
	
			default:
				return;
		}
	
		// The GO_* message refreshes the arrows 500 ms later, and that also replaces the pressed
		// image set above.
		handler.sendMessageDelayed(handler.obtainMessage(direction), 500);
		// Remembered for onCompletion and for moving on after a delete.
		lastDirection = direction;
		navigateFile(dirLabel, viewMode, toastSuccess, toastFailure);		
	}

	/*
	 * Message codes: HIDE_TOOLBAR hides the toolbar, the GO_* codes refresh the
	 * navigation arrows after a file change, ONE_SEC updates the overlays every second.
	 */
	private static class PlaybackHandler extends Handler {
		public static final int HIDE_TOOLBAR = 1;
		public static final int GO_PREV_ALL = 2;
		public static final int GO_PREV_FOLDER = 3;
		public static final int GO_NEXT_ALL = 4;
		public static final int GO_NEXT_FOLDER = 5;
		public static final int ONE_SEC = 6;
		/**
		 * Weak, so the static handler does not keep a finished activity in memory; attach replaces
		 * it with the current instance.
		 */
		private WeakReference<VideoPlay> playRef;

		public PlaybackHandler(VideoPlay playActivity) {
			this.playRef = new WeakReference<VideoPlay>(playActivity);
		}

		public void attach(VideoPlay playActivity) {
			this.playRef = new WeakReference<VideoPlay>(playActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			VideoPlay play = playRef.get();
			// Once the activity is gone the message gets the default handling and nothing is
			// rescheduled.
			if (play == null) {
				super.handleMessage(msg);
				return;
			}
			switch (msg.what) {
				case HIDE_TOOLBAR:
					// Skipped while the options menu is open; onPanelClosed hides the toolbar then
					// instead.
					if (!play.optionsMenuOpen)
						play.hideToolbar();
					break;
	
				case ONE_SEC:
					try {
						// Times are in whole seconds. At position 75 the date line shows the
						// recording start plus 1 min 15 s, and the time line shows the position
						// over the duration.
						int duration = play.mediaPlayer.getDuration() / 1000;
						play.position = play.mediaPlayer.getCurrentPosition() / 1000;
						if (play.position < 0)
							play.position = 0;
						play.calendar.set(play.baseYear, play.baseMonth, play.baseDay, play.baseHour, play.baseMinute, play.baseSecond);
						play.calendar.add(Calendar.SECOND, play.position);
						play.dateText.setText(play.dateFormat.format(play.calendar.getTime()));
						play.timeText.setText(FormatUtils.formatDuration(play.position) + " / "
								+ FormatUtils.formatDuration(duration));
						// Values are shown only when the speed, elevation, bearing and latitude
						// arrays reach this second; otherwise every overlay shows "---".
						if (play.speedSeq != null && play.speedSeq.length > play.position
								&& play.elevSeq.length > play.position
								&& play.degreeSeq.length > play.position
								&& play.latSeq.length > play.position) {
							play.showSpeed(play.speedSeq[play.position]);
							play.showElevation(play.elevSeq[play.position]);
							play.showBearing(play.degreeSeq[play.position]);
							play.showGps(play.latSeq[play.position], play.lonSeq[play.position]);
							if (play.mapVisible)
								play.updateMapMarker();
						} else {
							play.showSpeed("-");
							play.showElevation("-");
							play.showBearing("-");
							play.showGps("-", "-");
						}
					} catch (Exception e) {
						// Any exception is logged and the tick continues.
						AppUtils.log("VideoPlay 1-sec exception: " + e.getMessage());
					}
					// The tick always queues the next one, so it runs until onPause, resetDisplay
					// or a restart removes it.
					handler.sendMessageDelayed(handler.obtainMessage(ONE_SEC), 1000);
					break;
	
				case GO_PREV_ALL:
				case GO_NEXT_ALL:
				case GO_PREV_FOLDER:
				case GO_NEXT_FOLDER:
					// All four navigation codes only refresh the arrows for the file that is now
					// current.
					play.updateNavArrows();
					break;

				default:
					super.handleMessage(msg);
					break;							
			}
		}
	}
}
