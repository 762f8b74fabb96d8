package app.ads3;

import com.taldevio.v.R;

/** Label and value arrays of the video codecs and file formats. */
public final class VideoConstants {
    public static final int codecLabelsRes = R.array.video_codec;
    public static final int codecValuesRes = R.array.video_codec_vals;
    public static final int formatLabelsRes = R.array.video_format;
    public static final int formatValuesRes = R.array.video_format_vals;
}
