/*
 * Decodes a NativeAdOptionsParcel written by its writeToParcel, reading field 1 as the start-muted
 * flag and fields 2 and 3 as the video controller and media binders, with false and null for
 * absent fields.
 */
package nativead;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelReader;

public final class NativeAdOptionsParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int containerEnd = ParcelReader.validateObjectHeader(parcel);
        boolean startMuted = false;
        IBinder videoControllerBinder = null;
        IBinder mediaContentBinder = null;
        // Each pass reads one field header and its value, so dataPosition advances until it
        // reaches containerEnd; unknown ids are skipped and a repeated id keeps the last value.
        while (parcel.dataPosition() < containerEnd) {
            int header = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    startMuted = ParcelReader.readBoolean(parcel, header);
                    break;
                case 2:
                    videoControllerBinder = ParcelReader.readBinder(parcel, header);
                    break;
                case 3:
                    mediaContentBinder = ParcelReader.readBinder(parcel, header);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(parcel, containerEnd);
        // Argument order matters: both binders share a type, so swapping them would still compile
        // but mix up the controller and the media content.
        return new NativeAdOptionsParcel(startMuted, videoControllerBinder, mediaContentBinder);
    }

    @Override
    public final Object[] newArray(int size) {
        return new NativeAdOptionsParcel[size];
    }
}
