package app.ads3;

import com.taldevio.v.R;

/** Label and value arrays of the video codecs and file formats. */
public final class LabelCodes {
    public static final int codecKeys = R.array.video_codec;
    public static final int codecValues = R.array.video_codec_vals;
    public static final int formatKeys = R.array.video_format;
    public static final int formatValues = R.array.video_format_vals;
}
