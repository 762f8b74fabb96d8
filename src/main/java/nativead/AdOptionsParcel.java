/*
 * Carries a start-muted flag and an optional binder across a Parcel, writing them as fields 1 and
 * 2 of a header-framed object that AdOptionsParcelCreator reads back into a new instance.
 */
package nativead;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.ads.ny;
import com.google.android.gms.internal.ads.oy;

import safeparcel.ParcelWriter;
import safeparcel.ParcelableBase;

/**
 * Parcelable holding a start-muted flag and an optional binder.
 */
public final class AdOptionsParcel extends ParcelableBase {
    /**
     * The field ids written in writeToParcel must stay in step with the ids AdOptionsParcelCreator
     * switches on.
     */
    public static final Parcelable.Creator<AdOptionsParcel> CREATOR = new AdOptionsParcelCreator();

    private final boolean startMuted;

    private final IBinder binder;

    /**
     * Package-private, so code outside this package cannot call it and gets instances through
     * CREATOR.
     */
    AdOptionsParcel(boolean startMuted,
                    IBinder iBinder) {
        this.startMuted = startMuted;
        this.binder = iBinder;
    }

    /**
     * Returns the start-muted flag.
     */
    public boolean getStartMuted() {
        return this.startMuted;
    }

    /**
     * Wraps the stored binder, or returns null when none was set.
     */
    public final oy getBinderInterface() {
        if (this.binder == null) {
            return null;
        }
        oy asInterface = ny.M6(binder);
        return asInterface;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The value from beginObjectHeader is passed back to finishObjectHeader after the last
        // field, so every field write must sit between these two calls.
        int beginObjectHeader = ParcelWriter.beginObjectHeader(dest);
        ParcelWriter.writeBoolean(dest, 1, getStartMuted());
        ParcelWriter.writeBinder(dest, 2, binder, false);
        ParcelWriter.finishObjectHeader(dest, beginObjectHeader);
    }
}
