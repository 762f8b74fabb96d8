/*
 * Keeps a single SQLite table, files, that holds one row per recorded media file with its type,
 * set number, size, length, upload state, bookmark, and GPS and sensor sequences stored as text,
 * and offers inserts, deletes, queries, totals and updates on it. Callers share one instance from
 * getInstance, which opens the writable database once; every instance method then works through
 * that same handle. Many queries take a selection keyword that getWhereSel turns into an SQL
 * condition, so folder listings, next/previous navigation and filtering share the same rules. New
 * installs get the version 5 schema in one statement, and onUpgrade brings older databases forward
 * by adding the columns introduced since.
 */
package com.taldevio.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.nullwire.trace.ExceptionHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DbHelper extends SQLiteOpenHelper {
	
	/**
	 * Column names of the files table, matching DATABASE_CREATE; the methods below spell the names
	 * out as literals, so renaming a column means changing both places.
	 */
	public static final String KEY_FILEID = "fileId";
	public static final String KEY_SETNR = "setNr";
	public static final String KEY_FILETYPE = "fileType";
    public static final String KEY_SIZE = "size";
    public static final String KEY_LENGTH = "length";
    public static final String KEY_RES = "res";
    public static final String KEY_UPLOADCODE = "uploadCode";
    public static final String KEY_PREVIOUS_UPLOADCODE = "previousUploadCode";
    public static final String KEY_GPS = "gps";
    public static final String KEY_BOOKMARK = "bookmark";
    public static final String KEY_FILEPATH = "filePath";
    public static final String KEY_FILENAME = "fileName";
    public static final String KEY_LOCATION = "location";
    public static final String KEY_TITLE = "title";
    public static final String KEY_DESCR = "descr";
    public static final String KEY_ENDLAT = "endLat";
    public static final String KEY_ENDLON = "endLon";
    public static final String KEY_LATSEQ = "latSeq";
    public static final String KEY_LONSEQ = "lonSeq";
    public static final String KEY_SPEEDSEQ = "speedSeq";
    public static final String KEY_ELEVSEQ = "elevSeq";
    public static final String KEY_ACCELXSEQ = "accelxSeq";
    public static final String KEY_ACCELYSEQ = "accelySeq";
    public static final String KEY_ACCELZSEQ = "accelzSeq";
    public static final String KEY_DEGREESEQ = "degreeSeq";
    public static final String KEY_THUMBID = "thumbId";
    public static final String KEY_MEDIAURI = "mediaUri";
    public static final String KEY_SRTURI = "srtUri";
    public static final String KEY_TIMESTAMP = "timestamp";

	/**
	 * Created on the first getInstance call and never reset by this class.
	 */
	private static DbHelper instance = null;

	/**
	 * Raising this makes the framework call onUpgrade with the old number, so the upgrade switch
	 * needs a case for the previous version, and DATABASE_CREATE must already contain the new
	 * columns for fresh installs.
	 */
	private static final int DATABASE_VERSION = 5;
	private static final String DATABASE_NAME = "voyager";

	/**
	 * Every column is NOT NULL, so add supplies a value for each one, and the columns added in
	 * onUpgrade carry defaults ('' or 0) so that existing rows still satisfy the constraint.
	 */
	private static final String DATABASE_CREATE = 
        "create table files (fileId integer primary key autoincrement, " +
        "fileType integer not null, setNr integer not null, " +
        "size integer not null, " +
        "res text not null, " +
        "length integer not null, " +
        "uploadCode integer not null, " +
        "previousUploadCode integer not null, " +
        "gps integer not null, " +
        "bookmark integer not null, " +
        "filePath text not null, " +
        "fileName text not null, " +
        "location text not null, " +
        "title text not null, " +
        "descr text not null, " +
        "endLat real not null, " +
        "endLon real not null, " +
        "latSeq text not null, " +
        "lonSeq text not null, " +
        "speedSeq text not null, " +
        "elevSeq text not null, " +
        "accelxSeq text not null, " +
        "accelySeq text not null, " +
        "accelzSeq text not null, " +
        "degreeSeq text not null, " +
        "thumbId integer not null, " +
        "mediaUri text not null, " +
        "srtUri text not null, " +
        "timestamp integer not null );";

	private SQLiteDatabase mDb;

	/**
	 * Private, so callers go through getInstance; getWritableDatabase runs onCreate or onUpgrade
	 * here when the file is new or older than DATABASE_VERSION.
	 */
	private DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mDb = getWritableDatabase();
        ExceptionHandler.register(context, "http://crash-reports.example/trace.php");
	}

	/**
	 * The application context is stored rather than an Activity, and once the instance exists
	 * later context arguments are ignored.
	 */
	public static DbHelper getInstance(Context context) {
		context = context.getApplicationContext();
		if (DbHelper.instance == null)
			instance = new DbHelper(context);
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when no database file exists yet; existing files go through onUpgrade instead.
		db.execSQL(DATABASE_CREATE);
	}

    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Helper.writeDebug("Upgrading DB from " + oldVersion + " to " + newVersion);
        // The cases have no break, so an old version falls through every later case: version 2
        // gains the accelerometer, degree, URI and previousUploadCode columns in that order, while
        // version 4 gains only previousUploadCode.
        switch(oldVersion) {
            case 1:
                db.execSQL("alter table files ADD latSeq text not null default '';");
                db.execSQL("alter table files ADD lonSeq text not null default '';");
                db.execSQL("alter table files ADD speedSeq text not null default '';");
                db.execSQL("alter table files ADD elevSeq text not null default '';");
            case 2:
                db.execSQL("alter table files ADD accelxSeq text not null default '';");
                db.execSQL("alter table files ADD accelySeq text not null default '';");
                db.execSQL("alter table files ADD accelzSeq text not null default '';");
                db.execSQL("alter table files ADD degreeSeq text not null default '';");
            case 3:
                db.execSQL("alter table files ADD mediaUri text not null default '';");
                db.execSQL("alter table files ADD srtUri text not null default '';");
            case 4:
                db.execSQL("alter table files ADD previousUploadCode integer not null default 0;");
		}
	}

    /**
     * Inserts one row and returns its fileId, or -1 if the insert fails. The size is read from the
     * file at filePath/fileName, and File.length gives 0 for a missing file, so such a row is
     * stored with size 0. Columns without a parameter get fixed starting values: bookmark and
     * thumbId 0, empty location, descr and srtUri.
     */
    public long add(int setNr, String res, int length, int fileType,
           String filePath, String fileName, String title,
           int gps, int uploadCode, String latSeq, String lonSeq,
           String speedSeq, String elevSeq, String accelxSeq, String accelySeq,
           String accelzSeq, String degreeSeq, String mediaUri) {
        ContentValues initialValues = new ContentValues();
        long size = (new File(filePath + "/" + fileName)).length();
        initialValues.put("fileType", Integer.valueOf(fileType));
        initialValues.put("setNr", Integer.valueOf(setNr));
        initialValues.put("size", Long.valueOf(size));
        initialValues.put("res", res);
        initialValues.put("length", Integer.valueOf(length));
        initialValues.put("uploadCode", Integer.valueOf(uploadCode));
        // Both upload codes start equal; updateUploadCodes later shifts the current code into
        // previousUploadCode.
        initialValues.put("previousUploadCode", Integer.valueOf(uploadCode));
        initialValues.put("gps", Integer.valueOf(gps));
        initialValues.put("bookmark", Integer.valueOf(0));
        initialValues.put("filePath", filePath);
        initialValues.put("fileName", fileName);
        initialValues.put("location", "");
        initialValues.put("title", title);
        initialValues.put("descr", "");
        initialValues.put("endLat", "");
        initialValues.put("endLon", "");
        initialValues.put("latSeq", latSeq);
        initialValues.put("lonSeq", lonSeq);
        initialValues.put("speedSeq", speedSeq);
        initialValues.put("elevSeq", elevSeq);
        initialValues.put("accelxSeq", accelxSeq);
        initialValues.put("accelySeq", accelySeq);
        initialValues.put("accelzSeq", accelzSeq);
        initialValues.put("degreeSeq", degreeSeq);
        initialValues.put("thumbId", Integer.valueOf(0));
        initialValues.put("mediaUri", mediaUri);
        initialValues.put("srtUri", "");
        // Insert time in milliseconds; navigation, ordering and the nearby filter all compare
        // against this value.
        initialValues.put("timestamp", Long.valueOf(System.currentTimeMillis()));
        return mDb.insert("files", null, initialValues);
    }

    /**
     * Returns true only when a row was removed. If the first delete throws, it waits 500 ms and
     * tries once more; an exception from that retry is not caught and reaches the caller, and an
     * interrupt during the wait is swallowed so the retry still runs.
     */
    public boolean delete(long id) {
    	boolean ok = false;
    	try {
            ok = mDb.delete("files", "fileId=" + id, null) > 0;
    	}
    	catch (Exception e) {
    		try {
                Thread.sleep(500);
    		}
    		catch (InterruptedException e2) {

    		}
            ok = mDb.delete("files", "fileId=" + id, null) > 0;
    	}
        return ok;
    }

    /**
     * Returns false on an already empty table.
     */
    public boolean deleteAll() {
        return mDb.delete("files", null, null) > 0;
    }

    /**
     * The cursor is moved to the first row; when nothing matches, moveToFirst returns false and
     * the cursor is empty, so callers must check getCount before reading and must close it.
     */
    public Cursor fetch(long id) {
    	String selectQuery = "SELECT * FROM files WHERE fileId" + " = " + id;
  		Cursor c = mDb.rawQuery(selectQuery, null);
  		if (c != null)
  			c.moveToFirst();
  		return c;
    }

    /**
     * Same as fetch but matches fileName, passed as a bound argument; if several rows share the
     * name, the cursor starts on the first one returned.
     */
    public Cursor fetchByName(String name) {
        String selectQuery = "SELECT * FROM files WHERE fileName=?";
  		Cursor c = mDb.rawQuery(selectQuery, new String[] { name });
  		if (c != null)
  			c.moveToFirst();
  		return c;
    }

    /**
     * Each result row gives a folder path, its file count and total bytes. LIKE with a trailing %
     * is a prefix match, so "/sd/v" also covers "/sd/v/2" and "/sd/video", and % or _ inside the
     * path act as wildcards. The cursor is returned unpositioned.
     */
    public Cursor fetchFolders(String folderNamePath, String folderSel, long selFileTimestamp) {
    	String folderWhere =  "filePath LIKE ? || '%'";
    	String where = getWhereSel(folderSel, selFileTimestamp);
  		String selectQuery = "SELECT filePath, COUNT(*), SUM(size) FROM files WHERE " + folderWhere + " AND (" + where + ") GROUP BY filePath";
  		return mDb.rawQuery(selectQuery, new String[]{String.valueOf(folderNamePath)});
    }

	/**
	 * Returns id and location of every file under the prefix, unpositioned.
	 */
	public Cursor fetchAllFiles(String folderNamePath) {
    	String selectQuery = "SELECT fileId, filePath, fileName FROM files WHERE filePath LIKE ? || '%'";
		return mDb.rawQuery(selectQuery, new String[]{String.valueOf(folderNamePath)});
	}

	/**
	 * Unlike fetchFolders, filePath must equal folderNamePath exactly, so subfolders are excluded;
	 * rows come in descending fileName order.
	 */
	public Cursor fetchFiles(String folderNamePath, String fileSel, long selFileTimestamp) {
    	String where = getWhereSel(fileSel, selFileTimestamp);
  		String selectQuery = "SELECT * FROM files WHERE filePath=? AND (" + where + ") ORDER BY fileName DESC";
  		return mDb.rawQuery(selectQuery, new String[]{folderNamePath});
	}

	/**
	 * Finds the neighbour of the file at selFileTimestamp: "left" gives the latest strictly older
	 * file and any other value the earliest strictly newer one, while "photo" limits the search to
	 * type 1 and any other string to types 2 and 3. For matching timestamps 100, 200 and 300 with
	 * selFileTimestamp 200, left yields 100 and right yields 300; files with exactly the same
	 * timestamp are skipped. An empty cursor means there is no neighbour.
	 */
	public Cursor fetchNextFile(String fileType, String leftRight, String fileSel, long selFileTimestamp) {
		String where = "";
		if (fileType.equals("photo"))
			where += "fileType=1 AND ";
		else
			where += "(fileType=2 OR fileType=3) AND ";
		String order = "";
		if (leftRight.equals("left")) {
			where += "timestamp<" + selFileTimestamp + " AND ";
			order = "DESC";
		}
		else {
			where += "timestamp>" + selFileTimestamp + " AND ";
			order = "ASC";
		}
		where += "(" + getWhereSel(fileSel, selFileTimestamp) + ")";
  		String selectQuery = "SELECT * FROM files WHERE " + where + " ORDER BY timestamp " + order + " LIMIT 1 ";
  		Cursor c = mDb.rawQuery(selectQuery, null);
  		if (c != null)
  			c.moveToFirst();
  		return c;
	}

    /**
     * Ascending timestamp, so at most limit rows, oldest first.
     */
    public Cursor fetchOldestFiles(int fileType, int limit) {
        String selectQuery = "SELECT fileId, filePath, fileName FROM files WHERE fileType=" + fileType + " ORDER BY timestamp LIMIT " + limit;
        return mDb.rawQuery(selectQuery, null);
    }

    /**
     * Up to two type 3 rows of the given set, highest fileName first.
     */
    public Cursor fetchLastVideoFiles(int setNr) {
        String selectQuery = "SELECT fileId, filePath, fileName, uploadCode "
        	+ " FROM files "
        	+ " WHERE fileType=3 AND setNr="+setNr
        	+ " ORDER BY fileName DESC LIMIT 2";
        return mDb.rawQuery(selectQuery, null);
    }

    /**
     * Type 1 counts as photos and any other code as the video types 2 and 3. MAX over no rows
     * gives SQL NULL, which the cursor reads as 0, so setNr becomes 1 and falls into the reset
     * below, as does a stored maximum of 0; a stored maximum of 1000004 yields 1000005.
     */
    public int getNextSetNr(int fileType) {
    	int setNr = 0;
        String where = "";
        if (fileType == 1) {
        	where = "fileType=1";
        } else {
            where = "fileType=2 OR fileType=3";
        }
    	String selectQuery = "SELECT MAX(setNr) FROM files WHERE " + where;
    	Cursor c = mDb.rawQuery(selectQuery, null);
    	if (c != null && c.moveToFirst())
    		setNr = c.getInt(0) + 1;
    	if ( c != null)
    	    c.close();
    	// no sets stored yet: start numbering at 1000000
    	if (setNr <= 1)
    		setNr = 1000000;
    	return setNr;
    }

    /**
     * Sums size under the path prefix and converts it to "KB" or "MB", with any other denom
     * meaning bytes, rounding up: 1,500,000 bytes in MB is about 1.43 and returns 2. fileType 5
     * counts every type, and SUM over no rows reads as 0.
     */
    public long getTotalSize(String folderNamePath, int fileType, String denom) {
        String where = "WHERE filePath LIKE ? || '%'";
        if (fileType == 5)
            where += "";
        else
            where += " AND fileType=" + fileType;
        String selectQuery = "SELECT SUM(size) FROM files " + where;
        Cursor c = mDb.rawQuery(selectQuery, new String[]{String.valueOf(folderNamePath)});
        long sum = 0;
        if (c == null)
            return 0;
        if (c.moveToFirst()) {
            long bytes = c.getLong(0);
            c.close();
            long denomInt = 1;
            if (denom.equals("KB"))
                denomInt = 1024;
            else if (denom.equals("MB"))
                denomInt = 1024*1024;
            sum = (long) Math.ceil(bytes / (double) denomInt);
        }
        else
            c.close();
        return sum;
    }

    /**
     * Divides the summed length by 60 and rounds up, so 130 becomes 3; no matching rows give 0.
     */
    public int getTotalVideoLength(String folderNamePath, int fileType) {
        String selectQuery = "SELECT SUM(length) FROM files WHERE filePath LIKE ? || '%' AND fileType=" + fileType;
        Cursor c = mDb.rawQuery(selectQuery, new String[]{String.valueOf(folderNamePath)});
        if (c != null) {
            if (c.moveToFirst()) {
                int s = c.getInt(0);
                c.close();
                return (int) Math.ceil(s / 60.0);
            } else
                c.close();
        }
        return 0;
    }

    /**
     * Estimates MB per minute from the newest video: its size rounded up to whole MB, times 60,
     * divided by its length, rounded up. For 50,000,000 bytes (48 MB after rounding) and length
     * 300 the result is 48*60/300 = 9.6, giving 10. With no video stored it returns 1.
     */
    public int getMinuteSize() {
        String selectQuery = "SELECT size, length FROM files WHERE fileType=2 OR fileType=3 " 
            + " ORDER BY timestamp DESC LIMIT 1";
        Cursor c = mDb.rawQuery(selectQuery, null);
        int size = 1;
        if (c != null) {
            if (c.moveToFirst()) {
                long sum = c.getLong(0);
                long length = c.getLong(1);
                c.close();
                sum = (int) Math.ceil(sum / (double) (1024*1024));
                size = (int) Math.ceil((double) sum * 60 / (double) length);
            } else
                c.close();
        }
        return size;
    }

    /**
     * Size of the newest file of the given type, rounded up to whole MB; 0 when none exists.
     */
    public int getLastFileSize(int fileType) {
        String selectQuery = "SELECT size FROM files WHERE fileType=" + fileType + " ORDER BY timestamp DESC LIMIT 1";
        Cursor c = mDb.rawQuery(selectQuery, null);
        int size = 0;
        if (c != null) {
            if (c.moveToFirst()) {
                long sum = c.getLong(0);
                c.close();
                size = (int) Math.ceil(sum / (double) (1024*1024));
            } else
                c.close();
        }
        return size;
    }

    /**
     * Codes 4 and 5 act as groups here: 4 counts both video types 2 and 3, and 5 counts all rows.
     * COUNT without GROUP BY yields one row, so an empty table gives 0 and -1 comes only from a
     * missing cursor or row.
     */
    public int getFilesNr(int fileType) {
        String where = "WHERE fileType=" + fileType;
        if (fileType == 4) {
            where = "WHERE fileType=2 OR fileType=3";
        }
        else if (fileType == 5)
            where = "";
        String selectQuery = "SELECT COUNT(*) FROM files " + where;
        Cursor c = mDb.rawQuery(selectQuery, null);
        if (c != null) {
            if (c.moveToFirst()) {
                int s = c.getInt(0);
                c.close();
                return s;
            } else
                c.close();
        }
        return -1;
    }

    /**
     * Matches the name alone, whatever the path; getCount runs the query.
     */
    public boolean fileExists(String fileName) {
        String selectQuery = "SELECT fileId FROM files WHERE fileName=?";
        Cursor c = mDb.rawQuery(selectQuery, new String[]{fileName});
        if (c != null) {
            if (c.getCount() > 0) {
                c.close();
                return true;
            }
            else {
                c.close();
                return false;
            }
        } else
            return false;
    }

	/**
	 * fieldName is used as the column name, so it should be one of the KEY_ constants. The value
	 * is trimmed, so "  x " is stored as "x", and a null value throws NullPointerException.
	 */
	public boolean updateTextField(long fileId, String fieldName, String fieldValue) {
		ContentValues args = new ContentValues();
		args.put(fieldName, fieldValue.trim());
		return mDb.update("files", args, "fileId=" + fileId, null) > 0;
	}

    public boolean updateIntField(long fileId, String fieldName, int fieldValue) {
        ContentValues args = new ContentValues();
        args.put(fieldName, Integer.valueOf(fieldValue));
        return mDb.update("files", args, "fileId=" + fileId, null) > 0;
    }

    /**
     * The bookmark filters test for exactly 1 and 0, so any other value matches neither.
     */
    public boolean updateBookmark(long fileId, int value) {
        ContentValues args = new ContentValues();
        args.put("bookmark", Integer.valueOf(value));
        return mDb.update("files", args, "fileId=" + fileId, null) > 0;
    }

    /**
     * Changes type and folder in a single update; the "files_video_rescue" filter selects type 2.
     */
    public boolean updateRescuedVideo(long fileId, int fileType, String filePath) {
        ContentValues args = new ContentValues();
        args.put("fileType", Integer.valueOf(fileType));
        args.put("filePath", filePath);
        return mDb.update("files", args, "fileId=" + fileId, null) > 0;
    }

    /**
     * The current uploadCode is copied into previousUploadCode before the new code is written, so
     * calls with 1 and then 2 leave uploadCode 2 and previousUploadCode 1. Swapping the two steps
     * would copy the new value into both; the steps run without a transaction.
     */
    public boolean updateUploadCodes(long fileId, int uploadCode) {
        String sql = "UPDATE files SET previousUploadCode = uploadCode WHERE fileId = " + fileId;
        mDb.execSQL(sql);
        ContentValues args = new ContentValues();
        args.put("uploadCode", Integer.valueOf(uploadCode));
        return mDb.update("files", args, "fileId=" + fileId, null) > 0;
    }

    /**
     * substr is 1-based, so starting at oldPath.length() + 1 keeps everything after the old
     * prefix: with oldPath "/mnt/a" (6 characters), "/mnt/a/v/x" becomes newPath + "/v/x". There
     * is no WHERE clause, so every row is rewritten the same way.
     */
    public void updateCardPaths(String oldPath, String newPath) {
        int pLength = oldPath.length() + 1;
        String sql = "UPDATE files SET filePath=? || substr(filePath," + pLength + ")";
        mDb.execSQL(sql, new Object[]{String.valueOf(newPath)});
        Helper.writeDebug("card path updated");
    }

	/**
	 * Turns a selection keyword into a condition that callers wrap in parentheses, and an unknown
	 * keyword gives "1", which matches every row. "files_nearby" keeps files whose start time,
	 * timestamp minus length*1000, lies strictly within 10 minutes on either side of
	 * selFileTimestamp. For selFileTimestamp 1,000,000, a file with timestamp 1,300,000 and length
	 * 60 starts at 1,240,000 and passes the second branch, because 1,240,000 - 600,000 = 640,000 <
	 * 1,000,000; a start exactly equal to selFileTimestamp fails both branches.
	 */
	private String getWhereSel(String fileSel, long selFileTimestamp) {
		String retWhere = "";
		if (fileSel.equals("files_nearby")) {
			retWhere = "((timestamp - 1000*length < " + selFileTimestamp + " AND timestamp - 1000*length + " + 10*60*1000 + " > " + selFileTimestamp + ")"
            + " OR "
            + "(timestamp - 1000*length > " + selFileTimestamp + " AND timestamp - 1000*length - " + 10*60*1000 + " < " + selFileTimestamp + "))";
		}
		else if (fileSel.equals("files_video"))
			retWhere = "(fileType=2 OR fileType=3)";
        else if (fileSel.equals("files_video_rescue"))
            retWhere = "fileType=2";
		else if (fileSel.equals("files_photo"))
			retWhere = "fileType=1";
		else if (fileSel.equals("files_bm_video"))
			retWhere = "bookmark=1 AND (fileType=2 OR fileType=3)";
		else if (fileSel.equals("files_bm_photo"))
			retWhere = "bookmark=1 AND fileType=1";
		else if (fileSel.equals("files_bm_all"))
			retWhere = "bookmark=1";
		else if (fileSel.equals("files_nobm"))
			retWhere = "bookmark=0";
		else if (fileSel.equals("files_gps_all"))
			retWhere = "gps=1";
		else if (fileSel.equals("files_lookup_loc"))
			retWhere = "gps=1 AND location=\"\"";
        else if (fileSel.equals("files_title"))
            retWhere = "title!=\"\"";
        else if (fileSel.equals("files_descr"))
            retWhere = "descr!=\"\"";
        else if (fileSel.equals("files_upload")) {
  			// "files_upload" selects code 0, and "files_upload_err" selects any code other than 0,
  			// 1 and 2.
  			retWhere = "uploadCode=0";
        }
        else if (fileSel.equals("files_upload_err"))
            retWhere = "uploadCode!=2 AND uploadCode!=0 AND uploadCode!=1";
		else
			retWhere = "1";
  	  	return retWhere;
	}

	/**
	 * Copies the database file in 1 KB chunks to voyagerdb at the root of external storage,
	 * overwriting any earlier copy. The source path is fixed in the code rather than taken from
	 * the helper, and an IOException is only printed.
	 */
	public static void backupDatabase() {
	    try {
	        String inFileName = "/data/data/com.taldevio.v/databases/voyager";
	        File dbFile = new File(inFileName);
	        FileInputStream fis = new FileInputStream(dbFile);
	        String outFileName = Environment.getExternalStorageDirectory() + "/voyagerdb";
	        OutputStream o = new FileOutputStream(outFileName);
	        byte[] buff = new byte[1024];
	        int length;
	        while ((length = fis.read(buff)) > 0)
	            o.write(buff, 0, length);
	        o.flush();
	        o.close();
	        fis.close();
	    }
	    catch (IOException e) {
	    	e.printStackTrace();
	    }
	}
}
