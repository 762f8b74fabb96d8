/*
 * Shows the app's recorded media files as an expandable list with one group per storage folder,
 * backed by database rows. On a normal start, a background thread first deletes database rows
 * whose files are gone and then posts to a static handler, which builds the adapter. The adapter
 * rebuilds the shared folderGroups list from a grouped database query, keeping only folders that
 * also exist on storage, and each group loads its own file rows only when it is expanded or when
 * the activity resumes. Context menus record the touched group and child in groupPos and childPos;
 * the managed dialogs opened afterwards read those fields when they are prepared and when they are
 * confirmed. Upload and location broadcasts patch single rows in place while the activity is
 * resumed.
 */
package com.taldevio.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.taldevio.lib.DRApp;
import com.taldevio.media.Gallery;
import com.taldevio.services.UploadService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import app.ads3.AdViewFactory;
import app.ads3.ArrayIds;
import app.ads3.Drawables;
import app.ads3.Layouts;
import app.ads3.MenuIds;
import app.ads3.PluralIds;
import app.ads3.ResourceIds;
import app.ads3.ViewIds;

import app.storage.FileDeleteThread;
import app.storage.LocationLookupThread;
import app.storage.LocationLoopThread;
import app.storage.SrtBuilderThread;

import app.util.AppUtils;
import app.util.EventLogger;
import app.util.FormatUtils;
import app.util.LogFileWriter;
import app.util.MediaFiles;
import app.util.ServerSync;
import app.util.StorageManager;
import app.util.UploadHelper;
import app.util.VoyagerDatabase;

import ui.MediaIndexer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements OnChildClickListener so that tapping a file row opens it in a viewer; long presses go
 * through the context menu methods further down instead.
 */
public class FilesList extends AppCompatActivity implements ExpandableListView.OnChildClickListener {
    private Resources resources;
    private DRApp app;
    private ExpandableListView fileListView;
    private BaseExpandableListAdapter adapter;
    private Context context;
    private ProgressDialog progressDialog;
    /**
     * Static so that a message posted by a thread started from an earlier instance still finds a
     * handler. onCreate rebinds it to the newest activity through setActivity, so such messages
     * act on the instance that is currently shown.
     */
    private static RefreshHandler refreshHandler;
    private AdView adView;
    /**
     * Set only by the progress dialog's cancel listener; the refresh thread polls it after each
     * row so it can stop early, and it then skips posting its completion message because the
     * activity is already finishing.
     */
    private boolean cancelled = false;

    /**
     * Backing list for the adapter, where an index in the list is the group position in the
     * ExpandableListView. It is cleared and refilled whenever a FileListAdapter is constructed, so
     * any saved position refers to the list as last built.
     */
    private final List<FolderGroup> folderGroups = new ArrayList<>();
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private boolean appStartFiles = true;
    private boolean photoThumbs = false;
    private String viewMode = null;
    private long timestamp = 0L;

    /**
     * Folder path chosen from a group context menu and read by the delete dialogs 3, 11 and 12;
     * those dialogs set it back to null after acting on it, so a stale confirmation does nothing.
     */
    private String pendingFilePath = null;
    /**
     * Formatted date of the file chosen for deletion, inserted into dialog 4's message by
     * onPrepareDialog.
     */
    private String pendingFileInfo = null;
    /**
     * Text placed after the credit label in dialogs 13 and 14; RefreshHandler fills it in just
     * before showing either dialog.
     */
    private String creditMessage = null;
    /**
     * Count and byte size of the files a bulk delete (dialogs 11 and 12) will remove, taken from a
     * grouped query when the menu item is chosen and subtracted from the group's totals when the
     * user confirms.
     */
    private long selectedSize = 0;
    private long selectedCount = 0;
    /**
     * Position of the last context-menu target. It is saved and restored with the instance state
     * so that a dialog reopened after recreation still points at the same row, and setupAdapter
     * uses it to re-expand that group.
     */
    private int groupPos = 0;
    private int childPos = 0;
    /**
     * String resource used as the title of dialog 15; onCreate sets it just before calling
     * showDialog(15).
     */
    private int dialogTitleRes;

    /**
     * True only between a successful interstitial load and the first back press that shows the ad;
     * onBackPressed clears it so that the next back press leaves normally.
     */
    private boolean interstitialReady = false;
    private InterstitialAd interstitialAd;

    /**
     * Linear search by folder name, then by file name. It returns null when the folder is not in
     * the list or when its files have not been loaded yet, because a group's files list stays
     * empty until populate runs. Broadcasts for unloaded rows are therefore ignored.
     */
    private FileItem findFileItem(String folderName, String fileName) {
        FolderGroup folder = null;
        for (FolderGroup g : folderGroups) {
            if (g.folderName.equals(folderName)) {
                folder = g;
                break;
            }
        }
        if (folder != null) {
            for (FileItem item : folder.files) {
                if (item.fileName.equals(fileName)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Registered in onResume for the two local actions below and unregistered in onPause, so
     * updates only reach rows while the activity is in the foreground.
     */
    private final BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("localbroadcast.upload_status")) {
                String folder = intent.getStringExtra("folder");
                String fileName = intent.getStringExtra("file");
                // A missing status extra defaults to 2, which getChildView draws with the
                // upload-done icon and which the context menu labels as a plain upload rather than
                // a retry.
                int status = intent.getIntExtra("status", 2);
                FileItem item = findFileItem(folder, fileName);
                if (item != null) {
                    item.uploadCode = status;
                    // Only the one FileItem is changed; notifyDataSetChanged makes the list redraw
                    // it without querying the database again.
                    adapter.notifyDataSetChanged();
                }
            } else if (action.equals("localbroadcast.loc_lookup")) {
                String folder = intent.getStringExtra("folder");
                String fileName = intent.getStringExtra("file");
                FileItem item = findFileItem(folder, fileName);
                if (item != null) {
                    // Any non-empty value makes getChildView show the map icon and makes the
                    // context menu offer editing instead of adding a location. The real text is
                    // read from the database the next time this row is reloaded by loadFile.
                    item.location = "anything";
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Shows a cancellable progress dialog and prunes database rows whose media no longer exist,
     * off the UI thread. The argument is the message sent when the thread finishes: 1 rebuilds the
     * adapter in this activity, 2 restarts the activity with skip_refresh set. Cancelling the
     * dialog finishes the activity.
     */
    private void refreshFiles(final int what) {
        try {
            progressDialog = ProgressDialog.show(this, "", getText(ResourceIds.loadingMessage), true, true, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    cancelled = true;
                    finish();
                }
            });
        } catch (WindowManager.BadTokenException e) {
            return;
        }
        Thread refreshThread = new Thread() {
            @Override
            public void run() {
                // With custom storage, files are addressed by the stored mediaUri as document
                // URIs; otherwise the filePath and fileName columns are joined into a plain
                // filesystem path.
                boolean customStorage = StorageManager.getInstance().isCustomStorage();
                // Queries every file row under the current card path, whatever the view mode, so
                // the whole database is pruned and not just the rows the list shows.
                Cursor c = app.database.queryFilesByPathPrefix(Voyager.cardPath);
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            try {
                                long id = c.getLong(c.getColumnIndex("fileId"));
                                String name = c.getString(c.getColumnIndex("fileName"));
                                DocumentFile doci;
                                if (customStorage) {
                                    String uriStr = c.getString(c.getColumnIndex("mediaUri"));
                                    Uri uri = Uri.parse(uriStr);
                                    doci = DocumentFile.fromSingleUri(FilesList.this, uri);
                                } else {
                                    String path = c.getString(c.getColumnIndex("filePath")) + "/" + name;
                                    File fi = new File(path);
                                    doci = DocumentFile.fromFile(fi);
                                }
                                // A row whose media is missing is removed together with its
                                // related files, so the grouped counts read later by the adapter
                                // no longer include it.
                                if (!doci.exists()) {
                                    MediaFiles.deleteRecordAndFiles(id, FilesList.this);
                                }
                                // Checked after each row so that cancelling stops the loop
                                // promptly; the cursor is still closed below.
                                if (cancelled) {
                                    break;
                                }
                            } catch (IllegalStateException ise) {
                                AppUtils.log("refreshThread exception: " + ise.getMessage());
                                break;
                            }
                        } while (c.moveToNext());
                    }
                    c.close();
                }
                if (!cancelled) {
                    refreshHandler.sendEmptyMessage(what);
                }
            }
        };
        refreshThread.start();
    }

    /**
     * Runs on the main thread and dispatches on msg.what: -2 opens a full-screen message whose
     * text is msg.obj, -1 shows the network error dialog, 0 handles a ServerSync.ServerResponse
     * for a credit check, and 1 or 2 finish a refresh started by refreshFiles. It holds the
     * activity only weakly, so a queued message cannot keep a destroyed activity in memory.
     */
    private static class RefreshHandler extends Handler {
        private WeakReference<FilesList> activity;

        public RefreshHandler(FilesList theCallingActivity) {
            activity = new WeakReference<>(theCallingActivity);
        }

        public void setActivity(FilesList act) {
            activity = new WeakReference<>(act);
        }

