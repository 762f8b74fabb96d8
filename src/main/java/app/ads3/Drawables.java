package app.ads3;

import com.taldevio.v.R;

/** Images of the file browser. */
public final class Drawables {
    public static final int audioIcon = R.drawable.audio_icon;
    public static final int bookmarkIcon = R.drawable.bookmark_icon;
    public static final int descrIcon = R.drawable.descr_icon;
    public static final int errorIcon = R.drawable.error_icon;
    public static final int folderIcon = R.drawable.folder_icon;
    public static final int locationIcon = R.drawable.location_icon;
    public static final int mapIcon = R.drawable.map_icon;
    public static final int noLocationIcon = R.drawable.no_location_icon;
    public static final int photoFolderIcon = R.drawable.photo_folder_icon;
    public static final int uploadDoneIcon = R.drawable.upload_done_icon;
    public static final int uploadErrorIcon = R.drawable.upload_error_icon;
    public static final int uploadNoneIcon = R.drawable.upload_none_icon;
    public static final int videoFolderIcon = R.drawable.video_folder_icon;
}
