package app.ads3;

import com.taldevio.v.R;

/** Layouts of the screens that set their content from this holder. */
public final class ButtonLayouts {
    public static final int bookingConfirmLayout = R.layout.booking_confirm;
    public static final int cameraSelectLayout = R.layout.camera_select;
    public static final int layoutDisplayMsg = R.layout.display_msg;
    public static final int layoutFileInfo = R.layout.file_info;
    public static final int layoutIntro = R.layout.intro;
    public static final int mapLayout = R.layout.video_play_map;
    public static final int plainLayout = R.layout.video_play;
    public static final int tripDetailsLayout = R.layout.trip_details;
}
