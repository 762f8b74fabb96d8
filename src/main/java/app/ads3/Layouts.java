package app.ads3;

import com.taldevio.v.R;

/** Layouts of the file browser and its rows and dialogs. */
public final class Layouts {
    public static final int activityFilesLayout = R.layout.files_list;
    public static final int childItemLayout = R.layout.files_child;
    public static final int dialogEditLayout = R.layout.dialog_edit;
    public static final int groupItemLayout = R.layout.files_group;
}
