package nativead;

import app.ads.VideoOptions;

/**
 * This class contains all of the parameterizations that can affect how ads are loaded.
 */
@Deprecated
public final class NativeAdOptions {
    private final boolean returnUrlsForImageAssets;
    private final int imageOrientation;
    private final int mediaAspectRatio;
    private final boolean requestMultipleImages;
    private final int adChoicesPlacement;
    private final VideoOptions videoOptions;
    private final boolean customControlsRequested;

    /**
     * Copies each builder value once, so later changes to the builder do not affect this instance.
     */
    NativeAdOptions(Builder builder) {
        this.returnUrlsForImageAssets = NativeAdOptions.Builder.getReturnUrlsForImageAssets(builder);
        this.imageOrientation = NativeAdOptions.Builder.getImageOrientation(builder);
        this.mediaAspectRatio = NativeAdOptions.Builder.getMediaAspectRatio(builder);
        this.requestMultipleImages = NativeAdOptions.Builder.getRequestMultipleImages(builder);
        this.adChoicesPlacement = NativeAdOptions.Builder.getAdChoicesPlacement(builder);
        this.videoOptions = NativeAdOptions.Builder.getVideoOptions(builder);
        this.customControlsRequested = NativeAdOptions.Builder.getCustomControlsRequested(builder);
    }

    /**
     * Returns the ad choices placement, as set via {@link Builder#setAdChoicesPlacement(int)} or the
     * default, which is 1.
     */
    public int getAdChoicesPlacement() {
        return this.adChoicesPlacement;
    }

    @Deprecated
    public int getImageOrientation() {
        return this.imageOrientation;
    }

    public int getMediaAspectRatio() {
        return this.mediaAspectRatio;
    }

    public VideoOptions getVideoOptions() {
        return this.videoOptions;
    }

    /**
     * Returns whether multiple images should be requested.
     */
    public boolean getRequestMultipleImages() {
        return this.requestMultipleImages;
    }

    /**
     * Returns whether URLs should be returned for image assets.
     */
    public boolean getReturnUrlsForImageAssets() {
        return this.returnUrlsForImageAssets;
    }

    public final boolean getCustomControlsRequested() {
        return this.customControlsRequested;
    }

    @Deprecated
    public static final class Builder {
        private boolean returnUrlsForImageAssets = false;
        /**
         * Default -1; none of the setters checks its value.
         */
        private int imageOrientation = -1;
        /**
         * Default 0; any int is accepted by the setter.
         */
        private int mediaAspectRatio = 0;
        private boolean requestMultipleImages = false;
        private int adChoicesPlacement = 1;
        /**
         * Stays null unless setVideoOptions is called, and getVideoOptions then returns null.
         */
        private VideoOptions videoOptions;
        private boolean customControlsRequested = false;

        /**
         * These static accessors let NativeAdOptions read the builder's private fields.
         */
        static int getAdChoicesPlacement(Builder builder) {
            return builder.adChoicesPlacement;
        }

        static int getImageOrientation(Builder builder) {
            return builder.imageOrientation;
        }

        static int getMediaAspectRatio(Builder builder) {
            return builder.mediaAspectRatio;
        }

        static VideoOptions getVideoOptions(Builder builder) {
            return builder.videoOptions;
        }

        static boolean getRequestMultipleImages(Builder builder) {
            return builder.requestMultipleImages;
        }

        static boolean getReturnUrlsForImageAssets(Builder builder) {
            return builder.returnUrlsForImageAssets;
        }

        static boolean getCustomControlsRequested(Builder builder) {
            return builder.customControlsRequested;
        }

        /**
         * All parameters are optional and are set to default values. To override a parameter, use any
         * of the {@code setXXX} methods described below.
         */
        public Builder() {
        }

        /**
         * Constructs a {@link NativeAdOptions} with the parameters set.
         */
        public NativeAdOptions build() {
            // Each call makes a new instance from the current values, so one builder can produce
            // several option sets.
            return new NativeAdOptions(this);
        }

        /**
         * Specifies the ad choices placement. Default value is 1.
         */
        public Builder setAdChoicesPlacement(int adChoicesPlacement) {
            this.adChoicesPlacement = adChoicesPlacement;
            return this;
        }

        /**
         * Sets the requested image orientation. Default value is -1.
         */
        @Deprecated
        public Builder setImageOrientation(int orientation) {
            this.imageOrientation = orientation;
            return this;
        }

        public Builder setMediaAspectRatio(int aspectRatioNum) {
            this.mediaAspectRatio = aspectRatioNum;
            return this;
        }

        /**
         * Sets whether custom controls are requested for VideoOption. Default value is {@code false}.
         */
        public Builder setCustomControlsRequested(boolean requestCustomControls) {
            this.customControlsRequested = requestCustomControls;
            return this;
        }

        /**
         * Sets whether multiple images should be requested. Default value is {@code false}.
         */
        public Builder setRequestMultipleImages(boolean shouldRequestMultipleImages) {
            this.requestMultipleImages = shouldRequestMultipleImages;
            return this;
        }

        /**
         * Sets whether URLs should be returned for image assets. Default value is {@code false}.
         */
        public Builder setReturnUrlsForImageAssets(boolean shouldReturnUrlsForImageAssets) {
            this.returnUrlsForImageAssets = shouldReturnUrlsForImageAssets;
            return this;
        }

        /**
         * Configures the video options for the ad.
         */
        public Builder setVideoOptions(VideoOptions videoOptions) {
            this.videoOptions = videoOptions;
            return this;
        }
    }
}
