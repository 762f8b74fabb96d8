/*
 * Declares the accessors a native ad implementation must provide for its text, images, price,
 * rating, store, video controller and extras, plus a deprecated callback for handing over a loaded
 * ad.
 */
package nativead;

import java.util.List;

import app.ads.VideoController;

/**
 * Represents a native ad.
 */
@Deprecated
public abstract class NativeAdData {
    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract String getAdvertiser();

    public abstract AdImage getIcon();

    public abstract List<AdImage> getImages();

    public abstract String getPrice();

    /**
     * Boxed Double, so an implementation can return null here.
     */
    public abstract Double getStarRating();

    public abstract String getStore();

    @Deprecated
    public abstract VideoController getVideoController();

    public abstract Object getExtras();

    @Deprecated
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAdData nativeAd);
    }
}
