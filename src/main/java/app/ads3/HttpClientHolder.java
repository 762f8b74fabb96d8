package app.ads3;

import okhttp3.OkHttpClient;

/**
 * Holds the one OkHttp client the uploads and URL reads share.
 */
public class HttpClientHolder {

    private static HttpClientHolder instance;

    private final OkHttpClient client;

    private HttpClientHolder() {
        client = new OkHttpClient();
    }

    public static synchronized HttpClientHolder getInstance() {
        if (instance == null) {
            instance = new HttpClientHolder();
        }
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }
}
