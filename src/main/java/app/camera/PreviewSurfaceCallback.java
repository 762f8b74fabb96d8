/*
 * Receives the surface texture once the preview view has one ready.
 */
package app.camera;

import android.graphics.SurfaceTexture;

public interface PreviewSurfaceCallback {
    public void onSurfaceReady(SurfaceTexture surface);
}
