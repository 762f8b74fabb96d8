/*
 * Writes an SRT subtitle file on a thread that starts inside the constructor, with one one-second
 * cue per sample. Speeds, altitudes, latitudes, longitudes and headings arrive as
 * semicolon-separated strings indexed by sample. run opens the output, writes the cues, closes it
 * and then records the subtitle's URI in the files table where one is available. The useMediaStore
 * flag, taken from the storage manager's custom-storage setting, picks a DocumentFile stream or a
 * FileWriter in each helper.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import com.taldevio.activities.Voyager;

import app.ads3.ResourceIds;
import app.util.AppUtils;
import app.util.FormatUtils;
import app.util.GeoUtils;
import app.util.MediaFiles;
import app.util.StorageManager;
import app.util.VoyagerDatabase;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SubtitleWriter extends Thread {
    private final Context context;
    private final long fileId;
    private final String latitudes;
    private final String longitudes;
    private final String headings;
    private final String speeds;
    private final String altitudes;
    private final int count;
    private final boolean moveToVideos;
    /**
     * Not final: publishToMediaStore swaps in the renamed path when the FileWriter branch is used.
     */
    private String filePath;
    /**
     * Name part of filePath. It is used as the document name, as the name in the Videos folder,
     * and as the source of the start time.
     */
    private String baseName;
    private FileWriter writer;
    private OutputStream outputStream;
    /**
     * Set only on the document branch. When non-null, publishToMediaStore stores it directly
     * instead of scanning the file.
     */
    private Uri srtUri;
    private boolean useMediaStore;

    public SubtitleWriter(Context context,
                          String filePath,
                          long fileId,
                          int count,
                          String speeds,
                          String altitudes,
                          String latitudes,
                          String longitudes,
                          String headings,
                          boolean moveToVideos) {
        this.context = context;
        this.filePath = filePath;
        this.fileId = fileId;
        this.count = count;
        this.speeds = speeds;
        this.altitudes = altitudes;
        this.latitudes = latitudes;
        this.longitudes = longitudes;
        this.headings = headings;
        this.moveToVideos = moveToVideos;
        baseName = MediaFiles.baseName(filePath);
        useMediaStore = StorageManager.getInstance().isCustomStorage();
        // The thread starts here, so every field must be assigned before this line.
        start();
    }

    /**
     * Flushes and closes whichever output openWriter created. A null output, as when the folder
     * was not found, is skipped.
     */
    private void closeWriter() throws IOException {
        AppUtils.log("closing srt file: " + filePath);
        if (useMediaStore) {
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
        } else {
            if (writer != null) {
                writer.flush();
                writer.close();
            }
        }
    }

    /**
     * With moveToVideos set, the file is renamed into the Videos folder under its base name. An
     * empty result from renameFile keeps the old location and URI.
     */
    private void publishToMediaStore() {
        if (moveToVideos) {
            String dest = MediaFiles.getVideosPath() + baseName;

            String newUri = MediaFiles.renameFile(filePath, dest, srtUri, "Videos", false);

            if (!newUri.equals("")) {
                if (useMediaStore) {
                    srtUri = Uri.parse(newUri);
                } else {
                    this.filePath = newUri;
                }
            }
        }

        final VoyagerDatabase db = VoyagerDatabase.getInstance(context);
        if (srtUri != null) {
            db.updateStringColumn("files", "fileId", fileId, "srtUri", srtUri.toString());
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                MediaScannerConnection.scanFile(context, new String[]{filePath}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                if (uri != null) {
                                    db.updateStringColumn("files", "fileId", fileId, "srtUri", uri.toString());
                                }
                            }
                        }
                );
            } catch (Exception e) {
                AppUtils.log("scanFile exception: " + e.getMessage());
            }
        }
    }

    /**
     * On the document branch, the file is created in the folder under the storage root that shares
     * the name of the video's parent folder. If that folder or document cannot be made,
     * outputStream stays null and every write is dropped.
     */
    private void openWriter() throws IOException {
        AppUtils.log("opening srt file: " + filePath);
        if (useMediaStore) {
            String parentName = MediaFiles.getParentName(filePath);
            androidx.documentfile.provider.DocumentFile dstDir = StorageManager.getInstance().getRootFolder().findFile(parentName);
            if (dstDir != null) {
                srtUri = StorageManager.getInstance().createDocument(dstDir.getUri(), "application/octet-stream", baseName);
                if (srtUri != null) {
                    outputStream = context.getContentResolver().openOutputStream(srtUri);
                }
            }
        } else {
            // false truncates any existing file instead of appending to it.
            writer = new FileWriter(filePath, false);
        }
    }

    private void writeText(String text) throws IOException {
        if (useMediaStore) {
            if (outputStream != null) {
                // getBytes encodes with the platform default charset.
                outputStream.write(text.getBytes());
            }
        } else {
            if (writer != null) {
                writer.write(text);
            }
        }
    }

    @Override
    public void run() {
        String subs, watermark;
        double speedDbl;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        String unit = sharedPref.getString("unit", Voyager.defaultUnit);

        // split drops trailing empty strings, so these arrays can be shorter than count. Each
        // index is therefore checked against its array length before use.
        String[] splitSpeeds = speeds.split(";");
        String[] splitAltitudes = altitudes.split(";");
        String[] splitLatitudes = latitudes.split(";");
        String[] splitLongitudes = longitudes.split(";");
        String[] splitHeadings = headings.split(";");
        // The start time comes from the file name. Each cue adds one second before formatting, so
        // cue 1 shows the start plus one second.
        Calendar videoCal = AppUtils.parseCalendar(baseName);
        String dateFormat = sharedPref.getString("date_format", Voyager.defaultDateFormat) + " HH:mm:ss";
        DateFormat df = new SimpleDateFormat(dateFormat, Locale.US);

        try {
            openWriter();
            // the watermark keeps its last value until a non-empty signature replaces it
            watermark = "";

            // Cue f is numbered f + 1 and spans f to f + 1 seconds. For example, f = 0 gives cue 1
            // from formatSrtTimestamp(0) to formatSrtTimestamp(1).
            for (int f = 0; f < count; f++) {
                String videoTimeText = FormatUtils.formatSrtTimestamp(f);
                writeText("\n" + (f + 1) + "\n" + videoTimeText + " --> " + FormatUtils.formatSrtTimestamp(f + 1));
                videoCal.add(Calendar.SECOND, 1);
                String currentDate = df.format(videoCal.getTime());
                String heading = "---";
                // The heading stays --- when the sample is missing or does not parse; -1 marks a
                // parse failure.
                if (splitHeadings.length > f) {
                    int headingDegrees = FormatUtils.parseIntOr(splitHeadings[f], -1);
                    if (headingDegrees != -1)
                        heading = GeoUtils.windDirection(headingDegrees);
                }

                String gpsMethod = sharedPref.getString("gps_method", Voyager.defaultGpsMethod);
                // The two-line telemetry layout needs more than one speed entry and a GPS method
                // other than off. Otherwise only the date, heading and signature are written.
                if (splitSpeeds.length > 1 && !"off".equals(gpsMethod)
                ) {

                    String speed = "---";
                    // A dash marks a missing speed sample, which is shown as ---.
                    if (splitSpeeds.length > f && !splitSpeeds[f].equals("-")
                    ) {
                        // Unit m writes speeds as stored. Any other unit converts them, for
                        // example 100 becomes round(62.137) = 62. A non-integer value leaves ---.
                        if (unit.equals("m"))
                            speed = splitSpeeds[f];
                        else {
                            try {
                                // km/h to mph
                                speedDbl = 0.621371192 * Integer.parseInt(splitSpeeds[f]);
                                speed = "" + Math.round(speedDbl);
                            } catch (NumberFormatException nfe) {
                            }
                        }
                    }

                    if (unit.equals("m"))
                        speed += " km/h";
                    else
                        speed += " mph";

                    String altitude = "---";
                    if (splitAltitudes.length > f && !splitAltitudes[f].equals("-")) {
                        try {
                            // metres to feet or yards
                            if (unit.equals("ft")) {
                                speedDbl = 3.28 * Integer.parseInt(splitAltitudes[f]);
                                altitude = "" + Math.round(speedDbl);
                            } else if (unit.equals("yd")) {
                                speedDbl = 1.0936 * Integer.parseInt(splitAltitudes[f]);
                                altitude = "" + Math.round(speedDbl);
                            } else
                                altitude = splitAltitudes[f];
                        } catch (NumberFormatException nfe) {
                        }
                    }
                    altitude += " " + unit;

                    String latitude = "-";
                    // A value of "0" is treated as no fix and shown as -.
                    if (splitLatitudes.length > f && !splitLatitudes[f].equals("0"))
                        latitude = splitLatitudes[f];

                    String longitude = "-";
                    if (splitLongitudes.length > f && !splitLongitudes[f].equals("0"))
                        longitude = splitLongitudes[f];

                    subs = speed + "   " + currentDate + "   " + altitude + "   " + heading;
                    // pad the latitude so the second line is as wide as the first
                    int latLonPad = subs.length() - ("lat: " + latitude).length();
                    latitude = "lat: " + latitude;
                    longitude = "lon: " + longitude;
                    // %-Ns left-justifies the latitude in N columns. For example, a 40-character
                    // first line with "lat: 51.5000" (12 characters) gives N = 28, and a
                    // 12-character longitude then ends the line at 40.
                    String latLong = String.format(Locale.US, "%1$-" + latLonPad + "s", latitude) + longitude;
                    String signature = sharedPref.getString("ovrl_subtitles_signature", context.getString(ResourceIds.defaultSubtitlesSignature));

                    // A non-blank signature is right-aligned to the first line's width. For a
                    // 40-character line, a 10-character signature follows 30 spaces.
                    if (signature.trim().length() > 0)
                        watermark = "\n" + String.format(Locale.US, "%" + subs.length() + "s", signature);
                    subs += "\n" + latLong + watermark;
                } else {
                    String signature = sharedPref.getString("ovrl_subtitles_signature", context.getString(ResourceIds.defaultSubtitlesSignature));

                    if (signature.trim().length() > 0)
                        watermark = "\n" + signature;

                    subs = currentDate + "   " + heading + watermark;
                }
                writeText("\n" + subs + "\n");
            }

            closeWriter();
            publishToMediaStore();
        } catch (Exception e) {
            AppUtils.log("file exception - could not create srt file: " + filePath);
        }
    }
}
