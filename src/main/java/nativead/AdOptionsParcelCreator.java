/*
 * Rebuilds an AdOptionsParcel from a Parcel by reading tagged fields up to the object's end
 * position, keeping false and null for any field that is absent.
 */
package nativead;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelReader;

public final class AdOptionsParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int containerEnd = ParcelReader.validateObjectHeader(parcel);
        boolean startMuted = false;
        IBinder binder = null;
        while (parcel.dataPosition() < containerEnd) {
            int header = ParcelReader.readHeader(parcel);
            // Unknown ids are skipped so extra fields do not stop decoding; a repeated id
            // overwrites the earlier value.
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    startMuted = ParcelReader.readBoolean(parcel, header);
                    break;
                case 2:
                    binder = ParcelReader.readBinder(parcel, header);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(parcel, containerEnd);
        return new AdOptionsParcel(startMuted, binder);
    }

    @Override
    public final Object[] newArray(int size) {
        // Every element of the returned array starts as null.
        return new AdOptionsParcel[size];
    }
}
