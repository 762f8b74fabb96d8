/*
 * Stores one row per captured photo or video in the single SQLite table files, holding path, size,
 * length, sequence data, bookmark and upload state, and offers insert, lookup, aggregate and
 * update calls over it. open must come before any other call, because each one dereferences the
 * helper that open creates. Each call then asks the helper for a writable database, keeps it in
 * mDb and runs its statement. After close sets dbClosed, calls other than fetchOldestTemp skip the
 * database and return their default. getWhereSel turns selection names such as files_photo or
 * files_nearby into WHERE fragments that the folder, file and next-file queries share, and the
 * caller must close every cursor it gets back.
 */
package com.taldevio.v;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.nullwire.trace.ExceptionHandler;

import java.io.File;

public class DbAdapter {
	/**
	 * Column names of the files table; callers use them to read columns from the returned cursors
	 * and as the field argument of updateTextField and updateIntField.
	 */
	public static final String KEY_FILEID                = "fileId";
	public static final String KEY_FILETYPE              = "fileType";
	public static final String KEY_SETNR                 = "setNr";
	public static final String KEY_SIZE                  = "size";
	public static final String KEY_RES                   = "res";
	public static final String KEY_LENGTH                = "length";
	public static final String KEY_UPLOADCODE            = "uploadCode";
	public static final String KEY_GPS                   = "gps";
	public static final String KEY_BOOKMARK              = "bookmark";
	public static final String KEY_FILEPATH              = "filePath";
	public static final String KEY_FILENAME              = "fileName";
	public static final String KEY_LOCATION              = "location";
	public static final String KEY_TITLE                 = "title";
	public static final String KEY_DESCR                 = "descr";
	public static final String KEY_ENDLAT                = "endLat";
	public static final String KEY_ENDLON                = "endLon";
	public static final String KEY_LATSEQ                = "latSeq";
	public static final String KEY_LONSEQ                = "lonSeq";
	public static final String KEY_SPEEDSEQ              = "speedSeq";
	public static final String KEY_ELEVSEQ               = "elevSeq";
	public static final String KEY_THUMBID               = "thumbId";
	public static final String KEY_TIMESTAMP             = "timestamp";

    /**
     * Passed to SQLiteOpenHelper; raising DATABASE_VERSION makes DatabaseHelper.onUpgrade run
     * against a database created with a lower version.
     */
    private static final String DATABASE_NAME           = "voyager";
    private static final int DATABASE_VERSION           = 2;
    /**
     * Run only by DatabaseHelper.onCreate on a new database; every column is NOT NULL, so add
     * supplies a value, or a placeholder, for each one.
     */
    private static final String DATABASE_CREATE =
        "create table files (fileId integer primary key autoincrement, "
        + "fileType integer not null, "
        + "setNr integer not null, "
        + "size integer not null, "
        + "res text not null, "
        + "length integer not null, "
        + "uploadCode integer not null, "
        + "gps integer not null, "
        + "bookmark integer not null, "
        + "filePath text not null, "
        + "fileName text not null, "
        + "location text not null, "
        + "title text not null, "
        + "descr text not null, "
        + "endLat real not null, "
        + "endLon real not null, "
        + "latSeq text not null, "
        + "lonSeq text not null, "
        + "speedSeq text not null, "
        + "elevSeq text not null, "
        + "thumbId integer not null, "
        + "timestamp integer not null );";

    private final Context mCtx;

    /**
     * Replaced by each open and closed by close.
     */
    private DatabaseHelper mDbHelper;
    /**
     * Handle from the latest getWritableDatabase call, reassigned by every method; close also
     * closes it when set.
     */
    private SQLiteDatabase mDb = null;
    /**
     * Set by close and cleared by open; while true, each method except fetchOldestTemp hands a
     * message to Helper.writeDebug and returns its default value.
     */
    private boolean dbClosed;

