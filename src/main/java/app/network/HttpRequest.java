/*
 * Mutable request description: a URL plus a method that defaults to GET and a parameter map that
 * starts empty. Its cache, redirect and SSL verification flags default to true, and an optional
 * body stream starts null. Each setter overwrites one field.
 */
package app.network;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest extends PropertyBean {
    private String url;
    private String method = "GET";
    private Map<String, String> params = new HashMap<>();
    private boolean useCache = true;
    private boolean followRedirects = true;
    private boolean verifySsl = true;
    private InputStream body;

    public HttpRequest(String url) {
        this.url = url;
    }

    /**
     * Turns verification off with no way back through this class.
     */
    public void disableVerification() {
        verifySsl = false;
    }

    public void setBody(InputStream body) {
        this.body = body;
    }

    public void setBodyText(String bodyText) {
        // getBytes() encodes with the platform default charset. The new stream replaces any body
        // set earlier.
        this.body = new ByteArrayInputStream(bodyText.getBytes());
    }

    public void setParams(Map<String, String> params) {
        // Stores the caller's map itself, replacing the empty default, so later changes to that
        // map show up here.
        this.params = params;
    }

    public void setMethod(String method) {
        this.method = method;
    }
}
