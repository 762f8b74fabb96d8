/*
 * Handles recorded media files in either of two storage modes that StorageManager selects: plain
 * filesystem paths, or document URIs under a chosen root ("custom storage"). Database records from
 * VoyagerDatabase supply each file's folder, name, mediaUri and srtUri. Delete and move operations
 * act on the main file and on its sibling .srt subtitle and .jpg thumbnail, whose names come from
 * swapping the extension, and then remove or update the record. Moving follows moveRecordedFile to
 * rescueFile to renameFile: renameFile tries File.renameTo first and falls back to a document move
 * or copy. The remaining helpers build names and paths, measure space and produce share links.
 */
package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.system.Os;
import android.system.StructStatVfs;
import android.text.TextUtils;

import com.taldevio.activities.Voyager;
import com.taldevio.lib.DRApp;
import com.taldevio.services.UploadService;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import app.ads3.ResourceIds;
import app.storage.LocationLookupThread;
import dialogs.ConfirmDialog;
import ui.MediaIndexer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MediaFiles {
    /**
     * Copies doc's bytes to toUri in 4 KB chunks through the app content resolver. It returns true
     * only after the loop, the flush and both closes complete; any exception is logged and the
     * result is false.
     */
    public static boolean copyDocument(DocumentFile doc, Uri toUri) {
        boolean result = false;
        ContentResolver resolver = DRApp.appContext().getContentResolver();

        try {
            InputStream is = new BufferedInputStream(resolver.openInputStream(doc.getUri()));
            OutputStream os = new BufferedOutputStream(resolver.openOutputStream(toUri));

            AppUtils.log("copyDocumentFile started from " + doc.getUri().toString());

            byte[] buf = new byte[4096];
            int bytesRead;
            while ((bytesRead = is.read(buf)) != -1) {
                os.write(buf, 0, bytesRead);
            }

            os.flush();

            is.close();
            os.close();

            result = true;

            AppUtils.log("copyDocumentFile finished to: " + toUri.toString());
        } catch (Exception e) {
            AppUtils.log("copyDocumentFile exception: " + e.getMessage());
            e.printStackTrace();
        }
        
        return result;
    }

    /**
     * Looks up the record and deletes its media file. For any extension other than "jpg" it also
     * deletes the .srt and .jpg siblings. It then removes the file and cloud rows and, outside
     * custom storage, the media store entries. The return value reflects only the main file's
     * deletion.
     */
    public static boolean deleteRecordAndFiles(long recordId, Context context) {
        VoyagerDatabase db = VoyagerDatabase.getInstance(context);
        boolean deleted = false;

        Cursor c = db.getFileById(recordId);

        if (c != null && c.getCount() != 0) {
            String path;
            String mediaUri;
            String srtUri;
            try {
                int columnIndex = c.getColumnIndex("filePath");
                path = c.getString(columnIndex);

                columnIndex = c.getColumnIndex("fileName");
                // The full path is the folder, a slash and the name, e.g. "/sd/Videos" and "a.mp4"
                // give "/sd/Videos/a.mp4".
                path += "/" + c.getString(columnIndex);

                columnIndex = c.getColumnIndex("mediaUri");
                mediaUri = c.getString(columnIndex);
                
                columnIndex = c.getColumnIndex("srtUri");
                srtUri = c.getString(columnIndex);
                
                c.close();
            } catch (IllegalStateException e) {
                AppUtils.log("deleteFile IllegalStateException: " + e.getMessage());
                return false;
            }

            try {
                deleted = deleteFile(path, mediaUri);
                if (deleted) {
                    AppUtils.log("file deleted: " + recordId + ", " + path);
                } else {
                    AppUtils.log("file NOT deleted: " + recordId + ", " + path);
                }

                // The extension is whatever follows the last dot, and the check is case-sensitive:
                // "JPG" or "mp4" both count as video here.
                String extension = getExtension(path);
                boolean isVideo = !extension.equals("jpg");
                if (isVideo) {
                    deleteFile(path.replace("." + extension, ".srt"), srtUri);
                    // The thumbnail URI comes from mediaUri by the same extension swap. When
                    // mediaUri is null an empty string is passed, which deleteFile treats as
                    // nothing to delete under custom storage.
                    deleteFile(path.replace("." + extension, ".jpg"), mediaUri != null ? mediaUri.replace("." + extension, ".jpg") : "");
                }
            } catch (SecurityException e) {
                AppUtils.log("deleteFile SecurityException: " + e.getMessage());
            } catch (Exception e) {
                AppUtils.log("deleteFile Exception: " + e.getMessage());
            }

            // These run even when deleting the file failed or threw, so the record can disappear
            // while the file remains.
            db.deleteFile(recordId);
            db.deleteCloudFile(recordId);
            
            StorageManager sm = StorageManager.getInstance();
            // In file-path mode the media store rows behind mediaUri and srtUri are also deleted,
            // so the gallery stops listing them; errors are only printed.
            if (!sm.isCustomStorage()) {
                try {
                    if (mediaUri != null && !mediaUri.isEmpty()) {
                        context.getContentResolver().delete(Uri.parse(mediaUri), null, null);
                    }
                    if (srtUri != null && !srtUri.isEmpty()) {
                        context.getContentResolver().delete(Uri.parse(srtUri), null, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            AppUtils.log("DB record not found for ID: " + recordId);

            if (c != null) {
                c.close();
            }
        }

        return deleted;
    }

    /**
     * Deletes one item in the form the active mode uses: the document URI under custom storage,
     * the path otherwise. The other argument is ignored. A null or empty argument for the active
     * mode returns false without an attempt.
     */
    public static boolean deleteFile(String path, String storageUri) {
        boolean result = false;
        StorageManager sm = StorageManager.getInstance();
        if (sm.isCustomStorage()) {
            if (storageUri != null && !storageUri.isEmpty()) {
                result = sm.deleteDocument(Uri.parse(storageUri));
            }
        } else {
            if (path != null && !path.isEmpty()) {
                File f = new File(path);
                result = f.delete();
            }
        }
        
        return result;
    }

    public static boolean endsWithDefaultFolder(String path) {
        if (path == null) {
            AppUtils.log("endsWithDefaultFolder null");
            return false;
        }
        // Null gives false after logging; otherwise it is a plain suffix test against
        // DRApp.dataFolderPath().
        return path.endsWith(DRApp.dataFolderPath());
    }

    /**
     * Probes writability by creating a "dummy" subfolder under absolutePath and removing it again.
     * From API 29 on it returns false without touching the disk, and a SecurityException also
     * yields false.
     */
    public static boolean isFolderWritable(String absolutePath) {
        if (Build.VERSION.SDK_INT >= 29) {
            return false;
        }

        String tempDir = "dummy";
        File tempFile = new File(absolutePath, tempDir);

        try {
            tempFile.mkdirs();
            if (tempFile.exists()) {
                tempFile.delete();
                return true;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Stops at the first folder that cannot be created. Voyager.storageReady is set true only
     * when all four folders exist.
     */
    public static boolean ensureFolders(String absolutePath) {
        // Under custom storage, folder creation is handed to StorageManager and
        // Voyager.storageReady is not changed.
        StorageManager sm = StorageManager.getInstance();
        if (sm.isCustomStorage()) {
            return sm.ensureFolders();
        }

        File folder = new File(absolutePath, "Videos");
        // The mkdirs result is ignored and exists() is the test, so a folder that already existed
        // passes.
        folder.mkdirs();
        if (!folder.exists()) {
            Voyager.storageReady = false;
            return false;
        }

        folder = new File(absolutePath, "Photos");
        folder.mkdirs();
        if (!folder.exists()) {
            Voyager.storageReady = false;
            return false;
        }

        folder = new File(absolutePath, "Tempvideos");
        folder.mkdirs();
        if (!folder.exists()) {
            Voyager.storageReady = false;
            return false;
        }

        folder = new File(absolutePath, "Upload");
        folder.mkdirs();
        if (!folder.exists()) {
            Voyager.storageReady = false;
            return false;
        }

        Voyager.storageReady = true;

        return true;
    }

    public static String buildNameWithLocation(int autoId, double latitude, double longitude) {
        // Local time as 14 digits (yyyyMMddHHmmss), with Locale.US keeping the digits ASCII. The
        // result looks like "<14 digits>_<lat>_<lon>_7" for autoId 7.
        String baseName = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        String[] latLong = GeoUtils.formatLatLon(latitude, longitude);

        return baseName + "_" + latLong[0] + "_" + latLong[1] + "_" + autoId;
    }

    public static String buildTimestampName(int autoId) {
        String baseName = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        return baseName + "_" + autoId;
    }

    /**
     * Reads the whole document into one in-memory array through the app content resolver, 4 KB per
     * read, so memory use grows with the file size.
     */
    public static byte[] readDocumentBytes(DocumentFile file) throws IOException {
        ContentResolver resolver = DRApp.appContext().getContentResolver();
        InputStream is = new BufferedInputStream(resolver.openInputStream(file.getUri()));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        byte[] buf = new byte[4096];
        int bytesRead;
        while ((bytesRead = is.read(buf)) != -1) {
            bos.write(buf, 0, bytesRead);
        }
        
        return bos.toByteArray();
    }

    /**
     * Returns free space in whole MB. File.getUsableSpace is tried first. A result of 0, whether
     * from an exception or from a path Java cannot see, triggers a second lookup: fstatvfs on the
     * custom-storage root when one is set, else StatFs on path. That lookup yields -1 when it
     * throws or gets no descriptor.
     */
    public static int getUsableSpaceMb(String path) {
        int freeMb = 0;
        try {
            // Integer division drops partial megabytes, e.g. 1,572,864,000 bytes gives 1500.
            // Anything under 1 MB reads as 0 and so also falls through to the second lookup.
            freeMb = (int) (new File(path).getUsableSpace() / 1024 / 1024);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (freeMb == 0) {
            ParcelFileDescriptor pfd = null;
            try {
                Uri rootUri = StorageManager.getInstance().getRootUri();
                if (rootUri != null) {
                    pfd = DRApp.appContext().getContentResolver().openFileDescriptor(rootUri, "r");
                    if (pfd != null) {
                        FileDescriptor fd = pfd.getFileDescriptor();
                        if (fd != null) {
                            StructStatVfs stats = Os.fstatvfs(fd);
                            // f_bavail is the count of blocks available to unprivileged callers;
                            // multiplied by the block size f_bsize it gives bytes.
                            freeMb = (int) (stats.f_bavail * stats.f_bsize / 1024 / 1024);
                        } else {
                            freeMb = -1;
                        }
                    } else {
                        freeMb = -1;
                    }
                } else {
                    StatFs sf = new StatFs(path);
                    freeMb = (int) (sf.getAvailableBlocksLong() * sf.getBlockSizeLong() / 1024 / 1024);
                }
            } catch (Exception e) {
                freeMb = -1;
            } finally {
                if (pfd != null) {
                    try {
                        pfd.close();
                    } catch (IOException ie) { }
                }
            }
        }
        return freeMb;
    }

    /**
     * Uses the same two-stage lookup as getUsableSpaceMb, but for total capacity, with 1022976 as
     * the starting value. The second lookup runs only while the result still equals that value.
     * That value is also returned when the second lookup throws or gets no descriptor.
     */
    public static int getTotalSpaceMb(String path) {
        int totalMb = 1022976;
        try {
            totalMb = (int) (new File(path).getTotalSpace() / 1024 / 1024);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (totalMb == 1022976) {
            ParcelFileDescriptor pfd = null;
            try {
                Uri rootUri = StorageManager.getInstance().getRootUri();
                if (rootUri != null) {
                    pfd = DRApp.appContext().getContentResolver().openFileDescriptor(rootUri, "r");
                    if (pfd != null) {
                        FileDescriptor fd = pfd.getFileDescriptor();
                        if (fd != null) {
                            StructStatVfs stats = Os.fstatvfs(fd);
                            totalMb = (int) (stats.f_blocks * stats.f_bsize / 1024 / 1024);
                        }
                    }
                } else {
                    StatFs sf = new StatFs(path);
                    totalMb = (int) (sf.getBlockCountLong() * sf.getBlockSizeLong() / 1024 / 1024);
                }
            } catch (Exception e) {
                return 1022976;
            } finally {
                if (pfd != null) {
                    try {
                        pfd.close();
                    } catch (IOException ie) {}
                }
            }
        }
        return totalMb;
    }

    /**
     * Returns the text after the last dot, e.g. "a.b/c.mp4" gives "mp4". With no dot, lastIndexOf
     * gives -1, so the whole string comes back, e.g. "clip" gives "clip".
     */
    public static String getExtension(String fileName) {
        int length = fileName.length();
        return fileName.substring(fileName.lastIndexOf(".") + 1, length);
    }

    /**
     * File(URI) accepts only absolute file: URIs and throws IllegalArgumentException for others,
     * such as content URIs.
     */
    public static File toFile(DocumentFile documentFile) throws URISyntaxException {
        URI uri = new URI(documentFile.getUri().toString());
        return new File(uri);
    }

    /**
     * Returns everything after the last slash, e.g. "/sd/Videos/a.mp4" gives "a.mp4"; with no
     * slash it returns the whole string.
     */
    public static String baseName(String fileName) {
        int length = fileName.length();
        return fileName.substring(fileName.lastIndexOf("/") + 1, length);
    }

    /**
     * Returns the size in bytes from the document URI under custom storage, or from path
     * otherwise. It returns 0 when the argument for the active mode is missing, and File.length
     * also gives 0 for a file that does not exist.
     */
    public static long getFileSize(String path, Uri storageUri) {
        long size = 0;
        StorageManager sm = StorageManager.getInstance();
        if (sm.isCustomStorage()) {
            if (storageUri == null) {
                return 0;
            }

            DocumentFile f = DocumentFile.fromSingleUri(DRApp.appContext(), storageUri);
            if (f != null) {
                size = f.length();
            }
        } else {
            if (path != null && !path.isEmpty()) {
                size = new File(path).length();
            }
        }
        
        return size;
    }

    /**
     * The link that share and open-with hand on: mediaUri where custom storage or the media scan
     * gave one, else a FileProvider content link to the file at path. The intent gets read
     * permission for it.
     */
    public static Uri shareLink(Context context, Intent intent, String mediaUri, String path) {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!TextUtils.isEmpty(mediaUri)) {
            return Uri.parse(mediaUri);
        }
        // The authority is the package name plus ".fileprovider", so it must match a FileProvider
        // registered under that authority and covering the folder of path.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
    }

    public static String stripExtension(String path) {
        // Drops the last dot and everything after it, e.g. "/sd/a.mp4" gives "/sd/a". With no dot,
        // lastIndexOf gives -1 and substring throws StringIndexOutOfBoundsException.
        return path.substring(0, path.lastIndexOf("."));
    }

    /**
     * Finds a filesystem path for a content URI by opening a descriptor and reading its
     * /proc/self/fd link. The result is either an absolute path outside /proc and /fd, or null on
     * any failure or other link text.
     */
    public static String resolveRealPath(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        String realPath = null;
        ParcelFileDescriptor pfd = null;
        try {
            pfd = resolver.openFileDescriptor(uri, "r");
            // Resolve the file behind the opened descriptor through procfs
            realPath = Os.readlink(new File("/proc/self/fd/" + pfd.getFd()).getAbsolutePath());
            if (TextUtils.isEmpty(realPath) || realPath.charAt(0) != '/') {
                realPath = null;
            }
            if (realPath != null && (realPath.startsWith("/proc/") || realPath.startsWith("/fd/"))) {
                realPath = null;
            }
        } catch (Exception e) {
            realPath = null;
        } finally {
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException e) {}
            }
        }
        return realPath;
    }

    public static String getParentName(String rawPath) {
        // Returns the name of the directory holding rawPath, e.g. "/sd/Videos/a.mp4" gives
        // "Videos". A path without a slash throws.
        return baseName(rawPath.substring(0, rawPath.lastIndexOf("/")));
    }

    /**
     * Maps a folder name to a record type code. Exact names are checked first: "Photos" 1,
     * "Videos" 2, "Tempvideos" 3. Then substrings: "_Photos" 1, "_Videos" 2, anything else 3. For
     * example, "X_Photos" gives 1 and "Upload" gives 3.
     */
    public static int folderType(String srcFolderPath) {
        if (srcFolderPath.equals("Photos")) {
            return 1;
        } else if (srcFolderPath.equals("Videos")) {
            return 2;
        } else if (srcFolderPath.equals("Tempvideos")) {
            return 3;
        } else if (srcFolderPath.contains("_Photos")) {
            return 1;
        } else if (srcFolderPath.contains("_Videos")) {
            return 2;
        } else {
            return 3;
        }
    }

    public static String getVideosPath() {
        return Voyager.cardPath + "/Videos/";
    }

    /**
     * Advances c by one row and moves that row's file into destFolderPath through rescueFile. Each
     * call consumes the next row and returns silently when none is left. A failed move shows an
     * error dialog and leaves the record's type and path unchanged, but the upload step below
     * still runs.
     */
    public static void handleLastFile(Cursor c, String destFolderPath, boolean offline, Context context) {
        if (!c.moveToNext()) {
            return;
        }

        VoyagerDatabase db = VoyagerDatabase.getInstance(context);
        try {
            long dbId = c.getLong(c.getColumnIndex("fileId"));
            long size = c.getLong(c.getColumnIndex("size"));
            String path = c.getString(c.getColumnIndex("filePath"));
            String fileName = c.getString(c.getColumnIndex("fileName"));
            int uploadCode = c.getInt(c.getColumnIndex("uploadCode"));
            String newPath = destFolderPath + "/" + fileName;

            AppUtils.log("handleLastFile23: " + newPath + ", " + offline);

            boolean renameResult = rescueFile(dbId, path + "/" + fileName, newPath, "Videos", fileName, context);
            if (!renameResult) {
                new ConfirmDialog(context, true).show(ResourceIds.errorTitle, ResourceIds.errorMessage, ResourceIds.errorButton, -1, -1);
            } else {
                // The record is switched to type 2 at the destination folder only after the move
                // succeeded.
                db.updateFileTypeAndPath(dbId, 2, destFolderPath);
                AppUtils.notifyDro(destFolderPath, fileName, context);
            }

            // Upload is reconsidered only for rows whose uploadCode is 1, and only when offline is
            // true. An eligibility result of 2 starts UploadService; any other result is stored on
            // the record.
            if (uploadCode == 1) {
                if (offline) {
                    uploadCode = UploadHelper.checkUploadEligibility(2, fileName, size, 101010, true, context);
                    if (uploadCode == 2) {
                        // The upload points at the new location when the move worked, otherwise at
                        // the original one.
                        Intent it = UploadService.createUploadIntent(context, dbId, renameResult ? newPath : path + "/" + fileName, "", false, 0, "auto", "");
                        context.startService(it);
                    } else {
                        db.updateUploadCode(dbId, uploadCode);
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.log("handleLastFile23 exception: " + e.getMessage());
        }
    }

    /**
     * Moves srcPath to dstPath and returns the resulting location. That is dstPath when
     * File.renameTo works, the new document URI string when the document fallback works, and ""
     * otherwise. The fallback runs only under custom storage, and only when the root folder
     * contains targetFolderName. MediaIndexer runs on a new thread only when scanfile is true.
     */
    public static String renameFile(String srcPath, String dstPath, Uri srcUri, String targetFolderName, boolean scanfile) {
        AppUtils.log("renameFile: " + srcPath + " -> " + dstPath);

        String extension = getExtension(srcPath);
        // The thumbnail name given to the indexer is the destination base name with the source
        // extension swapped for .jpg, e.g. "b.mp4" becomes "b.jpg".
        String thumbName = baseName(dstPath).replace("." + extension, ".jpg");

        File src = new File(srcPath);
        File dst = new File(dstPath);

        boolean result = false;
        try {
            // A false result from renameTo, such as across filesystems or under scoped storage,
            // sends control to the document fallback below.
            result = src.renameTo(dst);
        } catch (Exception e) {
            AppUtils.log("renameFile exception: " + e.getMessage());
            e.printStackTrace();
            result = false;
        }

        if (result) {
            if (scanfile) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        MediaIndexer.indexFile(dstPath, "Videos", thumbName);
                    }
                }).start();
            }

            return dstPath;
        }

        StorageManager sm = StorageManager.getInstance();
        if (sm.isCustomStorage()) {
            AppUtils.log("documentFile move: " + srcUri.toString() + " -> " + targetFolderName);

            DocumentFile srcDocument = DocumentFile.fromSingleUri(DRApp.appContext(), srcUri);

            final DocumentFile dstDocumentFolder = StorageManager.getInstance().getRootFolder();
            if (dstDocumentFolder != null) {
                DocumentFile dstDocument = dstDocumentFolder.findFile(targetFolderName);
                if (dstDocument != null) {
                    // From API 24 the provider's move call is used, which needs the source's
                    // parent document, looked up by name directly under the root. Below API 24 the
                    // bytes are copied into a new document and the source is deleted afterwards.
                    if (Build.VERSION.SDK_INT >= 24) {
                        DocumentFile parentDocument = dstDocumentFolder.findFile(getParentName(srcPath));
                        if (parentDocument != null) {
                            Uri uri = StorageManager.getInstance().moveDocument(srcUri, parentDocument.getUri(), dstDocument.getUri());
                            if (uri != null) {
                                if (scanfile) {
                                    final Uri uriFinal = uri;
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            MediaIndexer.indexFile(uriFinal.toString(), "Videos", thumbName);
                                        }
                                    }).start();
                                }

                                return uri.toString();
                            }
                        }
                    } else {
                        final DocumentFile srcDocumentFinal = srcDocument;
                        String dstName = srcDocument.getType();
                        String dstType = srcDocument.getName();
                        final Uri uri = StorageManager.getInstance().createDocument(dstDocument.getUri(), dstName, dstType);
                        // Below API 24 the new URI is returned as soon as the copy thread starts.
                        // The copy may still be running when the caller stores or uses that
                        // location.
                        if (uri != null) {
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (copyDocument(srcDocumentFinal, uri)) {
                                        // The source is removed only after copyDocument reports a
                                        // complete copy.
                                        StorageManager.getInstance().deleteDocument(srcUri);

                                        if (scanfile) {
                                            MediaIndexer.indexFile(uri.toString(), "Videos", thumbName);
                                        }
                                    } else {
                                        if (scanfile) {
                                            // The worker thread has no Looper, so one is prepared
                                            // here to post the error dialog. Looper.loop then
                                            // keeps this thread running its message queue.
                                            Looper.prepare();
                                            new Handler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    new ConfirmDialog(DRApp.appContext(), true).show(ResourceIds.errorTitle, ResourceIds.errorMessage, ResourceIds.errorButton, -1, -1);
                                                }
                                            });
                                            Looper.loop();
                                        }
                                    }
                                }
                            });
                            thread.start();

                            return uri.toString();
                        }
                    }
                }
            }
        }

        // The empty string is the failure signal that callers compare against.
        return "";
    }

    /**
     * Moves a record's file to newPath together with its .srt sibling, then stores the new URIs.
     * It returns false when the record is missing or the cursor fails. The subtitle move is best
     * effort: only the main file's move decides the result. After a successful move, Videos may
     * start a location lookup, and other folders lose their .jpg thumbnail.
     */
    public static boolean rescueFile(long id, String path, String newPath, String folderName, String fileName, final Context context) {
        AppUtils.log("rescueFile: " + path + " -> " + folderName);

        String extension = getExtension(path);

        VoyagerDatabase db = VoyagerDatabase.getInstance(context);
        Cursor c = db.getFileById(id);

        if (c.getCount() == 0) {
            return false;
        }

        String mediaUri;
        String srtUri;
        try {
            int columnIndex = c.getColumnIndex("mediaUri");
            mediaUri = c.getString(columnIndex);

            columnIndex = c.getColumnIndex("srtUri");
            srtUri = c.getString(columnIndex);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        } finally {
            c.close();
        }

        // String.replace swaps every occurrence of the dotted extension, e.g. "/t/a.mp4" becomes
        // "/t/a.srt".
        String srtPath = path.replace("." + extension, ".srt");
        
        StorageManager sm = StorageManager.getInstance();
        // Existence is checked in the active mode: the srtUri document under custom storage, or
        // the plain file otherwise.
        DocumentFile df = sm.isCustomStorage() ? DocumentFile.fromSingleUri(DRApp.appContext(), Uri.parse(srtUri)) : DocumentFile.fromFile(new File(srtPath));
        if (df.exists()) {
            boolean shouldScanFile = false;
            String renamedFilePath = renameFile(srtPath, newPath.replace("." + extension, ".srt"), srtUri != null ? Uri.parse(srtUri) : null, folderName, shouldScanFile);

            if (!renamedFilePath.equals("")) {    // rename succeeded
                if (sm.isCustomStorage()) {
                    // Under custom storage renameFile returns the new document URI, which is
                    // stored directly. On file paths below API 29 the media scanner supplies the
                    // URI later, through the listener.
                    db.updateStringColumn("files", "fileId", id, "srtUri", renamedFilePath);
                } else {
                    if (Build.VERSION.SDK_INT < 29) {
                        try {
                            String[] paths = new String[]{renamedFilePath};
                            MediaScannerConnection.OnScanCompletedListener listener = new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String path, Uri uri) {
                                        if (uri != null) {
                                            db.updateStringColumn("files", "fileId", id, "srtUri", uri.toString());
                                        }
                                    }
                            };
                            // The listener fires only after the scan finishes, so the srtUri
                            // update can land after rescueFile has returned.
                            MediaScannerConnection.scanFile(context, paths, null, listener);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // Only the exact name "Videos" counts as video. That also decides whether renameFile
        // indexes the moved file.
        boolean isVideo = folderName.equals("Videos");

        String renamedFilePath = renameFile(path, newPath, mediaUri != null ? Uri.parse(mediaUri) : null, folderName, isVideo);
        
        if (!renamedFilePath.equals("")) {
            AppUtils.log("rename successful");

            if (sm.isCustomStorage()) {
                AppUtils.log("updating mediaUri in DB to " + renamedFilePath);

                // For file paths below API 29, mediaUri is instead updated when the scan
                // completes, and only if the scanner returns a non-null URI.
                db.updateStringColumn("files", "fileId", id, "mediaUri", renamedFilePath);
            } else {
                if (Build.VERSION.SDK_INT < 29) {
                    try {
                        AppUtils.log("scanFile for " + renamedFilePath);

                        String[] paths = new String[]{renamedFilePath};
                        MediaScannerConnection.OnScanCompletedListener listener = new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    if (uri == null) {
                                        AppUtils.log("scanFile completed with a null uri");
                                    } else {
                                        AppUtils.log("scanFile completed, updating mediaUri in DB to " + uri.toString());

                                        db.updateStringColumn("files", "fileId", id, "mediaUri", uri.toString());
                                    }
                                }
                            };
                        MediaScannerConnection.scanFile(context, paths, null, listener);
                    } catch (Exception e) {
                        AppUtils.log("mediaUri exception: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }

            if (isVideo) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // Location lookup depends on the "location" preference, which defaults to
                // Voyager.defaultLocation, and on UploadHelper.isOnline(true).
                boolean geocode = prefs.getBoolean("location", Voyager.defaultLocation);
                if (geocode) {
                    final long fId = id;
                    final String filePath = newPath;
                    final String fName = fileName;
                    boolean isOnline = UploadHelper.isOnline(true);
                    if (isOnline) {
                        new LocationLookupThread(context, fId, filePath, fName);
                    }
                }
            } else {
                // For non-video folders the thumbnail beside the old location is deleted, with
                // both its path and its URI formed by swapping the extension for .jpg.
                String thumbPath = path.replace("." + extension, ".jpg");
                String thumbMediaUri = mediaUri.replace("." + extension, ".jpg");

                deleteFile(thumbPath, thumbMediaUri);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves a finished recording to destFolderPath through rescueFile, marks the record as type 2
     * there and calls notifyDro. On failure it shows an error dialog and returns the old full
     * path; on success it returns the new full path. Depending on preferences, it may also move up
     * to two later files of the same set.
     */
    public static String moveRecordedFile(long id, String destFolderPath, boolean offline, Context context) {
        VoyagerDatabase db = VoyagerDatabase.getInstance(context);

        Cursor c = db.getFileById(id);

        if (c == null || c.getCount() == 0) {
            AppUtils.log("DB record not found for ID: " + id);

            if (c != null) {
                c.close();
            }

            return "";
        }

        // setNr selects the set whose last videos handleLastFile may move along with this one.
        int setNr = c.getInt(c.getColumnIndex("setNr"));
        String fileName = c.getString(c.getColumnIndex("fileName"));
        String path = c.getString(c.getColumnIndex("filePath"));
        path += "/" + fileName;

        c.close();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String newPath = destFolderPath + "/" + fileName;

        boolean result1 = rescueFile(id, path, newPath, "Videos", fileName, context);
        if (!result1) {
            new ConfirmDialog(context, true).show(ResourceIds.errorTitle, ResourceIds.errorMessage, ResourceIds.errorButton, -1, -1);
            return path;
        }

        // path now names the new location, and this is the value returned.
        path = destFolderPath + "/" + fileName;
        
        db.updateFileTypeAndPath(id, 2, destFolderPath);

        AppUtils.notifyDro(destFolderPath, fileName, context);

        boolean rescueFile = false;
        String videoFileRescue = prefs.getString("video_file_rescue", Voyager.defVideoFileRescue);
        String videoFileUpload = prefs.getString("video_file_upload", Voyager.defaultVideoFileUpload);

        // "last_file_2" moves one extra file and "last_file_3" two, taken in the row order of the
        // cursor from queryLastVideosOfSet.
        if (videoFileRescue.equals("last_file_2") || videoFileRescue.equals("last_file_3")) {
            rescueFile = true;
        }

        // With only the "rescued" upload setting, the set cursor is opened and closed but nothing
        // moves, because both target strings stay empty.
        if (rescueFile || videoFileUpload.equals("rescued")) {
            Cursor cSet = db.queryLastVideosOfSet(setNr);

            String firstPath = rescueFile ? destFolderPath : "";
            if (!firstPath.equals("")) {
                handleLastFile(cSet, firstPath, offline, context);
            }

            String secondPath = videoFileRescue.equals("last_file_3") ? destFolderPath : "";
            if (!secondPath.equals("")) {
                // Each handleLastFile call advances the shared cursor, so this second call handles
                // the row after the one the first call took.
                handleLastFile(cSet, secondPath, offline, context);
            }

            if (cSet != null) {
                cSet.close();
            }
        }

        return path;
    }
}
