/*
 * Shows the media files stored under the card folder as an expandable list, with one group per
 * folder and one child per file, filtered by a view mode. On creation, refreshList removes
 * database rows whose files are gone from the card, working on a background thread. refreshHandler
 * then builds filesListAdapter, which lists the folders found both on the card and in the
 * database, sorted by raw name in descending order. Each groupHolder loads its childHolder rows
 * from the database only when its group is first expanded. Long-press menus and managed dialogs
 * act on the item stored in cmenuGroupPos, cmenuChildPos and the cm/del fields, so those fields
 * must be set before the matching dialog is shown. Overlay export first checks server credit, and
 * the reply comes back through refreshHandler.
 */
package com.taldevio.v;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldevio.lib.Location.LocationLoopThread;
import com.taldevio.lib.Location.LocationThread;
import com.taldevio.lib.billing.BillingActivity;
import com.flurry.android.FlurryAgent;
import com.nullwire.trace.ExceptionHandler;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// View file list for all types of media
public class FilesList extends ExpandableListActivity implements OnChildClickListener {
	/**
	 * Options menu ids. They share values with the context menu and dialog ids below, which causes
	 * no clash because each set is only compared inside its own callback.
	 */
	private static final int MENU_REFRESH = Menu.FIRST;
	private static final int MENU_VIEWMODE = Menu.FIRST + 1;
	
	/**
	 * Context menu ids for both folder and file items. onContextItemSelected tells folders from
	 * files by the packed position type, so CMENU_DELETE and CMENU_LOCATION do different things on
	 * a folder and on a file.
	 */
	private static final int CMENU_VIEW = Menu.FIRST;
	private static final int CMENU_UPLOAD = Menu.FIRST + 1;
	private static final int CMENU_RESCUE = Menu.FIRST + 2;
	private static final int CMENU_OVERLAY = Menu.FIRST + 3;
	private static final int CMENU_NEARBY = Menu.FIRST + 4;
	private static final int CMENU_BOOKMARK_ADD = Menu.FIRST + 5;
	private static final int CMENU_BOOKMARK_DEL = Menu.FIRST + 6;
	private static final int CMENU_MAP = Menu.FIRST + 7;
	private static final int CMENU_DELETE = Menu.FIRST + 8;
	private static final int CMENU_DETAILS = Menu.FIRST + 9;
	private static final int CMENU_TITLE = Menu.FIRST + 10;
	private static final int CMENU_DESCR = Menu.FIRST + 11;
	private static final int CMENU_DEL_FILES_NOBOOK = Menu.FIRST + 12;
	private static final int CMENU_DEL_FILES_UPLOAD = Menu.FIRST + 13;
	private static final int CMENU_LOCATION = Menu.FIRST + 14;
	private static final int CMENU_LOCATION_EDIT = Menu.FIRST + 15;
	
	/**
	 * Codes that refreshList sends to refreshHandler when pruning ends: 1 builds the adapter in
	 * this instance, 2 restarts the activity.
	 */
	protected static final int REFRESH_FINALIZED_STARTUP = 1;
	protected static final int REFRESH_FINALIZED_MENU = 2;
	
	/**
	 * Managed dialog ids. Menu.FIRST is 1, so they run from 1 to 12, with DIALOG_PROGRESS at 20.
	 */
	static final int DIALOG_NO_SDCARD = Menu.FIRST;
	static final int DIALOG_DEL_FOLDER = Menu.FIRST + 1;
	static final int DIALOG_DEL_FILE = Menu.FIRST + 2;
	static final int DIALOG_BOOKMARK = Menu.FIRST + 3;
	static final int DIALOG_VIEWMODE = Menu.FIRST + 4;
	static final int DIALOG_EDIT_LOCATION = Menu.FIRST + 5;
	static final int DIALOG_EDIT_TITLE = Menu.FIRST + 6;
	static final int DIALOG_EDIT_DESCR = Menu.FIRST + 7;
	static final int DIALOG_DEL_FILES_NOBOOK = Menu.FIRST + 8;
	static final int DIALOG_DEL_FILES_UPLOAD = Menu.FIRST + 9;
	static final int DIALOG_OVERLAY_CONN = Menu.FIRST + 10;
	static final int DIALOG_OVERLAY_CREDIT = Menu.FIRST + 11;
	static final int DIALOG_PROGRESS = Menu.FIRST + 19;
	
	/**
	 * Request code for the billing screen, matched again in onActivityResult.
	 */
	static final int BILLING_RESULT_CODE = 2;
	
	
	
	/**
	 * Assigned only in refreshHandler after the startup refresh, and null until then.
	 */
	BaseExpandableListAdapter mAdapter;
	/**
	 * Groups in display order. List view positions index straight into this list, so each removal
	 * is followed by notifyDataSetChanged to keep the view and the list aligned.
	 */
	List<groupHolder> groupFolders = new ArrayList<groupHolder>();
	DRApp app;
	Context mContext;
	Resources mResources;
	SharedPreferences settings;
	/**
	 * Root folder taken from the "card_path" preference. Every file path is built as
	 * mainFolderPath + "/" + rawFolderName + "/" + rawFileName.
	 */
	String mainFolderPath;

	/**
	 * View mode key passed to the database folder and file queries; it becomes "files_all" when
	 * none is given.
	 */
	String mViewMode = null;
	/**
	 * Reference timestamp passed to the database queries along with the view mode. The nearby mode
	 * sets it to the timestamp of the chosen file.
	 */
	long selFileTimestamp = 0;
	TextView mTitle;
	
	// Used temporarily to remember the context of the selected file or folder
	String cmFolderPath = null;
	String cmFolderName = null;
	String cmFolderType = null;
	/**
	 * Type word and formatted name of the file picked for deletion. onPrepareDialog reads them to
	 * build the confirmation text.
	 */
	String delFileName = null;
	String delFileType = null;
	/**
	 * Text appended to the credit check result in both overlay error dialogs. It is set just
	 * before one of those dialogs is shown.
	 */
	String overlayMsg = null;
	/**
	 * Count and total size of the files a bulk delete will remove. They are read from the folder
	 * query before the dialog opens and subtracted from the group on confirm.
	 */
	long delFilesNr = 0;
	long delFilesSize = 0;
    /**
     * Positions of the last group and child acted on from the context menu. Dialog buttons read
     * them later to find their target, and they are saved across process death.
     */
    int cmenuGroupPos = 0;
    int cmenuChildPos = 0;

    /**
     * Progress dialog shown while refreshList prunes the database; refreshHandler cancels it.
     */
    private ProgressDialog progDialog;
      

    // Create is being called when the layout is first loaded, and in the
    // case that the variables are reset after we've been sent to background
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The title bar is dropped before setContentView, since requestWindowFeature must come
        // before the content is set. The layout's main_title view shows the heading instead.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.files_list);
        app = ((DRApp)this.getApplication());
        
        mContext = this.getBaseContext();
        mResources = getResources();
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        mainFolderPath = settings.getString("card_path", Voyager.cardPathPrefDef);
        
        // Intent extras carry the requested view mode and reference timestamp. This screen passes
        // them to itself whenever it restarts.
        Bundle b = getIntent().getExtras();
        if (b != null) {
        	selFileTimestamp = b.getLong("fileTimestamp");
        	mViewMode = b.getString("viewMode");
        }
        
        // If we're coming back from kill, restore instance states
        if( savedInstanceState != null ) {
        	// Saved state is read after the extras, so it overrides them. It also restores the
        	// context menu positions, which the extras never carry.
        	selFileTimestamp = savedInstanceState.getLong("fileTimestamp");
        	mViewMode = savedInstanceState.getString("viewMode");
        	cmenuGroupPos = savedInstanceState.getInt("cmenuGroupPos");
        	cmenuChildPos = savedInstanceState.getInt("cmenuChildPos");
        }
        
        Helper.writeDebug("FilesList onCreate: " + cmenuGroupPos + ", " + cmenuChildPos, app);
        
        // Disable rotation if small screen
        if (app.smallScreen)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Default value
        if (mViewMode == null)
        	mViewMode = "files_all";
        // Maps the mode key to its heading. An unknown key shows the all-files heading, but the
        // key itself is still passed unchanged to the database queries.
        String viewModeTitle;
        if (mViewMode.equals("files_nearby"))
        	viewModeTitle = mResources.getString(R.string.files_nearby);
        else if (mViewMode.equals("files_video"))
        	viewModeTitle = mResources.getString(R.string.files_video);
        else if (mViewMode.equals("files_video_rescue"))
        	viewModeTitle = mResources.getString(R.string.files_video_rescue);
        else if (mViewMode.equals("files_photo"))
        	viewModeTitle = mResources.getString(R.string.files_photo);
        else if (mViewMode.equals("files_bm_video"))
        	viewModeTitle = mResources.getString(R.string.files_bm_video);
        else if (mViewMode.equals("files_bm_photo"))
        	viewModeTitle = mResources.getString(R.string.files_bm_photo);
        else if (mViewMode.equals("files_bm_all"))
        	viewModeTitle = mResources.getString(R.string.files_bm_all);
        else if (mViewMode.equals("files_gps_all"))
        	viewModeTitle = mResources.getString(R.string.files_gps_all);
        else if (mViewMode.equals("files_title"))
        	viewModeTitle = mResources.getString(R.string.files_title);
        else if (mViewMode.equals("files_descr"))
        	viewModeTitle = mResources.getString(R.string.files_descr);
        else if (mViewMode.equals("files_upload_err"))
        	viewModeTitle = mResources.getString(R.string.files_upload_err);
        else 
        	viewModeTitle = mResources.getString(R.string.files_all);
        
