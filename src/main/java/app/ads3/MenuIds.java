package app.ads3;

import com.taldevio.v.R;

/** Option menus. */
public final class MenuIds {
    public static final int filesMenu = R.menu.files_list;
    public static final int videoMenu = R.menu.video_play;
}
