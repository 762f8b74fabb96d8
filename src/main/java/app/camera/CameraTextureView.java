/*
 * A TextureView that listens to its own surface-texture events, keeps the texture while it exists,
 * and hands it to a registered PreviewSurfaceCallback once it becomes available.
 * setupSurfaceListener must be called for any events to arrive. The callback has to be set before
 * the texture appears, because it is notified only at that moment.
 */
package app.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import app.util.AppUtils;

public class CameraTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    private SurfaceTexture surfaceTexture;

    private PreviewSurfaceCallback surfaceListener;

    public CameraTextureView(Context context) {
        super(context);
    }

    public void setupSurfaceListener() {
        AppUtils.logDebug("camview setup");

        setSurfaceTextureListener(this);
    }

    /**
     * Returns the cached texture instead of the parent's. It is null before availability and after
     * destruction.
     */
    @Override
    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        AppUtils.logDebug("camview available");
        this.surfaceTexture = surfaceTexture;
        if (this.surfaceListener != null) {
            this.surfaceListener.onSurfaceReady(surfaceTexture);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        AppUtils.logDebug("camview destroyed");
        this.surfaceTexture = null;
        // Returning true tells the framework to release the texture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        AppUtils.logDebug("camview changed");
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public void setSurfaceListener(PreviewSurfaceCallback callback) {
        this.surfaceListener = callback;
    }
}