        mTitle = (TextView) findViewById(R.id.main_title);
        mTitle.setText(mResources.getString(R.string.app_name) + ": " + viewModeTitle);
        
    	// Sync the database with the SD card and show the files in a list
        if (!Helper.foldersOK(this)) {
        	// When the folders are not usable, no refresh runs, the list is never built and
        	// mAdapter stays null.
        	showDialog(DIALOG_NO_SDCARD);
    	} else {
    		// REFRESH_FINALIZED_STARTUP tells refreshHandler to set up the adapter in this
    		// instance instead of restarting it.
    		refreshList(REFRESH_FINALIZED_STARTUP);
    	}
    }
    
    
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Starts the analytics session and registers the crash report handler; onStop ends the
		// session.
		Helper.writeDebug("FilesList onStart", app);
		
		// The parameter is the Flurry key
	    FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	    
	    // The parameter is the server url that accepts reports
	    ExceptionHandler.register(this, "http://crashreports.example/trace/crashtrace.php");
	    
		// Hide the background control buttons of the overlay service
	    if (app.mOverlayService != null)
	    	app.mOverlayService.hideButtons();
		// The flag tells onStop not to show the buttons again. When this screen restarts itself,
		// the new instance's onStart runs before the old instance's onStop, so the old one sees
		// true and leaves the buttons hidden.
		app.hideBckgrBtns = true;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Cleared on pause, so a plain stop with no other list screen started in between shows the
		// buttons again.
		app.hideBckgrBtns = false;
	}
	
	@Override
    protected void onStop()
	{
		super.onStop();
		
		FlurryAgent.onEndSession(this);
		
		Helper.writeDebug("FilesList onStop", app);
		
		// Show the background control buttons of the overlay service again
		if (!app.hideBckgrBtns && app.mOverlayService != null)
			app.mOverlayService.showButtons();
		// Reset after the check so the value does not carry over into the next start.
		app.hideBckgrBtns = false;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		Helper.writeDebug("FilesList onSaveInstanceState: " + cmenuGroupPos + ", " + cmenuChildPos, app);
		// onCreate reads these four values back. The mode and timestamp keep the same filter, and
		// the positions let refreshHandler reopen the selected child.
		outState.putLong("fileTimestamp", selFileTimestamp);
		outState.putString("viewMode", mViewMode);
		outState.putInt("cmenuGroupPos", cmenuGroupPos);
		outState.putInt("cmenuChildPos", cmenuChildPos);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_REFRESH, 0, R.string.Refresh).setIcon(R.drawable.menu_refresh);
		menu.add(0, MENU_VIEWMODE, 0, R.string.View_mode).setIcon(android.R.drawable.ic_menu_view);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		// Returning true tells the framework the item was handled; unknown items return false.
		boolean retCode = true;

		switch (item.getItemId()) {
		case MENU_REFRESH:
			Helper.writeDebug("syncing DB with card", app);
        	if (!Helper.foldersOK(this))
            	showDialog(DIALOG_NO_SDCARD);
        	else {
        		// REFRESH_FINALIZED_MENU makes refreshHandler restart the activity after pruning,
        		// so the whole list is rebuilt from the database.
        		refreshList(REFRESH_FINALIZED_MENU);
        	}
            break;
		case MENU_VIEWMODE:
			showDialog(DIALOG_VIEWMODE);
			break;
		default :
			retCode = false;
		}

		return retCode;
	}
	
	
	// Context menu on a long press
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		// A long press on a group builds the folder menu and a long press on a child builds the
		// file menu. Both take their positions from the packed position of the pressed row.
		ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) menuInfo;
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			groupHolder gh;
			try {
				// The group can be gone if the list changed after the press; in that case no menu
				// is shown.
				gh = groupFolders.get(groupPos);
			} catch (IndexOutOfBoundsException e) {
				return;
			}
        	String menuTitle;
        	// The three fixed folders already have a localized name, which goes straight into the
        	// heading. Dated folders get a type word, with their formatted name on a second line.
        	if (gh.rawFolderName.equals("Videos") || gh.rawFolderName.equals("Tempvideos") || gh.rawFolderName.equals("Photos"))
        		menuTitle = MessageFormat.format(getString(R.string.ff_folder), gh.folderName);
        	else {
	        	String menuPart;
	        	// folderType 2 is video, 1 is photo and any other value is temporary video.
	        	// getGroupView uses the same mapping.
	        	switch (gh.folderType) {
	        	case 2:
	        		menuPart = getString(R.string.Video);
	        		break;
	        	case 1:
	        		menuPart = getString(R.string.Photo);
	        		break;
	        	default:
	        		menuPart = getString(R.string.Tempvideo);
	        	}
	        	menuTitle = MessageFormat.format(getString(R.string.ff_folder), menuPart)
	        		+ " \n" + gh.folderName;
        	}
        	menu.setHeaderTitle(menuTitle);
        	menu.add(0, CMENU_LOCATION, 0, getString(R.string.ff_folder_cm_location));
        	menu.add(0, CMENU_DELETE, 0, getString(R.string.ff_folder_cm_del));
        	menu.add(0, CMENU_DEL_FILES_NOBOOK, 0, getString(R.string.ff_folder_cm_del_nobook));
        	menu.add(0, CMENU_DEL_FILES_UPLOAD, 0, getString(R.string.ff_folder_cm_del_upload));
		} else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
			groupHolder gh;
			try {
				gh = groupFolders.get(groupPos);
			} catch (IndexOutOfBoundsException e) {
				return;
			}
	    	// getChildFromDb reloads the row first, so the labels reflect the current bookmark,
	    	// upload, gps and location values. It returns null when the child list has no such
	    	// position, for example before the group is populated.
	    	childHolder ch = gh.getChildFromDb(childPos);
	    	if (ch != null) {
	    		String menuTitle, menuPart;
	    		// The three file menus differ only in their first entries: photos offer view
	    		// instead of play, videos add overlay, and temporary videos add rescue and
	    		// overlay.
	    		switch (ch.fileType) {
	    		case 1:
	        		menuPart = getString(R.string.Photo);
	    			menu.add(0, CMENU_VIEW, 0, getString(R.string.ff_file_cm_view_ex));
	            	menu.add(0, CMENU_NEARBY, 0, getString(R.string.ff_file_cm_nearby));
	            	// An uploadCode of 2 or 0 gives the upload-again label, matching the upload
	            	// and upload-ok icons in getChildView. Any other value offers a first upload.
	            	if (ch.uploadCode != 2 && ch.uploadCode != 0)
	            		menu.add(0, CMENU_UPLOAD, 0, getString(R.string.Upload));
	            	else
	            		menu.add(0, CMENU_UPLOAD, 0, getString(R.string.ff_file_cm_upload_again));
	            	if (ch.bookmark == 0)
	            		menu.add(0, CMENU_BOOKMARK_ADD, 0, getString(R.string.Bookmark));
	            	else
	            		menu.add(0, CMENU_BOOKMARK_DEL, 0, getString(R.string.ff_file_cm_del_bookmark));
	            	// Map and location entries appear only when gps equals 1. An empty location
	            	// offers a lookup, and a set location offers editing.
	            	if (ch.gps == 1) {
	            		menu.add(0, CMENU_MAP, 0, getString(R.string.ff_file_cm_map_view));
	            		if (ch.location.equals(""))
	            			menu.add(0, CMENU_LOCATION, 0, getString(R.string.ff_file_cm_location));
	            		else
	            			menu.add(0, CMENU_LOCATION_EDIT, 0, getString(R.string.ff_file_cm_location_edit));
	            	}
	            	menu.add(0, CMENU_TITLE, 0, getString(R.string.Title));
	            	menu.add(0, CMENU_DESCR, 0, getString(R.string.Description));
	            	menu.add(0, CMENU_DETAILS, 0, getString(R.string.Details));
	            	menu.add(0, CMENU_DELETE, 0, getString(R.string.Delete));
	    			break;
	    		case 2:
	        		menuPart = getString(R.string.Video);
	    			menu.add(0, CMENU_VIEW, 0, getString(R.string.ff_file_cm_play_ex));
	            	menu.add(0, CMENU_OVERLAY, 0, getString(R.string.ff_file_cm_overlay));
	            	menu.add(0, CMENU_NEARBY, 0, getString(R.string.ff_file_cm_nearby));
	            	if (ch.uploadCode != 2 && ch.uploadCode != 0)
	            		menu.add(0, CMENU_UPLOAD, 0, getString(R.string.Upload));
	            	else
	            		menu.add(0, CMENU_UPLOAD, 0, getString(R.string.ff_file_cm_upload_again));
	            	if (ch.bookmark == 0)
	            		menu.add(0, CMENU_BOOKMARK_ADD, 0, getString(R.string.Bookmark));
	            	else
	            		menu.add(0, CMENU_BOOKMARK_DEL, 0, getString(R.string.ff_file_cm_del_bookmark));
	            	if (ch.gps == 1) {
	            		menu.add(0, CMENU_MAP, 0, getString(R.string.ff_file_cm_map_view));
			    		if (ch.location.equals(""))
			    			menu.add(0, CMENU_LOCATION, 0, getString(R.string.ff_file_cm_location));
			    		else
			    			menu.add(0, CMENU_LOCATION_EDIT, 0, getString(R.string.ff_file_cm_location_edit));
	            	}
	            	menu.add(0, CMENU_TITLE, 0, getString(R.string.Title));
	            	menu.add(0, CMENU_DESCR, 0, getString(R.string.Description));
	            	menu.add(0, CMENU_DETAILS, 0, getString(R.string.Details));
	            	menu.add(0, CMENU_DELETE, 0, getString(R.string.Delete));
	    			break;
	    		default:
	        		menuPart = getString(R.string.Tempvideo);
	    			menu.add(0, CMENU_VIEW, 0, getString(R.string.ff_file_cm_play_ex));
	            	menu.add(0, CMENU_RESCUE, 0, getString(R.string.Rescue));
	            	menu.add(0, CMENU_OVERLAY, 0, getString(R.string.ff_file_cm_overlay));
	            	menu.add(0, CMENU_NEARBY, 0, getString(R.string.ff_file_cm_nearby));
	            	if (ch.uploadCode != 2 && ch.uploadCode != 0)
	            		menu.add(0, CMENU_UPLOAD, 0, getString(R.string.Upload));
	            	else
	            		menu.add(0, CMENU_UPLOAD, 0, getString(R.string.ff_file_cm_upload_again));
	            	if (ch.bookmark == 0)
	            		menu.add(0, CMENU_BOOKMARK_ADD, 0, getString(R.string.Bookmark));
	            	else
	            		menu.add(0, CMENU_BOOKMARK_DEL, 0, getString(R.string.ff_file_cm_del_bookmark));
	            	if (ch.gps == 1) {
	            		menu.add(0, CMENU_MAP, 0, getString(R.string.ff_file_cm_map_view));
			    		if (ch.location.equals(""))
			    			menu.add(0, CMENU_LOCATION, 0, getString(R.string.ff_file_cm_location));
			    		else
			    			menu.add(0, CMENU_LOCATION_EDIT, 0, getString(R.string.ff_file_cm_location_edit));
	            	}
	            	menu.add(0, CMENU_TITLE, 0, getString(R.string.Title));
	            	menu.add(0, CMENU_DESCR, 0, getString(R.string.Description));
	            	menu.add(0, CMENU_DETAILS, 0, getString(R.string.Details));
	            	menu.add(0, CMENU_DELETE, 0, getString(R.string.Delete));
	    			break;
	    		}
	    		// The heading is the type word, with the file's formatted timestamp on a second
	    		// line.
	    		menuTitle = menuPart + " \n" + Helper.getFormattedTimestamp(ch.rawFileName, "file", settings);
	    		menu.setHeaderTitle(menuTitle);
	    	}
		}
	}
		
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {

        // Reads the same packed position as onCreateContextMenu. The chosen positions are stored
        // in cmenuGroupPos and cmenuChildPos for the dialogs that follow.
        ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) item.getMenuInfo();

        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			cmenuGroupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			groupHolder gh;
			try {
				gh = groupFolders.get(cmenuGroupPos);
			} catch (IndexOutOfBoundsException e) {
				return false;
			}
			// The folder's type word, display name and full path are stored before any dialog
			// opens, because onPrepareDialog and the confirm buttons read them later.
			switch (gh.folderType) {
            case 1:
        		cmFolderType = getString(R.string.photo);
            	break;
            case 2:
        		cmFolderType = getString(R.string.video);
            	break;
            default:
        		cmFolderType = getString(R.string.tempvideo);
            	break;
        	}
        	cmFolderName = gh.folderName;
        	cmFolderPath = mainFolderPath + "/" + gh.rawFolderName;
        	
			switch (item.getItemId()) {
			case CMENU_DELETE:
				showDialog(DIALOG_DEL_FOLDER);
				break;
			case CMENU_DEL_FILES_NOBOOK:
				// In the "files_nobm" mode the folder query returns a row with the count in column
				// 1 and the size in column 2. A missing or empty cursor counts as zero files, and
				// then only a toast is shown.
				Cursor dbCursor = app.mDbAdapter.fetchFolders(cmFolderPath, "files_nobm", 0);
				if (dbCursor != null && dbCursor.moveToNext()) {
	                delFilesNr = dbCursor.getLong(1);
	                delFilesSize = dbCursor.getLong(2);
	                dbCursor.close();
				} else {
	            	delFilesNr = 0;
				}
				if (delFilesNr != 0)
					showDialog(DIALOG_DEL_FILES_NOBOOK);
				else {
					Toast.makeText(this, R.string.ff_folder_msg_del_nofiles, Toast.LENGTH_LONG).show();	
				}
				break;
			case CMENU_DEL_FILES_UPLOAD:
				// Same as above with the "files_upload" mode. The counts stored here are what the
				// confirm button later subtracts from the group.
				Cursor dbCursor2 = app.mDbAdapter.fetchFolders(cmFolderPath, "files_upload", 0);
				if (dbCursor2 != null && dbCursor2.moveToNext()) {
	                delFilesNr = dbCursor2.getLong(1);
	                delFilesSize = dbCursor2.getLong(2);
	                dbCursor2.close();
				} else {
	            	delFilesNr = 0;
				}
				if (delFilesNr != 0)
					showDialog(DIALOG_DEL_FILES_UPLOAD);
				else {
					Toast.makeText(this, R.string.ff_folder_msg_del_nofiles, Toast.LENGTH_LONG).show();	
				}
				break;
			case CMENU_LOCATION:
				// The folder's files, queried in the "files_lookup_loc" mode, are passed to
				// LocationLoopThread together with the base context.
				Cursor dbCursor3 = app.mDbAdapter.fetchFiles(cmFolderPath, "files_lookup_loc", 0);
				Toast.makeText(this, R.string.ff_folder_msg_location, Toast.LENGTH_LONG).show();
				LocationLoopThread ll = new LocationLoopThread(mContext, dbCursor3);
				break;
			default:
	            return super.onContextItemSelected(item);
			}
			return true;
		} else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			cmenuGroupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			cmenuChildPos = ExpandableListView.getPackedPositionChild(info.packedPosition);

			groupHolder gh;
			try {
				gh = groupFolders.get(cmenuGroupPos);
			} catch (IndexOutOfBoundsException e) {
				return false;
			}
        	// getChild reads the cached holder without reloading it. Null means the position no
        	// longer exists, and the item is reported as not handled.
        	childHolder ch = gh.getChild(cmenuChildPos);
        	if (ch == null)
        		return false;
        	
			switch (item.getItemId()) {
			case CMENU_VIEW:
				displayFile(cmenuGroupPos, cmenuChildPos);
				break;
			case CMENU_UPLOAD:
				// The row is set to uploadCode 2 before UploadThread is created, so the refreshed
				// row shows the upload icon straight away.
				app.mDbAdapter.updateIntField(ch.id, "uploadCode", 2);
				refreshGroupChild(cmenuGroupPos, cmenuChildPos);
				String fileNamePath = mainFolderPath + "/" + gh.rawFolderName
					+ "/" + ch.rawFileName;
				UploadThread ut = new UploadThread(ch.id, false, "", fileNamePath, false, mContext, app, null);
				Toast.makeText(this, R.string.ff_file_msg_uploading, Toast.LENGTH_SHORT).show();
				break;
			case CMENU_OVERLAY:
				Toast.makeText(this, R.string.Checking_credit, Toast.LENGTH_LONG).show();
				String filePathOvr = mainFolderPath + "/" + gh.rawFolderName
					+ "/" + ch.rawFileName;
            	String un = settings.getString("taldevio_username", "");
            	String pw = settings.getString("taldevio_password", "");
				// The credit reply reaches refreshHandler with code 0 and carries this file id and
				// path back. confirmCreditAction then uses them to start the export.
				ExportService.getServerCredit(refreshHandler, un, pw, null, null, ch.id, filePathOvr);
				break;
			case CMENU_RESCUE:
				// Move the file
				String oldFileNamePath = mainFolderPath + "/" + gh.rawFolderName
					+ "/" + ch.rawFileName;
				// A rescued temporary video is moved into the fixed "Videos" folder, and its
				// database row is pointed at that folder.
				String newFolderName = "Videos";
				String newFileNamePath = mainFolderPath + "/" + newFolderName
					+ "/" + ch.rawFileName;
				Helper.rescueFile(ch.id, true, oldFileNamePath, newFileNamePath, ch.rawFileName, mContext);
				app.mDbAdapter.updateRescuedVideo(ch.id, mainFolderPath + "/" + newFolderName);
				
				// UI work
				gh.removeChild(cmenuChildPos);
				gh.filesNr--;
				gh.filesSize -= ch.fileSize;
				if (gh.filesNr > 0) {
					refreshGroupChild(cmenuGroupPos, -1);
					cmenuChildPos = cmenuChildPos == 0 ? 0 : cmenuChildPos - 1;
				} else { // delete the folder if last file moved
					// When the last file leaves a folder, DeleteThread is given the folder path
					// with mode 0. The group is removed through delRefreshGroups, which acts on
					// cmenuGroupPos.
					DeleteThread dt = new DeleteThread(mContext,
							mainFolderPath + "/" + gh.rawFolderName, 0);
					delRefreshGroups();
				}
				// Add the size to the Rescues folder display
				if (groupFolders.size() > 0) {
					groupHolder gh0 = groupFolders.get(0);
					if (gh0.rawFolderName.equals("Videos")) {
						gh0.filesNr++;
						gh0.filesSize += ch.fileSize;
						ExpandableListView elv = getExpandableListView();
						elv.collapseGroup(0);
						gh0.populated = false;
						gh0.childFiles.clear();
						mAdapter.notifyDataSetChanged();
					}
				}
				String msg = MessageFormat.format(getString(R.string.ff_file_msg_rescued), "\"" +
				getString(R.string.Rescued_videos) + "\"");
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				break;
			case CMENU_NEARBY:
				// Restarts this screen in the nearby mode, with the file's timestamp as reference.
				// Reusing getIntent keeps its other extras while these two keys are replaced, and
				// finish drops the old instance.
				Bundle b = new Bundle();
				b.putString("viewMode", "files_nearby");
				b.putLong("fileTimestamp", ch.timestamp);
				Intent intent = getIntent();
				intent.putExtras(b);
				startActivity(intent);
				finish();
				break;
			case CMENU_BOOKMARK_ADD:
				int fileType = ch.fileType;
				app.mDbAdapter.updateIntField(ch.id, "bookmark", 1);
				refreshGroupChild(cmenuGroupPos, cmenuChildPos);
				Toast.makeText(this, R.string.ff_file_msg_bookmarked, Toast.LENGTH_SHORT).show();
				break;
			case CMENU_BOOKMARK_DEL:
				app.mDbAdapter.updateIntField(ch.id, "bookmark", 0);
				refreshGroupChild(cmenuGroupPos, cmenuChildPos);
				Toast.makeText(this, R.string.ff_file_msg_del_bookmark, Toast.LENGTH_SHORT).show();
				break;
			case CMENU_MAP:
				Bundle mapBundle = new Bundle();
				mapBundle.putString("fileName", ch.rawFileName);
				Intent mapIntent = new Intent(this, ViewOnMap.class);
				mapIntent.putExtras(mapBundle);
				startActivity(mapIntent);
				break;
			case CMENU_DELETE:
				// Only the type word and formatted name are stored here, for the confirmation
				// text. The delete itself runs in the dialog's Yes button, which finds the file
				// through cmenuGroupPos and cmenuChildPos.
				switch (ch.fileType) {
	            case 1:
	        		delFileType = (String) getText(R.string.photo);
	            	break;
	            case 2:
	        		delFileType = (String) getText(R.string.video);
	            	break;
	            default:
	        		delFileType = (String) getText(R.string.tempvideo);
	            	break;
	        	}
	        	delFileName = Helper.getFormattedTimestamp(ch.rawFileName, "file", settings);
				showDialog(DIALOG_DEL_FILE);
				break;
			case CMENU_LOCATION:
				// Starts a location lookup for this one file, given its id and raw name.
				LocationThread lt = new LocationThread(mContext, ch.id, ch.rawFileName);
				Toast.makeText(this, R.string.ff_file_msg_location, Toast.LENGTH_LONG).show();
				break;
			case CMENU_LOCATION_EDIT:
				// The edit dialogs get their current text in onPrepareDialog and write on OK
				// through the stored positions.
				showDialog(DIALOG_EDIT_LOCATION);
				break;
			case CMENU_DESCR:
				showDialog(DIALOG_EDIT_DESCR);
				break;
			case CMENU_TITLE:
				showDialog(DIALOG_EDIT_TITLE);
				break;
			case CMENU_DETAILS:
				// FileInfo receives only the raw file name in its bundle.
				String dTitle = Helper.getFormattedTimestamp(ch.rawFileName, "file", settings);
				if (ch.fileType != 1) {
					dTitle = Helper.getFormattedVideoLength(ch.videoLength) + dTitle;
				}
        		Bundle detailsBundle = new Bundle();
        		detailsBundle.putString("rawFileName", ch.rawFileName);
        		Intent detailsIntent = new Intent(this, FileInfo.class);
        		detailsIntent.putExtras(detailsBundle);
            	startActivity(detailsIntent);
				break;
			default:
	            return super.onContextItemSelected(item);
			}
			return true;
		}
		// Reached when the position is neither a group nor a child; the item is still reported as
		// handled.
		return true;
	}
	
	
	// Respond to a single tap
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPos,
			int childPos, long id) {
		Helper.writeDebug("onChildClick: " + groupPos + ", " + childPos, app);
		groupHolder gh;
		try {
			gh = groupFolders.get(groupPos);
		} catch (IndexOutOfBoundsException e) {
			return false;
		}
    	// Uses the cached child list. A tap on a row whose holder is gone returns false and leaves
    	// the click to the list.
    	childHolder ch = gh.getChild(childPos);
    	if (ch != null) {
    		Bundle bundle = new Bundle();
    		Intent intent;
    		// Photos open PhotoView with id, folder path, name, elevation, view mode and
    		// timestamp. Every other type opens VideoPlay with only the view mode and raw name.
    		switch (ch.fileType) {
    		case 1:
				bundle.putLong("fileId", ch.id);
				bundle.putString("filePath", mainFolderPath + "/" + gh.rawFolderName);
    			bundle.putString("rawFileName", ch.rawFileName);
    			bundle.putString("elev", ch.elev);
	    		bundle.putString("viewMode", mViewMode);
	    		bundle.putLong("fileTimestamp", ch.timestamp);
	    		intent = new Intent(this, PhotoView.class);
    			break;
    		default:
	    		bundle.putString("viewMode", mViewMode);
    			bundle.putString("rawFileName", ch.rawFileName);
        		intent = new Intent(this, VideoPlay.class);
    			break;
    		}
    		intent.putExtras(bundle);
    		startActivity(intent);
    		return true;
    	}
		return false;
	}

	
	/**
	 * Hands the file to an outside app through ACTION_VIEW, using a file Uri and an image or video
	 * MIME wildcard chosen by fileType. Does nothing when the positions no longer point at a file,
	 * and shows a toast when no app accepts the intent.
	 */
	public void displayFile(int groupPos, int childPos)
    {
		groupHolder gh;
		try {
	    	gh = groupFolders.get(groupPos);
		} catch (IndexOutOfBoundsException e) {
			return;
		}
    	childHolder ch = gh.getChild(childPos);
    	if (ch != null) {
    		Intent viewIntent = new Intent();
    		viewIntent.setAction(android.content.Intent.ACTION_VIEW);
    	
    		File file = new File(mainFolderPath + "/" + gh.rawFolderName + "/"
	    		+ ch.rawFileName);
    		switch (ch.fileType) {
    		case 1:
	            viewIntent.setDataAndType(Uri.fromFile(file), "image/*");
    			break;
    		default:
	            viewIntent.setDataAndType(Uri.fromFile(file), "video/*");
    			break;
    		}
            try {
            	startActivity(viewIntent);
            } catch (ActivityNotFoundException e) {
            	Toast.makeText(this, R.string.external_app_err, Toast.LENGTH_LONG).show();
            }
    	}
    }
	
	/**
	 * With a child position, getChildFromDb reloads that child from the database in place. Passing
	 * -1 skips the reload and only redraws, which is used after a removal when no row is left to
	 * reload. Either way, notifyDataSetChanged redraws the list.
	 */
	public void refreshGroupChild(int groupPos, int childPos) {
		Helper.writeDebug("refreshGroupChild: " + groupPos + ", " + childPos, app);
		if (childPos != -1) {
	    	groupHolder gh;
			try {
				gh = groupFolders.get(groupPos);
			} catch (IndexOutOfBoundsException e) {
				return;
			}
	    	childHolder ch = gh.getChildFromDb(childPos);
		}
    	mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Removes the group at cmenuGroupPos, redraws, then steps the position back one so it stays in
	 * range: 3 becomes 2 and 0 stays 0. A position past the end leaves the list and the position
	 * unchanged.
	 */
	public void delRefreshGroups() {
		try {
			groupFolders.remove(cmenuGroupPos);
		} catch (IndexOutOfBoundsException e) {
			return;
		}
		mAdapter.notifyDataSetChanged();
		cmenuGroupPos = cmenuGroupPos == 0 ? 0 : cmenuGroupPos - 1;
	}
	

	/* Returns from purchase intent */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful billing result is handled here; everything else goes to the
		// superclass.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case BILLING_RESULT_CODE:
				Bundle b = data.getExtras();
				String itemId = b.getString("itemId");
				String usdAmount = b.getString("amount");

        		// Send the purchase details to the server and check the credit
				String un = settings.getString("taldevio_username", "");
				String pw = settings.getString("taldevio_password", "");
				// Passing file id 0 and no path makes the credit reply take the payment-received
				// branch of confirmCreditAction instead of starting an export.
				ExportService.getServerCredit(refreshHandler, un, pw, itemId, usdAmount, 0, null);
				return;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		// Each managed dialog is built once per id and reused. Anything that depends on the
		// selected item is therefore filled in onPrepareDialog, not here. Unknown ids return null.
		AlertDialog dialog = null;
		// A final copy of the id lets the bulk delete button tell DeleteThread which of its two
		// dialogs was confirmed.
		final int dialogId = id;

		switch(id) {
		case DIALOG_NO_SDCARD:
		case DIALOG_OVERLAY_CONN:
			AlertDialog.Builder errDialog = new AlertDialog.Builder(this);
			errDialog.setTitle(R.string.Error);
			errDialog.setIcon(android.R.drawable.ic_dialog_alert);
			errDialog.setPositiveButton(R.string.OK, null);
			// An empty message is set while building, and onPrepareDialog replaces it each time
			// the dialog is shown.
			errDialog.setMessage("");
			dialog = errDialog.create();
			break;
		case DIALOG_OVERLAY_CREDIT:
			AlertDialog.Builder overlayMsgDialog = new AlertDialog.Builder(this);
			overlayMsgDialog.setTitle(R.string.Error);
			overlayMsgDialog.setIcon(android.R.drawable.ic_dialog_alert);
			overlayMsgDialog.setCancelable(true);
			overlayMsgDialog.setNegativeButton(R.string.Cancel, null);
			// Opens BillingActivity for a result; the reply returns through onActivityResult under
			// BILLING_RESULT_CODE.
			overlayMsgDialog.setNeutralButton(R.string.ovrl_buy_credits, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
        			Intent ovrlService2 = new Intent(FilesList.this,
        					com.taldevio.lib.billing.BillingActivity.class);
        			startActivityForResult(ovrlService2, BILLING_RESULT_CODE);
				}
			});
			overlayMsgDialog.setPositiveButton(R.string.Check_server, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Use the BillingActivity to form the url and start an intent
    				String serverUrl = BillingActivity.getOvrlLoginUrl(settings, "");
    				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(serverUrl)));
				}
			});
			overlayMsgDialog.setMessage("");
			dialog = overlayMsgDialog.create();
			break;
		case DIALOG_VIEWMODE:
			AlertDialog.Builder viewDialog = new AlertDialog.Builder(this);
			viewDialog.setCancelable(true);
			viewDialog.setTitle(R.string.View_mode);
			viewDialog.setItems(R.array.files_viewmode, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(FilesList.this, R.string.viewmode_change, Toast.LENGTH_LONG).show();
				// The labels shown and the mode keys come from two parallel arrays, so the label
				// at index which maps to the key at the same index. Both arrays must keep the same
				// length and order.
				String[] items = getResources().getStringArray(R.array.files_viewmode_vals);
				Map<String, String> flurryParamsViewMode = new HashMap<String, String>();
				flurryParamsViewMode.put("viewMode", items[which]);
				FlurryAgent.onEvent("filesViewMode", flurryParamsViewMode);
				// Open activity to refresh the list
				Bundle b = new Bundle();
				// The chosen mode restarts the screen the same way the nearby action does, keeping
				// the old intent's other extras.
				b.putString("viewMode", items[which]);
				Intent intent = getIntent();
				intent.putExtras(b);
				startActivity(intent);
				finish();
				}
			});
			dialog = viewDialog.create();
			break;
		case DIALOG_DEL_FOLDER:
			AlertDialog.Builder delFolderDialog = new AlertDialog.Builder(this);
			delFolderDialog.setCancelable(true);
			delFolderDialog.setNegativeButton(R.string.No, null);
			delFolderDialog.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
                    // A null path means no folder context is set, and then Yes does nothing. After
                    // the delete the context fields are cleared, so a second press has no effect.
                    if (cmFolderPath != null) {
                		Toast.makeText(FilesList.this, R.string.ff_folder_msg_delfolder, Toast.LENGTH_SHORT).show();
                    	DeleteThread dt = new DeleteThread(mContext, cmFolderPath, 0);
                    	delRefreshGroups();
                    	cmFolderName = cmFolderPath = cmFolderType = null;
                    }
				}
			});
			delFolderDialog.setMessage("");
			dialog = delFolderDialog.create();
			break;
		case DIALOG_DEL_FILE:
			AlertDialog.Builder delFileDialog = new AlertDialog.Builder(this);
			delFileDialog.setCancelable(true);
			delFileDialog.setNegativeButton(R.string.No, null);
			delFileDialog.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
            		groupHolder gh;
            		try {
            			// The target file comes from the stored positions. If the group or child
            			// is no longer there, the button does nothing.
            			gh = groupFolders.get(cmenuGroupPos);
            		} catch (IndexOutOfBoundsException e) {
            			return;
            		}
                	childHolder ch = gh.getChild(cmenuChildPos);
                	if (ch != null) {
                		String fileNamePath = mainFolderPath + "/" + gh.rawFolderName +
                			"/" + ch.rawFileName;
                		// Helper.deleteFile receives both the database id and the full path of the
                		// file.
                		Helper.deleteFile(ch.id, fileNamePath);
                		Toast.makeText(FilesList.this, R.string.ff_file_msg_deleted, Toast.LENGTH_SHORT).show();
                    	// Remove the file from the group
                		gh.removeChild(cmenuChildPos);
                		gh.filesNr--;
                		gh.filesSize -= ch.fileSize;
                    	if (gh.filesNr > 0) {
                    		refreshGroupChild(cmenuGroupPos, -1);
                    		cmenuChildPos = cmenuChildPos == 0 ? 0 : cmenuChildPos - 1;
                    	} else { // delete the folder if last file deleted
                    		DeleteThread dt = new DeleteThread(mContext,
                    				mainFolderPath + "/" + gh.rawFolderName, 0);
                    		delRefreshGroups();
                    	}
                    }
				}
			});
			delFileDialog.setMessage("");
			dialog = delFileDialog.create();
			break;
		case DIALOG_DEL_FILES_NOBOOK:
		case DIALOG_DEL_FILES_UPLOAD:
			AlertDialog.Builder delFilesDialog = new AlertDialog.Builder(this);
			delFilesDialog.setCancelable(true);
			delFilesDialog.setNegativeButton(R.string.No, null);
			delFilesDialog.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
                    if (cmFolderPath != null) {
                		Toast.makeText(FilesList.this, R.string.ff_folder_msg_delfiles, Toast.LENGTH_SHORT).show();
                    	// DeleteThread receives the dialog id as its mode, which separates the
                    	// no-bookmark delete from the uploaded-files delete.
                    	DeleteThread dt = new DeleteThread(mContext, cmFolderPath, dialogId);
                		// Remove the files from the group
                		groupHolder gh = groupFolders.get(cmenuGroupPos);
                		// Example: a group of 10 files with 3 matches keeps 7, so it is collapsed
                		// and reloads on its next expand. A result of 0 removes the group.
                		gh.filesNr -= delFilesNr;
                		gh.filesSize -= delFilesSize;
                    	if (gh.filesNr > 0) {
                    		// Refresh the group
                    		ExpandableListView elv = getExpandableListView();
                    		elv.collapseGroup(cmenuGroupPos);
                    		gh.populated = false;
                    		gh.childFiles.clear();
                    		mAdapter.notifyDataSetChanged();
                    	} else { // delete the folder if last folder file deleted
                    		delRefreshGroups();
                    	}
                    	// The folder context and counts are cleared after use, so a stale value
                    	// cannot feed a later dialog.
                    	cmFolderName = cmFolderPath = cmFolderType = null;
                    	delFilesSize = delFilesNr = 0;
                    }
				}
			});
			delFilesDialog.setMessage("");
			dialog = delFilesDialog.create();
			break;
		case DIALOG_EDIT_LOCATION:
			AlertDialog.Builder editDialogLoc = new AlertDialog.Builder(this);
			LayoutInflater factoryLoc = LayoutInflater.from(this);
			final View viewLoc = factoryLoc.inflate(R.layout.dialog_textedit, null);
			editDialogLoc.setView(viewLoc);
			editDialogLoc.setTitle(R.string.Location);
			editDialogLoc.setIcon(R.drawable.location_list);
			editDialogLoc.setCancelable(true);
			editDialogLoc.setNegativeButton(R.string.Cancel, null);
			// OK saves the edited text into the location field, then reloads that row so its
			// location icon updates.
			editDialogLoc.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
            		groupHolder gh;
            		try {
            			gh = groupFolders.get(cmenuGroupPos);
            		} catch (IndexOutOfBoundsException e) {
            			return;
            		}
                	childHolder ch = gh.getChild(cmenuChildPos);
                	if (ch != null) {
                		TextView textLoc = (TextView) viewLoc.findViewById(R.id.editable_text);
                		app.mDbAdapter.updateTextField(ch.id, "location", textLoc.getText().toString());
                		refreshGroupChild(cmenuGroupPos, cmenuChildPos);
                    }
				}
			});
			dialog = editDialogLoc.create();
			break;
		case DIALOG_EDIT_TITLE:
			AlertDialog.Builder editDialogTitle = new AlertDialog.Builder(this);
			LayoutInflater factoryTitle = LayoutInflater.from(this);
			final View viewTitle = factoryTitle.inflate(R.layout.dialog_textedit, null);
			editDialogTitle.setView(viewTitle);
			editDialogTitle.setTitle(R.string.Title);
			editDialogTitle.setCancelable(true);
			editDialogTitle.setNegativeButton(R.string.Cancel, null);
			// OK saves the edited text as the title, and the reloaded row shows it in place of the
			// timestamp.
			editDialogTitle.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
            		groupHolder gh;
            		try {
            			gh = groupFolders.get(cmenuGroupPos);
            		} catch (IndexOutOfBoundsException e) {
            			return;
            		}
                	childHolder ch = gh.getChild(cmenuChildPos);
                	if (ch != null) {
                		TextView textTitle = (TextView) viewTitle.findViewById(R.id.editable_text);
                		app.mDbAdapter.updateTextField(ch.id, "title", textTitle.getText().toString());
                		refreshGroupChild(cmenuGroupPos, cmenuChildPos);
                    }
				}
			});
			dialog = editDialogTitle.create();
			break;
		case DIALOG_EDIT_DESCR:
			AlertDialog.Builder editDialogDescr = new AlertDialog.Builder(this);
			LayoutInflater factoryDescr = LayoutInflater.from(this);
			final View viewDescr = factoryDescr.inflate(R.layout.dialog_textedit, null);
			editDialogDescr.setView(viewDescr);
			editDialogDescr.setTitle(R.string.Description);
			editDialogDescr.setIcon(R.drawable.descr_list);
			editDialogDescr.setCancelable(true);
			editDialogDescr.setNegativeButton(R.string.Cancel, null);
			// OK saves the edited text as the description, and the reloaded row shows or hides its
			// description icon.
			editDialogDescr.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
            		groupHolder gh;
            		try {
            			gh = groupFolders.get(cmenuGroupPos);
            		} catch (IndexOutOfBoundsException e) {
            			return;
            		}
                	childHolder ch = gh.getChild(cmenuChildPos);
                	if (ch != null) {
                		TextView textDescr = (TextView) viewDescr.findViewById(R.id.editable_text);
                		app.mDbAdapter.updateTextField(ch.id, "descr", textDescr.getText().toString());
                		refreshGroupChild(cmenuGroupPos, cmenuChildPos);
                    }
				}
			});
			dialog = editDialogDescr.create();
			break;
		}

		return dialog;
	}
	
	
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		// Runs before every display of a managed dialog. Every dialog built above is an
		// AlertDialog, so the cast holds.
		AlertDialog d = (AlertDialog) dialog;
	
		switch(id) {
		case DIALOG_NO_SDCARD:
			d.setMessage(getText(R.string.no_sdcard));
			break;
		case DIALOG_OVERLAY_CONN:
		case DIALOG_OVERLAY_CREDIT:
			// Shared by the connection and credit dialogs. overlayMsg was set by refreshHandler
			// just before showDialog.
			String dMsg = getString(R.string.Credit_check_result) + ": " + overlayMsg;
			d.setMessage(dMsg);
			break;
		case DIALOG_DEL_FOLDER:
			// The type word and the quoted folder name are the first two format arguments.
			dMsg = MessageFormat.format(getString(R.string.ff_folder_dmsg_del),
					cmFolderType, "\"" + cmFolderName + "\"");
			d.setMessage(dMsg);
			break;
		case DIALOG_DEL_FILE:
			dMsg = MessageFormat.format(getString(R.string.ff_file_dmsg_del),
					delFileType, "\"" + delFileName + "\"");
			d.setMessage(dMsg);
			break;
		case DIALOG_DEL_FILES_NOBOOK:
			String fileMsg;
			// The singular word is used only for exactly one file. A count of zero never reaches
			// this dialog, because the menu handler shows a toast instead.
			if (delFilesNr == 1)
				fileMsg = getString(R.string.file);
			else
				fileMsg = getString(R.string.files);
			// Arguments in order are count, file word, quoted folder name and type word.
			// MessageFormat formats the long count with the locale's number format, so 1234 reads
			// "1,234" in an English locale.
			dMsg = MessageFormat.format(getString(R.string.ff_folder_dmsg_nobook),
					delFilesNr, fileMsg, "\"" + cmFolderName + "\"", cmFolderType);
			d.setMessage(dMsg);
			break;
		case DIALOG_DEL_FILES_UPLOAD:
			if (delFilesNr == 1)
				fileMsg = getString(R.string.file);
			else
				fileMsg = getString(R.string.files);
			dMsg = MessageFormat.format(getString(R.string.ff_folder_dmsg_upload),
					delFilesNr, fileMsg, "\"" + cmFolderName + "\"", cmFolderType);
			d.setMessage(dMsg);
			break;
		case DIALOG_EDIT_LOCATION:
    		groupHolder gh1;
    		try {
    			gh1 = groupFolders.get(cmenuGroupPos);
    		} catch (IndexOutOfBoundsException e) {
    			return;
    		}
        	childHolder ch1 = gh1.getChild(cmenuChildPos);
        	if (ch1 != null) {
        		// The reused text field is refilled with this file's current value each time;
        		// otherwise it would still show text from the previous file.
        		EditText textLoc = (EditText) d.findViewById(R.id.editable_text);
        		textLoc.setText(ch1.location, TextView.BufferType.EDITABLE);
        		// The location and description fields get four lines; the title field keeps the
        		// layout's setting.
        		textLoc.setLines(4);
            }
			break;
		case DIALOG_EDIT_TITLE:
    		groupHolder gh2;
    		try {
    			gh2 = groupFolders.get(cmenuGroupPos);
    		} catch (IndexOutOfBoundsException e) {
    			return;
    		}
        	childHolder ch2 = gh2.getChild(cmenuChildPos);
        	if (ch2 != null) {
        		EditText textTitle = (EditText) d.findViewById(R.id.editable_text);
        		textTitle.setText(ch2.title, TextView.BufferType.EDITABLE);
            }
			break;
		case DIALOG_EDIT_DESCR:
    		groupHolder gh3;
    		try {
    			gh3 = groupFolders.get(cmenuGroupPos);
    		} catch (IndexOutOfBoundsException e) {
    			return;
    		}
        	childHolder ch3 = gh3.getChild(cmenuChildPos);
        	if (ch3 != null) {
        		EditText textDescr = (EditText) d.findViewById(R.id.editable_text);
        		textDescr.setText(ch3.descr, TextView.BufferType.EDITABLE);
        		textDescr.setLines(4); 
            }
			break;
		}
	}

	
	// Remove database entries of files missing from the card, then notify the handler
	private void refreshList(int handlerMsg) {
		// If the progress window cannot be added, the method returns before starting the thread,
		// so no message ever reaches refreshHandler.
		try {
			progDialog = ProgressDialog.show(this, "",
			     getText(R.string.refresh_files));
		} catch (WindowManager.BadTokenException e) {
			return;
		}
		// A final copy lets the thread's run method read the message code.
		final int handlerMsgF = handlerMsg;
		Thread refreshThread = new Thread() {
			public void run() {
				// Runs off the main thread. Every database row whose file is missing at its stored
				// path is removed through Helper.deleteFile, so the list that follows shows no
				// missing files.
				Cursor dbCursor = app.mDbAdapter.fetchAllFiles(mainFolderPath);
				while (dbCursor != null && dbCursor.moveToNext()) {
		        	long fileId = dbCursor.getLong(dbCursor.getColumnIndex("fileId"));
		        	String fileNamePath = dbCursor.getString(dbCursor.getColumnIndex("filePath"))
		        			+ "/" + dbCursor.getString(dbCursor.getColumnIndex("fileName"));
		        	File fileRes = new File(fileNamePath);
		        	if (!fileRes.exists()) {
		        		Helper.deleteFile(fileId, fileNamePath);
		        	}
				}
				if (dbCursor != null)
					dbCursor.close();
				// The message is handled on the thread that created refreshHandler, here the main
				// thread, so the handler may touch the views.
				refreshHandler.sendEmptyMessage(handlerMsgF);
			}
		};
		refreshThread.start();
	}
	
    // Handles messages from the refresh thread and the credit check
	Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// Codes 1 and 2 come from refreshList. Codes 0, -1 and -2 are never sent there; this
        	// handler is also passed to ExportService.getServerCredit.
        	switch (msg.what) {
        	case 1:
        		try {
					// Any exception from the cancel is ignored, so the steps after it still run.
					progDialog.cancel();
        		} catch (Exception e) {}
        		// Create the adapter, which populates the list of folders
            	if (app.mDbAdapter != null) {
    	        	// The adapter is built only when the database adapter exists, and its
    	        	// constructor fills groupFolders.
    	        	mAdapter = new filesListAdapter(mContext);
    	            setListAdapter(mAdapter);
            	}
				ExpandableListView elv = getExpandableListView();
	            // Registering the list for context menus is what routes long presses to
	            // onCreateContextMenu.
	            registerForContextMenu(elv);
	            // Reopen the remembered state of child selection on create
	            if (cmenuGroupPos > 0 && cmenuChildPos > 0 && elv != null) {
	            	elv.expandGroup(cmenuGroupPos);
	            	setSelectedChild(cmenuGroupPos, cmenuChildPos, true);
	            }
        		break;
        	case 2:
        		try {
					progDialog.cancel();
        		} catch (Exception e) {}
        		// Reopen the list activity in the original order to reflect the changes right away
        		Bundle b = new Bundle();
        		// Restarts with an explicit intent that carries only the mode and timestamp, so
        		// the new instance takes the startup path and builds its list from the pruned
        		// database.
        		b.putString("viewMode", mViewMode);
        		b.putLong("fileTimestamp", selFileTimestamp);
        		Intent intent = new Intent(mContext, FilesList.class);
        		intent.putExtras(b);
            	startActivity(intent);
            	finish();
        		break;
        	case -1: // connection error
				// onPrepareDialog reads overlayMsg. The isFinishing check keeps a dialog from
				// being shown for a screen that is closing.
				overlayMsg = (String) getText(R.string.Conn_error);
				if (!isFinishing())
					showDialog(DIALOG_OVERLAY_CONN);
				break;
        	case -2: // special
        		// The message text arrives as msg.obj and is shown by DisplayMsg under the
        		// "special" id.
        		Bundle specialBundle = new Bundle();
				specialBundle.putString("id", "special");
				specialBundle.putString("DisplayMsg", (String) msg.obj);
		    	Intent specialIntent = new Intent(mContext, DisplayMsg.class);
		    	specialIntent.putExtras(specialBundle);
		    	startActivity(specialIntent);
				break;
        	case 0: // credit check returned
        		ExportService.CreditTransport ctObj = (ExportService.CreditTransport) msg.obj;
        		// A creditResponse of "-1" is a failed login. A dash after the first character
        		// marks a date, which is checked for expiry. Anything else is parsed as a number:
        		// "5" confirms, while "0" or "-5" shows credit consumed ("-5" has its dash at
        		// index 0, so it reaches the number branch). Text that is not a number still
        		// confirms and is logged as an error event.
        		if (ctObj.creditResponse.equals("-1")) {
					overlayMsg = (String) getText(R.string.invalid_login);
					if (!isFinishing())
						showDialog(DIALOG_OVERLAY_CONN);
        		} else if (ctObj.creditResponse.indexOf("-") > 0) {
        			if (Helper.dateExpired(ctObj.creditResponse)) {
        				overlayMsg = (String) getText(R.string.credit_consumed);
        				if (!isFinishing())
        					showDialog(DIALOG_OVERLAY_CREDIT);
        			} else {
        				confirmCreditAction(mContext, ctObj);
        			}
        		} else {
        			try {
        				int creditVal = Integer.parseInt(ctObj.creditResponse);
        				if (creditVal > 0) {
        					confirmCreditAction(mContext, ctObj);
        				} else {
        					overlayMsg = (String) getText(R.string.credit_consumed);
        					if (!isFinishing())
        						showDialog(DIALOG_OVERLAY_CREDIT);
        				}
        			} catch (NumberFormatException e) {
        				confirmCreditAction(mContext, ctObj);
        				FlurryAgent.onError("creditNumberExcepion", "" + ctObj.creditResponse,
        					"creditNumberExcepion");
        			}
        		}
        		break;
        	default:
        		break;
        	}
  		}
	};

	
	// Confirms a received payment, or starts the export of the file the credit was checked for
	private void confirmCreditAction(Context context, ExportService.CreditTransport ctObj) {
		// File id 0 is the value onActivityResult passes, so that case only reports the payment.
		// Otherwise ExportService starts with the file id and path that CMENU_OVERLAY sent to the
		// credit check.
		if (ctObj.fileId == 0) {
			Toast.makeText(FilesList.this, R.string.Payment_received, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(FilesList.this, R.string.ff_file_msg_uploading, Toast.LENGTH_LONG).show();
        	Intent exportIntent = new Intent((Context)FilesList.this, ExportService.class);
        	Bundle exportBundle = new Bundle();
        	exportBundle.putLong("fileId", ctObj.fileId);
        	exportBundle.putString("filePath", ctObj.fileName);
        	exportIntent.putExtras(exportBundle);
        	startService(exportIntent);
		}
	}
	
	
	// Adapter for populating the list of folders and its childFiles views
	private class filesListAdapter extends BaseExpandableListAdapter {
        /**
         * Icons are decoded once here and shared by every row.
         */
        private final LayoutInflater mInflater;
        
		private final Bitmap mVideoIcon;
		private final Bitmap mTempvideoIcon;
		private final Bitmap mPhotoIcon;
		private final Bitmap mGpsOnIcon;
		private final Bitmap mGpsOffIcon;
		private final Bitmap mUploadIcon;
		private final Bitmap mUploadOkIcon;
		private final Bitmap mUploadNoIcon;
		private final Bitmap mBookmarkIcon;
		private final Bitmap mLocationIcon;
		private final Bitmap mDescrIcon;
		private final Bitmap mEmptyIcon;
        
		public filesListAdapter(Context context) {
			super();
			mInflater = LayoutInflater.from(context);
			mVideoIcon = BitmapFactory.decodeResource(mResources, R.drawable.folder_video);
			mTempvideoIcon = BitmapFactory.decodeResource(mResources, R.drawable.folder_tempvideo);
			mPhotoIcon = BitmapFactory.decodeResource(mResources, R.drawable.folder_photo);
			mGpsOnIcon = BitmapFactory.decodeResource(mResources, R.drawable.gps_on_list);
			mGpsOffIcon = BitmapFactory.decodeResource(mResources, R.drawable.gps_off_list);
			mUploadIcon = BitmapFactory.decodeResource(mResources, R.drawable.upload_list);
			mUploadOkIcon = BitmapFactory.decodeResource(mResources, R.drawable.upload_ok_list);
			mUploadNoIcon = BitmapFactory.decodeResource(mResources, R.drawable.upload_no_list);
			mBookmarkIcon = BitmapFactory.decodeResource(mResources, R.drawable.bookmark_list);
			mLocationIcon = BitmapFactory.decodeResource(mResources, R.drawable.location_list);
			mDescrIcon = BitmapFactory.decodeResource(mResources, R.drawable.descr_list);
			mEmptyIcon = BitmapFactory.decodeResource(mResources, R.drawable.empty);

			// Start time for the two debug timing lines below.
			long logTimeStart = SystemClock.uptimeMillis();
			// Pre-populate list with folders from database for folder stats
			Map<String, long[]> dbFolders = new HashMap<String, long[]>();
			// One row per folder, with the path in column 0, the count in column 1 and the size in
			// column 2, filtered by mode and timestamp. The rows are keyed by full path for the
			// card lookup below.
			Cursor dbCursor = app.mDbAdapter.fetchFolders(mainFolderPath, mViewMode, selFileTimestamp);
			while (dbCursor != null && dbCursor.moveToNext()) {
				dbFolders.put(dbCursor.getString(0), new long[] { dbCursor.getLong(1), dbCursor.getLong(2) });
			}
			if (dbCursor != null)
				dbCursor.close();
			Helper.writeDebug("Populated folders from DB: " + (SystemClock.uptimeMillis() - logTimeStart) + " ms", app);
        	String currentFolderName;

            // Populate from actual folders existing on the SD card
            File mainFolder = new File(mainFolderPath);
            // File.list returns null when the path is not a readable directory; the adapter then
            // has no groups.
            String[] mainFolderEntries = mainFolder.list();
            if (mainFolderEntries == null)
            	return;
            for (int i = 0; i < mainFolderEntries.length; i++) {
            	currentFolderName = mainFolderEntries[i];
            	long[] folderDetails = dbFolders.get(mainFolderPath + "/" + currentFolderName);
            	// A folder is listed only if it exists on the card and the database counts at
            	// least one matching file in it, so folders with no match in the current mode are
            	// skipped.
            	if (folderDetails != null && folderDetails[0] > 0) {
            		groupFolders.add(new groupHolder(currentFolderName, folderDetails[0], folderDetails[1]));
            	}
            }
            
        	// An ascending sort on the raw name followed by a reverse gives descending order.
        	// "Photos", "Tempvideos" and "Videos" come out as "Videos", "Tempvideos", "Photos",
        	// and names that start with digits follow every name that starts with a capital
        	// letter.
        	Collections.sort(groupFolders);
            Collections.reverse(groupFolders);
            
            Helper.writeDebug("Populated groups: " + (SystemClock.uptimeMillis() - logTimeStart) + " ms", app);
		}

		public Object getGroup(int groupPosition) {
        	groupHolder gh = groupFolders.get(groupPosition);
        	return gh.folderName;
		}

		public int getGroupCount() {
			return groupFolders.size();
		}

		/**
		 * Group and child ids are simply their positions.
		 */
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			groupViewHolder holder;
			
			// Rows are recycled: a new view stores its widgets in a holder kept in the tag, and a
			// reused view takes them back from the tag.
			if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_folder, null);
                holder = new groupViewHolder();
                holder.folderName = (TextView) convertView.findViewById(R.id.folder_name);
                holder.folderInfo = (TextView) convertView.findViewById(R.id.folder_info);
                holder.icon = (ImageView) convertView.findViewById(R.id.folder_icon);
                convertView.setTag(holder);
            } else {
                holder = (groupViewHolder) convertView.getTag();
            }
			
			groupHolder gh;
			try {
				gh = groupFolders.get(groupPosition);
			} catch (IndexOutOfBoundsException e) {
				// Should not find the group
				return null;
			}

            holder.folderName.setText(gh.folderName);
            
        	String s;
        	switch (gh.folderType) {
        	case 1:
        		// The plural word is used for more than one file: 1 gives "photo", 2 gives
        		// "photos".
        		if (gh.filesNr > 1)
                	s = getString(R.string.photos);
        		else
                	s = getString(R.string.photo);
   				holder.icon.setImageBitmap(mPhotoIcon);
	    		break;
        	case 2:
        		if (gh.filesNr > 1)
                	s = getString(R.string.videos);
        		else
                	s = getString(R.string.video);
   				holder.icon.setImageBitmap(mVideoIcon);
	    		break;
	    	default:
        		if (gh.filesNr > 1)
                	s = getString(R.string.tempvideos);
        		else
                	s = getString(R.string.tempvideo);
   				holder.icon.setImageBitmap(mTempvideoIcon);
	    		break;
        	}
        	
        	// Produces text such as "3 videos, " followed by the formatted total size.
        	String folderInfoS = gh.filesNr + " " + s + ", ";
        	folderInfoS += Helper.getFormattedSize(gh.filesSize);
            holder.folderInfo.setText(folderInfoS);
            
	        return convertView;
		}
	
		/**
		 * Returns the file's formatted timestamp, or an empty string when the group or child is
		 * missing.
		 */
		public Object getChild(int groupPosition, int childPosition) {
			String s = "";
			Helper.writeDebug("getChild: " + groupPosition + ", " + childPosition, app);
			groupHolder gh;
			try {
				gh = groupFolders.get(groupPosition);
			} catch (IndexOutOfBoundsException e) {
				return s;
			}
			childHolder ch = gh.getChild(childPosition);
        	if (ch == null) {
        		return "";
        	}
    		s = Helper.getFormattedTimestamp(ch.rawFileName, "file", settings);
    		return s;
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * Stays 0 until the group is populated on expand, so a group that was never opened reports
		 * no children.
		 */
		public int getChildrenCount(int groupPosition) {
			int i = 0;
			groupHolder gh;
			try {
				gh = groupFolders.get(groupPosition);
			} catch (IndexOutOfBoundsException e) {
				return i;
			}
			try {
				i = gh.getChildrenCount();
				Helper.writeDebug("getChildrenCount for " + groupPosition + ": " + i, app);
			} catch (IndexOutOfBoundsException e) {
				i = 0;
			}
			return i;
		}

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
        	childViewHolder holder;

        	if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_file, null);
                holder = new childViewHolder();
                holder.fileTitle = (TextView) convertView.findViewById(R.id.file_title);
                holder.videoLength = (TextView) convertView.findViewById(R.id.length);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
                holder.gps = (ImageView) convertView.findViewById(R.id.gps);
                holder.upload = (ImageView) convertView.findViewById(R.id.upload);
                holder.bookmark = (ImageView) convertView.findViewById(R.id.bookmark);
                holder.location = (ImageView) convertView.findViewById(R.id.location);
                holder.descr = (ImageView) convertView.findViewById(R.id.descr);
                convertView.setTag(holder);
            } else {
                holder = (childViewHolder) convertView.getTag();
            }

        	groupHolder gh;
			try {
				gh = groupFolders.get(groupPosition);
			} catch (IndexOutOfBoundsException e) {
				return null;
			}
        	childHolder ch = gh.getChild(childPosition);
        	if (ch == null) {
        		return null;
        	}
        	
        	// Use the thumbnail id previously stored in the database
            if (ch.fileType == 1 && ch.thumbId != 0) {
            	try {
	            	Uri thumbUri = Uri.withAppendedPath(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, ""+ch.thumbId);
	            	holder.thumbnail.setImageURI(thumbUri);
            	} catch (java.lang.OutOfMemoryError e) {
            	}
            } else {
            	holder.thumbnail.setImageBitmap(mEmptyIcon);
            }

        	String fileTitle;
        	// An empty title falls back to the formatted timestamp of the raw file name.
        	if (!ch.title.equals(""))
        		fileTitle = ch.title;
        	else
        		fileTitle = Helper.getFormattedTimestamp(ch.rawFileName, "file", settings);
   			holder.fileTitle.setText(fileTitle);
            if (ch.gps == 1)
            	holder.gps.setImageBitmap(mGpsOnIcon);
            else
            	holder.gps.setImageBitmap(mGpsOffIcon);
            
            // uploadCode 2 shows the upload icon, 0 the upload-ok icon and 1 nothing; any other
            // value shows the upload-no icon.
            switch (ch.uploadCode) {
            case 2:
            	holder.upload.setImageBitmap(mUploadIcon);
            	break;
            case 0:
            	holder.upload.setImageBitmap(mUploadOkIcon);
            	break;
            case 1:
            	holder.upload.setImageBitmap(mEmptyIcon);
            	break;
            default:
            	holder.upload.setImageBitmap(mUploadNoIcon);
            	break;
            }

            // Each indicator is set both ways, icon or empty, since a recycled row still holds the
            // last file's images.
            if (ch.bookmark == 1)
            	holder.bookmark.setImageBitmap(mBookmarkIcon);
            else
            	holder.bookmark.setImageBitmap(mEmptyIcon);
            if (!ch.location.equals(""))
            	holder.location.setImageBitmap(mLocationIcon);
            else
            	holder.location.setImageBitmap(mEmptyIcon);
            if (!ch.descr.equals(""))
            	holder.descr.setImageBitmap(mDescrIcon);
            else
            	holder.descr.setImageBitmap(mEmptyIcon);
            // Photos show no length; other types show their formatted video length.
            if (ch.fileType == 1)
            	holder.videoLength.setText("");
            else
            	holder.videoLength.setText(Helper.getFormattedVideoLength(ch.videoLength));
            
	        return convertView;

		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		public boolean hasStableIds() {
			return true;
		}
		
		// The files of a folder are loaded only when its group is expanded
		public void onGroupExpanded(int groupPosition){
			// The list calls this when a group expands. populate loads the files at most once, and
			// notifyDataSetChanged lets the list pick up the new child count.
			Helper.writeDebug("onGroupExpanded: " + groupPosition, app);
			groupHolder gh;
			try {
				gh = groupFolders.get(groupPosition);
	        	gh.populate();
			} catch (IndexOutOfBoundsException e) {
				return;
			}
        	notifyDataSetChanged();
		}
		
		/**
		 * Cached widgets of a folder row, kept in the row's tag.
		 */
		private class groupViewHolder {
			TextView folderName;
			TextView folderInfo;
			ImageView icon;
		}
		
		/**
		 * Cached widgets of a file row, kept in the row's tag.
		 */
		private class childViewHolder {
			TextView fileTitle;
			TextView videoLength;
			ImageView gps;
			ImageView upload;
			ImageView bookmark;
			ImageView location;
			ImageView descr;
			ImageView thumbnail;
		}
		
    }
	
	// Helper class and interface that keep an Arraylist of files for each folder,
	// not populated by default but populated on the first time the folder is expanded.
	private class groupHolder implements Comparable<groupHolder> {
		/**
		 * folderName is the label shown; rawFolderName is the name on the card, used for paths and
		 * sorting.
		 */
		String folderName;
		String rawFolderName;
		/**
		 * Type from Helper.getFolderType: 1 photo, 2 video and any other value temporary video, as
		 * the views use it.
		 */
		int folderType;
		/**
		 * Start with the folder query's count and size, and are recounted from the file rows when
		 * populate runs.
		 */
		long filesNr;
		long filesSize;

		List<childHolder> childFiles = new ArrayList<childHolder>();
        /**
         * Guards populate. Clearing childFiles and resetting this flag forces a reload on the next
         * expand.
         */
        boolean populated = false;
        
		public groupHolder(String groupName, long childrenNr, long childrenSize) {
			rawFolderName = groupName;
			filesNr = childrenNr;
			filesSize = childrenSize;
        	folderType = Helper.getFolderType(rawFolderName);
        	// The three fixed folder names get localized labels; any other name is formatted as a
        	// timestamp.
        	if (rawFolderName.equals("Videos"))
        		folderName = (String) getText(R.string.Rescued_videos);
        	else if (rawFolderName.equals("Tempvideos"))
        		folderName = (String) getText(R.string.Tempvideos);
        	else if (rawFolderName.equals("Photos"))
        		folderName = (String) getText(R.string.Photos);
        	else
        		folderName = Helper.getFormattedTimestamp(rawFolderName, "folder", settings);
		}
		
		public void populate() {
			if (populated)
				return;
        	// Recounting from the loaded file rows makes the header match the children exactly,
        	// even if the folder query's totals differed.
        	filesSize = 0;
        	filesNr = 0;
			Cursor dbCursor = app.mDbAdapter.fetchFiles(mainFolderPath + "/" + rawFolderName,
				mViewMode, selFileTimestamp);
			while (dbCursor != null && dbCursor.moveToNext()) {
				childFiles.add(new childHolder(dbCursor));
				filesNr++;
				// Each row's size is read as an int and summed into the long total.
				filesSize += dbCursor.getInt(dbCursor.getColumnIndex("size"));
			}
			if (dbCursor != null)
				dbCursor.close();
			populated = true;
		}

		/**
		 * Returns null instead of throwing for a position outside the list.
		 */
		public childHolder getChild(int pos) {
			childHolder holder = null;
			try {
				holder = childFiles.get(pos);
			} catch (IndexOutOfBoundsException e) {
			}
			return holder;
		}

		// Reloads the child's data from the database, used to refresh its row in the file list
		public childHolder getChildFromDb(int pos) {
			// Reloads the holder in place from the database row with the same id. If no row comes
			// back, the holder keeps its old values. Null is returned only for a bad position.
			childHolder holder;
			try {
				holder = childFiles.get(pos);
		    	Cursor dbCursor = app.mDbAdapter.fetch(holder.id) ;
		    	if (dbCursor != null && dbCursor.getCount() > 0) {
		    		holder.loadFromDb(dbCursor);
		    		dbCursor.close();
		    	}
			} catch (IndexOutOfBoundsException e) {
            	holder = null;
			}
			return holder;
		}

		/**
		 * A position outside the list is ignored.
		 */
		public void removeChild(int pos) {
			try {
				childFiles.remove(pos);
			} catch (IndexOutOfBoundsException e) {
			}
		}
		
		public int getChildrenCount() {
			int i = 0;
			try {
				i = childFiles.size();
			} catch (IndexOutOfBoundsException e) {
			}
			return i;
		}
		
		// The order comparison is done on the raw folder name in ascending order
		@Override
		public int compareTo(groupHolder other) {
		    // A null raw name throws IllegalArgumentException, which aborts Collections.sort in
		    // the adapter.
		    if (this.rawFolderName == null) {
		        throw new IllegalArgumentException();
		    }
		    return this.rawFolderName.compareTo(other.rawFolderName);
	    }
	}
	
	// Helper class that keeps all info for one file child
	private class childHolder {
		/**
		 * One file's database row, filled by loadFromDb. Columns are looked up by name, so the
		 * query's column order does not matter.
		 */
		long id;
		String rawFileName;
		String elev;
		String res;
		String location;
		String title;
		String descr;
		/**
		 * fileType 1 is photo, 2 is video and any other value is temporary video. gps 1 enables
		 * the map and location items, and bookmark 1 marks a bookmarked file.
		 */
		int fileType;
		int fileSize;
		int videoLength;
		int gps;
		int uploadCode;
		int bookmark;
		long timestamp;
		int thumbId;
		
        public childHolder(Cursor c) {
        	loadFromDb(c);
        }
            
        public void loadFromDb(Cursor c) {
            // getColumnIndex returns -1 for a missing column and the read then fails, so both
            // fetch and fetchFiles must return every column read here.
            id = c.getLong(c.getColumnIndex("fileId"));
            rawFileName = c.getString(c.getColumnIndex("fileName"));
            res = c.getString(c.getColumnIndex("res"));
            location = c.getString(c.getColumnIndex("location"));
            title = c.getString(c.getColumnIndex("title"));
            descr = c.getString(c.getColumnIndex("descr"));
            elev = c.getString(c.getColumnIndex("elevSeq"));
            fileType = c.getInt(c.getColumnIndex("fileType"));
            fileSize = c.getInt(c.getColumnIndex("size"));
            gps = c.getInt(c.getColumnIndex("gps"));
            uploadCode = c.getInt(c.getColumnIndex("uploadCode"));
            bookmark = c.getInt(c.getColumnIndex("bookmark"));
            videoLength = c.getInt(c.getColumnIndex("length"));
            timestamp = c.getLong(c.getColumnIndex("timestamp"));
            thumbId = c.getInt(c.getColumnIndex("thumbId"));
		}
	}
	
}
