package ui;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Size;

import androidx.documentfile.provider.DocumentFile;

import com.taldevio.lib.DRApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import app.util.AppUtils;
import app.util.StorageManager;

/**
 * Thumbnails and sampling of the recorded media: a video's thumbnail is a JPEG with the video's
 * base name beside it (or in its storage folder), a photo's comes from the media store or the
 * storage provider.
 */
public class MediaIndexer {

    private static final int THUMB_SIZE = 96;

    /**
     * Writes the thumbnail of a video that was just moved (a file path, or a document URI on
     * custom storage) as thumbName beside it, and adds the video to the media index.
     */
    public static void indexFile(String pathOrUri, String folderName, String thumbName) {
        Context context = DRApp.appContext();
        boolean isDocument = pathOrUri.startsWith("content:");
        Bitmap frame = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (isDocument)
                retriever.setDataSource(context, Uri.parse(pathOrUri));
            else
                retriever.setDataSource(pathOrUri);
            frame = retriever.getFrameAtTime();
        } catch (Exception e) {
            AppUtils.log("indexFile exception: " + e.getMessage());
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }

        OutputStream out = null;
        try {
            if (frame != null) {
                Bitmap thumb = ThumbnailUtils.extractThumbnail(frame, THUMB_SIZE, THUMB_SIZE);
                if (isDocument) {
                    StorageManager sm = StorageManager.getInstance();
                    DocumentFile folder = sm.getRootFolder() == null ? null : sm.getRootFolder().findFile(folderName);
                    Uri thumbUri = folder == null ? null : sm.createDocument(folder.getUri(), "image/jpeg", thumbName);
                    if (thumbUri != null)
                        out = context.getContentResolver().openOutputStream(thumbUri);
                } else
                    out = new FileOutputStream(new File(new File(pathOrUri).getParentFile(), thumbName));
                if (out != null)
                    thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        } catch (Exception e) {
            AppUtils.log("indexFile thumbnail exception: " + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }

        if (!isDocument)
            MediaScannerConnection.scanFile(context, new String[]{pathOrUri}, null, null);
    }

    /**
     * Returns the thumbnail at thumbPath when that file exists, else the one the storage provider
     * or the media store has for mediaUri; null when there is none.
     */
    public static Bitmap loadThumbnail(Context context, String mediaUri, String thumbPath) {
        if (thumbPath != null && thumbPath.length() > 0 && new File(thumbPath).exists())
            return BitmapFactory.decodeFile(thumbPath);
        if (mediaUri == null || mediaUri.length() == 0)
            return null;
        Uri uri = Uri.parse(mediaUri);
        if (StorageManager.getInstance().isCustomStorage())
            return StorageManager.getInstance().getThumbnail(uri);
        try {
            if (Build.VERSION.SDK_INT >= 29)
                return context.getContentResolver().loadThumbnail(uri, new Size(THUMB_SIZE, THUMB_SIZE), null);
            long id = ContentUris.parseId(uri);
            if (mediaUri.contains("/video/"))
                return MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id,
                        MediaStore.Video.Thumbnails.MICRO_KIND, null);
            return MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id,
                    MediaStore.Images.Thumbnails.MICRO_KIND, null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The largest power of two that keeps the decoded image at least as large as the requested
     * size on both sides; 1 when the request is empty or not smaller than the image.
     */
    public static int calculateSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0)
            return sampleSize;
        while (width / (sampleSize * 2) >= reqWidth && height / (sampleSize * 2) >= reqHeight)
            sampleSize *= 2;
        return sampleSize;
    }

    /** Returns the bitmap turned clockwise by the given degrees; 0 returns it unchanged. */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (degrees == 0)
            return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
