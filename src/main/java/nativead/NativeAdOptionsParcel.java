/*
 * Carries a start-muted flag, an optional video controller and an optional media binder through a
 * Parcel as fields 1, 2 and 3. The video controller travels as a binder: the constructor wraps an
 * incoming binder through VideoControllerStub.asInterface, and writeToParcel turns it back with
 * asBinder. The media binder is kept raw and is only wrapped by ny.M6 when getMediaBinderInterface
 * is called.
 */
package nativead;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.ads.ny;
import com.google.android.gms.internal.ads.oy;

import adclient.IVideoController;
import adclient.VideoControllerStub;
import safeparcel.ParcelWriter;
import safeparcel.ParcelableBase;

/**
 * Parcelable holding a start-muted flag, an optional video controller and an optional media binder.
 */
@Deprecated
public final class NativeAdOptionsParcel extends ParcelableBase {
    public static final Parcelable.Creator<NativeAdOptionsParcel> CREATOR = new NativeAdOptionsParcelCreator();

    private final boolean startMuted;

    private final IVideoController videoController;

    private final IBinder mediaBinder;

    NativeAdOptionsParcel(boolean startMuted,
                          IBinder videoControllerBinder,
                          IBinder mediaContent) {
        this.startMuted = startMuted;
        // A null binder leaves videoController null instead of being passed to asInterface.
        this.videoController = videoControllerBinder != null ? VideoControllerStub.asInterface(videoControllerBinder) : null;
        this.mediaBinder = mediaContent;
    }

    /**
     * Returns the start-muted flag.
     */
    public final boolean getStartMuted() {
        return this.startMuted;
    }

    public final IVideoController getVideoController() {
        return this.videoController;
    }

    /**
     * Wraps the stored media binder, or returns null when none was set.
     */
    public final oy getMediaBinderInterface() {
        if (this.mediaBinder == null) {
            return null;
        }
        oy asInterface = ny.M6(mediaBinder);
        return asInterface;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int beginObjectHeader = ParcelWriter.beginObjectHeader(dest);
        ParcelWriter.writeBoolean(dest, 1, getStartMuted());
        IInterface videoControllerInterface = videoController;
        // A null controller writes null for field 2 rather than calling asBinder on it.
        ParcelWriter.writeBinder(dest, 2, videoControllerInterface == null ? null : videoControllerInterface.asBinder(), false);
        ParcelWriter.writeBinder(dest, 3, mediaBinder, false);
        ParcelWriter.finishObjectHeader(dest, beginObjectHeader);
    }
}
