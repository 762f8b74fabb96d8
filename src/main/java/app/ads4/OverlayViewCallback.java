/*
 * Contract of three callbacks: bind a given view, unbind, and release.
 */
package app.ads4;

import android.view.View;

public interface OverlayViewCallback {
    void bindView(View view);

    void unbind();

    void release();
}
