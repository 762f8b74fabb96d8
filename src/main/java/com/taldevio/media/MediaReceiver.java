/*
 * Responds to storage media broadcasts by calling CacheService and related static members after a
 * scan of the external storage root, after a single-file scan, and on eject.
 */
package com.taldevio.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class MediaReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Uri url = intent.getData();
        Log.i("MediaReceiver", "Got intent with action " + action);
        if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
            File ecard = Environment.getExternalStorageDirectory();
            // Only a finished scan whose data path equals the path of the external storage
            // directory triggers the two calls.
            if (ecard.getPath().equals(url.getPath())) {
                CacheService.a();
                CacheService.a(context, true);
            }
        } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            // Nothing to do when media is mounted.
        } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)) {
            au mediaItem = bu.a(context.getContentResolver(),
                    url);
            // When CacheService.a returns false for the scanned item, the no-argument
            // CacheService.a() runs.
            if (!CacheService.a(mediaItem))
                CacheService.a();
        } else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
            an.b.c();
            an.c.c();
            CacheService.a.c();
            CacheService.b_3.c();
            CacheService.c_3.b();
        }
    }
}
