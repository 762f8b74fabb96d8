/*
 * Receives the tracking websocket's events for SocketClient and builds the JSON messages the
 * client sends. Each text message is parsed for its type, stored as the client's current type, and
 * dispatched. connected gets the latest 10 photos or videos depending on the client's initial
 * type, s_ping gets a pong, and the get-all types get full listings. s_photo_capture broadcasts a
 * start-photo action, and s_photo_upload looks the named file up and starts an upload service for
 * it. Closing and failure events are acted on only when they come from the client's current
 * socket. Outgoing messages are JSON objects holding type, a stored token and extra fields, with
 * file listings drawn from the app database.
 */
package app.socket;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.taldevio.activities.Voyager;
import com.taldevio.lib.DRApp;
import com.taldevio.receivers.BackgroundReceiver;
import com.taldevio.services.UploadService;

import okio.ByteString;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import app.util.VoyagerDatabase;
import app.util.FormatUtils;
import app.util.GeoUtils;
import app.util.AppUtils;
import app.util.UploadHelper;

public class SocketListener extends WebSocketListener {

    private VoyagerDatabase database;
    private SharedPreferences preferences;
    /**
     * fileId and filePath are scratch results of loadFileDetails. The s_photo_upload branch resets
     * them before each lookup so that a failed lookup leaves 0 and "".
     */
    private long fileId;
    private String filePath;

    public SocketListener() {
        database = VoyagerDatabase.getInstance(DRApp.appContext());
        preferences = PreferenceManager.getDefaultSharedPreferences(DRApp.appContext());
    }

