/*
 * Error value holding a code, message, domain and an optional nested cause, all fixed at
 * construction. It converts either to a z2_2 or to indented JSON. toJson walks the whole cause
 * chain, while toResponseError copies only one level of cause.
 */
package app.ads;

import org.json.JSONException;
import org.json.JSONObject;

import y4.z2_2;

public class AdError {
    private final int code;
    private final String message;
    private final String domain;
    private final AdError cause;

    public AdError(int code, String message, String domain) {
        this(code, message, domain, null);
    }

    public AdError(int code, String message, String domain, AdError cause) {
        this.code = code;
        this.message = message;
        this.domain = domain;
        this.cause = cause;
    }

    public int getCode() {
        return code;
    }

    public String getDomain() {
        return domain;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Only the immediate cause is copied, so its own cause is dropped. Both z2_2 objects get null
     * as their last argument.
     */
    public final z2_2 toResponseError() {
        z2_2 causeData = null;

        if (cause != null) {
            causeData = new z2_2(
                    cause.code,
                    cause.message,
                    cause.domain,
                    null,
                    null);
        }

        return new z2_2(
                code,
                message,
                domain,
                causeData,
                null);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("Code", code);
        jsonObject.put("Message", message);
        jsonObject.put("Domain", domain);

        // A missing cause is written as the string "null" rather than JSON null, so the Cause key
        // is present in every output.
        if (cause == null) {
            jsonObject.put("Cause", "null");
        } else {
            // Recursion nests each further cause as its own object, so a chain of three errors
            // gives three levels of JSON.
            jsonObject.put("Cause", cause.toJson());
        }

        return jsonObject;
    }

    @Override
    public String toString() {
        try {
            // Indents by 2 spaces; a JSONException becomes a fixed message instead of propagating
            // out of toString.
            return toJson().toString(2);
        }
        catch (JSONException e) {
            return "Error forming toString output.";
        }
    }
}