    public DbAdapter(Context context) {
        this.mCtx = context;
        ExceptionHandler.register(mCtx, "http://crashreports.example/trace/crashtrace.php");
    }

    /**
     * Only builds the helper; the database file is opened or created on the first
     * getWritableDatabase call, so open errors surface in the later methods, which catch
     * SQLiteException there.
     */
    public DbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        dbClosed = false;
        return this;
    }

    public void close() {
    	// The flag is set before the helper closes, so later calls return defaults instead of
    	// reaching the closed helper.
    	dbClosed = true;
        mDbHelper.close();
        if (mDb != null) mDb.close();
    }

	// CREATE ///////////////////////////////////////////////////////////////////////////
    public long add(int setNr, String res, int length,
    		int fileType, String filePath, String fileName, String title, int gps, int uploadCode, 
    		String latSeq, String lonSeq, String speedSeq, String elevSeq, int thumbId) {
    	// Returns the new fileId from insert, or -1 when the adapter is closed, the database
    	// cannot be opened or insert reports an error.
    	long retVal = -1;
    	if (dbClosed) {
    		Helper.writeDebug("DB closed (add)", null);
    	} else {
	        ContentValues initialValues = new ContentValues();
	        initialValues.put(KEY_FILETYPE, fileType);
	        initialValues.put(KEY_SETNR, setNr);
	        // The size is read from disk when the row is inserted; File.length gives 0 for a path
	        // that does not exist.
	        initialValues.put(KEY_SIZE, new File(filePath + "/" + fileName).length());
	        initialValues.put(KEY_RES, res);
	        initialValues.put(KEY_LENGTH, length);
	        initialValues.put(KEY_UPLOADCODE, uploadCode);
	        initialValues.put(KEY_GPS, gps);
	        // A new row starts unbookmarked, with empty location and description and empty end
	        // coordinates, which satisfies the NOT NULL schema.
	        initialValues.put(KEY_BOOKMARK, 0);
	        initialValues.put(KEY_FILEPATH, filePath);
	        initialValues.put(KEY_FILENAME, fileName);
	        initialValues.put(KEY_LOCATION, "");
	        initialValues.put(KEY_TITLE, title);
	        initialValues.put(KEY_DESCR, "");
	        initialValues.put(KEY_ENDLAT, "");
	        initialValues.put(KEY_ENDLON, "");
	        initialValues.put(KEY_LATSEQ, latSeq);
	        initialValues.put(KEY_LONSEQ, lonSeq);
	        initialValues.put(KEY_SPEEDSEQ, speedSeq);
	        initialValues.put(KEY_ELEVSEQ, elevSeq);
	        initialValues.put(KEY_THUMBID, thumbId);
	        // Insert time in milliseconds; fetchNextFile orders by it, and getWhereSel compares it
	        // with selFileTimestamp.
	        initialValues.put(KEY_TIMESTAMP, System.currentTimeMillis());
	        
			// A failed open gives only the -1 result, with no message.
			try {mDb = mDbHelper.getWritableDatabase();} catch (SQLiteException e) {
				return retVal;
			}
			
			if (mDb != null) retVal = mDb.insert("files", null, initialValues);
		}
		
		return retVal;
    }

	// DELETE ///////////////////////////////////////////////////////////////////////////
    public boolean delete(long fileId) {
    	// True only when a row with this fileId was removed; an unknown id, a closed adapter or a
    	// failed open all give false.
    	boolean retVal = false;
    	if (dbClosed) {
    		Helper.writeDebug("DB closed (delete)", null);
    	} else {
			try {mDb = mDbHelper.getWritableDatabase();} catch (SQLiteException e) {
				return retVal;
			}
			
			if (mDb != null && mDb.delete("files", KEY_FILEID + "=" + fileId, null) > 0) {
	    		retVal = true;
	    	}
		}
    	
    	return retVal;
    }

	// FETCH ////////////////////////////////////////////////////////////////////////////
    public Cursor fetch(long fileId) throws SQLException {
    	// The result is already moved to its first row, or is null when the adapter is closed or
    	// the database cannot be opened; for an unknown id the cursor is empty and has no current
    	// row.
    	Cursor mCursor = null;
    	if (dbClosed) {
    		Helper.writeDebug("DB closed (fetch)", null);
    	} else {
		    String sql = "SELECT * FROM files WHERE " + KEY_FILEID + " = " + fileId;
		    
		    try {mDb = mDbHelper.getWritableDatabase();} catch (SQLiteException e) {
				return mCursor;
			}
		    
		    if (mDb != null) {
			    mCursor = mDb.rawQuery(sql, null);
			    if (mCursor != null) mCursor.moveToFirst();
		    }
    	}
	    
	    return mCursor;
    }

	// FETCHBYNAME //////////////////////////////////////////////////////////////////////
    public Cursor fetchByName(String fileName) throws SQLException {
    	// Works like fetch but matches the exact file name through a bound argument; when several
    	// rows share the name, all come back and the first is selected.
    	Cursor mCursor = null;
    	if (dbClosed) {
    		Helper.writeDebug("DB closed (fetch)", null);
    	} else {
			String sql = "SELECT * FROM files WHERE " + KEY_FILENAME + "=?";
			
			try {mDb = mDbHelper.getWritableDatabase();} catch (SQLiteException e) {
				return mCursor;
			}

			if (mDb != null) {
				mCursor = mDb.rawQuery(sql, new String[] {fileName});
				if (mCursor != null) mCursor.moveToFirst();
			}
    	}
		
		return mCursor;
    }

	// FETCHFOLDERS /////////////////////////////////////////////////////////////////////
    public Cursor fetchFolders(String folderNamePath, String folderSel, long selFileTimestamp) throws SQLException {
    	Cursor mCursor = null;
    	if (dbClosed) {
    		Helper.writeDebug("DB closed (fetchFolders)", null);
    	} else {
		    // This is a prefix match, because the bound path is joined to '%' inside SQL, so
		    // '/sdcard/DCIM' also matches '/sdcard/DCIM2'.
		    String where = KEY_FILEPATH + " LIKE ? || '%'";
		    where += " AND (" + getWhereSel(folderSel, selFileTimestamp) + ")";
		    // Returns one row per distinct filePath with the path, its file count and its summed
		    // size; the cursor is not positioned, so callers start with moveToNext or moveToFirst.
		    String sql = "SELECT " + KEY_FILEPATH + ", COUNT(*), SUM(" + KEY_SIZE +
		    	") FROM files WHERE " + where + " GROUP BY " + KEY_FILEPATH;
		    
			try {mDb = mDbHelper.getWritableDatabase();} catch (SQLiteException e) {
				return mCursor;
			}

		    if (mDb != null) mCursor = mDb.rawQuery(sql, new String[] {folderNamePath});
    	}
	    
	    return mCursor;
    }

	// FETCHALLFILES ////////////////////////////////////////////////////////////////////
    public Cursor fetchAllFiles(String cardPathPrefix) throws SQLException {
    	Cursor mCursor = null;
    	if (dbClosed) {
    		Helper.writeDebug("DB closed (fetchAllFiles)", null);
    	} else {
		    // Returns id, path and name of every row under the path prefix, with no selection
		    // filter and no ordering, in an unpositioned cursor.
		    String sql = "SELECT " + KEY_FILEID + ", " + KEY_FILEPATH + ", " + 
		    	KEY_FILENAME + " FROM files WHERE " + KEY_FILEPATH + " LIKE ? || '%'";
		    
			try {mDb = mDbHelper.getWritableDatabase();} catch (SQLiteException e) {
				return mCursor;
			}

		    if (mDb != null) mCursor = mDb.rawQuery(sql, new String[] {cardPathPrefix});
    	}
	    return mCursor;
    }

	// FETCHFILES ///////////////////////////////////////////////////////////////////////
    public Cursor fetchFiles(String folderNamePath, String fileSel, long selFileTimestamp) throws SQLException {
    	Cursor mCursor = null;
    	if (dbClosed) {
    		Helper.writeDebug("DB closed (fetchFiles)", null);
    	} else {
		    String where = getWhereSel(fileSel, selFileTimestamp);
		    // Unlike the prefix match of fetchFolders, this matches the path exactly; descending
		    // name order puts the newest first only when file names sort by capture time.
		    String sql = "SELECT * FROM files WHERE " + KEY_FILEPATH + "=? AND (" + where + ") ORDER BY " + KEY_FILENAME + " DESC"; // latest files first
		    
			try {mDb = mDbHelper.getWritableDatabase();} catch (SQLiteException e) {
				return mCursor;
			}

		    if (mDb != null) {
				mCursor = mDb.rawQuery(sql, new String[] {folderNamePath});
			}
    	}
	    return mCursor;
    }
    
	// FETCHNEXTFILE ///////////////////////////////////////////////////////////////////
    public Cursor fetchNextFile(String fileType, String leftRight, String fileSel, long selFileTimestamp) throws SQLException {
    	Cursor mCursor = null;
    	if (dbClosed) {
    		Helper.writeDebug("DB closed (fetchNextFile)", null);
    	} else {
			String where = "";
			String order = "";
			// Any fileType other than "photo" selects both video types, 2 and 3.
			if (fileType.equals("photo")) {
				where += KEY_FILETYPE + "=1 AND ";
			} else { // video
				where += "(" + KEY_FILETYPE + "=2 OR " + KEY_FILETYPE + "=3) AND ";
			}
			// "left" takes the row with the greatest timestamp below selFileTimestamp, and any
			// other value takes the smallest one above it; with rows at 100, 200 and 300 and a
			// selected 200, left gives 100 and right gives 300.
			if (leftRight.equals("left")) {
				where += KEY_TIMESTAMP + "<" + selFileTimestamp + " AND ";
				order = "DESC";
			} else { // right
				where += KEY_TIMESTAMP + ">" + selFileTimestamp + " AND ";
				order = "ASC";
			}
			where += "(" + getWhereSel(fileSel, selFileTimestamp) + ")";
			// LIMIT 1 returns at most the one neighbour, and the strict comparisons mean a row
			// with exactly the selected timestamp is never returned; when no neighbour exists the
			// cursor is empty.
			String sql = "SELECT " + KEY_FILEID + ", " + KEY_FILEPATH + ", " + KEY_FILENAME + 
				", " + KEY_ELEVSEQ + ", " + KEY_TIMESTAMP + 
				" FROM files WHERE " + where + 
				" ORDER BY " + KEY_TIMESTAMP + " " + order + " LIMIT 1 ";
			
			try {mDb = mDbHelper.getWritableDatabase();} catch (SQLiteException e) {
				return mCursor;
			}

			if (mDb != null) {
				mCursor = mDb.rawQuery(sql, null);
				if (mCursor != null) {mCursor.moveToFirst();}
			}
    	}
       return mCursor;
    }
    
	// FETCHOLDESTTEMP //////////////////////////////////////////////////////////////////
    public Cursor fetchOldestTemp(int countFiles) throws SQLException {
    	Cursor mCursor = null;
    	// Returns up to countFiles rows of type 3, oldest timestamp first, in an unpositioned
    	// cursor.
    	String sql = "SELECT " + KEY_FILEID + ", " + KEY_FILEPATH + ", " + KEY_FILENAME +
    		" FROM files WHERE " + KEY_FILETYPE + "=3 ORDER BY " + KEY_TIMESTAMP + 
    		" LIMIT " + countFiles;

		try {mDb = mDbHelper.getWritableDatabase();} catch (SQLiteException e) {
			return mCursor;
		}
    	
    	if (mDb != null) {
	    	mCursor = mDb.rawQuery(sql, null);
    	}

	    return mCursor;
    }

	// FETCHLASTVIDEOFILES //////////////////////////////////////////////////////////////
    public Cursor fetchLastVideoFiles(int setNrId) throws SQLException {
    	Cursor mCursor = null;
    	if (dbClosed) {
    		Helper.writeDebug("DB closed (fetchLastVideoFiles)", null);
    	} else {
		    // Returns at most two type-3 rows of the given set, highest file names first,
		    // unpositioned.
		    String sql = "SELECT " + KEY_FILEID + ", " + KEY_FILEPATH + ", " + 
		    	KEY_FILENAME + ", " + KEY_UPLOADCODE + " FROM files " + 
		    	" WHERE " + KEY_FILETYPE + "=3 AND " + KEY_SETNR + "=" + setNrId + 
		    	" ORDER BY " + KEY_FILENAME + " DESC LIMIT 2";
		    
			try {mDb = mDbHelper.getWritableDatabase();} catch (SQLiteException e) {
				return mCursor;
			}

		    if (mDb != null) mCursor = mDb.rawQuery(sql, null);
    	}
	    return mCursor;
    }

	public int getNextSetNr(int fileType) {
		// 1000000 is returned when the adapter is closed or the database cannot be opened.
		int retVal = 1000000;
		if (dbClosed) {
    		Helper.writeDebug("DB closed (getNextSetNr)", null);
    	} else {
			int maxSetNr = 0;
			String sqlType;
			// Photos (type 1) and videos (types 2 and 3) keep separate set-number sequences.
			if (fileType == 1) {
				sqlType = KEY_FILETYPE + "=1";
			} else { // video
				sqlType = KEY_FILETYPE + "=2 OR " + KEY_FILETYPE + "=3";
			}
			
			// With no matching rows MAX yields a single NULL row, and maxSetNr then stays at or
			// reads as 0, so the first set gets number 1.
			String sql = "SELECT MAX(" + KEY_SETNR + ") FROM files WHERE " + sqlType;		
			
			try {mDb = mDbHelper.getWritableDatabase();} catch (SQLiteException e) {
				return retVal;
			}

			if (mDb != null) {
				Cursor mCursor = mDb.rawQuery(sql, null);
				if (mCursor != null && mCursor.getCount() > 0) {
					mCursor.moveToFirst();
					maxSetNr = mCursor.getInt(0);
				}
				mCursor.close();
				
				// Returns one past the current maximum, so a max of 41 gives 42; a result below 1
				// keeps 1000000.
				if (++maxSetNr >= 1) retVal = maxSetNr;
			}
    	}
		return retVal;
	}

	public int getTotalSize(String uploadStoreUnit) throws SQLException {
		// Sums the sizes of type-3 rows and converts bytes to the named unit, rounding up; any
		// unit other than "KB" or "MB" leaves the value in bytes. For example, 1,500,000 bytes in
		// MB is 1.43, returned as 2.
		int retVal = 0;
		if (dbClosed) {
    		Helper.writeDebug("DB closed (getTotalSize)", null);
    	} else {
			String sql = "SELECT SUM(" + KEY_SIZE + ") FROM files WHERE " + KEY_FILETYPE + "=3";
			
			try {mDb = mDbHelper.getWritableDatabase();} catch (SQLiteException e) {
				return retVal;
			}
			
			if (mDb != null) {
				Cursor mCursor = mDb.rawQuery(sql, null);
				if (mCursor != null && mCursor.moveToFirst()) {
					long total = mCursor.getLong(0);
					mCursor.close();
					int unit = 1;
					if (uploadStoreUnit.equals("KB")) {
						unit = 1024;
					} else if (uploadStoreUnit.equals("MB")) {
						unit = 1024 * 1024;
					}
					retVal = (int)Math.ceil((double)total / (double)unit);
				}
			}
    	}
		return retVal;
	}

	public int getMinuteSize() throws SQLException {
		// Estimates megabytes per minute from the newest video row (type 2 or 3), with length
		// taken as seconds, and returns 1 when there is none. For example, 30,000,000 bytes over
		// 90 s gives sizeMB 29 and lenMin 2, so 15.
		int min = 1;
		if (dbClosed) {
    		Helper.writeDebug("DB closed (getMinuteSize)", null);
    	} else {
			String sql = "SELECT " + KEY_SIZE + ", " + KEY_LENGTH + " FROM files " + 
				"WHERE " + KEY_FILETYPE +"=2 OR " + KEY_FILETYPE + "=3 " + 
				"ORDER BY " + KEY_TIMESTAMP + " DESC LIMIT 1";
			
			try {mDb = mDbHelper.getWritableDatabase();} catch (SQLiteException e) {
				return min;
			}
			
			if (mDb != null) {
	    		Cursor mCursor = mDb.rawQuery(sql, null);
	    		
		    	if (mCursor != null && mCursor.moveToFirst()) {
		    		long size = mCursor.getLong(0);
		    		long len = mCursor.getLong(1);
		    		mCursor.close();
		    		int sizeMB = (int)Math.ceil(size / 1048576d);
		    		int lenMin = (int)Math.ceil(len / 60d);
		    		// A zero size or length would round to 0, so both are raised to 1; this also
		    		// keeps the division away from zero.
		    		if (sizeMB == 0) sizeMB = 1;
		    		if (lenMin == 0) lenMin = 1;
		    		min = (int)Math.ceil((double)sizeMB / (double)lenMin);
		    	}
			}
    	}
		return min;
	}

    public boolean fileExists(String fileName) {
    	// Starts as true, so a closed adapter reports every name as present; a failed open or a
    	// null handle gives false, and otherwise the result is true only when some row has exactly
    	// this name.
    	boolean retVal = true;
    	if (dbClosed) {
    		Helper.writeDebug("DB closed (fileExists)", null);
    	} else {
			String sql = "SELECT " + KEY_FILEID + " FROM files WHERE " + KEY_FILENAME + "=?";

			try {mDb = mDbHelper.getWritableDatabase();} catch (SQLiteException e) {
				return false;
			}

			if (mDb != null) {
				Cursor fileCursor = mDb.rawQuery(sql, new String[] {fileName});
				if (fileCursor == null) {
					retVal = false;
				} else if (fileCursor.getCount() > 0) {
		    		fileCursor.close();
		    	} else {
		    		retVal = false;
		    		fileCursor.close();
		    	}
			} else {
				retVal = false;
			}
    	}
		return retVal;
	}

	// UPDATE ///////////////////////////////////////////////////////////////////////////
    public boolean updateTextField(long fileId, String field, String value) {
    	// field is a column name, such as a KEY_ constant, and value must not be null because it
    	// is trimmed before storing; the result is true when the row exists and was changed.
    	boolean retVal = false;
    	if (dbClosed) {
    		Helper.writeDebug("DB closed (updateTextField)", null);
    	} else {
    		ContentValues args = new ContentValues();
    		args.put(field, value.trim());
    		
			try {mDb = mDbHelper.getWritableDatabase();} catch (SQLiteException e) {
				return retVal;
			}

			if (mDb != null && mDb.update("files", args, KEY_FILEID + "=" + fileId, null) > 0) {
				retVal = true;
			}
    	}
    	return retVal;
    }
    
    /**
     * Same contract as updateTextField for an integer column, with the value stored as given.
     */
    public boolean updateIntField(long fileId, String field, int value) {
    	boolean retVal = false;
    	if (dbClosed) {
    		Helper.writeDebug("DB closed (updateIntField)", null);
    	} else {
    		ContentValues args = new ContentValues();
    		args.put(field, value);
    		
			try {mDb = mDbHelper.getWritableDatabase();} catch (SQLiteException e) {
				return retVal;
			}

			if (mDb != null && mDb.update("files", args, KEY_FILEID + "=" + fileId, null) > 0) {
				retVal = true;
			}
    	}
    	return retVal;
    }

    /**
     * The bookmark filters in getWhereSel test for exactly 1 and 0.
     */
    public boolean updateBookmark(long fileId, int bookmark) {
    	boolean retVal = false;
    	if (dbClosed) {
    		Helper.writeDebug("DB closed (updateBookmark)", null);
    	} else {
    		ContentValues args = new ContentValues();
    		args.put(KEY_BOOKMARK, bookmark);

			try {mDb = mDbHelper.getWritableDatabase();} catch (SQLiteException e) {
				return retVal;
			}
			
			if (mDb != null && mDb.update("files", args, KEY_FILEID + "=" + fileId, null) > 0) {
				retVal = true;
			}
    	}
    	return retVal;
    }

    /**
     * Sets the type to 2 and replaces the path while keeping the name, so the row leaves the
     * type-3 queries (fetchOldestTemp, fetchLastVideoFiles, getTotalSize) and matches
     * files_video_rescue.
     */
    public boolean updateRescuedVideo(long fileId, String newFilePath) {
    	boolean retVal = false;
    	if (dbClosed) {
    		Helper.writeDebug("DB closed (updateRescuedVideo)", null);
    	} else {
    		ContentValues args = new ContentValues();
    		args.put(KEY_FILETYPE, 2);
    		args.put(KEY_FILEPATH, newFilePath);

			try {mDb = mDbHelper.getWritableDatabase();} catch (SQLiteException e) {
				return retVal;
			}
    		
			if (mDb != null && mDb.update("files", args, KEY_FILEID + "=" + fileId, null) > 0) {
				retVal = true;
			}
    	}
    	return retVal;
    }

    /**
     * A single statement moves every row with uploadCode 2 to 3, and the result is true if any
     * changed; files_upload_err then includes those rows.
     */
    public boolean updateProgressUploads() {
    	boolean retVal = false;
    	if (dbClosed) {
    		Helper.writeDebug("DB closed (updateProgressUploads)", null);
    	} else {
    		ContentValues args = new ContentValues();
    		args.put(KEY_UPLOADCODE, 3);

			try {mDb = mDbHelper.getWritableDatabase();} catch (SQLiteException e) {
				return retVal;
			}
			
			if (mDb != null && mDb.update("files", args, KEY_UPLOADCODE + "=2", null) > 0) {
				retVal = true;
			}
    	}
    	return retVal;
    }

    public void updateCardPaths(String oldCardPath, String newCardPath) {
    	if (dbClosed) {
    		Helper.writeDebug("DB closed (updateCardPaths)", null);
    	} else {
			try {mDb = mDbHelper.getWritableDatabase();} catch (SQLiteException e) {
				return;
			}

			if (mDb != null) {
				// Replaces the first oldCardPath.length() characters of the path of every row
				// whose path starts with oldCardPath. For example, old "/sdcard" (7
				// characters) gives substr from position 8.
				int removeChars = oldCardPath.length() + 1;
				// Both paths are bound, and substr is 1-based; for example, old "/sdcard" and new
				// "/mnt/sdcard" turn "/sdcard/DCIM" into "/mnt/sdcard/DCIM".
				String sql = "UPDATE files SET " + KEY_FILEPATH + 
				"=? || substr(" + KEY_FILEPATH + "," + removeChars + ")" +
				" WHERE substr(" + KEY_FILEPATH + ",1," + oldCardPath.length() + ")=?";
				// Nothing is returned, and an SQLException thrown by execSQL is not caught here.
				mDb.execSQL(sql, new Object[] {newCardPath, oldCardPath});
				Helper.writeDebug("card path updated", null);
			}
    	}
    }


    /**
     * Callers put the fragment in parentheses; any unknown name, including "files_all", gives "1",
     * which matches every row.
     */
    private String getWhereSel(String fileSel, long selFileTimestamp) { //  w/o "AND"
    	String retWhere;
    	if (fileSel.equals("files_nearby")) {
			long ts = selFileTimestamp;
			// A row's start is its timestamp minus 1000 times its length, and it matches when that
			// start lies strictly within 600,000 ms of ts on either side. For example, ts
			// 1,000,000 and a 30 s clip stamped 1,200,000 give a start of 1,170,000, which
			// matches; a start exactly equal to ts fits neither branch.
			retWhere = "((" + KEY_TIMESTAMP + " - 1000*" + KEY_LENGTH + " < " + ts + 
				" AND " + KEY_TIMESTAMP + " - 1000*" + KEY_LENGTH + " + 600000" + 
				" > " + ts + ") OR " + 
				"(" + KEY_TIMESTAMP + " - 1000*" + KEY_LENGTH + 
				" > " + ts + " AND " + KEY_TIMESTAMP + " - 1000*" + KEY_LENGTH + 
				" - 600000" + " < " + ts + "))";
    	} else if (fileSel.equals("files_video")) {
			retWhere = "(" + KEY_FILETYPE + "=2 OR " + KEY_FILETYPE + "=3)";
    	} else if (fileSel.equals("files_video_rescue")) {
			retWhere = KEY_FILETYPE + "=2";
    	} else if (fileSel.equals("files_photo")) {
			retWhere = KEY_FILETYPE + "=1";
    	} else if (fileSel.equals("files_bm_video")) {
			retWhere = KEY_BOOKMARK + "=1 AND " + "(" + KEY_FILETYPE + "=2 OR " + KEY_FILETYPE + "=3)";
    	} else if (fileSel.equals("files_bm_photo")) {
			retWhere = KEY_BOOKMARK + "=1 AND " + KEY_FILETYPE + "=1";
    	} else if (fileSel.equals("files_bm_all")) {
			retWhere = KEY_BOOKMARK + "=1";
    	} else if (fileSel.equals("files_nobm")) {
			retWhere = KEY_BOOKMARK + "=0";
    	} else if (fileSel.equals("files_gps_all")) {
			retWhere = KEY_GPS + "=1";
    	} else if (fileSel.equals("files_lookup_loc")) {
			retWhere = KEY_GPS + "=1 AND " + KEY_LOCATION + "=\"\"";
    	} else if (fileSel.equals("files_title")) {
			retWhere = KEY_TITLE + "!=\"\"";
    	} else if (fileSel.equals("files_descr")) {
			retWhere = KEY_DESCR + "!=\"\"";
    	} else if (fileSel.equals("files_upload")) {
			retWhere = KEY_UPLOADCODE + "=0";
    	} else if (fileSel.equals("files_upload_err")) {
			// Codes 0, 1 and 2 are left out, so this matches any other code, such as the 3 that
			// updateProgressUploads sets.
			retWhere = KEY_UPLOADCODE + "!=2 AND " + KEY_UPLOADCODE + "!=0 AND " + KEY_UPLOADCODE + "!=1";
    	} else {
    		retWhere = "1"; // all files
    	}
    	return retWhere;
    }

    /**
     * SQLiteOpenHelper calls onCreate for a new database file and onUpgrade when the stored
     * version is below DATABASE_VERSION.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
           	Helper.writeDebug("Upgrading DB...", null);

			// Adds the four sequence columns; oldVersion is not checked, so these statements run
			// for any lower stored version.
			db.execSQL("alter table files ADD " + DbAdapter.KEY_LATSEQ + " text;");
			db.execSQL("alter table files ADD " + DbAdapter.KEY_LONSEQ + " text;");
			db.execSQL("alter table files ADD " + DbAdapter.KEY_SPEEDSEQ + " text;");
			db.execSQL("alter table files ADD " + DbAdapter.KEY_ELEVSEQ + " text;");
        }
    }
}