        @Override
        public void handleMessage(Message msg) {
            FilesList act = activity.get();
            // The activity was garbage-collected, so the message is handed to the base class and
            // otherwise dropped.
            if (act == null) {
                super.handleMessage(msg);
                return;
            }
            switch (msg.what) {
                case -2:
                    Intent dmsgIntent = new Intent(act.context, DisplayMsgFullscreen.class);
                    dmsgIntent.putExtra("id", "special");
                    String msgStr = (String) msg.obj;
                    dmsgIntent.putExtra("special_msg", msgStr);
                    act.startActivity(dmsgIntent);
                    break;
                case -1:
                    act.creditMessage = (String) act.getText(ResourceIds.networkErrorMessage);
                    if (!act.isFinishing()) {
                        try {
                            // showDialog can throw once the window is gone even if isFinishing is
                            // false; the error is swallowed because the message has nothing left
                            // to show on.
                            act.showDialog(13);
                        } catch (Exception e) {
                        }
                    }
                    break;
                case 0:
                    // Decodes the server reply. "-1" is a server error; a dash after the first
                    // character marks a date, which is checked for expiry; anything else is read
                    // as a credit count. For example, "5" starts the upload, "0" or "-3" (a
                    // leading dash does not count as a date) shows the no-credits dialog 14, and a
                    // reply that does not parse starts the upload anyway and logs the text.
                    ServerSync.ServerResponse sr = (ServerSync.ServerResponse) msg.obj;
                    // A null response is only logged; no dialog is shown and no upload starts.
                    if (sr == null) {
                        AppUtils.log("overlays credit check null result");
                    } else if (sr.response.equals("-1")) {
                        act.creditMessage = (String) act.getText(ResourceIds.creditServerErrorMessage);
                        if (!act.isFinishing()) {
                            try {
                                act.showDialog(13);
                            } catch (Exception e) {
                            }
                        }
                    } else if (sr.response.indexOf("-") > 0) {
                        boolean dateExpired = AppUtils.isDateExpired(sr.response);
                        if (dateExpired) {
                            act.creditMessage = (String) act.getText(ResourceIds.noCreditsMessage);
                            if (!act.isFinishing()) {
                                try {
                                    act.showDialog(14);
                                } catch (Exception e) {
                                }
                            }
                        } else {
                            act.startUpload(act.context, sr);
                        }
                    } else {
                        try {
                            int ci = Integer.parseInt(sr.response);
                            if (ci > 0) {
                                act.startUpload(act.context, sr);
                            } else {
                                act.creditMessage = (String) act.getText(ResourceIds.noCreditsMessage);
                                if (!act.isFinishing()) {
                                    try {
                                        act.showDialog(14);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        } catch (NumberFormatException e) {
                            // An unreadable reply still starts the upload, and the raw response is
                            // logged so it can be looked at later.
                            act.startUpload(act.context, sr);
                            EventLogger.logMessage("creditNumberExcepion", "" + sr.response, "creditNumberExcepion");
                        }
                    }
                    break;
                case 1:
                    // The dialog may already be dismissed or detached, or null if refreshFiles
                    // returned before creating it; errors are ignored so the adapter is still
                    // built.
                    try {
                        act.progressDialog.dismiss();
                    } catch (Exception e) {
                    }
                    act.setupAdapter();
                    break;
                case 2:
                    try {
                        act.progressDialog.dismiss();
                    } catch (Exception e) {
                    }
                    // The restart keeps the current view mode, timestamp and start flag, and sets
                    // skip_refresh so the new instance builds its adapter at once instead of
                    // pruning the database a second time.
                    Bundle b = new Bundle();
                    b.putString("view_mode", act.viewMode);
                    b.putLong("timestamp", act.timestamp);
                    b.putBoolean("app_start_files", act.appStartFiles);
                    b.putBoolean("skip_refresh", true);
                    Intent i = new Intent(act.context, FilesList.class);
                    i.putExtras(b);
                    act.startActivity(i);
                    act.finish();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A response timestamp of 0 means there is nothing to upload, so only a toast is shown.
     * Otherwise UploadService is started with that timestamp and label as a manual upload.
     */
    private void startUpload(Context context, ServerSync.ServerResponse sr) {
        if (sr.timestamp == 0) {
            Toast.makeText(this, ResourceIds.noUploadMessage, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, ResourceIds.uploadStartedMessage, Toast.LENGTH_LONG).show();
            startService(UploadService.createUploadIntent(this, sr.timestamp, sr.label, "", true, 0, "manual", ""));
        }
    }

    /**
     * Removes the group at groupPos, for example after its last file was deleted or moved. An
     * out-of-range position changes nothing and skips the redraw. Afterwards groupPos steps back
     * by one, stopping at 0, so that with groups at indexes 0 to 3, removing 3 leaves groupPos at
     * 2, a valid index.
     */
    public void removeCurrentFile() {
        try {
            folderGroups.remove(groupPos);
        } catch (IndexOutOfBoundsException e) {
            return;
        }
        adapter.notifyDataSetChanged();
        // The empty view is only ever made visible here and in setupAdapter; nothing in this class
        // hides it again.
        if (folderGroups.size() == 0) {
            findViewById(ViewIds.emptyView).setVisibility(View.VISIBLE);
        }
        groupPos = groupPos != 0 ? groupPos - 1 : 0;
    }

    /**
     * Creating the adapter rebuilds folderGroups from the database and storage, so this also acts
     * as a full reload. Expansion is restored only when both saved positions are above zero, so a
     * target at group 0 or child 0 is not re-selected.
     */
    public void setupAdapter() {
        adapter = new FileListAdapter(context);
        fileListView.setAdapter(adapter);
        if (folderGroups.size() == 0) {
            findViewById(ViewIds.emptyView).setVisibility(View.VISIBLE);
        }
        if (groupPos > 0 && childPos > 0 && fileListView != null) {
            fileListView.expandGroup(groupPos);
            fileListView.setSelectedChild(groupPos, childPos, true);
        }
    }

    /**
     * A child position of -1 only redraws the list; any other position first re-reads that file's
     * row so edits such as bookmark, title or location show up. An unknown group is ignored
     * without a redraw.
     */
    public void refreshGroupChild(int groupPosition, int childPosition) {
        AppUtils.log("refreshGroupChild: " + groupPosition + ", " + childPosition);
        if (childPosition != -1) {
            FolderGroup group;
            try {
                group = folderGroups.get(groupPosition);
            } catch (IndexOutOfBoundsException e) {
                return;
            }
            group.loadFile(childPosition);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // A loaded interstitial takes the place of one back press; the flag is cleared, so the
        // next back press leaves the screen.
        if (interstitialReady && interstitialAd != null) {
            interstitialAd.show(this);
            interstitialReady = false;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        AppUtils.log("onChildClick: " + groupPosition + ", " + childPosition);
        FolderGroup folder;
        FileItem file;
        try {
            folder = folderGroups.get(groupPosition);
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
        file = folder.getFile(childPosition);
        if (file == null) {
            return false;
        }
        if (file.fileType != 1) {
            Intent i = new Intent(this, VideoPlay.class);
            i.putExtra("view_mode", viewMode);
            i.putExtra("file_name", file.fileName);
            startActivity(i);
        } else {
            Intent i = new Intent(this, PhotoView.class);
            i.putExtra("file_id", file.fileId);
            i.putExtra("view_mode", viewMode);
            startActivity(i);
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        int groupType = ExpandableListView.getPackedPositionType(info.packedPosition);
        if (groupType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
            groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            FolderGroup folder;
            try {
                folder = folderGroups.get(groupPos);
            } catch (IndexOutOfBoundsException e) {
                return false;
            }
            // The folder's full path, used as the key for the grouped delete queries below and by
            // the delete dialogs.
            pendingFilePath = Voyager.cardPath + "/" + folder.folderName;
            switch (item.getItemId()) {
                case 9:
                    showDialog(3);
                    break;
                // Counts the folder's files that carry no bookmark; column 1 of the grouped row is
                // the count and column 2 the byte size. A count of zero shows a toast instead of
                // opening the confirmation dialog 11.
                case 13: {
                    Cursor c = app.database.groupFilesByPath(pendingFilePath, "files_nobm", 0);
                    if (c != null && c.moveToFirst()) {
                        selectedCount = c.getLong(1);
                        selectedSize = c.getLong(2);
                        c.close();
                    } else {
                        selectedCount = 0;
                        if (c != null) {
                            c.close();
                        }
                    }
                    if (selectedCount == 0) {
                        Toast.makeText(this, ResourceIds.noSizeMessage, Toast.LENGTH_LONG).show();
                    } else {
                        showDialog(11);
                    }
                }
                break;
                // Same as above but for files that are already uploaded, confirmed through dialog
                // 12.
                case 14: {
                    Cursor c = app.database.groupFilesByPath(pendingFilePath, "files_upload", 0);
                    if (c != null && c.moveToFirst()) {
                        selectedCount = c.getLong(1);
                        selectedSize = c.getLong(2);
                        c.close();
                    } else {
                        selectedCount = 0;
                        if (c != null) {
                            c.close();
                        }
                    }
                    if (selectedCount == 0) {
                        Toast.makeText(this, ResourceIds.noSizeMessage, Toast.LENGTH_LONG).show();
                    } else {
                        showDialog(12);
                    }
                }
                break;
                case 15: {
                    // The cursor is handed to the thread's constructor and is not closed here.
                    Cursor c = app.database.queryFilesByPathAndFilter(pendingFilePath, "files_lookup_loc", 0);
                    Toast.makeText(this, ResourceIds.groupLookupMessage, Toast.LENGTH_LONG).show();
                    LocationLoopThread lookThread = new LocationLoopThread(context, c);
                }
                break;
                case 17: {
                    // Selects the folder's video rows and passes the cursor to the SRT builder
                    // thread's constructor; it is not closed here.
                    Cursor c = app.database.queryFilesByPathAndFilter(pendingFilePath, "files_video", 0);
                    Toast.makeText(this, ResourceIds.convertVideos, Toast.LENGTH_SHORT).show();
                    SrtBuilderThread srtThread = new SrtBuilderThread(context, c);
                }
                break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else if (groupType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
            FolderGroup folder;
            try {
                folder = folderGroups.get(groupPos);
            } catch (IndexOutOfBoundsException e) {
                return false;
            }
            FileItem file = folder.getFile(childPos);
            if (file == null) {
                return false;
            }
            switch (item.getItemId()) {
                case 1: {
                    Intent videoIntent = new Intent();
                    videoIntent.setAction(Intent.ACTION_VIEW);
                    if (file.fileType == 1) {
                        videoIntent.setDataAndType(MediaFiles.shareLink(this, videoIntent, file.mediaUri, Voyager.cardPath + "/" + folder.folderName + "/" + file.fileName), "image/jpeg");
                    } else {
                        videoIntent.setDataAndType(MediaFiles.shareLink(this, videoIntent, file.mediaUri, Voyager.cardPath + "/" + folder.folderName + "/" + file.fileName), "video/*");
                    }
                    try {
                        startActivity(videoIntent);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(FilesList.this, ResourceIds.errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                break;
                case 2: {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    // Sends the same URI as a stream through the system chooser, with the type
                    // chosen the same way as for viewing.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, MediaFiles.shareLink(this, shareIntent, file.mediaUri, Voyager.cardPath + "/" + folder.folderName + "/" + file.fileName));
                    if (file.fileType == 1) {
                        shareIntent.setType("image/jpeg");
                    } else {
                        shareIntent.setType("video/*");
                    }
                    try {
                        startActivity(Intent.createChooser(shareIntent, getText(ResourceIds.shareLabel)));
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(FilesList.this, ResourceIds.errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                break;
                case 3: {
                    // Uploading needs a connection; when online, the destination dialog receives
                    // the file's id and full path.
                    boolean online = UploadHelper.isOnline(false);
                    if (!online) {
                        Toast.makeText(FilesList.this, ResourceIds.networkErrorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        String upFile = Voyager.cardPath + "/" + folder.folderName + "/" + file.fileName;
                        UploadHelper.showUploadDestinationDialog(FilesList.this, false, file.fileId, upFile);
                    }
                }
                break;
                case 4: {
                    // Moves a file from another folder into Videos. On success the row gets type 2
                    // and the new path, the entry leaves this group, and the group's count and
                    // size shrink by one file.
                    String fullPath = Voyager.cardPath + "/" + folder.folderName + "/" + file.fileName;
                    String newFullPath = Voyager.cardPath + "/Videos/" + file.fileName;
                    boolean rescued = MediaFiles.rescueFile(file.fileId, fullPath, newFullPath, "Videos", file.fileName, context);
                    if (!rescued) {
                        Toast.makeText(FilesList.this, ResourceIds.moveFailedMessage, Toast.LENGTH_LONG).show();
                    } else {
                        String newPath = Voyager.cardPath + "/Videos";
                        app.database.updateFileTypeAndPath(file.fileId, 2, newPath);
                        AppUtils.notifyDro(newPath, file.fileName, context);
                        folder.removeFile(childPos);
                        long folderCount = folder.fileCount;
                        folderCount--;
                        folder.fileCount = folderCount;
                        folder.totalSize -= file.size;
                        // With files left, the list is redrawn and childPos steps back one; when
                        // the folder is empty, its directory is deleted and its group removed.
                        if (folderCount > 0) {
                            refreshGroupChild(groupPos, -1);
                            childPos = childPos != 0 ? childPos - 1 : 0;
                        } else {
                            new FileDeleteThread(context, Voyager.cardPath + "/" + folder.folderName, 0);
                            removeCurrentFile();
                        }
                        // Only the first group is checked for the Videos folder. When it is there,
                        // its totals grow by the moved file and it is collapsed and emptied, so
                        // the next expand reloads it with the new row.
                        if (folderGroups.size() > 0) {
                            FolderGroup movedFolder = folderGroups.get(0);
                            if (movedFolder.folderName.equals("Videos")) {
                                movedFolder.fileCount++;
                                movedFolder.totalSize += file.size;
                                fileListView.collapseGroup(0);
                                movedFolder.populated = false;
                                movedFolder.files.clear();
                                adapter.notifyDataSetChanged();
                            }
                        }
                        Toast.makeText(FilesList.this, MessageFormat.format(getString(ResourceIds.movedMessage), '"' + getString(ResourceIds.videosLabel) + '"'), Toast.LENGTH_LONG).show();
                    }
                }
                break;
                case 5: {
                    // Starts a server sync for this file with the stored credentials.
                    // refreshHandler is passed in; its case 0 is where a ServerSync.ServerResponse
                    // is handled.
                    Toast.makeText(FilesList.this, ResourceIds.syncStartedMessage, Toast.LENGTH_LONG).show();
                    String fullPath = Voyager.cardPath + "/" + folder.folderName + "/" + file.fileName;
                    String username = prefs.getString("taldevio_username", "");
                    String password = prefs.getString("taldevio_password", "");
                    ServerSync.startServerSync(refreshHandler, username, password, null, null, file.fileId, fullPath);
                }
                break;
                case 6: {
                    // Reopens this activity in the nearby view mode, with this file's timestamp as
                    // the filter argument that the grouped and per-folder queries receive.
                    Bundle b = new Bundle();
                    b.putString("view_mode", "files_nearby");
                    b.putLong("timestamp", file.timestamp);
                    b.putBoolean("app_start_files", appStartFiles);
                    Intent intent = new Intent(context, FilesList.class);
                    intent.putExtras(b);
                    startActivity(intent);
                    finish();
                }
                break;
                case 7: {
                    // Writes the bookmark flag to the database, then reloads only this row so its
                    // icon and menu label change.
                    app.database.updateLongColumn("files", "fileId", file.fileId, "bookmark", 1);
                    refreshGroupChild(groupPos, childPos);
                    Toast.makeText(FilesList.this, ResourceIds.bookmarkAddedMessage, Toast.LENGTH_SHORT).show();
                }
                break;
                case 8: {
                    app.database.updateLongColumn("files", "fileId", file.fileId, "bookmark", 0);
                    refreshGroupChild(groupPos, childPos);
                    Toast.makeText(FilesList.this, ResourceIds.bookmarkRemovedMessage, Toast.LENGTH_SHORT).show();
                }
                break;
                case 9:
                    // The formatted date is kept for dialog 4's message, which onPrepareDialog
                    // fills in when the dialog is shown.
                    pendingFileInfo = FormatUtils.formatDate(file.fileName, prefs);
                    showDialog(4);
                    break;
                case 10: {
                    Intent fileStatsIntent = new Intent(this, FileInfo.class);
                    fileStatsIntent.putExtra("filename", file.fileName);
                    startActivity(fileStatsIntent);
                }
                break;
                case 11:
                    // Dialogs 9, 10 and 8 edit the title, description and location of the row at
                    // groupPos and childPos.
                    showDialog(9);
                    break;
                case 12:
                    showDialog(10);
                    break;
                case 15: {
                    // The thread is built from the file's id and names; the loc_lookup broadcast
                    // that uploadReceiver handles finds rows by the same folder and file names.
                    LocationLookupThread lookThread = new LocationLookupThread(context, file.fileId, folder.folderName, file.fileName);
                    Toast.makeText(FilesList.this, ResourceIds.lookupStartedMessage, Toast.LENGTH_LONG).show();
                }
                break;
                case 16:
                    showDialog(8);
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        app = (DRApp) this.getApplication();
        app.configurePackage();
        setContentView(Layouts.activityFilesLayout);
        // Without camera parameters the intro screen is shown instead and this activity ends.
        if (app.cameraModeParams == null) {
            Intent iif = new Intent(this, IntroActivity.class);
            startActivity(iif);
            finish();
            return;
        }
        StorageManager.getInstance().init(this);
        // A failing database open shows only the error dialog 1 and stops setup; prefs stays null,
        // which later lifecycle methods read.
        try {
            app.database = VoyagerDatabase.getInstance(this);
        } catch (SQLException e) {
            try {
                showDialog(1);
            } catch (Exception e1) {
            }
            return;
        }
        context = getApplicationContext();
        resources = getResources();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        // Reuses the static handler and points it at this instance, so messages from earlier
        // threads reach the current screen.
        if (refreshHandler == null) {
            refreshHandler = new RefreshHandler(this);
        } else {
            refreshHandler.setActivity(this);
        }
        Bundle extras = getIntent().getExtras();
        boolean skipRefresh = false;
        if (extras != null) {
            timestamp = extras.getLong("timestamp");
            viewMode = extras.getString("view_mode");
            appStartFiles = extras.getBoolean("app_start_files");
            skipRefresh = extras.getBoolean("skip_refresh");
        }
        // Saved state overrides the launch extras for timestamp and view mode and brings back the
        // context-menu positions.
        if (icicle != null) {
            timestamp = icicle.getLong("timestamp");
            viewMode = icicle.getString("view_mode");
            groupPos = icicle.getInt("cmenuGroupPos");
            childPos = icicle.getInt("cmenuChildPos");
        }
        Voyager.defaultLogging = prefs.getString("logging", Voyager.defaultLogging2);
        Voyager.cardPath = prefs.getString("card_path", Voyager.defaultCardPath);
        LogFileWriter.getInstance().init(context);
        AppUtils.log("FilesList onCreate: " + groupPos + ", " + childPos);
        // With no mode given, every file is listed.
        if (viewMode == null) {
            viewMode = "files_all";
        }
        // Chooses the toolbar title from the view mode; any mode not matched here, including
        // files_all, uses the all-files title.
        String title = viewMode.equals("files_nearby") ? resources.getString(ResourceIds.nearbyTitle) : viewMode.equals("files_video") ? resources.getString(ResourceIds.videoTitle) : viewMode.equals("files_video_rescue") ? resources.getString(ResourceIds.rescueTitle) : viewMode.equals("files_photo") ? resources.getString(ResourceIds.photoTitle) : viewMode.equals("files_bm_video") ? resources.getString(ResourceIds.bookmarkVideoTitle) : viewMode.equals("files_bm_photo") ? resources.getString(ResourceIds.bookmarkPhotoTitle) : viewMode.equals("files_bm_all") ? resources.getString(ResourceIds.bookmarkAllTitle) : viewMode.equals("files_gps_all") ? resources.getString(ResourceIds.gpsTitle) : viewMode.equals("files_title") ? resources.getString(ResourceIds.titleSortTitle) : viewMode.equals("files_descr") ? resources.getString(ResourceIds.descrSortTitle) : viewMode.equals("files_upload_err") ? resources.getString(ResourceIds.uploadErrorTitle) : resources.getString(ResourceIds.allFilesTitle);
        Toolbar toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(title);
        // When the media folders cannot be ensured, dialog 2 is shown and the list is never wired
        // up.
        boolean sdAvailable = MediaFiles.ensureFolders(Voyager.cardPath);
        if (!sdAvailable) {
            showDialog(2);
            return;
        }
        fileListView = findViewById(ViewIds.filesList);
        fileListView.setOnChildClickListener(this);
        registerForContextMenu(fileListView);
        // skip_refresh is set when this activity restarts itself after a refresh, so the pruning
        // pass is not repeated.
        if (skipRefresh) {
            setupAdapter();
        } else {
            refreshFiles(1);
        }
        // Ads load only when the preference allows them and the device is online; the banner is
        // added only when the stored network setting is 0.
        boolean showAds = prefs.getBoolean("show_ads", true);
        if (showAds) {
            boolean online = UploadHelper.isOnline(true);
            if (online) {
                MobileAds.initialize(this);
                RelativeLayout rlAd = findViewById(ViewIds.adLayout);
                rlAd.setVisibility(View.VISIBLE);
                int adspaceNetwork = prefs.getInt("adspace_files_network", 0);
                if (adspaceNetwork == 0) {
                    String adUnitId = "YOUR_BANNER_AD_UNIT_ID";
                    adView = AdViewFactory.createBannerAd(this, adUnitId);
                    rlAd.addView(adView);
                    final AdRequest adRequest = AdViewFactory.createAdRequest(app.latitude, app.longitude);
                    adView.loadAd(adRequest);
                }
                // A counter stored in preferences cycles from 1 to 7 across creations. Starting at
                // 1, visits one to six raise it to 7, and the seventh visit resets it to 1 and
                // loads an interstitial, so one is requested on every seventh creation.
                int nr = prefs.getInt("adspace_filesout_nr", 1);
                if (nr < 7) {
                    prefsEditor.putInt("adspace_filesout_nr", ++nr).commit();
                } else {
                    prefsEditor.putInt("adspace_filesout_nr", 1).commit();
                    int ovrlNetworkFilesout = prefs.getInt("adspace_filesout_network", 0);
                    if (ovrlNetworkFilesout == 0) {
                        interstitialReady = false;
                        final AdRequest adRequest2 = AdViewFactory.createAdRequest(app.latitude, app.longitude);
                        InterstitialAd.load(
                                this,
                                "YOUR_INTERSTITIAL_AD_UNIT_ID",
                                adRequest2,
                                new InterstitialAdLoadCallback() {
                                    // The callbacks only set the fields that onBackPressed reads;
                                    // nothing is shown from here.
                                    @Override
                                    public void onAdFailedToLoad(LoadAdError adError) {
                                        interstitialReady = false;
                                        interstitialAd = null;
                                    }

                                    @Override
                                    public void onAdLoaded(InterstitialAd ad) {
                                        AppUtils.log("interstitial 0 ready to show");
                                        interstitialReady = true;
                                        interstitialAd = ad;
                                    }
                                }
                        );
                    }
                }
            }
        }
        // Runs only when the key already exists and is false. If the package named in the lookup
        // is not installed, the key is marked true before dialog 15 is shown, so the prompt
        // appears once. Managed dialogs are built once, so a second showDialog(15) reuses the
        // first dialog's title.
        if (prefs.contains("dro_1_seen")) {
            dialogTitleRes = ResourceIds.dro1Title;
            boolean dro1Seen = prefs.getBoolean("dro_1_seen", false);
            if (!dro1Seen) {
                try {
                    getPackageManager().getPackageInfo("com.example.companion", PackageManager.GET_ACTIVITIES);
                } catch (PackageManager.NameNotFoundException e) {
                    prefsEditor.putBoolean("dro_1_seen", true).commit();
                    showDialog(15);
                }
            }
        }
        if (prefs.contains("dro_2_seen")) {
            dialogTitleRes = ResourceIds.dro2Title;
            boolean dro2Seen = prefs.getBoolean("dro_2_seen", false);
            if (!dro2Seen) {
                try {
                    getPackageManager().getPackageInfo("com.example.companion", PackageManager.GET_ACTIVITIES);
                } catch (PackageManager.NameNotFoundException e) {
                    prefsEditor.putBoolean("dro_2_seen", true).commit();
                    showDialog(15);
                }
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
            int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            FolderGroup folder;
            try {
                folder = folderGroups.get(groupPos);
            } catch (IndexOutOfBoundsException e) {
                return;
            }
            String headerTitle;
            // The three fixed folders show their label inside the header; dated folders show a
            // type label with the formatted date on a second line.
            if (!folder.folderName.equals("Videos") && !folder.folderName.equals("Tempvideos") && !folder.folderName.equals("Photos")) {
                String typeLabel = folder.folderType != 1
                        ? (folder.folderType != 2 ? getString(ResourceIds.otherTypeLabel) : getString(ResourceIds.videoTypeLabel))
                        : getString(ResourceIds.photoTypeLabel);
                headerTitle = MessageFormat.format(getString(ResourceIds.folderHeaderMessage), typeLabel) + " \n" + folder.label;
            } else {
                headerTitle = MessageFormat.format(getString(ResourceIds.folderHeaderMessage), folder.label);
            }
            menu.setHeaderTitle(headerTitle);
            menu.add(0, 15, 0, getString(ResourceIds.lookupLocationLabel));
            if (folder.folderType != 1) {
                menu.add(0, 17, 0, getString(ResourceIds.convertVideos));
            }
            menu.add(0, 9, 0, getString(ResourceIds.deleteFolderLabel));
            menu.add(0, 13, 0, getString(ResourceIds.deleteNoBookmarkLabel));
            menu.add(0, 14, 0, getString(ResourceIds.deleteUploadedLabel));
        } else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
            FolderGroup folder;
            try {
                folder = folderGroups.get(groupPos);
            } catch (IndexOutOfBoundsException e) {
                return;
            }
            // Reloads the row from the database so the bookmark, upload and location entries
            // reflect the latest state and not the cached values.
            FileItem file = folder.loadFile(childPos);
            if (file == null) {
                return;
            }
            String fileType;
            // app types 3, 5, 6, 7 and 8 offer no upload
            switch (file.fileType) {
                case 1:
                    fileType = getString(ResourceIds.photoTypeLabel);
                    menu.add(0, 1, 0, getString(ResourceIds.viewLabel));
                    menu.add(0, 2, 0, getString(ResourceIds.shareLabel));
                    menu.add(0, 6, 0, getString(ResourceIds.nearbyLabel));
                    if (DRApp.appType != 3 && DRApp.appType != 5
                            && DRApp.appType != 6
                            && DRApp.appType != 7
                            && DRApp.appType != 8) {
                        // Upload states other than 0 (none) and 2 (done) are shown as a retry;
                        // both labels use item id 3 and go through the same upload path.
                        if (file.uploadCode != 2 && file.uploadCode != 0) {
                            menu.add(0, 3, 0, getString(ResourceIds.retryLabel));
                        } else {
                            menu.add(0, 3, 0, getString(ResourceIds.uploadLabel));
                        }
                    }
                    if (file.bookmark == 0) {
                        menu.add(0, 7, 0, getString(ResourceIds.bookmarkLabel));
                    } else {
                        menu.add(0, 8, 0, getString(ResourceIds.removeBookmarkLabel));
                    }
                    if (file.gps == 1) {
                        if (file.location.equals("")) {
                            menu.add(0, 15, 0, getString(ResourceIds.addLocationLabel));
                        } else {
                            menu.add(0, 16, 0, getString(ResourceIds.editLocationLabel));
                        }
                    }
                    menu.add(0, 11, 0, getString(ResourceIds.titleLabel));
                    menu.add(0, 12, 0, getString(ResourceIds.descrLabel));
                    menu.add(0, 10, 0, getString(ResourceIds.infoLabel));
                    menu.add(0, 9, 0, getString(ResourceIds.deleteFileLabel));
                    break;
                case 2:
                    fileType = getString(ResourceIds.videoTypeLabel);
                    menu.add(0, 1, 0, getString(ResourceIds.playLabel));
                    menu.add(0, 2, 0, getString(ResourceIds.shareLabel));
                    // For videos and other files, app type 2 keeps upload but has no server sync
                    // entry.
                    if (DRApp.appType != 3 && DRApp.appType != 5
                            && DRApp.appType != 6
                            && DRApp.appType != 7
                            && DRApp.appType != 8) {
                        if (DRApp.appType != 2) {
                            menu.add(0, 5, 0, getString(ResourceIds.syncLabel));
                        }
                        if (file.uploadCode != 2 && file.uploadCode != 0) {
                            menu.add(0, 3, 0, getString(ResourceIds.retryLabel));
                        } else {
                            menu.add(0, 3, 0, getString(ResourceIds.uploadLabel));
                        }
                    }
                    menu.add(0, 6, 0, getString(ResourceIds.nearbyLabel));
                    if (file.bookmark == 0) {
                        menu.add(0, 7, 0, getString(ResourceIds.bookmarkLabel));
                    } else {
                        menu.add(0, 8, 0, getString(ResourceIds.removeBookmarkLabel));
                    }
                    if (file.gps == 1) {
                        if (file.location.equals("")) {
                            menu.add(0, 15, 0, getString(ResourceIds.addLocationLabel));
                        } else {
                            menu.add(0, 16, 0, getString(ResourceIds.editLocationLabel));
                        }
                    }
                    menu.add(0, 11, 0, getString(ResourceIds.titleLabel));
                    menu.add(0, 12, 0, getString(ResourceIds.descrLabel));
                    menu.add(0, 10, 0, getString(ResourceIds.infoLabel));
                    menu.add(0, 9, 0, getString(ResourceIds.deleteFileLabel));
                    break;
                default:
                    fileType = getString(ResourceIds.otherTypeLabel);
                    menu.add(0, 1, 0, getString(ResourceIds.playLabel));
                    menu.add(0, 2, 0, getString(ResourceIds.shareLabel));
                    // Only files that are neither photos nor videos get the move entry, which puts
                    // them into the Videos folder.
                    menu.add(0, 4, 0, getString(ResourceIds.moveLabel));
                    if (DRApp.appType != 3 && DRApp.appType != 5
                            && DRApp.appType != 6
                            && DRApp.appType != 7
                            && DRApp.appType != 8) {
                        if (DRApp.appType != 2) {
                            menu.add(0, 5, 0, getString(ResourceIds.syncLabel));
                        }
                        if (file.uploadCode != 2 && file.uploadCode != 0) {
                            menu.add(0, 3, 0, getString(ResourceIds.retryLabel));
                        } else {
                            menu.add(0, 3, 0, getString(ResourceIds.uploadLabel));
                        }
                    }
                    menu.add(0, 6, 0, getString(ResourceIds.nearbyLabel));
                    if (file.bookmark == 0) {
                        menu.add(0, 7, 0, getString(ResourceIds.bookmarkLabel));
                    } else {
                        menu.add(0, 8, 0, getString(ResourceIds.removeBookmarkLabel));
                    }
                    if (file.gps == 1) {
                        if (file.location.equals("")) {
                            menu.add(0, 15, 0, getString(ResourceIds.addLocationLabel));
                        } else {
                            menu.add(0, 16, 0, getString(ResourceIds.editLocationLabel));
                        }
                    }
                    menu.add(0, 11, 0, getString(ResourceIds.titleLabel));
                    menu.add(0, 12, 0, getString(ResourceIds.descrLabel));
                    menu.add(0, 10, 0, getString(ResourceIds.infoLabel));
                    menu.add(0, 9, 0, getString(ResourceIds.deleteFileLabel));
                    break;
            }
            menu.setHeaderTitle(fileType + " \n" + FormatUtils.formatDate(file.fileName, prefs));
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        AlertDialog.Builder bd, b;
        switch (id) {
            case 3:
                b = new AlertDialog.Builder(this);
                b.setCancelable(true);
                b.setNegativeButton(ResourceIds.cancelDeleteLabel, null);
                b.setPositiveButton(ResourceIds.yesLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The folder path is cleared after one use, so a second confirmation does
                        // nothing.
                        if (pendingFilePath != null) {
                            Toast.makeText(FilesList.this, ResourceIds.removedFromListMessage, Toast.LENGTH_SHORT).show();
                            // Mode 0 deletes the folder path in the background, while the group is
                            // removed from the list at once.
                            new FileDeleteThread(context, pendingFilePath, 0);
                            removeCurrentFile();
                            pendingFilePath = null;
                        }
                    }
                });
                b.setMessage("");
                return b.create();
            case 4:
                b = new AlertDialog.Builder(this);
                b.setCancelable(true);
                b.setNegativeButton(ResourceIds.cancelDeleteLabel, null);
                b.setPositiveButton(ResourceIds.yesLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The positions are read when the user confirms, so they must still point
                        // at the row that opened the dialog.
                        FolderGroup folder;
                        try {
                            folder = folderGroups.get(groupPos);
                        } catch (IndexOutOfBoundsException e) {
                            return;
                        }
                        FileItem file = folder.getFile(childPos);
                        if (file == null) {
                            return;
                        }
                        MediaFiles.deleteRecordAndFiles(file.fileId, FilesList.this);
                        Toast.makeText(FilesList.this, ResourceIds.deletedFileMessage, Toast.LENGTH_SHORT).show();
                        // Mirrors the move case: the entry is dropped and the counts reduced by
                        // one file, and a folder left empty is deleted from storage and its group
                        // removed.
                        folder.removeFile(childPos);
                        long folderCount = folder.fileCount;
                        folderCount--;
                        folder.fileCount = folderCount;
                        folder.totalSize -= file.size;
                        if (folderCount > 0) {
                            refreshGroupChild(groupPos, -1);
                            childPos = childPos != 0 ? childPos - 1 : 0;
                        } else {
                            new FileDeleteThread(context, Voyager.cardPath + "/" + folder.folderName, 0);
                            removeCurrentFile();
                        }
                    }
                });
                b.setMessage("");
                return b.create();
            case 6:
                b = new AlertDialog.Builder(this);
                b.setCancelable(true);
                b.setTitle(ResourceIds.viewModeTitle);
                b.setItems(ArrayIds.viewModeItems,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                Toast.makeText(FilesList.this, ResourceIds.viewModeChangedMessage, Toast.LENGTH_LONG).show();
                                // The values array runs parallel to the displayed items, so the
                                // tapped index picks the mode string that the restarted activity
                                // receives.
                                String[] values = getResources().getStringArray(ArrayIds.viewModeValues);
                                Map<String, String> p = new HashMap<>();
                                p.put("viewMode", values[item]);
                                EventLogger.logEvent("filesViewMode", p);
                                Bundle b = new Bundle();
                                b.putString("view_mode", values[item]);
                                b.putBoolean("app_start_files", appStartFiles);
                                Intent intent = new Intent(FilesList.this, FilesList.class);
                                intent.putExtras(b);
                                startActivity(intent);
                                finish();
                            }
                        });
                return b.create();
            case 7:
                // The item and value arrays are chosen together by app type; for other types,
                // whether either prompt key exists decides which pair is used.
                int r = ArrayIds.paymentItems1;
                int vr = ArrayIds.paymentValues1;
                switch (DRApp.appType) {
                    case 1:
                        r = ArrayIds.paymentItems1;
                        vr = ArrayIds.paymentValues1;
                        break;
                    case 2:
                        r = ArrayIds.paymentItems2;
                        vr = ArrayIds.paymentValues2;
                        break;
                    case 4:
                        r = ArrayIds.paymentItems4;
                        vr = ArrayIds.paymentValues4;
                        break;
                    default:
                        boolean isDro = prefs.contains("dro_1_seen") || prefs.contains("dro_2_seen");
                        r = isDro ? ArrayIds.paymentItemsDro : ArrayIds.paymentItemsNoDro;
                        vr = isDro ? ArrayIds.paymentValuesDro : ArrayIds.paymentValuesNoDro;
                        break;
                }
                b = new AlertDialog.Builder(this);
                b.setCancelable(true);
                b.setTitle(ResourceIds.paymentsTitle);
                final int valuesArray = vr;
                b.setItems(r,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                String[] values = getResources().getStringArray(valuesArray);
                                Map<String, String> p = new HashMap<>();
                                p.put("payments", values[item]);
                                EventLogger.logEvent("filesPayments", p);
                                // Each value opens a different target: store pages try the market
                                // URI and fall back to a web link, donate and ovrl go to billing
                                // when its client is ready, and ovrl falls back to a login URL.
                                if (values[item].equals("pro")) {
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.pro")));
                                    } catch (ActivityNotFoundException anfe) {
                                        try {
                                            startActivity(new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("http://play.google.com/store/apps/details?id=com.example.pro")));
                                        } catch (ActivityNotFoundException anfe0) {
                                            Toast.makeText(FilesList.this, ResourceIds.errorMessage, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } else if (values[item].equals("donate")) {
                                    if (app.billingClient != null && app.billingClient.isReady()) {
                                        Intent donate = new Intent(FilesList.this, BillingActivity.class);
                                        donate.putExtra("donate", true);
                                        // A negative request code means no result is delivered
                                        // back, so this works like a plain start.
                                        startActivityForResult(donate, -1);
                                    }
                                } else if (values[item].equals("dro")) {
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.companion")));
                                    } catch (ActivityNotFoundException anfe) {
                                        try {
                                            startActivity(new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("http://play.google.com/store/apps/details?id=com.example.companion")));
                                        } catch (ActivityNotFoundException anfe0) {
                                            Toast.makeText(FilesList.this, ResourceIds.errorMessage, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } else if (values[item].equals("ovrl")) {
                                    if (app.billingClient != null && app.billingClient.isReady()) {
                                        startActivity(new Intent(FilesList.this, BillingActivity.class));
                                    } else {
                                        try {
                                            String ovrlUrl = ServerSync.buildLoginUrl(prefs, "");
                                            startActivity(new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse(ovrlUrl)));
                                        } catch (ActivityNotFoundException anfe) {
                                            Toast.makeText(FilesList.this, ResourceIds.errorMessage, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } else if (values[item].equals("tracking")) {
                                    String trackingUrl = "https://tracking.example?locale=" + Locale.getDefault().toString();
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse(trackingUrl)));
                                    } catch (ActivityNotFoundException anfe) {
                                        Toast.makeText(FilesList.this, ResourceIds.errorMessage, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        });
                return b.create();
            // Dialogs 8, 9 and 10 share one edit layout; onPrepareDialog loads the row's current
            // text into it, and OK writes the field back to the database and reloads only that
            // row.
            case 8: {
                bd = new AlertDialog.Builder(this);
                LayoutInflater inflaterb = LayoutInflater.from(this);
                final View dialogView = inflaterb.inflate(Layouts.dialogEditLayout, null);
                bd.setView(dialogView);
                bd.setTitle(ResourceIds.editLocationTitle);
                bd.setCancelable(true);
                bd.setNegativeButton(ResourceIds.cancelLabel, null);
                bd.setPositiveButton(ResourceIds.okLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        FolderGroup folder;
                        try {
                            folder = folderGroups.get(groupPos);
                        } catch (IndexOutOfBoundsException e) {
                            return;
                        }
                        FileItem file = folder.getFile(childPos);
                        if (file == null) {
                            return;
                        }
                        TextView locRoomText = dialogView.findViewById(ViewIds.editText);
                        app.database.updateStringColumn("files", "fileId", file.fileId, "location", locRoomText.getText().toString());
                        refreshGroupChild(groupPos, childPos);
                    }
                });
                return bd.create();
            }
            case 9: {
                bd = new AlertDialog.Builder(this);
                LayoutInflater inflaterb = LayoutInflater.from(this);
                final View dialogView = inflaterb.inflate(Layouts.dialogEditLayout, null);
                bd.setView(dialogView);
                bd.setTitle(ResourceIds.titleLabel);
                bd.setCancelable(true);
                bd.setNegativeButton(ResourceIds.cancelLabel, null);
                bd.setPositiveButton(ResourceIds.okLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        FolderGroup folder;
                        try {
                            folder = folderGroups.get(groupPos);
                        } catch (IndexOutOfBoundsException e) {
                            return;
                        }
                        FileItem file = folder.getFile(childPos);
                        if (file == null) {
                            return;
                        }
                        TextView titleText = dialogView.findViewById(ViewIds.editText);
                        app.database.updateStringColumn("files", "fileId", file.fileId, "title", titleText.getText().toString());
                        refreshGroupChild(groupPos, childPos);
                    }
                });
                return bd.create();
            }
            case 10: {
                bd = new AlertDialog.Builder(this);
                LayoutInflater inflaterb = LayoutInflater.from(this);
                final View dialogView = inflaterb.inflate(Layouts.dialogEditLayout, null);
                bd.setView(dialogView);
                bd.setTitle(ResourceIds.descrLabel);
                bd.setCancelable(true);
                bd.setNegativeButton(ResourceIds.cancelLabel, null);
                bd.setPositiveButton(ResourceIds.okLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        FolderGroup folder;
                        try {
                            folder = folderGroups.get(groupPos);
                        } catch (IndexOutOfBoundsException e) {
                            return;
                        }
                        FileItem file = folder.getFile(childPos);
                        if (file == null) {
                            return;
                        }
                        TextView descrText = dialogView.findViewById(ViewIds.editText);
                        app.database.updateStringColumn("files", "fileId", file.fileId, "descr", descrText.getText().toString());
                        refreshGroupChild(groupPos, childPos);
                    }
                });
                return bd.create();
            }
            // Dialogs 1, 2 and 13 share one error dialog; onPrepareDialog chooses the message from
            // the id.
            case 1:
            case 2:
            case 13:
                bd = new AlertDialog.Builder(this);
                bd.setTitle(ResourceIds.dialogTitle);
                bd.setIcon(Drawables.errorIcon);
                bd.setPositiveButton(ResourceIds.okLabel, null);
                bd.setMessage("");
                return bd.create();
            // The dialog id (11 or 12) is passed as the delete mode. The counts from the menu step
            // are subtracted: for example, 10 files with 4 unbookmarked leave 6, so the group is
            // collapsed and emptied to reload on the next expand; at 0 the group is removed.
            case 11:
            case 12:
                bd = new AlertDialog.Builder(this);
                bd.setCancelable(true);
                bd.setNegativeButton(ResourceIds.cancelDeleteLabel, null);
                bd.setPositiveButton(ResourceIds.yesLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (pendingFilePath != null) {
                            Toast.makeText(FilesList.this, ResourceIds.deletedFilesMessage, Toast.LENGTH_SHORT).show();
                            new FileDeleteThread(context, pendingFilePath, id);
                            FolderGroup folder = folderGroups.get(groupPos);
                            folder.fileCount -= selectedCount;
                            folder.totalSize -= selectedSize;
                            if (folder.fileCount > 0) {
                                fileListView.collapseGroup(groupPos);
                                folder.populated = false;
                                folder.files.clear();
                                adapter.notifyDataSetChanged();
                            } else {
                                removeCurrentFile();
                            }
                            pendingFilePath = null;
                            selectedSize = selectedCount = 0;
                        }
                    }
                });
                bd.setMessage("");
                return bd.create();
            // No-credits dialog: the neutral button opens billing and the positive button opens
            // the login URL built from the stored preferences.
            case 14:
                bd = new AlertDialog.Builder(this);
                bd.setTitle(ResourceIds.dialogTitle);
                bd.setIcon(Drawables.errorIcon);
                bd.setCancelable(true);
                bd.setNegativeButton(ResourceIds.cancelLabel, null);
                bd.setNeutralButton(ResourceIds.buyCreditsLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        startActivity(new Intent(FilesList.this, BillingActivity.class));
                    }
                });
                bd.setPositiveButton(ResourceIds.visitLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String ovrlUrl = null;
                        try {
                            ovrlUrl = ServerSync.buildLoginUrl(prefs, "");
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ovrlUrl)));
                        } catch (ActivityNotFoundException anfe) {
                            Toast.makeText(FilesList.this, ResourceIds.errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                bd.setMessage("");
                return bd.create();
            // The title comes from dialogTitleRes as it stood on the first showDialog(15).
            case 15:
                bd = new AlertDialog.Builder(this);
                bd.setTitle(dialogTitleRes);
                bd.setCancelable(true);
                bd.setNegativeButton(ResourceIds.cancelLabel, null);
                bd.setPositiveButton(ResourceIds.downloadLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.companion")));
                        } catch (ActivityNotFoundException anfe) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://play.google.com/store/apps/details?id=com.example.companion")));
                            } catch (ActivityNotFoundException anfe0) {
                                Toast.makeText(FilesList.this, ResourceIds.errorMessage, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
                bd.setMessage("");
                return bd.create();
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(MenuIds.filesMenu, menu);
        return (super.onCreateOptionsMenu(menu));
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == ViewIds.menuTracking) {
            String trackingUrl = "https://tracking.example?locale=" + Locale.getDefault().toString();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(trackingUrl)));
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(FilesList.this, ResourceIds.errorMessage, Toast.LENGTH_LONG).show();
            }
            return true;
        }
        if (itemId == ViewIds.menuGallery) {
            Intent i = new Intent(this, Gallery.class);
            // Custom storage passes the root document URI; otherwise the card path is passed as a
            // plain path.
            if (StorageManager.getInstance().isCustomStorage()) {
                String value = StorageManager.getInstance().getRootUri().toString();
                i.putExtra("extra_path", value);
            } else {
                i.putExtra("extra_path", Voyager.cardPath);
            }
            startActivity(i);
            return true;
        }
        if (itemId == ViewIds.menuPreferences) {
            startActivity(new Intent(FilesList.this, Preferences.class));
            return true;
        }
        if (itemId == ViewIds.menuSync) {
            AppUtils.log("syncing DB with card");
            boolean sdAvailable = MediaFiles.ensureFolders(Voyager.cardPath);
            if (!sdAvailable) {
                showDialog(2);
            } else {
                refreshFiles(2);
                ServerSync.verifyPurchaseWithServer(this);
            }
            return true;
        }
        if (itemId == ViewIds.menuWhyAds) {
            Intent settings = new Intent(FilesList.this, DisplayMsgFullscreen.class);
            settings.putExtra("id", "why_ads");
            startActivity(settings);
            return true;
        }
        if (itemId == ViewIds.menuPayments) {
            showDialog(7);
            return true;
        }
        if (itemId == ViewIds.menuViewMode) {
            showDialog(6);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
        app.paused = false;
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadReceiver);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        AlertDialog ad = (AlertDialog) dialog;
        EditText locRoom;
        switch (id) {
            case 1:
                ad.setMessage(getText(ResourceIds.dbErrorMessage));
                break;
            case 2:
                ad.setMessage(getText(ResourceIds.sdCardMessage));
                break;
            case 3:
                ad.setMessage(getString(ResourceIds.deleteFolderMessage));
                break;
            case 4:
                ad.setMessage(MessageFormat.format(getString(ResourceIds.deleteFileMessage), pendingFileInfo));
                break;
            // Loads the row's current location into the edit field at four lines; an unknown row
            // leaves the field as it is.
            case 8: {
                FolderGroup folder;
                try {
                    folder = folderGroups.get(groupPos);
                } catch (IndexOutOfBoundsException e) {
                    return;
                }
                FileItem file = folder.getFile(childPos);
                if (file == null) {
                    return;
                }
                locRoom = ad.findViewById(ViewIds.editText);
                locRoom.setText(file.location, TextView.BufferType.EDITABLE);
                locRoom.setLines(4);
            }
            break;
            case 9: {
                FolderGroup folder;
                try {
                    folder = folderGroups.get(groupPos);
                } catch (IndexOutOfBoundsException e) {
                    return;
                }
                FileItem file = folder.getFile(childPos);
                if (file == null) {
                    return;
                }
                locRoom = ad.findViewById(ViewIds.editText);
                locRoom.setText(file.title, TextView.BufferType.EDITABLE);
            }
            break;
            case 10: {
                FolderGroup folder;
                try {
                    folder = folderGroups.get(groupPos);
                } catch (IndexOutOfBoundsException e) {
                    return;
                }
                FileItem file = folder.getFile(childPos);
                if (file == null) {
                    return;
                }
                locRoom = ad.findViewById(ViewIds.editText);
                locRoom.setText(file.descr, TextView.BufferType.EDITABLE);
                locRoom.setLines(4);
            }
            break;
            case 11:
                // selectedCount comes from the grouped query made when the menu item was chosen.
                ad.setMessage(MessageFormat.format(getString(ResourceIds.deleteNoBookmarkMessage), selectedCount));
                break;
            case 12:
                ad.setMessage(MessageFormat.format(getString(ResourceIds.deleteUploadedMessage), selectedCount));
                break;
            case 13:
            case 14:
                ad.setMessage(getString(ResourceIds.creditLabel) + ": " + creditMessage);
                break;
            case 15:
                ad.setMessage(getString(ResourceIds.droMessage));
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        switch (DRApp.appType) {
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
                menu.removeItem(ViewIds.menuPayments);
                menu.removeItem(ViewIds.menuTracking);
                menu.removeItem(ViewIds.menuWhyAds);
                break;
            case 1:
            case 4:
                menu.removeItem(ViewIds.menuWhyAds);
                menu.removeItem(ViewIds.menuTracking);
                break;
            default:
                menu.removeItem(ViewIds.menuTracking);
                break;
        }
        if (StorageManager.getInstance().isCustomStorage() || Build.VERSION.SDK_INT >= 31) {
            menu.removeItem(ViewIds.menuGallery);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        Voyager.defaultLogging = prefs.getString("logging", Voyager.defaultLogging2);
        Voyager.cardPath = prefs.getString("card_path", Voyager.defaultCardPath);
        LogFileWriter.getInstance().init(context);
        photoThumbs = prefs.getBoolean("photo_thumbs", Voyager.defaultPhotoThumbs);
        // Every group is cleared and repopulated, collapsed or not, so edits made in other screens
        // show up; this also marks all groups as populated.
        if (adapter != null && folderGroups != null && folderGroups.size() > 0) {
            for (int i = 0; i < folderGroups.size(); i++) {
                FolderGroup folder = folderGroups.get(i);
                folder.files.clear();
                folder.populated = false;
                folder.populate();
            }
            adapter.notifyDataSetChanged();
        }
        // One receiver, registered twice with one action each; the single unregister in onPause
        // removes both.
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver, new IntentFilter("localbroadcast.upload_status"));
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver, new IntentFilter("localbroadcast.loc_lookup"));
        // A purchase noted elsewhere is synced once with no handler, and then cleared.
        if (app.purchasedItem != null) {
            String username = prefs.getString("taldevio_username", "");
            String password = prefs.getString("taldevio_password", "");
            ServerSync.startServerSync(null, username, password, app.purchasedItem, app.currency, 0, null);
            app.purchasedItem = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppUtils.log("FilesList onSaveInstanceState: " + groupPos + ", " + childPos);
        outState.putLong("timestamp", timestamp);
        outState.putString("view_mode", viewMode);
        outState.putInt("cmenuGroupPos", groupPos);
        outState.putInt("cmenuChildPos", childPos);
    }

    @Override
    public void onStart() {
        super.onStart();
        AppUtils.log("FilesList onStart");
        if (app.bckgrService != null) {
            app.bckgrService.hideButtons();
        }
        app.paused = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppUtils.log("FilesList onStop " + app.paused);
        if (!app.paused && app.bckgrService != null) {
            app.bckgrService.showButtons();
        }
        app.paused = false;
    }

    /**
     * In-memory copy of one file row. fileType 1 is a photo and 2 a video; uploadCode 0 means not
     * uploaded, 1 hides the icon, 2 means done, and any other value is shown as an error.
     */
    private class FileItem {
        long fileId;
        String fileName;
        String res;
        String location;
        String title;
        String descr;
        String elevSeq;
        int fileType;
        long size;
        int gps;
        int audio;
        int uploadCode;
        int bookmark;
        int length;
        long timestamp;
        String mediaUri;

        public FileItem(Cursor c) {
            loadFromCursor(c);
        }

        /**
         * Reads the cursor's current row by column name; the caller positions the cursor, and the
         * same method refreshes an existing item in place.
         */
        public void loadFromCursor(Cursor c) {
            fileId = c.getLong(c.getColumnIndex("fileId"));
            fileName = c.getString(c.getColumnIndex("fileName"));
            res = c.getString(c.getColumnIndex("res"));
            location = c.getString(c.getColumnIndex("location"));
            title = c.getString(c.getColumnIndex("title"));
            descr = c.getString(c.getColumnIndex("descr"));
            elevSeq = c.getString(c.getColumnIndex("elevSeq"));
            fileType = c.getInt(c.getColumnIndex("fileType"));
            size = c.getLong(c.getColumnIndex("size"));
            gps = c.getInt(c.getColumnIndex("gps"));
            audio = c.getInt(c.getColumnIndex("audio"));
            uploadCode = c.getInt(c.getColumnIndex("uploadCode"));
            bookmark = c.getInt(c.getColumnIndex("bookmark"));
            length = c.getInt(c.getColumnIndex("length"));
            timestamp = c.getLong(c.getColumnIndex("timestamp"));
            mediaUri = c.getString(c.getColumnIndex("mediaUri"));
        }

    }

    /**
     * One folder in the list. fileCount and totalSize start from the grouped query and are
     * recomputed by populate. The natural order is by folder name, which the adapter sorts and
     * then reverses into descending order.
     */
    private class FolderGroup implements Comparable<FolderGroup> {
        String folderName;
        int folderType;
        String label;
        List<FileItem> files = new ArrayList<>();
        boolean populated = false;
        long fileCount;
        long totalSize;

        /**
         * The three fixed folder names get resource labels; any other folder name is formatted as
         * a date for display.
         */
        public FolderGroup(String folderName, long fileCount, long totalSize) {
            this.folderName = folderName;
            this.fileCount = fileCount;
            this.totalSize = totalSize;
            this.folderType = MediaFiles.folderType(folderName);
            if (this.folderName.equals("Videos")) {
                this.label = (String) FilesList.this.getText(ResourceIds.videosLabel);
            } else if (this.folderName.equals("Tempvideos")) {
                this.label = (String) FilesList.this.getText(ResourceIds.tempVideosLabel);
            } else if (this.folderName.equals("Photos")) {
                this.label = (String) FilesList.this.getText(ResourceIds.photosLabel);
            } else {
                this.label = FormatUtils.formatDate(this.folderName, FilesList.this.prefs);
            }
        }

        @Override
        public int compareTo(FolderGroup o) {
            if (this.folderName == null) {
                throw new IllegalArgumentException();
            }
            return (folderName.compareTo(o.folderName));
        }

        /**
         * Returns null for any position outside the loaded files, which every caller checks.
         */
        public FileItem getFile(int childPosition) {
            try {
                return files.get(childPosition);
            } catch (IndexOutOfBoundsException e) {
                return null;
            }
        }

        // re-reads the file's row from the database
        public FileItem loadFile(int childPosition) {
            FileItem file;
            try {
                file = files.get(childPosition);
            } catch (IndexOutOfBoundsException e) {
                return null;
            }
            Cursor c = app.database.getFileById(file.fileId);
            if (c != null) {
                if (c.getCount() > 0) {
                    file.loadFromCursor(c);
                }
                c.close();
            }
            return file;
        }

        /**
         * Counts only the loaded files, so a group that has not been populated reports no children
         * even when fileCount is above zero.
         */
        public int getFileCount() {
            try {
                return files.size();
            } catch (IndexOutOfBoundsException e) {
                return 0;
            }
        }

        /**
         * Runs only once until populated is cleared, and resets and re-accumulates the totals from
         * the rows actually loaded. For example, three rows of 100, 200 and 300 bytes give
         * fileCount 3 and totalSize 600; a row whose read throws is skipped and not counted.
         */
        public void populate() {
            if (!populated) {
                totalSize = 0L;
                fileCount = 0L;
                // The view mode and timestamp filter the rows the same way as the adapter's
                // grouped query, so the counts normally match the group header.
                Cursor c = app.database.queryFilesByPathAndFilter(Voyager.cardPath + "/" + folderName, viewMode, timestamp);
                if (c != null) {
                    if (c.getCount() > 0) {
                        if (c.moveToFirst()) {
                            do {
                                try {
                                    files.add(new FileItem(c));
                                    fileCount++;
                                    totalSize += c.getLong(c.getColumnIndex("size"));
                                } catch (IllegalStateException ise) {
                                    AppUtils.log("FilesList populate DB exception: " + ise.getMessage());
                                }
                            } while (c.moveToNext());
                        }
                    }
                    c.close();
                }
                populated = true;
            }
        }

        /**
         * An out-of-range position is ignored, leaving the list unchanged.
         */
        public void removeFile(int childPosition) {
            try {
                files.remove(childPosition);
            } catch (IndexOutOfBoundsException e) {
            }
        }

    }

    /**
     * Decodes the status icons once per adapter and rebuilds folderGroups at construction; group
     * and child views then read folderGroups directly.
     */
    private class FileListAdapter extends BaseExpandableListAdapter {
        private final LayoutInflater inflater;

        private final Bitmap bitmapLocation;
        private final Bitmap bitmapNoLocation;
        private final Bitmap bitmapAudio;
        private final Bitmap bitmapUploadDone;
        private final Bitmap bitmapUploadNone;
        private final Bitmap bitmapUploadError;
        private final Bitmap bitmapBookmark;
        private final Bitmap bitmapMap;
        private final Bitmap bitmapDescr;

        public FileListAdapter(Context context) {
            inflater = LayoutInflater.from(context);

            bitmapLocation = BitmapFactory.decodeResource(resources, Drawables.locationIcon);
            bitmapNoLocation = BitmapFactory.decodeResource(resources, Drawables.noLocationIcon);
            bitmapAudio = BitmapFactory.decodeResource(resources, Drawables.audioIcon);

            bitmapUploadDone = BitmapFactory.decodeResource(resources, Drawables.uploadDoneIcon);
            bitmapUploadNone = BitmapFactory.decodeResource(resources, Drawables.uploadNoneIcon);
            bitmapUploadError = BitmapFactory.decodeResource(resources, Drawables.uploadErrorIcon);
            bitmapBookmark = BitmapFactory.decodeResource(resources, Drawables.bookmarkIcon);
            bitmapMap = BitmapFactory.decodeResource(resources, Drawables.mapIcon);
            bitmapDescr = BitmapFactory.decodeResource(resources, Drawables.descrIcon);

            long ts = SystemClock.elapsedRealtime();
            // Maps each folder path to its file count and byte size, taken from columns 1 and 2 of
            // the grouped query.
            Map<String, long[]> folders = new HashMap<>();
            Cursor c = app.database.groupFilesByPath(Voyager.cardPath, viewMode, timestamp);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        folders.put(c.getString(0), new long[]{c.getLong(1), c.getLong(2)});
                    } while (c.moveToNext());
                }
                c.close();
            }
            AppUtils.log("Populated folders from DB: " + (SystemClock.elapsedRealtime() - ts) + " ms");
            folderGroups.clear();
            // Only folders that exist at the storage root and also have rows with a count above
            // zero become groups; folders that exist only in the database are left out.
            DocumentFile[] files = StorageManager.getInstance().getStorageRoot().listFiles();
            for (DocumentFile f : files) {
                String key = Voyager.cardPath + "/" + f.getName();
                long[] vals = folders.get(key);
                if (vals == null) {
                    continue;
                }
                if (vals[0] > 0) {
                    folderGroups.add(new FolderGroup(f.getName(), vals[0], vals[1]));
                }
            }
            // Sorting by name and then reversing puts names that sort later first, for example
            // dated folders in newest-first order when their names sort by date.
            Collections.sort(folderGroups);
            Collections.reverse(folderGroups);
            AppUtils.log("Populated groups: " + (SystemClock.elapsedRealtime() - ts) + " ms");
        }

        /**
         * Returns the formatted date as the child's value, or an empty string for an unknown
         * position.
         */
        public Object getChild(int groupPosition, int childPosition) {
            AppUtils.log("getChild: " + groupPosition + ", " + childPosition);
            FolderGroup group;
            try {
                group = folderGroups.get(groupPosition);
            } catch (IndexOutOfBoundsException e) {
                return "";
            }
            FileItem file = group.getFile(childPosition);
            if (file == null) {
                return "";
            }
            return FormatUtils.formatDate(file.fileName, prefs);
        }

        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Reuses row views through the holder in the tag. The play overlay is reset first because
         * recycled views may come from video rows.
         */
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ChildViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(Layouts.childItemLayout, null);
                holder = new ChildViewHolder();
                holder.titleView = convertView.findViewById(ViewIds.childTitle);
                holder.lengthView = convertView.findViewById(ViewIds.childLength);
                holder.thumbView = convertView.findViewById(ViewIds.childThumb);
                holder.playOverlay = convertView.findViewById(ViewIds.childPlayOverlay);
                holder.gpsIcon = convertView.findViewById(ViewIds.childGps);
                holder.audioIcon = convertView.findViewById(ViewIds.childAudio);
                holder.uploadIcon = convertView.findViewById(ViewIds.childUpload);
                holder.bookmarkIcon = convertView.findViewById(ViewIds.childBookmark);
                holder.locationIcon = convertView.findViewById(ViewIds.childLocation);
                holder.descrIcon = convertView.findViewById(ViewIds.childDescr);
                convertView.setTag(holder);
            } else {
                holder = (ChildViewHolder) convertView.getTag();
            }
            FolderGroup group;
            try {
                group = folderGroups.get(groupPosition);
            } catch (IndexOutOfBoundsException e) {
                return null;
            }
            FileItem file = group.getFile(childPosition);
            if (file == null) {
                return null;
            }
            holder.playOverlay.setVisibility(View.GONE);
            if (file.fileType == 2) {
                // The video thumbnail path swaps the extension for jpg, so clip.mp4 looks for
                // clip.jpg next to it, with the media URI also passed to the loader.
                String videoFilePath = Voyager.cardPath + "/" + group.folderName + "/" + file.fileName;
                String extension = MediaFiles.getExtension(videoFilePath);
                String thumbPath = videoFilePath.replace("." + extension, ".jpg");
                Bitmap thumb = MediaIndexer.loadThumbnail(context, file.mediaUri, thumbPath);
                if (thumb != null) {
                    holder.thumbView.setVisibility(View.VISIBLE);
                    holder.thumbView.setImageBitmap(thumb);
                    holder.playOverlay.setVisibility(View.VISIBLE);
                } else {
                    holder.thumbView.setVisibility(View.INVISIBLE);
                }
            } else if (file.fileType == 1 && photoThumbs) {
                Bitmap thumb = MediaIndexer.loadThumbnail(context, file.mediaUri, "");
                if (thumb != null) {
                    holder.thumbView.setVisibility(View.VISIBLE);
                    holder.thumbView.setImageBitmap(thumb);
                } else {
                    holder.thumbView.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.thumbView.setVisibility(View.INVISIBLE);
            }
            // An empty title falls back to the date formatted from the file name.
            String titleText = !file.title.equals("") ? file.title : FormatUtils.formatDate(file.fileName, prefs);
            holder.titleView.setText(titleText);
            if (file.gps == 1) {
                holder.gpsIcon.setImageBitmap(bitmapLocation);
            } else {
                holder.gpsIcon.setImageBitmap(bitmapNoLocation);
            }
            if (file.audio == 1) {
                holder.audioIcon.setVisibility(View.VISIBLE);
                holder.audioIcon.setImageBitmap(bitmapAudio);
            } else {
                holder.audioIcon.setVisibility(View.INVISIBLE);
            }
            // Visibility is reset because a recycled row may have had the icon hidden by status 1.
            holder.uploadIcon.setVisibility(View.VISIBLE);
            switch (file.uploadCode) {
                case 1:
                    holder.uploadIcon.setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    holder.uploadIcon.setImageBitmap(bitmapUploadDone);
                    break;
                case 0:
                    holder.uploadIcon.setImageBitmap(bitmapUploadNone);
                    break;
                default:
                    holder.uploadIcon.setImageBitmap(bitmapUploadError);
            }
            if (file.bookmark == 1) {
                holder.bookmarkIcon.setVisibility(View.VISIBLE);
                holder.bookmarkIcon.setImageBitmap(bitmapBookmark);
            } else {
                holder.bookmarkIcon.setVisibility(View.INVISIBLE);
            }
            if (!file.location.equals("")) {
                holder.locationIcon.setVisibility(View.VISIBLE);
                holder.locationIcon.setImageBitmap(bitmapMap);
            } else {
                holder.locationIcon.setVisibility(View.INVISIBLE);
            }
            if (!file.descr.equals("")) {
                holder.descrIcon.setVisibility(View.VISIBLE);
                holder.descrIcon.setImageBitmap(bitmapDescr);
            } else {
                holder.descrIcon.setVisibility(View.INVISIBLE);
            }
            // Duration is shown for everything except photos.
            if (file.fileType != 1) {
                holder.lengthView.setText(FormatUtils.formatDuration(file.length));
            } else {
                holder.lengthView.setText("");
            }

            return convertView;
        }

        /**
         * An unknown group reports zero children.
         */
        public int getChildrenCount(int groupPosition) {
            int count;
            try {
                count = folderGroups.get(groupPosition).getFileCount();
            } catch (IndexOutOfBoundsException e) {
                return 0;
            }
            AppUtils.log("getChildrenCount for " + groupPosition + ": " + count);
            return count;
        }

        public Object getGroup(int groupPosition) {
            return folderGroups.get(groupPosition).label;
        }

        public int getGroupCount() {
            return folderGroups.size();
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * The header shows the label, a type icon, and a pluralised count with the total size; for
         * example, a video folder with 3 files shows the videos plural for 3 followed by the
         * formatted byte total.
         */
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(Layouts.groupItemLayout, null);
                holder = new GroupViewHolder();
                holder.titleView = convertView.findViewById(ViewIds.groupTitle);
                holder.countView = convertView.findViewById(ViewIds.groupCount);
                holder.iconView = convertView.findViewById(ViewIds.groupIcon);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }
            FolderGroup group;
            try {
                group = folderGroups.get(groupPosition);
            } catch (IndexOutOfBoundsException e) {
                return null;
            }
            holder.titleView.setText(group.label);
            int textId;
            switch (group.folderType) {
                case 2:
                    textId = PluralIds.videosPlural;
                    holder.iconView.setImageResource(Drawables.videoFolderIcon);
                    break;
                case 1:
                    textId = PluralIds.photosPlural;
                    holder.iconView.setImageResource(Drawables.photoFolderIcon);
                    break;
                default:
                    textId = PluralIds.filesPlural;
                    holder.iconView.setImageResource(Drawables.folderIcon);
                    break;
            }
            // The plural form uses the count cast to int, while the number inserted into the text
            // is the full long.
            String countText = resources.getQuantityString(textId, (int) group.fileCount, group.fileCount) + ", "
                    + FormatUtils.formatBytes(group.totalSize);
            holder.countView.setText(countText);
            return convertView;
        }

        public boolean hasStableIds() {
            return true;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Loads a group's files the first time it is expanded, then redraws so the new children
         * appear.
         */
        @Override
        public void onGroupExpanded(int groupPosition) {
            AppUtils.log("onGroupExpanded: " + groupPosition);
            try {
                folderGroups.get(groupPosition).populate();
            } catch (IndexOutOfBoundsException e) {
                return;
            }
            notifyDataSetChanged();
        }

        /**
         * Cached views for a group row, stored in the view's tag to avoid repeated lookups.
         */
        private class GroupViewHolder {
            TextView titleView;
            TextView countView;
            ImageView iconView;
        }

        /**
         * Cached views for a file row; getChildView sets each one's image and visibility on every
         * bind.
         */
        private class ChildViewHolder {
            TextView titleView;
            TextView lengthView;
            ImageView thumbView;
            ImageView playOverlay;
            ImageView gpsIcon;
            ImageView audioIcon;
            ImageView uploadIcon;
            ImageView bookmarkIcon;
            ImageView locationIcon;
            ImageView descrIcon;
        }

    }

}
