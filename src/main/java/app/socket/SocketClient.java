/*
 * Keeps a single, lazily created websocket connection to a tracking server and sends JSON action
 * messages over it. The same SocketListener instance both receives the socket's events and builds
 * every outgoing message. connect opens a socket only when UploadHelper reports the device online
 * and no socket is flagged open. disconnect closes it and records whether the close was manual,
 * and onWebsocketFailed reconnects unless it was. The listener reads and writes currentType and
 * initialType, and queues file names in pendingTypes.
 */
package app.socket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.json.JSONArray;

import app.util.AppUtils;
import app.util.UploadHelper;

public class SocketClient {

    /**
     * Created on the first getInstance call and reused for the rest of the process.
     */
    private static SocketClient instance;

    /**
     * Serves as the websocket listener passed to newWebSocket and as the builder of outgoing
     * messages.
     */
    private SocketListener messageBuilder;
    private List<String> pendingTypes = new ArrayList<String>();
    /**
     * Set by disconnect(true) and reset by every connect call. While it is true, onWebsocketFailed
     * does not reconnect.
     */
    private boolean manualClose = false;
    /**
     * Set as soon as newWebSocket returns, before the handshake completes, so a second connect
     * call does not open a parallel socket. markOpen sets it again from onOpen, while disconnect
     * and onWebsocketFailed clear it.
     */
    private boolean socketOpen = false;
    private String currentType;
    private String initialType;

    private WebSocket socket;
    private OkHttpClient client;

    private SocketClient() {
        // 5 second timeout
        client = new OkHttpClient.Builder()
                .readTimeout(5L, TimeUnit.SECONDS)
                .build();
        messageBuilder = new SocketListener();
    }

    public static SocketClient getInstance() {
        if (instance == null) {
            instance = new SocketClient();
        }
        return instance;
    }

    public void addPendingType(String value) {
        if (!pendingTypes.contains(value)) {
            pendingTypes.add(value);
        }
    }

    public void connect() {
        manualClose = false;
        if (UploadHelper.isOnline(false)) {
            if (isOpen()) {
                AppUtils.logDebug("socketClient connection already open");
            } else {
                AppUtils.logDebug("socketClient: opening connection...");
                Request request = new Request.Builder()
                        .url("wss://tracking.dashcam.example:9998")
                        .build();
                // OkHttp connects asynchronously. Open, message, closing and failure events arrive
                // later on messageBuilder.
                socket = client.newWebSocket(request, messageBuilder);
                socketOpen = true;
            }
        } else {
            AppUtils.logDebug("socketClient: not online to open");
        }
    }

    /**
     * Clearing socketOpen before the null check lets a later connect open a fresh socket even when
     * none exists.
     */
    public void disconnect(final boolean manual) {
        manualClose = manual;
        socketOpen = false;
        if (socket == null) return;
        // Code 1000 is the normal-closure status. close returns false when the socket is already
        // closing or closed.
        boolean disc = socket.close(1000, "Normal disconnect");
        if (disc) {
            AppUtils.logDebug("socketClient: successfully closed");
        } else {
            AppUtils.logDebug("socketClient: could not disconnect, may be already closed");
        }
        // Dropping the reference makes the listener ignore any further events from this socket,
        // because it compares each event's socket with getSocket.
        socket = null;
    }

    public String getCurrentType() {
        return currentType;
    }

    public String getInitialType() {
        return initialType;
    }

    public WebSocket getSocket() {
        return socket;
    }

    public boolean isOpen() {
        return socketOpen;
    }

    public void markOpen() {
        socketOpen = true;
    }

    public boolean removePendingType(String value) {
        // Returns true only when the value was present and removed, so callers can tell whether it
        // had been queued.
        if (pendingTypes.contains(value)) {
            pendingTypes.remove(value);
            return true;
        }
        return false;
    }

    public void sendJoin() {
        AppUtils.logDebug("socket sending a_join");
        sendOnSocket(messageBuilder.buildJoinMessage());
    }

    public void sendPong() {
        AppUtils.logDebug("socket sending a_pong");
        // A null map yields a message carrying only type and token.
        sendOnSocket(messageBuilder.buildMessage("a_pong", null));
    }

    public void sendOnSocket(final String message) {
        if (socket == null) {
            AppUtils.logDebug("socketClient: sendOnSocket null");
        } else {
            // the message carries the tracking token, so its content is not logged
            AppUtils.logDebug("---socketClient: sending message");
            socket.send(message);
        }
    }

    public void sendPhotoCaptured() {
        AppUtils.logDebug("socket sending a_photo_captured");
        // Lists only the single most recent photo.
        sendOnSocket(messageBuilder.buildListMessage("a_photo_captured", "photos", 1));
    }

    public void sendPhotoUploadResult(boolean success, boolean user_interrupted) {
        String actionStr = "";
        if (success) {
            actionStr = "a_photo_uploaded";
        } else {
            actionStr = "a_photo_upload_failed";
        }
        AppUtils.logDebug("socket sending " + actionStr);
        // Carries the latest photo's details plus the interruption flag. The action name alone
        // distinguishes success from failure.
        Map<String, Object> müçkö = new HashMap<>();
        JSONArray photo = messageBuilder.fetchFilesJson("photos", 1);
        müçkö.put("photos", photo);
        müçkö.put("user_interrupted", user_interrupted);
        sendOnSocket(messageBuilder.buildMessage(actionStr, müçkö));
    }

    public void setCurrentType(String type) {
        AppUtils.logDebug("socketClient setCurrentType " + type);
        this.currentType = type;
    }

    public void setInitialType(String type) {
        AppUtils.logDebug("socketClient setInitialType " + type);
        this.initialType = type;
    }

    public void onWebsocketFailed() {
        AppUtils.logDebug("socketClient: websocketFailed");
        socketOpen = false;
        if (!manualClose) {
            // connect checks connectivity again. If the device is offline, nothing is opened and
            // this method schedules no later retry.
            connect();
        }
    }
}
