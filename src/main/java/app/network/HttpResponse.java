/*
 * Response holder whose body text is read from the stream at most once and then kept in content.
 * readContent and getJson can therefore be called repeatedly even though the stream can be read
 * only once.
 */
package app.network;

import app.json.JsonParser;
import app.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class HttpResponse extends PropertyBean {
    private InputStream stream;
    private Map<String, String> headers;
    private int statusCode;
    private String content;

    public String readContent() {
        // The first call consumes the stream, and later calls return the cached string. An
        // IOException is rethrown wrapped in RuntimeException.
        if (content == null) {
            try {
                content = StreamUtils.readString(stream);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return content;
    }

    public Object getJson() {
        try {
            // Parses again on every call, with no caching of the result. Any failure is wrapped in
            // RuntimeException, so one thrown by readContent ends up wrapped twice.
            return JsonParser.parse(readContent());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
