package app.camera;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.taldevio.lib.DRApp;
import com.taldevio.services.BckgrService;

import app.util.AppUtils;

public class OverlayView extends SurfaceView implements SurfaceHolder.Callback {

	DRApp app;
	Context context;

	public OverlayView(Context context, DRApp app) {
		super(context);
		this.context = context;
		this.app = app;
	}

	public void setup() {
		AppUtils.log("overlay setup");
		app.surfaceHolder = getHolder();
		// Push buffers let the camera render straight into this surface.
		app.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		app.surfaceHolder.addCallback(this);
	}

	@Override
	public void onAttachedToWindow() {
		try {
			super.onAttachedToWindow();
		} catch (Exception e) {
			AppUtils.log("overlay onAttachedToWindow exception: " + e.getMessage());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		AppUtils.log("overlay surfaceCreated");
		app.surfaceHolder = holder;
		// The camera is released before any restart so a new capture never finds it still held.
		app.recordingState.releaseCamera();
		// locationActive is cleared after one use, so a later surface recreation takes the else
		// branch.
		if(app.locationActive) {
			if(app.recordingState.recordingMode) {
				// A failed photo start reports off on both the app and the service button.
				if(app.recordingState.startPhotoCapture()) {
					app.setPhotoStatus(true);
					if(app.bckgrService != null)
						app.bckgrService.updatePhotoButton(true);
				}
				else {
					app.setPhotoStatus(false);
					if(app.bckgrService != null)
						app.bckgrService.updatePhotoButton(false);
					app.locationActive = false;
				}
			}
			else {
				// The argument to startVideoCapture differs by path: 1 after location, 2
				// otherwise.
				if(app.recordingState.rescueEnabled)
					app.recordingState.startVideoCapture(1);
				app.locationActive = false;
			}
		}
		else {
			if(app.recordingState.rescueEnabled)
				app.recordingState.startVideoCapture(2);
			else
				app.recordingState.initializeCamera(false);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		AppUtils.log("overlay surfaceDestroyed");
	}
}
