package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN: a local upload server for tests, not the vendor's server and not part of the app.
 * It runs on 127.0.0.1 at a free port (JDK com.sun.net.httpserver) and speaks what
 * app.upload.ServerUploadTask sends: "GET ?check=true&partFile=NAME" answers "0" when it already holds
 * that part (the client then skips it) and "1" otherwise; a multipart/form-data POST stores the
 * "uploadedfile" part under its filename and answers with a numeric first line (0 = OK). Parts
 * named NAME_1 .. NAME_n, where n is the "to" field, are joined into NAME once all have arrived;
 * a single file sent with to=1 is kept whole under its own name. Replies queued with
 * queueReplies are sent (and the part dropped) before the default "0".
 */
public class UploadServer {

    /** One POST as received: its form fields and its file name. */
    public static class Post {
        public final Map<String, String> fields;
        public final String fileName;

        Post(Map<String, String> fields, String fileName) {
            this.fields = fields;
            this.fileName = fileName;
        }
    }

    private final HttpServer server;
    private final Map<String, byte[]> parts = Collections.synchronizedMap(new HashMap<String, byte[]>());
    private final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<String, byte[]>());
    private final List<Post> posts = Collections.synchronizedList(new ArrayList<Post>());
    private final List<String> checks = Collections.synchronizedList(new ArrayList<String>());
    private final LinkedList<String> replies = new LinkedList<>();

    public UploadServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The URL to put into the "upload_server_url" setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload2.php";
    }

    public void stop() {
        server.stop(0);
    }

    /** Puts a part in store as if it had been uploaded before. */
    public void holdPart(String name, byte[] data) {
        parts.put(name, data);
    }

    public synchronized void queueReplies(String... codes) {
        Collections.addAll(replies, codes);
    }

    public byte[] file(String name) {
        return files.get(name);
    }

    public List<Post> posts() {
        synchronized (posts) {
            return new ArrayList<>(posts);
        }
    }

    public List<String> checks() {
        synchronized (checks) {
            return new ArrayList<>(checks);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        if ("GET".equals(exchange.getRequestMethod())) {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String partFile = query.get("partFile");
            checks.add(partFile);
            reply = "true".equals(query.get("check")) && partFile != null && parts.containsKey(partFile) ? "0" : "1";
        } else {
            reply = handlePost(exchange);
        }
        byte[] body = (reply + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private String handlePost(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        byte[] fileData = null;
        String boundary = contentType == null ? null : contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        if (boundary == null) {
            return "-1";
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int dataStart = headersEnd + 4;
            int dataEnd = next - 2; // the CRLF before the delimiter
            byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
            System.arraycopy(body, dataStart, data, 0, data.length);
            String name = headers.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=\"")) {
                fileName = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
                fileData = data;
            } else {
                fields.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
        String reply;
        synchronized (this) {
            reply = replies.isEmpty() ? "0" : replies.removeFirst();
        }
        posts.add(new Post(fields, fileName));
        if (!"0".equals(reply) || fileName == null || fileData == null) {
            return fileName == null ? "-1" : reply;
        }
        parts.put(fileName, fileData);
        int total = 1;
        try {
            total = Integer.parseInt(fields.get("to"));
        } catch (NumberFormatException ex) {
            // no "to" field: a single file
        }
        int cut = fileName.lastIndexOf('_');
        if (total <= 1 && (cut < 0 || !fileName.substring(cut + 1).equals("1"))) {
            files.put(fileName, fileData);
        } else if (cut > 0) {
            joinIfComplete(fileName.substring(0, cut), total);
        }
        return reply;
    }

    private void joinIfComplete(String name, int total) {
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        for (int i = 1; i <= total; i++) {
            byte[] part = parts.get(name + "_" + i);
            if (part == null) return;
            whole.write(part, 0, part.length);
        }
        files.put(name, whole.toByteArray());
    }

    /** The decoded fields of a raw query string; OverlayCreditServer reads its requests with it too. */
    static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        if (from < 0) return -1;
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
