/*
 * Appends text to one log file in the storage root that StorageManager supplies. init runs only
 * when Voyager.defaultLogging is "file" or "both". It reuses an existing file under one of four
 * names, or creates one and writes a header of device build properties, and stores the file's Uri.
 * Each log call then opens that Uri in append mode, writes, flushes and closes, so no descriptor
 * stays open between calls. Until init has set the Uri, log writes nothing.
 */
package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.taldevio.activities.Voyager;
import com.taldevio.lib.DRApp;

import androidx.documentfile.provider.DocumentFile;

import java.io.FileOutputStream;
import java.io.IOException;

public class LogFileWriter {

    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static LogFileWriter instance = null;
    /**
     * Holds the stream for the descriptor currently open; init and log close it before they
     * return, so write has an effect only inside those calls.
     */
    private FileOutputStream stream;
    private ContentResolver resolver;
    /**
     * Target of every log call; it stays null until init finds or creates a file.
     */
    private Uri fileUri;

    private LogFileWriter() {
    }

    public static LogFileWriter getInstance() {
        if (instance == null) {
            instance = new LogFileWriter();

        }
        return instance;
    }

    /**
     * Base file name chosen from DRApp.appType; for example 7 gives "SiyataDvrLog", and any value
     * other than 3, 6 or 7 falls to the default name.
     */
    private String getLogName() {
        switch (DRApp.appType) {
            case 3:
                return "NavitrexLog";

            case 7:
                return "SiyataDvrLog";

            case 6:
                return "FleetupLog";

            default:
                return "TaldeVioLog";
        }
    }

    /**
     * Encodes with the platform default charset; does nothing when no stream is open.
     */
    private void write(String content) throws IOException {
        if (stream != null) {
            stream.write(content.getBytes());
        }
    }

    public void init(Context context) {

        this.resolver = context.getContentResolver();

        // In any other logging mode init leaves fileUri untouched, so on a first call log stays a
        // no-op.
        if (Voyager.defaultLogging.equals("file") || Voyager.defaultLogging.equals("both")) {
            DocumentFile root = StorageManager.getInstance().getStorageRoot();
            String logName = getLogName();

            // Tries the bare name, then ".txt", ".bin" and ".txt.bin", and the first match wins,
            // so an existing log is appended to rather than replaced.
            DocumentFile logFile = root.findFile(logName);

            if (logFile == null) {
                logFile = root.findFile(logName + ".txt");
            }

            if (logFile == null) {
                logFile = root.findFile(logName + ".bin");
            }

            if (logFile == null) {
                logFile = root.findFile(logName + ".txt.bin");
            }

            if (logFile == null) {
                // Create new file.
                ParcelFileDescriptor pfd = null;
                try {
                    // Depending on the provider, the stored name may gain an extension for
                    // "text/plain", which the ".txt" lookup above allows for.
                    logFile = root.createFile("text/plain", logName);
                    if (logFile != null)
                        fileUri = logFile.getUri();
                    if (fileUri != null) {
                        // Mode "wa" opens for writing in append mode, so bytes go after anything
                        // already in the file.
                        pfd = resolver.openFileDescriptor(fileUri, "wa");
                        stream = new FileOutputStream(pfd.getFileDescriptor());
                        // The header is written only when the file is newly created; a reused file
                        // gets none.
                        write("\n b_version_sdk: " + Build.VERSION.SDK_INT);
                        write("\n b_version_codename: " + Build.VERSION.CODENAME);
                        write("\n b_version_incremental: " + Build.VERSION.INCREMENTAL);
                        write("\n b_version_release: " + Build.VERSION.RELEASE);
                        write("\n b_board: " + Build.BOARD);
                        write("\n b_brand: " + Build.BRAND);
                        write("\n b_cpu_abi: " + Build.CPU_ABI);
                        write("\n b_device: " + Build.DEVICE);
                        write("\n b_display: " + Build.DISPLAY);
                        write("\n b_fingerprint: " + Build.FINGERPRINT);
                        write("\n b_host: " + Build.HOST);
                        write("\n b_id: " + Build.ID);
                        write("\n b_manufacturer: " + Build.MANUFACTURER);
                        write("\n b_model: " + Build.MODEL);
                        write("\n b_product: " + Build.PRODUCT);
                        write("\n b_tags: " + Build.TAGS);
                        write("\n b_time: " + Build.TIME);
                        write("\n b_type: " + Build.TYPE);
                        write("\n b_user: " + Build.USER);
                        write("\n app_version: " + DRApp.appPackageName() +" " + DRApp.appVersionName());
                        if (stream != null) {
                            stream.flush();
                        }
                    }
                } catch (Exception e) {
                    // The message is prefixed with an empty string here, as in log.
                    Log.i("DRV", "" + e.getMessage());
                    e.printStackTrace();
                } finally {
                    // Runs on success and on failure, closing the descriptor and then the stream,
                    // so the stream field afterwards refers to a closed stream.
                    if (pfd != null) {
                        try {
                            pfd.close();
                        } catch (IOException ignored) {
                            // ignore exception
                        }
                    }

                    try {
                        if (stream != null) {
                            stream.close();
                        }
                    } catch (IOException ignored) {
                        // Ignore
                    }

                }
            }

            // Covers both a found and a newly created file; if createFile returned null, fileUri
            // keeps its earlier value.
            if (logFile != null)
                fileUri = logFile.getUri();
        }
    }

    /**
     * Appends str exactly as given, with no newline or timestamp added, so callers must supply
     * their own separators.
     */
    public void log(String str) {
        if (fileUri != null) {
            // Serializes callers on this instance, since each call replaces the shared stream
            // field before writing through it.
            synchronized (this) {
                ParcelFileDescriptor pfd = null;

                try {
                    pfd = resolver.openFileDescriptor(fileUri, "wa");
                    stream = new FileOutputStream(pfd.getFileDescriptor());
                    write(str);
                    if (stream != null) {
                        stream.flush();
                    }
                } catch (Exception e) {
                    // Failures go to logcat under tag "DRV" and are swallowed, so that string is
                    // lost.
                    Log.i("DRV", "" + e.getMessage());
                    e.printStackTrace();
                } finally {
                    if (pfd != null) {
                        try {
                            pfd.close();
                        } catch (IOException ignored) {
                            // ignore exception
                        }
                    }
                    try {
                        if (stream != null) {
                            stream.close();
                        }
                    } catch (IOException ignored) {
                        // Ignore
                    }
                }
            }
        }
    }
}
