/*
 * Empty default handlers for each ad lifecycle event, so a subclass overrides only the events it
 * needs.
 */
package app.ads;

public abstract class AdCallbacks {

    public void onAdLoaded() {}
    public void onAdFailed(ErrorReporter error) {}
    public void onAdOpened() {}
    public void onAdSwipeGestureClicked() {}
    public void onAdClicked() {}
    public void onAdImpression() {}
    public void onAdClosed() {}
}
