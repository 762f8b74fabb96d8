package app.ads3;

import com.taldevio.v.R;

/** View and menu item ids of the file browser. */
public final class ViewIds {
    public static final int adLayout = R.id.ad_layout;
    public static final int childAudio = R.id.child_audio;
    public static final int childBookmark = R.id.child_bookmark;
    public static final int childDescr = R.id.child_descr;
    public static final int childGps = R.id.child_gps;
    public static final int childLength = R.id.child_length;
    public static final int childLocation = R.id.child_location;
    public static final int childPlayOverlay = R.id.child_play_overlay;
    public static final int childThumb = R.id.child_thumb;
    public static final int childTitle = R.id.child_title;
    public static final int childUpload = R.id.child_upload;
    public static final int editText = R.id.edit_text;
    public static final int emptyView = R.id.empty_view;
    public static final int filesList = R.id.files_list;
    public static final int groupCount = R.id.group_count;
    public static final int groupIcon = R.id.group_icon;
    public static final int groupTitle = R.id.group_title;
    public static final int menuGallery = R.id.menu_gallery;
    public static final int menuPayments = R.id.menu_payments;
    public static final int menuPreferences = R.id.menu_preferences;
    public static final int menuSync = R.id.menu_sync;
    public static final int menuTracking = R.id.menu_tracking;
    public static final int menuViewMode = R.id.menu_view_mode;
    public static final int menuWhyAds = R.id.menu_why_ads;
    public static final int toolbar = R.id.toolbar;
}
