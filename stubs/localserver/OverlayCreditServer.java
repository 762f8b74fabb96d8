// Stand-in for the vendor's overlay-credit server (the real one can't be reached here): a small
// HTTP server on 127.0.0.1 that keeps each account's credits and answers app.util.ServerSync's
// requests. Point the "ovrl_server_url" setting at url() to use it.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * GET credit.php?u=&p=[&item=&currency=]: the reply's first line is the account's credit (a count
 * or a yyyy-MM-dd end date), or -1 for an unknown account or a wrong password; a purchase report
 * (item) is recorded. A message set with setMessage follows on the next line.
 */
public class OverlayCreditServer {

    private final HttpServer server;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> credits = new HashMap<>();
    private final List<String> purchases = new ArrayList<>();
    private String message = "";

    public OverlayCreditServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/overlays/credit.php", this::credit);
        server.start();
    }

    /** The base address, as the "ovrl_server_url" setting takes it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/overlays/";
    }

    public synchronized void setAccount(String user, String password, String credit) {
        passwords.put(user, password);
        credits.put(user, credit);
    }

    /** The purchase reports received, each as "user:item". */
    public synchronized List<String> purchases() {
        return new ArrayList<>(purchases);
    }

    public synchronized void setMessage(String message) {
        this.message = message;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void credit(HttpExchange ex) throws IOException {
        Map<String, String> q = UploadServer.parseQuery(ex.getRequestURI().getRawQuery());
        String user = q.getOrDefault("u", "");
        if (!passwords.containsKey(user) || !passwords.get(user).equals(q.get("p"))) {
            reply(ex, 200, "-1\n");
            return;
        }
        String item = q.get("item");
        if (item != null) {
            purchases.add(user + ":" + item);
        }
        reply(ex, 200, credits.get(user) + "\n" + message);
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
