package com.taldevio.services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldevio.activities.Voyager;
import com.taldevio.lib.DRApp;
import com.taldevio.receivers.BackgroundReceiver;
import com.taldevio.v.R;

import app.camera.OverlayView;
import app.util.AppUtils;

/**
 * Foreground service that draws floating video, rescue and photo buttons over other apps and hosts
 * the hidden camera preview surface.
 */
public class BckgrService extends Service {
	DRApp app;
	
	LinearLayout overlayGroup;
	private View videoLight;
	private View photoLight;
	private View rescueBtn;
	private View micLight;

	private boolean videoOn;
	private boolean photoOn;
	private boolean micOn;
	Handler mHandler = new Handler();
	Context mContext;
	WindowManager mWm = null;
	private OverlayView bckgrOverlay;

	public boolean isBound = false;

	private LocalBinder mBinder = new LocalBinder(this);

	public static class LocalBinder extends Binder {

		private BckgrService service;

		public LocalBinder(BckgrService service) {
			this.service = service;
		}

		public BckgrService getService() {
			return service;
		}

		/**
		 * Drops the binder's reference to the service so a client that keeps the binder does not
		 * keep the destroyed service reachable.
		 */
		public void detachFromService() {
			service = null;

			attachInterface(null, null);
		}
	}

	SharedPreferences settings;

