package app.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.taldevio.activities.Voyager;
import com.taldevio.services.UploadService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.WebSocket;
import okio.ByteString;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.util.VoyagerDatabase;

/** The tracking server's messages as the socket listener acts on them. */
@RunWith(RobolectricTestRunner.class)
public class SocketListenerTest {

    /** Records what the client sends instead of a network socket. */
    static class SentMessages implements WebSocket {
        final List<JSONObject> sent = new ArrayList<>();
        boolean closed;

        @Override public Request request() { return null; }
        @Override public long queueSize() { return 0; }
        @Override public boolean send(String text) {
            try {
                sent.add(new JSONObject(text));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return true;
        }
        @Override public boolean send(ByteString bytes) { return false; }
        @Override public boolean close(int code, String reason) { closed = true; return true; }
        @Override public void cancel() { }
    }

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (Class<?> c : new Class<?>[]{VoyagerDatabase.class, SocketClient.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @Test
    // a comma for the decimal point
    @Config(qualifiers = "de")
    public void trackingMessagesAreActedOn() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("tracking_fb_token", "tok").commit();
        Voyager.cardPath = "/card";
        long id = VoyagerDatabase.getInstance(app).insertFile(1000000, "", 0, 1, 1048576, "/card/Photos", "p1.jpg", "", 1, 0, 0,
                "", "", "", "", "", "", "", "", "", System.currentTimeMillis(), 0);
        SentMessages socket = new SentMessages();
        SocketClient client = SocketClient.getInstance();
        Field f = SocketClient.class.getDeclaredField("socket");
        f.setAccessible(true);
        f.set(client, socket);
        client.setInitialType("s_photo_init");
        SocketListener listener = new SocketListener();

        listener.onOpen(socket, null);
        listener.onMessage(socket, "{\"type\":\"connected\"}");
        listener.onMessage(socket, "{\"type\":\"s_ping\"}");
        assertEquals("a_join", socket.sent.get(0).getString("type"));
        JSONObject latest = socket.sent.get(1);
        assertEquals("a_photo_latest", latest.getString("type"));
        assertEquals("tok", latest.getString("token"));
        assertEquals("p1.jpg", latest.getJSONArray("photos").getJSONObject(0).getString("name"));
        assertEquals(1.0, latest.getJSONArray("photos").getJSONObject(0).getDouble("size"), 0.001);
        assertEquals("a_pong", socket.sent.get(2).getString("type"));

        listener.onMessage(socket, "{\"type\":\"s_photo_capture\"}");
        assertEquals("com.taldevio.background.START_PHOTO", shadowOf(app).getBroadcastIntents().get(0).getAction());

        listener.onMessage(socket, "{\"type\":\"s_photo_upload\",\"name\":\"p1.jpg\"}");
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
        assertEquals(id, upload.getLongExtra("id", 0));
        assertEquals("tracking", upload.getStringExtra("destination"));
        assertEquals("remote_manager", upload.getStringExtra("init_method"));
        assertTrue(client.removePendingType("p1.jpg"));
    }

    @Test
    public void closingOfAReplacedSocketLeavesTheLiveOneOpen() throws Exception {
        SentMessages live = new SentMessages();
        SocketClient client = SocketClient.getInstance();
        Field f = SocketClient.class.getDeclaredField("socket");
        f.setAccessible(true);
        f.set(client, live);
        client.markOpen();

        // the server closes the socket that a reconnect replaced
        new SocketListener().onClosing(new SentMessages(), 1001, "going away");
        assertFalse(live.closed);
        assertTrue(client.isOpen());
    }
}
