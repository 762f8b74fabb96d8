package com.taldevio.lib;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Hidden 1x1 surface that the background service adds to the window manager so the camera has a
 * preview surface to record into while the main activity is not shown.
 */
public class OverlayPreview extends SurfaceView implements SurfaceHolder.Callback{
	Context mCtx = null;
	DRApp app;
	
	
	public OverlayPreview(Context context, DRApp app1) {
		super(context);
		mCtx = context;
		app = app1;
	}
	
	public void setup(){
		Helper.writeDebug("overlay setup", app);
		// The holder is published on app so camera code can attach to it; push buffers is the
		// surface type older camera previews require.
		app.surfHolder = this.getHolder();
		app.surfHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);		
		app.surfHolder.addCallback(this);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Helper.writeDebug("overlay surfaceCreated", app);
		app.surfHolder = holder;
		// The camera is released first so capture can restart on the new surface.
		app.mCamRec.releaseCamera();
		if(app.newAppStart){
			if(Voyager.photoButton.isChecked()){
				//in app initialization with photo
				if(app.mCamRec.startPhotoCapture()){
					app.photoSetChecked(true);
					if(app.mOverlayService != null){
						app.mOverlayService.photoLightOn(true);
					}
				} else {
					app.photoSetChecked(false);
					if(app.mOverlayService != null){
						app.mOverlayService.photoLightOn(false);
					}
					// newAppStart is cleared only when photo capture fails, so a successful photo
					// start keeps it set for later surface creations.
					app.newAppStart = false;					
				}
			} else { //photo not checked
				//in app initialization with video	
				if(Voyager.videoButton.isChecked()){
					//video is checked	
					app.mCamRec.startVideoCapture(1);
				}
				app.newAppStart = false;	
			}
		} else { //not a kill/restart
			if(Voyager.videoButton.isChecked()){
				//video is checked	
				app.mCamRec.startVideoCapture(2);
			} else {
				// no video checked
				app.mCamRec.initializeCamera();
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Helper.writeDebug("overlay surfaceDestroyed", app);
	}

}