	@Override
	public IBinder onBind(Intent intent) {
		AppUtils.log("service onBind");
		// All overlay setup happens on bind; onStartCommand does no setup, so starting without
		// binding never shows the buttons.
		isBound = true;
		handleCommand(intent);
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		AppUtils.log("service onUnbind");
		isBound = false;
		return super.onUnbind(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AppUtils.log("service onCreate");
		// The capture controller must exist because handleCommand reads its state; without it
		// the service tears itself down.
		if (((DRApp) this.getApplication()).recordingState == null) {
			//shouldn't happen
			onDestroy();
		} else {
			mContext = getBaseContext();
			app = (DRApp) this.getApplication();
			settings = PreferenceManager.getDefaultSharedPreferences(this);
			bckgrOverlay = new OverlayView(mContext, app);
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		AppUtils.log("service onStart");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppUtils.log("service onStartCommand");
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppUtils.log("service onDestroy");
		// The button group and the preview surface added in handleCommand are both removed here.
		if (mWm != null && overlayGroup != null) {
			AppUtils.log("removing background buttons");
			mWm.removeView(overlayGroup);
		}
		if (mWm != null && bckgrOverlay != null && bckgrOverlay.getParent() != null) {
			mWm.removeView(bckgrOverlay);
		}
		// Runs after super.onDestroy, so a later onDestroy on the same service would hit a null
		// mBinder.
		mBinder.detachFromService();
		mBinder = null;
	}

	private void handleCommand(Intent intent) {
		if (intent != null) {
			Bundle b = intent.getExtras();
			// With no extras nothing is built, so overlayGroup stays null and showButtons or
			// hideButtons would throw.
			if (b != null) {

				// A missing dpiScale reads as 0.0, which makes dim 0 and the separators
				// zero-sized.
				final double dpiScale = b.getDouble("dpiScale");

				videoOn = app.recordingState.rescueEnabled;
				photoOn = app.recordingState.recordingMode;
				micOn = app.micEnabled;

				app.recordingState.showVideoNotif(videoOn, false);

				if (app.mNotif != null) {
					AppUtils.log("service notification");
					startForeground(1, app.mNotif);
				}

				// The view work is posted to the handler so it runs after onBind returns.
				mHandler.post(new Runnable() {
					@Override
					public void run() {

						if (mWm == null) {
							mWm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
						}

						Boolean bRescuePref = settings.getBoolean("bckgr_rescue",
								Voyager.bckgrRescuePrefDef);
						Boolean bVidPref = settings.getBoolean("bckgr_video",
								Voyager.bckgrVideoPrefDef);
						Boolean bPhPref = settings.getBoolean("bckgr_photo",
								Voyager.bckgrPhotoPrefDef);
						Boolean bMicPref = settings.getBoolean("bckgr_mic",
								Voyager.bckgrMicPrefDef);

						String sGroupPref = settings.getString("bckgr_group",
								Voyager.bckgrGroupPrefDef);
						String sSizePref = settings.getString("bckgr_size",
								Voyager.bckgrSizePrefDef);
						String sHorizPref = settings.getString("bckgr_horiz",
								Voyager.bckgrHorizPrefDef);
						String sHorizDistPref = settings.getString("bckgr_horiz_dist",
								Voyager.bckgrHorizDistPrefDef);
						String sVertPref = settings.getString("bckgr_vert",
								Voyager.bckgrVertPrefDef);
						String sVertDistPref = settings.getString("bckgr_vert_dist",
								Voyager.bckgrVertDistPrefDef);

						int dim;

						int bckgrLayoutId;

						if (sSizePref.equals("small")) {
							// Button span in pixels, for example 60 * 1.5 = 90 for small or 90 *
							// 1.5 = 135 for large.
							dim = (int) Math.round(60 * dpiScale);
							bckgrLayoutId = R.layout.bckgr_btn_small;
						} else { // large
							dim = (int) Math.round(90 * dpiScale);
							bckgrLayoutId = R.layout.bckgr_btn_large;
						}

						int horizGrav = Gravity.LEFT;
						if (sHorizPref.equals("left"))
							horizGrav = Gravity.LEFT;
						if (sHorizPref.equals("center"))
							horizGrav = Gravity.CENTER_HORIZONTAL;
						if (sHorizPref.equals("right"))
							horizGrav = Gravity.RIGHT;

						int horizDist = 0;
						if (sHorizPref.equals("specific")) {
							// A non-numeric distance preference throws NumberFormatException here.
							horizDist = Integer.valueOf(sHorizDistPref);
						}

						int vertGrav = Gravity.TOP;
						if (sVertPref.equals("top"))
							vertGrav = Gravity.TOP;
						if (sVertPref.equals("middle"))
							vertGrav = Gravity.CENTER_VERTICAL;
						if (sVertPref.equals("bottom"))
							vertGrav = Gravity.BOTTOM;

						int vertDist = 0;
						if (sVertPref.equals("specific")) {
							vertDist = Integer.valueOf(sVertDistPref);
						}

						overlayGroup = new LinearLayout(mContext);
						overlayGroup
								.setLayoutParams(new WindowManager.LayoutParams(
										WindowManager.LayoutParams.WRAP_CONTENT,
										WindowManager.LayoutParams.WRAP_CONTENT));

						int hsWidth = 0;
						int hsHeight = 0;

						// The separators are 1 pixel thick across the group axis and dim long
						// along the other axis, so they match the button size.
						if (sGroupPref.equals("horiz")) {
							overlayGroup
									.setOrientation(LinearLayout.HORIZONTAL);
							hsHeight = dim;
							hsWidth = 1;
						} else {
							overlayGroup.setOrientation(LinearLayout.VERTICAL);
							hsHeight = 1;
							hsWidth = dim;
						}

						LayoutInflater inflater = (LayoutInflater) mContext
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

						LinearLayout.LayoutParams hairParams1 = new LinearLayout.LayoutParams(
								hsWidth, hsHeight);
						View viewHair1 = new View(mContext);
						viewHair1.setBackgroundColor(Color.GRAY);
						viewHair1.setLayoutParams(hairParams1);

						LinearLayout.LayoutParams hairParams2 = new LinearLayout.LayoutParams(
								hsWidth, hsHeight);
						View viewHair2 = new View(mContext);
						viewHair2.setBackgroundColor(Color.GRAY);
						viewHair2.setLayoutParams(hairParams2);

						if (bVidPref) {
							View videoBtn = inflater.inflate(
									bckgrLayoutId, null);
							TextView videoLabel = (TextView) videoBtn
									.findViewById(R.id.btn_label);
							videoLabel.setText(getText(R.string.Video_short));
							videoLight = videoBtn.findViewById(R.id.btn_light);
							updateVideoButton(videoOn);
							overlayGroup.addView(videoBtn);
							// The first separator is added only when a button follows; the rescue
							// button after it is visible only while video runs with rescue
							// enabled.
							if ((videoOn && bRescuePref)
									|| bPhPref) {
								overlayGroup.addView(viewHair1);
							}
							videoBtn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									if (videoOn) {
										// stop
										app.recordingState.stopVideoCapture(false);
										
										app.recordingState.showVideoNotif(false, false);
										
										// Stopping never changes videoOn here; it is expected to
										// flip through updateVideoButton.
										rescueBtn.setVisibility(View.GONE);
									} else {
										// start
										app.recordingState.startVideoCapture(1);
										if (bRescuePref) {
											rescueBtn.setVisibility(View.VISIBLE);
										}
									}
								}
							});
							videoBtn.setOnLongClickListener(new View.OnLongClickListener() {
								public boolean onLongClick(View view) {
									DRApp.returnToMain("android.intent.action.MAIN");
									return true;
								}
							});
						}
						// The rescue button is always inflated, even when the video button is off,
						// because updateVideoButton and the video click handler use rescueBtn.
						rescueBtn = inflater.inflate(bckgrLayoutId,
								null);
						TextView rescueLabel = (TextView) rescueBtn
								.findViewById(R.id.btn_label);
						rescueLabel.setText(getText(R.string.Rescue_short));
						View rescueLight = rescueBtn
								.findViewById(R.id.btn_light);
						// The rescue button has no status light, so its light view is made
						// transparent.
						rescueLight.setBackgroundColor(0 // transparent
						);
						overlayGroup.addView(rescueBtn);
						if (bPhPref) {
							overlayGroup.addView(viewHair2);
						}
						rescueBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								app.recordingState.rescueVideo(4);
							}
						});
						rescueBtn.setOnLongClickListener(new View.OnLongClickListener() {
							public boolean onLongClick(View view) {
								DRApp.returnToMain("android.intent.action.MAIN");
								return true;
							}
						});
						if (videoOn && bRescuePref) {
							rescueBtn.setVisibility(View.VISIBLE);
						} else {
							rescueBtn.setVisibility(View.GONE);
						}
						if (bPhPref) {
							View photoBtn = inflater.inflate(
									bckgrLayoutId, null);
							TextView photoLabel = (TextView) photoBtn
									.findViewById(R.id.btn_label);
							photoLabel.setText(getText(R.string.Photo_short));
							photoLight = photoBtn.findViewById(R.id.btn_light);
							updatePhotoButton(photoOn);
							overlayGroup.addView(photoBtn);
							photoBtn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (photoOn) {
										app.recordingState.stopPhotoCapture(false);
										app.setPhotoStatus(false);
										app.recordingState.showVideoNotif(videoOn, false);
										updatePhotoButton(false);
									} else {

										// Photo capture can fail, so the checked state and light
										// follow the result, not the request.
										if(app.recordingState.startPhotoCapture()){
											app.setPhotoStatus(true);
											updatePhotoButton(true);
										} else {
											app.setPhotoStatus(false);
											updatePhotoButton(false);
										}
										app.recordingState.showVideoNotif(videoOn, false);
										
									}
								}
							});
							photoBtn.setOnLongClickListener(new View.OnLongClickListener() {
								public boolean onLongClick(View view) {
									DRApp.returnToMain("android.intent.action.MAIN");
									return true;
								}
							});
						}
						if (bMicPref) {
							View micBtn = inflater.inflate(
									bckgrLayoutId, null);
							TextView micLabel = (TextView) micBtn
									.findViewById(R.id.btn_label);
							micLabel.setText(getText(R.string.Mic_short));
							micLight = micBtn.findViewById(R.id.btn_light);
							updateMicIcon(micOn);
							overlayGroup.addView(micBtn);
							// The background receiver turns the mic over and restarts a
							// recording in progress.
							micBtn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent micIntent = new Intent(mContext, BackgroundReceiver.class);
									micIntent.setAction(micOn ? "com.taldevio.background.MIC_OFF"
											: "com.taldevio.background.MIC_ON");
									sendBroadcast(micIntent);
								}
							});
						}
						// container for buttons
						if (mWm != null) {
							// horizDist and vertDist are the x and y offsets from the gravity
							// edge; they are nonzero only for the specific preference, otherwise
							// 0.
							WindowManager.LayoutParams params = new WindowManager.LayoutParams(
									WindowManager.LayoutParams.WRAP_CONTENT,
									WindowManager.LayoutParams.WRAP_CONTENT,
									horizDist, vertDist,
									WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
									WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
											| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
									PixelFormat.TRANSLUCENT);
							params.gravity = horizGrav | vertGrav;
							mWm.addView(overlayGroup, params);
						}
						
						//need this somewhere so start video can be called from service
						if (mWm != null) {
							// This 1x1 window holds the camera preview surface so capture can
							// start while only the service is running.
							WindowManager.LayoutParams params = new WindowManager.LayoutParams(
									1, 1,
									WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
									WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
											| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
									PixelFormat.TRANSLUCENT);
							params.gravity = horizGrav | vertGrav;
							mWm.addView(bckgrOverlay, params);
						}
						
						// setup runs after addView, so surfaceCreated fires once the window has a
						// surface.
						bckgrOverlay.setup();
						
						// A hide request that arrived before the buttons existed is applied now
						// and cleared.
						if (app.paused) {
							hideButtons();
							app.paused = false;
						}
					}
				});
			}
		}
	}
	
	public void showButtons(){
		AppUtils.log("showing background buttons");
		overlayGroup.setVisibility(View.VISIBLE);
	}
	
	public void hideButtons(){
		AppUtils.log("hiding background buttons");
		overlayGroup.setVisibility(View.GONE);
	}

	public boolean areButtonsVisible() {
		return overlayGroup != null && overlayGroup.getVisibility() == View.VISIBLE;
	}

	/** Starts the remote-tracking socket service. */
	public void startWebSocketService() {
		startService(new Intent(this, WebsocketService.class));
	}

	public void updateVideoButton(boolean lOn) {
		// Turning video off always hides the rescue button, even when there is no video light to
		// update.
		if(!lOn && rescueBtn != null)
			rescueBtn.setVisibility(View.GONE);
		
		if (videoLight != null) {
			if (lOn) {
				videoLight.setBackgroundColor(0xff00ff00 // green
				);
				// videoOn only changes when the video button exists; with no video light it keeps
				// its last value.
				videoOn = true;
			} else {
				videoLight.setBackgroundColor(0xff565656 // gray
				);
				videoOn = false;
			}
		}
	}

	public void updatePhotoButton(boolean lOn) {
		if (photoLight != null) {
			if (lOn) {
				photoLight.setBackgroundColor(0xff00ff00 // green
				);
				photoOn = true;
			} else {
				photoLight.setBackgroundColor(0xff565656 // gray
				);
				photoOn = false;
			}
		}
	}

	public void updateMicIcon(boolean lOn) {
		if (micLight != null) {
			micLight.setBackgroundColor(lOn ? 0xff00ff00 // green
					: 0xff565656 // gray
			);
			micOn = lOn;
		}
	}
}
