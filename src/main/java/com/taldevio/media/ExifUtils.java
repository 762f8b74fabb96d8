package com.taldevio.media;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;

/**
 * Reads the EXIF orientation of a photo.
 */
public class ExifUtils {

    /** The rotation that turns the photo at path upright; an unreadable file gives 0. */
    public static int getOrientation(String path) {
        try {
            return degrees(new ExifInterface(path));
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Returns the rotation in degrees that turns the photo upright: EXIF orientation 3, 6 and 8
     * give 180, 90 and 270. Any other value or a missing tag gives 0.
     */
    public static int degrees(ExifInterface exif) {
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