    /**
     * Fills fileId and filePath from the first database row for the name. If the name is not
     * found, or the lookup throws a NullPointerException, both fields are left untouched.
     */
    private void loadFileDetails(final String fileName) {
        Cursor cursor = null;
        try {
            cursor = database.findFileByName(fileName);
        } catch (NullPointerException npe) {
            AppUtils.log("null pointer: " + npe.getMessage());
        }
        if (cursor == null || cursor.getCount() == 0) {
            AppUtils.log("file not found for details: " + fileName);
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        fileId = cursor.getInt(cursor.getColumnIndex("fileId"));

        String rawPath = cursor.getString(cursor.getColumnIndex("filePath"));
        // Joins the stored directory and the name. For example, directory "/sdcard/DCIM" and name
        // "a.jpg" give "/sdcard/DCIM/a.jpg".
        filePath = rawPath + "/" + fileName;
        cursor.close();
    }

    /**
     * Returns "" when the text is not JSON or has no "name" key, because getString throws
     * JSONException for a missing key.
     */
    private String parseName(String data) {
        String parsed = "";
        try {
            JSONObject jObj = new JSONObject(data);
            parsed = jObj.getString("name");
        } catch (JSONException e) {
            AppUtils.logDebug("socket listener bad JSON: " + data);
        }
        return parsed;
    }

    /**
     * Returns "" on bad JSON or a missing "type" key, so such messages end in the invalid-type
     * branch of onMessage.
     */
    private String parseType(String data) {
        String parsed = "";
        try {
            JSONObject jObj = new JSONObject(data);
            parsed = jObj.getString("type");
        } catch (JSONException e) {
            AppUtils.logDebug("socket listener bad JSON: " + data);
        }
        return parsed;
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        AppUtils.logDebug("---WS Closing : " + code + " / " + reason);
        // A socket that was already replaced or closed no longer speaks for the client.
        if (webSocket != SocketClient.getInstance().getSocket()) return;
        // A non-manual disconnect leaves reconnection to later connect or failure handling, and
        // the server's close does not block it.
        SocketClient.getInstance().disconnect(false);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        AppUtils.logDebug("---WS Error : " + t.getMessage());
        // Same identity check as onClosing, so a failure on a discarded socket does not trigger a
        // reconnect.
        if (webSocket != SocketClient.getInstance().getSocket()) return;
        SocketClient.getInstance().onWebsocketFailed();
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        AppUtils.logDebug("---WS Receiving bytes : " + bytes.hex());
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        AppUtils.logDebug("---WS Receiving : " + text);

        String messageType = parseType(text);
        AppUtils.logDebug("socket received " + messageType);

        // The type is recorded before dispatch, including "" and unrecognised types.
        SocketClient.getInstance().setCurrentType(messageType);
        String actionStr = "";

        if (messageType.equals("connected")) {
            String message;
            // The initial type decides whether the first listing after connecting covers photos or
            // videos. Any value other than s_photo_init selects videos.
            if (SocketClient.getInstance().getInitialType().equals("s_photo_init")) {
                actionStr = "a_photo_latest";
                message = buildListMessage(actionStr, "photos", 10);
                AppUtils.logDebug("socket sending a_photo_latest");
            } else {
                actionStr = "a_video_latest";
                message = buildListMessage(actionStr, "videos", 10);
                AppUtils.logDebug("socket sending a_video_latest");
            }
            SocketClient.getInstance().sendOnSocket(message);
        } else if (messageType.equals("s_ping")) {
            SocketClient.getInstance().sendPong();
        } else if (messageType.equals("s_photo_get_all")) {
            AppUtils.logDebug("socket sending a_photo_all");
            actionStr = "a_photo_all";
            // These branches pass -1 as the count to queryRecentFiles, where the connected branch
            // passes 10.
            SocketClient.getInstance().sendOnSocket(buildListMessage(actionStr, "photos", -1));
        } else if (messageType.equals("s_video_get_all")) {
            AppUtils.logDebug("socket sending a_video_all");
            actionStr = "a_video_all";
            SocketClient.getInstance().sendOnSocket(buildListMessage(actionStr, "videos", -1));
        } else if (messageType.equals("s_photo_capture")) {
            Intent photoIntent = new Intent(DRApp.appContext(), BackgroundReceiver.class);
            photoIntent.setAction("com.taldevio.background.START_PHOTO");
            DRApp.appContext().sendBroadcast(photoIntent);
        } else if (messageType.equals("s_photo_upload")) {
            String photoFile = parseName(text);
            // Reset before the lookup so that values from an earlier upload request cannot satisfy
            // the check below.
            fileId = 0;
            filePath = "";
            loadFileDetails(photoFile);
            // Requires both a positive id and a non-empty path. The name is queued in the client's
            // pending list before the upload service starts.
            if (fileId > 0 && !TextUtils.isEmpty(filePath)) {
                AppUtils.logDebug("file found: " + fileId + ", " + filePath);
                SocketClient.getInstance().addPendingType(photoFile);
                Intent uploadPhotoFile = UploadService.createUploadIntent(DRApp.appContext(), fileId, filePath, "", false, 0, "remote_manager", "tracking");
                DRApp.appContext().startService(uploadPhotoFile);
            } else {
                AppUtils.logDebug("file not found: " + photoFile);
            }
        } else {
            AppUtils.logDebug("socket listener invalid type: " + messageType);
        }
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        AppUtils.logDebug("---WS Open ");
        // Confirms the open flag that connect already set optimistically.
        SocketClient.getInstance().markOpen();
        // Only a photo-initialised session sends a_join on open. Other sessions send nothing until
        // the server's connected message.
        if (SocketClient.getInstance().getInitialType().equals("s_photo_init")) {
            SocketClient.getInstance().sendJoin();
        }
    }

    public String buildJoinMessage() {
        Map<String, Object> mächädö = new HashMap<>();
        // The join payload carries only the roaming flag besides type and token.
        mächädö.put("roaming", UploadHelper.isRoaming());
        return buildMessage("a_join", mächädö);
    }

    public JSONArray fetchFilesJson(String type, int numberOfLatestFiles) {
        JSONArray files = new JSONArray();
        // Any type other than "photos" queries non-photo files.
        boolean photoType = type.equals("photos");
        Cursor cFiles = database.queryRecentFiles(photoType, true, numberOfLatestFiles);
        // A null cursor yields an empty array, so callers always get an array.
        if (cFiles == null) {
            AppUtils.logDebug("socket listener fetchFilesOfType returned null");
            return files;
        }
        try {
            if (cFiles.moveToFirst()) {
                do {
                    JSONObject fileDetails = new JSONObject();
                    String filename = cFiles.getString(cFiles.getColumnIndex("fileName"));
                    fileDetails.put("name", filename);
                    long fileSize = cFiles.getLong(cFiles.getColumnIndex("size"));
                    // Converts bytes to megabytes. For example, 5,242,880 bytes gives 5.0 before
                    // rounding by round2.
                    double fileSizeMega = fileSize / (1024.0 * 1024.0);
                    fileDetails.put("size", FormatUtils.round2(fileSizeMega));
                    int gpsValue = cFiles.getInt(cFiles.getColumnIndex("gps"));
                    // The stored integer is exposed as a boolean: 1 gives true, and any other
                    // value gives false.
                    fileDetails.put("gps", gpsValue == 1);
                    int fileType = cFiles.getInt(cFiles.getColumnIndex("fileType"));
                    // fileType 2 adds a protected flag. Other types omit the key instead of
                    // writing false.
                    if (fileType == 2) {
                        fileDetails.put("protected", true);
                    }
                    // everything but photos carries duration and speed
                    if (fileType != 1) {
                        int length = cFiles.getInt(cFiles.getColumnIndex("length"));
                        fileDetails.put("duration", length);
                        String speedSeq = cFiles.getString(cFiles.getColumnIndex("speedSeq"));
                        fileDetails.put("avg_speed", GeoUtils.averageWithZeros(speedSeq));
                    }
                    files.put(fileDetails);
                } while (cFiles.moveToNext());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        cFiles.close();

        return files;
    }

    public String buildListMessage(final String type, final String listField, int numberOfLatestFiles) {
        Map<String, Object> mächädö = new HashMap<>();
        JSONArray fileArray = fetchFilesJson(listField, numberOfLatestFiles);
        mächädö.put(listField, fileArray);
        // The message type chooses the totals. Photo actions count fileType 1, while video actions
        // count fileType 4 and also add the total duration. Any other type gets only the list. For
        // example, ("a_photo_latest", "photos", 10) yields type, token, photos, total_nr and
        // total_size.
        if (type.equals("a_photo_latest") || type.equals("a_photo_all")) {
            mächädö.put("total_nr", database.countFilesByType(1));
            Object sumFileSize = database.sumFileSizeInUnits(Voyager.cardPath, 1, "MB");
            mächädö.put("total_size", sumFileSize);
        } else if (type.equals("a_video_latest") || type.equals("a_video_all")) {
            mächädö.put("total_nr", database.countFilesByType(4));
            Object sumFileSize = database.sumFileSizeInUnits(Voyager.cardPath, 4, "MB");
            mächädö.put("total_size", sumFileSize);
            Object sumFileLength = database.sumLengthByPathAndType(Voyager.cardPath, 4);
            mächädö.put("total_duration", sumFileLength);
        }
        return buildMessage(type, mächädö);
    }

    public String buildMessage(String type, Map<String, Object> müçkö) {
        JSONObject mainObject = new JSONObject();
        try {
            mainObject.put("type", type);
            // A missing token preference gives "", so the key is still present.
            mainObject.put("token", preferences.getString("tracking_fb_token", ""));
            if (müçkö != null) {
                // Extra entries are put after type and token, so a map key named "type" or "token"
                // replaces those values.
                for (Map.Entry<String, Object> entry : müçkö.entrySet()) {
                    mainObject.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // On a JSONException, the fields put before the failure are still returned.
        return mainObject.toString();
    }
}
