/*
 * Keeps the app's storage location and wraps Storage Access Framework calls on it. init stores the
 * application context and resolver, then passes the tree Uri saved under "storage_uri" to
 * setRootUri, where an empty string means no custom storage. setRootUri resolves the Uri to a
 * DocumentFile root and, unless its name already ends with the default folder, moves down into the
 * app data folder. getStorageRoot returns that root or falls back to a plain file at
 * Voyager.cardPath, and LogFileWriter builds on it. ensureFolders creates the subfolders and
 * reports the result in Voyager.storageReady. The DocumentsContract wrappers return null or false
 * when the API level is too low or the call throws.
 */
package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;

import com.taldevio.activities.Voyager;
import com.taldevio.lib.DRApp;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

public class StorageManager {

    private static StorageManager instance = null;
    private ContentResolver resolver;
    private Context context;
    /**
     * True whenever the last setRootUri argument was non-empty, even if resolving it to a folder
     * failed.
     */
    private boolean customStorage = false;
    private Uri rootUri;
    /**
     * May be the app data child folder rather than the tree root itself.
     */
    private DocumentFile rootFolder;

    private StorageManager() {
    }

    public static StorageManager getInstance() {
        if (instance == null) {
            instance = new StorageManager();
        }
        return instance;
    }

    /**
     * Returns null below Lollipop and on any exception, so callers cannot tell an unsupported
     * device from a failed call.
     */
    public Uri createDocument(Uri parentDocumentUri, String mimeType, String displayName) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return null;

        try {
            return DocumentsContract.createDocument(resolver
                    , parentDocumentUri
                    , mimeType
                    , displayName);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns false both below Lollipop and when the provider call throws.
     */
    public boolean deleteDocument(Uri documentUri) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return false;

        try {
            return DocumentsContract.deleteDocument(resolver
                    , documentUri);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Each child is tested for an exact match and then a match without extension before the next
     * child is tried, so listing order decides which child wins when several match.
     */
    public DocumentFile findChild(DocumentFile textFolder, String name) {
        DocumentFile childFiles[] = textFolder.listFiles();
        for (DocumentFile childFile : childFiles) {
            String childName = childFile.getName();
            // Match the full name first, then the name without extension
            if (childName.equals(name)) {
                return childFile;
            }
            String childNameNoExt = MediaFiles.stripExtension(childName);
            if (childNameNoExt.equals(name)) {
                return childFile;
            }
        }
        return null;
    }

    /**
     * Makes sure the Videos, Photos, Tempvideos and Upload folders exist under the root. It stops
     * at the first folder it cannot create or that is not a directory. Voyager.storageReady is
     * set to the outcome: true only when all four are present.
     */
    public boolean ensureFolders() {
        if (rootFolder == null) {
            Voyager.storageReady = false;
            return false;
        }

        // Only this createDirectory call is wrapped in a try; exceptions from the later ones are
        // not caught here and reach the caller.
        if (rootFolder.findFile("Videos") == null) {
            DocumentFile videos;
            try {
                videos = rootFolder.createDirectory("Videos");
            } catch (Exception e) {
                AppUtils.log("createDirectory failed: " + e.getMessage());
                e.printStackTrace();
                Voyager.storageReady = false;
                return false;
            }
            // A non-null result that fails exists() is treated as a failure, the same as a null.
            if (videos == null || !videos.exists()) {
                Voyager.storageReady = false;
                return false;
            }
        }

        if (rootFolder.findFile("Photos") == null) {
            DocumentFile images = rootFolder.createDirectory("Photos");
            if (images == null || !images.exists()) {
                Voyager.storageReady = false;
                return false;
            }
        }

        if (rootFolder.findFile("Tempvideos") == null) {
            DocumentFile images = rootFolder.createDirectory("Tempvideos");
            if (images == null || !images.exists()) {
                Voyager.storageReady = false;
                return false;
            }
        }

        if (rootFolder.findFile("Upload") == null) {
            DocumentFile upload = rootFolder.createDirectory("Upload");
            if (upload == null || !upload.exists()) {
                Voyager.storageReady = false;
                return false;
            }
        }

        Voyager.storageReady = true;
        return true;
    }

    /**
     * Finds or creates the child named DRApp.dataFolderPath(); returns null if folder is null or
     * lookup or creation throws, and createDirectory itself may also return null.
     */
    public DocumentFile getAppFolder(DocumentFile folder) {
        if (folder == null) return null;
        String childName = DRApp.dataFolderPath();
        try {
            DocumentFile appDataFolder = folder.findFile(childName);
            if (appDataFolder == null) {
                appDataFolder = folder.createDirectory(childName);
            }
            return appDataFolder;
        } catch (Exception e) {
            AppUtils.log("getAppDefaultFolder exception: " + e.getMessage());
        }
        return null;
    }

    /**
     * When custom storage is set but the root is null, this logs and falls back to the card path.
     * Since fromFile always builds an object, the result is never null.
     */
    public DocumentFile getStorageRoot() {
        if (customStorage) {
            if (getRootFolder() != null) {
                return getRootFolder();
            }
            AppUtils.log("getRoot returned null");
        }

        return DocumentFile.fromFile(new File(Voyager.cardPath));
    }

    public Bitmap getThumbnail(Uri documentUri) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return null;

        // A 96 by 96 size hint; the null last argument means the call cannot be cancelled.
        Point size = new Point(96, 96);
        try {
            return DocumentsContract.getDocumentThumbnail(resolver,
                    documentUri,
                    size,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public DocumentFile getRootFolder() {
        return rootFolder;
    }

    public Uri getRootUri() {
        return rootUri;
    }

    /**
     * Must run before a non-empty setRootUri or any wrapper call, since those use context and
     * resolver. Keeping the application context means the singleton holds no Activity.
     */
    public void init(Context appContext) {
        this.context = appContext.getApplicationContext();
        this.resolver = context.getContentResolver();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        // The empty default means that without a saved choice customStorage is false.
        setRootUri(prefs.getString("storage_uri", ""));
    }

    public Uri moveDocument(Uri sourceDocumentUri,
                            Uri sourceParentDocumentUri,
                            Uri targetParentDocumentUri) {

        // moveDocument needs Android N, unlike the other wrappers, which need Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return null;

        try {
            return DocumentsContract.moveDocument(resolver,
                    sourceDocumentUri,
                    sourceParentDocumentUri,
                    targetParentDocumentUri);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean isCustomStorage() {
        return customStorage;
    }

    /**
     * uri must not be null; an empty string clears all three fields.
     */
    public void setRootUri(String uri) {
        if (uri.equals("")) {
            customStorage = false;
            rootUri = null;
            rootFolder = null;
        } else {
            customStorage = true;
            rootUri = Uri.parse(uri);
            // fromTreeUri can return null; rootFolder is then null while customStorage stays true,
            // so getStorageRoot falls back to the card path.
            rootFolder = DocumentFile.fromTreeUri(context, rootUri);
            if (rootFolder != null && !MediaFiles.endsWithDefaultFolder(rootFolder.getName())) {
                // Can set rootFolder to null when getAppFolder fails.
                rootFolder = getAppFolder(rootFolder);
            }
            AppUtils.log("rootDocumentUri: " + uri);
        }
    }
}
