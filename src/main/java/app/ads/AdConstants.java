/*
 * One shared o5.d_2 built from a label and 1L, also held as a one-element array containing that
 * same instance.
 */
package app.ads;

public final class AdConstants {
    public static final o5.d_2 additionalVideoCsi = new o5.d_2("additional_video_csi", 1L);
    public static final o5.d_2[] additionalVideoCsiList = {additionalVideoCsi};
}
