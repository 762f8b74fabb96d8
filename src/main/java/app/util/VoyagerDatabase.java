/*
 * Stores recorded media entries and their cloud upload progress in an SQLite database of two
 * tables: "files", keyed by fileId, and "filesCloud", whose rows point at a files row through
 * their own fileId column. The queries treat file type 1 as photos and types 2 and 3 as videos. A
 * single helper instance opens one writable handle in its constructor, and every query, insert,
 * update and delete shares that handle. The schema is built directly at version 9 in onCreate, or
 * brought up to it step by step in onUpgrade. Filter names passed by callers are turned into SQL
 * conditions by buildFilterClause and combined with path or time conditions. Upload state lives in
 * uploadCode, and previousUploadCode keeps the value it held before the last bulk or single
 * change.
 */
package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class VoyagerDatabase extends SQLiteOpenHelper
{
    /**
     * SQLiteOpenHelper compares this with the version stored in the database file; raising it
     * requires a matching new case at the end of onUpgrade and the same change in onCreate.
     */
    private static final int DB_VERSION = 9;
    private static final String DB_NAME = "voyager";

    /**
     * Created on the first getInstance call and then returned to every later caller for the life
     * of the process.
     */
    private static VoyagerDatabase instance = null;
    /**
     * Opened once in the constructor and used by every method below; this class never closes it.
     */
    private SQLiteDatabase database = null;

    private VoyagerDatabase(Context context)
    {
        // A null cursor factory makes the platform use its default cursors.
        super(context, DB_NAME, null, DB_VERSION);
        // Opening the writable database here runs onCreate or onUpgrade right away when needed, so
        // the schema is current before any method can run a query.
        database = getWritableDatabase();
    }

    public static VoyagerDatabase getInstance(Context context)
    {
        // The singleton outlives any single screen, so it keeps the application context rather
        // than the caller's context.
        Context applicationContext = context.getApplicationContext();

        // The context only matters on the first call; later calls return the existing instance and
        // ignore it.
        if (instance == null)
        {
            instance = new VoyagerDatabase(applicationContext);
        }

        return instance;
    }

    /**
     * A null where clause deletes every row in both tables but keeps the tables themselves; the
     * AUTOINCREMENT counters are not reset, so new ids keep rising.
     */
    public void clearAllTables()
    {
        database.delete(DB_TABLE_FILES, null, null);
        database.delete(DB_TABLE_FILES_CLOUD, null, null);
    }

    private static final String DB_TABLE_FILES = "files";
    private static final String DB_TABLE_FILES_CLOUD = "filesCloud";

    public static final String DB_FILES_FILETYPE = "fileType";
    /**
     * The constant is named DATE but its column is "setNr"; insertFile stores its setNr argument
     * here, and nextSetNumber and queryLastVideosOfSet read it as a set number.
     */
    public static final String DB_FILES_DATE = "setNr";
    public static final String DB_FILES_SIZE = "size";
    public static final String DB_FILES_RES = "res";
    public static final String DB_FILES_LENGTH = "length";
    public static final String DB_FILES_UPLOAD_INIT = "uploadInit";
    public static final String DB_FILES_UPLOAD_DEST = "uploadDest";
    public static final String DB_FILES_UPLOAD_CODE = "uploadCode";
    /**
     * Holds the prior uploadCode; updateUploadCode and resetPendingUploads copy the current code
     * here before they overwrite it.
     */
    public static final String DB_FILES_PREV_UPLOAD_CODE = "previousUploadCode";
    public static final String DB_FILES_GPS = "gps";
    public static final String DB_FILES_AUDIO = "audio";
    public static final String DB_FILES_BOOKMARK = "bookmark";
    public static final String DB_FILES_FILEPATH = "filePath";
    public static final String DB_FILES_FILENAME = "fileName";
    public static final String DB_FILES_LOCATION = "location";
    public static final String DB_FILES_TITLE = "title";
    public static final String DB_FILES_DESCR = "descr";
    public static final String DB_FILES_END_LAT = "endLat";
    public static final String DB_FILES_END_LON = "endLon";
    /**
     * The sequence columns are stored as text, and upgraded rows get an empty string for them.
     */
    public static final String DB_FILES_COL_LAT_SEQ = "latSeq";
    public static final String DB_FILES_COL_LON_SEQ = "lonSeq";
    public static final String DB_FILES_COL_SPEED_SEQ = "speedSeq";
    public static final String DB_FILES_COL_ELEV_SEQ = "elevSeq";
    public static final String DB_FILES_COL_ACCELX_SEQ = "accelxSeq";
    public static final String DB_FILES_COL_ACCELY_SEQ = "accelySeq";
    public static final String DB_FILES_COL_ACCELZ_SEQ = "accelzSeq";
    public static final String DB_FILES_COL_DEG_SEQ = "degreeSeq";
    public static final String DB_FILES_THUMB = "thumbId";
    public static final String DB_FILES_MEDIA_URI = "mediaUri";
    public static final String DB_FILES_SRT_URI = "srtUri";
    /**
     * Used to order results and, in the nearby filter, compared with sync_time after subtracting
     * 1000 times the length, so it is handled as milliseconds while length is in seconds.
     */
    public static final String DB_FILES_TIMESTAMP = "timestamp";
    public static final String DB_FILES_TIMEDIFF = "timeDiff";

    /**
     * Primary key of filesCloud only; the files table uses DB_FILE_ID as its key.
     */
    public static final String DB_COL_ID = "id";
    public static final String DB_FILE_ID = "fileId";

    /**
     * Same column name as DB_FILE_ID; in filesCloud it holds the fileId of the files row that the
     * cloud entry belongs to.
     */
    public static final String DB_CLOUD_FILE_ID = "fileId";

    public static final String DB_CLOUD_UPLOADVALS_UPLOAD_ID = "uploadId";
    public static final String DB_CLOUD_UPLOADVALS_UPLOADED_BYTES = "uploadedBytes";
    public static final String DB_CLOUD_UPLOADVALS_UPLOADED_PARTS = "uploadedParts";

    /**
     * Set to System.currentTimeMillis() by insertCloudFile, updateCloudUploadProgress and by the
     * generic update methods whenever they target filesCloud.
     */
    public static final String DB_CLOUD_LAST_ACTIVITY_TIME = "lastActivityTime";

    public static final String DB_CLOUD_NEXT_UPLOAD_TIME = "nextUploadTime";

    /**
     * insertCloudFile starts new rows at 1; the column default is 0.
     */
    public static final String DB_CLOUD_STATUS_CODE = "statusCode";
    public static final String DB_CLOUD_STATUS_EXTRA = "statusExtra";

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Every files column is not null with no default, so an insert must supply all of them;
        // insertFile is written to fill this exact column list.
        String sql = "create table " + VoyagerDatabase.DB_TABLE_FILES + " (" +
                VoyagerDatabase.DB_FILE_ID + " integer primary key autoincrement, " +
                VoyagerDatabase.DB_FILES_FILETYPE + " integer not null, " +
                VoyagerDatabase.DB_FILES_DATE + " integer not null, " +
                VoyagerDatabase.DB_FILES_SIZE + " integer not null, " +
                VoyagerDatabase.DB_FILES_RES + " text not null, " +
                VoyagerDatabase.DB_FILES_LENGTH + " integer not null, " +
                VoyagerDatabase.DB_FILES_UPLOAD_INIT + " integer not null, " +
                VoyagerDatabase.DB_FILES_UPLOAD_DEST + " text not null, " +
                VoyagerDatabase.DB_FILES_UPLOAD_CODE + " integer not null, " +
                VoyagerDatabase.DB_FILES_PREV_UPLOAD_CODE + " integer not null, " +
                VoyagerDatabase.DB_FILES_GPS + " integer not null, " +
                VoyagerDatabase.DB_FILES_AUDIO + " integer not null, " +
                VoyagerDatabase.DB_FILES_BOOKMARK + " integer not null, " +
                VoyagerDatabase.DB_FILES_FILEPATH + " text not null, " +
                VoyagerDatabase.DB_FILES_FILENAME + " text not null, " +
                VoyagerDatabase.DB_FILES_LOCATION + " text not null, " +
                VoyagerDatabase.DB_FILES_TITLE + " text not null, " +
                VoyagerDatabase.DB_FILES_DESCR + " text not null, " +
                VoyagerDatabase.DB_FILES_END_LAT + " real not null, " +
                VoyagerDatabase.DB_FILES_END_LON + " real not null, " +
                VoyagerDatabase.DB_FILES_COL_LAT_SEQ + " text not null, " +
                VoyagerDatabase.DB_FILES_COL_LON_SEQ + " text not null, " +
                VoyagerDatabase.DB_FILES_COL_SPEED_SEQ + " text not null, " +
                VoyagerDatabase.DB_FILES_COL_ELEV_SEQ + " text not null, " +
                VoyagerDatabase.DB_FILES_COL_ACCELX_SEQ + " text not null, " +
                VoyagerDatabase.DB_FILES_COL_ACCELY_SEQ + " text not null, " +
                VoyagerDatabase.DB_FILES_COL_ACCELZ_SEQ + " text not null, " +
                VoyagerDatabase.DB_FILES_COL_DEG_SEQ + " text not null, " +
                VoyagerDatabase.DB_FILES_THUMB + " integer not null, " +
                VoyagerDatabase.DB_FILES_MEDIA_URI + " text not null, " +
                VoyagerDatabase.DB_FILES_SRT_URI + " text not null, " +
                VoyagerDatabase.DB_FILES_TIMESTAMP + " integer not null, " +
                VoyagerDatabase.DB_FILES_TIMEDIFF + " integer not null " +
                ");";
        db.execSQL(sql);

        // Every filesCloud column has a default, which lets insertCloudFile supply only fileId,
        // status code and activity time.
        sql = "create table " + VoyagerDatabase.DB_TABLE_FILES_CLOUD + " (" +
                VoyagerDatabase.DB_COL_ID + " integer primary key autoincrement, " +
                VoyagerDatabase.DB_CLOUD_FILE_ID + " integer not null default 0, " +
                VoyagerDatabase.DB_CLOUD_UPLOADVALS_UPLOAD_ID + " text not null default '', " +
                VoyagerDatabase.DB_CLOUD_UPLOADVALS_UPLOADED_BYTES + " integer not null default 0, " +
                VoyagerDatabase.DB_CLOUD_UPLOADVALS_UPLOADED_PARTS + " integer not null default 0, " +
                VoyagerDatabase.DB_CLOUD_STATUS_CODE + " integer not null default 0, " +
                VoyagerDatabase.DB_CLOUD_STATUS_EXTRA + " text not null default '', " +
                VoyagerDatabase.DB_CLOUD_NEXT_UPLOAD_TIME + " integer not null default 0, " +
                VoyagerDatabase.DB_CLOUD_LAST_ACTIVITY_TIME + " integer not null default 0 " +
                ");";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        AppUtils.log("Upgrading DB from " + oldVersion + " to " + newVersion);

        String sql;

        // The cases have no break, so each one falls through; a database at version N runs every
        // step from N up to case 8 and ends at version 9. For example, oldVersion 6 adds
        // uploadDest, then uploadInit and timeDiff, then audio. Each added column carries a
        // default because SQLite cannot add a not null column to existing rows without one.
        switch (oldVersion)
        {
            case 1:
                sql = "alter table " + VoyagerDatabase.DB_TABLE_FILES + " ADD " +
                        VoyagerDatabase.DB_FILES_COL_LAT_SEQ + " text not null default '';";
                db.execSQL(sql);
                sql = "alter table " + VoyagerDatabase.DB_TABLE_FILES + " ADD " +
                        VoyagerDatabase.DB_FILES_COL_LON_SEQ + " text not null default '';";
                db.execSQL(sql);
                sql = "alter table " + VoyagerDatabase.DB_TABLE_FILES + " ADD " +
                        VoyagerDatabase.DB_FILES_COL_SPEED_SEQ + " text not null default '';";
                db.execSQL(sql);
                sql = "alter table " + VoyagerDatabase.DB_TABLE_FILES + " ADD " +
                        VoyagerDatabase.DB_FILES_COL_ELEV_SEQ + " text not null default '';";
                db.execSQL(sql);
            case 2:
                sql = "alter table " + VoyagerDatabase.DB_TABLE_FILES + " ADD " +
                        VoyagerDatabase.DB_FILES_COL_ACCELX_SEQ + " text not null default '';";
                db.execSQL(sql);
                sql = "alter table " + VoyagerDatabase.DB_TABLE_FILES + " ADD " +
                        VoyagerDatabase.DB_FILES_COL_ACCELY_SEQ + " text not null default '';";
                db.execSQL(sql);
                sql = "alter table " + VoyagerDatabase.DB_TABLE_FILES + " ADD " +
                        VoyagerDatabase.DB_FILES_COL_ACCELZ_SEQ + " text not null default '';";
                db.execSQL(sql);
                sql = "alter table " + VoyagerDatabase.DB_TABLE_FILES + " ADD " +
                        VoyagerDatabase.DB_FILES_COL_DEG_SEQ + " text not null default '';";
                db.execSQL(sql);
            case 3:
                sql = "alter table " + VoyagerDatabase.DB_TABLE_FILES + " ADD " +
                        VoyagerDatabase.DB_FILES_MEDIA_URI + " text not null default '';";
                db.execSQL(sql);
                sql = "alter table " + VoyagerDatabase.DB_TABLE_FILES + " ADD " +
                        VoyagerDatabase.DB_FILES_SRT_URI + " text not null default '';";
                db.execSQL(sql);
            case 4:
                sql = "alter table " + VoyagerDatabase.DB_TABLE_FILES + " ADD " +
                        VoyagerDatabase.DB_FILES_PREV_UPLOAD_CODE + " integer not null default 0;";
                db.execSQL(sql);
            // The cloud table did not exist before this step; its definition must stay the same as
            // the one in onCreate.
            case 5:
                sql = "create table " + VoyagerDatabase.DB_TABLE_FILES_CLOUD + " (" +
                        VoyagerDatabase.DB_COL_ID + " integer primary key autoincrement, " +
                        VoyagerDatabase.DB_CLOUD_FILE_ID + " integer not null default 0, " +
                        VoyagerDatabase.DB_CLOUD_UPLOADVALS_UPLOAD_ID + " text not null default '', " +
                        VoyagerDatabase.DB_CLOUD_UPLOADVALS_UPLOADED_BYTES + " integer not null default 0, " +
                        VoyagerDatabase.DB_CLOUD_UPLOADVALS_UPLOADED_PARTS + " integer not null default 0, " +
                        VoyagerDatabase.DB_CLOUD_STATUS_CODE + " integer not null default 0, " +
                        VoyagerDatabase.DB_CLOUD_STATUS_EXTRA + " text not null default '', " +
                        VoyagerDatabase.DB_CLOUD_NEXT_UPLOAD_TIME + " integer not null default 0, " +
                        VoyagerDatabase.DB_CLOUD_LAST_ACTIVITY_TIME + " integer not null default 0 " +
                        ");";
                db.execSQL(sql);
            case 6:
                sql = "alter table " + VoyagerDatabase.DB_TABLE_FILES + " ADD " +
                        VoyagerDatabase.DB_FILES_UPLOAD_DEST + " text not null default '';";
                db.execSQL(sql);
            case 7:
                sql = "alter table " + VoyagerDatabase.DB_TABLE_FILES + " ADD " +
                        VoyagerDatabase.DB_FILES_UPLOAD_INIT + " integer not null default 0;";
                db.execSQL(sql);
                sql = "alter table " + VoyagerDatabase.DB_TABLE_FILES + " ADD " +
                        VoyagerDatabase.DB_FILES_TIMEDIFF + " integer not null default 0;";
                db.execSQL(sql);
            case 8:
                sql = "alter table " + VoyagerDatabase.DB_TABLE_FILES + " ADD " +
                        VoyagerDatabase.DB_FILES_AUDIO + " integer not null default 0;";
                db.execSQL(sql);
        }

    }

    // Handling the files table

    public Cursor queryFilesByPathAndFilter(String filePath, String filter, long sync_time)
    {
        String sql = "SELECT * FROM " + VoyagerDatabase.DB_TABLE_FILES + " WHERE " +
                VoyagerDatabase.DB_FILES_FILEPATH + "=? AND (" +
                buildFilterClause(filter, sync_time) + ")" +
                " ORDER BY " + VoyagerDatabase.DB_FILES_FILENAME + " DESC";
        return database.rawQuery(sql, new String[]{filePath});
    }

    /**
     * Returns at most the two type-3 rows of the given set, with the highest file names first; the
     * set number is concatenated as an int.
     */
    public Cursor queryLastVideosOfSet(int setNr)
    {
        String sql = "SELECT " + VoyagerDatabase.DB_FILE_ID + "," +
                VoyagerDatabase.DB_FILES_SIZE + "," +
                VoyagerDatabase.DB_FILES_FILEPATH + "," +
                VoyagerDatabase.DB_FILES_FILENAME + "," +
                VoyagerDatabase.DB_FILES_UPLOAD_CODE + "," +
                VoyagerDatabase.DB_FILES_MEDIA_URI +
                " FROM " + VoyagerDatabase.DB_TABLE_FILES +
                " WHERE " + VoyagerDatabase.DB_FILES_FILETYPE + "=3" +
                " AND " + VoyagerDatabase.DB_FILES_DATE + "=" + setNr +
                " ORDER BY " + VoyagerDatabase.DB_FILES_FILENAME + " DESC" +
                " LIMIT 2";

        return database.rawQuery(sql, null);
    }

    /**
     * The cursor is moved to its first row before it is returned, but the result of that move is
     * ignored, so on no match callers must check getCount before reading columns.
     */
    public Cursor findFileByName(String fileName)
    {
        Cursor cursor = database.rawQuery("SELECT * FROM " + VoyagerDatabase.DB_TABLE_FILES +
                " WHERE " + VoyagerDatabase.DB_FILES_FILENAME + "=?", new String[]{fileName});
        if (cursor != null) cursor.moveToFirst();

        return cursor;
    }

    /**
     * Any number of matching rows above zero, duplicates included, gives true; the cursor is
     * closed on both paths.
     */
    public boolean existsFileName(String fileName)
    {
        String sql = "SELECT " + VoyagerDatabase.DB_FILE_ID +
                " FROM " + VoyagerDatabase.DB_TABLE_FILES +
                " WHERE " + VoyagerDatabase.DB_FILES_FILENAME + "=?";

        Cursor cursor = database.rawQuery(sql, new String[]{fileName});

        if (cursor == null) return false;
        if (cursor.getCount() > 0)
        {
            cursor.close();
            return true;
        }
        else
        {
            cursor.close();
            return false;
        }
    }

    /**
     * Appending "%" makes this a prefix match, so "/a/b" also matches "/a/bc" and any deeper path,
     * and any % or _ inside filePath acts as a LIKE wildcard. The result has one row per distinct
     * path, holding that path, its row count and its total size.
     */
    public Cursor groupFilesByPath(String filePath, String filter, long sync_time)
    {
        String discons = VoyagerDatabase.DB_FILES_FILEPATH + " LIKE ?";
        String sql = "SELECT " + VoyagerDatabase.DB_FILES_FILEPATH + ", COUNT(*), SUM(" + VoyagerDatabase.DB_FILES_SIZE + ")" +
                " FROM " + VoyagerDatabase.DB_TABLE_FILES +
                " WHERE " + discons + " AND " +
                "(" + buildFilterClause(filter, sync_time) + ")" +
                " GROUP BY " + VoyagerDatabase.DB_FILES_FILEPATH;

        return database.rawQuery(sql, new String[]{filePath + "%"});
    }

    /**
     * Each files column is filled because none has a default. uploadInit, bookmark and thumbId
     * start at 0; uploadDest, location, descr and srtUri start as empty strings; and
     * previousUploadCode starts equal to uploadCode. The return value is the new row id, which is
     * also the fileId because an integer primary key aliases the rowid, or -1 if the insert fails.
     */
    public long insertFile(int setNr, String res, int length, int fileType, long size, String filePath, String fileName,
                           String title, int gps, int audio, int uploadCode,
                           String latSeq, String lonSeq, String speedSeq, String elevSeq,
                           String accelxSeq, String accelySeq, String accelzSeq, String degreeSeq,
                           String mediaUri, long ts, int timediff)
    {
        ContentValues where = new ContentValues();

        where.put(VoyagerDatabase.DB_FILES_FILETYPE, fileType);
        where.put(VoyagerDatabase.DB_FILES_DATE, setNr);
        where.put(VoyagerDatabase.DB_FILES_SIZE, size);
        where.put(VoyagerDatabase.DB_FILES_RES, res);
        where.put(VoyagerDatabase.DB_FILES_LENGTH, length);
        where.put(VoyagerDatabase.DB_FILES_UPLOAD_INIT, 0);
        where.put(VoyagerDatabase.DB_FILES_UPLOAD_DEST, "");
        where.put(VoyagerDatabase.DB_FILES_UPLOAD_CODE, uploadCode);
        where.put(VoyagerDatabase.DB_FILES_PREV_UPLOAD_CODE, uploadCode);
        where.put(VoyagerDatabase.DB_FILES_GPS, gps);
        where.put(VoyagerDatabase.DB_FILES_AUDIO, audio);
        where.put(VoyagerDatabase.DB_FILES_BOOKMARK, 0);
        where.put(VoyagerDatabase.DB_FILES_FILEPATH, filePath);
        where.put(VoyagerDatabase.DB_FILES_FILENAME, fileName);
        where.put(VoyagerDatabase.DB_FILES_LOCATION, "");
        where.put(VoyagerDatabase.DB_FILES_TITLE, title);
        where.put(VoyagerDatabase.DB_FILES_DESCR, "");
        where.put(VoyagerDatabase.DB_FILES_END_LAT, "");
        where.put(VoyagerDatabase.DB_FILES_END_LON, "");
        where.put(VoyagerDatabase.DB_FILES_COL_LAT_SEQ, latSeq);
        where.put(VoyagerDatabase.DB_FILES_COL_LON_SEQ, lonSeq);
        where.put(VoyagerDatabase.DB_FILES_COL_SPEED_SEQ, speedSeq);
        where.put(VoyagerDatabase.DB_FILES_COL_ELEV_SEQ, elevSeq);
        where.put(VoyagerDatabase.DB_FILES_COL_ACCELX_SEQ, accelxSeq);
        where.put(VoyagerDatabase.DB_FILES_COL_ACCELY_SEQ, accelySeq);
        where.put(VoyagerDatabase.DB_FILES_COL_ACCELZ_SEQ, accelzSeq);
        where.put(VoyagerDatabase.DB_FILES_COL_DEG_SEQ, degreeSeq);
        where.put(VoyagerDatabase.DB_FILES_THUMB, 0);
        where.put(VoyagerDatabase.DB_FILES_MEDIA_URI, mediaUri);
        where.put(VoyagerDatabase.DB_FILES_SRT_URI, "");
        where.put(VoyagerDatabase.DB_FILES_TIMESTAMP, ts);
        where.put(VoyagerDatabase.DB_FILES_TIMEDIFF, timediff);

        return database.insert(VoyagerDatabase.DB_TABLE_FILES, null, where);
    }

    /**
     * Picks the newest row of type 2 or 3 by timestamp and returns 1 when there is none. Example:
     * 5,000,000 bytes is 4.77 MB, rounded up to 5; with a length of 120 s this gives 60*5/120 =
     * 2.5, which rounds up to 3.
     */
    public int latestRecordingMinutesPerMb() //ret: ceil(60 * whole MB / length in secs) of the latest video
    {
        String sql = "SELECT " + VoyagerDatabase.DB_FILES_SIZE + ", " + VoyagerDatabase.DB_FILES_LENGTH +
                " FROM " + VoyagerDatabase.DB_TABLE_FILES +
                " WHERE " + VoyagerDatabase.DB_FILES_FILETYPE + "=2 OR " +
                VoyagerDatabase.DB_FILES_FILETYPE + "=3" +
                " ORDER BY " + VoyagerDatabase.DB_FILES_TIMESTAMP + " DESC" +
                " LIMIT 1";
        Cursor cursor = database.rawQuery(sql, null);

        if (cursor == null) return 1;
        if (cursor.moveToFirst() == false)
        {
            cursor.close();
            return 1;
        }

        long size = cursor.getLong(0);
        long length = cursor.getLong(1);
        cursor.close();

        // The size is rounded up to whole megabytes before the division, so even a file of a few
        // bytes counts as 1 MB.
        double sizeMB = (int) Math.ceil(size / 1048576.0);
        double minutes = 60.0 * sizeMB * 1.0 / length;
        return (int) Math.ceil(minutes);
    }

    /**
     * Route 1 looks only at type-1 rows; any other route looks at types 2 and 3. The OR needs no
     * parentheses here because it is the only condition.
     */
    public int nextSetNumber(int route)
    {
        int setnum = 0;
        String sql = "SELECT MAX(" + VoyagerDatabase.DB_FILES_DATE + ") " +
                " FROM " + VoyagerDatabase.DB_TABLE_FILES +
                " WHERE " + (route == 1 ?
                VoyagerDatabase.DB_FILES_FILETYPE + "=1" :
                VoyagerDatabase.DB_FILES_FILETYPE + "=2 OR " +
                        VoyagerDatabase.DB_FILES_FILETYPE + "=3");
        Cursor cursor = database.rawQuery(sql, null);

        if (cursor != null && cursor.moveToFirst())
        {
            setnum = cursor.getInt(0) + 1;
        }
        if (cursor != null) cursor.close();

        // When the maximum is missing or 0 and setnum therefore does not exceed 1, numbering
        // starts at 1000000; after that each call returns the current maximum plus one, for
        // example 1000004 gives 1000005.
        return setnum > 1 ? setnum : 1000000;
    }

    // 4: all videos, 5: all files
    public int countFilesByType(int fileType)
    {
        String cons = "WHERE " + VoyagerDatabase.DB_FILES_FILETYPE + "=" + fileType;
        if (fileType == 4)
            cons = "WHERE " + VoyagerDatabase.DB_FILES_FILETYPE + "=2 OR " +
                    VoyagerDatabase.DB_FILES_FILETYPE + "=3";
        else if (fileType == 5)
            cons = "";

        String sql = "SELECT COUNT(*) FROM " + VoyagerDatabase.DB_TABLE_FILES + " " + cons;
        Cursor cursor = database.rawQuery(sql, null);

        if (cursor == null) return -1;
        if (cursor.moveToFirst() == false)
        {
            cursor.close();
            return -1;
        }

        int ret = cursor.getInt(0);
        cursor.close();
        return ret;
    }

    /**
     * Reads the size of the newest row of the given type by timestamp and rounds it up to whole
     * MB, so 1,500,000 bytes gives 2; returns 0 when the type has no rows.
     */
    public int latestFileSizeMb(int filetype)
    {
        String sql = "SELECT " + VoyagerDatabase.DB_FILES_SIZE +
                " FROM " + VoyagerDatabase.DB_TABLE_FILES +
                " WHERE " + VoyagerDatabase.DB_FILES_FILETYPE + "=" + filetype +
                " ORDER BY " + VoyagerDatabase.DB_FILES_TIMESTAMP + " DESC" +
                " LIMIT 1";
        Cursor cursor = database.rawQuery(sql, null);

        if (cursor == null) return 0;
        if (cursor.moveToFirst() == false)
        {
            cursor.close();
            return 0;
        }

        long bytes = cursor.getLong(0);
        cursor.close();

        return (int) Math.ceil(bytes / 1048576.0);
    }

    // ret in "B" or "KB" or "MB"
    public long sumFileSizeInUnits(String filePath, int filetype, String unit)
    {
        String sql = "WHERE " + VoyagerDatabase.DB_FILES_FILEPATH + " LIKE ?";
        if (filetype == 1 || filetype == 2 || filetype == 3)
        {
            sql += " AND " + VoyagerDatabase.DB_FILES_FILETYPE + "=" + filetype;
        }
        else if (filetype == 4)
        {
            sql += " AND (" + VoyagerDatabase.DB_FILES_FILETYPE + "=2" +
                    " OR " + VoyagerDatabase.DB_FILES_FILETYPE + "=3)";
        }
        sql = "SELECT SUM(" + VoyagerDatabase.DB_FILES_SIZE + ") FROM " +
                VoyagerDatabase.DB_TABLE_FILES + " " + sql;

        Cursor cursor = database.rawQuery(sql, new String[]{filePath + "%"});
        if (cursor == null) return 0L;
        if (cursor.moveToFirst() == false)
        {
            cursor.close();
            return 0L;
        }

        long ret = cursor.getLong(0);
        cursor.close();

        long divisor = 1L;
        if (unit.equals("KB")) divisor = 1024L;
        else if (unit.equals("MB")) divisor = 1024L * 1024L;

        // The result is rounded up, so 1,500,000 bytes asked for in "KB" is 1464.84, which is
        // returned as 1465.
        return (long) Math.ceil(ret / (divisor * 1.0));
    }

    /**
     * Sums lengths for all rows under the path prefix; type 4 means types 2 and 3, and every other
     * value, 5 included, is matched exactly.
     */
    public int sumLengthByPathAndType(String filePath, int filetype)
    {
        String sql = "SELECT SUM(" + VoyagerDatabase.DB_FILES_LENGTH + ") FROM " +
                VoyagerDatabase.DB_TABLE_FILES + " WHERE " +
                VoyagerDatabase.DB_FILES_FILEPATH + " LIKE ? AND ";

        if (filetype == 4)
            sql += "(" + VoyagerDatabase.DB_FILES_FILETYPE + "=2" +
                    " OR " + VoyagerDatabase.DB_FILES_FILETYPE + "=3)";
        else
            sql += VoyagerDatabase.DB_FILES_FILETYPE + "=" + filetype;

        Cursor cursor = database.rawQuery(sql, new String[]{filePath + "%"});

        if (cursor == null) return 0;
        if (cursor.moveToFirst() == false)
        {
            cursor.close();
            return 0;
        }

        int ret = cursor.getInt(0);
        cursor.close();
        return ret;
    }

    /**
     * photosOnly picks type 1 and otherwise types 2 and 3; the sort direction follows desc, and a
     * limit of 0 or less adds no LIMIT clause. The cursor is returned unpositioned.
     */
    public Cursor queryRecentFiles(boolean photosOnly, boolean desc, int limit)
    {
        String sql = "SELECT " + VoyagerDatabase.DB_FILES_FILENAME + "," +
                VoyagerDatabase.DB_FILES_FILETYPE + "," +
                VoyagerDatabase.DB_FILES_SIZE + "," +
                VoyagerDatabase.DB_FILES_LENGTH + "," +
                VoyagerDatabase.DB_FILES_GPS + "," +
                VoyagerDatabase.DB_FILES_COL_SPEED_SEQ +
                " FROM " + VoyagerDatabase.DB_TABLE_FILES +
                " WHERE " + (photosOnly ?
                VoyagerDatabase.DB_FILES_FILETYPE + "=1" :
                "(" + VoyagerDatabase.DB_FILES_FILETYPE + "=2 OR " +
                        VoyagerDatabase.DB_FILES_FILETYPE + "=3)") +
                " ORDER BY " + VoyagerDatabase.DB_FILES_TIMESTAMP + (desc ? " DESC" : " ASC") +
                " " + (limit > 0 ? "LIMIT " + limit : "");

        return database.rawQuery(sql, null);
    }

    /**
     * Without a direction the order is ascending, so this returns the oldest rows of the type
     * first, up to limit rows.
     */
    public Cursor queryFilesByTypeLimit(int fileType, int limit)
    {
        String select = "SELECT " + VoyagerDatabase.DB_FILE_ID + "," +
                VoyagerDatabase.DB_FILES_FILEPATH + "," +
                VoyagerDatabase.DB_FILES_FILENAME;

        String sql = select +
                " FROM " + VoyagerDatabase.DB_TABLE_FILES +
                " WHERE " + VoyagerDatabase.DB_FILES_FILETYPE + "=" + fileType +
                " ORDER BY " + VoyagerDatabase.DB_FILES_TIMESTAMP +
                " LIMIT " + limit;

        return database.rawQuery(sql, null);
    }

    /**
     * Uses the same LIKE prefix match as groupFilesByPath and applies no ordering.
     */
    public Cursor queryFilesByPathPrefix(String filePath)
    {
        String cons = VoyagerDatabase.DB_FILES_FILEPATH + " LIKE ?";
        String cols = VoyagerDatabase.DB_FILE_ID + "," +
                VoyagerDatabase.DB_FILES_FILEPATH + "," +
                VoyagerDatabase.DB_FILES_FILENAME + "," +
                VoyagerDatabase.DB_FILES_MEDIA_URI;

        String sql = "SELECT " + cols +
                " FROM " + VoyagerDatabase.DB_TABLE_FILES +
                " WHERE " + cons;

        return database.rawQuery(sql, new String[]{filePath + "%"});
    }

    /**
     * "photo" selects type 1 and any other value selects types 2 and 3. "left" looks for the
     * closest row strictly earlier than sync_time, sorting newest first; any other direction looks
     * strictly later, sorting oldest first. LIMIT 1 keeps only that neighbour, and sync_time is
     * also handed to the filter clause.
     */
    public Cursor findNeighbourFile(String type, String dir, String filter, long sync_time)
    {
        String cons = "";
        String order = "";
        cons += type.equals("photo") ? VoyagerDatabase.DB_FILES_FILETYPE + "=1 AND " :
                "(" + VoyagerDatabase.DB_FILES_FILETYPE + "=2" +
                        " OR " + VoyagerDatabase.DB_FILES_FILETYPE + "=3) AND ";

        if (dir.equals("left"))
        {
            cons += VoyagerDatabase.DB_FILES_TIMESTAMP + "<" + sync_time + " AND ";
            order = "DESC";
        }
        else
        {
            cons += VoyagerDatabase.DB_FILES_TIMESTAMP + ">" + sync_time + " AND ";
            order = "ASC";
        }

        cons += "(" + buildFilterClause(filter, sync_time) + ")";

        String sql = "SELECT * FROM " + VoyagerDatabase.DB_TABLE_FILES +
                " WHERE " + cons + " ORDER BY " + VoyagerDatabase.DB_FILES_TIMESTAMP +
                " " + order +
                " LIMIT 1 ";

        Cursor cursor = database.rawQuery(sql, null);
        if (cursor != null) cursor.moveToFirst();

        return cursor;
    }

    /**
     * The cursor is positioned on the match, or is empty when no row has this id.
     */
    public Cursor getFileById(long id) // get complete record
    {
        String sql = "SELECT * FROM " + VoyagerDatabase.DB_TABLE_FILES +
                " WHERE " + VoyagerDatabase.DB_FILE_ID + " = " + id;
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor != null) cursor.moveToFirst();

        return cursor;
    }

    /**
     * Changes both values in one update and returns false when no row has that id.
     */
    public boolean updateFileTypeAndPath(long fileId, int fileType, String toPath)
    {
        ContentValues where = new ContentValues();
        where.put(VoyagerDatabase.DB_FILES_FILETYPE, fileType);
        where.put(VoyagerDatabase.DB_FILES_FILEPATH, toPath);
        int ret = database.update(VoyagerDatabase.DB_TABLE_FILES, where, VoyagerDatabase.DB_FILE_ID + "=" + fileId, null);
        return ret > 0;
    }

    /**
     * Updates any table by key column and id. The value is trimmed before it is stored, and only
     * filesCloud updates also refresh lastActivityTime; files rows get no such column.
     */
    public boolean updateStringColumn(String table, String keycol, long id, String col, String value)
    {
        ContentValues where = new ContentValues();
        where.put(col, value.trim());

        if (VoyagerDatabase.DB_TABLE_FILES_CLOUD.equals(table))
        {
            where.put(VoyagerDatabase.DB_CLOUD_LAST_ACTIVITY_TIME, System.currentTimeMillis());
        }

        int ret = database.update(table, where, keycol + "=" + id, null);
        return ret > 0;
    }

    /**
     * Works like updateStringColumn with a numeric value and no trimming; filesCloud updates again
     * also refresh lastActivityTime.
     */
    public boolean updateLongColumn(String table, String keycol, long id, String col, long value)
    {
        ContentValues where = new ContentValues();
        where.put(col, value);

        if (VoyagerDatabase.DB_TABLE_FILES_CLOUD.equals(table))
        {
            where.put(VoyagerDatabase.DB_CLOUD_LAST_ACTIVITY_TIME, System.currentTimeMillis());
        }

        int ret = database.update(table, where, keycol + "=" + id, null);
        return ret > 0;
    }

    /**
     * The copy has to run before the new code is written; in the reverse order both columns would
     * end up holding the new code. The return value reflects only the second statement, so an
     * unknown id gives false.
     */
    public boolean updateUploadCode(long fileId, int code)
    {
        String sql = "UPDATE " + VoyagerDatabase.DB_TABLE_FILES +
                " SET " + VoyagerDatabase.DB_FILES_PREV_UPLOAD_CODE + " = " + VoyagerDatabase.DB_FILES_UPLOAD_CODE +
                " WHERE " + VoyagerDatabase.DB_FILE_ID + " = " + fileId;
        database.execSQL(sql);

        ContentValues where = new ContentValues();
        where.put(VoyagerDatabase.DB_FILES_UPLOAD_CODE, code);
        int ret = database.update(VoyagerDatabase.DB_TABLE_FILES, where, VoyagerDatabase.DB_FILE_ID + "=" + fileId, null);
        return ret > 0;
    }

    /**
     * Checks for any row whose uploadCode is 2, 8 or -1, the same set that queryPendingUploads
     * lists and resetPendingUploads rewrites.
     */
    public boolean hasFailedUploads()
    {
        String sql = "SELECT " + VoyagerDatabase.DB_FILE_ID + " FROM " + VoyagerDatabase.DB_TABLE_FILES +
                "  WHERE " + VoyagerDatabase.DB_FILES_UPLOAD_CODE + "=2" +
                " OR " + VoyagerDatabase.DB_FILES_UPLOAD_CODE + "=8" +
                " OR " + VoyagerDatabase.DB_FILES_UPLOAD_CODE + "=-1";
        Cursor cursor = database.rawQuery(sql, null);

        if (cursor == null) return false;
        if (cursor.getCount() > 0)
        {
            cursor.close();
            return true;
        }
        else
        {
            cursor.close();
            return false;
        }
    }

    /**
     * Lists the rows with code 2, 8 or -1, oldest by timestamp first, with the cursor positioned
     * on the first row or empty.
     */
    public Cursor queryPendingUploads()
    {
        String sql = "SELECT " + VoyagerDatabase.DB_FILE_ID + "," +
                VoyagerDatabase.DB_FILES_FILETYPE + "," +
                VoyagerDatabase.DB_FILES_UPLOAD_DEST + "," +
                VoyagerDatabase.DB_FILES_FILEPATH + "," +
                VoyagerDatabase.DB_FILES_FILENAME +
                " FROM " + VoyagerDatabase.DB_TABLE_FILES +
                " WHERE " + VoyagerDatabase.DB_FILES_UPLOAD_CODE + "=2" +
                " OR " + VoyagerDatabase.DB_FILES_UPLOAD_CODE + "=8" +
                " OR " + VoyagerDatabase.DB_FILES_UPLOAD_CODE + "=-1" +
                " ORDER BY " + VoyagerDatabase.DB_FILES_TIMESTAMP;
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor != null) cursor.moveToFirst();

        return cursor;
    }

    /**
     * The codes are saved into previousUploadCode first because the second statement sets every
     * matching row to 3; run the other way round, the first statement's WHERE would no longer
     * match any of those rows.
     */
    public void resetPendingUploads()
    {
        String builder = "UPDATE " + VoyagerDatabase.DB_TABLE_FILES +
                " SET " + VoyagerDatabase.DB_FILES_PREV_UPLOAD_CODE + " = " + VoyagerDatabase.DB_FILES_UPLOAD_CODE +
                "  WHERE " + VoyagerDatabase.DB_FILES_UPLOAD_CODE + "=2" +
                " OR " + VoyagerDatabase.DB_FILES_UPLOAD_CODE + "=8" +
                " OR " + VoyagerDatabase.DB_FILES_UPLOAD_CODE + "=-1";
        database.execSQL(builder);

        String builder2 = "UPDATE " + VoyagerDatabase.DB_TABLE_FILES +
                " SET " + VoyagerDatabase.DB_FILES_UPLOAD_CODE + "=3" +
                " WHERE " + VoyagerDatabase.DB_FILES_UPLOAD_CODE + "=2" +
                " OR " + VoyagerDatabase.DB_FILES_UPLOAD_CODE + "=8" +
                " OR " + VoyagerDatabase.DB_FILES_UPLOAD_CODE + "=-1";
        database.execSQL(builder2);
    }

    /**
     * Any exception from the delete causes a single retry after 500 ms; an interrupt during the
     * sleep is swallowed and the retry still runs. The linked filesCloud row is left alone and
     * must be removed with deleteCloudFile.
     */
    public boolean deleteFile(long file_id)
    {
        //delete DB entry
        try
        {
            int ret = database.delete(VoyagerDatabase.DB_TABLE_FILES, VoyagerDatabase.DB_FILE_ID + "=" + file_id, null);
            return ret > 0;
        }
        catch (Exception e)
        {
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException ea) { }
            //try again
            try
            {
                int ret = database.delete(VoyagerDatabase.DB_TABLE_FILES, VoyagerDatabase.DB_FILE_ID + "=" + file_id, null);
                return ret > 0;
            }
            catch (Exception eb)
            {
                return false;
            }
        }
    }

    /**
     * Starts from "1", which SQLite treats as true, so an unknown filter name matches every row. A
     * null filter throws a NullPointerException at the first equals call.
     */
    private String buildFilterClause(String filter, long sync_time)
    {
        String cons = "1";
        if (filter.equals("files_nearby"))
        {
            // 10 minutes gives a window of 600,000 ms on each side of sync_time.
            long max_interval = 10L;  // both direction
            String LHS_1 = VoyagerDatabase.DB_FILES_TIMESTAMP + " - 1000*" + VoyagerDatabase.DB_FILES_LENGTH;
            // The row matches when its timestamp minus its length in ms lies strictly within 10
            // minutes of sync_time on either side. Example: sync_time 1,000,000,000 and a row with
            // timestamp 1,000,120,000 and length 60 give 1,000,060,000; that is above sync_time,
            // and minus 600,000 it is below, so the row matches. A value exactly equal to
            // sync_time fails both strict checks.
            cons = "((" + LHS_1 + " < " + sync_time +
                    " AND " + LHS_1 + " + " + max_interval * 60 * 1000L + " > " + sync_time + ")";

            String LHS_2 = VoyagerDatabase.DB_FILES_TIMESTAMP + " - 1000*" + VoyagerDatabase.DB_FILES_LENGTH;
            cons += " OR (" + LHS_2 + " > " + sync_time +
                    " AND " + LHS_2 + " - " + max_interval * 60 * 1000L + " < " + sync_time + "))";
        }
        else if (filter.equals("files_video"))
        {
            cons = "(" + VoyagerDatabase.DB_FILES_FILETYPE + "=2" +
                    " OR " + VoyagerDatabase.DB_FILES_FILETYPE + "=3)";
        }
        else if (filter.equals("files_video_rescue"))
        {
            cons = VoyagerDatabase.DB_FILES_FILETYPE + "=2";
        }
        else if (filter.equals("files_photo"))
        {
            cons = VoyagerDatabase.DB_FILES_FILETYPE + "=1";
        }
        else if (filter.equals("files_bm_video"))
        {
            cons = VoyagerDatabase.DB_FILES_BOOKMARK + "=1 AND (" + VoyagerDatabase.DB_FILES_FILETYPE + "=2" +
                    " OR " + VoyagerDatabase.DB_FILES_FILETYPE + "=3)";
        }
        else if (filter.equals("files_bm_photo"))
        {
            cons = VoyagerDatabase.DB_FILES_BOOKMARK + "=1 AND " + VoyagerDatabase.DB_FILES_FILETYPE + "=1";
        }
        else if (filter.equals("files_bm_all"))
        {
            cons = VoyagerDatabase.DB_FILES_BOOKMARK + "=1";
        }
        else if (filter.equals("files_nobm"))
        {
            cons = VoyagerDatabase.DB_FILES_BOOKMARK + "=0";
        }
        else if (filter.equals("files_gps_all"))
        {
            cons = VoyagerDatabase.DB_FILES_GPS + "=1";
        }
        else if (filter.equals("files_lookup_loc"))
        {
            cons = VoyagerDatabase.DB_FILES_GPS + "=1 AND " + VoyagerDatabase.DB_FILES_LOCATION + "=\"\"";
        }
        else if (filter.equals("files_title"))
        {
            cons = VoyagerDatabase.DB_FILES_TITLE + "!=\"\"";
        }
        else if (filter.equals("files_descr"))
        {
            cons = VoyagerDatabase.DB_FILES_DESCR + "!=\"\"";
        }
        else if (filter.equals("files_upload"))
        {
            // Only rows with upload code 0 match.
            cons = VoyagerDatabase.DB_FILES_UPLOAD_CODE + "=0";
        }
        else if (filter.equals("files_upload_err"))
        {
            // Matches every code except 0, 1 and 2, so rows with 3, 8 or -1 are included.
            cons = VoyagerDatabase.DB_FILES_UPLOAD_CODE + "!=2" +
                    " AND " + VoyagerDatabase.DB_FILES_UPLOAD_CODE + "!=0" +
                    " AND " + VoyagerDatabase.DB_FILES_UPLOAD_CODE + "!=1";
        }

        return cons;
    }

    // Handling files of cloud storage

    public Cursor getCloudFileById(long id)
    {
        String sql = "SELECT * FROM " + VoyagerDatabase.DB_TABLE_FILES_CLOUD +
                " WHERE " + VoyagerDatabase.DB_COL_ID + " = " + id;
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor != null) cursor.moveToFirst();

        return cursor;
    }

    /**
     * Looks up by the files row id. insertCloudFile does not prevent several rows for one file,
     * and without an ORDER BY the cursor's first row is whichever one SQLite returns first.
     */
    public Cursor getCloudFileByFileId(long id)
    {
        String sql = "SELECT * FROM " + VoyagerDatabase.DB_TABLE_FILES_CLOUD +
                " WHERE " + VoyagerDatabase.DB_CLOUD_FILE_ID + " = " + id;
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor != null) cursor.moveToFirst();

        return cursor;
    }

    /**
     * Only fileId, a status code of 1 and the current time are set; the upload id, byte and part
     * counters and next upload time take their column defaults. Returns the new cloud row id, or
     * -1 on failure.
     */
    public long insertCloudFile(long file_id)
    {
        ContentValues where = new ContentValues();

        where.put(VoyagerDatabase.DB_CLOUD_FILE_ID, file_id);
        where.put(VoyagerDatabase.DB_CLOUD_STATUS_CODE, 1);
        where.put(VoyagerDatabase.DB_CLOUD_LAST_ACTIVITY_TIME, System.currentTimeMillis());

        return database.insert(VoyagerDatabase.DB_TABLE_FILES_CLOUD, null, where);
    }

    /**
     * Keyed by the cloud row id, whereas deleteCloudFile is keyed by fileId; progress writes also
     * refresh the activity time.
     */
    public boolean updateCloudUploadProgress(long id, long bytes, int last_part)
    {
        ContentValues where = new ContentValues();

        where.put(VoyagerDatabase.DB_CLOUD_UPLOADVALS_UPLOADED_BYTES, bytes);
        where.put(VoyagerDatabase.DB_CLOUD_UPLOADVALS_UPLOADED_PARTS, last_part);
        where.put(VoyagerDatabase.DB_CLOUD_LAST_ACTIVITY_TIME, System.currentTimeMillis());

        return database.update(VoyagerDatabase.DB_TABLE_FILES_CLOUD, where, VoyagerDatabase.DB_COL_ID + "=" + id, null) > 0;
    }

    /**
     * Removes every cloud row for the given file. Any exception gives false right away, without
     * the retry that deleteFile makes.
     */
    public boolean deleteCloudFile(long file_id)
    {
        //delete DB entry
        try
        {
            return database.delete(VoyagerDatabase.DB_TABLE_FILES_CLOUD,
                    VoyagerDatabase.DB_CLOUD_FILE_ID + "=" + file_id, null) > 0;
        }
        catch (Exception e)
        {
            return false;
        }
    }

}
